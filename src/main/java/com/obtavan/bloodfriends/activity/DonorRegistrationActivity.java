/*
 * Collects a donor's sign-up form, posts it through BloodFriendsApi.signup and then opens account
 * verification. The country, state, district and block spinners cascade. Each choice is mapped to
 * its English name through the parallel "eng_" array resources, and that name, passed through
 * resName, picks the next level's array. Choosing a country also fetches that country's activist
 * list. Validation reads spinners by selected position, where 0 is the hint, so every lookup into
 * an item array subtracts one. Facebook login extras can prefill the form before the user edits
 * it.
 */
package com.obtavan.bloodfriends.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.api.Listener;
import com.obtavan.bloodfriends.util.DatePickerFragment;
import com.obtavan.bloodfriends.util.Util;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registration form for a donor, also reached after a Facebook login with no account behind it
 * (then prefilled from the Facebook profile). Every spinner has a hint at position 0, so item i sits
 * at position i + 1. A new donor verifies the account by OTP next.
 */
public class DonorRegistrationActivity extends AppCompatActivity {

    /**
     * English gender values sent to the server. They are indexed by item index and kept in the
     * same order as the displayed genders built in onCreate, so position - 1 picks the same gender
     * in any language.
     */
    String[] eng_genders = {"Male", "Female"};

