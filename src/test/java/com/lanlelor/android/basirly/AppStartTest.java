package com.lanlelor.android.basirly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.NetworkChangeReceiver;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Job A1: the app's start (MyUtility) and the Splash's routing. */
public class AppStartTest extends AppTestBase {

    private static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }

    /** A first start: MyUtility.onCreate runs to its end, the Splash offers the languages once
     *  ParseConfig is in, and a chosen language leads a new user to the phone signup. */
    @Test
    public void newUserChoosesLanguageThenReachesPhoneSignup() {
        boolean receiverRegistered = false;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.getBroadcastReceiver() instanceof NetworkChangeReceiver) receiverRegistered = true;
        assertTrue("MyUtility.onCreate ran to its last step", receiverRegistered);
        assertEquals(env("BASIRLY_API_URL"), MyUtility.getApiUrl());

        Splash splash = launch(Splash.class, launcherIntent()).get();
        View english = waitFor("the English choice", () -> {
            ViewGroup choices = splash.findViewById(R.id.splash_initial_choice_layout);
            for (int i = 0; i < choices.getChildCount(); i++) {
                View choice = choices.getChildAt(i);
                if (choice.getVisibility() == View.VISIBLE && findText(choice, MpLanguages.English.getName()) != null)
                    return choice;
            }
            return null;
        });
        tap(english);

        waitForStart(PhoneSignupActivity.class);
        assertTrue(MyUtility.getImmortalBoolean(Constants.LanguageSelected));
    }

    /** A returning, verified customer goes straight to the home screen. */
    @Test
    public void loggedInCustomerStartsAtHome() throws Exception {
        MyUtility.putImmortalBoolean(Constants.LanguageSelected, true);
        ParseUser.logIn(CUSTOMER_EMAIL, CUSTOMER_PASSWORD);

        launch(Splash.class, launcherIntent());

        waitForStart(NewHomePageActivity.class);
    }

    /** A professional's session in the customer app: the update dialog, and OK logs out. */
}
