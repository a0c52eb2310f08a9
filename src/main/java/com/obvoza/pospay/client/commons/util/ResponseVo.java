package com.obvoza.pospay.client.commons.util;

/**
 * A receipt handed back in a response: "Pr1" is the text for the ECR's first printer, the
 * customer receipt.
 */
public class ResponseVo {

    /**
     * Final, so a receipt handed back cannot change after the response is built.
     */
    private final String responseDataPr1;

    public ResponseVo(String responseDataPr1) {
        this.responseDataPr1 = responseDataPr1;
    }

    public String getResponseDataPr1() {
        return responseDataPr1;
    }
}
