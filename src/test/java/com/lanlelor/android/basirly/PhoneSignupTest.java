package com.lanlelor.android.basirly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.widgets.PhoneInputView;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs B4 (phone signup) and B5 (code verification and phone login). */
public class PhoneSignupTest extends AppTestBase {

    /** A number nobody has used: +1 555 then 7 digits from the clock. */
    private static String newNumber() {
        return String.valueOf(5550000000L + 1000000 + System.currentTimeMillis() % 8999999);
    }

    /** The number's newest SMS code in the stand-in server's outbox. */
    private static String codeSentTo(String phone) {
        return waitFor("an SMS code for " + phone, () -> {
            try {
                JSONArray out = new JSONArray(get(env("BASIRLY_OUTBOX_URL")));
                for (int i = out.length() - 1; i >= 0; i--) {
                    JSONObject m = out.optJSONObject(i);
                    if ("sms".equals(m.optString("kind")) && phone.equals(m.optString("to")) && m.has("code"))
                        return m.optString("code");
                }
                return null;
            } catch (org.json.JSONException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** From the number entry to the verification screen, as a user of the customer app does. */
    private Intent signUp(String number) {
        PhoneSignupActivity signup = launch(PhoneSignupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhoneSignupActivity.class)).get();
        PhoneInputView input = signup.findViewById(R.id.phone_input_view);
        input.setDialCode("+1");
        input.getInputTextView().setText(number);
        tap(signup.findViewById(R.id.phone_signup_continue));
        return waitForStart(PhoneSignupVerificationActivity.class);
    }

    /** The six digit fields take the code from otp_six down to otp_one (focus moves that way). */
    private static void typeCode(PhoneSignupVerificationActivity a, String code) {
        int[] fields = {R.id.otp_six, R.id.otp_five, R.id.otp_four, R.id.otp_three, R.id.otp_two, R.id.otp_one};
        for (int i = 0; i < 6; i++)
            ((EditText) a.findViewById(fields[i])).setText(code.substring(i, i + 1));
        a.findViewById(R.id.phone_signup_continue).performClick();
    }

    @Test
    public void newNumberSignsUpVerifiesTheSmsCodeAndReachesHome() {
        String phone = "+1" + newNumber();
        Intent toVerify = signUp(phone.substring(2));
        assertEquals(phone, toVerify.getStringExtra(Constants.PHONE_NUMBER));

        PhoneSignupVerificationActivity verify = launch(PhoneSignupVerificationActivity.class, toVerify).get();
        typeCode(verify, codeSentTo(phone));

        waitForStart(NewHomePageActivity.class);
        assertEquals(phone, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void wrongCodeIsRefused() {
        String phone = "+1" + newNumber();
        PhoneSignupVerificationActivity verify = launch(PhoneSignupVerificationActivity.class, signUp(phone.substring(2))).get();
        String code = codeSentTo(phone);
        String wrong = code.equals("000000") ? "111111" : "000000";

        typeCode(verify, wrong);

        waitForPopup(verify, verify.getString(R.string.wrong_code));
        assertTrue(ParseUser.getCurrentUser() == null);
    }

    /** A number that is too short never reaches the server. */
    @Test
    public void tooShortNumberIsRejected() {
        PhoneSignupActivity signup = launch(PhoneSignupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhoneSignupActivity.class)).get();
        PhoneInputView input = signup.findViewById(R.id.phone_input_view);
        input.setDialCode("+1");
        input.getInputTextView().setText("123");
        tap(signup.findViewById(R.id.phone_signup_continue));

        waitForPopup(signup, signup.getString(R.string.number_is_incorrect));
    }
}
