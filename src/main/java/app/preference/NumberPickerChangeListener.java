/*
 * Handles value changes for a NumberPickerPreference by storing a non-null value with setValue
 * first, then returning the preference's own changeListener verdict, or true when none is set.
 */
package app.preference;

import androidx.preference.Preference;

import com.dalrato.wfmu.preference.NumberPickerPreference;

public final class NumberPickerChangeListener
   implements Preference.OnPreferenceChangeListener
{
   public final NumberPickerPreference preference;

   public NumberPickerChangeListener(NumberPickerPreference preference)
   {
      this.preference = preference;
   }

   @Override public final boolean onPreferenceChange(Preference preference1, Object newValue)
   {
      final NumberPickerPreference preference = this.preference;
      if (newValue != null)
      {
         // The value is stored before the delegate listener is asked, so it is set whatever the
         // listener returns.
         preference.setValue((Integer) newValue);
      }

      boolean result = preference.changeListener == null || preference.changeListener.onPreferenceChange(preference1, newValue);
      return result;
   }
}
