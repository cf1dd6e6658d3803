/*
 * A plain ArrayAdapter over the given labels. Any row layout passed in must contain the
 * address_list_item_text view that shows each label.
 */
package com.lanlelor.android.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.lanlelor.android.basirly.R;

/**
 * Rows of the professional's request filter dialog: pending, closed, rejected.
 */
public class ProfessionalFilterAdapter extends ArrayAdapter<String> {

    public ProfessionalFilterAdapter(Context context, int resource, String[] items) {
        super(context, resource, R.id.address_list_item_text, items);
    }
}
