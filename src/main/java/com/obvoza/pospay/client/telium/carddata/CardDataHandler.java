/*
 * Turns card data reported by the terminal into stored state. Raw tracks and entry details go into
 * the buffered card record, while a Track, the matched card issuer and that issuer's acquirer id
 * go onto the stored server request. findAndSaveCardIssuer gates the flow: when the masked pan is
 * missing or no issuer is matched, it fires an event, queues a Cancel action and returns false.
 * isSignaturVerificationAllowedForCard reads the issuer saved there, so it can only answer true
 * after a successful findAndSaveCardIssuer for the same request id.
 */
package com.obvoza.pospay.client.telium.carddata;

import com.obvoza.pospay.client.data.DataAccessException;
import com.obvoza.pospay.client.data.DataStore;
import com.obvoza.pospay.client.data.model.BufferedCardData;
import com.obvoza.pospay.client.data.model.CardIssuer;
import com.obvoza.pospay.client.data.model.ServerRequest;
import com.obvoza.pospay.client.data.util.CardUtils;
import com.obvoza.pospay.client.data.util.Track;
import com.obvoza.pospay.client.events.EventDispatcher;
import com.obvoza.pospay.client.telium.response.CardDataResponse;
import com.obvoza.pospay.client.telium.stateprocessing.StateProcessingQueue;
import com.obvoza.pospay.client.telium.stateprocessing.queue.Cancel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CardDataHandler {

    private DataStore dataStore;
    @Autowired
    private EventDispatcher eventDispatcher;
    
    @Autowired
    private StateProcessingQueue stateProcessingQueue;

	private static final Logger LOG = LoggerFactory.getLogger(CardDataHandler.class);

    @Autowired
    public CardDataHandler(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Reuses the stored buffered record when one exists, so fields not copied here keep their
     * values. A data store failure is only logged, and the record is then not saved.
     */
    public void saveBufferedCardData(CardDataResponse cardDataResponse) {
        BufferedCardData bufferedCardData = null;
        try {
            bufferedCardData = dataStore.getBufferedCardData();
            if (bufferedCardData == null) {
                bufferedCardData = new BufferedCardData();
            }
            bufferedCardData.setTrack1(cardDataResponse.getTrack1());
            bufferedCardData.setTrack2(cardDataResponse.getTrack2());
            bufferedCardData.setTrack3(cardDataResponse.getTrack3());
            bufferedCardData.setPan(cardDataResponse.getMaskedPan());
            bufferedCardData.setAid(cardDataResponse.getAid());
            bufferedCardData.setTrack2Equiv(cardDataResponse.getTrack2Equiv());
            bufferedCardData.setEntryMode(cardDataResponse.getEntryMode());
            dataStore.saveBufferedCardData(bufferedCardData);
            LOG.debug(bufferedCardData.toString());
        } catch (DataAccessException e) {
            LOG.error("Failed to get/save buffered card data fom datastore.", e);
        }
    }

    /**
     * Returns true only when a stored request exists for serverRequestId and an issuer was matched
     * and saved on it. Every false path fires an event and queues a Cancel action.
     */
    public boolean findAndSaveCardIssuer(CardDataResponse cardDataResponse, long serverRequestId) {
		CardIssuer cardIssuer = null;
        int issuerId = cardDataResponse.getIssuerId();
        try {
            ServerRequest serverRequest = dataStore.getRequest(serverRequestId);
            // The pan is checked before the issuer lookup because the lookup takes it. This path
            // fires event 1510 instead of 1553.
            if (cardDataResponse.getMaskedPan() == null) {
				LOG.debug("No masked pan in the complete response");
				eventDispatcher.fireEvent(1510);
				 stateProcessingQueue.putProcessQueueAction(new Cancel());
                return false;
            }
            // Without a stored request there is nothing to save the issuer on.
            cardIssuer = serverRequest == null ? null : CardUtils.getCardIssuer(cardDataResponse.getMaskedPan(), issuerId, dataStore);
            // The track is rebuilt from the response and given the issuer found here, and the
            // request's acquirer id comes from that issuer's acquirer.
            if (cardIssuer != null) {
                LOG.debug("Found a match on issuerId in dataStore: " + cardIssuer.toString());
                serverRequest.setTrackData(generateTrack(cardDataResponse));
                serverRequest.getTrackData().setCardIssuer(cardIssuer);
                serverRequest.setAcqId(cardIssuer.getAcquirer().getAcquirerId());
                dataStore.save(serverRequest);
            }
        } catch (DataAccessException e) {
            LOG.warn("Failed to access dataStore.", e);
            cardIssuer = null;
        }
        // Also reached when the store threw, since the catch clears cardIssuer, so a failing read
        // or save also cancels.
        if (cardIssuer == null) {
            eventDispatcher.fireEvent(1553);
            stateProcessingQueue.putProcessQueueAction(new Cancel());
            return false;
        }
        return true;
    }
 
    /**
     * The pan is always the masked one, and a non-zero issuer id triggers a separate issuer lookup
     * for the track. Optional fields are copied only when present.
     */
    public Track generateTrack(CardDataResponse response) {
        Track track = createTrack(response);
        track.setPan(response.getMaskedPan());
        // set track data if not already set
        if (track.getTrackData() == null) {
            // When the chosen track left no track data, the masked pan is used instead.
            track.setTrackData(track.getPan());
        }
        if (response.getAid() != null) {
            track.setAid(response.getAid());
        }
        if (response.getMsisdn() != null) {
            track.setMsisdn(response.getMsisdn());
        }
        if (response.getNfc() != null) {
            track.setNfc(response.getNfc());
        }
        if (response.getIssuerId() != 0) {
            setCardIssuer(track, response);
        }
        return track;
    }

    private void setCardIssuer(Track track, CardDataResponse response) {
        CardIssuer cardIssuer = CardUtils.getCardIssuer(response.getMaskedPan(), response.getIssuerId(), dataStore);
        track.setCardIssuer(cardIssuer);
    }

    /**
     * Takes the first track present in the order 1, 2, 3, so track 1 wins when several are
     * reported. With none, the no-argument Track is returned.
     */
    private Track createTrack(CardDataResponse response) {
        Track track;
        if (response.getTrack1() != null) {
            track = new Track(1, response.getTrack1());
        } else if (response.getTrack2() != null) {
            // Every semicolon is removed from track 2, e.g. ";12=34?" becomes "12=34?".
            track = new Track(2, response.getTrack2().replace(";", ""));
        } else if (response.getTrack3() != null) {
            track = new Track(3, response.getTrack3());
        } else {
            track = new Track();
        }
        return track;
    }

    public boolean isSignaturVerificationAllowedForCard(long serverRequestId) {
        try {
            ServerRequest serverRequest;
            serverRequest = dataStore.getRequest(serverRequestId);
            // A missing request, track data or issuer means no issuer was saved for this request,
            // so signature fallback is refused.
            if (serverRequest == null || serverRequest.getTrackData() == null || serverRequest.getTrackData().getCardIssuer() == null) {
                LOG.info("Could not get cardissuer, cannot start Pin bypass dialog");
                return false;
            }
            // Only the PIN_WITH_SIGNATURE_FALLBACK verify type allows it. A data store failure
            // also returns false.
            return serverRequest.getTrackData().getCardIssuer().getVerifyType() == VerificationType.PIN_WITH_SIGNATURE_FALLBACK.getValue();
        } catch (DataAccessException e) {
            LOG.warn("Failed to access dataStore.", e);
            return false;
        }
    }


}
