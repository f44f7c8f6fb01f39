/*
 * Dialog fragment that shows a time picker opened at the hour and minute packed into its arguments
 * by newInstance, and reports the time the user sets to a TimeSetListener found on its host.
 * onCreateDialog builds the platform TimePickerDialog with this fragment as its time-set callback,
 * and onTimeSet forwards the result.
 */
package ui.timepicker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.annimon.stream.Stream;
import androidx.fragment.app.DialogFragment;

public final class TimePickerFragment extends DialogFragment
    implements TimePickerDialog.OnTimeSetListener {

  /**
   * Create instances here, since onCreateDialog reads HOUR and MINUTE from the arguments without
   * checking that they were set.
   */
  @NonNull
  public static TimePickerFragment newInstance(final int hour, final int minute) {
    final Bundle arguments = new Bundle(2);
    arguments.putInt("HOUR", hour);
    arguments.putInt("MINUTE", minute);
    final TimePickerFragment timePickerFragment = new TimePickerFragment();
    timePickerFragment.setArguments(arguments);
    return timePickerFragment;
  }

  // =================================
  // Public API
  // =================================

  @Nullable public TimeSetListener timeSetListener;

  /**
   * Implemented by the host; when both the parent fragment and the activity implement it, the
   * parent fragment is used.
   */
  public interface TimeSetListener {
    void onTimeChanged(@NonNull TimePickerFragment target, int hour, int minute);
  }

  @Override
  @MainThread
  @CallSuper
  public void onAttach(@NonNull final Context context) {
    // The listener is looked up on attach rather than passed in, and onDetach clears it again.
    super.onAttach(context);
    timeSetListener =
        Stream.of(new Object[] {this.getParentFragment(), this.getActivity()}).select(TimeSetListener.class).findFirst().orElse(null);
  }

  @Override
  @NonNull
  @MainThread
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    final Context context = requireContext();
    // Whether the clock is 24-hour follows the device setting returned by
    // DateFormat.is24HourFormat.
    return new TimePickerDialog(
        context,
        this,
        getArguments().getInt("HOUR"),
        getArguments().getInt("MINUTE"),
        DateFormat.is24HourFormat(context));
  }

  @Override
  @MainThread
  @CallSuper
  public void onDetach() {
    super.onDetach();
    timeSetListener = null;
  }

  @Override
  @MainThread
  public void onTimeSet(final TimePicker view, final int hour, final int minute) {
    // With no listener attached, the chosen time is dropped.
    final TimeSetListener listener = timeSetListener;
    if (null != listener) listener.onTimeChanged(this, hour, minute);
  }
}
