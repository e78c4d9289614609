/*
 * Runs a donor-search form where the user picks a blood group, a requirement type, a location path
 * of country, state, district and block, and an activist, then opens SearchListActivity with those
 * choices as extras. The location spinners cascade: choosing an item rebuilds the next spinner
 * from a string-array resource found by name, built from the chosen English name with spaces
 * turned into underscores and parentheses removed. The state, district and block lists start with
 * an "any" entry, so spinner position p matches index p-1 of the English arrays read back in
 * submit. Choosing a country also starts a network request that refills the activist spinner. A
 * help button dials a support number once CALL_PHONE is granted, resuming through the permission
 * callback.
 */
package com.obtavan.bloodfriends.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.util.SessionManager;
import com.obtavan.bloodfriends.util.Util;

import fr.ganfra.materialspinner.MaterialSpinner;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    /**
     * The one highlighted blood-group button; its text is sent as the blood group, and null means
     * nothing is chosen yet, which blocks submit.
     */
    private Button lastSelected;

    private MaterialSpinner country;
    private MaterialSpinner state;
    private MaterialSpinner district;
    private MaterialSpinner block;
    private MaterialSpinner activist;

    private AppCompatSpinner requirmentSpinner;
    /**
     * Request code passed with the CALL_PHONE prompt and matched in onRequestPermissionsResult to
     * resume dialHelp.
     */
    private static final int REQUEST_CALL_PHONE =33333 ;

    /**
     * Displayed district list with the "any district" entry at index 0; the getters below use
     * their own locals of the same name and rebuild the English names instead.
     */
    private String[] districts;
    /**
     * Displayed block list with "any block" at index 0; when a district has no blocks it holds
     * only that entry, and submit uses its length to bound the block position.
     */
    private String[] blocks;
    // The country of the latest activist request; an answer for an earlier one is dropped.
    private String activistCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Toolbar toolbar =findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.title);
        title.setText(getString(R.string.search_donor) + "     ");
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        setSupportActionBar(toolbar);
        final ImageView home = toolbar.findViewById(R.id.home);
        home.setImageResource(R.drawable.ic_arrow_back_white_24dp);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        SessionManager.getInstance(this);
        final ImageView menu = toolbar.findViewById( R.id.menu);
        menu.setVisibility(View.GONE);
        requirmentSpinner = findViewById(R.id.spinner);

        country = findViewById(R.id.country);
        state = findViewById(R.id.state);
        district = findViewById(R.id.district);
        block = findViewById(R.id.block);

        activist = findViewById(R.id.activistlist);

        String[] countryItems = getResources().getStringArray(R.array.countries);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, countryItems);
        country.setAdapter(adapter);

        // The country list has no "any" entry, so position i maps straight to eng_countries[i],
        // unlike the state and district listeners, which subtract one.
        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (i >= 0){
                    onCountrySelected(getSelectedCountry(i));
                }else{
                    onCountrySelected("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Position 0 is the "any state" entry, so only positions above 0 map to index i-1
                // of the country's English state array; every other case clears the district
                // level.
                if (i > 0 && adapterView != null) {
                    Object item = adapterView.getAdapter().getItem(i);
                    if (item != null) {
                        onStateSelected(getSelectedState(i-1));
                    } else {
                        onStateSelected("");
                    }

                } else {
                    onStateSelected("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                onStateSelected("");
            }
        });

        district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Same offset as the state level: position 0 is "any district" and clears the
                // block level.
                if (i > 0) {
                    onDistrictSelected(getSelectedDistrict(i-1));
                } else {
                    onDistrictSelected("");

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                onDistrictSelected("");
            }
        });

    }

    /**
     * Rebuilds the English path from the current spinner positions, one level at a time:
     * eng_countries gives the country, "eng_" plus that name gives its states, "eng_" plus the
     * state gives its districts, and "eng_" plus the district gives its blocks. It returns "" when
     * no district is chosen or i is past the end of the block array.
     */
    private String getSelectedBlock(int i) {
        String countryName= Util.getStringArrayResourceByName(SearchActivity.this , "eng_countries")[country.getSelectedItemPosition()];
        countryName= countryName.replace(" ", "_");
        countryName= countryName.replace("(", "");
        countryName= countryName.replace(")", "");
        String[] countryStates = Util.getStringArrayResourceByName(SearchActivity.this, "eng_" + countryName);
        String[] districts = null;
        String currentState= "";

        if(state.getSelectedItemPosition() > 0){
            currentState= countryStates[state.getSelectedItemPosition() -1];
            currentState= currentState.replace(" ", "_");
            currentState= currentState.replace("(", "");
            currentState= currentState.replace(")", "");
            districts = Util.getStringArrayResourceByName(SearchActivity.this , "eng_"+ currentState);
        }
        String[] blocks = null;
        String currentDistrict= "";

        if (district.getSelectedItemPosition() > 0){
            currentDistrict= districts[district.getSelectedItemPosition()-1];
            currentDistrict= currentDistrict.replace(" ", "_");
            currentDistrict= currentDistrict.replace("(", "");
            currentDistrict= currentDistrict.replace(")", "");
            blocks = Util.getStringArrayResourceByName(SearchActivity.this , "eng_"+ currentDistrict);
        }

        if(blocks != null && i < blocks.length){
            return blocks[i];
        }
        return "";
    }

    /**
     * Same lookup chain as getSelectedBlock, stopping at the district level; i is already reduced
     * by one for the "any district" entry.
     */
    private String getSelectedDistrict(int i) {
        String countryName= Util.getStringArrayResourceByName(SearchActivity.this , "eng_countries")[country.getSelectedItemPosition()];
        countryName= countryName.replace(" ", "_");
        countryName= countryName.replace("(", "");
        countryName= countryName.replace(")", "");
        String[] countryStates = Util.getStringArrayResourceByName(SearchActivity.this, "eng_" + countryName);
        String[] districts = null;
        String currentState= "";

        if(state.getSelectedItemPosition() > 0){
            currentState= countryStates[state.getSelectedItemPosition() -1];
            currentState= currentState.replace(" ", "_");
            currentState= currentState.replace("(", "");
            currentState= currentState.replace(")", "");
            districts = Util.getStringArrayResourceByName(SearchActivity.this , "eng_"+ currentState);
        }

        if(districts != null && i < districts.length){
            return districts[i];
        }
        return "";
    }

    /**
     * Returns "" instead of throwing when the array is missing or i is out of range, for example i
     * = 5 with a four-entry array.
     */
    private String getSelectedCountry(int i) {

        String[] engCountries = Util.getStringArrayResourceByName(SearchActivity.this, "eng_countries");
        if(engCountries != null && i < engCountries.length){
            return engCountries[i];
        }
        return "";
    }

    /**
     * Maps a state index (spinner position minus one) to its English name through the array "eng_"
     * plus the cleaned country name, so that array must keep the same order as the displayed state
     * list.
     */
    private String getSelectedState(int i) {

        String[] engCountries = Util.getStringArrayResourceByName(SearchActivity.this, "eng_countries");
        String countryName= engCountries[country.getSelectedItemPosition()];

        countryName= countryName.replace(" ", "_");
        countryName= countryName.replace("(", "");
        countryName= countryName.replace(")", "");
        String[] states = Util.getStringArrayResourceByName(SearchActivity.this , "eng_"+ countryName);

        if(states != null && i < states.length){
            return states[i];
        }
        return "";
    }

    private void onCountrySelected(String value) {
        // The request starts before the state list is rebuilt, and the activist spinner is
        // replaced when the response for the latest country arrives.
        fetchActivistList(value);
        String country= value;
        country = country.replace(" ", "_");
        country = country.replace("(", "");
        country = country.replace(")", "");
        // The displayed states come from an array named after the cleaned country name with no
        // "eng_" prefix; for example, "United Kingdom" becomes the resource name "United_Kingdom".
        String[] statesFound = Util.getStringArrayResourceByName(SearchActivity.this ,country);
        if(statesFound != null){
            // For three states found, the adapter gets four entries: "any state" followed by the
            // three names in order.
            String[] states = new String[statesFound.length + 1];
            states[0] = getString(R.string.any_state);
            for (int i = 0; i < statesFound.length; i++) {
                states[i + 1] = statesFound[i];
            }
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, states);
            state.setAdapter(adapter);
        }else {
            // With no array for the country, the state spinner is left empty, with no "any" entry,
            // so its position reads as invalid and submit reports "any state".
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{});
            state.setAdapter(adapter);
        }
    }

    /**
     * Restores the previous button's normal look before highlighting the tapped one, so at most
     * one blood group looks selected at a time.
     */
    public void onBloodGroupSelected(View v) {
        if (lastSelected != null) {
            lastSelected.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_normal));
            lastSelected.setTextColor(getResources().getColor(R.color.button_text_color));
        }

        lastSelected = (Button) v;
        lastSelected.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_selected));
        lastSelected.setTextColor(Color.WHITE);
    }

    private void onStateSelected(String value) {
        // The value is the English state name from getSelectedState, or "" when cleared; when no
        // array is found, the list holds only "any district".
        districts = Util.getStringArrayResourceByName(SearchActivity.this ,value.replace(" ", "_").replace("(", "").replace(")", ""));
        if (districts == null) districts = new String[]{};
        String[] districtsList = new String[districts.length + 1];
        districtsList[0] = getString(R.string.any_district);
        for (int i = 1; i < districtsList.length; i++) {
            districtsList[i] = districts[i - 1];
        }
        districts = districtsList;

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, districts);
        district.setAdapter(adapter);
        district.invalidate();

    }

    private void onDistrictSelected(String value) {

        // When no block array exists, the block spinner and its message are hidden, but the old
        // adapter stays in place; the one-entry blocks field and the visibility check in submit
        // keep a stale block from being used.
        blocks = Util.getStringArrayResourceByName(SearchActivity.this ,value.replace(" ", "_").replace("(", "").replace(")", ""));
        if (blocks == null || blocks.length <= 0) {
            blocks = new String[1];
            blocks[0] = getString(R.string.any_block);
            block.setVisibility(View.GONE);
            findViewById(R.id.blockmessage).setVisibility(View.GONE);
        } else {
            String[] tmpblocks =  blocks;
            blocks = new String[tmpblocks.length + 1];
            blocks[0] = getString(R.string.any_block);
            for (int i = 1; i < blocks.length; i++) {
                blocks[i] = tmpblocks[i - 1];
            }
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, blocks);
            block.setAdapter(adapter);
            block.invalidate();
            block.setVisibility(View.VISIBLE);
            findViewById(R.id.blockmessage).setVisibility(View.VISIBLE);
        }
    }

    public void submit(View v) {

        // A blood group and a network connection are both required before the next screen opens;
        // each missing one shows a toast and stops here.
        if (lastSelected == null) {
            Util.showToast(this, getString(R.string.please_select_bgroup));
            return;
        }

        if (!Util.isInternetConnected(this)) {
            Util.showToast(this, getString(R.string.network_error));
            return;
        }

        Intent i = new Intent(this, SearchListActivity.class);
        // An unselected requirement spinner gives position -1, which parseType maps to "rbc".
        i.putExtra("searchType", parseType(requirmentSpinner.getSelectedItemPosition()));
        i.putExtra("bloodGroup", lastSelected.getText().toString());
        i.putExtra("country",country.getSelectedItem() == null ? "" : getSelectedCountry(country.getSelectedItemPosition()));
        // An unselected state sends the localized "any state" text, while a chosen state sends its
        // English name from the eng_ arrays.
        i.putExtra("state",state.getSelectedItemPosition() <= 0 ? getString(R.string.any_state) : getSelectedState(state.getSelectedItemPosition()-1));
        // The activist extra is the displayed item itself, either "any" or a name from the server
        // list.
        i.putExtra("activist",activist.getSelectedItem() == null ? getString(R.string.any) : (String) activist.getAdapter().getItem(activist.getSelectedItemPosition()));
        // The district extra is left out entirely when the district spinner has no selection at
        // all (position -1).
        if(district.getSelectedItemPosition() != -1) {
            i.putExtra("district", district.getSelectedItemPosition() <= 0 ? getString(R.string.any_district) : getSelectedDistrict(district.getSelectedItemPosition()-1));
        }
        // When the block spinner is hidden, blocks has length 1, so only position 0 passes and
        // "any block" is sent; a stale higher position from an earlier district is skipped.
        if(block.getSelectedItemPosition() != -1 && blocks != null && block.getSelectedItemPosition() < blocks.length){
            i.putExtra("block",block.getSelectedItemPosition() <= 0 ? getString(R.string.any_block) : getSelectedBlock(block.getSelectedItemPosition()-1));
        }
        // Human-readable summary: blood group >> country >> state >> district >> block
        String searchDetails = lastSelected.getText().toString() +">>";
        // Once a level is unselected, it and every level below are reported as "any", and deeper
        // spinners are not read; a hidden block spinner counts as unselected. For example, with
        // state at position 0 the tail is " >> any state >> any district >> any block", using the
        // localized strings.
        searchDetails += country.getSelectedItemPosition() < 0 ? (getString(R.string.any_country) + " >> " + getString(R.string.any_state) + " >> "+getString(R.string.any_district)+" >> "+getString(R.string.any_block)):country.getAdapter().getItem(country.getSelectedItemPosition())
                +(state.getSelectedItemPosition() <= 0 ? (" >> " + getString(R.string.any_state) + " >> "+getString(R.string.any_district)+" >> "+getString(R.string.any_block)):" >> " +state.getAdapter().getItem(state.getSelectedItemPosition())
                +(district.getSelectedItemPosition() <= 0 ? (" >> "+getString(R.string.any_district)+" >> "+getString(R.string.any_block)):" >> " +district.getAdapter().getItem(district.getSelectedItemPosition())+ (block.getSelectedItemPosition() <= 0 || block.getVisibility() != View.VISIBLE ? (" >> "+getString(R.string.any_block)):" >> " +block.getAdapter().getItem(block.getSelectedItemPosition())))) ;
        i.putExtra("searchDetails", searchDetails);
        startActivity(i);
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    /**
     * Records the requested country first, so each callback can compare its own captured country
     * with it and ignore answers for a country that has since been replaced.
     */
    private void fetchActivistList(String country){

        activistCountry = country;
        BloodFriendsApi.fetchActivistList(this,country, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (!country.equals(activistCountry)) return;

                // A "list" array of two names gives three entries: "any" followed by both names;
                // optString turns each element into text.
                if (response != null && response.has("list")) {
                    JSONArray list= response.optJSONArray("list");
                    String[] listitems = new String[list.length()+1];
                    listitems[0]=getString(R.string.any);
                    for (int index = 1; index < listitems.length; index++) {
                        listitems[index] = list.optString(index - 1);
                    }

                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(SearchActivity.this, android.R.layout.simple_spinner_dropdown_item, listitems);
                    activist.setAdapter(adapter);
                } else {
                    String[] listitems = new String[1];
                    listitems[0] = getString(R.string.any);
                    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(SearchActivity.this, android.R.layout.simple_spinner_dropdown_item, listitems);
                    activist.setAdapter(adapter);
                }
            }

            @Override
            public void onError(ANError anError) {
                if (!country.equals(activistCountry)) return;
                String[] listitems = new String[1];
                listitems[0] = getString(R.string.any);
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(SearchActivity.this, android.R.layout.simple_spinner_dropdown_item, listitems);
                activist.setAdapter(adapter);
            }
        });
    }

    /**
     * Account type 1000 and any type other than 0 simply go back with a fade; type 0 logs the user
     * out first and leaves with a slide animation.
     */
    @Override
    public void onBackPressed() {
        SessionManager sessionManager = SessionManager.getInstance(SearchActivity.this);
        if (sessionManager.getAccountType() == 1000) {
            super.onBackPressed();
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        } else if (sessionManager.getAccountType() == 0) {
            sessionManager.logoutUser();
            super.onBackPressed();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Even after handling the home item, the call still passes to the superclass, and its
        // result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The immersive flags are set again each time the window regains focus, such as after the
     * permission prompt or a toast, so the navigation bar stays hidden.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
    /**
     * The view argument is not read, which lets onRequestPermissionsResult call this with null
     * after the permission is granted. Without the permission this only requests it, and the call
     * is retried from the callback.
     */
    public void dialHelp(View v) {
        if (ContextCompat.checkSelfPermission(SearchActivity.this,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SearchActivity.this, new String[]{Manifest.permission.CALL_PHONE},
                    REQUEST_CALL_PHONE);
        } else {
            // A call is placed only on a device with telephony and a registered network operator;
            // otherwise a toast tells which of the two is missing.
            if(hasTelephony() && isMobileAvailable()){
                try {
                    // ACTION_CALL dials straight away without the dialer screen, which is why
                    // CALL_PHONE is checked first; any failure to start the call is only logged.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + getString(R.string.helpno)));
                    startActivity(callIntent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(hasTelephony() && !isMobileAvailable()){
                Util.showToast(SearchActivity.this ,getString(R.string.no_working_sim_found));
            }else if(!hasTelephony()){
                Util.showToast(SearchActivity.this ,getString(R.string.feature_not_available));
            }else{
                Util.showToast(SearchActivity.this ,getString(R.string.unknow_error));
            }

        }
    }
    private boolean hasTelephony()
    {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
    /**
     * Treats a non-empty network operator code as a sign that a working SIM is registered; an
     * empty or null code returns false.
     */
    public boolean isMobileAvailable () {
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));

        if(telephonyManager.getNetworkOperator() != null &&
                !telephonyManager.getNetworkOperator().equals("")){
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CALL_PHONE:
                // Only the first result is checked because the request asks for the single
                // CALL_PHONE permission; a denial or an empty result does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dialHelp(null);
                }
                return;
        }
    }
    /**
     * Maps requirement-spinner positions 0, 1 and 2 to "rbc", "platelets" and "plasma"; any other
     * position, including -1, falls back to "rbc".
     */
    private String parseType(int position){
        switch (position){

            case 0: return "rbc";
            case 1: return "platelets";
            case 2: return "plasma";
            default: return "rbc";
        }
    }
}
