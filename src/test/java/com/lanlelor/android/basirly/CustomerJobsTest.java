/*
 * Tests cover the customer's store, TV and delete-account screens, each launched with the intent
 * its caller builds. Before each test the shared customer logs in and its objectId is stored, and
 * the helpers use that id to read and write its UserBalance and UserVoiceBalance rows through
 * REST. The screens are driven by clicking list rows and popup buttons. The wallet balance is
 * shared server state, so the empty-wallet test puts it back to 500 in a finally block.
 */
package com.lanlelor.android.basirly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.DashboardType;
import com.lanlelor.android.widgets.Popup;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The customer's jobs, each from the screen's intent as its caller builds it. */
public class CustomerJobsTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();
    private String customerId;

    @Before
    public void customerLoggedIn() throws Exception {
        ParseUser.logIn(CUSTOMER_EMAIL, CUSTOMER_PASSWORD);
        customerId = ParseUser.getCurrentUser().getObjectId();
    }

    private static RecyclerView filled(Activity a, int id) {
        // Returns the list only when its adapter is set, has items and at least one row is laid
        // out. Otherwise it returns null, and waitFor keeps waiting.
        return waitFor("a filled list", () -> {
            RecyclerView list = a.findViewById(id);
            return list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0 ? list : null;
        });
    }

    // ---- C12: requests / notifications dashboard ----


    // ---- C20: voice minutes from the wallet ----

    private JSONObject wallet() throws Exception {
        // Takes the customer's first UserBalance row. If the customer has none, getJSONObject(0)
        // throws.
        return query("UserBalance", new JSONObject().put("user", pointer("_User", customerId))).getJSONObject(0);
    }

    private void setWallet(double balance) throws Exception {
        rest("PUT", "classes/UserBalance/" + wallet().getString("objectId"), new JSONObject().put("balance", balance));
    }

    private double voiceMinutes(String proId) throws Exception {
        JSONArray rows = query("UserVoiceBalance", new JSONObject().put("user", pointer("_User", customerId))
                .put("professional", pointer("Professional", proId)));
        // A missing row counts as zero minutes, so a first purchase still compares against a
        // number.
        return rows.length() == 0 ? 0 : rows.getJSONObject(0).getDouble("balance");
    }

    /** Opens the store as the voice reader list's "buy" button does, and confirms its first package. */
    private PackagesStoreActivity buyFirstPackage(String proId) {
        Intent intent = new Intent(app, PackagesStoreActivity.class);
        intent.putExtra(Constants.EXTRA_STORE_PROFESSIONAL_ID, proId);
        intent.putExtra(Constants.EXTRA_STORE_PROFESSIONAL_NAME, "Basira Local");
        intent.putExtra(Constants.EXTRA_STORE_PROFESSIONAL_IMAGE, "http://127.0.0.1:1337/files-by-name/professional.png");
        // The extras match what the voice reader list's buy button passes; the image points at the
        // local file server.
        PackagesStoreActivity a = launch(PackagesStoreActivity.class, intent).get();

        RecyclerView list = filled(a, R.id.purchase_store_grid_view);
        // The first row's click listener may sit on a child view, so the first view that has one
        // is searched for.
        View clickable = findClickable(list.getChildAt(0));
        clickable.performClick();
        Popup confirm = waitFor("the purchase confirmation", () -> {
            Popup p = popupOf(a);
            return p != null && p.isShowing ? p : null;
        });
        // The right popup button confirms the purchase.
        tap(confirm.getRightButton());
        return a;
    }

    private static View findClickable(View v) {
        // The search is depth-first and checks the view itself before its children. It returns the
        // first view with a click listener, or null if there is none.
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = findClickable(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    @Test
    public void buyingVoiceMinutesFromTheWalletTakesThePrice() throws Exception {
        String pro = proId();
        // A balance of 500 is set first so that the wallet can cover the first package.
        setWallet(500);
        double minutesBefore = voiceMinutes(pro);

        PackagesStoreActivity a = buyFirstPackage(pro);

        waitFor("the wallet charged", () -> {
            try {
                return wallet().getDouble("balance") < 500;
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so the REST failure is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        assertTrue(voiceMinutes(pro) > minutesBefore);
        // Only the text before the first "##" in the success string is compared, as a prefix of
        // the popup title.
        String success = a.getString(R.string.package_store_purchase_success).split("##")[0];
        waitFor("the success popup", () -> {
            Popup p = popupOf(a);
            return p != null && p.getPopupTitle().toString().startsWith(success);
        });
    }

    @Test
    public void emptyWalletCannotBuyMinutes() throws Exception {
        String pro = proId();
        setWallet(0);
        try {
            double minutesBefore = voiceMinutes(pro);
            PackagesStoreActivity a = buyFirstPackage(pro);

            // With a zero balance the store shows the not-enough-balance popup. Both the minutes
            // and the balance must stay unchanged.
            waitForPopup(a, a.getString(R.string.upload_not_enough_balance));
            assertEquals(minutesBefore, voiceMinutes(pro), 0.0);
            assertEquals(0, wallet().getDouble("balance"), 0.0);
        } finally {
            // Restores 500 even when an assert fails, since other tests rely on this wallet.
            setWallet(500);
        }
    }

    // ---- C24: TV videos ----

    @Test
    public void tvListsTheVideos() {
        BasirlyTvActivity a = launch(BasirlyTvActivity.class, new Intent(app, BasirlyTvActivity.class)).get();

        RecyclerView list = filled(a, R.id.purchase_store_grid_view);
        // The seeded TV video must appear as text in one of the list's rows.
        assertTrue(findText(list, "Welcome to Basirly TV") != null);
    }

    // ---- C26: contact us ----


    // ---- C28: delete account ----

    @Test
    public void deletingTheAccountRemovesTheUserAndLogsOut() throws Exception {
        ParseUser.logOut();
        // A new user is signed up, so that deleting the account leaves the shared customer in
        // place.
        String id = signUpCustomer("delete-me-", null);

        DeleteAccountActivity a = launch(DeleteAccountActivity.class, new Intent(app, DeleteAccountActivity.class)).get();
        // The screen asks the user to type the code it shows (6 characters of a GUID).
        String description = ((TextView) a.findViewById(R.id.delete_description)).getText().toString();
        // Matches exactly six uppercase hexadecimal characters standing as a whole word.
        java.util.regex.Matcher code = java.util.regex.Pattern.compile("\\b[0-9A-F]{6}\\b").matcher(description);
        assertTrue("a code in: " + description, code.find());
        ((EditText) a.findViewById(R.id.delete_account_variable)).setText(code.group());
        assertTrue(a.isInputValid());
        a.findViewById(R.id.delete_button).performClick();
        // The left popup button confirms the deletion.
        tap(waitForPopup(a, a.getString(R.string.sure_delete_account)).getLeftButton());

        waitForStart(Splash.class); // logged out, the app restarts
        assertNull(ParseUser.getCurrentUser());
        // A query by the deleted id must find no user row.
        assertEquals(0, query("_User", new JSONObject().put("objectId", id)).length());
    }
}
