package com.obtavan.bloodfriends.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.obtavan.bloodfriends.activity.LoginListener;
import com.obtavan.bloodfriends.util.SessionManager;
import com.obtavan.bloodfriends.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * The app's client of its server. Every call is one POST to baseUrl + action (form fields, or a
 * multipart form when files go along) and the server answers JSON: {"result": true, ...} or
 * {"result": false, "error": message} for the calls that take a Listener, a JSON array for the
 * lists. An answer whose "data" is an object carries the signed-in user's profile, which then
 * replaces userData. Calls made for the signed-in user name it by "contact_no" and "acc_type".
 */
public class BloodFriendsApi {

    private static final String TAG = "BloodFriendsApi";

    /**
     * Where the server is; ends with '/'. Runs and tests set the system property
     * "bloodfriends.server" (or this field) to the stand-in on 127.0.0.1.
     */
    public static String baseUrl = System.getProperty("bloodfriends.server", "http://app-server.example/");

    /**
     * The signed-in user's profile as the server last returned it; null before any login.
     */
    public static JSONObject userData;

    public static void login(Context context, String id, String password, int type, final LoginListener listener) {
        post("login").addBodyParameter("contact_no", id).addBodyParameter("password", password)
                .addBodyParameter("acc_type", String.valueOf(type)).addBodyParameter("token", Util.gcmToken).build()
                .getAsJSONObject(answer(toListener(listener), null));
    }

    public static void loginWithFacebook(Context context, String fbId, String password, final LoginListener listener) {
        // The account is found by its Facebook id; the password is the one the app logs in with later.
        // Both logins bring along the push token that onNewToken kept before anyone signed in.
        post("login_facebook").addBodyParameter("fb_id", fbId).addBodyParameter("password", password)
                .addBodyParameter("token", Util.gcmToken).build()
                .getAsJSONObject(answer(toListener(listener), null));
    }

    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * One form for every account type: institutions leave the donor fields null, donors leave
     * telNo and htype null. A new donor is sent an OTP; institutions wait for an admin. An
     * accepted sign-up starts the new account's login session and brings the kept push token,
     * as a login would.
     */
    public static void signup(final Context context, String name, String address, String contactNo, String country, String state,
                              String district, String block, final String password, String telNo, final int accType, String gender,
                              String bgroup, String dob, String lastDonation, String email, String activist, String fbId,
                              String htype, String availability, boolean plasmaDonor, boolean plateletsDonor,
                              String covidNegativeDate, boolean everPregnant, boolean healthIssue, final Listener listener) {
        post("signup").addBodyParameter("name", name).addBodyParameter("address", address)
                .addBodyParameter("contact_no", contactNo).addBodyParameter("country", country)
                .addBodyParameter("state", state).addBodyParameter("district", district)
                .addBodyParameter("block", block).addBodyParameter("password", password)
                .addBodyParameter("telNo", telNo).addBodyParameter("acc_type", String.valueOf(accType))
                .addBodyParameter("gender", gender).addBodyParameter("bgroup", bgroup)
                .addBodyParameter("dob", dob).addBodyParameter("last_donation", lastDonation)
                .addBodyParameter("email", email).addBodyParameter("activist", activist)
                .addBodyParameter("fb_id", fbId).addBodyParameter("htype", htype)
                .addBodyParameter("availability", availability)
                .addBodyParameter("plasmaDonor", String.valueOf(plasmaDonor))
                .addBodyParameter("plateletsDonor", String.valueOf(plateletsDonor))
                .addBodyParameter("covidNegativeDate", covidNegativeDate)
                .addBodyParameter("everPregnant", String.valueOf(everPregnant))
                .addBodyParameter("healthIssue", String.valueOf(healthIssue))
                .addBodyParameter("token", Util.gcmToken).build()
                .getAsJSONObject(answer(new Listener() {
                    @Override
                    public void onSuccess() {
                        SessionManager session = SessionManager.getInstance(context);
                        session.createLoginSession(userData.optString("name"), userData.optString("contact_no"), password, true, false);
                        session.setAccountType(accType);
                        listener.onSuccess();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        listener.onError(errorMsg);
                    }
                }, null));
    }

