/*
 * Shows a JSON array of blood requests as request_card rows in a RecyclerView. Each row shows a
 * name, the blood group or the name's initial, a photo, a full or masked contact number, a time,
 * and either a status caption or action buttons. onBindViewHolder passes the object at each
 * position to assignData. That method decides what to show from the session's account type and
 * from whether the logged-in user's contact_no matches the request's requester. The accept, reject
 * and OTP-confirm actions call BloodFriendsApi, and on success write the new state into the bound
 * object and into the list entry with the same id. Accept and confirm then rebind all rows from
 * that shared list.
 */
package com.obtavan.bloodfriends.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.util.SessionManager;
import com.obtavan.bloodfriends.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestHistoryAdapter extends RecyclerView.Adapter<RequestHistoryAdapter.ViewHolder> {

    /**
     * Held by reference and changed in place by the action callbacks, so a new status survives
     * later rebinds; a null list counts as zero rows.
     */
    private JSONArray list;
    /**
     * Supplies the session, string resources, dialogs and API context; the click listeners set up
     * in assignData capture it.
     */
    private Activity activity;

    /**
     * Constructor for the RequestHistoryAdapter.
     * This constructor takes a reference of the containing Activity and a list of request data to populate the RecyclerView.
     *
     * @param activity The Activity that contains this RecyclerView.
     * @param result A JSONArray containing the list of request data.
     */
    public RequestHistoryAdapter(Activity activity, JSONArray result) {
        // The caller's array is kept as is, not copied, so this adapter and the caller see the
        // same changes.
        this.activity=activity;
        list = result;
    }

    /**
     * ViewHolder for the RequestHistoryAdapter.
     * This is an inner class that holds the RelativeLayout of each card item in the RecyclerView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout card;

        /**
         * Constructor for the ViewHolder.
         *
         * @param v The card layout to be held by the ViewHolder.
         */
        public ViewHolder(RelativeLayout v) {
            super(v);
            card = v;
        }

    }

    /**
     * Called when RecyclerView needs a new RecyclerView.ViewHolder of the given type to represent an item.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     */
    @Override
    public RequestHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; the cast needs
        // request_card's root to be a RelativeLayout.
        RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.request_card, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // optJSONObject gives null for a missing or non-object entry, and assignData then returns
        // without touching the card.
        assignData(holder, list.optJSONObject(position));
    }

    /**
     * Assigns data to the ViewHolder.
     * This method binds the data of a request to the corresponding views in the ViewHolder.
     *
     * @param holder The ViewHolder that holds the views to be bound.
     * @param data The JSONObject containing the request data.
     */
    private void assignData(final ViewHolder holder, final JSONObject data) {
        if(data==null){
            return;
        }
        RelativeLayout v = holder.card;
        // Views are looked up on every bind rather than cached in the ViewHolder.
        final TextView name = v.findViewById(R.id.donarName);
        final TextView bloodGroup = v.findViewById(R.id.bloodGroup);
        final com.obtavan.bloodfriends.util.CircleImageView donarImage = v.findViewById(R.id.userImage);
        final TextView bloodGroupBig = v.findViewById(R.id.bloodGroupBig);
        final TextView contactNo=v.findViewById(R.id.contactno);


        name.setText(data.optString("name"));
        String bgroup = data.optString("bgroup");
        bloodGroup.setText(bgroup);
        bloodGroupBig.setText(bgroup);

        // This one value decides how the blood group is shown, whether the number is masked, and
        // which status/action branch runs below.
        final int accountType = SessionManager.getInstance(activity).getAccountType();

        // Each bind starts with the big group text visible and the photo hidden, and only a
        // successful image load swaps them, so a recycled card does not keep an earlier row's
        // photo.
        donarImage.setVisibility(View.GONE);
        bloodGroupBig.setVisibility(View.VISIBLE);
        // For any account type except 1000, the group label and caption are shown and the big text
        // is sized by length: a two-character group such as "O+" gets 48sp, and a three-character
        // one such as "AB+" gets 30sp.
        if(accountType != 1000)
        {
            v.findViewById(R.id.bgroupmsg).setVisibility(View.VISIBLE);
            bloodGroup.setVisibility(View.VISIBLE);
            if(bgroup.length() > 2)
                bloodGroupBig.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
            else
                bloodGroupBig.setTextSize(TypedValue.COMPLEX_UNIT_SP,48);
        }
        else if(bgroup.endsWith("plasma") || bgroup.endsWith("platelets"))
        {
            v.findViewById(R.id.bgroupmsg).setVisibility(View.VISIBLE);
            bloodGroup.setVisibility(View.VISIBLE);
            if(bgroup.length() > 2)
                bloodGroupBig.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
            else
                bloodGroupBig.setTextSize(TypedValue.COMPLEX_UNIT_SP,48);
        }
        else
        {
            // Other type 1000 rows hide the group labels and show the uppercased first letter of
            // the name instead, so a name starting "m" shows "M"; an empty name leaves the group
            // text set above.
            v.findViewById(R.id.bgroupmsg).setVisibility(View.GONE);
            bloodGroup.setVisibility(View.GONE);
            String txt = name.getText().toString().toUpperCase();
            if(txt.length() > 0)
                bloodGroupBig.setText(String.format("%s", txt.charAt(0)));
        }


        // A fb_id longer than five characters takes priority and builds a large Graph API profile
        // picture address. Otherwise a non-blank img_url is appended to baseUrl; it is trimmed
        // only for the check, not in the appended value.
        String imageurl=null;
        if(data.optString("fb_id").length()>5){
            imageurl="http://graph.facebook.com/"+data.optString("fb_id")+"/picture?type=large";
        }
        else if(data.optString("img_url").trim().length()>0){
            imageurl= BloodFriendsApi.baseUrl+data.optString("img_url");
        }
        if(imageurl!=null) {
            // Returning false from both callbacks means the listener does not consume the event,
            // per Glide's RequestListener contract, so Glide still updates the target.
            donarImage.setImageUrl(imageurl, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                    // The photo replaces the big text only once a drawable arrives, so a failed
                    // load leaves the text showing; INVISIBLE keeps the text's space in the
                    // layout.
                    donarImage.setVisibility(View.VISIBLE);
                    bloodGroupBig.setVisibility(View.INVISIBLE);
                    return false;
                }


            });
        } else {
            // A load started for the row this card showed before must not land here.
            Glide.with(donarImage).clear(donarImage);
        }


        // A contact_no of "0" means no number and is shown as N/A.
        String contact_no=data.optString("contact_no");
        if(contact_no.equals("0")){
            contact_no="N/A";
        }

        // Types 3000, 2000 and 5000 see the full number. Everyone else gets the first five
        // characters plus stars, so "9876543210" becomes "98765*****", while five characters or
        // fewer, "N/A" included, stay as they are.
        if(accountType == 3000 || accountType == 2000 || accountType == 5000)
        {
            contactNo.setText(contact_no);

        }
        else{
            // Mask the number; the full one is shown once the request is accepted
            contactNo.setText(contact_no.length() > 5 ? contact_no.substring(0, 5) + "*****" : contact_no);
        }

        // The time is cleared when it is absent, so a recycled card does not show an earlier row's
        // time.
        final TextView timeView=v.findViewById(R.id.req_time);
        if(data.has("time")){
            timeView.setText(data.optString("time"));
        }
        else{
            timeView.setText("");
        }

        final TextView status = v.findViewById(R.id.status);
        final LinearLayout actionView = v.findViewById(R.id.actions);

        // The requester branch runs when the logged-in user's contact_no equals requester, or for
        // types 3000, 2000 and 5000 whoever requested. Because && binds tighter than ||, the
        // userData null check guards only the contact comparison.
        if (BloodFriendsApi.userData != null && BloodFriendsApi.userData.optString("contact_no").equals(data.optString("requester")) ||
                accountType == 3000 || accountType == 2000 || accountType == 5000) {
            actionView.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);

            // Status 0, 1 and 2 map to pending, accepted and rejected; any other value leaves the
            // caption text unchanged.
            if (data.optInt("status") == 0) {
                status.setText(activity.getString(R.string.pending));
            } else if (data.optInt("status") == 1) {
                status.setText(activity.getString(R.string.accepted));
                // Once accepted, the full number replaces the masked one set above.
                contactNo.setText(contact_no);

                // Until is_donated is set, the requester gets only the confirm button, which opens
                // the OTP dialog; after that the caption reads donated.
                if (data.optInt("is_donated") == 0) {
                    actionView.setVisibility(View.VISIBLE);
                    actionView.findViewById(R.id.accept).setVisibility(View.GONE);
                    actionView.findViewById(R.id.reject).setVisibility(View.GONE);

                    final View confirmView = actionView.findViewById(R.id.confirm);
                    confirmView.setVisibility(View.VISIBLE);
                    confirmView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmBloodDonation(activity, data);
                        }
                    });
                } else {
                    status.setText(activity.getString(R.string.donated));
                }
            } else if (data.optInt("status") == 2) {
                status.setText(activity.getString(R.string.rejected));
            }
        } else {
            // Receiver of the request: accept/reject while pending, otherwise the status caption
            if (data.optInt("status") == 0) {
                // While pending, the receiver gets accept and reject with no caption, and confirm
                // stays hidden.
                actionView.setVisibility(View.VISIBLE);
                actionView.findViewById(R.id.confirm).setVisibility(View.GONE);
                status.setVisibility(View.GONE);

                final View accept = actionView.findViewById(R.id.accept);
                accept.setVisibility(View.VISIBLE);
                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On success the card is updated at once, and then status 1 is recorded
                        // for later rebinds.
                        BloodFriendsApi.acceptRequest(activity, data, new com.obtavan.bloodfriends.api.Listener() {
                            @Override
                            public void onSuccess() {
                                actionView.setVisibility(View.GONE);
                                status.setVisibility(View.VISIBLE);
                                status.setText(activity.getString(R.string.accepted));
                                try {
                                    // Both data and the list entry matched by id are updated, so a
                                    // rebind reads status 1 whether or not data is the same
                                    // instance as the list entry.
                                    data.put("status", 1);
                                    for (int i = 0; i < list.length(); i++) {
                                        if (list.optJSONObject(i).optInt("id") == data.optInt("id")) {
                                            list.optJSONObject(i).put("status", 1);
                                            break;
                                        }
                                    }

                                    // A full rebind sends this card through the receiver's
                                    // accepted path, which adds the OTP and the full number.
                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onError(String message) {
                                // A null message shows nothing. The dialog is shown only while the
                                // activity is not finishing, because showing a dialog on a
                                // finishing activity can fail.
                                if (message != null) {
                                    if (!activity.isFinishing()) {
                                        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(activity.getString(R.string.ok), null).show();
                                    }
                                }
                            }
                        });
                    }
                });
                final View reject = actionView.findViewById(R.id.reject);
                reject.setVisibility(View.VISIBLE);
                reject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Works like accept but records status 2, and relies on the direct view
                        // changes in onSuccess without a rebind.
                        BloodFriendsApi.rejectRequest(activity, data, new com.obtavan.bloodfriends.api.Listener() {
                            @Override
                            public void onSuccess() {
                                actionView.setVisibility(View.GONE);
                                status.setVisibility(View.VISIBLE);
                                status.setText(activity.getString(R.string.rejected));
                                try {
                                    data.put("status", 2);
                                    for (int i = 0; i < list.length(); i++) {
                                        if (list.optJSONObject(i).optInt("id") == data.optInt("id")) {
                                            list.optJSONObject(i).put("status", 2);
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                }

                            }

                            @Override
                            public void onError(String message) {
                                // Reject errors appear as a toast rather than a dialog.
                                Util.showToast(activity, message);
                            }
                        });
                    }
                });
            } else {
                // A receiver row that is not pending shows only the caption. An accepted one adds
                // the otp field in small black text through Html.fromHtml and reveals the full
                // number.
                actionView.setVisibility(View.GONE);
                status.setVisibility(View.VISIBLE);

                if (data.optInt("status") == 1) {
                    status.setText(Html.fromHtml(activity.getString(R.string.accepted) + "<br><font size=\"1\" color=\"black\">(OTP " + data.optInt("otp") + ")</font>"));
                    contactNo.setText(contact_no);
                }
                else if(data.optInt("status") == 2) {
                    status.setText(activity.getString(R.string.rejected));
                }
            }
        }

    }

    /**
     * Opens a dialog with a numeric field capped at six characters. Done sends exactly six digits
     * with the request id to validateDonation; anything shorter shows the invalid_otp toast. On
     * success is_donated becomes 1 in data and in the matching list entry, and all rows rebind, so
     * the requester's card switches to the donated caption.
     */
    private void confirmBloodDonation(final Activity activity, final JSONObject data) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getString(R.string.enter_otp_recieved_by_donor));

        final EditText OTPTxt = new EditText(activity);
        OTPTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
        OTPTxt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        alertDialogBuilder.setView(OTPTxt);
        alertDialogBuilder
                .setPositiveButton(activity.getString(R.string.done), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String otp = OTPTxt.getText().toString();
                        // The LengthFilter blocks anything longer than six, so this check only
                        // turns away shorter input, empty included.
                        if (otp.length() == 6) {
                            BloodFriendsApi.validateDonation(activity, data.optString("id"), otp, new com.obtavan.bloodfriends.api.Listener() {
                                @Override
                                public void onSuccess() {
                                    try {
                                        data.put("is_donated", 1);
                                        for (int i = 0; i < list.length(); i++) {
                                            if (list.optJSONObject(i).optInt("id") == data.optInt("id")) {
                                                list.optJSONObject(i).put("is_donated", 1);
                                                break;
                                            }
                                        }
                                        notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(String message) {
                                    if (message != null) {
                                        Util.showToast(activity, message);
                                    }
                                }
                            });
                        } else {
                            Util.showToast(activity, activity.getString(R.string.invalid_otp));
                        }
                    }
                });

        alertDialogBuilder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling closes the dialog without calling validateDonation.
                dialog.cancel();
            }
        });

        alertDialogBuilder.show();
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so RecyclerView never asks to bind from it.
        return  (list!=null)?list.length():0;
    }
}
