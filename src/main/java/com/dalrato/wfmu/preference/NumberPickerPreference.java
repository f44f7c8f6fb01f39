/*
 * DialogPreference that holds one int, with the minimum, maximum, step, wrap and summary behaviour
 * configured in XML. The value is persisted with persistInt and can be shown as the summary,
 * either as a plain number or as a quantity string. Every constructor chains into the
 * four-argument one, which reads TEXT_ATTRS and installs a NumberPickerChangeListener; as in
 * EditTextPreference2, the listener is kept in a field rather than passed to the base class.
 * currentValue is the state shared by setValue, onSetInitialValue and instance-state save and
 * restore.
 */
package com.dalrato.wfmu.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;

import app.constants.StyleableAttrs;

import app.preference.NumberPickerChangeListener;

public final class NumberPickerPreference extends DialogPreference {
    /**
     * A resource id of 0 means none. A nonzero pluralResId makes setValue format the summary as a
     * quantity string.
     */
    public int summaryResId, pluralResId;

    public int minValue, maxValue, currentValue, stepSize;
    public boolean showSummary;
    public boolean wrapSelector;
    public Preference.OnPreferenceChangeListener changeListener;

    @Override
    public void setOnPreferenceChangeListener(final Preference.OnPreferenceChangeListener onPreferenceChangeListener) {
        changeListener = onPreferenceChangeListener;
    }

    public NumberPickerPreference(final Context context) {
        this(context, null);
    }

    public NumberPickerPreference(final Context context, final AttributeSet attrs) {
        // When no style is given, the app's dialogPreferenceStyle attribute is used.
        this(context, attrs, com.einzelcode.woofmoo.R.attr.dialogPreferenceStyle);
    }

    public NumberPickerPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public NumberPickerPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // The indices used into TEXT_ATTRS are: 0 max, 1 step, 2 min, 3 summary resource, 4 plural
        // resource, 5 show summary and 6 wrap. When an attribute is absent, min and max default to
        // 0 and wrapping defaults to on.
        TypedArray textArray = getContext().obtainStyledAttributes(attrs, StyleableAttrs.TEXT_ATTRS, defStyleAttr, defStyleRes);
        try {
            minValue = textArray.getInt(2, 0);
            maxValue = textArray.getInt(0, 0);
            showSummary = textArray.getBoolean(5, false);
            stepSize = textArray.getInt(1, 131072);
            wrapSelector = textArray.getBoolean(6, true);
            summaryResId = textArray.getResourceId(3, 0);
            pluralResId = textArray.getResourceId(4, 0);
        } finally {
            textArray.recycle();
        }
        setOnPreferenceChangeListener(new NumberPickerChangeListener(this));
    }

    @Override
    public int getDialogLayoutResource() {
        return com.einzelcode.woofmoo.R.layout.dialog_number_picker;
    }

    @Override
    public Object onGetDefaultValue(final TypedArray a, final int index) {
        // The fallback, used when the entry has no value, clamps 0 up to minValue and then down to
        // maxValue. For example, min 5 and max 100 give 5, min -3 and max 10 give 0, and min 5 and
        // max 2 give 2.
        return a.getInt(index, Math.min(maxValue, Math.max(0, minValue)));
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // The class is compared exactly, and any other state object is handed to super unchanged.
        if (!state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        currentValue = myState.value;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference gets its value back from storage, so only a non-persistent one
        // carries currentValue in the saved state.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = currentValue;
        return myState;
    }

    @Override
    public void onSetInitialValue(Object defaultValueObj) {
        // With no default, the persisted int is used, falling back to currentValue. A non-null
        // default that is not an Integer makes the cast throw ClassCastException.
        final int defaultValue = (defaultValueObj == null) ? getPersistedInt(currentValue) : (int) defaultValueObj;
        setValue(defaultValue);
    }

    public void setValue(final int value) {
        currentValue = value;
        persistInt(value);
        if (showSummary) {
            final String summary;
            if (pluralResId == 0) {
                summary = Integer.toString(value);
            } else {
                final Context context = getContext();
                // value both picks the plural form and fills the format argument; for example, 1
                // selects the "one" form formatted with 1.
                summary = context.getResources().getQuantityString(pluralResId, value, value);
            }

            setSummary(summary);
        }
    }

    /**
     * The parcel layout is the superclass state followed by one int. The Parcel constructor reads
     * it back in that same order.
     */
    public static class SavedState extends BaseSavedState {
        public int value;

        public SavedState(Parcel source) {
            super(source);
            value = source.readInt();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
