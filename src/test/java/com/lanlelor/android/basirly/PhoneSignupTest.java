/*
 * Walks the customer phone flow from number entry through the six-field code screen to home,
 * reading each SMS code from the outbox JSON at the BASIRLY_OUTBOX_URL address. signUp returns the
 * intent that the signup screen fires for the verification screen. The tests launch
 * PhoneSignupVerificationActivity with that same intent, so its extras are exactly what the app
 * sent. Every test uses a fresh number, so codes and hourly send counts from earlier runs never
 * mix in. Results are read from popups, the next started activity, and the cached Parse user.
 */
package com.lanlelor.android.basirly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lanlelor.android.raw.Constants;
import com.lanlelor.android.widgets.PhoneInputView;
import com.lanlelor.android.widgets.Popup;
import com.lanlelor.android.widgets.VoiceCallPopup;
import com.parse.ParseUser;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs B4 (phone signup) and B5 (code verification and phone login). */
public class PhoneSignupTest extends AppTestBase {

    /** A number nobody has used: +1 555 then 7 digits from the clock. */
    private static String newNumber() {
        // For example, 5550000000 + 1000000 = 5551000000, and adding the millis modulo 8999999 (0
        // to 8999998) gives 5551000000 to 5559999998. The result is always ten digits starting
        // with 555; two calls within the same millisecond return the same number.
        return String.valueOf(5550000000L + 1000000 + System.currentTimeMillis() % 8999999);
    }

    /** The number's newest SMS code in the stand-in server's outbox. */
    private static String codeSentTo(String phone) {
        // Scans from the newest entry backwards, so after resends the latest code wins; returning
        // null makes waitFor poll again until a code has arrived.
        return waitFor("an SMS code for " + phone, () -> {
            try {
                JSONArray out = new JSONArray(get(env("BASIRLY_OUTBOX_URL")));
                for (int i = out.length() - 1; i >= 0; i--) {
                    JSONObject m = out.optJSONObject(i);
                    // Only entries of kind sms, sent to this exact number and carrying a code
                    // field, count.
                    if ("sms".equals(m.optString("kind")) && phone.equals(m.optString("to")) && m.has("code"))
                        return m.optString("code");
                }
                return null;
            } catch (org.json.JSONException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Reads the outbox once with no waiting and counts every SMS to the number, whether or not it
     * carries a code.
     */
    private static int smsCount(String phone) {
        JSONArray out;
        try {
            out = new JSONArray(get(env("BASIRLY_OUTBOX_URL")));
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
        int n = 0;
        for (int i = 0; i < out.length(); i++)
            if ("sms".equals(out.optJSONObject(i).optString("kind")) && phone.equals(out.optJSONObject(i).optString("to"))) n++;
        return n;
    }

    /** From the number entry to the verification screen, as a user of the customer app does. */
    private Intent signUp(String number) {
        PhoneSignupActivity signup = launch(PhoneSignupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhoneSignupActivity.class)).get();
        PhoneInputView input = signup.findViewById(R.id.phone_input_view);
        input.setDialCode("+1");
        input.getInputTextView().setText(number);
        tap(signup.findViewById(R.id.phone_signup_continue));
        // Returns the intent captured when the verification screen is started, not a launched
        // activity.
        return waitForStart(PhoneSignupVerificationActivity.class);
    }

    /** The six digit fields take the code from otp_six down to otp_one (focus moves that way). */
    private static void typeCode(PhoneSignupVerificationActivity a, String code) {
        int[] fields = {R.id.otp_six, R.id.otp_five, R.id.otp_four, R.id.otp_three, R.id.otp_two, R.id.otp_one};
        // Digit i of the code goes into fields[i], so for 123456 otp_six gets 1 and otp_one gets
        // 6.
        for (int i = 0; i < 6; i++)
            ((EditText) a.findViewById(fields[i])).setText(code.substring(i, i + 1));
        a.findViewById(R.id.phone_signup_continue).performClick();
    }

    @Test
    public void newNumberSignsUpVerifiesTheSmsCodeAndReachesHome() {
        String phone = "+1" + newNumber();
        Intent toVerify = signUp(phone.substring(2));
        // The extra holds the full number with +1 in front of the digits typed without it.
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
        // Picks a code that always differs from the real one: if the sent code happens to be
        // 000000, 111111 is typed instead.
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

        // Three digits are enough to raise number_is_incorrect; the test waits for that popup
        // only.
        waitForPopup(signup, signup.getString(R.string.number_is_incorrect));
    }

    /** Resend (after the 60 s wait, by SMS) sends a new code; past five codes an hour the previous
     *  code is asked for, and a wrong one (OBJECT_NOT_FOUND at login) offers the forgotten-code form. */
    @Test
    public void resendUpToTheHourlyLimitThenWrongPreviousCodeOffersForgotCode() {
        String phone = "+1" + newNumber();
        PhoneSignupVerificationActivity verify = launch(PhoneSignupVerificationActivity.class, signUp(phone.substring(2))).get();
        // Waits for the first code so that the count is already one before any resend.
        codeSentTo(phone);
        // Each waitFor poll advances the main looper by 5 seconds, so the 60-second wait ends
        // after about twelve polls. Rounds 1 to 4 each expect one more SMS, which brings the count
        // to 5. Round 5 is over the hourly limit, so instead of another SMS the limit popup
        // appears.
        for (int sent = 1; sent <= 5; sent++) {
            View resend = verify.findViewById(R.id.otp_resend);
            waitFor("the resend offer", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                return resend.isShown();
            });
            resend.performClick();
            // The first button of the VoiceCallPopup picks delivery by SMS.
            tap(findView(verify.findViewById(android.R.id.content), VoiceCallPopup.class).getFirstButton());
            int expected = sent + 1;
            if (sent < 5) waitFor("SMS " + expected, () -> smsCount(phone) == expected);
        }
        Popup limit = waitForPopup(verify, verify.getString(R.string.limit_reached));
        // Still five, so the request over the limit sent nothing.
        assertEquals(5, smsCount(phone));
        // The right button moves on to entering the previous code, and 000000 is typed as that
        // code.
        tap(limit.getRightButton());
        typeCode(verify, "000000");

        Popup wrong = waitForPopup(verify, verify.getString(R.string.incorrect_mobile_number_password));
        // The left button of the refusal popup opens the forgotten-code form.
        tap(wrong.getLeftButton());
        waitForStart(ForgotPhoneCodeActivity.class);
    }
}
