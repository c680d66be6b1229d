/*
 * Wraps a response code and a message. Only code 0 counts as success, so every other value is a
 * failure, including the -1 that BillingHelper uses for a cancelled or missing answer.
 */
package com.dralelor.chatapp.chatapplication.billing;

/**
 * The store's answer to a billing request: its response code and a message.
 */
public class PurchaseResult {
    public static final int RESPONSE_OK = 0;
    int response;
    String message;

    public PurchaseResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "PurchaseResult: " + message + " (response " + response + ")";
    }
}
