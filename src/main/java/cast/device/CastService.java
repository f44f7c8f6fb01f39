/*
 * Binder interface for subscribing a callback to, or unsubscribing it from, a set of cast
 * namespaces.
 */
package cast.device;

import android.os.IInterface;

public interface CastService extends IInterface {

    void subscribeNamespaces(CastServiceCallback callback, String[] namespaces);

    void unsubscribeNamespaces(CastServiceCallback callback, String[] namespaces);
}
