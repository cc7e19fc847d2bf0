/*
 * An immutable pair of response code and message. Only code 0 counts as success, so every helper
 * code and every nonzero service code makes isFailure true.
 */
package com.zalbezo.gp.e;

/**
 * 结算操作的结果：Play 结算服务的响应码（0 为成功，负数为 BillingHelper 自己的错误）和说明
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BillingHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}
