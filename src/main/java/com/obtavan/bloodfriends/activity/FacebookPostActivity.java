/*
 * Loads the post page once in onCreate. Leaving by Back or by the home arrow both go through
 * onBackPressed, so either exit uses the fade transition.
 */
package com.obtavan.bloodfriends.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obtavan.bloodfriends.R;

/**
 * Shows the Facebook post named by the "postId" extra (set by FacebookCardAdapter) in a WebView.
 */
public class FacebookPostActivity extends AppCompatActivity {

    private static final String POST_URL = "https://www.facebook.com/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_post);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);

        WebView webView = findViewById(R.id.webView);
        // Facebook's pages need JavaScript; links keep opening inside this view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // postId is appended to the domain as a path.
        webView.loadUrl(POST_URL + getIntent().getStringExtra("postId"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow is handled here and reported as consumed; other items go to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }
}
