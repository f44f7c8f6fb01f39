package app.actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrato.wfmu.activity.MainActivity;

import com.annimon.stream.IntStream;

/**
 * {@link BroadcastReceiver} for the result broadcast of one specific request.
 * It unregisters itself once the broadcast answering that request arrives.
 */
public class PendingActionReceiver extends BroadcastReceiver {

    /**
     * Request code used to recognise the broadcast answering our request.
     */
    public final int requestCode;

    /**
     * Playlist ID passed to the owner once the request succeeded.
     */
    public final long entryId;

    /**
     * Fragment whose setAutoDownload is called for entryId when every result code is zero.
     */
    public final PlaylistsFragment owner;

    /**
     * Constructor.
     *
     * @param requestCode Request code used to recognise our result broadcast
     * @param entryId     Playlist ID the result applies to
     */
    public PendingActionReceiver(PlaylistsFragment fragment,
                                 int requestCode, long entryId) {
        this.owner = fragment;
        this.requestCode = requestCode;
        this.entryId = entryId;
    }

    /**
     * Receives the result broadcast.
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignore broadcasts answering other requests.
        int actualRequestCode = intent.getIntExtra(
                MainActivity.EXTRA_REQUEST_CODE, -1);
        // A broadcast without a request code reads as -1, so it matches only a receiver built with
        // -1.
        if (this.requestCode != actualRequestCode) {
            return;
        }
        // Only the matching broadcast reaches the finally below, so broadcasts for other requests
        // leave this receiver registered.
        try {
            int[] resultCodes = intent.getIntArrayExtra(
                    MainActivity.EXTRA_GRANT_RESULTS);
            // An empty result array changes nothing, but the receiver is still unregistered.
            if (resultCodes.length != 0) {
                // Act only when every result code is zero.
                IntStream codes = IntStream.of(resultCodes);
                boolean anyNonZero = false;
                while (codes.iterator().hasNext()) {
                    if (codes.iterator().nextInt() != 0) {
                        anyNonZero = true;
                        break;
                    }
                }
                // A single non-zero code is enough to leave auto-download untouched.
                if (!anyNonZero) {
                    owner.setAutoDownload(entryId, true);
                }
            }
        } finally {
            // Unregister this specific instance.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }

}
