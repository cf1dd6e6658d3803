// Stand-in for Stripe's ExpiryDateEditText (com.stripe.android.view), written from the app's
// callers: an "MM/YY" field that inserts the slash and reports the month and four-digit year once
// they form a date that has not passed.
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.Calendar;

import kotlin.Pair;

public class ExpiryDateEditText extends StripeEditText {

    public ExpiryDateEditText(Context context) {
        super(context);
        init();
    }

    public ExpiryDateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpiryDateEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        addTextChangedListener(new TextWatcher() {
            private boolean formatting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) return;
                String digits = s.toString().replaceAll("\\D", "");
                if (digits.length() > 4) digits = digits.substring(0, 4);
                String formatted = digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
                if (!formatted.equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), formatted);
                    formatting = false;
                }
                setShouldShowError(digits.length() == 4 && getValidDateFields() == null);
            }
        });
    }

    /** The month and four-digit year, or null while the date is incomplete, invalid or passed. */
    public Pair<Integer, Integer> getValidDateFields() {
        String digits = getText() == null ? "" : getText().toString().replaceAll("\\D", "");
        if (digits.length() != 4) return null;
        int month = Integer.parseInt(digits.substring(0, 2));
        // Two-digit years always land in 2000–2099 here, while Stripe's class picks the century
        // from the current date.
        int year = 2000 + Integer.parseInt(digits.substring(2));
        if (month < 1 || month > 12) return null;
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        if (year < nowYear || (year == nowYear && month < now.get(Calendar.MONTH) + 1)) return null;
        return new Pair<>(month, year);
    }
}
