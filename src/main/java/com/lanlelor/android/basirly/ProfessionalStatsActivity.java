/*
 * Shows the signed-in professional's statistics: the overall rating, one row for each service that
 * has a rating, and the average response time with a colored verdict. onCreate binds the views and
 * calls loadProfessional, which fetches the professional record linked to the current user. When
 * that record arrives, bindStats fills in the rating rows and loadProfessionalStats calls a cloud
 * function for the average response time. Both network steps run one after the other and share the
 * loader: it is shown before the query and hidden only when the query fails or when the cloud call
 * returns.
 */
package com.lanlelor.android.basirly;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanlelor.android.raw.UploadEnum;
import com.lanlelor.android.raw.database.DatabaseTables;
import com.lanlelor.android.raw.database.Professional;
import com.lanlelor.android.raw.database.User;
import com.lanlelor.android.utils.Log;
import com.lanlelor.android.utils.MyUtility;
import com.lanlelor.android.widgets.Loader;
import com.lanlelor.android.widgets.ProfessionalStat;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

public class ProfessionalStatsActivity extends GeneralActivity {

    private TextView responseValue;
    private TextView responseDescription;
    private TextView rateValue;
    /**
     * Container that addStatRow appends one ProfessionalStat row to for each rated service.
     */
    private LinearLayout infoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prof_stats);
        setupBackButton();

        // The views must be bound before loadProfessional runs, because its callbacks write into
        // them.
        infoLayout = (LinearLayout) findViewById(R.id.prof_stats_info_layout);
        responseValue = (TextView) findViewById(R.id.prof_stat_response_value);
        responseDescription = (TextView) findViewById(R.id.prof_stat_response_value_des);
        rateValue = (TextView) findViewById(R.id.prof_stat_rate_value);

        loadProfessional();
    }

    private void bindStats(ParseObject mDatingProfessional) {
        // The overall rating is rounded down to two decimals before its digits are localized, so
        // 4.567 is shown as 4.56.
        rateValue.setText(MyUtility.localizeDigits(String.valueOf(MyUtility.roundDown((mDatingProfessional.getDouble(Professional.RATING)), 2))));
        // Rows appear in the order of these calls; addStatRow skips any service that has no rating
        // field, so the list can be shorter than these calls.
        addStatRow(mDatingProfessional, UploadEnum.Astrology);
        addStatRow(mDatingProfessional, UploadEnum.PalmReading);
        addStatRow(mDatingProfessional, UploadEnum.CoffeeReading);
        addStatRow(mDatingProfessional, UploadEnum.DreamAnalysis);
        addStatRow(mDatingProfessional, UploadEnum.TarotCards);
        addStatRow(mDatingProfessional, UploadEnum.FaceReading);
        addStatRow(mDatingProfessional, UploadEnum.EmotionalCounseling);
        addStatRow(mDatingProfessional, UploadEnum.SpiritualCounseling);
        addStatRow(mDatingProfessional, UploadEnum.MikeFeghali);
        addStatRow(mDatingProfessional, UploadEnum.Leila);
        addStatRow(mDatingProfessional, UploadEnum.MaguyFarah);
        addStatRow(mDatingProfessional, UploadEnum.Health);
        addStatRow(mDatingProfessional, UploadEnum.Candle);
        addStatRow(mDatingProfessional, UploadEnum.Sand);
        addStatRow(mDatingProfessional, UploadEnum.Taroscope);
        addStatRow(mDatingProfessional, UploadEnum.GoldenCup);
        addStatRow(mDatingProfessional, UploadEnum.Yildizname);
        addStatRow(mDatingProfessional, UploadEnum.WaterReading);
        addStatRow(mDatingProfessional, UploadEnum.CrystalBall);
        addStatRow(mDatingProfessional, UploadEnum.Reiki);
        addStatRow(mDatingProfessional, UploadEnum.NatalChart);
        addStatRow(mDatingProfessional, UploadEnum.Numerology);
        addStatRow(mDatingProfessional, UploadEnum.Pendulum);
    }

    private void addStatRow(ParseObject mDatingProfessional, UploadEnum uploadEnum) {
        // The rating field for each service is named "rating_" plus the enum value; if the field
        // is absent, no row is created.
        if (mDatingProfessional.has("rating_" + uploadEnum.getValue())) {
            ProfessionalStat proffStat = new ProfessionalStat(this);
            proffStat.setStat(getString(uploadEnum.getTitle()), mDatingProfessional.getDouble("rating_" + uploadEnum.getValue()), uploadEnum);
            proffStat.setRateDescription(mDatingProfessional.getDouble("rating_" + uploadEnum.getValue()));
            proffStat.addToLayout(infoLayout);
        }
    }

    private void showResponseTime(double _DoubleAvgResponseTime) {
        // The input is in seconds and is divided by 3600 to get hours, rounded down to two
        // decimals and followed by the hours label; for example, 9000 seconds gives 2.5 hours.
        responseValue.setText(MyUtility.localizeDigits(String.valueOf(MyUtility.roundDown((_DoubleAvgResponseTime / 3600), 2))) + " " + getString(R.string.hours_for_prof_stats));
    }

    /*
    *
Response time in hours:
less than 3, $prof_online_color($excelent),
from 3 to less than 5, $prof_busy_color($good),
from 5 to less than 10, $recorder_red_color($not_bad_must_be_better),
10 or more, $recorder_red_color($very_bad).
    **/

    public void showResponseRating(double _DoubleAvgResponseTime) {

        // The input is in hours and is rounded down before the checks, so 2.999 becomes 2.99 and
        // still counts as excellent; 4.2 falls in the 3 to 5 band and gets the good text in the
        // busy color.
        _DoubleAvgResponseTime =  MyUtility.roundDown(_DoubleAvgResponseTime, 2);

        if (_DoubleAvgResponseTime < 3) {

            responseDescription.setText(R.string.excelent);
            responseDescription.setTextColor(ContextCompat.getColor(this, R.color.prof_online_color));

        } else if (_DoubleAvgResponseTime >= 3 && _DoubleAvgResponseTime < 5) {

            responseDescription.setText(R.string.good);
            responseDescription.setTextColor(ContextCompat.getColor(this, R.color.prof_busy_color));

        } else if (_DoubleAvgResponseTime >= 5 && _DoubleAvgResponseTime < 10) {

            responseDescription.setText(R.string.not_bad_must_be_better);
            responseDescription.setTextColor(ContextCompat.getColor(this, R.color.recorder_red_color));

        } else if (_DoubleAvgResponseTime >= 10) {

            // Ten hours or more uses the same red color as the 5 to 10 band, but a different text.
            responseDescription.setText(R.string.very_bad);
            responseDescription.setTextColor(ContextCompat.getColor(this, R.color.recorder_red_color));

        }
    }

    public void loadProfessional() {

        // Without a connection, only the no-internet popup is shown and no query is made.
        if (MyUtility.isInternetConnected(this)) {


            if (loader != null)
                loader.show();

            ParseQuery<ParseObject> mParseQuery = MyUtility.filterByLanguage(ParseQuery.getQuery(DatabaseTables.PROFESSIONAL));
            // The query reads the professional pointer of the current user and matches on its
            // object id, after MyUtility.filterByLanguage has been applied to it.
            mParseQuery.whereEqualTo("objectId", ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL).getObjectId());
            mParseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject _ParseProfessional, ParseException e) {

                    if (e == null) {
                        if (_ParseProfessional != null) {

                            // The loader stays visible here; the callback of loadProfessionalStats
                            // hides it after the second request.
                            bindStats(_ParseProfessional);

                            // CALL CLOUD FUNCTION TO GET AVERAGE RESPONSE TIME
                            loadProfessionalStats();

                        }
                    } else {

                        if (loader != null)
                            loader.hide();

                        handleParseError(e);
                    }

                }
            });
        } else
            showNoInternetPopup();
    }

    public void loadProfessionalStats() {

        // The current language id is turned into a code and sent to the cloud function together
        // with the same professional id used in the query.
        int lang = MyUtility.getCurrentLanguageId();

        String langCode = MyUtility.getLanguageCode(lang);

        HashMap<String, Object> mParams = new HashMap<>();
        mParams.put(Professional.PROFESSIONAL_ID, ParseUser.getCurrentUser().getParseObject(User.PROFESSIONAL).getObjectId());
        mParams.put(Professional.LANGUAGE, langCode);


        ParseCloud.callFunctionInBackground("getProfessionalStats", mParams, new FunctionCallback<ArrayList<HashMap<String, Object>>>() {
            public void done(ArrayList<HashMap<String, Object>> _ArrayList, ParseException parse_ex) {

                // The loader is hidden first, whatever the result is.
                if (loader != null)
                    loader.hide();

                if (parse_ex == null) {

                    // A null or empty result leaves the response-time views as they were.
                    if (_ArrayList != null && _ArrayList.size() > 0) {

                        try {
                            Double d = 0.0;
                            // The first map's value can arrive as a Double or an Integer; an
                            // Integer is widened by multiplying it by 1.00, and any other type or
                            // a missing value keeps 0.0, which is shown as zero hours and rated
                            // excellent.
                            if (_ArrayList.get(0).get(Professional.AVG_RESPONSE_TIME) instanceof Double) {
                                d = (Double) _ArrayList.get(0).get(Professional.AVG_RESPONSE_TIME);
                            } else if (_ArrayList.get(0).get(Professional.AVG_RESPONSE_TIME) instanceof Integer) {
                                d = (Integer) _ArrayList.get(0).get(Professional.AVG_RESPONSE_TIME) * 1.00;
                            }
                            double doubleAvgResponseTime = (double) d;

                            Log.d("", "the double value is: " + doubleAvgResponseTime);

                            showResponseTime(doubleAvgResponseTime);

                            // showResponseTime takes seconds while showResponseRating takes hours:
                            // 18000 seconds gives 5 hours, which falls in the "not bad, must be
                            // better" band.
                            showResponseRating(doubleAvgResponseTime / 3600);

                        } catch (ClassCastException cEx) {
                            cEx.printStackTrace();
                        }
                    }
                } else {

                    handleParseError(parse_ex);
                }

            }
        });
    }

}
