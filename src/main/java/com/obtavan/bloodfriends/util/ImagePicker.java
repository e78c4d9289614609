package com.obtavan.bloodfriends.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks one image from the gallery, asking for the storage permission first where it is missing.
 * The owning activity hands its onActivityResult and onRequestPermissionsResult calls on; codes
 * that are not the picker's own are ignored.
 */
public class ImagePicker {
    // Both differ from 33333, the launcher's own call permission code.
    private static final int PICK_IMAGE = 7001;
    private static final int REQUEST_READ_IMAGES = 7002;

    private ImagePickerListener listener;

    public interface ImagePickerListener {
        void onPicked(Bitmap bitmap, File file);
    }

    public void pickImage(Activity activity, ImagePickerListener listener) {
        this.listener = listener;
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // The gallery opens from onRequestPermissionsResult once the permission is granted.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_READ_IMAGES);
        } else {
            openGallery(activity);
        }
    }

    private void openGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, PICK_IMAGE);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_READ_IMAGES && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openGallery(activity);
        }
    }

    /**
     * Copies the chosen image into a new file in the cache, so every pick gets its own file, and
     * hands that file and its decoded Bitmap to the listener.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(
                activity.getContentResolver().getType(data.getData()));
        try {
            File file = File.createTempFile("picked", "." + (extension != null ? extension : "jpg"), activity.getCacheDir());
            InputStream in = activity.getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (listener != null) {
                listener.onPicked(bitmap, file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
