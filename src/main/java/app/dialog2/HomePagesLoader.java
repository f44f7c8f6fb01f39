/*
 * A fragment base that listens for screen on and off broadcasts only while started and reports
 * user visible hint transitions, leaving both reactions to subclasses through empty hooks. It also
 * offers the host's preferences and the screen state as helpers.
 */
package app.dialog2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.listeners.ThemedActivity;
import app.util.AppHelpers;

/**
 * Base fragment that tells subclasses when the screen turns on or off while it is started, and
 * when its user visible hint changes.
 */
public class HomePagesLoader extends Fragment {

    /**
     * The options menu, kept by subclasses when they create it.
     */
    public Menu optionsMenu;

    /**
     * True between onStart and onStop, while the screen receiver is registered.
     */
    public boolean receiverRegistered;

    /**
     * The last value given to setUserVisibleHint.
     */
    public boolean visibleToUser;

    /**
     * Any action other than screen on counts as screen off; the filter admits only the two screen
     * actions.
     */
    public final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onScreenStateChanged(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
        }
    };

    /**
     * True unless the screen is known to be off.
     */
    public boolean isScreenInteractive() {
        return AppHelpers.isScreenInteractive(getContext());
    }

    /**
     * The preferences of a host activity that provides them, otherwise null.
     */
    public SharedPreferences getPreferences() {
        FragmentActivity a = getActivity();
        // Any other host gives null, so callers must check the result.
        return a instanceof ThemedActivity.PreferencesProvider ? ((ThemedActivity.PreferencesProvider) a).getPreferences() : null;
    }

    /**
     * Called while started when the screen turns on or off; intended for subclasses.
     */
    public void onScreenStateChanged(boolean screenOn) {
    }

    /**
     * Called when the user visible hint changes; intended for subclasses.
     */
    public void onUserVisibleHintChanged(boolean isVisibleToUser) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The old value is read before super, so the callback fires only on a change.
        boolean priorValue = getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        if (isVisibleToUser != priorValue) {
            onUserVisibleHintChanged(isVisibleToUser);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag and the registration change together, so receiverRegistered tells whether
        // unregistering is due.
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on the activity, so onStop must unregister it from the same activity; the
        // pairing keeps broadcasts from reaching a stopped fragment.
        requireActivity().registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        receiverRegistered = false;
        // Removes the receiver registered in onStart; requireActivity throws if the fragment has
        // no activity at this point.
        requireActivity().unregisterReceiver(screenReceiver);
    }
}
