/*
 * One screen with two modes, chosen by the intent extra. Without a professional id it lists the
 * professionals of the current language by display name, and a tap reopens this same activity with
 * that professional's id. With an id it loads that single record and fills the details card. Each
 * mode hides the other mode's view before its query, the loader shows while the query runs, and
 * failures go to the shared handleParseError.
 */
package com.lanlelor.android.basirly;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlelor.android.images.GlideApp;
import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.utils.MyUtility;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The readers: from Settings, the list of the professionals of the app language; with
 * Constants.EXTRA_PROFESSIONAL_ID (the info icon of a reader), that reader's card: photo, name,
 * rating and specialities.
 */
public class BassaratActivity extends GeneralActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bassarat);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.professionals));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The list mode starts a new instance of this screen for each tap, so back returns to the
        // list.
        String professionalId = getIntent().getStringExtra(Constants.EXTRA_PROFESSIONAL_ID);
        if (professionalId != null)
            loadProfessional(professionalId);
        else
            loadProfessionals();
    }

    private void loadProfessionals() {
        findViewById(R.id.bassarat_details).setVisibility(View.GONE);
        final ListView listView = findViewById(R.id.bassarat_list);
        if (loader != null)
            loader.show();
        ParseQuery<ParseObject> query = ParseQuery.getQuery(DatabaseTables.PROFESSIONAL);
        // Only professionals whose language field equals the code of the app's current language
        // are listed, sorted by name.
        query.whereEqualTo(Professional.LANGUAGE, MyUtility.getLanguageCode(MyUtility.getCurrentLanguageId()));
        query.orderByAscending(Professional.NAME);
        query.findInBackground((List<ParseObject> professionals, com.parse.ParseException e) -> {
            if (loader != null)
                loader.hide();
            if (e != null) {
                handleParseError(e);
                return;
            }
            ArrayList<String> names = new ArrayList<>();
            // Rows keep the query result order, so the tap can use the same position to index
            // professionals.
            for (ParseObject professional : professionals)
                names.add(professional.getString(Professional.DISPLAY_NAME));
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            listView.setOnItemClickListener((parent, view, position, id) -> {
                Intent intent = new Intent(this, BassaratActivity.class);
                intent.putExtra(Constants.EXTRA_PROFESSIONAL_ID, professionals.get(position).getObjectId());
                startActivity(intent);
            });
        });
    }

    private void loadProfessional(String professionalId) {
        findViewById(R.id.bassarat_list).setVisibility(View.GONE);
        if (loader != null)
            loader.show();
        // Fetches one record by object id. The rating is rounded half up to one decimal (4.25
        // becomes 4.3) with localized digits. The tags JSON array loses its brackets and quotes
        // and gets a space after each comma, so ["a","b"] reads "a, b"; with no tags the line is
        // empty.
        ParseQuery.getQuery(DatabaseTables.PROFESSIONAL).getInBackground(professionalId, (professional, e) -> {
            if (loader != null)
                loader.hide();
            if (e != null) {
                handleParseError(e);
                return;
            }
            ((TextView) findViewById(R.id.bassarat_name)).setText(professional.getString(Professional.DISPLAY_NAME));
            ((TextView) findViewById(R.id.bassarat_rating)).setText(MyUtility.localizeDigits(
                    String.valueOf(MyUtility.roundHalfUp(professional.getDouble(Professional.RATING), 1))));
            ((TextView) findViewById(R.id.bassarat_tags)).setText(professional.getJSONArray(Professional.TAGS) != null
                    ? professional.getJSONArray(Professional.TAGS).toString().replaceAll("[\\[\\]\"]", "").replace(",", ", ") : "");
            // Without an image file the image view keeps what the layout gives it.
            if (professional.getParseFile(Professional.IMAGE) != null)
                GlideApp.with(this).load(DefaultConfig.IMAGES_URL + professional.getParseFile(Professional.IMAGE).getName())
                        .into((ImageView) findViewById(R.id.bassarat_image));
        } );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
