/*
 * Adapts a string array to a spinner-style list whose rows come from the given layout. Each string
 * is written into the row's country_name text view, and that view is cached in a CountriesHolder
 * tag so it can be reused. getView always builds rows this way, but getDropDownView does so only
 * for position 0 and leaves the other dropdown rows to ArrayAdapter's default.
 */
package com.lanlelor.android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lanlelor.android.basirly.R;
import com.lanlelor.android.widgets.FrutigerLtArabic65BoldTextView;

public class SettingsHelpAdapter extends ArrayAdapter {

    /**
     * Reassigned on every bindView call, so it only refers to the row bound last.
     */
    private CountriesHolder holder;
    private String[] items;
    private int layoutResId;
    /**
     * 0 keeps the layout's own text color; any other value is applied when a row is first
     * inflated, not when a row is reused.
     */
    private int textColor = 0;
    public SettingsHelpAdapter(Activity activity, int layoutResId, String[] items) {
        super(activity, layoutResId, items);
        this.items = items;
        this.layoutResId = layoutResId;
    }

    public View bindView(int position, View convertView, ViewGroup parent, boolean dropdown) {
        View view = convertView;
        if (view == null) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(layoutResId, null);
            holder = new CountriesHolder();
            holder.countryName =(FrutigerLtArabic65BoldTextView) view.findViewById(R.id.country_name);
            if(textColor != 0)
            {
                holder.countryName.setTextColor(textColor);
            }
            view.setTag(holder);
        } else {
            holder = ((CountriesHolder) view.getTag());
        }
        holder.countryName.setText(items[position]);
        return view;
    }

    @Override
    public int getCount() {
        return (items != null) ?  items.length : 0 ;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A recycled view tagged with CountriesHolder was built by bindView. Position 0 reuses
        // only such a view, and other positions pass null instead of one, so the base class never
        // has to reuse a row of the other kind.
        boolean customRow = convertView != null && convertView.getTag() instanceof CountriesHolder;
        return (position == 0) ? bindView(position, customRow ? convertView : null, parent, true) : super.getDropDownView(position, customRow ? null : convertView, parent);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return (items != null && items[position] != null) ? items[position] : null;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        return bindView(position, convertView, parent, false);
    }
    public class CountriesHolder {
        public FrutigerLtArabic65BoldTextView countryName;
    }
}
