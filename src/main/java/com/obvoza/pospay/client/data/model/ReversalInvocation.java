package com.obvoza.pospay.client.data.model;

/**
 * A manual reversal ("ManReversal") of the last transaction. It names the original request by its
 * id, STAN, date, service name and offline mode.
 */
public class ReversalInvocation extends ServerRequest {

    private static final long serialVersionUID = 1L;

    /**
     * The org and original fields describe the transaction being reversed; this request's own id,
     * STAN and time are in ServerRequest.
     */
    private int orgStan;
    private long orgTxnDate;
    private String originalServiceName;
    /**
     * Same coding as ServerRequest.getOfflineMode: 0 online, 1 offline.
     */
    private int originalOfflineMode;
    /**
     * The store id of the original request; 0, the default, names no saved request.
     */
    private long originalId;

    public int getOrgStan() {
        return orgStan;
    }

    public void setOrgStan(int orgStan) {
        this.orgStan = orgStan;
    }

    /**
     * @return the original transaction's time, in ms since the epoch
     */
    public long getOrgTxnDate() {
        return orgTxnDate;
    }

    public void setOrgTxnDate(long orgTxnDate) {
        this.orgTxnDate = orgTxnDate;
    }

    public String getOriginalServiceName() {
        return originalServiceName;
    }

    public void setOriginalServiceName(String originalServiceName) {
        this.originalServiceName = originalServiceName;
    }

    public int getOriginalOfflineMode() {
        return originalOfflineMode;
    }

    public void setOriginalOfflineMode(int originalOfflineMode) {
        this.originalOfflineMode = originalOfflineMode;
    }

    public long getOriginalId() {
        return originalId;
    }

    public void setOriginalId(long originalId) {
        this.originalId = originalId;
    }

    @Override
    protected String fieldsToString() {
        // ServerRequest.toString appends this after the base fields, hence the leading comma.
        return ", originalId=" + originalId + ", originalServiceName=" + originalServiceName + ", orgStan="
                + orgStan + ", orgTxnDate=" + orgTxnDate + ", originalOfflineMode=" + originalOfflineMode;
    }
}
