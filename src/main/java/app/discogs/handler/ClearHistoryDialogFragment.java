/*
 * Asks the user how much history to clear and reports the choice as a Duration to the parent
 * fragment or activity that implements PeriodListener. onAttach finds that listener and onDetach
 * drops it. onCreateDialog builds a single-choice list from a string array. The positive button
 * maps selectedIndex into a parallel integer array of hours, and cancelling reports nothing.
 */
package app.discogs.handler;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.annimon.stream.Stream;
import com.einzelcode.woofmoo.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.threeten.bp.Duration;

public class ClearHistoryDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener
{
    public static interface PeriodListener {
        void onPeriodSelected(ClearHistoryDialogFragment dialog, @Nullable Duration age);
    }
    public PeriodListener listener;
    public int selectedIndex;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is checked before the activity, so the hosting fragment wins when
        // the dialog is shown from a child fragment manager; if neither implements PeriodListener,
        // listener stays null and onClick returns at once.
        final Object parent = Stream.of(new Object[] { getParentFragment(), getActivity() })
                .select(PeriodListener.class)
                .findFirst()
                .orElse(null);
        listener = (PeriodListener) parent;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();

        // Every dialog built here, including one rebuilt after recreation, starts with the first
        // period selected.
        selectedIndex = 0;

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.ThemeOverlayMaterialAlertDialog_Centered_ListView);
        builder.setTitle(R.string.title_clear_history_period);
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setPositiveButton(R.string.action_clear, this);

        // Single choice list of periods
        final int checkedItem = selectedIndex;
        final ChoiceClickListener choiceListener = new ChoiceClickListener(ClearHistoryDialogFragment.this);
        builder.setSingleChoiceItems(R.array.periods_clear_history_text, checkedItem, choiceListener);

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener == null) {
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final int[] hours = requireContext().getResources().getIntArray(R.array.periods_clear_history_hours);
            // The hours array is indexed by the position in the text array, so the two resources
            // must line up entry for entry; an index outside the hours array reports nothing.
            if (selectedIndex < 0 || selectedIndex >= hours.length) {
                return;
            }

            final int duration = hours[selectedIndex];
            final Duration period;

            // A negative number of hours clears the whole history
            if (duration < 0) {
                period = null;
            } else {
                // An entry of 24, for example, reports Duration.ofHours(24); an entry of zero
                // gives a zero Duration rather than null.
                period = Duration.ofHours(duration);
            }

            listener.onPeriodSelected(this, period);
        }
    }
}
