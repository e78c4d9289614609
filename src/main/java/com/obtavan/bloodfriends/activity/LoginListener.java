/*
 * Callbacks for a login request: success, error message, or cancellation.
 */
package com.obtavan.bloodfriends.activity;

public interface LoginListener {
    void onSuccess();
    void onError(String msg);
    void onCancelled();
}
