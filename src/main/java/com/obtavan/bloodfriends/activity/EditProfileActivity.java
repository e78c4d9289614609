/*
 * Lets a signed-in user edit the profile cached in BloodFriendsApi.userData and replace their
 * profile picture. onCreate finds the views, fills the spinners with localized lists and then
 * calls iniOtherData, which copies the saved values into the form and hides the fields that do not
 * apply to the account type code. Location works as a chain from country to state to district to
 * block: each listener turns the chosen index into an English name, and that name selects the
 * resource array for the next level. The isStateSelected and isDistrictSelected flags make sure
 * saved values are restored only on the first pass through that chain. onUpdate validates the form
 * and sends it twice, the second time with a one-time code from the OTP dialog. A picture taken
 * with the camera or picked from the gallery is downscaled, turned upright using its EXIF data,
 * uploaded and then reloaded from the refreshed profile.
 */
package com.obtavan.bloodfriends.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.Profile;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.api.Listener;
import com.obtavan.bloodfriends.util.CircleImageView;
import com.obtavan.bloodfriends.util.DatePickerFragment;
import com.obtavan.bloodfriends.util.Facebook;
import com.obtavan.bloodfriends.util.SessionManager;
import com.obtavan.bloodfriends.util.Util;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EditProfileActivity extends AppCompatActivity {

	/**
	 * Request codes that onActivityResult and onRequestPermissionsResult use to tell the camera
	 * result, the gallery result and the storage permission result apart.
	 */
	private static final int TAKE_PICTURE = 2222;
	private static final int SELECT_PICTURE = 3333;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 44444;

	/**
	 * English availability values sent to the server, indexed by the availability spinner position
	 * minus one, so their order must match the localized list built in onCreate, with available
	 * first.
	 */
	String[] eng_availability = {"Available", "Not Available"};
	
	String[] eng_bloods = {"A1+", "A1-", "A2+", "A2-", "A1B+", "A1B-",
			"A2B+", "A2B-", "A+", "A-", "B+", "B-", "O+", "O-", "AB+", "AB-",
			"HH"};

	/**
	 * English genders sent by onUpdate at the spinner position minus one, in the same order as the
	 * genderR list built in onCreate.
	 */
	String[] eng_genders = {"Male", "Female"};

	String[] eng_htypes = {"Private", "Government", "Trust"};

	/**
	 * Content URI given to the camera as EXTRA_OUTPUT; the photo is read back through
	 * mCurrentPhotoPath, not through this field.
	 */
	private Uri fileUri; // file url to store image/video
	private static final String IMAGE_DIRECTORY_NAME = ".bfriends";
	private static final int MEDIA_TYPE_IMAGE = 101;

	/**
	 * Absolute path of the file made for the current camera capture; createImageFile sets it
	 * before the camera starts and previewCapturedImage reads it when the result arrives.
	 */
	private String mCurrentPhotoPath;
	private TextView accountType;
	private AutoCompleteTextView email, contact;
	/**
	 * First-load guards for the location chain: once a state or district has been handled, later
	 * parent selections no longer snap back to the saved profile values.
	 */
	private boolean isDistrictSelected, isBlockSelected, isStateSelected;
	private View activistLayout;
	private CircleImageView userImage;
	private View cal;
	private AutoCompleteTextView name, address, dob;
	private AutoCompleteTextView lastDonation;
	private AutoCompleteTextView covidNegativeDate;
	private CheckBox everPregnant;
	private CheckBox healthIssue;
	private MaterialSpinner gender, block, district, state, country,
			bgroup, htype, availability;
	/**
	 * Localized lists currently shown in the state, district and block spinners; each is replaced
	 * when a parent selection loads a new array.
	 */
	private String[] districts, states, blocks;
	private CheckBox plasmaDonor;
	private CheckBox plateletsDonor;
	private TextView availText;
	/**
	 * Verification code for the pending update: null on the first submit, set from the OTP dialog
	 * for the second submit, and cleared once that call succeeds.
	 */
	private String otp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.edit_profile));
		SessionManager.getInstance(this);
		accountType = findViewById(R.id.account_type);
		userImage = findViewById(R.id.userImage);
		name = findViewById(R.id.name);
		gender = findViewById(R.id.gender);
		bgroup = findViewById(R.id.bgroup);
		dob = findViewById(R.id.dob);
		address = findViewById(R.id.address);
		state = findViewById(R.id.state);
		country = findViewById(R.id.country);
		district = findViewById(R.id.district);
		block = findViewById(R.id.block);
		email = findViewById(R.id.email);
		contact = findViewById(R.id.contactno);
		htype = findViewById(R.id.htype);
		availability = findViewById(R.id.availability);
		availText = findViewById(R.id.availText);
		activistLayout = findViewById(R.id.activistLayout);
		plasmaDonor = findViewById(R.id.plasmaDonor);
		plateletsDonor = findViewById(R.id.plateletsDonor);
		
		View plasmaDetailsLayout = findViewById(R.id.plasmaDetailsLayout);
		// The plasma fields sit inside their own layout, which iniOtherData shows or hides to
		// follow the plasma donor checkbox.
		covidNegativeDate = plasmaDetailsLayout.findViewById(R.id.covidNegativeDate);
		everPregnant = plasmaDetailsLayout.findViewById(R.id.everPregnant);
		healthIssue = plasmaDetailsLayout.findViewById(R.id.anyHealthComplexity);

		gender.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Compares the displayed, localized text with the female string, so the pregnancy
				// checkbox follows the current choice; any other choice hides it.
				Object selected = gender.getItemAtPosition(position);

				String female = getString(R.string.female);
				if (selected.equals(female)) {
					everPregnant.setVisibility(View.VISIBLE);
				} else {
					everPregnant.setVisibility(View.GONE);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});


		covidNegativeDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// This picker opens with no preset date, unlike the birth and last-donation
				// pickers.
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.show(getFragmentManager(), "datePickerCovid");

			}
		});

		cal = findViewById(R.id.cal);
		cal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePickerDialog(v);
			}
		});

		dob.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so the field never handles touches itself,
				// and the picker opens only when the finger lifts.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showDatePickerDialog(v);
				}
				return true;
			}
		});

		lastDonation = findViewById(R.id.ldonationdate);

		lastDonation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sets the picker to the date already shown, which uses dd/MM/yyyy; text in any
				// other form only logs the parse error, and the picker opens on its default date.
				String ld = lastDonation.getText().toString();
				DatePickerFragment picker2 = new DatePickerFragment();
				if (ld != null && ld.length() > 0) {
					try {
						Date d = new SimpleDateFormat("dd/MM/yyyy").parse(ld);
						picker2.setCurrentDate(d);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				picker2.show(getFragmentManager(), "datePicker2");
			}
		});

		// Every field is filled from the cached userData; without it there is nothing to edit, so
		// the screen closes at once.
		if (BloodFriendsApi.userData != null) {
			/** Loading User profile pic */
			setUserProfilePic();

			/** Loading Countries */
			String[] countries = getResources().getStringArray(R.array.countries);
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_dropdown_item, countries);
			country.setAdapter(adapter);

			country.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
										   int position, long arg3) {
					// A negative position means no country is chosen; the empty name then matches
					// no state array, which empties the state spinner.
					if (position >= 0) {
						onCountrySelected(getSelectedCountry(position));
					} else {
						onCountrySelected("");
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});

			state.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
										   int position, long arg3) {
					if (position >= 0) {
						onStateSelected(getSelectedState(position));
					} else {
						onStateSelected("");
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					onStateSelected("");
				}
			});

			district.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
										   int position, long arg3) {
					if (position >= 0) {
						onDistrictSelected(getSelectedDistrict(position));
					} else {
						onDistrictSelected("");
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					onDistrictSelected("");
				}
			});

			/** Loading Availability */
			String[] availabilityR = new String[2];
			availabilityR[0] = getString(R.string.available);
			availabilityR[1] = getString(R.string.not_available);
			ArrayAdapter<String> availabiltyAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_dropdown_item, availabilityR);
			availability.setAdapter(availabiltyAdapter);

			/** Loading Blood Groups */
			String[] blood_groupR = new String[17];
			blood_groupR[0] = getString(R.string.a1P);
			blood_groupR[1] = getString(R.string.a1N);
			blood_groupR[2] = getString(R.string.a2P);
			blood_groupR[3] = getString(R.string.a2N);
			blood_groupR[4] = getString(R.string.a1bP);
			blood_groupR[5] = getString(R.string.a1bN);
			blood_groupR[6] = getString(R.string.a2bP);
			blood_groupR[7] = getString(R.string.a2bN);
			blood_groupR[8] = getString(R.string.aP);
			blood_groupR[9] = getString(R.string.aN);
			blood_groupR[10] = getString(R.string.bP);
			blood_groupR[11] = getString(R.string.bN);
			blood_groupR[12] = getString(R.string.oP);
			blood_groupR[13] = getString(R.string.oN);
			blood_groupR[14] = getString(R.string.abP);
			blood_groupR[15] = getString(R.string.abN);
			blood_groupR[16] = getString(R.string.hh);
			ArrayAdapter<String> bgroupAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_dropdown_item, blood_groupR);
			bgroup.setAdapter(bgroupAdapter);

			/** Loading Genders */
			String[] genderR = new String[2];
			genderR[0] = getString(R.string.male);
			genderR[1] = getString(R.string.female);
			ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_dropdown_item, genderR);
			gender.setAdapter(genderAdapter);

			/** Loading Hospital Types */
			String[] htypesR = new String[3];
			htypesR[0] = getString(R.string.pri);
			htypesR[1] = getString(R.string.gov);
			htypesR[2] = getString(R.string.trust);
			ArrayAdapter<String> htypesAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_dropdown_item, htypesR);
			htype.setAdapter(htypesAdapter);

			/** Initialize other data */
			iniOtherData();

		} else {
			finish();
		}

	}

	/**
	 * Rebuilds the English path from the current spinner positions: English country, then that
	 * country's English states, then the state's English districts, then the district's English
	 * blocks. Each array is named after the previous English entry, with spaces turned to
	 * underscores, parentheses removed and an eng_ prefix added. Spinner positions are one past
	 * the array index because position 0 is the hint. Returns an empty string when there is no
	 * block list or the index is out of range.
	 */
	private String getSelectedBlock(int position) {
		String[] countries = Util.getStringArrayResourceByName(this,
				"eng_countries");
		// Needs a chosen country: while the hint is still selected the index would be -1 and the
		// array lookup throws.
		String selectedCountry = countries[country.getSelectedItemPosition() - 1]
				.replace(" ", "_");
		selectedCountry = selectedCountry.replace("(", "")
				.replace(")", "");
		String[] all_states = Util.getStringArrayResourceByName(this,
				"eng_" + selectedCountry);

		String[] eng_districts = null, eng_blocks = null;
		if( state.getSelectedItemPosition() > 0 ) {
			eng_districts = Util.getStringArrayResourceByName(this,
					"eng_" + all_states[state.getSelectedItemPosition() - 1].replace(" ", "_")
					.replace("(", "")
					.replace(")", ""));
		}
		if( district.getSelectedItemPosition() > 0 ) {
			eng_blocks = Util.getStringArrayResourceByName(this,
					"eng_" + eng_districts[district.getSelectedItemPosition() - 1].replace(" ", "_")
					.replace("(", "")
					.replace(")", ""));
		}
		if( eng_blocks != null && position < eng_blocks.length )
			return eng_blocks[position];
		else
			return "";
	}

	/**
	 * Follows the same path as getSelectedBlock but stops one level higher. Example: the English
	 * state West Bengal names the array eng_West_Bengal, and position 2 returns its third English
	 * district.
	 */
	private String getSelectedDistrict(int position) {
		String[] countries = Util.getStringArrayResourceByName(this,
				"eng_countries");
		String selectedCountry = countries[country.getSelectedItemPosition() - 1]
				.replace(" ", "_");
		selectedCountry = selectedCountry.replace("(", "")
				.replace(")", "");
		String[] all_states = Util.getStringArrayResourceByName(this,
				"eng_" + selectedCountry);

		String[] eng_districts = null;
		if( state.getSelectedItemPosition() > 0 ) {
			eng_districts = Util.getStringArrayResourceByName(this,
					"eng_" + all_states[state.getSelectedItemPosition() - 1].replace(" ", "_")
					.replace("(", "")
					.replace(")", ""));
		}
		if( eng_districts != null && position < eng_districts.length )
			return eng_districts[position];
		else
			return "";
	}

	/**
	 * position is a zero-based index into eng_countries; an index past the end, or a missing
	 * array, gives an empty string, which the chain treats as no selection.
	 */
	private String getSelectedCountry(int position) {
		String[] all_countries = Util.getStringArrayResourceByName(this,
				"eng_countries");
		if( all_countries != null && position < all_countries.length )
			return all_countries[position];
		return "";
	}

	/**
	 * Maps a zero-based state index to its English name inside the eng_ array of the currently
	 * selected country.
	 */
	private String getSelectedState(int position) {
		String[] countries = Util.getStringArrayResourceByName(this,
				"eng_countries");
		String selectedCountry = countries[country.getSelectedItemPosition() - 1]
				.replace(" ", "_");
		selectedCountry = selectedCountry.replace("(", "")
				.replace(")", "");
		String[] all_states = Util.getStringArrayResourceByName(this,
				"eng_" + selectedCountry);
		if( all_states != null && position < all_states.length )
			return all_states[position];
		return "";
	}

	/**
	 * The English name, with spaces turned to underscores and parentheses dropped, names two
	 * arrays. On its own it names the localized states to show, and with the eng_ prefix it names
	 * the English states used to match the saved value. Example: United States gives United_States
	 * and eng_United_States.
	 */
	private void onCountrySelected(String selectedItem) {
		selectedItem = selectedItem.replace(" ", "_");
		selectedItem = selectedItem.replace("(", "").replace(")", "");
		String[] all_states = Util.getStringArrayResourceByName(this, selectedItem);
		if (all_states != null) {
			states = all_states;
			@SuppressWarnings({ "unchecked", "rawtypes" })
			ArrayAdapter stateAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
					states);
			// Setting a new adapter replaces the state list, so any earlier state choice is
			// dropped.
			state.setAdapter(stateAdapter);

			// Runs only before any state has been handled: it selects the saved state by its
			// English name, which lines up by index with the localized list.
			if( !isStateSelected ) {
				String[] eng_states = Util.getStringArrayResourceByName(this, "eng_" + selectedItem);
				setState(eng_states, BloodFriendsApi.userData.optString("state"));
			}
		} else {
			// No state array exists for this name, so an empty adapter clears the states of the
			// previous country.
			ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, new String[]{});
			state.setAdapter(adapter);
		}

	}

	/**
	 * Shared by the calendar icon and the birth date field. It sets the picker from the dd/MM/yyyy
	 * text in dob; a value that cannot be parsed just opens the picker with no preset date.
	 */
	public void showDatePickerDialog(View v) {
		DatePickerFragment newFragment = new DatePickerFragment();
		String dobText = dob.getText().toString();
		if (dobText != null && dobText.length() > 0) {
			try {
				Date date = new SimpleDateFormat("dd/MM/yyyy").parse(dobText);
				newFragment.setCurrentDate(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		newFragment.show(getFragmentManager(), "datePicker");
	}

	/**
	 * Copies the saved profile into the form and shows only the fields for the account type code.
	 * Codes other than 1000, 2000 and 3000 leave every field visible and only fill name, address
	 * and email here.
	 */
	private void iniOtherData() {

		name.setText(BloodFriendsApi.userData.optString("name"));
		address.setText(BloodFriendsApi.userData.optString("address"));
		email.setText(BloodFriendsApi.userData.optString("email"));

		// Type 1000 reads the contact from contact_no, while types 2000 and 3000 read it from
		// telNo.
		switch (BloodFriendsApi.userData.optInt("acc_type")) {
			case 1000:
				contact.setText(BloodFriendsApi.userData
						.optString("contact_no"));
				htype.setVisibility(View.GONE);
				dob.setText(BloodFriendsApi.userData.optString("dob"));
				String ld = BloodFriendsApi.userData
						.optString("last_donation");
				if (ld != null && ld.length() > 0) {
					try {
						// The stored value is yyyy-MM-dd, while the form and the picker use
						// dd/MM/yyyy, so the value is reformatted; on a parse error the field
						// keeps its current text.
						Date d = new SimpleDateFormat("yyyy-MM-dd").parse(ld);
						lastDonation.setText(new SimpleDateFormat("dd/MM/yyyy")
								.format(d));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else {
					lastDonation.setText("");
				}
				// Only the exact English value Male selects position 1; any other stored gender,
				// including an empty one, selects the female entry at position 2.
				if( "Male".equals(BloodFriendsApi.userData.optString("gender")) ) {
					gender.setSelection(1);
				} else {
					gender.setSelection(2);
				}
				setBloodGroup(BloodFriendsApi.userData.optString("bgroup"));
				// Selecting the country starts the chain: the country listener loads the states
				// and selects the saved one, which in turn loads the districts.
				setCountry(BloodFriendsApi.userData.optString("country"));
				setAvailability(BloodFriendsApi.userData.optInt("availability"));
				TextView activistName = activistLayout.findViewById(R.id.activistName);
				activistName.setText(BloodFriendsApi.userData.optString("activist", "N/A"));
				plasmaDonor.setChecked(BloodFriendsApi.userData.optBoolean("plasmaDonor"));
				plateletsDonor.setChecked(BloodFriendsApi.userData.optBoolean("plateletsDonor"));

				View plasmaDetailsLayout = findViewById(R.id.plasmaDetailsLayout);

				// Keeps the plasma detail fields in step with the checkbox after loading. The
				// listener is added after setChecked, so that call above does not trigger it, and
				// the starting visibility is set by hand below.
				plasmaDonor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

						if (isChecked) {
							plasmaDetailsLayout.setVisibility(View.VISIBLE);
						}
						else{
							plasmaDetailsLayout.setVisibility(View.GONE);
						}

					}
				});

				covidNegativeDate.setText(BloodFriendsApi.userData.optString("covidNegativeDate"));
				everPregnant.setChecked(BloodFriendsApi.userData.optBoolean("everPregnant"));
				healthIssue.setChecked(BloodFriendsApi.userData.optBoolean("healthIssue"));

				if(plasmaDonor.isChecked()){
					plasmaDetailsLayout.setVisibility(View.VISIBLE);
				}
				else{
					plasmaDetailsLayout.setVisibility(View.GONE);
				}

				break;
			case 2000:
				contact.setText(BloodFriendsApi.userData
						.optString("telNo"));
				// Hospital-type code 2000 hides the donor-only fields and shows the hospital type,
				// which is selected from its stored index.
				htype.setVisibility(View.VISIBLE);
				availability.setVisibility(View.GONE);
				availText.setVisibility(View.GONE);
				gender.setVisibility(View.GONE);
				bgroup.setVisibility(View.GONE);
				dob.setVisibility(View.GONE);
				activistLayout.setVisibility(View.GONE);
				lastDonation.setVisibility(View.GONE);
				plasmaDonor.setVisibility(View.GONE);
				plateletsDonor.setVisibility(View.GONE);
				setCountry(BloodFriendsApi.userData.optString("country"));
				setHospitalTypes(BloodFriendsApi.userData.optInt("htype"));
				break;
			case 3000:
				contact.setText(BloodFriendsApi.userData
						.optString("telNo"));
				htype.setVisibility(View.GONE);
				availability.setVisibility(View.GONE);
				availText.setVisibility(View.GONE);
				gender.setVisibility(View.GONE);
				bgroup.setVisibility(View.GONE);
				dob.setVisibility(View.GONE);
				lastDonation.setVisibility(View.GONE);
				activistLayout.setVisibility(View.GONE);
				plateletsDonor.setVisibility(View.GONE);
				plasmaDonor.setVisibility(View.GONE);
				break;
			case 4000:
				break;
		}

		// A stored contact of "0" is shown as empty, so the ten-character check in onUpdate asks
		// for a real number.
		if( contact.getText().toString().equals("0")) {
			contact.setText("");
		}
	}

	private void setHospitalTypes(int type) {
		// The stored type is zero-based and +1 skips the hint, so 0 selects Private and 2 selects
		// Trust.
		htype.setSelection(type + 1);
	}

	private void setAvailability(int available) {
		// 1 selects Available at position 1; any other value, including a missing key that optInt
		// reads as 0, selects Not Available at position 2.
		int pos = 2;
		if( available == 1) {
			pos = 1;
		}
		availability.setSelection(pos);
	}

	/**
	 * Matches the saved English block against the English list and selects the same index in the
	 * localized spinner, plus one for the hint; with no match the selection is left unchanged.
	 * setDistrict, setCountry and setState follow the same rule.
	 */
	private void setBlock(String[] blocks, String userBlock) {
		if( blocks == null ) return;
		for (int i = 0; i < blocks.length; i++) {
			if( blocks[i].equals(userBlock) ) {
				block.setSelection(i+1);
				break;
			}
		}

	}

	private void setDistrict(String[] districts, String userDistrict) {
		if( districts == null ) return;
		for (int i = 0; i < districts.length; i++) {
			if( districts[i].equals(userDistrict) ) {
				district.setSelection(i+1);
				break;
			}
		}

	}

	private void setCountry(String userCountry) {
		// Matching uses the English array, while the spinner shows R.array.countries, so the two
		// arrays must share the same order.
		String[] countries = getResources().getStringArray(R.array.eng_countries);
		for (int i = 0; i < countries.length; i++) {
			if( countries[i].equals(userCountry) ) {
				country.setSelection(i+1);
				break;
			}
		}
	}

	/**
	 * Unlike setBlock and setDistrict, this method has no null guard, so the eng_ state array must
	 * exist whenever the localized one does.
	 */
	private void setState(String[] states, String userState) {
		for (int i = 0; i < states.length; i++) {
			if( states[i].equals(userState) ) {
				state.setSelection(i+1);
				break;
			}
		}

	}

	/**
	 * Rebuilds the same localized list as onCreate and matches the stored group against it, so the
	 * saved value must equal the displayed text in the current language.
	 */
	private void setBloodGroup(String userBloodGroup) {
		String[] blood_groups = new String[17];
		blood_groups[0] = getString(R.string.a1P);
		blood_groups[1] = getString(R.string.a1N);
		blood_groups[2] = getString(R.string.a2P);
		blood_groups[3] = getString(R.string.a2N);
		blood_groups[4] = getString(R.string.a1bP);
		blood_groups[5] = getString(R.string.a1bN);
		blood_groups[6] = getString(R.string.a2bP);
		blood_groups[7] = getString(R.string.a2bN);
		blood_groups[8] = getString(R.string.aP);
		blood_groups[9] = getString(R.string.aN);
		blood_groups[10] = getString(R.string.bP);
		blood_groups[11] = getString(R.string.bN);
		blood_groups[12] = getString(R.string.oP);
		blood_groups[13] = getString(R.string.oN);
		blood_groups[14] = getString(R.string.abP);
		blood_groups[15] = getString(R.string.abN);
		blood_groups[16] = getString(R.string.hh);
		for (int i = 0; i < blood_groups.length; i++) {
			if( blood_groups[i].equals(userBloodGroup) ) {
				bgroup.setSelection(i+1);
				break;
			}
		}

	}

	/**
	 * Loads the localized districts for the English state name and restores the saved district on
	 * the first pass only. It then marks the state as handled, so later country changes do not
	 * select the saved state again.
	 */
	private void onStateSelected(String selectedItem) {
		selectedItem = selectedItem.replace(" ", "_");
		selectedItem = selectedItem.replace("(", "").replace(")", "");
		String[] all_districts = Util.getStringArrayResourceByName(this, selectedItem);
		if (all_districts != null) {
			districts = all_districts;
			ArrayAdapter<String> districtAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
					districts);
			district.setAdapter(districtAdapter);
			district.invalidate();
			isStateSelected = true;
			if( !isDistrictSelected ) {
				String[] eng_districts = Util.getStringArrayResourceByName(this, "eng_" + selectedItem);
				setDistrict(eng_districts, BloodFriendsApi.userData.optString("district"));
			}

		} else {
			// With no district array, both lower spinners go back to their hint.
			district.setSelection(0);
			block.setSelection(0);
		}
	}

	private void onDistrictSelected(String selectedItem) {
		// Marked as handled before anything else, so even a district with no blocks stops later
		// state changes from restoring the saved district.
		isDistrictSelected = true;
		selectedItem = selectedItem.replace(" ", "_");
		selectedItem = selectedItem.replace("(", "").replace(")", "");
		String[] all_blocks = Util.getStringArrayResourceByName(this, selectedItem);
		if (all_blocks != null) {
			blocks = all_blocks;
			ArrayAdapter<String> blockAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
					blocks);
			block.setAdapter(blockAdapter);
			block.invalidate();
			block.setVisibility(View.VISIBLE);
			// A newly set adapter sits on position 0, the hint, so the saved block is restored
			// each time the block list is rebuilt, not only on the first load.
			if( block.getSelectedItemPosition() == 0 ) {
				isBlockSelected = true;
				String[] eng_blocks = Util.getStringArrayResourceByName(this, "eng_" + selectedItem);
				setBlock(eng_blocks, BloodFriendsApi.userData.optString("block"));
			}

		} else {
			// A district with no block array hides the block spinner, and this one-entry list
			// keeps blocks non-null.
			blocks = new String[1];
			blocks[0] = getString(R.string.any_block);
			block.setVisibility(View.GONE);
		}
	}

	private void setUserProfileType() {
		// Shows a one-letter badge for the account type code in place of a picture; any unknown
		// code gets U.
		switch (BloodFriendsApi.userData.optInt("acc_type")) {
			case 1000:
				accountType.setText("D");
				userImage.setVisibility(View.INVISIBLE);
				break;
			case 2000:
				accountType.setText("H");
				userImage.setVisibility(View.INVISIBLE);
				break;
			case 3000:
				accountType.setText("B");
				userImage.setVisibility(View.INVISIBLE);
				break;
			case 4000:
				accountType.setText("A");
				userImage.setVisibility(View.INVISIBLE);
				break;
			default:
				accountType.setText("U");
				userImage.setVisibility(View.INVISIBLE);
				break;
		}
	}

	/**
	 * Picks a picture source. A stored img_url is relative and gets baseUrl prepended. When
	 * img_url is missing, blank or the text null, the Facebook profile picture at 200 by 200 is
	 * used, but only if that session is logged in. With neither, the letter badge is shown. The
	 * badge is hidden only once Glide reports the image ready; returning false lets Glide finish
	 * its own handling.
	 */
	private void setUserProfilePic() {
		String imgUrl = null;
		if( BloodFriendsApi.userData.has("img_url") ) {
			imgUrl = BloodFriendsApi.userData.optString("img_url").trim();
		}
		if( imgUrl == null || imgUrl.equals("null") || imgUrl.length() <= 0 ) {
			imgUrl = null;
			if( Facebook.getInstance().isLoggedIn() ) {
				imgUrl = Profile.getCurrentProfile().getProfilePictureUri(200, 200).toString();
			}
		} else {
			imgUrl = BloodFriendsApi.baseUrl + imgUrl;
		}
		if( imgUrl != null ) {
			userImage.setImageUrl(imgUrl, new RequestListener<Drawable>() {
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean b) {
					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean b) {
					userImage.setVisibility(View.VISIBLE);
					accountType.setVisibility(View.INVISIBLE);
					return false;
				}
			});
		} else {
			setUserProfileType();
		}
	}

	/**
	 * Reads every field and validates in this order: name, then gender and blood group for type
	 * 1000, country, state, district, the block where required, and contact. It then checks the
	 * network and sends the update. The first call goes without a code, and on success the OTP
	 * dialog opens. The dialog's submit calls this method again with otp set, and that success
	 * clears it. Any view, or null from the dialog, may be passed.
	 */
	public void onUpdate(View view) {
		int accType = BloodFriendsApi.userData.optInt("acc_type");
		String nameValue = name.getText().toString().trim();
		String genderValue = null, bloodGroup = null, dob_value = null,
				address_value, country_value, state_value, district_value, block_value, email_value, contact_value,
				availability_value = null;

		if (gender.getSelectedItem() != null) {
			// Positions are one past the English array index because of the hint; for example, the
			// female entry at position 2 sends eng_genders[1].
			genderValue = eng_genders[gender.getSelectedItemPosition() - 1];
		}

		if (bgroup.getSelectedItem() != null) {
			// The blood group is sent as the displayed text, not mapped to an English value as
			// gender is.
			bloodGroup = bgroup.getSelectedItem().toString();
		}

		if (accType == 1000) {
			dob_value = dob.getText().toString();
		}

		address_value = address.getText().toString().trim();

		if (country.getSelectedItem() == null) {
			country_value = "N/A";
		} else {
			// Location values are sent as English names rebuilt from the spinner positions,
			// whatever language the spinners display.
			country_value = getSelectedCountry(country.getSelectedItemPosition() - 1);
		}

		if (state.getSelectedItem() == null) {
			state_value = "N/A";
		} else {
			state_value = getSelectedState(state.getSelectedItemPosition() - 1);
		}

		if (district.getSelectedItem() == null) {
			district_value = "N/A";
		} else {
			district_value = getSelectedDistrict(district.getSelectedItemPosition() - 1);
		}

		if (block.getSelectedItem() == null) {
			block_value = "N/A";
		} else {
			block_value = getSelectedBlock(block.getSelectedItemPosition() - 1);
		}

		email_value = email.getText().toString().trim();
		contact_value = contact.getText().toString().trim();

		if (availability.getSelectedItem() != null) {
			availability_value = eng_availability[availability.getSelectedItemPosition() - 1];
		}

		if (nameValue.length() == 0) {
			name.setError(getString(R.string.invalid_name));
			name.requestFocus();
			return;
		}

		if (accType == 1000 && gender.getSelectedItemPosition() == 0) {
			gender.setError(getString(R.string.please_select_gender));
			gender.requestFocus();
			Util.showToast(this, getString(R.string.please_select_gender));
			return;
		}
		
		if (accType == 1000 && bgroup.getSelectedItemPosition() == 0) {
			bgroup.setError(getString(R.string.please_select_bgroup));
			bgroup.requestFocus();
			Util.showToast(this, getString(R.string.please_select_bgroup));
			return;
		}

		if (country.getSelectedItemPosition() == 0) {
			country.setError(getString(R.string.please_select_country));
			country.requestFocus();
			Util.showToast(this, getString(R.string.please_select_country));
			return;
		}

		if (state.getSelectedItemPosition() == 0) {
			state.setError(getString(R.string.please_select_state));
			state.requestFocus();
			Util.showToast(this, getString(R.string.please_select_state));
			return;
		}

		if (district.getSelectedItemPosition() == 0) {
			district.setError(getString(R.string.please_select_district));
			district.requestFocus();
			Util.showToast(this, getString(R.string.please_select_district));
			return;
		}

		if (district.getSelectedItem().equals(getString(R.string.Uttarakhand))) {
			if (block.getSelectedItem() == null || block.getSelectedItemPosition() == 0) {
				block.setError(getString(R.string.please_select_block));
				block.requestFocus();
				Util.showToast(this, getString(R.string.please_select_block));
				return;
			}
		}

		// This is only a length check: ten or more characters after trimming pass.
		if (contact_value.length() < 10) {
			contact.setError(getString(R.string.invalid_mobile_no));
			contact.requestFocus();
			return;
		}

		if (!Util.isInternetConnected(this)) {
			Util.showToast(this,
					getString(R.string.network_error));
			return;
		}

		// Each call sends the whole form, so the second call repeats every value together with the
		// code.
		BloodFriendsApi.updateProfile(this, nameValue, genderValue, bloodGroup, dob_value,
				address_value, country_value, state_value, district_value, block_value, email_value, contact_value, availability_value, lastDonation
						.getText().toString(), plasmaDonor.isChecked(), plateletsDonor.isChecked(),
				covidNegativeDate.getText().toString(), everPregnant.isChecked(), healthIssue.isChecked(),
				otp, new Listener() {
					@Override
					public void onSuccess() {
						// The first success, with no code yet, opens the code prompt; the second
						// success ends the exchange.
						if( otp == null ) {
							showEnterOtpDialog();
						} else {
							otp = null;
						}
					}

					@Override
					public void onError(String msg) {
						// A refused code is not sent again: the next update asks for a fresh one.
						otp = null;
						Util.showToast(EditProfileActivity.this, msg);
					}
				});
	}

	/**
	 * Asks for storage write permission first. The options open here when permission is already
	 * granted, or from onRequestPermissionsResult once the user grants it; a denial does nothing
	 * more.
	 */
	public void changeImage(View v) {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat
					.requestPermissions(
							this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							REQUEST_WRITE_EXTERNAL_STORAGE);
		} else {
			showOptions();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				showOptions();

			}
			return;
		}
	}

	private void showOptions() {
		// Items are matched by their localized text in the click handler, so the three labels must
		// differ.
		final CharSequence[] items = {getString(R.string.take_photo),
				getString(R.string.choose_library), getString(R.string.cancel)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setTitle(getString(R.string.change_profile_pic));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals(getString(R.string.take_photo))) {
					try {
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The file is created before the camera starts, which records its path in
						// mCurrentPhotoPath. The authority must match the declared FileProvider,
						// otherwise getUriForFile throws and the catch only logs, so no camera
						// opens.
						File photoFile = createImageFile(EditProfileActivity.this);
						fileUri = FileProvider.getUriForFile(EditProfileActivity.this,
								"com.obtavan.bloodfriends.provider", photoFile);
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								fileUri);
						startActivityForResult(intent, TAKE_PICTURE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (items[item]
						.equals(getString(R.string.choose_library))) {
					// Gallery pick; onActivityResult turns the returned URI into a file path.
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent,
							getString(R.string.select_picture)), SELECT_PICTURE);
				} else if (items[item].equals(getString(R.string.cancel))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	/**
	 * Creates a temporary JPEG in the app's external pictures directory, named with the current
	 * time plus the suffix that createTempFile adds, and records its path for the camera result.
	 */
	private File createImageFile(Context context) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File image = File.createTempFile(imageFileName, ".jpg",
				context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));

		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	

	/*------------- Upload Image Code START -------------*/

	/*
	 * returning image / video
	 */
	private static File getOutputMediaFile(int type) {

		// External sdcard location
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				IMAGE_DIRECTORY_NAME);

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d(IMAGE_DIRECTORY_NAME,
						"Oops! Failed create " + IMAGE_DIRECTORY_NAME
								+ " directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale
				.getDefault()).format(new Date());
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else {
			return null;
		}

		return mediaFile;
	}

	/*
	 * returns the capturing Uri
	 */
	public Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwarded to Facebook first so its login results still arrive through this screen.
		// Camera and gallery results are handled only on RESULT_OK.
		Facebook.getInstance(this).onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case TAKE_PICTURE:
				if (resultCode == RESULT_OK) {
					previewCapturedImage();
				}
				break;
		
			case SELECT_PICTURE:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						try {
							Uri selectedImage = data.getData();
							// Resolves the picked content URI to a file path through the DATA
							// column, because the decoding and EXIF reading below need a path. Any
							// failure, such as a null cursor, ends in the outer catch and nothing
							// is uploaded.
							String[] filePath = {MediaStore.Images.Media.DATA};
							Cursor c = getContentResolver().query(
									selectedImage, filePath, null, null,
									null);
							String picturePath;
							try {
								c.moveToFirst();
								int columnIndex = c.getColumnIndex(filePath[0]);
								picturePath = c.getString(columnIndex);
							} finally {
								c.close();
							}

							// Decoded close to 200 by 200 to keep the upload small.
							Bitmap thumbnail = decodeSampledBitmapFromResource(
									picturePath, 200, 200);
							Bitmap newImage = imageOreintationValidator(
									thumbnail, picturePath);
							uploadImage(newImage);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
		}
	}

	/**
	 * Reads the EXIF orientation from the file and rotates the bitmap upright. If EXIF cannot be
	 * read, or for any other orientation value, the bitmap is returned unchanged.
	 */
	private Bitmap imageOreintationValidator(Bitmap bitmap, String path) {
		ExifInterface ei;
		try {
			ei = new ExifInterface(path);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					bitmap = rotateImage(bitmap, 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					bitmap = rotateImage(bitmap, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					bitmap = rotateImage(bitmap, 270);
					break;
				case ExifInterface.ORIENTATION_NORMAL:
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Returns a rotated, filtered copy built from the rotation matrix.
	 */
	private Bitmap rotateImage(Bitmap source, float angle) {
		Bitmap retVal = null;
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		try {
			retVal = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
					source.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
			source.recycle();
			String path = android.os.Environment.getExternalStorageDirectory()
					+ "/RYB_pic/";
			CharSequence timestamp = DateFormat.format("MM-dd-yy-hh-mm-ss", new Date().getTime());
			path = path + timestamp.toString() + ".jpg";
			File file = null;
			if (path != null)
				file = new File(path);
			if (file.exists())
				file.delete();
			e.printStackTrace();
		}
		return retVal;
	}

	public static Bitmap decodeSampledBitmapFromResource(String picturePath,
														 int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Two passes: the first only reads the image size into options, and the second decodes
		// with the sample size worked out from it, so a large photo is never loaded at full
		// resolution.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picturePath, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		Log.e("inSampleSize",
				"inSampleSize______________in storage"
						+ options.inSampleSize);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(picturePath, options);
	}

	/*
	 * Calculating the scale ratio
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
											int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Uses the smaller of the rounded height and width ratios, so neither side drops far below
		// the request. Example: 1200 high by 1600 wide with 200 by 200 requested gives ratios 6
		// and 8, so 6. An image already within the request keeps 1.
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;

	}

	/*
	 * Displaying captured image from captured Uri
	 */
	private void previewCapturedImage() {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Camera photos use a fixed sample size of 8 and are then forced to 200 by 200, which
			// does not keep the aspect ratio.
			options.inSampleSize = 8;

			// decodeFile returns null when the file cannot be decoded; the resulting
			// NullPointerException ends in the catch below, so nothing is uploaded.
			final Bitmap bitmap = BitmapFactory.decodeFile(
					mCurrentPhotoPath, options);
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 200, 200, false);

			// Orientation is read from the original file, since the scaled bitmap carries no EXIF
			// data.
			Bitmap newImage = imageOreintationValidator(scaled, mCurrentPhotoPath);

			uploadImage(newImage);

			Toast.makeText(getApplicationContext(), getString(R.string.done),
					Toast.LENGTH_LONG).show();

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads, then refreshes the profile so userData holds the new img_url, then loads that URL.
	 * The badge is hidden only once the image is ready, and an error at either stage shows the
	 * returned message.
	 */
	private void uploadImage(Bitmap bm) {

		if( !Util.isInternetConnected(this) ) {
			Util.showToast(this, getString(R.string.network_error));
			return;
		}

		BloodFriendsApi.uploadImage(this, bm, new Listener() {
			@Override
			public void onSuccess() {
				BloodFriendsApi.refreshProfile(EditProfileActivity.this,
						new Listener() {
							@Override
							public void onSuccess() {
								if( BloodFriendsApi.userData.has("img_url") ) {
									String imgUrl = BloodFriendsApi.baseUrl + BloodFriendsApi.userData.optString("img_url");
									userImage.setImageUrl(imgUrl, new RequestListener<Drawable>() {
										@Override
										public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean b) {
											return false;
										}

										@Override
										public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean b) {
											accountType.setVisibility(View.INVISIBLE);
											userImage.setVisibility(View.VISIBLE);
											userImage.invalidate();
											return false;
										}
									});
								}
							}

							@Override
							public void onError(String msg) {
								Util.showToast(EditProfileActivity.this, msg);
							}
						});
			}

			@Override
			public void onError(String msg) {
				Util.showToast(EditProfileActivity.this, msg);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow acts like back; the call still falls through to super.
		if (item.getItemId() == android.R.id.home)
			this.onBackPressed();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The dialog cannot be cancelled by tapping outside or pressing back. The positive button gets
	 * its listener only after show, which replaces the default close-on-click, so a wrong length
	 * keeps the dialog open. Only exactly six characters are kept, and they trigger a second
	 * onUpdate. Cancel just closes the dialog and leaves otp null, so the next save starts over.
	 */
	private void showEnterOtpDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.enter_otp));
		final EditText text = new EditText(this);
		text.setInputType(InputType.TYPE_CLASS_NUMBER);
		builder.setView(text);
		builder.setPositiveButton(getString(R.string.submit), null);
		builder.setNegativeButton(getString(R.string.cancel), null);
		final AlertDialog dialog = builder.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String otpStr = text.getText().toString().trim();
				if( otpStr.length() == 6 ) {
					otp = otpStr;
					onUpdate(null);
					dialog.dismiss();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.invalid_otp), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
