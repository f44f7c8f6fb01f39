package schedule.ui;

import app.feed.NetworkLoader;

public final class FlagSetter implements w1.f_2<NetworkLoader> {
  public final boolean enabled;
  
  public FlagSetter(boolean enabled) {
    this.enabled = enabled;
  }
  
  @Override
  public final void a(NetworkLoader l) {
    // A refresh is scheduled only when the flag actually changes, so repeated calls are cheap.
    if (enabled != l.started) {
      l.started = enabled;
      l.scheduleRefresh();
    }
  }
}
