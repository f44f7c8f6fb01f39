/*
 * Intercepts value changes for an EditTextPreference2: it optionally trims whitespace, asks the
 * preference's own changeListener (accepting when none is set), and on acceptance writes the text
 * into the preference when fixedSummary is on.
 */
package app.preference;

import androidx.preference.Preference;

import com.dalrato.wfmu.preference.EditTextPreference2;

import app.util.AppHelpers;

public final class EditTextChangeListener
   implements Preference.OnPreferenceChangeListener
{
   public final EditTextPreference2 preference;

   public EditTextChangeListener(EditTextPreference2 preference)
   {
      this.preference = preference;
   }

   @Override public final boolean onPreferenceChange(Preference preference1, Object newValue)
   {
      final EditTextPreference2 preference = this.preference;
      if (preference.trimText)
      {
         // Trimming happens before the delegate listener runs, so it sees and validates the
         // trimmed value.
         newValue = AppHelpers.trimWhitespace((CharSequence) newValue);
      }

      boolean result = preference.changeListener == null || preference.changeListener.onPreferenceChange(preference1, newValue);
      if (result)
      {
         if (preference.fixedSummary)
         {
            preference.setText((String) newValue);
         }
      }
      return result;
   }
}
