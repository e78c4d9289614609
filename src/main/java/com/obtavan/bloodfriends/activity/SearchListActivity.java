/*
 * Shows the donors that match a search passed in through the launching intent, loads more results
 * from the server page by page, and lets the user pick donors and send them a blood request.
 * onStart copies the search extras into fields and posts searchMore, which calls searchForBlood
 * with the number of items already shown as the offset. updateAdapter then merges the response
 * into donarList, drops duplicates by contact number, and appends a placeholder when the server
 * reports more results. The select-all box and the send button both work on the isSelected flag
 * stored in each donor JSONObject; sendRequestTo and makeRequest turn the selected donors into a
 * comma-separated recipient list for the request API. A separate help-line path handles the
 * CALL_PHONE permission request and then places the call.
 */
package com.obtavan.bloodfriends.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.JsonObject;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.adapter.MyAdapter;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.api.Listener;
import com.obtavan.bloodfriends.util.SessionManager;
import com.obtavan.bloodfriends.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchListActivity extends AppCompatActivity {

    private RecyclerView searchList;
    private TextView total;
    private TextView sorry;
    private TextView details;
    private CheckBox selectAll;
    /**
     * Donor entries currently shown, in display order, and the same array that is handed to the
     * adapter; after updateAdapter it may end with one entry that is not an org.json object, which
     * marks that more results exist.
     */
    private JSONArray donarList;
    /**
     * Stays null until the first search response arrives, which is why the select-all and send
     * handlers check for null before using it.
     */
    private MyAdapter adapter;
    private RelativeLayout bar;
    /**
     * Search parameters, copied again from the intent extras on every onStart; searchType falls
     * back to "rbc" when the extra is missing.
     */
    private String searchType;
    private String bloodGroup;
    private String country;
    private String state;
    private String district;
    private String block;
    private String activist;
    private TextView activistDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.donor_list));

        bar = findViewById(R.id.bar);
        details = findViewById(R.id.serachDetails);
        activistDetails = findViewById(R.id.activistDetails);
        // The selection bar stays hidden until updateAdapter finds results for one of the allowed
        // account types.
        bar.setVisibility(View.GONE);
        sorry = findViewById(R.id.sorry);
        searchList = findViewById(R.id.recyclerView);
        searchList.setLayoutManager(new LinearLayoutManager(this));

        selectAll = bar.findViewById(R.id.selectAll);
        // Fires on user taps and also on programmatic setChecked changes; before the first
        // response creates the adapter it does nothing.
        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (adapter != null) {
                    toggleDonarSelection(isChecked);
                }
            }
        });

        total = findViewById(R.id.total);

        View sendRequest = findViewById(R.id.send_request);
        sendRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // Builds a list that starts with a comma, which is stripped below; for
                    // selected numbers 9876543210 and 123, the second is too short and the result
                    // is just 9876543210.
                    String recepients = "";
                    boolean haveToSend = false;

                    // Entries for which getData returns null are skipped.
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        JSONObject currentData = adapter.getData(i);

                        if (currentData != null) {
                            if (currentData.optBoolean("isSelected")) {
                                String number = currentData.optString("contact_no");

                                if (number != null && number.trim().length() > 5) {
                                    recepients = recepients + "," + number;
                                }

                                // Set even when the number is rejected, so a selection made up
                                // only of short numbers gets the invalid-contact message rather
                                // than the please-select one.
                                haveToSend = true;
                            }
                        }
                    }

                    if (0 < recepients.length()) {
                        recepients = recepients.substring(1);
                        sendRequestTo(recepients);
                    } else if (haveToSend && recepients.length() == 0) {
                        showToast(getString(R.string.invalid_contact));
                    } else {
                        showToast(getString(R.string.please_select_one));
                    }
                } else {
                    showToast(getString(R.string.unable_to_process));
                }
            }
        });
    }

    /**
     * Sets or clears isSelected on donors from the top of the list and tells the adapter how many
     * are selected. Account type 1000 is capped at the first 10 entries: for 25 donors it marks
     * indexes 0 to 9 and reports 10. The loop stops at the first entry for which getData returns
     * null.
     */
    private void toggleDonarSelection(boolean isChecked) {
        int total = adapter.getItemCount();
        final int maxSelection = 10;

        if (SessionManager.getInstance(SearchListActivity.this).getAccountType() == 1000
            && total > maxSelection) {
            total = maxSelection;
        }

        int selected = 0;
        for(int i = 0; i < total && adapter.getData(i) != null; i++) {
            try {
                adapter.getData(i).putOpt("isSelected", isChecked);
                selected++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Clearing always reports 0, whatever number of entries the loop visited.
        adapter.setSelectedCount(isChecked ? selected : 0);
        adapter.notifyDataSetChanged();
        searchList.invalidate();
    }

    /**
     * Asks for patient details in a dialog before sending; contactNo is the comma-separated
     * recipient list built by the send button.
     */
    private void sendRequestTo(final String contactNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View promptsView = LayoutInflater.from (this).inflate (R.layout.patient_detail_layout, null);

        builder.setView (promptsView);
        final AlertDialog alert = builder.show ();

        final AutoCompleteTextView pName = promptsView.findViewById(R.id.pname);
        final AutoCompleteTextView pContactNo = promptsView.findViewById(R.id.pcontactno);
        final AutoCompleteTextView pAddress = promptsView.findViewById(R.id.paddress);
        final AutoCompleteTextView pRegNo = promptsView.findViewById(R.id.pregno);

        promptsView.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String patientName = pName.getText().toString().trim();
                String patientContactNo = pContactNo.getText().toString().trim();
                String patientAddress = pAddress.getText().toString().trim();
                String patientRegNo = pRegNo.getText().toString().trim();

                // Name and contact number are required; address and registration number may be
                // empty.
                if(patientName.length() == 0) {
                    pName.setError(getString(R.string.erro_patient_name));
                    pName.requestFocus();
                } else if(patientContactNo.length() == 0) {
                    pContactNo.setError(getString(R.string.error_contact));
                    pContactNo.requestFocus();
                } else {
                    // The request runs asynchronously, so selections are cleared and the dialog is
                    // closed without waiting for its result.
                    makeRequest(contactNo, patientName, patientContactNo, patientAddress, patientRegNo);
                    toggleDonarSelection(false);
                    selectAll.setChecked(false);
                    alert.dismiss();
                }
            }
        });
    }

    /**
     * The group sent is bloodGroup alone for rbc and bloodGroup/searchType otherwise; for example
     * A+ with plasma gives A+/plasma.
     */
    private void makeRequest(String contactNo, String pName, String pContactNo, String pAddres, String pRegNo) {
        BloodFriendsApi.sendRequest(SearchListActivity.this,
                bloodGroup + ("rbc".equals(searchType)?"":( "/" + searchType )),
                contactNo, pName, pContactNo, pAddres, pRegNo, new Listener() {
                    @Override
                    public void onSuccess() {
                        showToast(getString(R.string.blood_request_send));
                    }

                    @Override
                    public void onError(String erroMsg) {
                        showToast(erroMsg);
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected (item);
    }

    @Override
    public void onBackPressed() {
        // Cancels every pending AndroidNetworking request, including a search page still loading,
        // before leaving this screen.
        AndroidNetworking.cancelAll();
        int type = SessionManager.getInstance(SearchListActivity.this).getAccountType();

        if(type == 1000) {
            super.onBackPressed();
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
            return;
        }

        super.onBackPressed();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    private void showToast(String message) {
        Util.showToast(this, message);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The extras are read on every start, not only on creation, and each start then triggers a
        // search.
        Intent intent = getIntent();
        searchType = intent.getStringExtra("searchType");

        if (searchType == null) {
            searchType = "rbc";
        }

        bloodGroup = intent.getStringExtra("bloodGroup");
        country = intent.getStringExtra("country");
        state = intent.getStringExtra("state");
        district = intent.getStringExtra("district");
        block = intent.getStringExtra("block");
        activist = intent.getStringExtra("activist");

        TextView header = findViewById(R.id.searchType);
        header.setText(getString(R.string.search_type, getStringFor(searchType)));
        details.setText(intent.getStringExtra("searchDetails"));
        activistDetails.setText(getString(R.string.activist) + " :- " + activist);

        // Posted to the current thread's queue, so the title change and the search run after
        // onStart has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Any activist value other than empty or Any shortens the title suffix. For "(7)
                // ABCDEFGHIJ", indexOf finds ')' at 2, substring(4) skips ") ", and the
                // 8-character cut gives ABCDEFGH...
                if (activist!= null && activist.length() > 0 && !"Any".equals(activist)) {
                    int si = activist.indexOf(")");
                    String simpleName = activist;

                    if (si != -1) {
                        simpleName = activist.substring(si + 2).toUpperCase();
                    }
                    else {
                        simpleName = activist.toUpperCase();
                    }

                    if (simpleName.length() > 8) {
                        simpleName = simpleName.substring(0, 8) + "...";
                    }

                    setTitle(Html.fromHtml("<p>" + getString(R.string.donor_list) + " " + "(<font size='1'>"+ simpleName + "</font>)" + "</p>"));
                }
                // Runs on every start, so each return to this screen asks for the page after the
                // items already shown.
                searchMore();
            }
        });
    }

    /**
     * Maps the internal search type to its display label; unknown types give an empty label.
     */
    private String getStringFor(String searchType) {
        if ("rbc".equals(searchType)) {
            return getString(R.string.rbc);
        } else if ("plasma".equals(searchType)) {
            return getString(R.string.plasma);
        } else if ("platelets".equals(searchType)) {
            return getString(R.string.platelets);
        }
        return "";
    }

    public void searchMore() {
        // When offline, the empty-state message is shown only if nothing has been loaded yet, so
        // results already on screen stay visible.
        if (!Util.isInternetConnected(this)) {
            Util.showToast(this, getString(R.string.network_error));

            if (donarList == null || donarList.length() == 0) {
                sorry.setVisibility(View.VISIBLE);
                searchList.setVisibility(View.GONE);
            }

            return;
        }

        // The offset is the adapter's current item count, or 0 before the first response.
        searchForBlood(searchType, bloodGroup, country, state, district, block, activist, adapter == null ? 0 : adapter.getItemCount());
    }

    private void searchForBlood(String searchQue, String groupName,
                                String country, String state, String district, String block,
                                String activistName, int skip) {

        String group = groupName;
        // Country is sent only when a state was given; each "any" label from resources is turned
        // into null, so the API gets no filter for that level.
        String countryName = state == null ? null : country;
        String stateName = state == null || state.equals(getString(R.string.any_state)) ? null : state;
        String districtName = district == null || district.equals(getString(R.string.any_district)) ? null : district;
        String blockName = block == null || block.equals(getString(R.string.any_block)) ? null : block;
        // the activist id is the text between the first character and ')'
        String activistId = activistName == null || activistName.equals(getString(R.string.any)) ? null : activistName.substring(1, activistName.indexOf(')'));


        // The display labels for COVID plasma donors and platelets donors are mapped to the API's
        // group names; any other group is sent unchanged.
        if (groupName.equals(getString(R.string.covid_plasma_donor))) {
            group = "plasma";
        }
        else if (groupName.equals(getString(R.string.platelets_donor))) {
            group = "platelets";
        }

        // Unchecks select-all before each page loads; if it was checked, its listener also clears
        // the existing selections.
        selectAll.setChecked(false);
        BloodFriendsApi.searchForBlood(SearchListActivity.this, searchQue, group, activistId, blockName, districtName, stateName, countryName, skip, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // A false result flag shows the server's error text; transport failures arrive
                // through onError instead.
                if (response.optBoolean("result")) {
                    JSONArray searchList = response.optJSONArray("search_result");
                    boolean haveMore = response.optBoolean("haveMore");
                    updateAdapter(searchList, haveMore);
                } else {
                    showToast(response.optString("error"));
                }
            }

            @Override
            public void onError(ANError anError) {
                showToast(anError.getErrorDetail());
            }
        });
    }

    /**
     * Rebuilds the list in three parts: the old entries without the placeholder, then new entries
     * whose contact_no is not already present, then a fresh placeholder when haveMore is true and
     * the list is not empty. For example, with 20 shown plus a placeholder and a page of 10 that
     * contains 2 repeats, 20 are carried over and 8 added; total shows 28 and the list holds 29.
     */
    private void updateAdapter(JSONArray results, boolean haveMore) {
        JSONArray newarray = new JSONArray();
        int oldCount = 0;

        // a trailing "load more" placeholder is not carried over
        if(donarList != null){
            if(donarList.length() > 0) {
                JSONObject obj = donarList.optJSONObject(donarList.length() - 1);
                // optJSONObject returns null when the last value is not an org.json JSONObject,
                // and that identifies the placeholder appended below.
                if(obj == null) {
                    oldCount = donarList.length() - 1;
                } else {
                    oldCount = donarList.length();
                }
            } else {
                oldCount = 0;
            }
        } else {
            oldCount = 0;
        }

        for (int i = 0; i < oldCount; i++) {
            newarray.put(donarList.optJSONObject(i));
        }

        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                try {
                    JSONObject obj = results.optJSONObject(i);
                    if (!contains(obj, newarray)) {
                        // New entries always start unselected; an entry that is not an object
                        // throws here, and the catch skips it.
                        obj.put("isSelected", false);
                        newarray.put(obj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The total is set before the placeholder is added, so it counts donors only.
        total.setText(getString(R.string.total) + " " + newarray.length());

        if (newarray.length() > 0 && haveMore) { // placeholder entry marks that more results can be loaded
            newarray.put(new JsonObject());
        }

        donarList = newarray;

        // The adapter is created once and afterwards given the new array; scrollBy moves the list
        // by 100 pixels after a page is appended.
        if (adapter == null) {
            adapter = new MyAdapter(SearchListActivity.this, donarList);
            searchList.setAdapter(adapter);
            searchList.invalidate();
        } else {
            adapter.setItems(donarList);
            adapter.notifyDataSetChanged();
            searchList.scrollBy(0, 100);
        }

        int accountType = SessionManager.getInstance(SearchListActivity.this).getAccountType();

        // Only these account types see the selection and request bar, and it is hidden again below
        // when the list is empty.
        if (accountType == 1000 || accountType == 3000
                || accountType == 2000 || accountType == 5000) {
            bar.setVisibility(View.VISIBLE);
        }

        if (donarList.length() == 0) {
            bar.setVisibility(View.GONE);
            searchList.setVisibility(View.GONE);
            sorry.setVisibility(View.VISIBLE);
        } else {
            sorry.setVisibility(View.GONE);
            searchList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A linear scan that compares contact_no strings, so duplicates are judged by phone number
     * alone; merging n new entries into m existing ones costs about n times m comparisons.
     */
    private boolean contains(JSONObject obj, JSONArray newarray) {
        for (int i = 0; i < newarray.length(); i++) {
            if (newarray.optJSONObject(i).optString("contact_no").equals(obj.optString("contact_no"))) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window regains focus, for example after the patient dialog
        // closes, so the navigation bar stays hidden.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Request code that onRequestPermissionsResult matches in order to resume dialing.
     */
    private static final int REQUEST_CALL_PHONE = 12121;

    /**
     * Calls the help number from resources once CALL_PHONE is granted, and requests the permission
     * first if it is not. A call is placed only when the device has telephony and reports a
     * network operator.
     */
    public void dialHelp(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) { // If you don't have access to call phone, ask for permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
        } else {
            if(hasTelephony() && isMobileAvailable()) {
                try {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + SearchListActivity.this.getString(R.string.helpno)));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(hasTelephony() && !isMobileAvailable()) {
                Util.showToast(this, getString(R.string.no_working_sim_found));
            }  else if(!hasTelephony()) {
                Util.showToast(this, getString(R.string.feature_not_available));
            } else {
                Util.showToast(this, getString(R.string.unknow_error));
            }
        }
    }

    private boolean hasTelephony() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return true;
        }

        return false;
    }

    /**
     * A non-empty network operator code is taken to mean a working SIM.
     */
    public boolean isMobileAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager.getNetworkOperator() != null && !(telephonyManager.getNetworkOperator().equals(""))) {
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CALL_PHONE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Retries the call after the permission is granted; dialHelp never reads its view
                // argument, so null is passed.
                dialHelp(null);
            }
        }
    }
}
