/*
 * Shows the language chooser: it builds a LanguageSelectionLayout in code, adds it to the root
 * LinearLayout at full width and content height, and then gives it this activity.
 */
package com.obtavan.bloodfriends.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.view.LanguageSelectionLayout;

public class LanguageSelectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_selection);
        LinearLayout rootLayout = findViewById(R.id.rootLayout);
        LanguageSelectionLayout languageSelectionLayout = new LanguageSelectionLayout(this);
        rootLayout.addView(languageSelectionLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The layout gets its activity only after it has been added to the root view.
        languageSelectionLayout.setActivity(this);
    }
}
