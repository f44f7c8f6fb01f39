package app.util2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import v1.l_2;
import v1.u_2;

import util.function.d0_2;

import x1.b_2;

import z1.c0_2;

public final class NetworkConnectivityUtils {
    // TRANSPORT_WIFI, TRANSPORT_ETHERNET, TRANSPORT_CELLULAR
    public static final int[] TRANSPORT_TYPES = l_2.z(1, 3, 0).P();
    /**
     * On API 29+ the active network must have every capability listed here. Filled once in the
     * static block.
     */
    public static final int[] CAPABILITIES;

    static {
        // Entries are null where the running SDK is too old. They must be gone before the unboxing
        // below, which would throw on null.
        final u_2 candidates = u_2.l0(new Integer[] {
                                        12, /* NET_CAPABILITY_INTERNET */
                                        13, /* NET_CAPABILITY_NOT_RESTRICTED */

                                    ((Build.VERSION.SDK_INT >= 23) ? 16 : null), /* NET_CAPABILITY_VALIDATED */
                                    ((Build.VERSION.SDK_INT >= 28) ? 19 : null), /* NET_CAPABILITY_FOREGROUND */
                                    ((Build.VERSION.SDK_INT >= 28) ? 21 : null)  /* NET_CAPABILITY_NOT_SUSPENDED */
                                                                             }).z0();
        final d0_2 unbox = (d0_2<Integer>) Integer::intValue;
        CAPABILITIES = b_2.a(new c0_2<>(candidates.b, unbox));
    }

    /**
     * On API 29+ the active network needs at least one listed transport and all listed
     * capabilities. Older releases use NetworkInfo.isConnected.
     */
    public static boolean isConnected(final Context context) {
        final ConnectivityManager manager = b0.a.d(context, ConnectivityManager.class);
        // Without a ConnectivityManager the device is reported as offline.
        if (manager == null) return false;
        if (Build.VERSION.SDK_INT >= 29) {
            final Network network = manager.getActiveNetwork();
            if (network != null) {
                final NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities != null) {
                    boolean match = false;
                    matchTransport: {
                        for(final l_2 transports = l_2.z(TRANSPORT_TYPES); transports.b.hasNext();) if (capabilities.hasTransport(transports.b.a())) {
                            match = true;
                            break matchTransport;
                        }
                    }
                    if (match) {
                        boolean matchAll = true;
                        matchAll: {
                            for (final l_2 required = l_2.z(CAPABILITIES); required.b.hasNext();) if (!capabilities.hasCapability(required.b.a())) {
                                matchAll = false;
                                break matchAll;
                            }
                        }
                        if (matchAll) return true;
                    }
                }
            }
            // On API 29+ a missing network or capability set is final; the legacy path is not
            // tried.
            return false;
        }
        try {
            final NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
