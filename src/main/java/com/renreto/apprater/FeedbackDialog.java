/*
 * Shows a follow-up dialog with a title, a message and two text buttons. The email button closes
 * it and calls the listener with 0, while the cancel button only closes it. It reuses
 * CustomStarDialog.ConfirmListener, so the float it passes carries no rating here.
 */
package com.renreto.apprater;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

class FeedbackDialog extends Dialog {
    public FeedbackDialog(final Context context,
                          String title, String message, String cancel, String email, final CustomStarDialog.ConfirmListener confirmListener) {
        super(context);
        setContentView(R.layout.custom_feedback_layout);
        // Clearing the decor view's background leaves only the custom layout's own drawing
        // visible.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.message)).setText(message);
        // Id positive carries the cancel text and only closes. Id negative carries the email text
        // and is the only view that calls the listener.
        TextView cancelText = findViewById(R.id.positive);
        cancelText.setText(cancel);
        TextView emailText = findViewById(R.id.negative);
        emailText.setText(email);

        emailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The 0 is a fixed placeholder, and a null listener makes the button only close
                // the dialog.
                if (confirmListener != null) { confirmListener.onConfirm(0); }
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
