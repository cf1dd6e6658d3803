/*
 * Tests drive the customer's screens end to end against a live backend. Each test logs in or signs
 * up a user, seeds server rows through REST helpers, launches an activity, taps views, and then
 * checks the next started intent, a popup or the server's state. The helpers share static state
 * with the app: the home grid adapter's items, DashboardRecyclerViewAdapter.visibleItems and
 * DashboardFilterPreserver. For that reason dashboard() clears the preserved filter before it
 * launches, and the filter test clears it again when it ends.
 */
package com.lanlelor.android.basirly;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.net.*;
import android.os.*;
import androidx.arch.core.executor.*;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.lanlelor.android.adapters.*;
import com.lanlelor.android.gallery.*;
import com.lanlelor.android.model.*;
import com.lanlelor.android.raw.*;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.utils.MyUtility;
import com.parse.ParseUser;
import java.io.*;
import java.util.*;
import org.json.*;
import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** The customer's home, dashboard, settings, language, contact us, delete account. */
public class CustomerJobsAreaTest extends AppTestBase {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void online() {
		// Runs before every test. It gives the active network the internet capability, so that
		// screens which check connectivity take their online path instead of refusing to load.
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(),
				shadowOf(ShadowNetworkCapabilities.newInstance()).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
	}

	/** A fresh customer, logged in. */
	private static String freshUser() throws Exception {
		// The username carries System.nanoTime(), so repeated runs against the same server never
		// collide with an account left by an earlier run. A successful signUp leaves this user as
		// the current user.
		ParseUser user = new ParseUser();
		user.setUsername("area-" + System.nanoTime() + "@basirly.local");
		user.setPassword("Area12345!");
		user.signUp();
		return user.getObjectId();
	}

	private static void tapItem(NewHomePageActivity a, UploadEnum item) {
		RecyclerView grid = a.findViewById(R.id.home_page_recycler_view);
		// indexOf returns -1 when the enum is not in the adapter's list, so the assert fails with
		// the item's name instead of scrolling to an invalid position.
		int i = ((HomePageRecyclerViewAdapter) grid.getAdapter()).items.indexOf(item);
		assertTrue(item + " in the grid", i >= 0);
		// Scrolling first makes the row get laid out. findViewHolderForAdapterPosition returns
		// null until it is, which is why the holder is waited for.
		grid.scrollToPosition(i);
		tap(waitFor("row " + i, () -> (HomePageViewHolder) grid.findViewHolderForAdapterPosition(i)).iconImage);
	}

	private static void configLoaded() {
		// Both the request-type flag and a non-empty language list must have arrived from the
		// remote config, because later steps read them through static DefaultConfig fields.
		waitFor("the remote config", () -> DefaultConfig.requestType16 && DefaultConfig.availableLanguages.length() > 0);
	}

	@Test
	public void homeGridOpensEachCategoryScreen() throws Exception {
		ParseUser.logIn(CUSTOMER_EMAIL, CUSTOMER_PASSWORD);
		// The language is saved before the config loads and the home page launches, so the grid is
		// built for Arabic.
		MyUtility.saveLanguage(String.valueOf(MpLanguages.Arabic.getId()), app);
		configLoaded();
		NewHomePageActivity a = launch(NewHomePageActivity.class, new Intent(app, NewHomePageActivity.class)).get();
		waitFor("the grid", () -> ((RecyclerView) a.findViewById(R.id.home_page_recycler_view)).getChildCount() > 0);
		// Discards every start queued while the home page came up, so each later waitForStart sees
		// only the start caused by its own tap.
		while (nextStarted() != null) { }

		tapItem(a, UploadEnum.BasirlyTv);
		waitForStart(BasirlyTvActivity.class);
		Object[][] items = {{UploadEnum.VideoCall, SelectVideoCallBassaraActivity.class},
				{UploadEnum.VoiceCall, SelectVoiceCallBassaraActivity.class}, {UploadEnum.CoffeeReading, UploadActivity.class}};
		// Each tapped service must start its listed screen and pass the same UploadEnum back under
		// EXTRA_UPLOAD_ENUM.
		for (Object[] item : items) {
			tapItem(a, (UploadEnum) item[0]);
			assertEquals(item[0], waitForStart((Class<? extends Activity>) item[1]).getSerializableExtra(Constants.EXTRA_UPLOAD_ENUM));
		}

		// An Arabic-only service, asked for in English: coming soon.
		MyUtility.saveLanguage(String.valueOf(MpLanguages.English.getId()), app);
		tapItem(a, UploadEnum.Candle);
		waitForPopup(a, a.getString(R.string.coming_soon));
		// The coming-soon path must only show the popup; any queued start here would mean the
		// screen opened anyway.
		assertNull(nextStarted());

		tap(a.findViewById(R.id.home_page_dashboard));
		// The dashboard opened from home is always the normal-user kind.
		assertEquals(DashboardType.NORMAL_USER, waitForStart(DashboardActivity.class).getSerializableExtra(Constants.DASHBOARD_TYPE));
		tap(a.findViewById(R.id.home_page_settings));
		waitForStart(SettingsActivity.class);
	}

