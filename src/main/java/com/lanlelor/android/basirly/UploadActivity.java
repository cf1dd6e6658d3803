/*
 * Collects a question for the service given in the launching intent, sends the user to
 * SelectBassaraActivity to choose a reader, and saves one request row when that screen returns
 * RESULT_OK with data. sendRequest builds the row from the signed-in user, a pointer to the chosen
 * reader, the service value, the trimmed question, the draft flag and the current language code.
 * The save runs in the background between loader.show and loader.hide.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.UploadEnum;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.InfoRequest;
import com.lanlelor.android.utils.DegradeAlphaTouchListener;
import com.lanlelor.android.utils.MyUtility;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * A reading request of one service (Constants.EXTRA_UPLOAD_ENUM): the user writes the question,
 * picks the reader in SelectBassaraActivity (which returns PROFESSIONAL_ID, PROFESSIONAL_NAME and
 * SEND_AS_DRAFT), and the request is saved for that reader. Closes with RESULT_OK once sent.
 */
public class UploadActivity extends MediaSelectionParentActivity {

    /** Columns of a request row (DatabaseTables.TARGET_TABLE). */
    private static final String USER = "user";
    private static final String PROFESSIONAL = "professional";
    private static final String QUESTION = "question";
    private static final String IS_DRAFT = "isDraft";
    private static final String LANGUAGE = "language";

    private UploadEnum uploadType;
    private EditText questionField;
    private boolean userInteracted = false;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. A cancelled picker, or one that returns no data, leaves this
     * screen open with nothing saved.
     */
    private final ActivityResultLauncher<Intent> selectProfessionalLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    Intent data = result.getData();
                    sendRequest(data.getStringExtra(Constants.PROFESSIONAL_ID),
                            data.getBooleanExtra(Constants.SEND_AS_DRAFT, false));
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uploadType = (UploadEnum) getIntent().getSerializableExtra(Constants.EXTRA_UPLOAD_ENUM);
        // Without a service or a signed-in user, the screen closes before any layout is set. The
        // return stops onCreate from running on with a null uploadType.
        if (uploadType == null || ParseUser.getCurrentUser() == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_upload);
        if (getSupportActionBar() != null) {
            // A title of 0 means the service has no string resource, so the action bar keeps its
            // default title.
            if (uploadType.getTitle() != 0)
                getSupportActionBar().setTitle(getString(uploadType.getTitle()));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        questionField = findViewById(R.id.upload_question);
        findViewById(R.id.upload_send).setOnTouchListener(new DegradeAlphaTouchListener() {
            @Override
            public void viewIsClicked(View v) {
                super.viewIsClicked(v);
                hideKeyboard(UploadActivity.this);
                // A blank or whitespace-only question, such as "   ", trims to empty. It shows the
                // prompt popup and never opens the reader picker.
                if (questionField.getText().toString().trim().isEmpty()) {
                    showMessagePopup(getString(R.string.upload_enter_question));
                    return;
                }
                Intent intent = new Intent(UploadActivity.this, SelectBassaraActivity.class);
                intent.putExtra(Constants.EXTRA_UPLOAD_ENUM, uploadType);
                selectProfessionalLauncher.launch(intent);
            }
        });
    }

    /**
     * The user recorded or played something on this screen.
     */
    public void userInteractedWithData() {
        userInteracted = true;
    }

    private void sendRequest(String professionalId, boolean sendAsDraft) {
        // A picker result without a reader id saves nothing and leaves the screen open.
        if (professionalId == null)
            return;
        ParseObject request = new ParseObject(DatabaseTables.TARGET_TABLE);
        request.put(USER, ParseUser.getCurrentUser());
        // Only a reference to the reader row is built from its id; the row is not fetched.
        request.put(PROFESSIONAL, ParseObject.createWithoutData(DatabaseTables.PROFESSIONAL, professionalId));
        request.put(InfoRequest.REQUEST_TYPE, uploadType.getValue());
        request.put(QUESTION, questionField.getText().toString().trim());
        request.put(IS_DRAFT, sendAsDraft);
        // The language is read when the request is sent, not when the screen opened.
        request.put(LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        if (loader != null)
            loader.show();
        request.saveInBackground((ParseException e) -> {
            if (loader != null)
                loader.hide();
            // The loader is already hidden on both paths. On failure the screen stays open with
            // the question intact, so the user can send again.
            if (e != null) {
                handleParseError(e);
                return;
            }
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen without setting a result, so the caller receives RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
