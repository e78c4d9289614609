/*
 * Provides a dialog that lets the user attach one picked image to their medical history, with a
 * required title and an optional description, and upload it. The image is chosen through the
 * owning MedicalHistoryActivity's picker. The picked file is held in fields until the upload
 * button checks it and passes it to BloodFriendsApi.uploadMedicalHistory together with the
 * signed-in user's contact number. On a successful reply the new list is handed back through
 * activity.onUpdated and the dialog is dismissed. Dismissing also clears the fields and selection,
 * so the same dialog instance starts empty the next time it is shown.
 */
package com.obtavan.bloodfriends.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.util.ImagePicker;
import com.obtavan.bloodfriends.util.Util;

import java.io.File;

import org.json.JSONObject;

public class FileUploadDialog extends Dialog {

    /**
     * The owning activity supplies the image picker, the context for toasts and strings, and the
     * onUpdated callback that receives the refreshed list.
     */
    private MedicalHistoryActivity activity;

    public FileUploadDialog(MedicalHistoryActivity activity) {
        super(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
        this.activity = activity;
    }

    private ImageView image;
    private EditText title;
    private EditText description;

    /**
     * Set together with selectedFile by the picker callback; the bitmap is only used for the
     * preview, and the file is what gets uploaded.
     */
    private Bitmap selectedBitmap;
    private File selectedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_upload_layout);
        // Stops a stray tap outside the dialog from closing it and discarding the picked file and
        // typed text.
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(null);
        image = findViewById(R.id.image);
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        // Runs on every dismiss, whether it follows a successful upload or not, so no earlier pick
        // or text carries over into the next showing.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                image.setImageBitmap(null);
                title.setText("");
                description.setText("");
                selectedBitmap = null;
                selectedFile = null;
            }
        });

        findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tStr = title.getText().toString().trim();
                String dStr = description.getText().toString().trim();
                // Checks run in order: a file is required, then a non-blank title, then the size
                // limit; the description may be empty.
                if(selectedFile == null) {
                    Util.showToast(activity, activity.getString(R.string.choose_file));
                    return;
                }
                if (tStr.length() == 0) {
                    Util.showToast(activity, activity.getString(R.string.enter_title));
                    return;
                }

                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes: a file of exactly that size
                // passes and one byte more is rejected.
                if (selectedFile.length() > 5 * 1024 * 1024) {
                    Util.showToast(activity, activity.getString(R.string.invalid_file_size));
                    return;
                }

                // The contact number is read from the shared BloodFriendsApi.userData; optString
                // yields an empty string when the key is absent.
                String contactNo = BloodFriendsApi.userData.optString("contact_no");
                uploadMedicalHistory(activity, contactNo, selectedFile, tStr, dStr);
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                addPhoto(v);
            }
        });
    }

    /**
     * The picker answers asynchronously, so the selection only changes once onPicked runs; until
     * then the upload button still sees the previous file or null.
     */
    public void addPhoto(View view) {
        activity.picker.pickImage(activity, new ImagePicker.ImagePickerListener() {
            @Override
            public void onPicked(Bitmap bitmap, File file) {
                image.setImageBitmap(bitmap);
                selectedBitmap = bitmap;
                selectedFile = file;
            }
        });
    }

    /**
     * The server reply carries a boolean "result" flag: if true, "msg" is shown, the "data" array
     * goes to the activity and the dialog closes; if false, "error" is shown and the dialog stays
     * open so the user can retry.
     */
    public void uploadMedicalHistory(final Context context, String contactNo, File file, String title, String description) {
        BloodFriendsApi.uploadMedicalHistory(context, contactNo, file, title, description, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject result) {
                if (result.optBoolean("result")) {
                    Util.showToast(context, result.optString("msg"));
                    activity.onUpdated(result.optJSONArray("data"));
                    dismiss();
                } else {
                    Util.showToast(context, result.optString("error"));
                }
            }

            @Override
            public void onError(ANError error) {
                // A transport or HTTP failure shows only the numeric error code, and the dialog
                // and its input remain for another try.
                Util.showToast(context, context.getString(R.string.error_code) + " " + error.getErrorCode());
            }
        });
    }
}
