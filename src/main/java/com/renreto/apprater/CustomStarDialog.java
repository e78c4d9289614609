/*
 * Shows a star-rating dialog whose three text views act as buttons: not-now only closes it, never
 * closes it and calls ConditionManager.dontShowDialogAgain, and rate hands the chosen rating to
 * the ConfirmListener. The constructor inflates the layout, fills in the texts and wires the
 * clicks, but the caller must still call show(). A rating of zero is refused with a toast and the
 * dialog stays open.
 */
package com.renreto.apprater;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

public class CustomStarDialog extends Dialog {
    public CustomStarDialog(final Context context,
                            String title, String message, final String rate, String never, String notNow, final ConfirmListener confirmListener) {
        super(context);
        setContentView(R.layout.custom_layout);
        // Clearing the decor view's background leaves only the custom layout's own drawing visible
        // around the content.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.message)).setText(message);
        final RatingBar ratingBar = findViewById(R.id.ratingBar);
        // The rate text is bound to id negative and the never text to id positive, so the layout
        // ids must keep this pairing.
        TextView rateText = findViewById(R.id.negative);
        TextView neverText = findViewById(R.id.positive);
        TextView notNowText = findViewById(R.id.neutral);

        rateText.setText(rate);
        notNowText.setText(notNow);
        neverText.setText(never);
        notNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        neverText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The dialog is dismissed first, then a ConditionManager is built from the
                // dialog's own context.
                new ConditionManager(getContext()).dontShowDialogAgain();
            }
        });

        rateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float rating = ratingBar.getRating();
                // Zero means no star was picked, so the listener never receives 0 from here. For
                // example, 2.5 stars dismisses and calls onConfirm(2.5).
                if (rating > 0) {
                    dismiss();
                    // Dismissing before the callback lets the listener open another dialog without
                    // this one still on screen.
                    if (confirmListener != null) { confirmListener.onConfirm(rating);}
                } else {
                    Toast.makeText(context, "Please rate first.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public interface ConfirmListener {
        void onConfirm(float rating);
    }
}
