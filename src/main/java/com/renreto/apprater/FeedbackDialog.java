package com.renreto.apprater;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

class FeedbackDialog extends Dialog {
    public FeedbackDialog(final Context context,
                          String title, String message, String rate, String never, final CustomStarDialog.ConfirmListener confirmListener) {
        super(context);
        setContentView(R.layout.custom_feedback_layout);
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.message)).setText(message);
        // Id positive carries the rate text and only closes. Id negative carries the never text
        // and is the only view that calls the listener.
        TextView negativeText = findViewById(R.id.positive);
        negativeText.setText(rate);
        TextView positiveText = findViewById(R.id.negative);
        positiveText.setText(never);

        positiveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The 0 is passed only because the listener takes a float; the listener in
                // MyAppRater does not read it.
                if (confirmListener != null) { confirmListener.onConfirm(0); }
            }
        });

        negativeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
