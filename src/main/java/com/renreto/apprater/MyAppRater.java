/*
 * Opens the Play Store listing or an email chooser, and through StarBuilder decides when to show
 * the rating dialog and where a rating leads. Texts and thresholds are set on the builder, and
 * then appLaunched or forceLaunched shows the dialog. A rating at or above numberOfStars opens the
 * store. A lower one opens FeedbackDialog only when an email is set, and its email button opens
 * the chooser. The nested listeners read the builder's fields when they are clicked, not when the
 * dialog is built.
 */
package com.renreto.apprater;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renreto.apprater.utils.Const;

import java.util.concurrent.TimeUnit;

public class MyAppRater {
    private static final String TAG = MyAppRater.class.getCanonicalName();

    public static void openEmailApp(final Context context, String email) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND, Uri.fromParts(
                "mailto", email, null));
        // The address is given both as the mailto part and in EXTRA_EMAIL, and the chooser is
        // created with a null title.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        context.startActivity(Intent.createChooser(emailIntent, null));
    }

    public static void openPlayStore(final Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        context.startActivity(intent);
    }

    public static class StarBuilder {
        private Context context;
        private String packageName;
        private boolean showStars = true;
        protected String title;
        protected String message;
        protected int timesToLaunch;
        protected int daysToWait;
        protected TimeUnit timeUnit;
        protected long timeToWait;
        protected int timesToLaunchInterval = 1;

        protected boolean cancelable = true;

        protected String rateButtonText;
        private String email;
        protected String notNowButtonText;
        protected String neverButtonText;
        /**
         * This stays 0 unless showDefault or minimumNumberOfStars sets it. With 0, every rating
         * that reaches the listener is above zero and so opens the store.
         */
        private int numberOfStars;
        private String lcTitle;
        private String lcMessage;
        private String lcEmailButton;
        private String lcCancelButton;


        public StarBuilder(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        /**
         * This overwrites every text and threshold except the email, so call it before the other
         * setters. For example, message("x") followed by showDefault() loses "x".
         */
        public StarBuilder showDefault() {
            this.title = context.getString(R.string.star_title);
            this.message = context.getString(R.string.star_message);
            this.rateButtonText = context.getString(R.string.star_rate_button_text);
            this.notNowButtonText = context.getString(R.string.star_not_now_button_text);
            this.neverButtonText = context.getString(R.string.star_never_button_text);
            // With this value, 3.0 stars or more opens the store, while 2.5 goes to the feedback
            // path.
            this.numberOfStars = 3;
            this.lcTitle = context.getString(R.string.star_title_improve_app);
            this.lcMessage = context.getString(R.string.star_message_improve_app);
            this.lcEmailButton = context.getString(R.string.star_mail_improve_app);
            this.lcCancelButton = context.getString(R.string.star_cancel_improve_app);
            this.timesToLaunchInterval = 2;
            this.timeToWait = 3;
            this.timeUnit = Const.DEFAULT_TIME_UNIT;
            this.timesToLaunch = 5;

            return this;
        }

        public StarBuilder minimumNumberOfStars(int n) {
            this.numberOfStars = n;
            return this;
        }

        public StarBuilder setCancelable(boolean cancellable) {
            this.cancelable = cancellable;
            return this;
        }

        public StarBuilder email(String email) {
            this.email = email;
            return this;
        }

        public StarBuilder lowRateTitle(String title) {
            this.lcTitle = title;
            return this;
        }

        public StarBuilder lowRateMessage(String message) {
            this.lcMessage = message;
            return this;
        }

        public StarBuilder lowRateEmailButton(String text) {
            this.lcEmailButton = text;
            return this;
        }

        public StarBuilder lowRateDismissButton(String text) {
            this.lcCancelButton = text;
            return this;
        }

        public StarBuilder message(String text) {
            this.message = text;
            return this;
        }

        /**
         * Returns whether the dialog was shown. refreshConditions runs on every path after the
         * check, so each check sees the state from before this launch is counted.
         */
        public boolean appLaunched(boolean shouldShowRateDialog) {
            ConditionManager preferenceHelper = new ConditionManager(context);
            // When the flag is false, short-circuiting skips this check. When it is true, the
            // looser arguments (0, timeUnit, 0, 0, 1) are tried before the configured thresholds.
            if (shouldShowRateDialog && preferenceHelper.conditionsFulfilled(0, timeUnit, 0, 0, 1)) {
                showAppRaterDialog();
                // show() does not block, so the refresh runs while the dialog is already visible.
                preferenceHelper.refreshConditions();
                return true;
            } else if (preferenceHelper.conditionsFulfilled(daysToWait, timeUnit, timeToWait
                    , timesToLaunch, timesToLaunchInterval)) {
                showAppRaterDialog();
                preferenceHelper.refreshConditions();
                return true;
            } else {
                preferenceHelper.refreshConditions();
                return false;

            }
        }

        private void showAppRaterDialog() {
            CustomStarDialog customStarDialog = new CustomStarDialog(context, title, message, rateButtonText,  neverButtonText, notNowButtonText, new CustomStarDialog.ConfirmListener() {
                @Override
                public void onConfirm(float rating) {
                    ConditionManager preferences = new ConditionManager(context);
                    // This is called for every confirmed rating before the branch, so both a high
                    // and a low rating reach it.
                    preferences.dontShowDialogAgain();
                    if (rating >= numberOfStars) {
                        MyAppRater.openPlayStore(context, packageName);
                    } else {
                        // With no email, a low rating just ends with the star dialog closed.
                        if (email != null) {
                            FeedbackDialog feedbackDialog = new FeedbackDialog(context,
                                    lcTitle, lcMessage, lcCancelButton, lcEmailButton, new CustomStarDialog.ConfirmListener() {
                                @Override
                                public void onConfirm(float rating) {
                                    openEmailApp(context, email);
                                }
                            });
                            // Both dialogs share the single cancelable flag.
                            feedbackDialog.setCancelable(cancelable);
                            feedbackDialog.show();
                        }
                    }
                }
            });

            customStarDialog.setCancelable(cancelable);
            customStarDialog.show();
        }

        /**
         * Skips every condition check but still refreshes the conditions, and always returns true.
         */
        public boolean forceLaunched() {
            showAppRaterDialog();
            ConditionManager preferenceHelper = new ConditionManager(context);
            preferenceHelper.refreshConditions();
            return true;
        }
    }
}
