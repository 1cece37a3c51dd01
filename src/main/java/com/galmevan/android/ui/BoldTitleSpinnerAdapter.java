/*
 * Feeds a spinner from a list of maps, putting each map's "text" value on the first line and
 * "subText" on the second line of Android's built-in two-line item, with the first line bold.
 */
package com.galmevan.android.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class BoldTitleSpinnerAdapter extends SimpleAdapter {

    public BoldTitleSpinnerAdapter(Activity context, List<Map<String, String>> items) {
        super(context, items, android.R.layout.simple_list_item_2,
                new String[] { "text", "subText"}, new int[] {android.R.id.text1, android.R.id.text2});
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The base adapter builds or reuses the row and fills both lines; only the title's
        // typeface is changed afterwards.
        View view = super.getDropDownView(position, convertView, parent);

        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        return view;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The same bolding is applied to the view shown in the closed spinner.
        View view = super.getView(position, convertView, parent);

        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        return view;
    }

}
