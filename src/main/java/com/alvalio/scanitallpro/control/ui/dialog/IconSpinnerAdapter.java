/*
 * Supplies a spinner's views from a list of SpinnerItem entries, each shown as a label with an
 * optional icon. getView fills the closed spinner from the spinner_title layout, and
 * getDropDownView fills each open row from spinner_item. Both pick text and icon the same way.
 * Inflation goes through a ThemedSpinnerAdapter.Helper, so rows follow the theme set through
 * setDropDownViewTheme.
 */
package com.alvalio.scanitallpro.control.ui.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvalio.scanitallpro.R;

import java.util.List;

public class IconSpinnerAdapter extends ArrayAdapter<SpinnerItem> implements ThemedSpinnerAdapter {

    private final ThemedSpinnerAdapter.Helper themeWrapper;

    /**
     * The same list is given to the superclass, and rows read it by position, so position must be
     * below its size.
     */
    private List<SpinnerItem> items;

    /**
     * Instantiates a new Icon spinner adapter.
     *
     * @param context the context
     * @param items   the items
     */
    public IconSpinnerAdapter(Context context, List<SpinnerItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
        themeWrapper = new ThemedSpinnerAdapter.Helper(context);
        this.items = items;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        TextView textView;
        ImageView image;

        if (convertView == null) {
            LayoutInflater inflater = themeWrapper.getDropDownViewInflater();
            view = inflater.inflate(R.layout.spinner_item, parent, false);
        } else {
            view = convertView;
        }
        textView = (TextView) view.findViewById(android.R.id.text1);
        // A titleRes of 0 means there is no string resource, so the plain title is used; the
        // SpinnerItem constructor leaves titleRes at 0, so those items show their title string.
        if (items.get(position).titleRes == 0) {
            textView.setText(items.get(position).title);
        } else {
            textView.setText(items.get(position).titleRes);
        }
        image = (ImageView) view.findViewById(android.R.id.icon1);
        // Visibility is set in both branches because a recycled convertView may still carry the
        // previous row's state, for example a hidden icon from an item with iconRes 0.
        if (items.get(position).iconRes <= 0) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(items.get(position).iconRes);
        }
        return view;
    }

    @Override
    public Resources.Theme getDropDownViewTheme() {
        return themeWrapper.getDropDownViewTheme();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        TextView textView;
        ImageView image;

        if (convertView == null) {
            // The dropdown inflater is used here too, so the closed spinner's title is styled by
            // the same theme as its rows.
            LayoutInflater inflater = themeWrapper.getDropDownViewInflater();
            view = inflater.inflate(R.layout.spinner_title, parent, false);
        } else {
            view = convertView;
        }
        textView = (TextView) view.findViewById(android.R.id.text1);
        if (items.get(position).titleRes == 0) {
            textView.setText(items.get(position).title);
        } else {
            textView.setText(items.get(position).titleRes);
        }
        image = (ImageView) view.findViewById(android.R.id.icon1);
        if (items.get(position).iconRes <= 0) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(items.get(position).iconRes);
        }
        return view;
    }

    @Override
    public void setDropDownViewTheme(Resources.Theme theme) {
        themeWrapper.setDropDownViewTheme(theme);
    }
}
