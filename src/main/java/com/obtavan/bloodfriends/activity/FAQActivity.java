/*
 * Shows the blood-donation FAQ as HTML-formatted text in a single TextView, in a full-screen
 * window under an action bar with a back arrow. The text shown comes from the R.string.faq_msg
 * resource, parsed with Html.fromHtml into styled text. Both the action-bar up arrow and the
 * system back key end in onBackPressed, so leaving the screen always plays the same fade
 * transition. The only state is what onCreate sets up.
 */
package com.obtavan.bloodfriends.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obtavan.bloodfriends.R;

public class FAQActivity extends AppCompatActivity {

    String data = "<h2  align=\"center\"> FAQ’s BLOOD FRIENDS</h2> " +
            "<br />" +
            " " +
            "<h4>1. How much blood do they take?</h4> " +
            "After your donation." +
            " Most people feel fine after donating blood. A unit of blood (500 ml) is a little more than a pint, and the average adult body contains 10 to 12 pints of blood. Your body makes new blood constantly, and the fluid you give will be replaced within hour. " +
            "<br /> " +
            "<h4>2. What should you do after donating blood?</h4> " +
            "Maintain a healthy iron level in your diet by eating iron rich foods, such as red meat, fish, poultry, beans, spinach, iron-fortified cereals and raisins. Get a good night's sleep. Drink an extra 16 oz. of water or nonalcoholic fluids before the donation. Eat a healthy meal before your donation. " +
            "<br /> " +
            "<h4>3. Can you donate blood if you have g6pd?</h4> " +
            "People with Glucose-6-Phosphate Dehydrogenate Deficiency (G6PD) can make blood donations. However, we would usually advise these donors to donate plasma or platelets instead of whole blood. This is because G6PD affects the body's red blood cells, making them more vulnerable to bio-chemical stress. " +
            "<br /> " +
            "<h4>4. Can you give blood if you have a cold?</h4> " +
            "Cold symptoms may be similar, but colds are less likely to cause fever or headaches. You can't donate blood if you have a fever, a productive cough, if you do not feel well, or if you are taking antibiotics to treat a sinus, throat, or lung infection. " +
            "<br /> " +
            "<h4>5. How long does a blood donation take?</h4> " +
            "The entire process takes about one hour and 15 minutes; the actual donation of a pint of whole blood unit takes eight to 10 minutes. However, the time varies slightly with each person depending on several factors including the donor’s health history and attendance at the blood drive. " +
            "<br /> " +
            "<h4>6. How long will it take to replenish the pint of blood I donate?</h4> " +
            "The plasma from your donation is replaced within about 24 hours. Red cells need about four to six weeks for complete replacement. That’s why at least eight weeks are required between whole blood donations. " +
            "<br /> " +
            "<h4>7. Who can donate blood?</h4> " +
            "In most states, donors must be age 17 or older. Some states allow donation by 16-year-olds with a signed parental consent form. Donors must weigh at least 110 pounds and be in good health. Additional eligibility criteria apply " +
            "<br /> " +
            "<h4>8. Can I get HIV from donating blood?</h4> " +
            "No. Sterile procedures and disposable equipment are used in all donor centers. We use a needle only once and then dispose of it. You cannot contract HIV or other viral disease by donating blood. " +
            "<br /> " +
            "<h4>9. If my blood tests HIV-positive, will I be informed about the result?</h4> " +
            "Yes. Donors who are confirmed positive for any infectious disease are notified and have the opportunity to receive counseling with a specially trained, professional counselor. " +
            "<br /> " +
            "<h4>10- Why are there often blood shortages?</h4> " +
            "Most blood centers strive to maintain an optimum inventory level of a three-day supply. Due to unpredictable demands from trauma incidents the inventory fluctuates hourly. When the blood supply drops below a three-day level, blood centers begin alerting local donors to increase the inventory to a safe operating level. " +
            "<br /> " +
            "<h4>11- Are the health history questions necessary every time I donate?</h4> " +
            "To ensure the safest possible blood supply, all donors must be asked all the screening questions at each donation. The FDA requires that all blood centers conform to this practice.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById below, or the lookup for R.id.text returns
        // null.
        setContentView(R.layout.activity_faq);
        // Hides the status bar for this window; the action bar set up below stays visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The result is used without a null check, so this activity's theme must supply a support
        // action bar or the next line throws.
        ActionBar actionBar = getSupportActionBar();
        // Replaces the default up arrow with a white one; it only appears once
        // setDisplayHomeAsUpEnabled(true) is called next.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Uses a string resource so the title follows the device language.
        setTitle(getString(R.string.faq));
        TextView text = findViewById(R.id.text);
        // Html.fromHtml(String) is deprecated from API 24 (N), and the two-argument form exists
        // only from N, so the call is chosen by the running SDK level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            text.setText(Html.fromHtml(getString(R.string.faq_msg)));
        } else {
            // FROM_HTML_MODE_COMPACT separates block elements such as headings with a single line
            // break, giving tighter spacing than the legacy mode.
            text.setText(Html.fromHtml(getString(R.string.faq_msg), Html.FROM_HTML_MODE_COMPACT));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // android.R.id.home is the id the framework gives the up arrow; sending it to
        // onBackPressed makes the up arrow behave exactly like the back key, fade included.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        // Any other menu item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This must run right after super.onBackPressed() finishes the activity; it replaces the
        // default exit animation with the alpha_in and alpha_out fades.
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }
}
