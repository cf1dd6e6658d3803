package com.lanlelor.android.basirly;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanlelor.android.raw.MpLanguages;
import com.lanlelor.android.raw.database.DefaultConfig;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.utils.MyUtility;
import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * The app language (from Settings): the languages the backend enables, in the app's order. Picking
 * another one saves it on the user and the installation and restarts the app in it.
 */
public class LanguageActivity extends GeneralActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.language));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        final ArrayList<MpLanguages> languages = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        if (MyUtility.languages != null) {
            for (Object item : MyUtility.languages) {
                MpLanguages language = (MpLanguages) item;
                if (DefaultConfig.availableLanguages.toString().contains("\"" + language.getCode() + "\"")
                        || language.getId() == MyUtility.getCurrentLanguageId()) {
                    languages.add(language);
                    names.add(language.getName());
                }
            }
        }
        ListView listView = findViewById(R.id.language_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        for (int i = 0; i < languages.size(); i++)
            if (languages.get(i).getId() == MyUtility.getCurrentLanguageId())
                listView.setItemChecked(i, true);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            MpLanguages language = languages.get(position);
            if (language.getId() == MyUtility.getCurrentLanguageId()) {
                finish();
                return;
            }
            ParseUser user = ParseUser.getCurrentUser();
            MyUtility.changeLanguage(this, user, language.getId(), user != null ? java.util.Objects.toString(user.getString(User.COUNTRY_CODE), "") : null);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
