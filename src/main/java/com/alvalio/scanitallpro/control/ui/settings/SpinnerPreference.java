/*
 * Preference row that shows a drop-down Spinner over entries and stores the entryValues string at
 * the chosen position. The constructors read both arrays from XML attributes. onSetInitialValue
 * turns the stored or default value into selectedIndex. Each bind builds an adapter over entries,
 * selects that index and persists the value of every later pick. Display reads entries and storage
 * reads entryValues at the same position, so the two arrays line up by index.
 */
package com.alvalio.scanitallpro.control.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.R.styleable;

public class SpinnerPreference extends Preference {
    /**
     * Both arrays stay empty unless attributes supply them, so an unset entries attribute gives a
     * spinner with no items.
     */
    protected String[] entries = new String[0];
    protected String[] entryValues = new String[0];
    /**
     * Index into both arrays; stays 0 when the stored value matches no entry value.
     */
    int selectedIndex = 0;

    private LayoutInflater inflater;

    public SpinnerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.preference_spinner);
        readAttributes(context, attrs);
        inflater = LayoutInflater.from(getContext());
    }

    public SpinnerPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setLayoutResource(R.layout.preference_spinner);
        readAttributes(context, attrs);
        inflater = LayoutInflater.from(getContext());
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, styleable.SpinnerPreference);

        // A resource id of 0 means unset and keeps the empty default.
        int entriesId = typedArray.getResourceId(styleable.SpinnerPreference_android_entries, 0);
        if (entriesId != 0) {
            this.entries = context.getResources().getStringArray(entriesId);
        }

        int entryValuesId = typedArray.getResourceId(styleable.SpinnerPreference_android_entryValues, 0);
        if (entryValuesId != 0) {
            this.entryValues = context.getResources().getStringArray(entryValuesId);
        }

        // Returns the TypedArray to the framework; it must not be read after this.
        typedArray.recycle();
    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default is read as a string from the default-value attribute, the same type that is
        // persisted.
        return a.getString(index);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        final Spinner spinner = (Spinner) holder.findViewById((R.id.pre_spinner));

        // Clicking anywhere on the row opens the drop-down, not only the spinner itself.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.performClick();
            }
        });

        // Minimal adapter with one view type and ids equal to positions. Observers are not kept,
        // so entries are read as they stand at each bind.
        spinner.setAdapter(new SpinnerAdapter() {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Reuses convertView when given; otherwise inflates the drop-down item layout.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.preference_spinner_dropdown_item, parent, false);
                }
                TextView tvText = (TextView) convertView.findViewById(android.R.id.text1);
                tvText.setText(entries[position]);
                return convertView;

            }

            @Override
            public int getCount() {
                return entries.length;
            }

            @Override
            public Object getItem(int position) {
                // Returns null; the selection listener works from the position, not the item.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The closed spinner uses the same layout as each drop-down row.
                return getDropDownView(position, convertView, parent);
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public boolean isEmpty() {
                // Reports false even when entries is empty.
                return false;
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
            }
        });

        // Restores the index from onSetInitialValue or the last pick before the listener is
        // attached.
        spinner.setSelection(selectedIndex);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Keeps selectedIndex in step so a rebind shows the pick, and saves the value at
                // that position; position 2 saves entryValues[2].
                selectedIndex = position;
                persistString(entryValues[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
        // Restoring reads the stored value with a null fallback; otherwise the default from
        // onGetDefaultValue is used. The first match under the null-safe TextUtils.equals sets the
        // index, so a value equal to entryValues[3] gives 3.
        final String selectedValue = restorePersistedValue ? getPersistedString(null) : (String) defaultValue;
        for (int i = 0; i < entryValues.length; i++) {
            if (TextUtils.equals(entryValues[i], selectedValue)) {
                selectedIndex = i;
                break;
            }

        }
    }
}