	private static void notice(String user, String title, String level, String lang, JSONObject pro) throws Exception {
		// The ACL grants read to the target user alone. putOpt skips a null professional, so a
		// notice can be posted without a professional pointer.
		rest("POST", "classes/UserNotification", new JSONObject().put("user", pointer("_User", user)).put("type", "GeneralMessage")
				.put("messageLevel", level).put("title", title).put("language", lang).putOpt("professional", pro)
				.put("ACL", new JSONObject().put(user, new JSONObject().put("read", true))));
	}

	/** As on a device, the first frame (the menu) comes before the server's answer. */
	private DashboardActivity dashboard() {
		// A filter kept from an earlier test would hide rows and break the title checks.
		DashboardFilterPreserver.INSTANCE.clear();
		// LiveData's postValue reaches the main thread through ArchTaskExecutor.postToMainThread.
		// This delegate delays each such post by 100 ms.
		ArchTaskExecutor.getInstance().setDelegate(new DefaultTaskExecutor() {
			public void postToMainThread(Runnable r) { new Handler(Looper.getMainLooper()).postDelayed(r, 100); }
		});
		DashboardActivity a = launch(DashboardActivity.class, new Intent(app, DashboardActivity.class)
				.putExtra(Constants.DASHBOARD_TYPE, DashboardType.NORMAL_USER)).get();
		waitFor("the list", () -> ((RecyclerView) a.findViewById(R.id.dashboard_list_view)).getAdapter() != null);
		// Restores the default executor once the adapter exists. Otherwise every later LiveData
		// post in this and later tests would stay delayed.
		ArchTaskExecutor.getInstance().setDelegate(null);
		return a;
	}

	private static List<String> titles() {
		List<String> t = new ArrayList<>();
		// Footer rows carry no notification and are skipped. Every item is cast, so an item of any
		// other type would throw ClassCastException.
		for (Object o : DashboardRecyclerViewAdapter.visibleItems)
			if (!((UserNotificationAdapterObject) o).isFooter) t.add(((UserNotificationAdapterObject) o).notification.getString("title"));
		return t;
	}

