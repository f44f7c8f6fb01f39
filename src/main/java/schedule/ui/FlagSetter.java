/*
 * Sets a loader's started flag and calls scheduleRefresh only when the flag actually changes, so
 * passing the current value again does nothing.
 */
package schedule.ui;

import app.feed.NetworkLoader;
import com.annimon.stream.function.Consumer;

public final class FlagSetter implements Consumer<NetworkLoader> {
  public final boolean enabled;
  
  public FlagSetter(boolean enabled) {
    this.enabled = enabled;
  }
  
  @Override
  public final void accept(NetworkLoader l) {
    if (enabled != l.started) {
      l.started = enabled;
      l.scheduleRefresh();
    }
  }
}
