/*
 * Shows a JSON array of Facebook posts as cards in a RecyclerView. onBindViewHolder passes each
 * array element to initDetails, which fills the card from the post's from, status_type,
 * created_time, full_picture, message, caption and link fields, hides the views whose fields are
 * absent, and loads images with Glide. Tapping a card opens FacebookPostActivity with the post id,
 * signing in through the Facebook helper first when no session exists. The context is cast to
 * Activity for sign-in, so the adapter has to be built with an Activity.
 */
package com.obtavan.bloodfriends.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.activity.FacebookPostActivity;
import com.obtavan.bloodfriends.activity.LoginListener;
import com.obtavan.bloodfriends.util.Facebook;
import com.obtavan.bloodfriends.util.Util;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookCardAdapter extends RecyclerView.Adapter<FacebookCardAdapter.FacebookCard> implements FacebookCallback<Sharer.Result> {

    private Context context;
    /**
     * One JSONObject per post; a null array makes getItemCount report zero rows, so nothing is
     * bound.
     */
    private JSONArray list;

    public FacebookCardAdapter(Context context, JSONArray list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public FacebookCard onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.facebook_card2, parent, false);
        return new FacebookCard(root);
    }

    @Override
    public void onBindViewHolder(@NonNull FacebookCard holder, int position) {
        // optJSONObject gives null for an element that is not an object, and initDetails reads
        // data straight away, so every element is expected to be an object.
        initDetails(holder, list.optJSONObject(position));
    }

    @Override
    public int getItemCount() {
        return list != null ? list.length() : 0;
    }

    public class FacebookCard extends RecyclerView.ViewHolder {

        private View rootView;
        ImageView profilePic;
        TextView name;
        TextView status;
        TextView timeStamp;
        TextView message;
        TextView link;
        TextView caption;
        ImageView image;
        ImageView like;
        ImageView comment;
        ImageView share;

        public FacebookCard(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            profilePic = itemView.findViewById(R.id.profilePic);
            name = itemView.findViewById(R.id.name);
            status = itemView.findViewById(R.id.action);
            timeStamp = itemView.findViewById(R.id.timestamp);
            message = itemView.findViewById(R.id.txtStatusMsg);
            link = itemView.findViewById(R.id.txtUrl);
            caption = itemView.findViewById(R.id.caption);
            image = itemView.findViewById(R.id.feedImage1);
            like = itemView.findViewById(R.id.like);
            comment = itemView.findViewById(R.id.comment);
            share = itemView.findViewById(R.id.share);
        }
    }

    private void initDetails(FacebookCard facebookCard, JSONObject data) {

        JSONObject from = data.optJSONObject("from");
        if (from != null) {
            // The profile picture is fetched by the sender's id at the small size. Without a
            // "from" object the name and picture are cleared.
            Glide.with(context).load("http://graph.facebook.com/" + from.optString("id") + "/picture?type=small").into(facebookCard.profilePic);
            facebookCard.name.setText(from.optString("name"));
        } else {
            // Cards are recycled, so the picture of the previously bound post is cleared here;
            // otherwise it would stay on a card whose post has no sender.
            Glide.with(context).clear(facebookCard.profilePic);
            facebookCard.name.setText("");
        }

        // Only the exact status_type "added_photos" shows the action line; any other or missing
        // value hides it.
        if ("added_photos".equals(data.optString("status_type"))) {
            facebookCard.status.setVisibility(View.VISIBLE);
            facebookCard.status.setText(context.getString(R.string.added_new_photo));
        } else {
            facebookCard.status.setVisibility(View.GONE);
        }


        // Util.parseDate can give null, which leaves the timestamp blank below.
        Date date = Util.parseDate(data.optString("created_time"));
        // shift the parsed time by +5:30
        if(date != null) {
            // The Date setters roll overflow into the next unit: 20:45 becomes hour 25, which is
            // 01:45 on the next day, and adding 30 minutes gives 75, so the result is 02:15.
            date.setHours(date.getHours() + 5);
            date.setMinutes(date.getMinutes() + 30);
        }

        facebookCard.timeStamp.setText(date!=null ? getFormattedTime(date) : "");

        // Both branches set visibility because a recycled card keeps the image state of the last
        // post bound to it.
        if (data.has("full_picture")) {
            facebookCard.image.setVisibility(View.VISIBLE);
            Glide.with(context).load(data.optString("full_picture")).into(facebookCard.image);
        } else {
            facebookCard.image.setVisibility(View.GONE);
        }

        if (data.has("message")) {
            facebookCard.message.setVisibility(View.VISIBLE);
            facebookCard.message.setText((data.optString("message")));
        } else {
            facebookCard.message.setVisibility(View.GONE);
        }

        if (data.has("caption")) {
            facebookCard.caption.setVisibility(View.VISIBLE);
            // The caption becomes an HTML anchor whose target is the post's link field, and
            // LinkMovementMethod makes that anchor respond to taps.
            facebookCard.caption.setText(Html.fromHtml("<a href=\"" + data.optString("link") + "\">" + data.optString("caption") + "</a> "));
            facebookCard.caption.setMovementMethod(LinkMovementMethod.getInstance());

        } else {
            facebookCard.caption.setVisibility(View.GONE);
        }

        // hide links
        facebookCard.link.setVisibility(View.GONE);

        // The listener captures this post's data and replaces any earlier listener on the recycled
        // root, so a tap always opens the post currently shown.
        facebookCard.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Facebook.getInstance(context).isLoggedIn()) {
                    viewPost(data.optString("id"));
                } else {
                    // After a successful sign-in the same post opens; if sign-in is cancelled or
                    // fails, the listener does nothing.
                    Facebook.getInstance(context).login((Activity) context, new LoginListener() {
                        @Override
                        public void onSuccess() {
                            viewPost(data.optString("id"));
                        }

                        @Override
                        public void onCancelled() {

                        }

                        @Override
                        public void onError(String message) {

                        }
                    });
                }
            }
        });
    }

    private String getFormattedTime(Date date) {
        // Day, month name and zero-padded time: 7 March at 9:05 gives "7 " plus the March string
        // plus " at 09:05"; the day is not padded.
        return date.getDate() + " " + getMonthName(date.getMonth()) + " at " + (date.getHours()<10?"0"+date.getHours():date.getHours()) + ":" + (date.getMinutes()<10?"0"+date.getMinutes():date.getMinutes());
    }

    /**
     * Takes Date's zero-based month, so 0 gives January; 11 and any value outside 0 to 10 fall to
     * December.
     */
    private String getMonthName(int month) {
        switch (month) {
            case 0:return context.getString(R.string.january);
            case 1:return context.getString(R.string.february);
            case 2:return context.getString(R.string.march);
            case 3:return context.getString(R.string.april);
            case 4:return context.getString(R.string.may);
            case 5:return context.getString(R.string.june);
            case 6:return context.getString(R.string.july);
            case 7:return context.getString(R.string.august);
            case 8:return context.getString(R.string.september);
            case 9:return context.getString(R.string.october);
            case 10:return context.getString(R.string.november);
            default:return context.getString(R.string.december);
        }
    }

    /**
     * The comment, like and share helpers all open the post when a session exists; otherwise they
     * start sign-in without a listener, so no post opens afterwards.
     */
    private void commentOnFacebookPost(String postId) {
        if (Facebook.getInstance(context).isLoggedIn()) {
            viewPost(postId);
        } else {
            Facebook.getInstance(context).login((Activity) context);
        }
    }

    private void likeFacebookPost(String postId) {
        if (Facebook.getInstance(context).isLoggedIn()) {
            viewPost(postId);
        } else {
            Facebook.getInstance(context).login((Activity) context);
        }
    }

    private void shareFacebookPost(String postId, Uri uri) {
        if (Facebook.getInstance(context).isLoggedIn()) {
            viewPost(postId);
        } else {
            Facebook.getInstance(context).login((Activity) context);
        }
    }

    /**
     * Opens FacebookPostActivity with the post id stored under the extra key "postId".
     */
    private void viewPost(String postId) {
        Intent intent = new Intent(context, FacebookPostActivity.class);
        intent.putExtra("postId", postId);
        context.startActivity(intent);
    }

    /**
     * The three share callbacks take no action on success, cancel or error.
     */
    @Override
    public void onSuccess(Sharer.Result result) {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException error) {

    }
}
