/*
 * Shows the signed-in user's blood request history, swapping between three panels: a search form
 * (mainView), a list (listView) and an empty or failed view (sorryView). Each onStart checks the
 * session: it may send the user to the launcher, verification or login screens, and otherwise
 * hides the form and fetches the history. The form has a blood group spinner, a date field filled
 * by DPFragment, and cascading country, state, district and block spinners. Each level loads its
 * child spinner from a string array resource named after the selected item. submit only checks
 * connectivity and calls the same fetchData, which takes no form values.
 */
package com.obtavan.bloodfriends.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.adapter.RequestHistoryAdapter;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.util.Facebook;
import com.obtavan.bloodfriends.util.SessionManager;
import com.obtavan.bloodfriends.util.Util;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.Date;

import org.json.JSONArray;

public class RequestHistory extends AppCompatActivity {

    private LinearLayout sorryView, listView;
    private View mainView;
    private RecyclerView reqList;
    private AutoCompleteTextView date;
    private MaterialSpinner bgroup, district, block, state, country;
    /**
     * Kept alongside the spinners so that a selected position can be mapped back to the item name
     * that names the next level's resource.
     */
    private String[] districts, blocks, states;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_history);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTitle(getString(R.string.pending_request));

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        ab.setDisplayHomeAsUpEnabled(true);

        mainView = findViewById(R.id.main);
        sorryView = findViewById(R.id.sorry);
        listView = findViewById(R.id.list);
        reqList = findViewById(R.id.recyclerView);
        reqList.setLayoutManager(new LinearLayoutManager(this));
        mainView.setVisibility(View.VISIBLE);
        sorryView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        bgroup = findViewById(R.id.bgroup);

        // The order of this array defines the spinner positions. The last entry is a separate
        // string resource placed after the sixteen group strings.
        String[] items = new String[]{getString(R.string.a1P), getString(R.string.a1N), getString(R.string.a2P), getString(R.string.a2N), getString(R.string.a1bP), getString(R.string.a1bN), getString(R.string.a2bP), getString(R.string.a2bN), getString(R.string.aP), getString(R.string.aN), getString(R.string.bP), getString(R.string.bN), getString(R.string.oP), getString(R.string.oN), getString(R.string.abP), getString(R.string.abN), getString(R.string.hh)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
        bgroup.setAdapter(adapter);

        date = findViewById(R.id.dob);
        // Returning true consumes every touch, so the field never takes focus or shows a keyboard.
        // Only ACTION_UP opens the picker, so one tap opens one dialog.
        date.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    showDatePickerDialog(view);
                }
                return true;
            }
        });
        findViewById(R.id.cal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDatePickerDialog(view);
            }
        });


        district = findViewById(R.id.district);
        block = findViewById(R.id.block);
        country = findViewById(R.id.country);
        state = findViewById(R.id.state);

        items = getResources().getStringArray(R.array.countries);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
        country.setAdapter(adapter);

        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getItemAtPosition(position);
                onCountrySelected(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A negative position is treated as no selection, and the district level is
                // cleared through an empty name.
                if (position >= 0) {
                    onStateSelected(states[position]);
                } else {
                    onStateSelected("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                onStateSelected("");
            }
        });
        district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    onDistrictSelected(districts[position]);
                } else {
                    onDistrictSelected("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

                onDistrictSelected("");
            }
        });
    }

    private void onCountrySelected(String item) {
        // Turns the country name into a resource name, for example "United States (US)" becomes
        // "United_States_US". A null lookup result leaves the state spinner empty, but the
        // previous states array is kept.
        String name = item.replace(" ", "_").replace("(", "").replace(")", "");
        String[] stateArray = Util.getStringArrayResourceByName(this, name);

        if (stateArray != null) {
            states = stateArray;
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, states);
            state.setAdapter(adapter);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{});
            state.setAdapter(adapter);
        }
    }

    private void onStateSelected(String item) {
        item = item.replace(" ", "_").replace("(", "").replace(")", "");
        // An empty or unmatched name gives null, which becomes an empty array so the district
        // spinner is cleared instead of keeping stale entries.
        districts = Util.getStringArrayResourceByName(this, item);

        if (districts == null) {
            districts = new String[]{};
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, districts);
        district.setAdapter(adapter);
        district.invalidate();
    }

    private void onDistrictSelected(String item) {
        item = item.replace(" ", "_").replace("(", "").replace(")", "");
        blocks = Util.getStringArrayResourceByName(this, item);

        // The block spinner is shown only when the district has a non-empty block array, and it is
        // hidden otherwise.
        if (blocks != null && blocks.length > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, blocks);
            block.setAdapter(adapter);
            block.invalidate();
            block.setVisibility(View.VISIBLE);
        } else {
            block.setVisibility(View.GONE);
        }

    }

    public void showDatePickerDialog(View v) {
        // Uses the framework DialogFragment and fragment manager, not the support ones. The
        // fragment writes its result straight into the dob field.
        DialogFragment newFragment = new RequestHistory.DPFragment();
        newFragment.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on each focus gain so that the navigation bar hides again after a dialog such
        // as the date picker has taken focus.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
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
        // Runs on every start, so returning to this screen always refetches the history.
        Facebook.getInstance(this).changeActivity(this);
        SessionManager manager = SessionManager.getInstance(getApplicationContext());
        // When logged out, the launcher is started with CLEAR_TOP and NEW_TASK, but this activity
        // is not finished here.
        if (!manager.isLoggedIn()) {
            Intent i = new Intent(this, LauncherActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {
            // optInt returns 0 for a missing "is_verified", so a user record without that field is
            // sent to verification.
            if (BloodFriendsApi.userData != null && BloodFriendsApi.userData.optInt("is_verified") == 0) {
                startActivity(new Intent(this, VerifyAccountActivity.class));
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            } else if (BloodFriendsApi.userData != null) {
                mainView.setVisibility(View.GONE);
                fetchData();
            } else {
                // Logged in but with no user data loaded: the login screen is told, via the
                // "action" extra, that it was opened for a request.
                Intent i = new Intent(this, LoginActivity.class);
                i.putExtra("action", "request");
                startActivity(i);
                finish();
            }
        }
    }

    public void submit(View view) {
        if (!Util.isInternetConnected(this)) {
            Util.showToast(this, getString(R.string.network_error));
        } else {
            fetchData();
        }
    }

    private void fetchData() {

        BloodFriendsApi.fetchRequestHistory(this, new JSONArrayRequestListener() {
            @Override
            public void onResponse(JSONArray response) {
                // Exactly one panel ends up visible. A non-empty array gets a new adapter, and a
                // null or empty array shows sorryView.
                if (response != null && response.length() > 0) {
                    mainView.setVisibility(View.GONE);
                    sorryView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    RequestHistoryAdapter adapter = new RequestHistoryAdapter(RequestHistory.this, response);
                    reqList.setAdapter(adapter);
                    reqList.invalidate();
                } else {
                    mainView.setVisibility(View.GONE);
                    sorryView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(ANError anError) {
                Util.showToast(RequestHistory.this, anError.getMessage());

                // A failed fetch looks the same as an empty result apart from the toast.
                mainView.setVisibility(View.GONE);
                sorryView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        });
    }

    @SuppressLint("ValidFragment")
    public static class DPFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * The minimum date is 1 January 1970 at the current time of day, built with the Date
         * setters, whose year is counted from 1900. The maximum is the current moment, so future
         * dates cannot be picked.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, 90, 0, 1);
            DatePicker datePicker = dialog.getDatePicker();
            Date date = new Date();
            date.setYear(1970 - 1900);
            date.setMonth(0);
            date.setDate(1);
            datePicker.setMinDate(date.getTime());
            datePicker.setMaxDate(new Date().getTime());

            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Do something with the date chosen by the user
            AutoCompleteTextView dob = getActivity().findViewById(R.id.dob);
            // The month argument is zero-based and is printed without padding, so day 5 with month
            // index 2 in year Y becomes "5/3/Y".
            dob.setText(day + "/" + (month + 1) + "/" + year);
        }
    }
}
