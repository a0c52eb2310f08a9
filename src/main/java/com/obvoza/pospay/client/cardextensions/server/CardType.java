package com.obvoza.pospay.client.cardextensions.server;

/**
 * What a card is for in a card-extension (fuel) transaction.
 */
public enum CardType {

    /** An ordinary payment card, verified by PIN or signature. */
    PAYMENT,

    /** A fleet payment card used without PIN, paying for the vehicle card it comes with. */
    PAYMENT_NO_PIN,

    /** A vehicle card only: it names the vehicle, and a payment card must follow it. */
    VEHICLE,

    /** A vehicle card that also pays, with PIN. */
    VEHICLE_WITH_PIN_AND_PAYMENT,

    /** A loyalty (bonus) card; it cannot pay. */
    LOYALTY
}
