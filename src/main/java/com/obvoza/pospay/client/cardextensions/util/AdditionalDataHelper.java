package com.obvoza.pospay.client.cardextensions.util;

import com.obvoza.pospay.client.cardextensions.CardExtensionData;
import com.obvoza.pospay.client.commons.additionaldata.AdditionalDataVersion;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.util.Track;

import no.pospay.common.additionaldata.AdditionalData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the additional data (P48) that goes with the authorization of a card-extension
 * transaction. The additional-data handler later adds the transaction's own fields to it.
 */
@Component
public class AdditionalDataHelper {

    /** The card type code of a loyalty (bonus) card, as the additional-data handler sends it. */
    private static final String LOYALTY_CARD_TYPE_CODE = "40";

    @Autowired
    private AdditionalDataVersion additionalDataVersion;

    /**
     * @return the ECR's reference and, when the transaction has a loyalty card, its PAN as the
     *         bonus card, and the mileage keyed in for a vehicle card
     */
    public AdditionalData getAuthData(ServerRequest request, CardExtensionData cardExtensionData) {
        // The version comes from the latest properties response (7 until one arrives), so the P48
        // layout matches what the terminal supports.
        AdditionalData additionalData = new AdditionalData(additionalDataVersion.getSupportedVersion());
        additionalData.setTerminalRef(request.getPosReference());
        Track loyaltyCardTrack = cardExtensionData.getLoyaltyCardTrack();
        // A loyalty track without a PAN adds nothing. The card type code is set only together with
        // the bonus card PAN, so it never names a loyalty card the data lacks.
        if (loyaltyCardTrack != null && loyaltyCardTrack.getPan() != null) {
            additionalData.setBonusCardPan(loyaltyCardTrack.getPan());
            additionalData.setCardTypeCode(LOYALTY_CARD_TYPE_CODE);
        }
        // With no mileage keyed in, the field stays unset rather than sent empty.
        if (cardExtensionData.getMileage() != null) {
            additionalData.setMileage(cardExtensionData.getMileage());
        }
        return additionalData;
    }
}
