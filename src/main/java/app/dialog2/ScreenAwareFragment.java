package app.dialog2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;
import app.ui.listeners.ThemedActivity;

import dialog.BaseDialogFragment;

import com.annimon.stream.Stream;

/**
 * Screen on and off broadcasts are received only between onStart and onStop, and they reach the handler as
 * messages.
 */
public class ScreenAwareFragment extends BaseDialogFragment implements ThemedActivity.PreferencesProvider {

    public boolean receiverRegistered;

    public enum ScreenEvent {
        ON_INTERACTIVE_CHANGED
    }

    public void onScreenStateChanged(boolean screenOn) {
        // intended as a callback for subclasses
    }

    public final Handler screenHandler = new Handler(new ShowMessageCallback(this));

    public final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null) return;
            boolean screenOn;
            // The filter in onStart registers only these two actions, so any other action throws.
            if (action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = action.equals(Intent.ACTION_SCREEN_ON);
            } else {
                throw new IllegalStateException();
            }
            // arg1 carries the flag, 1 for screen on and 0 for off. The handler was built with no
            // looper argument, so it handles the message on the looper of the thread that created
            // it.
            Message m = screenHandler.obtainMessage(ScreenAwareFragment.ScreenEvent.ON_INTERACTIVE_CHANGED.ordinal(), screenOn ? 1 : 0, 0);
            ScreenAwareFragment.this.screenHandler.sendMessage(m);
        }
    };

    public void onInteractiveChanged(boolean interactive) {
        // Intended as a callback for subclasses.
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The old value is captured before super.setUserVisibleHint, so onInteractiveChanged fires only when the
        // value actually changes.
        boolean priorValue = getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser != priorValue) {
            onInteractiveChanged(isVisibleToUser);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        receiverRegistered = true;
        IntentFilter iF = new IntentFilter();
        Stream actions = Stream.of(new String[]{Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF});
        while (actions.iterator().hasNext()) {
            iF.addAction((String) actions.iterator().next());
        }
        requireActivity().registerReceiver(screenReceiver, iF);
    }

    @Override
    public void onStop() {
        super.onStop();
        receiverRegistered = false;
        requireActivity().unregisterReceiver(screenReceiver);
        // Messages still queued are dropped, so no screen event is handled after onStop.
        screenHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public SharedPreferences getPreferences() {
        FragmentActivity a = getActivity();
        return a instanceof ThemedActivity.PreferencesProvider ? ((ThemedActivity.PreferencesProvider) a).getPreferences() : null;
    }
}
