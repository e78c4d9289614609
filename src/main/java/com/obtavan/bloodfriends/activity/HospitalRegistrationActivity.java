/*
 * Collects a hospital's registration details and sends them to BloodFriendsApi.signup. Four
 * location spinners form a cascade: a country loads the state list, a state loads districts, and a
 * district loads blocks, each list coming from a string-array resource that Util finds by name.
 * The displayed lists may be localized, so at submit time the getters rebuild English names from
 * parallel arrays prefixed with "eng_", following the same country, state and district chain by
 * the spinners' current positions. validateAndRegister checks the fields in a fixed order and
 * calls the API only when every check passes and the device is online.
 */
package com.obtavan.bloodfriends.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.api.Listener;
import com.obtavan.bloodfriends.util.Util;

import fr.ganfra.materialspinner.MaterialSpinner;

public class HospitalRegistrationActivity extends AppCompatActivity {

    private MaterialSpinner htype;
    private MaterialSpinner country;
    private AutoCompleteTextView pwd;
    private AutoCompleteTextView repwd;
    private AutoCompleteTextView hname;
    private AutoCompleteTextView address;
    private AutoCompleteTextView phoneNo;
    private AutoCompleteTextView mobileNo;
    private MaterialSpinner state;
    private MaterialSpinner district;
    private MaterialSpinner block;