	private static void search(DashboardActivity a, String text) {
		// With submit false, setQuery only fills in the text. The search action fired on the inner
		// edit field is what submits the query.
		a.getSearchView().setQuery(text, false);
		((EditText) a.getSearchView().findViewById(R.id.search_src_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle(200);
	}

	@Test
	public void dashboardListsSearchesFiltersAndOpensANotification() throws Exception {
		String id = freshUser();
		JSONObject pro = pointer("Professional", query("Professional", new JSONObject().put("name", "Basira Local")).getJSONObject(0).getString("objectId"));
		// Two notices to the same user differ only in language; the en one is expected to show and
		// the ar one to stay hidden.
		notice(id, "Welcome", "green", "en", pro);
		notice(id, "Marhaba", "green", "ar", pro);
		DashboardActivity a = dashboard();
		List<String> welcome = List.of("Welcome");   // in the user's language only
		waitFor("the notification", () -> titles().equals(welcome));

		// The query matches the professional attached to the notice, not its title.
		search(a, "basira");   // the professional's name
		assertEquals(welcome, titles());
		search(a, "no-such-reader");
		assertTrue(titles().isEmpty());
		// Clearing the query brings back the full list before the row is clicked.
		search(a, "");

		RecyclerView list = a.findViewById(R.id.dashboard_list_view);
		ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));   // rows drop double clicks
		// The row at position 0 must be bound before it can be clicked.
		waitFor("the row", () -> list.findViewHolderForAdapterPosition(0)).itemView.performClick();
		Intent open = waitForStart(GeneralProfNotificationActivity.class);
		// The opened screen receives the whole notification object as a parcelable extra.
		assertEquals("Welcome", ((UserNotificationAdapterObject) open.getParcelableExtra(Constants.NOTIFICATION)).notification.getString("title"));

		// The filter sheet: closed (green) ones off hides it; the badge counts one filter.
		a.findViewById(R.id.action_bar_filter_badge_layout).performClick();
		Dialog sheet = waitFor("the filter sheet", ShadowDialog::getLatestDialog);
		// Turning the closed toggle off hides green notices. Welcome is green, so the list must
		// empty, and the badge then counts that one change as "1".
		waitFor("the toggles", () -> sheet.<View>findViewById(R.id.filter_closed)).performClick();
		sheet.findViewById(R.id.show_results).performClick();
		waitFor("the filtered list", () -> titles().isEmpty());
		assertEquals("1", ((TextView) a.findViewById(R.id.action_bar_filter_badge)).getText().toString());
		// Leaves no filter in the shared preserver for other tests.
		DashboardFilterPreserver.INSTANCE.clear();
	}

	@Test
	public void dashboardPagesInTheOlderNotifications() throws Exception {
		String id = freshUser();
		// The notices are created in order n0 to n104, so n0 is the oldest and n104 the newest.
		for (int i = 0; i < 105; i++) notice(id, "n" + i, "neutral", "en", null);   // each its own createdAt
		DashboardActivity a = dashboard();
		// The first page holds 100 rows, newest first, which puts n104 at index 0.
		waitFor("the first page", () -> titles().size() == 100);
		assertEquals("n104", titles().get(0));
		((RecyclerView) a.findViewById(R.id.dashboard_list_view)).scrollToPosition(99);
		waitFor("the next page", () -> titles().size() == 105);
		// A set of 105 distinct titles shows that no row was loaded twice across the two pages; n0
		// must then come last.
		assertEquals(105, new HashSet<>(titles()).size());
		assertEquals("n0", titles().get(104));
	}

