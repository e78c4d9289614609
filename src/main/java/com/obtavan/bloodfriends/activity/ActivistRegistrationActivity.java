/*
 * Shows a signup form for activists with cascading country, state and district spinners, where
 * each selection reloads the next spinner from a string-array resource named after the chosen
 * value. On submit, validateAndRegister checks the fields in a fixed order and stops at the first
 * failure. If every check passes and the network is up, it sends BloodFriendsApi.signup with the
 * English names looked up from the "eng_" arrays. On success it opens AfterRegistrationActivity.
 * Back must be pressed twice within Util.BACK_TIME to leave for LauncherActivity.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.api.Listener;
import com.obtavan.bloodfriends.util.Util;

import fr.ganfra.materialspinner.MaterialSpinner;

/**
 * Activist registration form. It validates the fields, then sends the signup and opens
 * AfterRegistrationActivity on success.
 */
public class ActivistRegistrationActivity extends AppCompatActivity {
    /**
     * Time of the last unconfirmed back press; onBackPressed compares the current time against it.
     */
    private long lastBackTime=0;
    private AutoCompleteTextView hname,address,phoneNo,pwd,repwd,mobileNo;
    private MaterialSpinner country,state,district;
    /**
     * Set by onStateSelected and never left null after the first state event, because a missing
     * resource becomes an empty array; getSelectedDistrict uses its own local array, not this
     * field.
     */
    private  String[] districts=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activist_registration);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initActionBar();

        hname=findViewById(R.id.hname);
        address=findViewById(R.id.address);
        phoneNo=findViewById(R.id.contactno);
        pwd=findViewById(R.id.password);
        repwd=findViewById(R.id.repassword);
        mobileNo=findViewById(R.id.telNo);
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndRegister();
            }
        });

        country=findViewById(R.id.country);
        String[] countries=getResources().getStringArray(R.array.countries);
        // The displayed country list comes from R.array.countries, while the names sent to the
        // server come from the separate "eng_countries" array, so the two arrays must stay in the
        // same order.
        ArrayAdapter adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, countries);
        country.setAdapter(adapter);
        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A negative position means no entry is chosen, and it is mapped to an empty name
                // so the state list ends up empty.
                if (position >= 0) {
                    onCountrySelected(getSelectedCountry(position));
                }
                else{
                    onCountrySelected("");
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        state=findViewById(R.id.state);
        district=findViewById(R.id.district);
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
            // Clearing the state selection also empties the district list, so a stale district
            // cannot stay selected.
            public void onNothingSelected(AdapterView<?> arg0) {
                onStateSelected("");
            }
        });


        // Tapping the field clears any error icon that an earlier failed validation left on it.
        hname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hname.setError(null);
            }
        });

    }

    /**
     * Builds a resource name from the country by turning spaces into underscores and dropping
     * parentheses, for example "Foo Bar (X)" becomes "Foo_Bar_X".
     */
    private void onCountrySelected(String selectedCountry)
    {
        // If no array has that name, the state spinner gets an empty adapter, which replaces any
        // list left from an earlier country.
        String []stateArray=Util.getStringArrayResourceByName(this,selectedCountry.replace(" ","_").replace("(","") .replace(")","") );
        if(stateArray != null){
            ArrayAdapter stateAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, stateArray);
            state.setAdapter(stateAdapter);
        }
        else {
            ArrayAdapter stateAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, new String[0]);
            state.setAdapter(stateAdapter);
        }
    }

    private void onStateSelected(String selectedState)
    {
        // Uses the same name rule as onCountrySelected, so each state needs a string-array of
        // districts named after it.
        districts=Util.getStringArrayResourceByName(this,selectedState.replace(" ","_").replace("(","") .replace(")","") );
        if(districts==null){
            districts=new String[0];
        }
        ArrayAdapter adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,districts);
        district.setAdapter(adapter);
        district.invalidate();
    }

    @Override
    public void onBackPressed() {
        // The second press within the window opens LauncherActivity and finishes this screen;
        // otherwise the press time is stored and a hint toast is shown.
        if(System.currentTimeMillis()-lastBackTime <=Util.BACK_TIME){
            startActivity(new Intent(this, LauncherActivity.class));
            super.onBackPressed();
            overridePendingTransition(R.anim.right_in,R.anim.right_out);
        }
        else {
            lastBackTime=System.currentTimeMillis();
            Util.showToast(this,getString(R.string.press_again));
        }
    }

    /**
     * Each check stops at the first failing field, shows an error there and focuses it. Position 0
     * of every spinner counts as no selection, and this guarantees that country, state and
     * district positions are at least 1 before the lookups below subtract one.
     */
    private void validateAndRegister() {
        if(hname.getText().length()==0){
            hname.setError(getString(R.string.hospital_name_cant_empty));
            hname.requestFocus();
        }
        else if(country.getSelectedItemPosition()==0){
            country.setError(getString(R.string.invalid_country));
            country.requestFocus();
            Util.showToast(this,getString(R.string.invalid_country));
        }
        else if(state.getSelectedItem()==null || state.getSelectedItemPosition()==0){
            state.setError(getString(R.string.invalid_state));
            state.requestFocus();
            Util.showToast(this,getString(R.string.invalid_state));
        }
        else if(district.getSelectedItem()==null || district.getSelectedItemPosition()==0){
            district.setError(getString(R.string.invalid_district));
            district.requestFocus();
            Util.showToast(this,getString(R.string.invalid_district));
        }
        else if(phoneNo.getText().toString().trim().length()<4){
            phoneNo.setError(getString(R.string.username_less));
            phoneNo.requestFocus();
        }
        else if(phoneNo.getText().toString().trim().contains(" ")){
            phoneNo.setError(getString(R.string.invalid_username));
            phoneNo.requestFocus();
        }
        else if(pwd.getText().length()<6){
            pwd.setError(getString(R.string.error_small_password));
            pwd.requestFocus();
        }
        else if(!pwd.getText().toString().equals(repwd.getText().toString())){
            repwd.setError(getString(R.string.password_missmatch));
            repwd.requestFocus();
        }
        else if(mobileNo.getText().toString().trim().length()<10){
            mobileNo.setError(getString(R.string.invalid_mobile_no));
            mobileNo.requestFocus();
        }
        else
        {
            // The check happens after validation, so field errors show even when offline, and
            // nothing is sent without a connection.
            if(!Util.isInternetConnected(this)){
                Util.showToast(this,getString(R.string.network_error));
                return;
            }
            // Spinner positions are shifted down by one for the "eng_" arrays. For example, state
            // position 3 sends element 2.
            BloodFriendsApi.signup(this, hname.getText().toString(),
                    address.getText().toString(),
                    phoneNo.getText().toString().trim(),
                    getSelectedCountry(country.getSelectedItemPosition()-1),
                             getSelectedState(state.getSelectedItemPosition()-1),
                            getSelectedDistrict(district.getSelectedItemPosition()-1),
                             null,
                             pwd.getText().toString(),
                             mobileNo.getText().toString().trim(),
                              5000, null, null, null, null, null, null,
                              null, null, null, false,false,
                              null, false, false, new Listener() {
                              // The listener runs only after the server accepts the signup; this
                              // screen is finished so Back cannot return to the filled form.
                              @Override
                                public void onSuccess() {
                                  startActivity(new Intent(ActivistRegistrationActivity.this,AfterRegistrationActivity.class));
                                  finish();
                                  overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);
                              }

                               @Override
                               public void onError(String er) {
                                   // The server's error text is shown as is, and the form keeps
                                   // its values for another try.
                                   Util.showToast(ActivistRegistrationActivity.this,er);
                               }
                      });

        }
    }

    /**
     * Rebuilds the path from the spinner positions: eng_countries, then the country's eng_ state
     * array, then the state's eng_ district array. Needs a country position above 0, or the index
     * becomes -1; an out-of-range i or a missing array yields "".
     */
    private String getSelectedDistrict(int i) {
        String []countries=Util.getStringArrayResourceByName(this,"eng_countries");
        String selectedCountry=countries[country.getSelectedItemPosition()-1].replace(" ","_");
        String []states=Util.getStringArrayResourceByName(this,"eng_"+selectedCountry.replace("(","") .replace(")",""));
        String []districts=null;
        if(state.getSelectedItemPosition()>0) {
            districts = Util.getStringArrayResourceByName(this, "eng_" + states[state.getSelectedItemPosition() - 1].replace(" ", "_").replace("(", "").replace(")", ""));
        }
        if(districts!=null && i <districts.length)
        {
            return  districts[i];
        }
        else return "";
    }

    /**
     * Returns "" when the array is missing or i is too large; a negative i is not guarded.
     */
    private String getSelectedCountry(int i) {
        String []countries=Util.getStringArrayResourceByName(this,"eng_countries");
        if(countries!=null && i <countries.length)
        {
            return  countries[i];
        }
        else return "";
    }
    /**
     * Like getSelectedDistrict, it reads the current country spinner position, so it needs a
     * country above position 0.
     */
    private String getSelectedState(int i) {
        String []countries=Util.getStringArrayResourceByName(this,"eng_countries");
        String selectedCountry=countries[country.getSelectedItemPosition()-1].replace(" ","_");
        String []states=Util.getStringArrayResourceByName(this,"eng_"+selectedCountry.replace("(","") .replace(")",""));
        if(states!=null && i <states.length)
        {
            return  states[i];
        }
        else return "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item starts LauncherActivity; finish and the transition run for any item.
        if(item.getItemId()==android.R.id.home)
            startActivity(new Intent(this,LauncherActivity.class));
        finish();
        overridePendingTransition(R.anim.right_in,R.anim.right_out);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Assumes the theme provides an action bar, because getSupportActionBar is used without a null
     * check.
     */
    private void initActionBar()
    {
        ActionBar mActionBar = getSupportActionBar();
        setTitle(getString(R.string.activist_registration));
        mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }

}
