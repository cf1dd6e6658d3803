/*
 * Shows the about screen. One text view is filled from three localized strings, with the app
 * version and the current year put in as localized digits. The terms text is turned into a
 * tappable link, and touching the contact view opens the contact screen with the signed-in user's
 * id.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.MyUtility;
import com.parse.ParseUser;

import java.util.Calendar;

public class AboutUsActivity extends GeneralActivity{

    private TextView contactUsLink;
    private TextView aboutUsText;
    private TextView termsOfUseText;

    /**
     * Wraps the localized label in an anchor to the terms URL. The LinkMovementMethod set first is
     * what lets taps on the parsed link open it.
     */
    private void setupTermsLink() {
        termsOfUseText.setMovementMethod(LinkMovementMethod.getInstance());
        termsOfUseText.setText(Html.fromHtml(" <a href='"+ DefaultConfig.TERMS_OF_USE_URL +"'>"+getString(R.string.about_us_terms)+"</a>"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        setupBackButton();

        aboutUsText = (TextView)findViewById(R.id.about_us_text);
        contactUsLink = (TextView)findViewById(R.id.about_us_contact_us);
        termsOfUseText = (TextView)findViewById(R.id.about_us_terms_of_use_text);

        contactUsLink.setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View view) {
                super.viewIsClicked(view);

                Intent i = new Intent(AboutUsActivity.this, ContactUsActivity.class);
                // Requires a signed-in Parse user, because the contact screen receives that user's
                // object id.
                i.putExtra(Constants.USER_ID,ParseUser.getCurrentUser().getObjectId());

                startActivity(i);
            }
        });

        // Builds three lines. The first has #version# replaced by the localized version name, the
        // second has #year# replaced by the localized current calendar year, and the third is used
        // as is.
        aboutUsText.setText(getString(R.string.about_us_text_1).replace("#version#", MyUtility.localizeDigits(MyUtility.getVersionNameOf(AboutUsActivity.this))) + "\n" + getString(R.string.about_us_text_2).replace("#year#", MyUtility.localizeDigits(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)))) + "\n" + getString(R.string.about_us_text_3));

        setupTermsLink();
    }
}
