/*
 * Callback contract reporting either success or a failure with its error message.
 */
package com.obtavan.bloodfriends.api;

public interface Listener {
    void onSuccess();
    void onError(String errorMsg);
}
