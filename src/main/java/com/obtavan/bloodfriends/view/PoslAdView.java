/*
 * Shows a rotating strip of ads fetched as JSON for the app's package name. onStart requests the
 * list; a response with an "error" key, or a failed request, hides the view. Otherwise entries are
 * shown in order from index 0. A ticker entry shows its "msg" as text. Any other entry has its
 * "img" loaded by Glide, and a failed load skips to the next entry. Each shown entry starts a 30
 * second timer that advances to the next, and rotation stops at the last entry without wrapping.
 * The click listener, the fetch callback and the rotation chain share currentIndex, data and
 * isVisible. The host should call onDestroy to cancel the pending timer.
 */
package com.obtavan.bloodfriends.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoslAdView extends RelativeLayout {
    private static final String AD_DATA = "ad_data";
    private static final String AD_FETCH_TIME = "ad_fetch_time";
    private static final String POSL_AD = "posl_ad_pref";
    private static final String AD_URL = "https://ads.example/ads.php?pkg=";
    /**
     * Index of the last entry shown or skipped; -1 means none is settled yet, and the click
     * listener ignores clicks in that state.
     */
    private int currentIndex;
    private JSONArray data;
    private ImageView imageView;
    private TextView text;
    /**
     * Becomes true once any entry has been shown, and gates clicks together with currentIndex.
     */
    private boolean isVisible;
    private CountDownTimer timer;

    public PoslAdView(Context context) {
        super(context);
        init();
    }

    public PoslAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.ad_layout, this);
        // The height is 50dp converted to pixels, for example 100 px at density 2.0.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getValue(50)));
        imageView = findViewById(R.id.image);
        text = findViewById(R.id.text);
        // Opens the "link" of the current entry with ACTION_VIEW; if starting the activity throws,
        // for example when nothing handles the link, its message is shown as a toast.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIndex != -1 && isVisible) {
                    JSONObject obj = data.optJSONObject(currentIndex);
                    try {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(obj.optString("link"))));
                    } catch (Exception e) {
                        Util.showToast(getContext(), e.getMessage());
                    }
                }
            }
        };
        text.setOnClickListener(listener);
        imageView.setOnClickListener(listener);
    }

    /**
     * Converts dp to pixels using the display density.
     */
    private int getValue(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void onStart() {
        // A timer left from an earlier start would run a second chain beside the new one.
        if (timer != null)
            timer.cancel();
        fetchAd();
    }

    public void onDestroy() {
        if (timer != null)
            timer.cancel();
    }

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * The request is asynchronous, so rotation begins only when the response arrives.
     */
    private void fetchAd() {
        AndroidNetworking.get(AD_URL + getContext().getPackageName()).build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response == null || response.has("error")) {
                            setVisibility(GONE);
                        } else {
                            data = response.optJSONArray("data");
                            initAds();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        setVisibility(GONE);
                    }
                });
    }

    /**
     * Resetting to -1 makes the next changeAd start at index 0, so a new fetch restarts rotation
     * from the first entry.
     */
    private void initAds() {
        System.out.println(data);
        isVisible = false;
        currentIndex = -1;
        changeAd();
    }

    private void changeAd() {
        // The field is updated only once the entry is settled, so clicks still open the previously
        // shown ad while an image is loading.
        int nextIndex = this.currentIndex + 1;
        // Past the last entry no timer is set, so the last ad stays on screen: with 3 entries,
        // after index 2 times out, nextIndex is 3 and rotation ends.
        if (nextIndex >= data.length())
            return;
        JSONObject obj = data.optJSONObject(nextIndex);
        if (obj.optBoolean("isTicker")) {
            this.currentIndex = nextIndex;
            isVisible = true;
            text.setText(obj.optString("msg"));
            text.setVisibility(VISIBLE);
            imageView.setVisibility(GONE);
            // The text view is put in its selected state, which a marquee text view needs before
            // it scrolls.
            text.setSelected(true);
            setTimer();
        } else {
            try {
                Glide.with(getContext()).
                        load(obj.optString("img")).
                        diskCacheStrategy(DiskCacheStrategy.RESOURCE).
                        listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // A failed image advances the index without setting a timer, so
                                // the next entry is tried at once instead of after 30 seconds.
                                PoslAdView.this.currentIndex = nextIndex;
                                // Glide starts no load inside its own callbacks, so the next
                                // entry is loaded after this one returns.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        changeAd();
                                    }
                                });
                                // Returning false leaves Glide's own handling of the target in
                                // place.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // The whole view is made visible here, because an earlier response
                                // may have left it hidden.
                                isVisible = true;
                                imageView.setVisibility(VISIBLE);
                                text.setVisibility(GONE);
                                setVisibility(VISIBLE);
                                PoslAdView.this.currentIndex = nextIndex;
                                setTimer();
                                return false;
                            }
                        }).into(imageView);
            } catch (Exception e) {
                // A failure while building the request skips the entry synchronously, recursing
                // until an entry loads or the list ends.
                PoslAdView.this.currentIndex = nextIndex;
                changeAd();
            }
        }
    }

    private void setTimer() {
        // One 30 second run with a 1 second tick that does nothing; only onFinish matters, and it
        // calls changeAd, which may start the next timer.
        timer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                changeAd();
            }
        }.start();
    }
}