    public static void refreshProfile(Context context, Listener listener) {
        mine(context, "refresh_profile").build().getAsJSONObject(answer(listener, null));
    }

    public static void verifyAccount(Context context, String otp, Listener listener) {
        mine(context, "verify_account").addBodyParameter("otp", otp).build()
                .getAsJSONObject(answer(listener, null));
    }

    /**
     * Sends a new OTP to the signed-in user.
     */
    public static void resendOTP(Context context, Listener listener) {
        mine(context, "resend_otp").build().getAsJSONObject(answer(listener, null));
    }

    /**
     * Sends a new OTP to the account of that number and type (forgotten password).
     */
    public static void resendOTP(Context context, String contactNo, int type, Listener listener) {
        post("resend_otp").addBodyParameter("contact_no", contactNo)
                .addBodyParameter("acc_type", String.valueOf(type)).build()
                .getAsJSONObject(answer(listener, null));
    }

    /**
     * Without an OTP the server sends one; with the OTP the password is changed.
     */
    public static void forgetPassword(Context context, String contactNo, String type, String password, String otp, Listener listener) {
        post("forgot_password").addBodyParameter("contact_no", contactNo).addBodyParameter("acc_type", type)
                .addBodyParameter("password", password).addBodyParameter("otp", otp).build()
                .getAsJSONObject(answer(listener, null));
    }

    public static void changeContactNumber(Context context, String newNumber, Listener listener) {
        mine(context, "change_contact_number").addBodyParameter("new_contact_no", newNumber).build()
                .getAsJSONObject(answer(listener, null));
    }

    /**
     * Two passes: without an OTP the server only sends one to the given contact number; with the
     * OTP the values are saved. "contact" is a donor's contact number and an institution's telNo.
     */
    public static void updateProfile(Context context, String name, String gender, String bgroup, String dob,
                                     String address, String country, String state, String district, String block,
                                     String email, String contact, String availability, String lastDonation,
                                     boolean plasmaDonor, boolean plateletsDonor, String covidNegativeDate,
                                     boolean everPregnant, boolean healthIssue, String otp, Listener listener) {
        mine(context, "update_profile").addBodyParameter("name", name).addBodyParameter("gender", gender)
                .addBodyParameter("bgroup", bgroup).addBodyParameter("dob", dob)
                .addBodyParameter("address", address).addBodyParameter("country", country)
                .addBodyParameter("state", state).addBodyParameter("district", district)
                .addBodyParameter("block", block).addBodyParameter("email", email)
                .addBodyParameter("contact", contact).addBodyParameter("availability", availability)
                .addBodyParameter("last_donation", lastDonation)
                .addBodyParameter("plasmaDonor", String.valueOf(plasmaDonor))
                .addBodyParameter("plateletsDonor", String.valueOf(plateletsDonor))
                .addBodyParameter("covidNegativeDate", covidNegativeDate)
                .addBodyParameter("everPregnant", String.valueOf(everPregnant))
                .addBodyParameter("healthIssue", String.valueOf(healthIssue))
                .addBodyParameter("otp", otp).build()
                .getAsJSONObject(answer(listener, null));
    }

    /**
     * Uploads the bitmap as a JPEG profile picture.
     */
    public static void uploadImage(Context context, Bitmap bitmap, Listener listener) {
        File file = new File(context.getCacheDir(), "profile.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            listener.onError(e.getMessage());
            return;
        }
        multipart(context, "upload_image").addMultipartFile("image", file).build()
                .getAsJSONObject(answer(listener, null));
    }

