/*
 * Drives a Play Core immediate in-app update. checkForUpdate asks the AppUpdateManager for update
 * info on the main thread. When an update is available and the IMMEDIATE type is allowed, it
 * stores that info and starts the update flow with a fixed request code. The hosting activity must
 * forward two calls: onActivityResult, so a non-OK result can show a dialog whose button restarts
 * the check, and onResume, so an update already in progress is brought back. One process-wide
 * instance holds the manager and the last accepted AppUpdateInfo.
 */
package com.obtavan.bloodfriends.util;

import static android.app.Activity.RESULT_OK;
import static com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE;
import static com.google.android.play.core.install.model.UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

public class AppUpdateChecker {

    /**
     * Request code passed to startUpdateFlowForResult and matched in onActivityResult to recognise
     * the update flow's result; any other request code is ignored there.
     */
    private static final int APP_UPDATE_REQUEST_CODE = 1231;
    /**
     * Created lazily on the first getInstance call and then reused for every later activity.
     */
    private static AppUpdateChecker instance;
    private AppUpdateManager appUpdateManager;
    /**
     * Set only in the success callback of checkForUpdate, right before callForUpdate reads it.
     */
    private AppUpdateInfo appUpdateInfo;

    /**
     * The manager is built from whichever activity first reaches getInstance; activities passed to
     * later getInstance calls do not replace it.
     */
    private AppUpdateChecker(Activity activity) {
        appUpdateManager = AppUpdateManagerFactory.create(activity);
    }

    public static AppUpdateChecker getInstance(Activity activity) {
        if (instance == null)
            instance = new AppUpdateChecker(activity);
        return instance;
    }

    public void checkForUpdate(final Activity activity) {
        // Off the main thread, the else branch reposts this same call through runOnUiThread, so
        // the Task listeners and dialogs are always set up on the UI thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // Below Lollipop (API 21) the check returns without doing anything.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {

                }
            });
            appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        // Both conditions must hold: an update must exist and the info must allow
                        // the IMMEDIATE type. Otherwise nothing happens and the app carries on.
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(IMMEDIATE)) {
                            // Stored on the instance so callForUpdate can pass it to
                            // startUpdateFlowForResult.
                            AppUpdateChecker.this.appUpdateInfo = appUpdateInfo;
                            callForUpdate(activity);
                        }
                    }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkForUpdate(activity);
                }
            });
        }
    }

    private void callForUpdate(final Activity activity) {
        try {
            // The result of the flow comes back through the activity's onActivityResult with
            // APP_UPDATE_REQUEST_CODE, and only if the activity forwards it to this class's
            // onActivityResult.
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, IMMEDIATE, activity, APP_UPDATE_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            // If the flow cannot start, the user is told to update from the store, and pressing Ok
            // finishes the activity.
            new AlertDialog.Builder(activity).setTitle("Unable To Update").setMessage("A problem occurred during app update, please update your app from play store.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.finish();
                }
            }).show();
        }
    }

    public void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == APP_UPDATE_REQUEST_CODE) {
            // Any result other than RESULT_OK, such as RESULT_CANCELED when the user backs out,
            // shows a dialog whose button re-runs checkForUpdate. The flow therefore starts again
            // as long as the update is still available.
            if (resultCode != RESULT_OK) {
                new AlertDialog.Builder(activity).setTitle("Update Cancelled").setMessage("You must have to update this app for further use.").setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        checkForUpdate(activity);
                    }
                }).show();
            } else {
                appUpdateManager.completeUpdate();
            }
        }
    }

    /**
     * Should be forwarded from the activity's onResume. If an update started through this API is
     * still running, the immediate flow is started again with the same request code so its result
     * still reaches onActivityResult.
     */
    public void onResume(final Activity activity) {
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS marks an update flow started through this
                // API that is still running; every other availability is ignored here.
                if (appUpdateInfo.updateAvailability() == DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, IMMEDIATE, activity, APP_UPDATE_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
