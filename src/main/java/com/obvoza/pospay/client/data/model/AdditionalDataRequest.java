package com.obvoza.pospay.client.data.model;

import java.util.Date;

/**
 * A request sent to the server as additional data only, e.g. an offline loyalty "Cash" request.
 * It is a copy of the request it is built from, id included, so saving it replaces that request in
 * the store.
 */
public class AdditionalDataRequest extends ServerRequest {

    private static final long serialVersionUID = 1L;

    private final Date requestDate;
    private final Long originalRequestId;

    /**
     * @param requestDate when the data was made
     * @param originalRequestId the id of the financial request the data belongs to, null when it
     *            stands alone
     */
    public AdditionalDataRequest(ServerRequest request, Date requestDate, Long originalRequestId) {
        // Copies every base field, id included; amounts and items get sets of their own and the
        // track stays shared.
        super(request);
        this.requestDate = requestDate;
        this.originalRequestId = originalRequestId;
    }

    @Override
    protected String fieldsToString() {
        // Offline attempts are printed here because the base toString leaves them out.
        return ", offlineAttempts=" + getOfflineAttempts() + ", requestDate=" + requestDate
                + ", originalRequestId=" + originalRequestId;
    }
}
