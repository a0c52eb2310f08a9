/*
 * Builds the get-card-data-with-token command for the terminal as a TLV list. The card type dialog
 * is sent as four bytes, followed by the cardholder language tag when a country code was given. A
 * card tokens request marked enabled is always added last. Unlike the plain card data request, it
 * has no flag to leave out the token tag, and it reports its own command type.
 */
package com.obvoza.pospay.client.telium.request;

import com.obvoza.pospay.client.commons.terminal.CardTypeDialog;
import com.obvoza.pospay.client.commons.terminal.CountryCode;
import com.obvoza.pospay.client.telium.interfaceconstants.CardTokensRequest;
import com.obvoza.pospay.client.telium.interfaceconstants.TLVTag;
import com.obvoza.pospay.client.telium.terminal.terminalCommunication.types.ManisonConstants;
import com.obvoza.pospay.client.telium.tlv.TLVPackable;
import com.obvoza.pospay.client.telium.util.ByteHelper;

import org.jpos.tlv.TLVList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCardTokenDataRequest implements OutgoingRequest, TLVPackable {
    private static Logger LOG = LoggerFactory.getLogger(GetCardDataRequest.class);

    private ByteHelper byteHelper = new ByteHelper();
    private CardTypeDialog cardInfo;
    private CountryCode countryCode;
    private CardTokensRequest cardTokensRequest;

    public GetCardTokenDataRequest(CardTypeDialog cardInfo) {
        this.cardInfo = cardInfo;
    }

    public GetCardTokenDataRequest(CardTypeDialog cardInfo, CountryCode countryCode) {
        this.cardInfo = cardInfo;
        this.countryCode = countryCode;
    }

    /**
     * Builds and logs a new list on each call; cardInfo must not be null.
     */
    public TLVList appendTags() {
        TLVList tlv = new TLVList();
        tlv.append(TLVTag.ECR_TAG_CARD_TYPE_DIALOG.getId(), byteHelper.getByteArray(cardInfo.getValue(), 4));

        if (countryCode != null) {
            tlv.append(TLVTag.ECR_TAG_CARDHOLDER_LANG.getId(), this.byteHelper.getByteArray(countryCode.toString(), 2));
        }

        // Set unconditionally, so every pack carries the enabled token request, sized to the tag's
        // declared length.
        cardTokensRequest = CardTokensRequest.ENABLED;
        tlv.append(TLVTag.CARD_TOKENS_REQUEST.getId(), byteHelper.getByteArray(cardTokensRequest.getValue(), TLVTag.CARD_TOKENS_REQUEST.getSize()));

        LOG.info(TLVTag.printableTlvList(tlv));
        return tlv;
    }


    @Override
    public byte[] getTLVPack() {
        return appendTags().pack();
    }


    @Override
    public ManisonConstants getManisonCommandType() {
        // This command type is what separates it from the plain card data request, which otherwise
        // builds similar tags.
        return ManisonConstants.MANCMD_GET_CARD_DATA_TOKEN;
    }
}
