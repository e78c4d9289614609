/*
 * A two-step request dialog: the user first picks one of three requirement kinds, then a form for
 * that kind replaces the choice in the same window, and Back swaps the choice back in. The form
 * has a filtered quantity field and chained country, state and district spinners, each filled from
 * string-array resources looked up by a name built from the parent selection. Images come from the
 * hosting activity's picker through onPicked and collect in an adapter-owned list. Submit reads
 * every field, shows a progress dialog and sends everything, including the live image list,
 * through BloodFriendsApi with a listener that reports the outcome.
 */
package com.obtavan.bloodfriends.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.activity.LauncherActivity;
import com.obtavan.bloodfriends.activity.MainActivity;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.util.ImagePicker;
import com.obtavan.bloodfriends.util.InputFilterMinMax;
import com.obtavan.bloodfriends.util.Util;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The dialog is its own click handler for every button and its own image-picker callback, so
 * picked files come back to onPicked here.
 */
public class PandemicRequirementOptionsDialog extends Dialog implements View.OnClickListener,
        ImagePicker.ImagePickerListener {

    /**
     * Exactly one of these two is visible at a time; onBackPressed uses optionLayout's visibility
     * to decide whether Back closes the dialog or returns to the choice.
     */
    private View optionLayout, formLayout;
    /**
     * Kept so image picking can be routed to whichever supported activity type hosts the dialog.
     */
    private Activity activity;
    private ImageAdapter adapter;
    /**
     * Null until an option is chosen and reset to null on Back; submitRequest calls name() on it,
     * so submit is only reachable while the form is showing.
     */
    private ReqType reqType;
    private RecyclerView imageRecyclerView;
    private MaterialSpinner countrySpinner, stateSpinner, districtSpinner;

    public PandemicRequirementOptionsDialog(Activity activity) {
        super(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pandemic_option_layout);
        // Clearing the window background leaves only the layout's own background visible.
        getWindow().setBackgroundDrawable(null);

        optionLayout = findViewById(R.id.layout1);
        formLayout = findViewById(R.id.layout2);

        findViewById(R.id.equipment).setOnClickListener(this);
        findViewById(R.id.medicine).setOnClickListener(this);
        findViewById(R.id.beds).setOnClickListener(this);

        // Starts on the choice screen with the form hidden.
        optionLayout.setVisibility(View.VISIBLE);
        formLayout.setVisibility(View.GONE);

        imageRecyclerView = formLayout.findViewById(R.id.imgRecycler);
        // Picked images are shown as a horizontal strip of thumbnails.
        imageRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        adapter = new ImageAdapter();
        imageRecyclerView.setAdapter(adapter);

        formLayout.findViewById(R.id.pickImage).setOnClickListener(this);
        formLayout.findViewById(R.id.submit).setOnClickListener(this);

        EditText quantityInput = formLayout.findViewById(R.id.quantity);
        // Typed quantity passes through InputFilterMinMax with bounds 1 and 20.
        quantityInput.setFilters(new InputFilter[]{new InputFilterMinMax(1, 20)});

        countrySpinner = formLayout.findViewById(R.id.country);
        stateSpinner = formLayout.findViewById(R.id.state);
        districtSpinner = formLayout.findViewById(R.id.district);

        stateSpinner.setMultiline(false);
        districtSpinner.setMultiline(false);
        countrySpinner.setMultiline(false);

        // The spinner position is mapped into the eng_countries array, so spinner entries must be
        // in the same order as that array.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // An unknown position yields "", which onCountrySelected turns into an empty state
                // list.
                onCountrySelected(getSelectedCountry(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Choosing a state rebuilds the district list in the same way a country choice rebuilds
        // the state list.
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                onStateSelected(getSelectedState(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Builds a resource name from the state: spaces become underscores and parentheses are
     * dropped, so "New State (North)" becomes "New_State_North". A missing array becomes an empty
     * list, so the district spinner is emptied rather than keeping the previous state's districts.
     */
    private void onStateSelected(String state) {
        state = state.replace(" ", "_").replace("(", "").replace(")", "");
        String[] districts = Util.getStringArrayResourceByName(getContext(), state);
        if (districts == null)
            districts = new String[0];
        ArrayAdapter<String> adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, districts);
        districtSpinner.setAdapter(adapter);
        districtSpinner.invalidate();
    }

    /**
     * Same normalisation as onStateSelected, one level up: the country name selects the string
     * array that fills the state spinner.
     */
    private void onCountrySelected(String country) {
        country = country.replace(" ", "_").replace("(", "").replace(")", "");
        String[] states = Util.getStringArrayResourceByName(getContext(), country);
        if (states == null)
            states = new String[0];
        ArrayAdapter<String> adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_dropdown_item, states);
        stateSpinner.setAdapter(adapter);
        stateSpinner.invalidate();
    }

    /**
     * Returns the country at this position in eng_countries, or "" when that array is missing or
     * the position is at or past its end.
     */
    private String getSelectedCountry(int countryPosition) {
        String country = "";
        String[] countries = Util.getStringArrayResourceByName(getContext(), "eng_countries");
        if (countries != null && countryPosition < countries.length)
            country = countries[countryPosition];
        return country;
    }

    /**
     * Re-derives the whole chain from current spinner positions. The country name from
     * eng_countries gets an "eng_" prefix to find its states, for example "Some Land" becomes
     * "eng_Some_Land". The state name is then prefixed the same way to find its districts. Returns
     * "" when the state or district array is missing or a position is out of range.
     */
    private String getSelectedDistrict(int districtPosition) {
        String district = "";
        String[] countries = Util.getStringArrayResourceByName(getContext(), "eng_countries");
        String[] states = Util.getStringArrayResourceByName(getContext(), "eng_" + countries[countrySpinner.getSelectedItemPosition()]
                .replace(" ", "_")
                .replace("(", "")
                .replace(")", ""));
        String[] districts = null;
        // Skips the district lookup when the states array is missing or the state spinner has no
        // valid selection.
        if (states != null && stateSpinner.getSelectedItemPosition() >= 0 && stateSpinner.getSelectedItemPosition() < states.length) {
            districts = Util.getStringArrayResourceByName(getContext(), "eng_" +
                    states[stateSpinner.getSelectedItemPosition()]
                            .replace(" ", "_")
                            .replace("(", "")
                            .replace(")", ""));
        }
        if (districts != null && districtPosition >= 0 && districtPosition < districts.length)
            district = districts[districtPosition];
        return district;
    }

    /**
     * Looks up the states array for the currently selected country using the "eng_" prefix, and
     * returns "" when that array is missing or the position is outside it.
     */
    private String getSelectedState(int statePosition) {
        String state = "";
        String[] countries = Util.getStringArrayResourceByName(getContext(), "eng_countries");
        String[] states = Util.getStringArrayResourceByName(getContext(), "eng_" +
                countries[countrySpinner.getSelectedItemPosition()]
                        .replace(" ", "_")
                        .replace("(", "")
                        .replace(")", ""));
        if (states != null && statePosition >= 0 && statePosition < states.length)
            state = states[statePosition];
        return state;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Dispatches by view id: the three option buttons open the form, and the other two handle
        // image picking and submission.
        switch (id) {
            case R.id.equipment:
                showFormFor(ReqType.MEDICAL_EQUIPMENT);
                break;
            case R.id.medicine:
                showFormFor(ReqType.LIFE_SAVING_MEDICINE);
                break;
            case R.id.beds:
                showFormFor(ReqType.HOSPITAL_BEDS);
                break;
            case R.id.pickImage:
                // Only these two activity types can start the picker; each is passed this dialog
                // so the result comes back through onPicked.
                if (activity instanceof LauncherActivity) {
                    ((LauncherActivity) activity).pickImage(this);
                } else if (activity instanceof MainActivity) {
                    ((MainActivity) activity).pickImage(this);
                } else {
                    Toast.makeText(getContext(), "Not implemented for this activity", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.submit:
                submitRequest();
                break;
        }
    }

    /**
     * Every field is read as raw text, and nothing is checked here before sending; empty fields go
     * out as empty strings.
     */
    private void submitRequest() {
        String reqType = this.reqType.name();
        MaterialSpinner bedTypeSpinner = formLayout.findViewById(R.id.bedType);
        // For hospital beds the name slot carries the selected bed type from the spinner; the
        // other kinds use the typed name.
        String nameOrBedType = this.reqType == ReqType.HOSPITAL_BEDS ?
                (String) bedTypeSpinner.getAdapter().getItem(bedTypeSpinner.getSelectedItemPosition()) :
                ((EditText) formLayout.findViewById(R.id.nameInput)).getText().toString();
        String quantity = ((EditText) formLayout.findViewById(R.id.quantity)).getText().toString();
        String description = ((EditText) formLayout.findViewById(R.id.description)).getText().toString();
        String contactPerson = ((EditText) formLayout.findViewById(R.id.contactPerson)).getText().toString();
        String contactNo = ((EditText) formLayout.findViewById(R.id.contactNo)).getText().toString();
        String country = getSelectedCountry(countrySpinner.getSelectedItemPosition());
        String state = getSelectedState(stateSpinner.getSelectedItemPosition());
        String district = getSelectedDistrict(districtSpinner.getSelectedItemPosition());
        String cityOrVillage = ((EditText) formLayout.findViewById(R.id.cityOrVillage)).getText().toString();
        // The progress dialog is shown before the request, and both listener paths dismiss it
        // first.
        ProgressDialog dialog = BloodFriendsApi.createProgressDialog(getContext());
        dialog.setMessage(getContext().getString(R.string.please_wait));
        dialog.show();
        JSONObjectRequestListener listener = new JSONObjectRequestListener() {

            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                // The server's "result" flag decides the outcome. optBoolean gives false when it
                // is missing, so that case shows the "error" text, and optString gives "" when
                // that key is absent.
                if (response.optBoolean("result")) {
                    // Closing the success message also closes this request dialog through the
                    // dismiss listener.
                    new AlertDialog.Builder(getContext())
                            .setMessage(response.optString("msg"))
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    PandemicRequirementOptionsDialog.this.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.ok, null)
                            .show();
                } else {
                    Toast.makeText(getContext(), response.optString("error"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(ANError anError) {
                dialog.dismiss();
                // When the error carries a body it is rendered as HTML; otherwise the error's own
                // message is shown.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.error)
                        .setMessage(anError.getErrorBody() != null ? Html.fromHtml(anError.getErrorBody()) : anError.getMessage())
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        };
        // adapter.getItems() hands over the adapter's own list, so the images sent are exactly
        // those currently shown.
        BloodFriendsApi.submitPandemicRequest(getContext(), reqType, nameOrBedType,
                quantity, description, contactPerson, contactNo, country, state,
                district, cityOrVillage, adapter.getItems(), listener);
    }

    /**
     * Records the chosen kind, swaps the choice screen for the form and sets the titles. Medicine
     * asks for a doctor's prescription image, while the other two kinds ask for a reference image.
     */
    private void showFormFor(ReqType reqType) {
        this.reqType = reqType;
        formLayout.setVisibility(View.VISIBLE);
        optionLayout.setVisibility(View.GONE);
        TextView reqTypeTextView = formLayout.findViewById(R.id.reqType);
        TextView imageTitle = formLayout.findViewById(R.id.imageTitle);
        switch (reqType) {
            case MEDICAL_EQUIPMENT:
                reqTypeTextView.setText(getContext().getString(R.string.medical_equipment));
                imageTitle.setText(getContext().getString(R.string.reference_image));
                break;
            case LIFE_SAVING_MEDICINE:
                reqTypeTextView.setText(getContext().getString(R.string.life_saving_medicine));
                imageTitle.setText(getContext().getString(R.string.doctor_prescription));
                break;
            case HOSPITAL_BEDS:
                reqTypeTextView.setText(getContext().getString(R.string.hospital_beds));
                imageTitle.setText(getContext().getString(R.string.reference_image));
                break;
        }

        View nameLayout = formLayout.findViewById(R.id.nameLayout);
        View bedTypeLayout = formLayout.findViewById(R.id.bedTypeLayout);
        // Hospital beds use the bed-type spinner instead of the free-text name row; the other two
        // kinds show the name row.
        nameLayout.setVisibility(reqType == ReqType.HOSPITAL_BEDS ? View.GONE : View.VISIBLE);
        bedTypeLayout.setVisibility(reqType == ReqType.HOSPITAL_BEDS ? View.VISIBLE : View.GONE);
        if (reqType == ReqType.MEDICAL_EQUIPMENT || reqType == ReqType.LIFE_SAVING_MEDICINE) {
            TextView nameTitle = nameLayout.findViewById(R.id.nameTitle);
            nameTitle.setText(reqType == ReqType.MEDICAL_EQUIPMENT ? getContext().getString(R.string.equipment_name) :
                    getContext().getString(R.string.medicine_name));
        }

        // Clears any images left from an earlier form and hides the empty strip.
        imageRecyclerView.setVisibility(View.GONE);
        adapter.items.clear();
    }

    @Override
    public void onBackPressed() {
        // Back closes the dialog only from the choice screen; from the form it returns to the
        // choice and clears reqType.
        if (optionLayout.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            formLayout.setVisibility(View.GONE);
            optionLayout.setVisibility(View.VISIBLE);
            reqType = null;
        }
    }

    @Override
    public void onPicked(Bitmap photo, File photoFile) {
        // Appends the picked file, reveals the strip in case it was hidden, and refreshes the
        // thumbnails.
        adapter.items.add(photoFile);
        imageRecyclerView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds picked image files in the order they were picked; the same list is read by
     * submitRequest and cleared by showFormFor.
     */
    class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageItem> {
        /**
         * The list is exposed to the enclosing dialog, which adds to and clears it directly.
         */
        ArrayList<File> items = new ArrayList<>();

        @NonNull
        @Override
        public ImageItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ImageItem(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.image_item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ImageItem im, int position) {
            im.update(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public File getItem(int position) {
            return items.get(position);
        }

        public ArrayList<File> getItems() {
            return items;
        }

        /**
         * Hides the strip again once the last image is removed.
         */
        private void removeItem(int position) {
            items.remove(position);
            notifyDataSetChanged();
            imageRecyclerView.setVisibility(items.size() > 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Each thumbnail row has a remove button that this holder handles itself.
         */
        public class ImageItem extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final ImageView image;

            public ImageItem(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
                itemView.findViewById(R.id.remove).setOnClickListener(this);
            }

            /**
             * Glide loads the file asynchronously into the thumbnail, sized by the image view.
             */
            public void update(File imageFile) {
                Glide.with(image.getContext())
                        .load(imageFile)
                        .into(image);
            }

            @Override
            public void onClick(View view) {
                // Removes the image at this holder's current adapter position, if it still has one.
                if (view.getId() == R.id.remove && getAdapterPosition() != RecyclerView.NO_POSITION)
                    removeItem(getAdapterPosition());
            }
        }
    }

    /**
     * name() of the chosen constant is sent as the request type string, so renaming a constant
     * changes what the server receives.
     */
    public static enum ReqType {MEDICAL_EQUIPMENT, LIFE_SAVING_MEDICINE, HOSPITAL_BEDS}
}
