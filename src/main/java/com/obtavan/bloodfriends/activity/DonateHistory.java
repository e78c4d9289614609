/*
 * Shows the signed-in user's donation history as a list of dates, a countdown of days left out of
 * 90 since the first listed donation, and the user's points. onStart first sends users who are not
 * logged in to LoginActivity and unverified users to VerifyAccountActivity, and only then requests
 * the history. The shared format field parses the server's "time" values for both the countdown
 * and each row's date. Tapping a row fetches that donation's details and shows them in a WebView
 * dialog.
 */
package com.obtavan.bloodfriends.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.util.Facebook;
import com.obtavan.bloodfriends.util.ProgressBarAnimation;
import com.obtavan.bloodfriends.util.SessionManager;
import com.obtavan.bloodfriends.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DonateHistory extends AppCompatActivity {

    private ListView listView;
    private View sorryView;
    private TextView daysLeft;
    private ProgressBar daysLeftProgress;
    /**
     * Parses the server's "time" strings; both the countdown in onStart and the adapter's row
     * dates use this one instance.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donate_history);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTitle(getString(R.string.donate_history));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);
        listView = findViewById(R.id.listView);
        sorryView = findViewById(R.id.sorry);
        daysLeft = findViewById(R.id.daysLeft);
        daysLeftProgress = findViewById(R.id.days_left_progress);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Hands the current activity to the Facebook helper each time this screen becomes visible.
        Facebook.getInstance(this).changeActivity(this);

        SessionManager sessionManager = SessionManager.getInstance(getApplicationContext());
        // A user who is not logged in gets the login screen with CLEAR_TOP and NEW_TASK; this
        // branch doesn't finish the activity.
        if (!sessionManager.isLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (BloodFriendsApi.userData.optInt("is_verified") == 0) {
            startActivity(new Intent(this, VerifyAccountActivity.class));
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else {
            BloodFriendsApi.getDonateHistory(this, new JSONArrayRequestListener() {
                @Override
                public void onResponse(JSONArray response) {
                    // A null or empty array shows the sorry view and a zero countdown, with the
                    // bar set to 90.
                    if (response != null && response.length() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        sorryView.setVisibility(View.GONE);
                        DonateAdapter donateAdapter = new DonateAdapter(DonateHistory.this, 1, response);
                        listView.setAdapter(donateAdapter);
                        donateAdapter.notifyDataSetChanged();

                        // Element 0's time is taken as the latest donation, so the countdown
                        // depends on the server listing the newest entry first.
                        String lastDonationDate = response.optJSONObject(0).optString("time");
                        // A missing or malformed time throws and is caught below, which leaves the
                        // countdown views unchanged.
                        try {
                            Date donationDate = format.parse(lastDonationDate);
                            // Both dates are moved to midnight, so the difference counts calendar
                            // days rather than elapsed hours.
                            donationDate.setHours(0);
                            donationDate.setMinutes(0);
                            donationDate.setSeconds(0);
                            Date date = new Date();
                            date.setHours(0);
                            date.setMinutes(0);
                            date.setSeconds(0);
                            // Math.round absorbs the milliseconds left on the current time and a
                            // 23- or 25-hour day across a clock change. Example: a donation 30
                            // days ago gives 2592000000 ms, so 30 days and 60 remaining. A
                            // donation 95 days ago gives -5, which takes the else branch.
                            int remainingDays = 90 - (int)Math.round((date.getTime() - donationDate.getTime())/(24*60*60*1000.0));
                            if (remainingDays > 0) {
                                showDaysLeftWithAnimation(remainingDays);
                            } else {
                                daysLeft.setText("0");
                                daysLeftProgress.setProgress(90);
                            }
                        } catch (Exception e) {

                        }
                    } else {
                        sorryView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        daysLeft.setText("0");
                        daysLeftProgress.setProgress(90);
                    }
                }

                @Override
                public void onError(ANError anError) {
                    Util.showToast(DonateHistory.this, anError.getMessage());
                }
            });
            // Points come from the cached userData rather than from this request, so they are
            // shown at once and read as 0 when absent.
            TextView points = findViewById(R.id.points);
            points.setText(getString(R.string.my_points) + " : " + BloodFriendsApi.userData.optLong("points", 0));
        }
    }

    /**
     * Resets the text and the bar to 0, then animates the bar up to the value with a duration
     * argument of 1000. The listener copies each intermediate progress into the text, so the
     * number counts up with the bar.
     */
    private void showDaysLeftWithAnimation(int daysLeftVal) {
        daysLeft.setText("0");
        daysLeftProgress.setProgress(0);
        ProgressBarAnimation anim = new ProgressBarAnimation(daysLeftProgress, 1000);
        anim.setProgressChangeListener(new ProgressBarAnimation.ProgressChangeListener() {
            @Override
            public void onProgressChanged(int currentProgress) {
                daysLeft.setText(currentProgress + "");
            }
        });
        anim.setProgress(daysLeftVal);
    }

    /**
     * Renders the given string as HTML in a WebView inside a dialog; when a details request fails,
     * its error message is shown the same way.
     */
    private void showDetails(String response) {
        WebView webView = new WebView(this);
        webView.loadData(response, "text/html; charset=UTF-8", null);
        new AlertDialog.Builder(this).setTitle(getString(R.string.donation_details)).setView(webView).setPositiveButton(getString(R.string.ok), null).show();
    }

    /**
     * Reads rows straight from the JSONArray. The super constructor gets no items, so getCount and
     * getItem are overridden to use list, and getView inflates its own row layout.
     */
    class DonateAdapter extends ArrayAdapter<JSONObject> {

        private int resource;
        private JSONArray list;

        public DonateAdapter(Context context, int resource, JSONArray arrayList) {
            super(context, resource);
            this.resource = resource;
            list = arrayList;
        }

        @Override
        public int getCount() {
            // A null array gives zero rows.
            return (list != null) ? list.length() : 0;
        }

        @Override
        public JSONObject getItem(int position) {
            // optJSONObject returns null for an index that holds no object.
            return list.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.donate_history_layout, parent, false);
            }
            // The listener is set on every bind, so a recycled row opens the donation now at this
            // position rather than the one it first showed.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDonationDetails(getItem(position));
                }
            });
            TextView date = convertView.findViewById(R.id.date);
            date.setText(getFormattedDate(getItem(position).optString("time")));
            return convertView;
        }

        private void showDonationDetails(JSONObject donation) {
            if (donation != null) {
                // Details are fetched by the row's id on every tap; no result is kept.
                String id = donation.optString("id");
                BloodFriendsApi.getDonationDetails(DonateHistory.this, id, new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showDetails(response.optString("data"));
                    }

                    @Override
                    public void onError(ANError anError) {
                        showDetails(anError.getMessage());
                    }
                });
            }
        }

        /**
         * Formats the date as day-month-year, with the day unpadded, a localized month name and
         * getYear() plus 1900 as the full year. A missing or unparsable time gives "".
         */
        private String getFormattedDate(String date) {
            try {
                Date d = format.parse(date);
                return d.getDate() + "-" + getMonthName(d.getMonth()) + "-" + (d.getYear() + 1900);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return "";

        }

        /**
         * Maps Date.getMonth's 0 to 11 to localized names; any other value falls back to December,
         * though getMonth never produces one.
         */
        private String getMonthName(int month) {
            switch (month) {
                case 0:
                    return getString(R.string.january);
                case 1:
                    return getString(R.string.february);
                case 2:
                    return getString(R.string.march);
                case 3:
                    return getString(R.string.april);
                case 4:
                    return getString(R.string.may);
                case 5:
                    return getString(R.string.june);
                case 6:
                    return getString(R.string.july);
                case 7:
                    return getString(R.string.august);
                case 8:
                    return getString(R.string.september);
                case 9:
                    return getString(R.string.october);
                case 10:
                    return getString(R.string.november);
                case 11:
                    return getString(R.string.december);
            }
            return getString(R.string.december);
        }
    }
}