	@Test
	public void settingsRowsOpenTheirScreens() throws Exception {
		ParseUser.logIn(CUSTOMER_EMAIL, CUSTOMER_PASSWORD);
		SettingsActivity a = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class)).get();
		Object[][] rows = {{R.id.settings_edit_profile, EditProfileActivityNew.class}, {R.id.settings_wallet, PurchaseStoreActivity.class},
				{R.id.settings_professionals, BassaratActivity.class}, {R.id.settings_language, LanguageActivity.class}};
		// Each settings row must start the activity paired with it in the table.
		for (Object[] row : rows) {
			tap(a.findViewById((Integer) row[0]));
			waitForStart((Class<? extends Activity>) row[1]);
		}
		tap(a.findViewById(R.id.settings_share));
		// Share is wrapped in a chooser, so the started intent's action is ACTION_CHOOSER, not the
		// share action itself.
		assertEquals(Intent.ACTION_CHOOSER, waitFor("the share sheet", AppTestBase::nextStarted).getAction());

		tap(a.findViewById(R.id.settings_about));
		((AlertDialog) waitFor("the help dialog", ShadowDialog::getLatestDialog)).getListView().performItemClick(null, 0, 0);
		assertEquals(ParseUser.getCurrentUser().getObjectId(), waitForStart(ContactUsActivity.class).getStringExtra(Constants.EXTRA_USER_ID));

		AboutUsActivity about = launch(AboutUsActivity.class, new Intent(app, AboutUsActivity.class)).get();
		// AboutUsActivity is launched directly, and its text must contain the build's version
		// name.
		assertTrue(((TextView) about.findViewById(R.id.about_us_text)).getText().toString().contains(BuildConfig.VERSION_NAME));

		tap(a.findViewById(R.id.settings_logout));
		// The left popup button confirms logout. Splash starts and the current user becomes null.
		tap(waitForPopup(a, a.getString(R.string.sure_want_logout)).getLeftButton());
		waitForStart(Splash.class);
		assertNull(ParseUser.getCurrentUser());
	}

	private static int row(ListView list, MpLanguages language) {
		// Scans the list linearly for the language's display name. It returns -1 when no row
		// matches.
		for (int i = 0; i < list.getCount(); i++) if (language.getName().equals(list.getItemAtPosition(i))) return i;
		return -1;
	}

	/** The one in use only closes; another is saved and restarts the app in it. */
	@Test
	public void languageSwitchSavesItAndRestartsThroughSplash() throws Exception {
		configLoaded();
		String id = freshUser();
		// With this flag set, the screen acts as a change of language rather than a first choice.
		MyUtility.putImmortalBoolean(Constants.LanguageSelected, true);   // chosen at the first start
		LanguageActivity a = launch(LanguageActivity.class, new Intent(app, LanguageActivity.class)).get();
		ListView list = a.findViewById(R.id.language_list);
		int english = row(list, MpLanguages.English);
		assertTrue(list.isItemChecked(english));
		// Clicking the language already in use must only finish the screen; that is checked by
		// isFinishing with no restart.
		list.performItemClick(null, english, 0);
		assertTrue(a.isFinishing());

		list = launch(LanguageActivity.class, new Intent(app, LanguageActivity.class)).get().findViewById(R.id.language_list);
		// Picking French must store its id locally, start Splash, and later update the user's
		// language field on the server to "fr".
		list.performItemClick(null, row(list, MpLanguages.French), 0);
		Intent restart = waitForStart(Splash.class);
		assertEquals(MpLanguages.French.getId(), MyUtility.getCurrentLanguageId());
		waitFor("the language saved", () -> "fr".equals(rest("GET", "users/" + id, null).optString("language")));
		// Replaying the restart intent through Splash must reach the home page, and its
		// configuration must use the French locale.
		launch(Splash.class, restart);
		NewHomePageActivity home = launch(NewHomePageActivity.class, waitForStart(NewHomePageActivity.class)).get();
		assertEquals("fr", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	private static void send(ContactUsActivity a, String name, String email, String text) {
		((EditText) a.findViewById(R.id.contact_us_name)).setText(name);
		((EditText) a.findViewById(R.id.contact_us_email)).setText(email);
		((EditText) a.findViewById(R.id.contact_us_description)).setText(text);
		// All three fields are set before send is tapped, so each call checks the whole form at
		// once.
		tap(a.findViewById(R.id.contact_us_send));
	}

	private static JSONArray contacts() throws Exception {
		// Fetches every contact record as a JSON array from the service named by
		// BASIRLY_SERVICE_URL, so the newest record is the last one.
		return new JSONArray(get(env("BASIRLY_SERVICE_URL") + "api/Contacts"));
	}

	@Test
	public void contactUsUploadsAnAttachmentAndSendsWithTheDelayNotice() throws Exception {
		ParseUser.logIn(CUSTOMER_EMAIL, CUSTOMER_PASSWORD);
		// With the media read permissions already granted, the picker opens the gallery without
		// asking for them first.
		shadowOf((Application) app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
		ContactUsActivity a = launch(ContactUsActivity.class, new Intent(app, ContactUsActivity.class)
				.putExtra(Constants.EXTRA_USER_ID, ParseUser.getCurrentUser().getObjectId())).get();

		tap(a.findViewById(R.id.contact_us_add_media));
		((AlertDialog) waitFor("the picker", ShadowDialog::getLatestDialog)).getListView().performItemClick(null, 0, 0);   // the gallery
		Intent gallery = waitForStart(GalleryActivity.class);
		MediaObject media = new MediaObject();
		// A real 40×30 JPEG is written to the cache so that the upload has a file to read.
		// filePath and path point to the same file.
		media.filePath = media.path = new File(app.getCacheDir(), "contact-photo.jpg").getPath();
		media.extension = "jpg";
		try (FileOutputStream out = new FileOutputStream(media.filePath)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Delivers the selection to the contact screen as if GalleryActivity had returned
		// RESULT_OK.
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(GalleryActivity.EXTRA_SELECTED, new ArrayList<>(List.of(media))));
		ContactUsViewModel vm = new ViewModelProvider(a).get(ContactUsViewModel.class);
		// guidRef is only set once the attachment has been uploaded. The value waited for is kept
		// to match against the record that is sent.
		String guid = waitFor("the upload", () -> vm.getAttachments().getValue().get(0).getGuidRef());
		assertTrue(a.findViewById(R.id.contact_us_send).isEnabled());

		String text = "Attachment " + System.nanoTime(), config = "classes/ConfigExtra/" + query("ConfigExtra", new JSONObject()).getJSONObject(0).getString("objectId");
		// With ContactUsDelay_en on, the success popup adds the delay notice after the success
		// text. The finally block turns the flag off even if the popup never shows, so other tests
		// see the default.
		rest("PUT", config, new JSONObject().put("ContactUsDelay_en", true));
		try {
			send(a, "Local Customer", CUSTOMER_EMAIL, text);
			waitForPopup(a, a.getString(R.string.contact_us_succeeded) + a.getString(R.string.contact_us_delay));
		} finally {
			rest("PUT", config, new JSONObject().put("ContactUsDelay_en", false));
		}
		// The record just sent is the last one returned, and its file list must carry the uploaded
		// attachment's guidRef.
		JSONObject body = contacts().getJSONObject(contacts().length() - 1).getJSONObject("body");
		assertEquals(guid, body.getJSONArray("fileList").getJSONObject(0).getString("guidRef"));
		assertTrue(body.getJSONObject("FeedbackObj").toString().contains(text));
	}

	@Test
	public void contactUsChecksTheFormThenSendsWithoutAttachment() throws Exception {
		ParseUser.logIn(CUSTOMER_EMAIL, CUSTOMER_PASSWORD);
		ContactUsActivity a = launch(ContactUsActivity.class, new Intent(app, ContactUsActivity.class)).get();
		int before = contacts().length();
		String name = "Local Customer", ok = "Hello there";
		// Each row is a form that one check must reject: a short name, an empty email, a malformed
		// email and a short description. Each carries the error string expected for it.
		Object[][] bad = {{"ab", CUSTOMER_EMAIL, ok, R.string.contact_us_invalid_name}, {name, "", ok, R.string.contact_us_enter_email},
				{name, "not-an-email", ok, R.string.contact_us_invalid_email}, {name, CUSTOMER_EMAIL, "hi", R.string.contact_us_invalid_description}};
		for (Object[] b : bad) {
			send(a, (String) b[0], (String) b[1], (String) b[2]);
			waitFor("" + b[3], () -> findText(a.getWindow().getDecorView(), a.getString((Integer) b[3])));
		}
		// An unchanged count shows that no rejected form reached the service.
		assertEquals(before, contacts().length());
		// The nanoTime suffix makes the text unique, so the contains check can only match this
		// send.
		send(a, name, CUSTOMER_EMAIL, ok += System.nanoTime());
		waitForPopup(a, a.getString(R.string.contact_us_succeeded));
		assertTrue(contacts().toString().contains(ok));
	}

	@Test
	public void deleteAccountRefusesAWrongCode() throws Exception {
		ParseUser.logIn(CUSTOMER_EMAIL, CUSTOMER_PASSWORD);
		DeleteAccountActivity a = launch(DeleteAccountActivity.class, new Intent(app, DeleteAccountActivity.class)).get();
		((EditText) a.findViewById(R.id.delete_account_variable)).setText("WRONG1");
		// A code that does not match the one on screen fails validation. The click then shows no
		// confirmation popup, and the user stays logged in.
		assertFalse(a.isInputValid());
		a.findViewById(R.id.delete_button).performClick();
		idle(300);
		assertNull(popupOf(a));
		assertNotNull(ParseUser.getCurrentUser());
	}
}
