/*
 * Lets the user pick the app language and applies it. The view inflates a spinner and a submit
 * button, and fills the spinner with English and Hindi only when the device offers a locale in
 * that language. On submit it stores the choice in the "lang" preferences, applies it through
 * Util.changeLanguageSettings and starts an activity. The host should call setActivity and
 * setDialog before submit: without them MainActivity is never restarted, no transition runs and no
 * dialog is dismissed, and LoginActivity is simply started.
 */
package com.obtavan.bloodfriends.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.activity.LoginActivity;
import com.obtavan.bloodfriends.activity.MainActivity;
import com.obtavan.bloodfriends.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageSelectionLayout extends LinearLayout {
    Spinner spinner;
    private Activity activity;
    private AlertDialog dialog;

    public LanguageSelectionLayout(Context context) {
        super(context);
        init();
    }

    public LanguageSelectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.lang_selection_layout, this);
        spinner = findViewById(R.id.lang);
        Locale[] currentLocales = Locale.getAvailableLocales();
        List<Lang> list = new ArrayList<>();
        // An entry is added only when some available locale has that language code, so the spinner
        // may hold one entry, both or none.
        if (isSupported(currentLocales, "en"))
            list.add(new Lang("en", "English"));
        if (isSupported(currentLocales, "hi"))
            list.add(new Lang("hi", "हिंदी"));
        ArrayAdapter<Lang> adapter = new ArrayAdapter<Lang>(getContext(), android.R.layout.simple_spinner_dropdown_item, list.toArray(new Lang[list.size()]));
        spinner.setAdapter(adapter);
        findViewById(R.id.submit).setOnClickListener(this::onSelected);
    }

    /**
     * Only the language part of each locale is compared, so a locale such as en_US matches "en".
     */
    private boolean isSupported(Locale[] currentLocales, String locale) {
        for (int x = 0; x < currentLocales.length; x++) {
            String language = currentLocales[x].getLanguage();
            if (language.equals(locale))
                return true;
        }
        return false;
    }

    /**
     * The preferences are written before any activity starts, so the next activity can read the
     * stored code and the "langselected" flag.
     */
    public void onSelected(View view) {
        Lang lang = (Lang) spinner.getSelectedItem();
        getContext().getSharedPreferences("lang", Context.MODE_PRIVATE).edit()
                .putBoolean("langselected", true)
                .putString("lang", lang.locale)
                .apply();
        Util.changeLanguageSettings(getContext(), new Locale(lang.locale));
        // A MainActivity host is finished and relaunched so its screens are rebuilt in the new
        // language; any other or missing host leads to LoginActivity instead.
        if (activity != null && activity instanceof MainActivity) {
            activity.finish();
            getContext().startActivity(new Intent(getContext(), MainActivity.class));
        } else {
            getContext().startActivity(new Intent(getContext(), LoginActivity.class));
        }
        // The slide transition is applied only for a host that is set and is not MainActivity,
        // which matches the LoginActivity branch.
        if (activity != null && !(activity instanceof MainActivity)) {
            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        // The reference is cleared after dismissing, so a later call does not touch the same
        // dialog again.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * ArrayAdapter shows each item through toString, so the spinner displays the native name while
     * the locale code is what gets stored.
     */
    class Lang {
        String locale;
        String name;

        public Lang(String locale, String name) {
            this.locale = locale;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