    /**
     * English hospital types sent to the server. The order must match the localized htypes list
     * built in onCreate, because the selected position minus one indexes this array: position 2
     * gives index 1, "Government".
     */
    String[] eng_htypes = new String[] {"Private", "Government", "Trust"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_registration);
        // Hides the status bar; the navigation bar is hidden separately in onWindowFocusChanged.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        setTitle(getString(R.string.hospital_reg));
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);

        hname = findViewById(R.id.hname);
        address = findViewById(R.id.address);
        phoneNo = findViewById(R.id.contactno);
        htype = findViewById(R.id.htype);
        pwd = findViewById(R.id.password);
        repwd = findViewById(R.id.repassword);
        mobileNo = findViewById(R.id.telNo);

        Button button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndRegister();
            }
        });

        country = findViewById(R.id.country);
        state = findViewById(R.id.state);
        district = findViewById(R.id.district);
        block = findViewById(R.id.block);
        String[] countries = getResources().getStringArray(R.array.countries);
        ArrayAdapter<String> country_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, countries);
        country.setAdapter(country_adapter);
        // Each country choice replaces the state adapter, so changing the country also drops any
        // earlier state choice. A negative position or no selection passes an empty name to
        // onCountrySelected.
        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    onCountrySelected(getSelectedCountry(position));
                }
                else {
                    onCountrySelected("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                onCountrySelected("");
            }
        });
        state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    onStateSelected(getSelectedState(position));
                }
                else {
                    onStateSelected("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                onStateSelected("");
            }
        });
        // District choices load blocks; onDistrictSelected hides the block spinner when the
        // district has no block array.
        district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    onDistrictSelected(getSelectedDistrict(position));
                }
                else {
                    onDistrictSelected("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                onDistrictSelected("");
            }
        });

        // Type names are shown localized, while eng_htypes, in the same order, supplies the value
        // that is sent.
        String[] htypes = new String[] {getString(R.string.pri), getString(R.string.gov), getString(R.string.trust)};
        ArrayAdapter<String> htype_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, htypes);
        htype.setAdapter(htype_adapter);

        hname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hname.setError(null);
            }
        });
    }

    /**
     * Rebuilds the English block name one level at a time: eng_countries at the country position
     * minus one, then the array named "eng_" plus that country, then the state's array, then the
     * district's. In each name, spaces become underscores and parentheses are removed, so "Foo Bar
     * (X)" is looked up as "eng_Foo_Bar_X". Returns "" when the district position is 0 or less or
     * index falls outside the block array.
     */
    private String getSelectedBlock(int index) {
        String eng_country = Util.getStringArrayResourceByName(this, "eng_countries")[country.getSelectedItemPosition()-1].replace(" ", "_");

        String[] states = Util.getStringArrayResourceByName(this, "eng_"+eng_country.replace("(", "").replace(")", ""));
        String e_state = state.getSelectedItemPosition() > 0 ? states[state.getSelectedItemPosition()-1] : null;
        String[] districts = e_state != null ? Util.getStringArrayResourceByName(this, "eng_"+ e_state.replace(" ", "_").replace("(", "").replace(")", "")) : null;
        String[] blocks = district.getSelectedItemPosition() > 0 ? Util.getStringArrayResourceByName(this, "eng_"+ districts[district.getSelectedItemPosition()-1].replace(" ", "_").replace("(", "").replace(")", "")) : null;
        return blocks != null && index >= 0 && index < blocks.length ? blocks[index] : "";
    }

    /**
     * Follows the same chain as getSelectedBlock but stops at the district array. Returns "" when
     * no state is chosen or when index is not below the array length.
     */
    private String getSelectedDistrict(int index) {
        String eng_country = Util.getStringArrayResourceByName(this, "eng_countries")[country.getSelectedItemPosition()-1].replace(" ", "_");

        String[] states = Util.getStringArrayResourceByName(this, "eng_"+eng_country.replace("(", "").replace(")", ""));
        String e_state = state.getSelectedItemPosition() > 0 ? states[state.getSelectedItemPosition()-1] : null;
        String[] districts = e_state != null ? Util.getStringArrayResourceByName(this, "eng_"+ e_state.replace(" ", "_").replace("(", "").replace(")", "")) : null;
        return districts != null && index < districts.length ? districts[index] : "";
    }

    /**
     * A missing array, or an index at or past its end, gives "".
     */
    private String getSelectedCountry(int index) {
        String[] countries = Util.getStringArrayResourceByName(this, "eng_countries");
        return countries != null && index < countries.length ? countries[index] : "";
    }

    /**
     * Needs a country position of at least 1, since it reads eng_countries at that position minus
     * one. Returns the entry at index from the "eng_" country array, or "" when index is past its
     * end.
     */
    private String getSelectedState(int index) {
        String e_country = Util.getStringArrayResourceByName(this, "eng_countries")[country.getSelectedItemPosition()-1].replace(" ", "_");
        String[]  states = Util.getStringArrayResourceByName(this, "eng_"+e_country.replace("(", "").replace(")", ""));
        return states != null && index < states.length ? states[index] : "";
    }

    /**
     * Loads states from the array named by the country itself, with no "eng_" prefix, after the
     * same space and parenthesis rewriting. A missing array installs an empty adapter, so the
     * previous country's states do not remain.
     */
    private void onCountrySelected(String country) {
        String[] states = Util.getStringArrayResourceByName(this, country.replace(" ", "_").replace("(", "").replace(")", ""));
        if (states != null) {
            ArrayAdapter<String> state_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, states);
            state.setAdapter(state_adapter);
        }
        else {
            ArrayAdapter<String> state_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new String[0]);
            state.setAdapter(state_adapter);
        }
    }

    /**
     * Shows the block spinner only when the district's array exists and is non-empty. Otherwise
     * the spinner is hidden and its previous adapter is left unchanged.
     */
    private void onDistrictSelected(String eng_district) {
        String[] blocks = Util.getStringArrayResourceByName(this, eng_district.replace(" ", "_").replace("(", "").replace(")", ""));
        if (blocks != null && blocks.length > 0) {
            ArrayAdapter<String> block_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, blocks);
            block.setAdapter(block_adapter);
            block.invalidate();
            block.setVisibility(View.VISIBLE);
        }
        else {
            block.setVisibility(View.GONE);
        }
    }

    /**
     * A missing array becomes an empty list, so the district spinner always gets a fresh adapter
     * for the new state.
     */
    private void onStateSelected(String eng_state) {
        String[] districts = Util.getStringArrayResourceByName(this, eng_state.replace(" ", "_").replace("(", "").replace(")", ""));
        districts = districts == null ? new String[0] : districts;
        ArrayAdapter<String> district_adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, districts);
        district.setAdapter(district_adapter);
        district.invalidate();
    }

    /**
     * Time of the last back press that only showed the hint toast; it is zero until then.
     */
    private long lastBackTime;

    /**
     * Needs two back presses within Util.BACK_TIME milliseconds. The first press records the time
     * and shows a toast; the second opens LauncherActivity and closes this screen.
     */
    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() - lastBackTime > Util.BACK_TIME) {
            lastBackTime = System.currentTimeMillis();
            Util.showToast(this, getString(R.string.press_again));
        }
        else {
            startActivity(new Intent(this, LauncherActivity.class));
            super.onBackPressed();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }

    /**
     * Checks the fields top to bottom and stops at the first failure, marking and focusing that
     * field; a spinner at position 0 counts as unselected. A block is required only when the
     * selected country and state equal the India and Uttarakhand strings. The phone field needs at
     * least 6 trimmed characters and no inner spaces, the password needs at least 6 characters and
     * must equal its repeat, and the mobile number needs at least 10 trimmed characters.
     */
    private void validateAndRegister() {
        if(hname.getText().length() == 0 ) {
            hname.setError(getString(R.string.invalid_hospital_name));
            hname.requestFocus();
        } else if (country.getSelectedItemPosition() == 0) {
            country.setError(getString(R.string.please_select_country));
            country.requestFocus();
            Util.showToast(this, getString(R.string.please_select_country));
        } else if (state.getSelectedItemPosition() == 0) {
            state.setError(getString(R.string.please_select_state));
            state.requestFocus();
            Util.showToast(this, getString(R.string.please_select_state));
        } else if (district.getSelectedItem() == null || district.getSelectedItemPosition() == 0) {
                district.setError(getString(R.string.please_select_district));
                district.requestFocus();
                Util.showToast(this, getString(R.string.please_select_district));
        } else if(getString(R.string.India).equals(country.getSelectedItem()) && getString(R.string.Uttarakhand).equals(state.getSelectedItem()) && (block.getSelectedItem() == null || block.getSelectedItemPosition() == 0)) {
                block.setError(getString(R.string.please_select_block));
                block.requestFocus();
                Util.showToast(this, getString(R.string.please_select_block));
        } else if(htype.getSelectedItem() == null || htype.getSelectedItemPosition() == 0) {
            htype.setError(getString(R.string.please_select_hospital_type));
            htype.requestFocus();
            Util.showToast(this, getString(R.string.please_select_hospital_type));
        } else if (phoneNo.getText().toString().trim().length() < 6) {
            phoneNo.setError(getString(R.string.username_less));
            phoneNo.requestFocus();
        } else if (phoneNo.getText().toString().trim().contains(" ")) {
            phoneNo.setError(getString(R.string.invalid_username));
            phoneNo.requestFocus();
        } else if (pwd.getText().length() < 6) {
            pwd.setError(getString(R.string.error_small_password));
            pwd.requestFocus();
        } else if (!pwd.getText().toString().equals(repwd.getText().toString())) {
            repwd.setError(getString(R.string.password_missmatch));
            repwd.requestFocus();
        } else if (mobileNo.getText().toString().trim().length() < 10) {
            mobileNo.setError(getString(R.string.invalid_mobile_no));
            mobileNo.requestFocus();
        } else if(!Util.isInternetConnected(this)) {
            Util.showToast(this, getString(R.string.network_error));
        } else {
            // Location names are sent in English: each spinner position minus one indexes the
            // English arrays, so country position 3 sends eng_countries[2]. The block is null when
            // the block spinner has no selected item.
            BloodFriendsApi.signup(this, hname.getText().toString(), address.getText().toString(), phoneNo.getText().toString().trim(), getSelectedCountry(country.getSelectedItemPosition()-1), getSelectedState(state.getSelectedItemPosition()-1), getSelectedDistrict(district.getSelectedItemPosition()-1), block.getSelectedItem() != null ? getSelectedBlock(block.getSelectedItemPosition() - 1) : null, pwd.getText().toString(), mobileNo.getText().toString(), 2000, null, null, null, null, null, null, null, eng_htypes[htype.getSelectedItemPosition()-1], null, false, false, null, false, false, new Listener() {
                @Override
                public void onSuccess() {
                    // On success this screen finishes, so back does not return to the filled form.
                    // An error only shows the reason and keeps the entered data.
                    startActivity(new Intent(HospitalRegistrationActivity.this, AfterRegistrationActivity.class));
                    finish();
                    overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                }

                @Override
                public void onError(String reason) {
                    Util.showToast(HospitalRegistrationActivity.this, reason);
                }
            });
        }
    }

    private boolean isValidMobile(String phone) {
        return Patterns.PHONE.matcher(phone).matches();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button opens LauncherActivity, but every item finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, LauncherActivity.class));
        }
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window regains focus, for example after a dialog closes. The
        // sticky immersive flag is available only from KitKat onward.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}
