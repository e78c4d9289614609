/*
 * Collects a blood bank's name, address, contact number, password and mobile number, plus a
 * cascading country, state, district and optional block choice, then submits them through
 * BloodFriendsApi.signup. Each spinner's selection listener fills the spinner below it from a
 * string-array resource, whose name is built from the chosen name. The spinners show display
 * arrays. The values sent come from parallel arrays whose names start with "eng_", read at the
 * same index by the getSelected* helpers. validateAndRegister stops at the first failing field,
 * and only a successful signup moves on to AfterRegistrationActivity.
 */
package com.obtavan.bloodfriends.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.api.Listener;
import com.obtavan.bloodfriends.util.Util;

import fr.ganfra.materialspinner.MaterialSpinner;

public class BloodBankRegistrationActivity extends AppCompatActivity {

    private AutoCompleteTextView bname;
    private AutoCompleteTextView address;
    private AutoCompleteTextView phoneNo;
    private MaterialSpinner state;
    private MaterialSpinner country;
    private MaterialSpinner district;
    private MaterialSpinner block;
    private AutoCompleteTextView pwd;
    private AutoCompleteTextView repwd;
    private AutoCompleteTextView mobileNo;
    /**
     * Time of the last back press that showed the press-again toast, from
     * System.currentTimeMillis; onBackPressed compares against it so that leaving takes two
     * presses within Util.BACK_TIME.
     */
    private long lastBackTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_bank_registration);
        // Hides only the status bar; the navigation bar is hidden separately in
        // onWindowFocusChanged each time the window regains focus.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);
        bname = findViewById(R.id.bname);
        address = findViewById(R.id.address);
        phoneNo = findViewById(R.id.contactno);
        state = findViewById(R.id.state);
        country = findViewById(R.id.country);
        district = findViewById(R.id.district);
        block = findViewById(R.id.block);
        pwd = findViewById(R.id.password);
        repwd = findViewById(R.id.repassword);
        mobileNo = findViewById(R.id.telNo);

        // The country list is the only spinner filled here; state, district and block get items
        // only after the spinner above them reports a selection.
        String[] arraySpinner =  getResources().getStringArray(R.array.countries);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, arraySpinner);
        country.setAdapter(adapter);
        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A negative position stands for no real choice, so an empty name is passed on
                // instead of indexing the English country array with a negative position.
                if (position >= 0) {
                    onCountrySelected(getSelectedCountry(position));
                } else {
                    onCountrySelected("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        state.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    onStateSelected(getSelectedState(position));
                } else {
                    onStateSelected("");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Clearing the state also clears the districts, because onStateSelected replaces
                // the district adapter on every call.
                onStateSelected("");
            }
        });

        district.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0) {
                    onDistrictSelected(getSelectedDistrict(position));
                } else {
                    onDistrictSelected("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                onDistrictSelected("");
            }
        });


        // Registration runs only from this button; no field is checked while the user types.
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndRegister();
            }
        });
        // Tapping the name field clears the empty-name error that validateAndRegister may have set
        // on it.
        bname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bname.setError(null);
            }
        });
    }

    /**
     * Builds a resource name from the English country name: spaces become underscores and
     * parentheses are dropped, so "A B (C)" looks up "A_B_C". When no such array exists, the state
     * spinner gets an empty adapter, so the states of a previously chosen country don't linger.
     */
    private void onCountrySelected(String cntry) {
        String[] stateArray = Util.getStringArrayResourceByName(this, cntry.replace(" ", "_").replace("(", "").replace(")", ""));
        if (stateArray != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, stateArray);
            state.setAdapter(adapter);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, new String[0]);
            state.setAdapter(adapter);
        }

    }

    /**
     * Checks fields top to bottom and returns at the first failure, so the user sees one error at
     * a time; that field is marked and focused. Spinner position 0 is the hint, so a spinner still
     * on it counts as unselected. The location checks also show a toast.
     */
    private void validateAndRegister() {
        if(bname.getText().length()==0) {
            bname.setError(getString(R.string.bbname_cant_empty));
            bname.requestFocus();
            return;
        }
        if (country.getSelectedItemPosition() == 0) {
            country.setError(getString(R.string.invalid_country));
            country.requestFocus();
            Util.showToast(BloodBankRegistrationActivity.this, getString(R.string.invalid_country));
            return;
        }

        if (state.getSelectedItem() == null || state.getSelectedItemPosition() == 0) {
            state.setError(getString(R.string.invalid_state));
            state.requestFocus();
            Util.showToast(BloodBankRegistrationActivity.this, getString(R.string.invalid_state));
            return;
        }

        if (district.getSelectedItem() == null || district.getSelectedItemPosition() == 0) {
            district.setError(getString(R.string.invalid_district));
            district.requestFocus();
            Util.showToast(BloodBankRegistrationActivity.this, getString(R.string.invalid_district));
            return;
        }

        // A block is required only for this country and state pair, compared against the displayed
        // item text through string resources. For other states the block spinner may be empty or
        // hidden, and the form still passes.
        if (getString(R.string.India).equals(country.getSelectedItem()) && getString(R.string.Uttarakhand).equals(state.getSelectedItem())) {
            if (block.getSelectedItem() == null || block.getSelectedItemPosition() == 0) {
                block.setError(getString(R.string.invalid_block));
                block.requestFocus();
                Util.showToast(BloodBankRegistrationActivity.this, getString(R.string.invalid_block));
                return;
            }
        }

        // The contact number is sent as the login name. Trimming first means only inner spaces
        // fail the next check.
        String contactNo = phoneNo.getText().toString().trim();
        if (contactNo.length() < 4) {
            phoneNo.setError(getString(R.string.username_less));
            phoneNo.requestFocus();
            return;
        }
        if (contactNo.contains(" ")) {
            phoneNo.setError(getString(R.string.invalid_username));
            phoneNo.requestFocus();
            return;
        }
        // Length is checked before the match, so a short password is reported on the first field
        // even when the two entries differ.
        if (pwd.getText().length() < 6) {
            pwd.setError(getString(R.string.error_small_password));
            pwd.requestFocus();
            return;
        } else if (!pwd.getText().toString().equals(repwd.getText().toString())) {
            repwd.setError(getString(R.string.password_missmatch));
            repwd.requestFocus();
            return;
        }

        // Only the trimmed length is checked, so any ten or more characters pass.
        if(mobileNo.getText().toString().trim().length()<10) {
            mobileNo.setError(getString(R.string.invalid_mobile_no));
            mobileNo.requestFocus();
            return;
        }

        // Connectivity is checked after all local checks, so form errors are still reported while
        // offline.
        if(!Util.isInternetConnected(this)) {
            Util.showToast(this, getString(R.string.network_error));
            return ;
        }

        // Each getSelected* call takes the spinner position minus one to skip the hint; the checks
        // above have already rejected position 0 for country, state and district. The block is
        // null when the block spinner has no selected item. getSelectedBlock may return "" when
        // the district has no English block array.
        BloodFriendsApi.signup(BloodBankRegistrationActivity.this, bname.getText().toString(), address.getText().toString(), contactNo, getSelectedCountry(country.getSelectedItemPosition() - 1), getSelectedState(state.getSelectedItemPosition() - 1),
                getSelectedDistrict(district.getSelectedItemPosition() - 1),
                (block.getSelectedItem() != null) ? getSelectedBlock(block.getSelectedItemPosition() - 1) : null,
                pwd.getText().toString(), mobileNo.getText().toString().trim(), 3000, null, null, null, null, null, null, null, null,null,false,false, null,false,false, new Listener() {
                    @Override
                    public void onSuccess() {
                        // Finishing removes the filled form from the back stack before the next
                        // screen appears.
                        startActivity(new Intent(BloodBankRegistrationActivity.this, AfterRegistrationActivity.class));
                        finish();
                        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                    }

                    @Override
                    public void onError(String s) {
                        Util.showToast(BloodBankRegistrationActivity.this, s);
                    }
                });
    }

    /**
     * Re-derives the English country, state and district names from the current spinner positions
     * to find the English block array of the chosen district, then returns its entry at pos.
     */
    private String getSelectedBlock(int pos) {
        String country = Util.getStringArrayResourceByName(this, "eng_countries")[this.country.getSelectedItemPosition() - 1].replace(" ", "_");
        String states[] = Util.getStringArrayResourceByName(this, "eng_" + country.replace("(", "").replace(")", ""));

        String districts[] = null;
        String blocks[] = null;

        // Spinner positions include the hint at index 0, so shift by one.
        if (state.getSelectedItemPosition() > 0) {
            districts = Util.getStringArrayResourceByName(this, "eng_" + states[state.getSelectedItemPosition() - 1].replace(" ", "_").replace("(", "").replace(")", ""));
        }

        if (district.getSelectedItemPosition() > 0) {
            blocks = Util.getStringArrayResourceByName(this, "eng_" + districts[district.getSelectedItemPosition() - 1].replace(" ", "_").replace("(", "").replace(")", ""));
        }

        // Returns "" when the district has no block array or pos is outside it.
        if (blocks != null) {
            if (pos >= 0 && pos < blocks.length) {
                return blocks[pos];
            }
        }
        return "";
    }

    /**
     * Follows the same lookup chain as getSelectedBlock but stops at the district level. Only the
     * upper bound of pos is checked, so callers pass non-negative values: the listener guards with
     * position >= 0, and signup subtracts one from a position the checks have kept above 0.
     */
    private String getSelectedDistrict(int pos) {
        String country = Util.getStringArrayResourceByName(this, "eng_countries")[this.country.getSelectedItemPosition() - 1].replace(" ", "_");
        String states[] = Util.getStringArrayResourceByName(this, "eng_" + country.replace("(", "").replace(")", ""));

        String districts[] = null;

        if (state.getSelectedItemPosition() > 0) {
            districts = Util.getStringArrayResourceByName(this, "eng_" + states[state.getSelectedItemPosition() - 1].replace(" ", "_").replace("(", "").replace(")", ""));
        }

        if (districts != null) {
            if (pos < districts.length) {
                return districts[pos];
            }
        }
        return "";
    }

    /**
     * Indexes the English country array at the same position as the displayed countries list; a
     * position past its end gives "".
     */
    private String getSelectedCountry(int pos) {
        String[] countries = Util.getStringArrayResourceByName(this, "eng_countries");
        if (countries != null) {
            if (pos < countries.length) {
                return countries[pos];
            }
        }
        return "";
    }

    /**
     * Names the English state array as "eng_" plus the normalised English country name, taken from
     * the country spinner's own position minus one rather than from pos.
     */
    private String getSelectedState(int pos) {
        String[] states = Util.getStringArrayResourceByName(this, "eng_" + Util.getStringArrayResourceByName(this, "eng_countries")[this.country.getSelectedItemPosition() - 1].replace(" ", "_").replace("(", "").replace(")", ""));
        if (states != null) {
            if (pos < states.length) {
                return states[pos];
            }
        }
        return "";
    }

    private void onDistrictSelected(String dist) {
        // Unlike the country and state handlers, a missing or empty block array hides the block
        // spinner instead of showing it empty.
        String blocks[] = Util.getStringArrayResourceByName(this, dist.replace(" ", "_").replace("(", "").replace(")", ""));
        if (blocks != null && blocks.length > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, blocks);
            block.setAdapter(adapter);
            block.invalidate();
            block.setVisibility(View.VISIBLE);
        } else {
            block.setVisibility(View.GONE);
        }
    }

    private void onStateSelected(String stateName) {
        String[] districtArray = Util.getStringArrayResourceByName(this, stateName.replace(" ", "_").replace("(", "").replace(")", ""));
        // A missing district array becomes an empty adapter, so the previous state's districts are
        // cleared.
        if(districtArray == null) {
            districtArray = new String[0];
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, districtArray);
        district.setAdapter(adapter);
        district.invalidate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns to LauncherActivity; any menu item, Up included, then finishes this screen.
        if(item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, LauncherActivity.class));
        }
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Leaves only on a second press within Util.BACK_TIME of the one that showed the toast;
        // otherwise the press just records the time and shows the hint again.
        if (System.currentTimeMillis() - lastBackTime <= Util.BACK_TIME) {
            startActivity(new Intent(this, LauncherActivity.class));
            super.onBackPressed();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } else {
            lastBackTime = System.currentTimeMillis();
            Util.showToast(this, getString(R.string.press_again));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hiding the navigation bar again each time focus returns keeps the screen immersive after
        // a dialog closes; IMMERSIVE_STICKY needs KitKat, hence the version check.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
