/*
 * After every edit, the TextWatcher rebuilds the text from its digits, writes it back only when it
 * differs, and recolours it. format supplies the grouping and isValidLuhn the check. The error
 * colour shows only after setErrorColor has been called.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Card number field: groups the digits as they are typed (4-6-5 for American Express, numbers
 * starting with 34 or 37, groups of 4 otherwise) and shows the text in the error colour while a
 * complete number fails the Luhn check.
 */
public class CardNumberEditText extends EditText {

    /**
     * 0 means unset, in which case the text keeps the default colour.
     */
    private int errorColor = 0;
    private int defaultColor;
    private boolean formatting = false;

    public CardNumberEditText(Context context) {
        super(context);
        init();
    }

    public CardNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CardNumberEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setKeyListener(android.text.method.DigitsKeyListener.getInstance("0123456789 "));
        // Taken after super has applied any XML text colour, and restored on every valid edit, so
        // a colour set later from code is overwritten by the next edit.
        defaultColor = getCurrentTextColor();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The replace below fires afterTextChanged again, and this flag makes that nested
                // call return at once.
                if (formatting) return;
                formatting = true;
                String digits = editable.toString().replaceAll("[^0-9]", "");
                String formatted = format(digits);
                if (!formatted.equals(editable.toString())) {
                    editable.replace(0, editable.length(), formatted);
                    // The cursor moves to the end after a rewrite, even when the edit was in the
                    // middle.
                    setSelection(editable.length());
                }
                boolean amex = digits.startsWith("34") || digits.startsWith("37");
                // Amex is complete at 15 digits and others at 16, so shorter numbers never show
                // the error colour.
                boolean complete = digits.length() >= (amex ? 15 : 16);
                setTextColor(complete && !isValidLuhn(digits) && errorColor != 0 ? errorColor : defaultColor);
                formatting = false;
            }
        });
    }

    public void setErrorColor(int color) {
        errorColor = color;
    }

    private static String format(String digits) {
        // Amex groups hold at most 15 digits and others 19. Digits beyond that are added to the
        // last group without a space, so 20 digits end in a four-digit group.
        int[] groups = digits.startsWith("34") || digits.startsWith("37") ? new int[]{4, 6, 5} : new int[]{4, 4, 4, 4, 3};
        StringBuilder builder = new StringBuilder();
        int index = 0;
        for (int group : groups) {
            if (index >= digits.length()) break;
            if (index > 0) builder.append(' ');
            int end = Math.min(digits.length(), index + group);
            builder.append(digits, index, end);
            index = end;
        }
        if (index < digits.length()) builder.append(digits.substring(index));
        return builder.toString();
    }

    private static boolean isValidLuhn(String digits) {
        int sum = 0;
        boolean doubled = false;
        // Starting from the rightmost digit, every second digit is doubled, and 9 is subtracted
        // from results over 9. Example 59: 9, then 5 doubled is 10, minus 9 is 1, for a sum of 10,
        // which is valid.
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
