// Small stand-in for com.amitshekhar.android:android-networking, written from this project's callers.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/**
 * Entry point: starts building a GET, a form POST or a multipart upload to a URL.
 */
public class AndroidNetworking {

    private AndroidNetworking() {
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }

    /**
     * Requests started before this call deliver no callback.
     */
    public static void cancelAll() {
        ANRequest.cancelAll();
    }
}
