/*
 * Holds the cards of one card-extension transaction, each paired with its card-type definition, in
 * payment, vehicle and loyalty roles, plus the keyed-in mileage. Every field starts null, and a
 * role the transaction does not use stays null. toString lists every field, and it is what the
 * card-extension handler logs once it has sorted out the cards.
 */
package com.obvoza.pospay.client.cardextensions;

import com.obvoza.pospay.client.cardextensions.server.TypeDefinition;
import com.obvoza.pospay.client.data.util.Track;

/**
 * The cards of one card-extension transaction, each with its definition: the payment card, the
 * vehicle card and the loyalty card, any of which may be absent.
 */
public class CardExtensionData {

    /**
     * Set for an ordinary payment card, or for the card presented after a plain vehicle card; it
     * stays null for a vehicle card that pays itself and for loyalty cash.
     */
    private Track paymentCardTrack;

    private TypeDefinition paymentCardTypeDefinition;

    /**
     * Set only for vehicle-card types; a VEHICLE_WITH_PIN_AND_PAYMENT card sits here alone, with
     * no separate payment track.
     */
    private Track vehicleCardTrack;

    private TypeDefinition vehicleCardTypeDefinition;

    private Track loyaltyCardTrack;

    /**
     * The handler always sets this to a LOYALTY definition, whatever the issuer file says.
     */
    private TypeDefinition loyaltyCardTypeDefinition;

    /** The mileage keyed in for a vehicle card. */
    private Integer mileage;

    public Track getPaymentCardTrack() {
        return paymentCardTrack;
    }

    public void setPaymentCardTrack(Track paymentCardTrack) {
        this.paymentCardTrack = paymentCardTrack;
    }

    public TypeDefinition getPaymentCardTypeDefinition() {
        return paymentCardTypeDefinition;
    }

    public void setPaymentCardTypeDefinition(TypeDefinition paymentCardTypeDefinition) {
        this.paymentCardTypeDefinition = paymentCardTypeDefinition;
    }

    public Track getVehicleCardTrack() {
        return vehicleCardTrack;
    }

    public void setVehicleCardTrack(Track vehicleCardTrack) {
        this.vehicleCardTrack = vehicleCardTrack;
    }

    public TypeDefinition getVehicleCardTypeDefinition() {
        return vehicleCardTypeDefinition;
    }

    public void setVehicleCardTypeDefinition(TypeDefinition vehicleCardTypeDefinition) {
        this.vehicleCardTypeDefinition = vehicleCardTypeDefinition;
    }

    public Track getLoyaltyCardTrack() {
        return loyaltyCardTrack;
    }

    public void setLoyaltyCardTrack(Track loyaltyCardTrack) {
        this.loyaltyCardTrack = loyaltyCardTrack;
    }

    public void setLoyaltyCardTypeDefinition(TypeDefinition loyaltyCardTypeDefinition) {
        this.loyaltyCardTypeDefinition = loyaltyCardTypeDefinition;
    }

    public Integer getMileage() {
        return mileage;
    }

    /**
     * The handler checks for 1 to 7 digits before parsing, so the value is at most 9999999 and
     * fits an int; it stays null without a vehicle card.
     */
    public void setMileage(Integer mileage) {
        this.mileage = mileage;
    }

    @Override
    public String toString() {
        return "CardExtensionData [paymentCardTrack=" + paymentCardTrack + ", paymentCardTypeDefinition="
                + paymentCardTypeDefinition + ", vehicleCardTrack=" + vehicleCardTrack
                + ", vehicleCardTypeDefinition=" + vehicleCardTypeDefinition + ", loyaltyCardTrack="
                + loyaltyCardTrack + ", loyaltyCardTypeDefinition=" + loyaltyCardTypeDefinition + ", mileage=" + mileage + "]";
    }
}
