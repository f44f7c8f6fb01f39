/*
 * EditTextPreference that builds its own EditText from XML attributes (hint, maximum length, trim
 * flag, fixed summary) and can optionally trim text before storing it. Each constructor calls
 * init, which reads the attributes and installs an EditTextChangeListener wrapping this
 * preference. Because setOnPreferenceChangeListener is overridden, that listener and any later one
 * are kept in changeListener and never reach the base class. When fixedSummary is set, attaching
 * to a preference hierarchy shows the stored string as the summary.
 */
package com.dalrato.wfmu.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.constants.StyleableAttrs;

import app.preference.EditTextChangeListener;

import androidx.preference.PreferenceManager;

import app.util.AppHelpers;

import androidx.appcompat.widget.AppCompatEditText;

public final class EditTextPreference2 extends EditTextPreference {
    public boolean fixedSummary;
    public Preference.OnPreferenceChangeListener changeListener;
    public EditText editText;
    public boolean trimText;

    /**
     * Saves the text to the {@link SharedPreferences}, trimmed first when {@link #trimText} is set.
     *
     * @param text The text to save
     */
    @Override
    public void setText(String text) {
        // The old value is read before super.setText, so the comparison below sees the value as it
        // was before the write.
        String backupText = getText();

        if (trimText) {
            // The text is replaced by the result of AppHelpers.trimOrNull before it is both saved
            // and compared.
            text = AppHelpers.trimOrNull(text);
        }
        super.setText(text);

        // notifyChanged only fires on a real change. TextUtils.equals treats two nulls as equal,
        // so clearing an already empty value does nothing.
        if (!TextUtils.equals(text, backupText)) {
            notifyChanged();
        }
    }

    public EditTextPreference2(final Context context) {
        super(context);
        init(null, 0, 0);
    }

    public EditTextPreference2(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init(attributeSet, 0, 0);
    }

    public EditTextPreference2(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(attributeSet, defStyleAttr, 0);
    }

    public EditTextPreference2(final Context context, final AttributeSet attributeSet, final int defStyleAttr, final int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        init(attributeSet, defStyleAttr, defStyleRes);
    }

    /**
     * Overrides {@link EditTextPreference#setOnPreferenceChangeListener(OnPreferenceChangeListener)}
     * to keep the listener in {@link #changeListener} instead of passing it to the superclass.
     *
     * @param onPreferenceChangeListener Listener to keep.
     */
    @Override
    public void setOnPreferenceChangeListener(final OnPreferenceChangeListener onPreferenceChangeListener) {
        // super is not called here, so the base Preference never holds this listener. A later call
        // replaces the EditTextChangeListener that init installed.
        changeListener = onPreferenceChangeListener;
    }

    public final void init(final AttributeSet attributeSet, final int defStyleAttr, final int defStyleRes) {
        final Context context = getContext();

        // The attribute set is also passed to the EditText, so XML attributes apply to it as well.
        // The id is android.R.id.edit.
        editText = new AppCompatEditText(context, attributeSet);
        editText.setId(android.R.id.edit);

        // The indices used into SWITCH_ATTRS are: 0 for the hint, 1 for the maximum length, 2 for
        // the trim flag and 3 for the fixed-summary flag. The array is recycled in finally even if
        // a read throws.
        TypedArray a = context.obtainStyledAttributes(attributeSet, StyleableAttrs.SWITCH_ATTRS, defStyleAttr, defStyleRes);
        try {
            fixedSummary = a.getBoolean(3, false);
            editText.setHint(a.getString(0));
            trimText = a.getBoolean(2, false);
            // A LengthFilter is only added when index 1 has a value; otherwise the field has no
            // length limit.
            if (a.hasValue(1)) {
                editText.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(a.getInt(1, Integer.MAX_VALUE))
                });
            }
        } finally {
            a.recycle();
        }

        // This runs last, after the attribute fields have been set.
        setOnPreferenceChangeListener(new EditTextChangeListener(this));
    }

    @Override
    public void onAttachedToHierarchy(final PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);

        if (fixedSummary) {
            final SharedPreferences prefs;
            if (getPreferenceManager() == null) {
                prefs = null;
            } else {
                getPreferenceDataStore();
                prefs = getPreferenceManager().getSharedPreferences();
            }

            // The summary is read from the stored string under getKey(), with a null default, so
            // the summary is cleared when nothing has been saved.
            setSummary(prefs.getString(getKey(), null));
        }
    }
}
