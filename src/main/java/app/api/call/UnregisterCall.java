/*
 * Task-backed call with method key 4 whose Boolean task reports the outcome of removing the
 * registration stored under its listener key. Features and auto-resolve come from that
 * registration's register method. A key with no stored registration therefore needs no features,
 * does not auto-resolve, and completes with false.
 */
package app.api.call;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class UnregisterCall extends TaskApiCall<Boolean> {
    public final ListenerHolder.ListenerKey<?> listenerKey;

    public UnregisterCall(ListenerHolder.ListenerKey<?> key, TaskCompletionSource<Boolean> source) {
        super(4, source);
        listenerKey = key;
    }

    @Override
    public final Feature[] getRequiredFeatures(ApiManager.ClientConnection<?> connection) {
        ListenerRegistration registration = connection.listenerRegistrations.get(listenerKey);
        if (registration == null) {
            // Returns null rather than an empty array when nothing is registered under the key.
            return null;
        }
        return registration.registerMethod.requiredFeatures;
    }

    @Override
    public final boolean isAutoResolve(ApiManager.ClientConnection<?> connection) {
        ListenerRegistration registration = connection.listenerRegistrations.get(listenerKey);
        return registration != null && registration.registerMethod.autoResolve;
    }

    @Override
    public final void doRun(ApiManager.ClientConnection<?> connection) {
        // remove both looks up and drops the entry, so a second UnregisterCall for the same key
        // completes with false.
        ListenerRegistration registration = connection.listenerRegistrations.remove(listenerKey);
        // unregisterMethod must be a BuiltUnregisterListenerMethod; otherwise the cast throws and
        // runCall sets that on the task, with the entry already removed.
        if (registration != null) {
            ((BuiltUnregisterListenerMethod) registration.unregisterMethod).builder.unregisterCall
                    .unregister(connection.client, taskSource);
            // Drop the listener reference once unregistered.
            registration.registerMethod.listenerHolder.listener = null;
        } else {
            // Nothing is registered under the key, so the task completes normally with false
            // instead of failing.
            taskSource.setResult(Boolean.FALSE);
        }
    }

    @Override
    public final void registerPending(PendingResultTracker tracker, boolean flag) {
    }
}