    /**
     * Sends Util.gcmToken for the signed-in user; nothing is reported back.
     */
    public static void updateGcmTokenOnServer(Context context) {
        SessionManager session = SessionManager.getInstance(context);
        if (Util.gcmToken == null || !session.isLoggedIn()) {
            return;
        }
        post("gcm_token").addBodyParameter("contact_no", session.getId())
                .addBodyParameter("acc_type", String.valueOf(session.getAccountType()))
                .addBodyParameter("token", Util.gcmToken).build()
                .getAsJSONObject(answer(new Listener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(String errorMsg) {
                        Log.w(TAG, "token not saved: " + errorMsg);
                    }
                }, null));
    }

    /**
     * Answers {"result", "search_result": [donor rows], "haveMore"}; null filters are not sent.
     */
    public static void searchForBlood(Context context, String searchType, String group, String activistId, String block,
                                      String district, String state, String country, int skip, JSONObjectRequestListener listener) {
        post("search").addBodyParameter("searchType", searchType).addBodyParameter("group", group)
                .addBodyParameter("activist", activistId).addBodyParameter("block", block)
                .addBodyParameter("district", district).addBodyParameter("state", state)
                .addBodyParameter("country", country).addBodyParameter("skip", String.valueOf(skip)).build()
                .getAsJSONObject(listener);
    }

    /**
     * Answers {"list": ["(id) name", ...]} with the approved activists of the country.
     */
    public static void fetchActivistList(Context context, String country, JSONObjectRequestListener listener) {
        post("activists").addBodyParameter("country", country).build().getAsJSONObject(listener);
    }

    /**
     * Asks each donor in the comma-separated contact numbers for blood on the signed-in user's
     * behalf.
     */
    public static void sendRequest(Context context, String group, String contactNos, String patientName,
                                   String patientContact, String address, String regNo, Listener listener) {
        mine(context, "send_request").addBodyParameter("group", group).addBodyParameter("contacts", contactNos)
                .addBodyParameter("patient_name", patientName).addBodyParameter("patient_contact", patientContact)
                .addBodyParameter("address", address).addBodyParameter("reg_no", regNo).build()
                .getAsJSONObject(answer(listener, null));
    }

    /**
     * The requests the signed-in user sent or received, newest first.
     */
    public static void fetchRequestHistory(Context context, JSONArrayRequestListener listener) {
        mine(context, "requests").build().getAsJSONArray(listener);
    }

    /**
     * On success the row gets the OTP the donor hands over when donating.
     */
    public static void acceptRequest(Activity activity, JSONObject row, Listener listener) {
        mine(activity, "accept_request").addBodyParameter("id", row.optString("id")).build()
                .getAsJSONObject(answer(listener, row));
    }

    public static void rejectRequest(Activity activity, JSONObject row, Listener listener) {
        mine(activity, "reject_request").addBodyParameter("id", row.optString("id")).build()
                .getAsJSONObject(answer(listener, row));
    }

    /**
     * The requester confirms the donation with the donor's OTP.
     */
    public static void validateDonation(Activity activity, String requestId, String otp, Listener listener) {
        mine(activity, "validate_donation").addBodyParameter("id", requestId).addBodyParameter("otp", otp).build()
                .getAsJSONObject(answer(listener, null));
    }

    /**
     * The signed-in donor's donations, newest first: [{"id", "time"}].
     */
    public static void getDonateHistory(Context context, JSONArrayRequestListener listener) {
        mine(context, "donations").build().getAsJSONArray(listener);
    }

    /**
     * Answers {"data": html}.
     */
    public static void getDonationDetails(Context context, String id, JSONObjectRequestListener listener) {
        mine(context, "donation_details").addBodyParameter("id", id).build().getAsJSONObject(listener);
    }

    public static void getMedicalHistory(Context context, JSONArrayRequestListener listener) {
        mine(context, "medical_history").build().getAsJSONArray(listener);
    }

    /**
     * Answers {"result", "msg", "data": the new list} or {"result": false, "error"}.
     */
    public static void uploadMedicalHistory(Context context, String contactNo, File file, String title,
                                            String description, JSONObjectRequestListener listener) {
        AndroidNetworking.upload(baseUrl + "medical_history/upload").addMultipartParameter("contact_no", contactNo)
                .addMultipartParameter("acc_type", who(context)[1]).addMultipartParameter("title", title)
                .addMultipartParameter("description", description).addMultipartFile("file", file).build()
                .getAsJSONObject(listener);
    }

    /**
     * Answers the list that remains.
     */
    public static void deleteMedicalHistory(Context context, String id, JSONArrayRequestListener listener) {
        mine(context, "medical_history/delete").addBodyParameter("id", id).build().getAsJSONArray(listener);
    }

    /**
     * The approved hospitals (2000), blood banks (3000) or activists (5000).
     */
    public static void getList(Context context, int type, JSONArrayRequestListener listener) {
        post("list").addBodyParameter("type", String.valueOf(type)).build().getAsJSONArray(listener);
    }

    public static void submitPandemicRequest(Context context, String reqType, String nameOrBedType, String quantity,
                                             String description, String contactPerson, String contactNo, String country,
                                             String state, String district, String cityOrVillage, List<File> images,
                                             JSONObjectRequestListener listener) {
        ANRequest.MultiPartBuilder builder = AndroidNetworking.upload(baseUrl + "pandemic_request")
                .addMultipartParameter("reqType", reqType).addMultipartParameter("name", nameOrBedType)
                .addMultipartParameter("quantity", quantity).addMultipartParameter("description", description)
                .addMultipartParameter("contactPerson", contactPerson).addMultipartParameter("contactNo", contactNo)
                .addMultipartParameter("country", country).addMultipartParameter("state", state)
                .addMultipartParameter("district", district).addMultipartParameter("cityOrVillage", cityOrVillage);
        for (File image : images) {
            builder.addMultipartFile("images", image);
        }
        builder.build().getAsJSONObject(listener);
    }

    /**
     * The posts of the app's feed, newest first, as FacebookCardAdapter reads them.
     */
    public static void getFeed(Context context, JSONArrayRequestListener listener) {
        AndroidNetworking.get(baseUrl + "feed").build().getAsJSONArray(listener);
    }

    private static ANRequest.PostRequestBuilder post(String action) {
        return AndroidNetworking.post(baseUrl + action);
    }

    /**
     * A POST naming the signed-in user.
     */
    private static ANRequest.PostRequestBuilder mine(Context context, String action) {
        String[] me = who(context);
        return post(action).addBodyParameter("contact_no", me[0]).addBodyParameter("acc_type", me[1]);
    }

    private static ANRequest.MultiPartBuilder multipart(Context context, String action) {
        String[] me = who(context);
        return AndroidNetworking.upload(baseUrl + action).addMultipartParameter("contact_no", me[0])
                .addMultipartParameter("acc_type", me[1]);
    }

    /**
     * Contact number and account type of the signed-in user: from userData, which a signup fills
     * before any session exists, else from the session.
     */
    private static String[] who(Context context) {
        if (userData != null) {
            return new String[]{userData.optString("contact_no"), userData.optString("acc_type")};
        }
        SessionManager session = SessionManager.getInstance(context);
        return new String[]{session.getId(), String.valueOf(session.getAccountType())};
    }

    /**
     * Routes {"result": true} to onSuccess (a "data" object becomes userData; the answer's "otp"
     * is copied into row when one is given) and everything else to onError with the server's
     * message.
     */
    private static JSONObjectRequestListener answer(final Listener listener, final JSONObject row) {
        return new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                if (!response.optBoolean("result")) {
                    listener.onError(response.optString("error"));
                    return;
                }
                if (response.optJSONObject("data") != null) {
                    userData = response.optJSONObject("data");
                }
                if (row != null && response.has("otp")) {
                    try {
                        row.put("otp", response.opt("otp"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                listener.onSuccess();
            }

            @Override
            public void onError(ANError error) {
                String body = error.getErrorBody();
                listener.onError(body != null && body.length() > 0 ? body : error.getMessage());
            }
        };
    }

    private static Listener toListener(final LoginListener listener) {
        return new Listener() {
            @Override
            public void onSuccess() {
                listener.onSuccess();
            }

            @Override
            public void onError(String errorMsg) {
                listener.onError(errorMsg);
            }
        };
    }
}
