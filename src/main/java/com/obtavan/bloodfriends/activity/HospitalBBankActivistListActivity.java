/*
 * Lists hospitals, blood banks or activists in a RecyclerView, chosen by the "type" int extra
 * (2000, 3000 or 5000). onCreate sets the matching title and asks BloodFriendsApi.getList for that
 * type. The JSONArray reply is wrapped in a new DataListAdapter, which binds each object to a
 * numbered card with an image, name, address and phone number. Any other type value shows a toast
 * and closes the screen. Both the toolbar up arrow and the back key leave through onBackPressed
 * with a fade transition.
 */
package com.obtavan.bloodfriends.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.bumptech.glide.Glide;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class HospitalBBankActivistListActivity extends AppCompatActivity {

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_bbank_activist_list);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The layout's Toolbar has to be installed as the action bar before getSupportActionBar is
        // called, or that call would not return it.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        Intent intent = getIntent();
        // A missing extra gives 0, which reaches the default branch below.
        final int type = intent.getIntExtra("type", 0);
        // 2000 = hospital, 3000 = blood bank, 5000 = activist
        switch (type) {
            case 2000:
                setTitle(getString(R.string.hospital_list));
                loadList(type);
                break;
            case 3000:
                setTitle(getString(R.string.bbank_list));
                loadList(type);
                break;
            case 5000:
                setTitle(getString(R.string.activist_list));
                loadList(type);
                break;
            default:
                // Unknown codes never reach the server; the screen closes straight away.
                Toast.makeText(this, getString(R.string.invalid_argument), Toast.LENGTH_SHORT).show();
                finish();
        }
    }

    /**
     * The request runs asynchronously. The list appears only when the response arrives, and a
     * failure shows the error message and leaves the list empty.
     */
    private void loadList(final int type) {
        BloodFriendsApi.getList(this, type, new JSONArrayRequestListener() {
            @Override
            public void onResponse(JSONArray response) {
                populateList(response, type);
            }

            @Override
            public void onError(ANError anError) {
                Util.showToast(HospitalBBankActivistListActivity.this, anError.getMessage());
            }
        });
    }

    /**
     * Each response replaces the whole adapter, not just its data.
     */
    private void populateList(JSONArray dataList, int type) {
        DataListAdapter adapter = new DataListAdapter(dataList, type);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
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

    /**
     * Reads rows straight from the server's JSONArray, one JSON object per row.
     */
    class DataListAdapter extends RecyclerView.Adapter {

        private JSONArray list;

        private int type;

        public DataListAdapter(JSONArray list, int type) {
            this.list = list;
            this.type = type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new HospitalCard(LayoutInflater.from(HospitalBBankActivistListActivity.this)
                    .inflate(R.layout.hospital_card, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ((HospitalCard) viewHolder).updateData(getItem(i), i + 1);
        }

        @Override
        public int getItemCount() {
            // A null array shows an empty list instead of throwing.
            return list == null ? 0 : list.length();
        }

        JSONObject getItem(int pos) {
            return list.optJSONObject(pos);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row reports the list's own type code, so all rows share one view type and
            // their views are recycled across the whole list.
            return type;
        }

        /**
         * Holds the views of one hospital_card row; updateData fills them from one JSON object.
         */
        class HospitalCard extends RecyclerView.ViewHolder {
            ImageView image;
            TextView name, address, contact, sNo;
            RatingBar rating;

            public HospitalCard(View itemView) {
                super(itemView);
                sNo = itemView.findViewById(R.id.sno);
                image = itemView.findViewById(R.id.image);
                name = itemView.findViewById(R.id.name);
                rating = itemView.findViewById(R.id.rating);
                address = itemView.findViewById(R.id.address);
                contact = itemView.findViewById(R.id.contactno);
            }

            public void updateData(JSONObject object, int pos) {
                sNo.setText(pos + ".");
                // img_url is appended to the server base, so it is expected to be a relative path.
                // no_image covers both loading and failure. thumbnail(0.2f) first shows a preview
                // at 20% of full size.
                Glide.with(HospitalBBankActivistListActivity.this)
                        .load(BloodFriendsApi.baseUrl + object.optString("img_url"))
                        .placeholder(R.drawable.no_image).error(R.drawable.no_image).thumbnail(0.2f).into(image);
                // toUpperCase() uses the device's default locale.
                name.setText(object.optString("name").toUpperCase());
                // The rating bar is always hidden on these rows.
                rating.setVisibility(View.GONE);
                // The five address parts are joined with ", ". optString turns a missing part into
                // an empty string, so gaps show as ", , ".
                address.setText(getString(R.string.address) + " : " + object.optString("address")
                        + ", " + object.optString("block") + ", " + object.optString("district")
                        + ", " + object.optString("state") + ", " + object.optString("country"));
                // Numbers of 4 characters or fewer, including an empty or missing telNo, show
                // "N/A". For example, "1234" gives "N/A" and "12345" is shown as is.
                String contactNo = object.optString("telNo");
                contact.setText(getString(R.string.contact_no)+" : "+(contactNo.length() > 4 ? contactNo : "N/A"));
            }
        }

        class BloodBankCard extends RecyclerView.ViewHolder {
            ImageView image;
            TextView name;

            public BloodBankCard(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
                name = itemView.findViewById(R.id.name);
            }

            public void updateData(JSONObject object) {
                Glide.with(HospitalBBankActivistListActivity.this)
                        .load(BloodFriendsApi.baseUrl + object.optString("img_url")).thumbnail(0.2f).into(image);
                name.setText(object.optString("name"));
            }
        }

        class ActivistCard extends RecyclerView.ViewHolder {
            ImageView image;
            TextView name;

            public ActivistCard(View itemView) {
                super(itemView);

                image = itemView.findViewById(R.id.image);
                name = itemView.findViewById(R.id.name);
            }

            public void updateData(JSONObject object) {
                Glide.with(HospitalBBankActivistListActivity.this)
                        .load(BloodFriendsApi.baseUrl + object.optString("img_url")).thumbnail(0.2f).into(image);
                name.setText(object.optString("name"));
            }
        }
    }
}
