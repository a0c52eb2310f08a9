/*
 * Carries four plain values that a caller fills through the setters and reads back through the
 * getters, with no checking or conversion in between; toString is the only logic.
 */
package com.obvoza.pospay.client.data.model;

/**
 * The acquirer's authorization result of a transaction: the terminal's status and the acquirer's
 * response code and text.
 */
public class AcquirerResponse extends ServerResponse {

    private static final long serialVersionUID = 1L;

    /**
     * An int, so it reads 0 until set, and an unset status cannot be told apart from a real 0.
     */
    private int statusCode;
    private String statusText;
    private String responseCode;
    private String responseText;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    @Override
    public String toString() {
        // getSimpleName makes a subclass such as AdditionalDataResponse print its own name; fields
        // held by ServerResponse are not printed.
        return getClass().getSimpleName() + " [statusCode=" + statusCode + ", statusText=" + statusText
                + ", responseCode=" + responseCode + ", responseText=" + responseText + "]";
    }
}
