/*
 * Lists the signed-in user's medical history records from the server as a two-column grid of cards
 * showing image, title and upload date. A floating button opens an upload dialog, and activity and
 * permission results are forwarded to the shared ImagePicker. The list is fetched once in
 * onCreate, and a delete request's response is handled by the same onUpdated, which replaces the
 * whole list. onUpdated then switches between the grid and the error view, and the adapter reads
 * the shared medicalHistory array each time it binds a row.
 */
package com.obtavan.bloodfriends.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.util.GridSpaceItemdDecoration;
import com.obtavan.bloodfriends.util.ImagePicker;
import com.obtavan.bloodfriends.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MedicalHistoryActivity extends AppCompatActivity {
    private TextView error;
    private RecyclerView recycler;
    /**
     * Stays null until the first response arrives, and each response replaces it as a whole rather
     * than being merged into it.
     */
    private JSONArray medicalHistory;
    private MedicalHistoryAdapter adapter;
    private ProgressBar progress;
    ImagePicker picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_history);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.medical_history));

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The activity's managed dialogs call onCreateDialog only the first time this id
                // is shown and then reuse the same dialog instance.
                showDialog(1212);
            }
        });
        error = findViewById(R.id.error);
        recycler = findViewById(R.id.recyclerView);
        progress = findViewById(R.id.progressBar);

        recycler.setLayoutManager(new GridLayoutManager(this, 2));
        recycler.addItemDecoration(new GridSpaceItemdDecoration(10));
        // Both the error view and the list stay hidden until onUpdated or the fetch's onError
        // decides which of them to show.
        error.setVisibility(View.GONE);
        recycler.setVisibility(View.GONE);
        picker = new ImagePicker();
        adapter = new MedicalHistoryAdapter();
        recycler.setAdapter(adapter);

        fetchMedicalHistory();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1212:
                return new FileUploadDialog(this);
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker gets every result and permission callback, so it must itself ignore request
        // codes it did not start.
        picker.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        picker.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * On failure the error view is shown and the progress bar hidden, but the list's visibility is
     * left unchanged.
     */
    private void fetchMedicalHistory() {
        BloodFriendsApi.getMedicalHistory(this, new JSONArrayRequestListener() {
            @Override
            public void onResponse(JSONArray response) {
                onUpdated(response);
            }

            @Override
            public void onError(ANError anError) {
                error.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                Util.showToast(MedicalHistoryActivity.this, anError.getMessage());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs after onCreate, so the fetch is already under way when a missing user closes the
        // screen.
        if (BloodFriendsApi.userData == null) {
            finish();
        }
    }

    private void confirmToDelete(final JSONObject data) {

        // The "no" label sits on the positive button with no listener, so it only dismisses. The
        // "yes" label sits on the negative button, which is the only one that deletes.
        new AlertDialog.Builder(this).setMessage(getString(R.string.are_you_sure)).setTitle(getString(R.string.delete)).setPositiveButton(getString(R.string.no), null).setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                deleteMedicalHistoryFromServer(data);
            }
        }).show();
    }

    private void deleteMedicalHistoryFromServer(JSONObject data) {

        // optString returns an empty string when the record has no "id", and that empty value is
        // sent as is.
        BloodFriendsApi.deleteMedicalHistory(this, data.optString("id"), new JSONArrayRequestListener() {
            @Override
            public void onResponse(JSONArray response) {
                // The server's reply to a delete is treated as the complete new list and goes
                // through the same path as the initial fetch.
                onUpdated(response);
            }

            @Override
            public void onError(ANError anError) {
                Util.showToast(MedicalHistoryActivity.this, anError.getMessage());
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    /**
     * The grid is shown and refreshed before the empty check, so a null or zero-length response
     * ends with the grid hidden and only the error view visible.
     */
    public void onUpdated(JSONArray response) {
        medicalHistory = response;
        recycler.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        error.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        if (medicalHistory == null || medicalHistory.length() == 0) {
            error.setVisibility(View.VISIBLE);
            recycler.setVisibility(View.GONE);
        }
    }

    class MedicalHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Parses the server's upload_time. format2 renders the date as day, short month name and
         * year.
         */
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
        SimpleDateFormat format2 = new SimpleDateFormat("dd MMM yyy", Locale.US);

        /**
         * A missing or "en" language preference keeps US month names. Any other stored code, for
         * example "hi", is used directly as the locale for format2.
         */
        public MedicalHistoryAdapter() {
            Locale locale = Locale.US;
            SharedPreferences preferences = getSharedPreferences("lang", Context.MODE_PRIVATE);
            String lang = preferences.getString("lang", "en");

            if (!"en".equals(lang)) {
                locale = new Locale(lang);
            }
            format2 = new SimpleDateFormat("dd MMM yyy", locale);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new History(LayoutInflater.from(MedicalHistoryActivity.this).inflate(R.layout.medical_item_layout, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((History) holder).update(medicalHistory.optJSONObject(position));
        }

        @Override
        public int getItemCount() {
            // Guards the window before the first response, when medicalHistory is still null.
            return medicalHistory == null ? 0 : medicalHistory.length();
        }

        class History extends RecyclerView.ViewHolder {
            private final ImageView image;
            private final TextView text, date;
            /**
             * Reassigned on every bind, so the click listeners, which read it only when tapped,
             * always act on the record this recycled holder currently shows.
             */
            private JSONObject data;

            public History(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
                text = itemView.findViewById(R.id.text);
                date = itemView.findViewById(R.id.date);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(MedicalHistoryActivity.this, MedicalViewActivity.class);
                        // The whole record goes to MedicalViewActivity as a JSON string under the
                        // "data" extra.
                        intent.putExtra("data", data.toString());
                        startActivity(intent);
                        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                    }
                });

                itemView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        confirmToDelete(data);
                    }
                });
            }

            public void update(JSONObject record) {
                data = record;
                text.setText(record.optString("title"));

                // Both formats are instance fields of the adapter, and every bind reuses them.
                try {
                    // An unparsable upload_time is logged and leaves the date empty, and the title
                    // and image are still set.
                    date.setText(format2.format(format.parse(data.optString("upload_time"))));
                } catch (ParseException e) {
                    date.setText("");
                    e.printStackTrace();
                }
                // The image URL is baseUrl followed directly by img_url, with no separator added,
                // so any slash between them has to come from one of the two values.
                Glide.with(MedicalHistoryActivity.this).load(BloodFriendsApi.baseUrl + record.optString("img_url")).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(image);
            }
        }
    }
}
