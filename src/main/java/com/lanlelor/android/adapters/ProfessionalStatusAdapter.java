/*
 * Colours the rows of a plain string list by position. ArrayAdapter inflates the given row layout
 * and fills its text view, then the text is tinted with the colour for that row's index.
 */
package com.lanlelor.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.core.content.ContextCompat;

import com.lanlelor.android.basirly.R;

/**
 * Rows of the professional's status dialog, each in its status colour: online, offline, unavailable.
 */
public class ProfessionalStatusAdapter extends ArrayAdapter<String> {

    public ProfessionalStatusAdapter(Context context, int resource, String[] items) {
        super(context, resource, R.id.address_list_item_text, items);
    }

    /**
     * Each row index picks a colour here. Index 3 wraps back to the first colour, because the
     * index is taken modulo the array length.
     */
    private static final int[] COLORS = {R.color.prof_online_color, R.color.prof_offline_color, R.color.prof_busy_color};

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(R.id.address_list_item_text)).setTextColor(ContextCompat.getColor(getContext(), COLORS[position % COLORS.length]));
        return view;
    }
}
