// Small stand-in for com.amitshekhar.android:android-networking, written from this project's callers.
package com.androidnetworking.error;

/**
 * Why a request failed. The error detail is one word: "connectionError" (nothing answered),
 * "responseFromServerError" (a status outside 2xx) or "parseError" (the body was not the expected
 * JSON).
 */
public class ANError extends Exception {

    private final int errorCode;
    private final String errorDetail;
    private final String errorBody;

    public ANError(String message, int errorCode, String errorDetail, String errorBody) {
        super(message);
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
        this.errorBody = errorBody;
    }

    /**
     * The HTTP status of the answer, or 0 when nothing answered.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    /**
     * The text of the answer, or null when nothing answered.
     */
    public String getErrorBody() {
        return errorBody;
    }
}
