// Small stand-in for com.amitshekhar.android:android-networking, written from this project's callers.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONArray;

/**
 * Receives, on the main thread, the JSON array a request answered with, or the error.
 */
public interface JSONArrayRequestListener {
    void onResponse(JSONArray response);

    void onError(ANError anError);
}
