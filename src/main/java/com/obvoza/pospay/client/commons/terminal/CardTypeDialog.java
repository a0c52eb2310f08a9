package com.obvoza.pospay.client.commons.terminal;

/**
 * The prompt the terminal shows when the client asks it to read a card; the value travels in the
 * card-type-dialog tag of the card data request.
 */
public enum CardTypeDialog {

    /**
     * The value goes into the card-type-dialog tag as is, so renumbering changes the prompt shown.
     */
    INSERT_CARD(1),
    INSERT_LOYALTY_CARD(2);

    private final int value;

    CardTypeDialog(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
