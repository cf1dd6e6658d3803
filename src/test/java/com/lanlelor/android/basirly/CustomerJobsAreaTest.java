package com.lanlelor.android.basirly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.adapters.HomePageRecyclerViewAdapter;
import com.lanlelor.android.adapters.HomePageViewHolder;
import com.lanlelor.android.gallery.GalleryActivity;
import com.lanlelor.android.gallery.MediaObject;
import com.lanlelor.android.model.ContactUsViewModel;
import com.lanlelor.android.model.DashboardFilterPreserver;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.DashboardType;
import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.raw.UploadEnum;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.utils.MyUtility;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 11: the customer's home grid, dashboard search/filter/click, settings, language, contact us. */
public class CustomerJobsAreaTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    private static void logInCustomer() throws Exception {
        ParseUser.logIn(CUSTOMER_EMAIL, CUSTOMER_PASSWORD);
    }

    private static String freshUser() throws Exception {
        String name = "area-" + System.nanoTime() + "@basirly.local";
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setEmail(name);
        user.setPassword("Area12345!");
        user.put("language", "en");
        user.signUp();
        return name;
    }

    // ---- C11: home category grid ----

    private static void tapItem(NewHomePageActivity a, UploadEnum item) {
        RecyclerView grid = a.findViewById(R.id.home_page_recycler_view);
        int i = ((HomePageRecyclerViewAdapter) grid.getAdapter()).items.indexOf(item);
        assertTrue(item + " in the grid", i >= 0);
        grid.scrollToPosition(i);
        HomePageViewHolder holder = waitFor("row " + i, () ->
                (HomePageViewHolder) grid.findViewHolderForAdapterPosition(i));
        tap(holder.iconImage);
    }

    /** Splash waits for the remote config the app fetches at start. */
    private static void configLoaded() {
        waitFor("the remote config", () -> DefaultConfig.requestType16 && DefaultConfig.availableLanguages.length() > 0);
    }

    private static NewHomePageActivity home() {
        configLoaded();
        NewHomePageActivity a = launch(NewHomePageActivity.class, new Intent(RuntimeEnvironment.getApplication(), NewHomePageActivity.class)).get();
        waitFor("the grid", () -> {
            RecyclerView grid = a.findViewById(R.id.home_page_recycler_view);
            return grid.getAdapter() != null && grid.getChildCount() > 0;
        });
        while (nextStarted() != null) { }
        return a;
    }

    @Test
    public void homeGridOpensEachCategoryScreen() throws Exception {
        logInCustomer();
        MyUtility.saveLanguage(String.valueOf(MpLanguages.Arabic.getId()), app);
        NewHomePageActivity a = home();

        tapItem(a, UploadEnum.BasirlyTv);
        waitForStart(BasirlyTvActivity.class);
        tapItem(a, UploadEnum.VideoCall);
        assertEquals(UploadEnum.VideoCall, waitForStart(SelectVideoCallBassaraActivity.class).getSerializableExtra(Constants.EXTRA_UPLOAD_ENUM));
        tapItem(a, UploadEnum.VoiceCall);
        assertEquals(UploadEnum.VoiceCall, waitForStart(SelectVoiceCallBassaraActivity.class).getSerializableExtra(Constants.EXTRA_UPLOAD_ENUM));
        tapItem(a, UploadEnum.CoffeeReading);
        assertEquals(UploadEnum.CoffeeReading, waitForStart(UploadActivity.class).getSerializableExtra(Constants.EXTRA_UPLOAD_ENUM));

        // The language changed under the grid: an Arabic-only service is not offered in English.
        MyUtility.saveLanguage(String.valueOf(MpLanguages.English.getId()), app);
        tapItem(a, UploadEnum.Candle);
        waitForPopup(a, a.getString(R.string.coming_soon));
        assertNull(nextStarted());

        tap(a.findViewById(R.id.home_page_dashboard));
        assertEquals(DashboardType.NORMAL_USER, waitForStart(DashboardActivity.class).getSerializableExtra(Constants.DASHBOARD_TYPE));
        tap(a.findViewById(R.id.home_page_settings));
        waitForStart(SettingsActivity.class);
    }

    // ---- C12: dashboard search, filter sheet, click ----


    // ---- C27: settings, about, logout, language ----

    @Test
    public void settingsRowsOpenTheirScreens() throws Exception {
        logInCustomer();
        SettingsActivity a = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class)).get();
        Object[][] rows = {{R.id.settings_edit_profile, EditProfileActivityNew.class}, {R.id.settings_wallet, PurchaseStoreActivity.class},
                {R.id.settings_professionals, BassaratActivity.class}, {R.id.settings_language, LanguageActivity.class}};
        for (Object[] row : rows) {
            tap(a.findViewById((Integer) row[0]));
            waitForStart((Class<? extends Activity>) row[1]);
        }
        tap(a.findViewById(R.id.settings_share));
        Intent share = waitFor("the share sheet", AppTestBase::nextStarted);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        tap(a.findViewById(R.id.settings_about));
        AlertDialog help = (AlertDialog) waitFor("the help dialog", ShadowDialog::getLatestDialog);
        ListView helpList = help.getListView();
        helpList.performItemClick(helpList.getAdapter().getView(0, null, helpList), 0, 0);
        Intent contact = waitForStart(ContactUsActivity.class);
        assertEquals(ParseUser.getCurrentUser().getObjectId(), contact.getStringExtra(Constants.EXTRA_USER_ID));

        AboutUsActivity about = launch(AboutUsActivity.class, new Intent(app, AboutUsActivity.class)).get();
        assertTrue(((TextView) about.findViewById(R.id.about_us_text)).getText().toString().contains(BuildConfig.VERSION_NAME));

        tap(a.findViewById(R.id.settings_logout));
        tap(waitForPopup(a, a.getString(R.string.sure_want_logout)).getLeftButton());
        waitForStart(Splash.class);
        assertNull(ParseUser.getCurrentUser());
    }


    // ---- C28: delete account (the right code: CustomerJobsTest) ----

    @Test
    public void deleteAccountRefusesAWrongCode() throws Exception {
        logInCustomer();
        DeleteAccountActivity a = launch(DeleteAccountActivity.class, new Intent(app, DeleteAccountActivity.class)).get();
        ((EditText) a.findViewById(R.id.delete_account_variable)).setText("WRONG1");
        assertFalse(a.isInputValid());
        a.findViewById(R.id.delete_button).performClick();
        idle(300);
        assertNull(popupOf(a));
        assertNotNull(ParseUser.getCurrentUser());
    }

    // ---- C26: contact us ----

    private static void send(ContactUsActivity a, String name, String email, String text) {
        ((EditText) a.findViewById(R.id.contact_us_name)).setText(name);
        ((EditText) a.findViewById(R.id.contact_us_email)).setText(email);
        ((EditText) a.findViewById(R.id.contact_us_description)).setText(text);
        tap(a.findViewById(R.id.contact_us_send));
    }


}
