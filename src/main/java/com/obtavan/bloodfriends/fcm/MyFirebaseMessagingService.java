/*
 * Receives Firebase Cloud Messaging callbacks and turns data messages into local notifications.
 * For each message with a non-empty data map, every key/value pair is copied into a Bundle, which
 * is passed to Util.showNotification with the application context. A notification payload is only
 * logged here. When a new registration token arrives, it is stored in the static Util.gcmToken
 * field before BloodFriendsApi.updateGcmTokenOnServer is called with this service. The class has
 * no instance fields; its only state is constants and that shared static field.
 */
package com.obtavan.bloodfriends.fcm;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.util.Util;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String SENT_TOKEN_TO_SERVER = "SENT_TOKEN_TO_SERVER";
    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Bundle data = parseData(remoteMessage.getData());
            Log.d(TAG, "Message data payload: " + data);
            // The service is not an Activity, so the application context is passed. The Bundle
            // holds only String values; a data map of two entries becomes a Bundle with two String
            // entries under the same keys.
            Util.showNotification(getApplicationContext(), data);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }


    /**
     * Copies each entry of the FCM data map into a new Bundle as a String under the same key. Map
     * keys are unique, so no entry overwrites another. An empty map would give an empty Bundle,
     * but onMessageReceived only calls this when the map is non-empty.
     */
    private Bundle parseData(Map<String, String> remoteData) {
        Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : remoteData.entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        return data;
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // The new token is kept in the static Util.gcmToken so other code can read it. The server
        // update call below receives only this service, not the token itself.
        Util.gcmToken = token;
        BloodFriendsApi.updateGcmTokenOnServer(this);
    }

    private void sendRegistrationToServer(String token) {
    }

    private void showAds(final String contentData, final boolean isfromHtml) {

        System.out.println("showing ads : " + contentData);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                WebView webView = new WebView(getApplicationContext());
                final AlertDialog alertDialog = new AlertDialog.Builder(getApplicationContext()).setView(webView).create();
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setUserAgentString("Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3");

                // Set a client
                webView.setWebViewClient(new WebViewClient() {
                    @Override

                    // Returning true means that we handled the URLs
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        Log.i(TAG, "Processing webview url click...");

                        // Play Store links are opened in the store app, falling back to the web store
                        if (url.contains("details?id=")) {

                            String uri = url.substring(url.indexOf("details?id="));
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + uri));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                alertDialog.dismiss();
                            } catch (ActivityNotFoundException anfe) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + uri));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                alertDialog.dismiss();
                            }

                        } else {
                            view.loadUrl(url);
                        }
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.i(TAG, "Finished loading URL: " + url);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode,
                                                String description, String failingUrl) {
                        Log.e(TAG, "Error: " + description);


                    }
                });

                if (!isfromHtml) {
                    webView.loadUrl(contentData);
                } else {
                    webView.loadDataWithBaseURL(null, contentData, "text/html", "utf-8", null);
                }
                webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                alertDialog.show();
            }
        });
    }
}
