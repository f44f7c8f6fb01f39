/*
 * Decides whether the device has a usable network connection. On API 29 and up, isConnected checks
 * the capabilities of the active network against the TRANSPORT_TYPES and CAPABILITIES tables built
 * at class load. On older releases it falls back to the connected state of the active NetworkInfo.
 */
package app.util2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.content.ContextCompat;
import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;

import com.annimon.stream.function.ToIntFunction;

import com.annimon.stream.internal.Operators;

import com.annimon.stream.operator.ObjMapToInt;

public final class NetworkConnectivityUtils {
    // TRANSPORT_WIFI, TRANSPORT_ETHERNET, TRANSPORT_CELLULAR
    public static final int[] TRANSPORT_TYPES = IntStream.of(1, 3, 0).toArray();
    /**
     * Filled in the static block. On API 28 and up it holds all five listed capabilities, on API
     * 23 to 27 the first three, and below 23 only the first two, since withoutNulls drops each
     * entry whose version check failed.
     */
    public static final int[] CAPABILITIES;

    static {
        final Stream candidates = Stream.of(new Integer[] {
                                        12, /* NET_CAPABILITY_INTERNET */
                                        13, /* NET_CAPABILITY_NOT_RESTRICTED */

                                    ((Build.VERSION.SDK_INT >= 23) ? 16 : null), /* NET_CAPABILITY_VALIDATED */
                                    ((Build.VERSION.SDK_INT >= 28) ? 19 : null), /* NET_CAPABILITY_FOREGROUND */
                                    ((Build.VERSION.SDK_INT >= 28) ? 21 : null)  /* NET_CAPABILITY_NOT_SUSPENDED */
                                                                             }).withoutNulls();
        final ToIntFunction unbox = (ToIntFunction<Integer>) Integer::intValue;
        CAPABILITIES = Operators.toIntArray(new ObjMapToInt<>(candidates.iterator(), unbox));
    }

    /**
     * A missing ConnectivityManager, active network or capability set yields false.
     */
    public static boolean isConnected(final Context context) {
        final ConnectivityManager manager = ContextCompat.getSystemService(context, ConnectivityManager.class);
        if (manager == null) return false;
        if (Build.VERSION.SDK_INT >= 29) {
            final Network network = manager.getActiveNetwork();
            if (network != null) {
                final NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities != null) {
                    boolean match = false;
                    matchTransport: {
                        // Any one listed transport is enough to pass this step.
                        for(final IntStream transports = IntStream.of(TRANSPORT_TYPES); transports.iterator().hasNext();) if (capabilities.hasTransport(transports.iterator().nextInt())) {
                            match = true;
                            break matchTransport;
                        }
                    }
                    if (match) {
                        boolean matchAll = true;
                        matchAll: {
                            // Every entry of CAPABILITIES must be present, and one missing
                            // capability makes the result false.
                            for (final IntStream required = IntStream.of(CAPABILITIES); required.iterator().hasNext();) if (!capabilities.hasCapability(required.iterator().nextInt())) {
                                matchAll = false;
                                break matchAll;
                            }
                        }
                        if (matchAll) return true;
                    }
                }
            }
            return false;
        }
        // On releases before API 29, any RuntimeException from the call, such as a
        // SecurityException, is reported as not connected.
        try {
            final NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
