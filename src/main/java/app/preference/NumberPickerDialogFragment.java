/*
 * Edits a NumberPickerPreference's value in a dialog whose range, wrapping and plural suffix come
 * from the preference. The picker value is mirrored into pickerState on bind, on every change and
 * on view destruction, and onSaveInstanceState copies it out. After recreation onCreate reads it
 * back, so onBindDialogView shows that value instead of the preference's stored one. The
 * preference changes only when the dialog closes positively and callChangeListener accepts the
 * value.
 */
package app.preference;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalrato.wfmu.preference.NumberPickerPreference;
import com.einzelcode.woofmoo.R;

import androidx.preference.PreferenceDialogFragmentCompat;

import androidx.transition.TransitionManager;

import androidx.core.view.ViewCompat;

import androidx.constraintlayout.widget.ConstraintSet;

public final class NumberPickerDialogFragment extends PreferenceDialogFragmentCompat
   implements NumberPicker.OnValueChangeListener
{
   public static final int NO_VALUE = 0;

   /**
    * Updated on every picker change and copied into outState by onSaveInstanceState.
    */
   public final Bundle pickerState = new Bundle(1);
   /**
    * Separates a restored value of 0 from no restored value at all.
    */
   public boolean hasSavedValue;
   public int savedValue;
   public ConstraintLayout layout;
   public NumberPicker picker;
   public TextView suffixView;
   public ConstraintSet suffixConstraints;

   @Override
   public void onCreate(Bundle bundle)
   {
      super.onCreate(bundle);

      // A non-null bundle means the dialog was recreated, so in onBindDialogView the saved value takes priority
      // over the preference's current value.
      if (bundle != null)
      {
         hasSavedValue = true;
         // Same key pickerState writes; getInt yields 0 if the key is absent.
         savedValue = bundle.getInt("number_picker_value");
      }
   }

   @Override
   public void onBindDialogView(View view)
   {
      NumberPickerPreference preference = getPreference();

      layout = (ConstraintLayout) ViewCompat.requireViewById(view, R.id.layout);
      picker = (NumberPicker) ViewCompat.requireViewById(view, R.id.number_picker);
      suffixView = (TextView) ViewCompat.requireViewById(view, R.id.suffix);
      // Snapshot of the constraints as inflated, used as the base for showing or hiding the
      // suffix.
      suffixConstraints = new ConstraintSet();
      suffixConstraints.clone(layout);

      picker.setOnValueChangedListener(this);
      // Range is set before the value so setValue is clamped into min..max.
      picker.setMinValue(preference.minValue);
      picker.setMaxValue(preference.maxValue);

      final int currentValue = hasSavedValue
         ? savedValue
         : preference.currentValue;

      // Seeds pickerState so a save before any picker change still keeps the shown value.
      pickerState.putInt("number_picker_value", currentValue);
      picker.setValue(currentValue);

      if (preference.stepSize > 0)
      {
         picker.setDescendantFocusability(preference.stepSize);
      }

      picker.setWrapSelectorWheel(preference.wrapSelector);
      // Shows the suffix for the starting value without waiting for a change.
      updateSuffix(currentValue);
   }

   @Override
   public void onDestroyView()
   {
      super.onDestroyView();

      // Snapshots the last picker value before the reference is dropped.
      pickerState.putInt("number_picker_value", picker.getValue());
      picker = null;
   }

   @Override public void onDialogClosed(boolean positive)
   {
      if (positive)
      {
         // Reads the value the user settled on; nothing is written on a negative close.
         int value = picker.getValue();
         NumberPickerPreference preference = getPreference();
         // The value is stored only on a positive result, and only if the preference's callChangeListener accepts
         // it.
         if (preference.callChangeListener(value))
         {
            preference.setValue(value);
         }
      }
   }

   public final NumberPickerPreference getPreference()
   {
      return (NumberPickerPreference) super.getPreference();
   }

   public final void updateSuffix(int value)
   {
      final NumberPickerPreference p = getPreference();
      final int resId = p.summaryResId;
      // A preference without summaryResId shows no suffix.
      if (resId == 0)
         return;

      // Picks the plural form for the value, e.g. in English 1 selects the "one" text and 5 the
      // "other" text.
      CharSequence newText = requireContext().getResources().getQuantityText(resId, value);
      CharSequence oldText = suffixView.getText();
      // Empty and null count as equal, so switching between two empty texts triggers no
      // transition.
      if (!TextUtils.equals(
         TextUtils.isEmpty(newText) ? null : newText,
         TextUtils.isEmpty(oldText) ? null : oldText))
      {
         ConstraintSet cs;
         suffixView.setText(newText);
         // Empty text reverts to the constraints as inflated; otherwise a copy with the suffix
         // view set to VISIBLE (0) is applied.
         if (TextUtils.isEmpty(newText))
         {
            cs = suffixConstraints;
         }
         else
         {
            cs = new ConstraintSet();
            cs.clone(suffixConstraints);
            cs.setVisibility(suffixView.getId(), 0);
         }

         // Animates the layout change that applyTo makes.
         TransitionManager.beginDelayedTransition(layout, null);
         cs.applyTo(layout);
      }
   }

   @Override public void onValueChange(final NumberPicker numberPicker, final int oldVal, final int newVal)
   {
      // Keeps pickerState current so a save at any moment holds the latest value.
      pickerState.putInt("number_picker_value", numberPicker.getValue());
      // The suffix view is null until onBindDialogView has run.
      if (suffixView != null)
      {
         updateSuffix(newVal);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Copies the mirrored value into the state that onCreate reads after recreation.
      outState.putAll(pickerState);
   }
}