    private AutoCompleteTextView name, dob, lastDonation, email, contact, pwd, repwd, address,
            covidNegativeDate;
    /**
     * State, district and block are refilled each time the level above them changes.
     */
    private MaterialSpinner gender, bgroup, country, state, district, block, activist;
    private CheckBox plasmaDonor, plateletsDonor, everPregnant, healthIssue;
    /**
     * Container for the plasma-only fields. Its visibility follows the plasmaDonor checkbox.
     */
    private View plasmaDetailsLayout;
    /**
     * Facebook id from the login extras. It stays null for a plain registration and is sent as
     * fb_id either way.
     */
    private String fbId;
    /**
     * Time, in epoch milliseconds, of the last Back press that only showed the warning.
     */
    private long lastBackTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donor_registration);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initActionBar();

        name = findViewById(R.id.name);
        gender = findViewById(R.id.gender);
        bgroup = findViewById(R.id.bgroup);
        dob = findViewById(R.id.dob);
        lastDonation = findViewById(R.id.ldonationdate);
        email = findViewById(R.id.email);
        contact = findViewById(R.id.contactno);
        pwd = findViewById(R.id.password);
        repwd = findViewById(R.id.repassword);
        address = findViewById(R.id.address);
        country = findViewById(R.id.country);
        state = findViewById(R.id.state);
        district = findViewById(R.id.district);
        block = findViewById(R.id.block);
        activist = findViewById(R.id.activistlist);
        plasmaDonor = findViewById(R.id.plasmaDonor);
        plateletsDonor = findViewById(R.id.plateletsDonor);
        plasmaDetailsLayout = findViewById(R.id.plasmaDetailsLayout);
        covidNegativeDate = plasmaDetailsLayout.findViewById(R.id.covidNegativeDate);
        everPregnant = plasmaDetailsLayout.findViewById(R.id.everPregnant);
        healthIssue = plasmaDetailsLayout.findViewById(R.id.anyHealthComplexity);

        // These are the displayed strings in the current language. The listener below compares
        // against the localized female string, not eng_genders.
        String[] genders = {getString(R.string.male), getString(R.string.female)};
        gender.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, genders));
        gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The pregnancy question is asked only of women.
                if (getString(R.string.female).equals(gender.getItemAtPosition(position))) {
                    everPregnant.setVisibility(View.VISIBLE);
                } else {
                    everPregnant.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Same groups, in the same order, as EditProfileActivity. The displayed text is sent.
        String[] groups = {getString(R.string.a1P), getString(R.string.a1N), getString(R.string.a2P),
                getString(R.string.a2N), getString(R.string.a1bP), getString(R.string.a1bN),
                getString(R.string.a2bP), getString(R.string.a2bN), getString(R.string.aP),
                getString(R.string.aN), getString(R.string.bP), getString(R.string.bN),
                getString(R.string.oP), getString(R.string.oN), getString(R.string.abP),
                getString(R.string.abN), getString(R.string.hh)};
        bgroup.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, groups));

        // Shown names are localized. The English name comes from the eng_countries array at the
        // same index.
        country.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.countries)));
        // Listener positions are item indexes (hint = -1) and index the "eng_" arrays directly.
        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A negative position is the hint. An empty name is passed, so the state list is
                // rebuilt with no country behind it.
                if (position >= 0) {
                    // The English name drives both the state list and the activist fetch, so a
                    // change of country reloads both.
                    String eng_country = getSelectedCountry(position);
                    onCountrySelected(eng_country);
                    fetchActivistList(eng_country);
                } else {
                    onCountrySelected("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each state change rebuilds the district list, and a district choice then
                // rebuilds the block list in turn.
                onStateSelected(position >= 0 ? getSelectedState(position) : "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                onStateSelected("");
            }
        });
        district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onDistrictSelected(position >= 0 ? getSelectedDistrict(position) : "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                onDistrictSelected("");
            }
        });

        // The picker writes the chosen date back into the field its tag names.
        dob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(dob, "datePicker");
            }
        });
        lastDonation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(lastDonation, "datePicker2");
            }
        });
        covidNegativeDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(covidNegativeDate, "datePickerCovid");
            }
        });

        plasmaDonor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // GONE rather than INVISIBLE, so hidden plasma fields take no space. signup still
                // sends their values.
                plasmaDetailsLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // Set after the listener, so the plasma details show for a plasma donor.
        plasmaDonor.setChecked(getIntent().getBooleanExtra("plasma", false));

        // Only the Facebook path prefills the form; fillFromFacebook reads its extras.
        if (getIntent().getBooleanExtra("isfacebooklogin", false)) {
            fillFromFacebook(getIntent());
        }

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndRegister();
            }
        });
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the error mark that validation left once the user taps the name field.
                name.setError(null);
            }
        });
    }

    /**
     * Facebook gives the gender as "male" / "female" and the birthday as MM/dd/yyyy; an unparsable
     * birthday leaves the field empty.
     */
    private void fillFromFacebook(Intent intent) {
        fbId = intent.getStringExtra("fbId");
        name.setText(intent.getStringExtra("name"));
        email.setText(intent.getStringExtra("email"));
        // Selection positions are item index + 1. Position 1 is the first gender (male) and 2 the
        // second. Any other value leaves the hint selected.
        if ("male".equalsIgnoreCase(intent.getStringExtra("gender"))) {
            gender.setSelection(1);
        } else if ("female".equalsIgnoreCase(intent.getStringExtra("gender"))) {
            gender.setSelection(2);
        }
        String birthday = intent.getStringExtra("birthday");
        if (birthday != null) {
            try {
                // The date is reordered to d/M/yyyy, the order the pickers use. For example, month
                // 3 and day 5 given as 03/05/yyyy become 5/3/yyyy.
                Date d = new SimpleDateFormat("MM/dd/yyyy").parse(birthday);
                dob.setText(new SimpleDateFormat("d/M/yyyy").format(d));
            } catch (ParseException e) {
                // Failure is only logged. dob stays empty, and validation asks for it later.
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the picker on the field's current date when it parses as dd/MM/yyyy.
     */
    private void showDatePicker(AutoCompleteTextView field, String tag) {
        DatePickerFragment picker = new DatePickerFragment();
        String text = field.getText().toString();
        // An empty field, or text that fails to parse, leaves the picker with no current date set.
        if (text.length() > 0) {
            try {
                picker.setCurrentDate(new SimpleDateFormat("dd/MM/yyyy").parse(text));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        picker.show(getFragmentManager(), tag);
    }

    /**
     * The server answers {"list": ["(id) name", ...]}. A missing list or an error leaves no
     * activists to choose.
     */
    private void fetchActivistList(String country) {
        BloodFriendsApi.fetchActivistList(this, country, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // A null response or a missing "list" gives a zero-length array, so the loop does
                // nothing and the spinner is emptied.
                JSONArray list = response != null ? response.optJSONArray("list") : null;
                String[] items = new String[list != null ? list.length() : 0];
                for (int i = 0; i < items.length; i++) {
                    // optString never throws; each entry is read as text.
                    items[i] = list.optString(i);
                }
                // A new adapter drops the earlier activist choice, so the selection resets with
                // every country change.
                activist.setAdapter(new ArrayAdapter<>(DonorRegistrationActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, items));
            }

            @Override
            public void onError(ANError anError) {
                // Clearing the list on error keeps the previous country's activists from being
                // offered.
                activist.setAdapter(new ArrayAdapter<>(DonorRegistrationActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, new String[0]));
            }
        });
    }

    /**
     * Checks run in form order and stop at the first failure, which is marked and focused. The
     * network is checked last.
     */
    private void validateAndRegister() {
        // Trimmed once, so the checks and signup all see the same value. Inner spaces remain and
        // fail the check below.
        String contactNo = contact.getText().toString().trim();
        if (name.getText().toString().trim().length() == 0) {
            name.setError(getString(R.string.invalid_name));
            name.requestFocus();
        } else if (gender.getSelectedItemPosition() == 0) {
            gender.setError(getString(R.string.please_select_gender));
            gender.requestFocus();
            Util.showToast(this, getString(R.string.please_select_gender));
        } else if (bgroup.getSelectedItemPosition() == 0) {
            bgroup.setError(getString(R.string.please_select_bgroup));
            bgroup.requestFocus();
            Util.showToast(this, getString(R.string.please_select_bgroup));
        } else if (dob.getText().length() == 0) {
            dob.setError(getString(R.string.donor_reg_dob_required));
            dob.requestFocus();
        } else if (contactNo.length() < 10 || contactNo.contains(" ")) {
            contact.setError(getString(R.string.invalid_mobile_no));
            contact.requestFocus();
        } else if (pwd.getText().length() < 6) {
            pwd.setError(getString(R.string.error_small_password));
            pwd.requestFocus();
        } else if (!pwd.getText().toString().equals(repwd.getText().toString())) {
            repwd.setError(getString(R.string.password_missmatch));
            repwd.requestFocus();
        } else if (country.getSelectedItemPosition() == 0) {
            country.setError(getString(R.string.please_select_country));
            country.requestFocus();
            Util.showToast(this, getString(R.string.please_select_country));
        } else if (state.getSelectedItem() == null || state.getSelectedItemPosition() == 0) {
            state.setError(getString(R.string.please_select_state));
            state.requestFocus();
            Util.showToast(this, getString(R.string.please_select_state));
        } else if (district.getSelectedItem() == null || district.getSelectedItemPosition() == 0) {
            district.setError(getString(R.string.please_select_district));
            district.requestFocus();
            Util.showToast(this, getString(R.string.please_select_district));
        } else if (getString(R.string.India).equals(country.getSelectedItem()) && getString(R.string.Uttarakhand).equals(state.getSelectedItem())
                && (block.getSelectedItem() == null || block.getSelectedItemPosition() == 0)) {
            block.setError(getString(R.string.please_select_block));
            block.requestFocus();
            Util.showToast(this, getString(R.string.please_select_block));
        } else if (!Util.isInternetConnected(this)) {
            Util.showToast(this, getString(R.string.network_error));
        } else {
            // The block is sent only when a block list is shown and one is chosen.
            String blockValue = block.getVisibility() == View.VISIBLE && block.getSelectedItemPosition() > 0
                    ? getSelectedBlock(block.getSelectedItemPosition() - 1) : null;
            // The activist id is the text between the leading '(' and the first ')'.
            String activistId = null;
            if (activist.getSelectedItemPosition() > 0) {
                String item = activist.getSelectedItem().toString();
                // For "(42) Name", indexOf(')') is 3, so substring(1, 3) gives "42".
                activistId = item.substring(1, item.indexOf(')'));
            }
            // Location and gender go in English through the eng_ arrays at position - 1, while the
            // blood group goes as displayed. 1000 is the account type; telNo and htype are null,
            // as for any donor.
            BloodFriendsApi.signup(this, name.getText().toString().trim(), address.getText().toString().trim(),
                    contactNo, getSelectedCountry(country.getSelectedItemPosition() - 1),
                    getSelectedState(state.getSelectedItemPosition() - 1),
                    getSelectedDistrict(district.getSelectedItemPosition() - 1), blockValue,
                    pwd.getText().toString(), null, 1000,
                    eng_genders[gender.getSelectedItemPosition() - 1], bgroup.getSelectedItem().toString(),
                    dob.getText().toString(), lastDonation.getText().toString(),
                    email.getText().toString().trim(), activistId, fbId, null, "Available",
                    plasmaDonor.isChecked(), plateletsDonor.isChecked(),
                    covidNegativeDate.getText().toString(), everPregnant.isChecked(), healthIssue.isChecked(),
                    new Listener() {
                        @Override
                        public void onSuccess() {
                            // A new donor confirms the contact number by OTP before using the app.
                            startActivity(new Intent(DonorRegistrationActivity.this, VerifyAccountActivity.class));
                            // Finishing keeps this form out of the back stack after a successful
                            // signup.
                            finish();
                            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                        }

                        @Override
                        public void onError(String msg) {
                            // The server's error text, or the HTTP error body, is shown as it is.
                            Util.showToast(DonorRegistrationActivity.this, msg);
                        }
                    });
        }
    }

    /**
     * Array resource names come from English names with spaces turned into underscores and
     * brackets dropped.
     */
    private static String resName(String name) {
        // For example, "Foo Bar (X)" becomes "Foo_Bar_X".
        return name.replace(" ", "_").replace("(", "").replace(")", "");
    }

    private String getSelectedCountry(int index) {
        // Takes an item index into the English array. An index past the end, or no array, gives ""
        // instead of an exception.
        String[] countries = Util.getStringArrayResourceByName(this, "eng_countries");
        return countries != null && index < countries.length ? countries[index] : "";
    }

    /**
     * Needs a country chosen.
     */
    private String getSelectedState(int index) {
        // The English state array is named "eng_" plus the country's English name. That name is
        // read from the country spinner's current position.
        String[] states = Util.getStringArrayResourceByName(this, "eng_" + resName(getSelectedCountry(country.getSelectedItemPosition() - 1)));
        return states != null && index < states.length ? states[index] : "";
    }

    private String getSelectedDistrict(int index) {
        // Without a chosen state there is no array name, so the lookup gives "".
        String[] districts = state.getSelectedItemPosition() > 0
                ? Util.getStringArrayResourceByName(this, "eng_" + resName(getSelectedState(state.getSelectedItemPosition() - 1))) : null;
        return districts != null && index < districts.length ? districts[index] : "";
    }

    private String getSelectedBlock(int index) {
        // Each level walks back up the chain: a block lookup resolves the district, state and
        // country names in turn.
        String[] blocks = district.getSelectedItemPosition() > 0
                ? Util.getStringArrayResourceByName(this, "eng_" + resName(getSelectedDistrict(district.getSelectedItemPosition() - 1))) : null;
        return blocks != null && index < blocks.length ? blocks[index] : "";
    }

    /**
     * A country without a state array gets an empty list, so old states never stay selectable.
     */
    private void onCountrySelected(String eng_country) {
        // Displayed names come from the array named after the English country without the prefix.
        // The "eng_" array of the same name holds the matching English values.
        String[] states = Util.getStringArrayResourceByName(this, resName(eng_country));
        state.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                states != null ? states : new String[0]));
    }

    private void onStateSelected(String eng_state) {
        // As with states, a missing array yields an empty district list.
        String[] districts = Util.getStringArrayResourceByName(this, resName(eng_state));
        district.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                districts != null ? districts : new String[0]));
        district.invalidate();
    }

    /**
     * The block spinner is shown only for a district with a non-empty block array.
     */
    private void onDistrictSelected(String eng_district) {
        String[] blocks = Util.getStringArrayResourceByName(this, resName(eng_district));
        // An empty or missing array hides the block spinner but keeps its old adapter.
        // Registration reads the block only while the spinner is visible.
        if (blocks != null && blocks.length > 0) {
            block.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, blocks));
            block.invalidate();
            block.setVisibility(View.VISIBLE);
        } else {
            block.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back must be pressed twice within Util.BACK_TIME to leave for the launcher.
        if (System.currentTimeMillis() - lastBackTime <= Util.BACK_TIME) {
            // The launcher is started before this activity finishes, so Back leads there rather
            // than to whatever opened the form.
            startActivity(new Intent(this, LauncherActivity.class));
            super.onBackPressed();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        } else {
            // A press outside the window restarts the timing and only warns.
            lastBackTime = System.currentTimeMillis();
            Util.showToast(this, getString(R.string.press_again));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item closes the form; only the home arrow also opens the launcher.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, LauncherActivity.class));
        }
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
        return super.onOptionsItemSelected(item);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        setTitle(getString(R.string.donor_reg_title));
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
