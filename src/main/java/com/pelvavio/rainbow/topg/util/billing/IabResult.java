/*
 * Holds a billing response code and its message, fixed at construction. IabHelper builds one for
 * every answer, with an empty message on success.
 */
package com.pelvavio.rainbow.topg.util.billing;

/**
 * 결제 작업 결과 (응답 코드와 메시지).
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only code 0 counts as success, so a cancel (1) or an error (6) reads as failure.
     */
    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
