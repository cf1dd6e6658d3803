/*
 * Builds a horizontal row in code: a Spinner of international dial codes and an EditText for the
 * number. setupInput fills the list from libphonenumber's supported regions and restores a
 * selection; getPhoneCode and getPhoneNumber read the two parts back and getInputValue joins them.
 * The dialCodes list is shared by the adapter, setDialCode's lookup and setupInput's rebuild, so
 * it is refilled only through setupInput, which also installs a fresh adapter.
 */
package com.lanlelor.android.widgets;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Phone number entry: a dial code picker ("+961") followed by the number field. The dial code
 * starts at the country of the SIM (else of the device locale) and is empty when that is unknown.
 * The input value is the dial code and the number joined, without separator or leading zeros.
 */
public class PhoneInputView extends LinearLayout {

    private Spinner codeSpinner;
    private EditText inputTextView;
    /**
     * Index 0 is always the empty entry meaning no code; the rest are unique and sorted by number.
     */
    private final ArrayList<String> dialCodes = new ArrayList<>();
    /**
     * 0 means no colour has been set yet.
     */
    private int textColor = 0;

    public PhoneInputView(Context context) {
        super(context);
        init();
    }

    public PhoneInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        // The number is always written left to right, also in Arabic.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        codeSpinner = new Spinner(getContext());
        addView(codeSpinner, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        inputTextView = new EditText(getContext());
        inputTextView.setBackground(null);
        // Width 0 with weight 1 lets the number field take all the width the spinner leaves.
        addView(inputTextView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        setupInput();
    }

    /**
     * Fills the dial codes and sets the number field up for digits. Calling it again keeps the
     * number and the chosen code.
     */
    public void setupInput() {
        // On the first call the list is empty, so the default country's code is used; on later
        // calls the code selected now is read before the list is cleared, which is how the choice
        // survives the rebuild.
        String current = dialCodes.isEmpty() ? defaultDialCode() : getPhoneCode();
        dialCodes.clear();
        dialCodes.add("");
        // Many regions share one code (US and CA both use 1), so the set removes duplicates, and
        // integer order gives "+1", "+7", "+20" rather than the string order "+1", "+20", "+7".
        TreeSet<Integer> codes = new TreeSet<>();
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        for (String region : util.getSupportedRegions())
            codes.add(util.getCountryCodeForRegion(region));
        for (Integer code : codes)
            dialCodes.add("+" + code);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, dialCodes) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Colours only the collapsed item; the dropdown rows come from getDropDownView,
                // which is not overridden and keeps the default colour.
                if (textColor != 0 && view instanceof TextView) ((TextView) view).setTextColor(textColor);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        codeSpinner.setAdapter(adapter);
        inputTextView.setInputType(InputType.TYPE_CLASS_PHONE);
        // Runs after the new adapter is set, so the index refers to the rebuilt list.
        setDialCode(current);
    }

    private String defaultDialCode() {
        String region = null;
        TelephonyManager telephony = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country comes back as a lowercase two-letter code, e.g. "lb", hence the
        // upper-casing below.
        if (telephony != null) region = telephony.getSimCountryIso();
        if (region == null || region.isEmpty()) region = Locale.getDefault().getCountry();
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.US));
        // libphonenumber gives 0 for an unknown region, which becomes "" and selects the empty
        // entry; "LB" gives 961 and so "+961".
        return code == 0 ? "" : "+" + code;
    }

    /**
     * Selects the given dial code ("+961" or "961"); an unknown or null code selects none.
     */
    public void setDialCode(String dialCode) {
        // "961" becomes "+961"; "" stays "" and matches index 0.
        if (dialCode != null && !dialCode.isEmpty() && !dialCode.startsWith("+")) dialCode = "+" + dialCode;
        // indexOf gives -1 for a code not in the list, which Math.max turns into 0, the empty
        // entry.
        int index = dialCode == null ? 0 : Math.max(0, dialCodes.indexOf(dialCode));
        codeSpinner.setSelection(index);
    }

    /**
     * The chosen dial code with its "+", or "" when none is chosen.
     */
    public String getPhoneCode() {
        Object selected = codeSpinner.getSelectedItem();
        return selected == null ? "" : selected.toString();
    }

    /**
     * The digits typed, without the leading zeros of a national number.
     */
    public String getPhoneNumber() {
        // Non-digits go first, then leading zeros, e.g. "(03) 123-456" gives "03123456" and then
        // "3123456".
        return inputTextView.getText().toString().replaceAll("[^0-9]", "").replaceFirst("^0+", "");
    }

    public String getInputValue() {
        // E.g. "+961" and "3123456" give "+9613123456"; with no code chosen only the digits
        // remain.
        return getPhoneCode() + getPhoneNumber();
    }

    public EditText getInputTextView() {
        return inputTextView;
    }

    /**
     * Takes a drawable resource id and passes the resolved Drawable to View.setBackground.
     */
    public void setBackground(int drawableRes) {
        setBackground(ContextCompat.getDrawable(getContext(), drawableRes));
    }

    public void setTextColor(int colorRes) {
        textColor = ContextCompat.getColor(getContext(), colorRes);
        inputTextView.setTextColor(textColor);
        // The selected view may not exist before layout; views made later get the colour through
        // the adapter's getView.
        View selected = codeSpinner.getSelectedView();
        if (selected instanceof TextView) ((TextView) selected).setTextColor(textColor);
    }
}
