/*
 * Collects a support request (name, email, optional phone, description and media attachments),
 * checks it when send is tapped, and posts it as JSON through ServiceManager. When there are no
 * attachments it uses a plain call, and otherwise it uses a call that also carries the files.
 * Launch extras read in onCreate set the origin, subject, category and feedback type, and decide
 * whether a phone number is asked for and whether email is editable. The ContactUsViewModel's
 * attachment list drives the send button: each update re-runs updateSendState, which enables
 * sending only when every kept file has been compressed, uploaded and has passed its checks. A
 * successful send triggers a Parse query for a per-language delay flag and then a success popup
 * whose OK button leaves the screen; a failed send shows an error popup that allows another try.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.dordanor.classes.ContactUsObject;
import com.lanlelor.android.model.ContactUsViewModel;
import com.lanlelor.android.raw.AppSignupEvents;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.database.ConfigExtraKeys;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.service.CallBack;
import com.lanlelor.android.service.ResponseData;
import com.lanlelor.android.service.ServiceManager;
import com.lanlelor.android.utils.AnalyticsUtils;
import com.lanlelor.android.utils.ClientErrorLogUtils;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.utils.RootUtil;
import com.lanlelor.android.widgets.AttachMediaView;
import com.lanlelor.android.widgets.PhoneInputView;
import com.lanlelor.android.widgets.Popup;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import dagger.hilt.android.AndroidEntryPoint;

import emoji4j.EmojiUtils;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@AndroidEntryPoint(GeneralActivity.class)
public class ContactUsActivity extends Hilt_ContactUsActivity {

  private TextView sendButton, nameView, descriptionView, addMediaButton;
  private AttachMediaView attachMediaView;
  /**
   * Phone number passed in by the caller; when non-empty it replaces the typed phone in the
   * message that is sent.
   */
  private String phoneNumber;
  private ViewGroup phoneLayout;
  private PhoneInputView phoneInputView;


  protected View rootView;
  /**
   * Values sent when the launching intent omits origin, subject or category; onCreate overwrites
   * them only with non-null extras.
   */
  private String origin = "UNDEFINED";
  private String subject = "UNDEFINED";
  private String category = "UNDEFINED";
  private int feedbackType = 0;
  private TextView emailView;
  /**
   * Set from extras; initViews can also enable the email field itself for users whose stored email
   * is missing.
   */
  private boolean emailEditable = false;
  private boolean phoneRequired = false;
  private ContactUsViewModel viewModel;
  /**
   * When true, onBackPressed stops after the default back handling instead of restarting the app
   * when this activity is the task root.
   */
  private boolean skipHomeOnBack = false;
  /** Reported in the feedback; the app sells no ad-removal product, so it stays false. */
  private boolean adPurchased = false;

  /**
   * Forwards picker results so AttachMediaView can add the chosen media; attachMediaView must
   * already be bound by initViews.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    attachMediaView.handleActivityResult(requestCode, resultCode, data);
  }

  /**
   * Default back handling runs first; if this screen is its task's root and skipHomeOnBack is
   * false, MyUtility.restartApp is called instead of the task simply ending.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();

    if (skipHomeOnBack) return;

    if (isTaskRoot()) {
      MyUtility.restartApp(this);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Extras are read before super.onCreate and the layout, so phoneRequired and emailEditable are
    // set before initViews uses them. getBoolean and getInt give false and 0 for missing keys.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      if (extras.getString(Constants.CONTACT_US_ORIGIN) != null)
        origin = extras.getString(Constants.CONTACT_US_ORIGIN);
      if (extras.getString(Constants.CONTACT_US_SUBJECT) != null)
        subject = extras.getString(Constants.CONTACT_US_SUBJECT);
      if (extras.getString(Constants.CONTACT_US_CATEGORY) != null)
        category = extras.getString(Constants.CONTACT_US_CATEGORY);
      skipHomeOnBack = extras.getBoolean(Constants.CONTACT_US_SKIP_HOME);
      phoneRequired = extras.getBoolean(Constants.CONTACT_US_PHONE_REQUIRED);
      phoneNumber = extras.getString(Constants.CONTACT_US_PHONE_NUMBER);

      feedbackType = extras.getInt(Constants.CONTACT_US_FEEDBACK_TYPE);
      emailEditable = extras.getBoolean(Constants.CONTACT_US_EMAIL_EDITABLE, false);
    }

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contact_us);

    this.viewModel = new ViewModelProvider(this).get(ContactUsViewModel.class);


    // LiveData passes the current list and each later update to updateSendState while this
    // activity is at least started.
    viewModel.getAttachments().observe(this, this::updateSendState);


    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(getString(R.string.contact_us));
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    initViews();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar up arrow behaves like back, including the restart rule.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Re-applies the chosen app language on every resume.
    MyUtility.applyLocale(MyUtility.getLanguageLocaleValue(MyUtility.getCurrentLanguageId()), this);
  }

  /**
   * Entries marked REMOVE are skipped. Any other entry counts as failed unless both upload and
   * compression report SUCCESS and its file check is neither duration-exceeded nor size-exceeded.
   * Example: two kept files with one still uploading gives false, so the button is disabled and
   * dimmed to 0.3 alpha. An empty list leaves it enabled.
   */
  private void updateSendState(ArrayList<ContactUsViewModel.AttachMediaStatusObject> list) {

    boolean allFilesSucceeded = true;

    for (ContactUsViewModel.AttachMediaStatusObject o : list) {

      if (o.getChangeType() != AttachMediaView.AdapterChangeType.REMOVE) {
        boolean uploadSucceeded = true;
        if (o.uploadStatus() == ContactUsViewModel.OperationStatus.SUCCESS && o.compressionStatus() == ContactUsViewModel.OperationStatus.SUCCESS) {
            uploadSucceeded = o.fileCheckStatus() != ContactUsViewModel.FileCheckStatus.FILE_DURATION_EXCEED && o.fileCheckStatus() != ContactUsViewModel.FileCheckStatus.FILE_SIZE_EXCEED;
        } else
          uploadSucceeded = false;

        allFilesSucceeded = allFilesSucceeded && uploadSucceeded;
      }
    }

    if (allFilesSucceeded) {
      sendButton.setEnabled(true);
      sendButton.setAlpha(1f);
    } else {
      sendButton.setEnabled(false);
      sendButton.setAlpha(.3f);
    }

    // Redraws the attachment list so each item's current status is shown.
    attachMediaView.refreshAdapter();

  }

  /**
   * Blocks repeated send taps; it is set once sendFeedback is called and cleared by the success
   * popup or by closing the error popup.
   */
  private boolean isSending = false;

  /**
   * Builds a ContactUsObject from the form and device details, then adds version, device language
   * and package name before posting it. The loader shown here is dismissed on failure, or after
   * verifySubmission's query returns on success.
   */
  private void sendFeedback() {

    try {
      String accountStatus = "";
      // accountStatus stays empty unless billingUtils and its billing client both exist.
      if (billingUtils != null) {
        if (billingUtils.getBillingClient() != null)
          accountStatus = billingUtils.hasAccount ? "Enabled" : "No Account";
      }

      String adPurchasedString = adPurchased ? "Ad Purchased" : "Ad Not Purchased";
      loader.show();
      String message;


      // The typed phone is prefixed with an HTML line break only when the phone field is shown,
      // using the same condition as initViews.
      message = MyUtility.isBlackListedDevice || phoneRequired ? "Phone number: " + phoneInputView.getInputValue() + "<br/>" + descriptionView.getText().toString() : descriptionView.getText().toString();

      // A caller-supplied phoneNumber takes priority and replaces the whole prefix.
      if (phoneNumber != null && !phoneNumber.isEmpty())
        message = "Phone number: " + phoneNumber + "<br/>" + descriptionView.getText().toString();

      // EmojiUtils.htmlify is applied to the name and the message, but not to the email.
      ContactUsObject obj = new ContactUsObject(this,
              MyUtility.getCurrentLanguageId(), EmojiUtils.htmlify(nameView.getText().toString()), emailView.getText().toString(), EmojiUtils.htmlify(message),
              adPurchasedString, MyUtility.getAvailableMemoryMb(this),
              accountStatus, origin, subject, feedbackType, category, RootUtil.isDeviceRooted());

      JSONObject objectFeedback = obj.getObject();
      // Without loaded configurations, both version fields are sent as "0".
      if (AnalyticsActivity.configurations != null) {
        objectFeedback.put("MajorVersion", AnalyticsActivity.configurations.getMajorVersion());
        objectFeedback.put("MinorVersion", AnalyticsActivity.configurations.getMinorVersion());
      } else {
        objectFeedback.put("MajorVersion", "0");
        objectFeedback.put("MinorVersion", "0");
      }
      objectFeedback.put("DeviceLanguage", Resources.getSystem().getConfiguration().locale.toString());
      // Every ".en" segment is removed from the package name; for example, a.b.en becomes a.b.
      objectFeedback.put("BundleName", getPackageName().replace(".en", ""));


      // A null or empty attachment list uses the plain endpoint. The reply body must equal the
      // JSON string "sent", quotes included, to count as success.
      if (viewModel.getAttachments().getValue() == null || viewModel.getAttachments().getValue().isEmpty()) {
        new ServiceManager(false).sendContactUs(objectFeedback.toString(), new CallBack() {
          @Override
          public void run(Object... objects) {
            if (objects[0] instanceof ResponseData && ((ResponseData) objects[0]).body.equals("\"sent\"")) {

              verifySubmission();
              descriptionView.setText("");
            } else {
                ClientErrorLogUtils.logError("");
              showErrorPopup();
              loader.dismiss();
            }
          }
        });
      } else {
        JSONArray fileArray = new JSONArray();
        // Only entries that are not removed and have a SUCCESS upload status are listed, each as
        // its guidRef and file extension. The feedback object is nested under FeedbackObj next to
        // fileList.
        for (ContactUsViewModel.AttachMediaStatusObject o : viewModel.getAttachments().getValue()) {
          if (o.getChangeType() == AttachMediaView.AdapterChangeType.REMOVE || o.uploadStatus() != ContactUsViewModel.OperationStatus.SUCCESS)
            continue;
          JSONObject fileObject = new JSONObject();
          fileObject.put("guidRef", o.getGuidRef());
          fileObject.put("fileExtension", o.getFileExtension());
          fileArray.put(fileObject);
        }
        JSONObject masterObject = new JSONObject();
        masterObject.put("fileList", fileArray);
        masterObject.put("FeedbackObj", objectFeedback);
        Log.debug("ContactUs", "the contact us is " + masterObject);
        new ServiceManager(false).sendContactUsWithFiles(masterObject.toString(), this::handleSendResult);
      }


    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses the same success test as the plain send. On "sent" the description is cleared and
   * verifySubmission keeps the loader up until its query returns; otherwise an error popup is
   * shown and the loader is dismissed.
   */
  private void handleSendResult(Object[] r) {
    if (r[0] instanceof ResponseData && ((ResponseData) r[0]).body.equals("\"sent\"")) {

      verifySubmission();
      descriptionView.setText("");
    } else {
        ClientErrorLogUtils.logError("");
      showErrorPopup();
      loader.dismiss();
    }
  }

  /**
   * Logs the ContactUs signup event and allows sending again. With shouldAppendDelayedText, the
   * title is the success text followed by the delay text, and the span runs from
   * successString.length() to the end; otherwise only the success text appears. OK leaves the
   * screen through onBackPressed.
   */
  public void showSuccessPopup(boolean shouldAppendDelayedText) {
    AnalyticsUtils.logSignupEvent(AppSignupEvents.ContactUs);
    isSending = false;
    Popup popup = new Popup(this);
    CharSequence popupTitle;
    String successString = getString(R.string.contact_us_succeeded);
    String delayedText = getString(R.string.contact_us_delay);
    String completeText = successString + delayedText;

    if (shouldAppendDelayedText) {
      // the appended delay notice is shown in a different color
      Spannable spannable = new SpannableString(completeText);
      spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.prof_busy_color)), successString.length(), completeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      popupTitle = spannable;
      popup.setPopupTitle(popupTitle);
    } else {
      popup.setPopupTitle(getString(R.string.contact_us_succeeded));
    }
    popup.setRightButtonText(getString(R.string.ok));
    popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
      @Override
      public void viewIsClicked(View v) {
        super.viewIsClicked(v);
        onBackPressed();
        popup.dismiss();
      }
    });
    popup.show();
  }



  /**
   * Reads the first config-extra row in the background and looks up a boolean keyed by
   * CONTACT_US_DELAY, "_" and the current language code. A query error or a missing row means
   * false, and the success popup is shown either way.
   */
  public void verifySubmission() {
    ParseQuery<ParseObject> query = ParseQuery.getQuery(DatabaseTables.CONFIG_EXTRA);
    query.getFirstInBackground(new GetCallback<ParseObject>() {
      @Override
      public void done(ParseObject parseObject, ParseException e) {
        loader.dismiss();
        boolean shouldAppendDelayedText = false;
        if (e == null) {
          if (parseObject != null) {
            shouldAppendDelayedText = parseObject.getBoolean(ConfigExtraKeys.CONTACT_US_DELAY + "_" + MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
          }
        }
        showSuccessPopup(shouldAppendDelayedText);
      }
    });
  }

  /**
   * Binds views and wires listeners; it must run after viewModel is created, because
   * AttachMediaView receives the view model here.
   */
  public void initViews() {
    rootView = findViewById(android.R.id.content);

    attachMediaView = findViewById(R.id.attachment_view);
    attachMediaView.setContactUsViewModel(viewModel);
    attachMediaView.setRoot(rootView);

    phoneLayout = findViewById(R.id.phone_layout);
    phoneInputView = findViewById(R.id.signup_phone_input_view);
    // The phone entry is shown for blacklisted devices or when the caller asked for a phone; the
    // send checks and sendFeedback use the same condition.
    if (MyUtility.isBlackListedDevice || phoneRequired)
      phoneLayout.setVisibility(View.VISIBLE);
    else
      phoneLayout.setVisibility(View.GONE);

    nameView = findViewById(R.id.contact_us_name);
    emailView = findViewById(R.id.contact_us_email);
    if (emailEditable) {
      emailView.setEnabled(true);
    }
    // For a signed-in user with no stored address, email becomes editable. With the feature flag,
    // the account email is checked; otherwise, for social logins, the social email is checked.
    // Other users keep the field's layout state unless emailEditable was set.
    if (ParseUser.getCurrentUser() != null) {
      if (MyUtility.hasFeatureFlag()) {
        if (ParseUser.getCurrentUser().getEmail() == null ||
            ParseUser.getCurrentUser().getEmail().isEmpty()) {
          emailView.setEnabled(true);
        }
      } else if (MyUtility.isSocialLoggedIn()) {
        if (ParseUser.getCurrentUser().getString(User.SOCIAL_EMAIL) != null) {
          if (Objects.requireNonNull(ParseUser.getCurrentUser().getString(User.SOCIAL_EMAIL)).isEmpty()) {
            emailView.setEnabled(true);
          }
        } else
          emailView.setEnabled(true);
      }

    }

    descriptionView = findViewById(R.id.contact_us_description);

    addMediaButton = findViewById(R.id.contact_us_add_media);
    addMediaButton.setOnTouchListener(new DegradeAlphaTouchListener() {

      @Override
      public void viewIsClicked(View v) {
        super.viewIsClicked(v);
        // canAddImages limits how many attachments can be added; at the limit a snackbar explains
        // it instead of opening the picker.
        if (attachMediaView.canAddImages()) {
          attachMediaView.requestPickMedia();
        } else {
          MyUtility.showSnackbar(getString(R.string.max_attachmen_allowed), rootView);
        }
      }
    });

    sendButton = findViewById(R.id.contact_us_send);
    sendButton.setOnTouchListener(new DegradeAlphaTouchListener() {
      @Override
      public void viewIsClicked(View v) {
        super.viewIsClicked(v);

        // Ignores taps while a send is in progress.
        if(isSending) return;

        MyUtility.hideKeyboard(ContactUsActivity.this);

        // Checks run in order and stop at the first failure, each with its own message:
        // connection, a name longer than 2 characters, a valid email, then phone code and number
        // when the phone field is shown, then a description longer than 2 characters. Example: the
        // name "Al" has length 2 and is rejected.
        if (MyUtility.isInternetConnected(ContactUsActivity.this)) {

          if (nameView.getText().toString().length() > 2) {

            if (MyUtility.isValidEmail(emailView.getText().toString())) {
              if (MyUtility.isBlackListedDevice || phoneRequired) {
                if (!phoneInputView.getPhoneCode().isEmpty()) {
                  if (phoneInputView.getPhoneNumber().length() > 0 &&
                      MyUtility.isValidPassword(phoneInputView.getInputValue())) {
                      if (descriptionView.getText().toString().length() > 2) {
                        sendFeedback();
                          isSending = true;
                      } else {
                      MyUtility.showSnackbar(getString(R.string.contact_us_invalid_description), rootView);
                    }
                  } else {
                    MyUtility.showSnackbar(getString(R.string.edit_profiel_wrong_phone), rootView);
                  }
                } else {
                  MyUtility.showSnackbar(getString(R.string.select_country_code), rootView);
                }
              } else {
                if (descriptionView.getText().toString().length() > 2) {
                  sendFeedback();
                    isSending = true;
                } else {
                  MyUtility.showSnackbar(getString(R.string.contact_us_invalid_description), rootView);
                }
              }
            } else {
              // An empty email gets the enter-email message rather than the invalid-email one.
              if (emailView.getText().toString().length() == 0)
                MyUtility.showSnackbar(getString(R.string.contact_us_enter_email), rootView);
              else
                MyUtility.showSnackbar(getString(R.string.contact_us_invalid_email), rootView);
            }
          } else {
            MyUtility.showSnackbar(getString(R.string.contact_us_invalid_name), rootView);
          }
        } else {
          showNoInternetPopup();
        }
      }
    });

    // Prefills name and email from the signed-in Parse user, using the social email for social
    // logins.
    if (ParseUser.getCurrentUser() != null) {
      nameView.setText(ParseUser.getCurrentUser().getString(User.NAME));
      if (MyUtility.isSocialLoggedIn())
        emailView.setText(ParseUser.getCurrentUser().getString(User.SOCIAL_EMAIL));
      else
        emailView.setText(ParseUser.getCurrentUser().getEmail());
    }

  }

  @Override
  public void showErrorPopup() {
    Popup popup = new Popup(this);
    popup.setPopupTitle(getString(R.string.error_occured));
    popup.setRightButtonText(getString(R.string.ok));
    popup.getRightButton().setOnTouchListener(new DegradeAlphaTouchListener() {
      @Override
      public void viewIsClicked(View v) {
        super.viewIsClicked(v);
        popup.dismiss();
        isSending = false;
      }
    });
    popup.show();
  }

}
