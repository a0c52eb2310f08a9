/*
 * Builds the get-card-data command sent to the terminal as a TLV list. The list always starts with
 * the card type dialog value as four bytes. A cardholder language tag follows when a country code
 * was given, and a card tokens request marked enabled follows when a non-payment token was asked
 * for. Each constructor sets only one of the two options, so a single request never carries both
 * optional tags.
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

public class GetCardDataRequest implements OutgoingRequest, TLVPackable {
  private static Logger LOG = LoggerFactory.getLogger(GetCardDataRequest.class);

  private ByteHelper byteHelper = new ByteHelper();
  private CardTypeDialog cardInfo;
  private CountryCode countryCode;
  /**
   * Only assigned while appendTags runs with nonPaymentToken true; it is always ENABLED then.
   */
  private CardTokensRequest nonPaymentTokenOption;

  private boolean nonPaymentToken;

  public GetCardDataRequest(final CardTypeDialog cardInfo, final boolean nonPaymentToken) {
    this.cardInfo = cardInfo;
    this.nonPaymentToken = nonPaymentToken;
  }

  public GetCardDataRequest(final CardTypeDialog cardInfo, final CountryCode countryCode) {
    this.cardInfo = cardInfo;
    this.countryCode = countryCode;
  }

  @Override
  public byte[] getTLVPack() {
    return appendTags().pack();
  }

  /**
   * Builds a fresh list and logs it on every call, so getTLVPack logs once per pack. cardInfo must
   * not be null here.
   */
  public TLVList appendTags() {
    TLVList tlv = new TLVList();
    tlv.append(TLVTag.ECR_TAG_CARD_TYPE_DIALOG.getId(), byteHelper.getByteArray(cardInfo.getValue(), 4));

    if (countryCode != null) {
      // The country code's text form is written into a two-byte field.
      tlv.append(TLVTag.ECR_TAG_CARDHOLDER_LANG.getId(), this.byteHelper.getByteArray(countryCode.toString(), 2));
    }

    if (nonPaymentToken) {
      LOG.debug("non_payment_token request");
      nonPaymentTokenOption = CardTokensRequest.ENABLED;
      tlv.append(TLVTag.CARD_TOKENS_REQUEST.getId(), byteHelper
        .getByteArray(nonPaymentTokenOption.getValue(), TLVTag.CARD_TOKENS_REQUEST.getSize()));
    }

    LOG.info(TLVTag.printableTlvList(tlv));
    return tlv;
  }

  @Override
  public ManisonConstants getManisonCommandType() {
    return ManisonConstants.MANCMD_GET_CARD_DATA;
  }
}
