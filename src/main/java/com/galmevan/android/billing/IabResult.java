package com.galmevan.android.billing;

/**
 * Outcome of a store operation: a response code (0 is success) and a text message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(final int response, final String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
