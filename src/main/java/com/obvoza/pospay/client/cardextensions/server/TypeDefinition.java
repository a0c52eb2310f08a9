package com.obvoza.pospay.client.cardextensions.server;

/**
 * The card-extension definition of a card: its card type.
 */
public class TypeDefinition {

    private final CardType cardType;

    /**
     * The type is fixed once built, so one instance can be shared.
     */
    public TypeDefinition(CardType cardType) {
        this.cardType = cardType;
    }

    public CardType getCardType() {
        return cardType;
    }

    @Override
    public String toString() {
        return "TypeDefinition [cardType=" + cardType + "]";
    }
}
