/*
 * Parses the record from the intent extra and fills three views. The title is shown as given, the
 * upload time is reformatted as a day, short month and year label, and Glide loads the image from
 * the server base URL. A record that fails to parse closes the screen at once. A time that fails
 * to parse only leaves the date empty.
 */
package com.obtavan.bloodfriends.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one medical history record, the JSON row MedicalHistoryActivity passes in the "data"
 * extra: its title, upload time and image.
 */
public class MedicalViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_view);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.medical_history));

        JSONObject data;
        try {
            data = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            // Nothing to show without a record.
            finish();
            return;
        }

        ((TextView) findViewById(R.id.title)).setText(data.optString("title"));

        // upload_time comes as in the list, shown the same way there. Month names follow the saved
        // language, like the list.
        String lang = getSharedPreferences("lang", MODE_PRIVATE).getString("lang", "en");
        // A missing preference falls back to "en", which uses Locale.US. The server's time is
        // parsed with Locale.US, so reading it does not depend on the language.
        Locale locale = "en".equals(lang) ? Locale.US : new Locale(lang);
        try {
            ((TextView) findViewById(R.id.date)).setText(new SimpleDateFormat("dd MMM yyyy", locale)
                    .format(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US).parse(data.optString("upload_time"))));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // img_url is a path relative to the server, joined to BloodFriendsApi.baseUrl, which ends
        // with '/'.
        Glide.with(this).load(BloodFriendsApi.baseUrl + data.optString("img_url"))
                .into((ImageView) findViewById(R.id.image));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow goes through onBackPressed, so both exits fade the same way.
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
