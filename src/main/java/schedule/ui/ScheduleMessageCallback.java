/*
 * Handles the fragment's periodic tick. Each accepted message sets the adapter's time to now and,
 * when arg1 is positive, reposts a copy of itself (same what, arg1 and target) after arg1
 * milliseconds.
 */
package schedule.ui;

import android.os.Handler;
import android.os.Message;
import org.threeten.bp.Instant;

public final class ScheduleMessageCallback implements Handler.Callback {
  public final ScheduleFragment fragment;
  
  public ScheduleMessageCallback(ScheduleFragment fragment) {
    this.fragment = fragment;
  }
  
  @Override
  public final boolean handleMessage(Message message) {
    ScheduleFragment fragment = this.fragment;
    // Only a what naming the first AdapterUpdate constant is accepted; any other constant throws,
    // and an out-of-range what fails on the array lookup.
    if (ScheduleFragment.AdapterUpdate.values()[message.what].ordinal() != 0) {
      throw new IllegalArgumentException();
    }
    // Update the adapter's current time
    fragment.adapter.setCurrentTime(Instant.now());
    if (message.arg1 > 0) {
      // Repeat after arg1 milliseconds
      Message newMessage = Message.obtain(message);
      newMessage.getTarget()
          .sendMessageDelayed(newMessage, message.arg1);
    }
    
    return true;
  }
}
