/*
 * Task-backed call with method key 3 that copies the register and unregister methods out of a
 * ListenerRegistration. Its features and auto-resolve flag come from the register method. After
 * the register step runs, it stores a new registration in the connection's listenerRegistrations,
 * where UnregisterCall later looks it up by listener key.
 */
package app.api.call;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Registers a listener and remembers the registration under its key.
 */
public final class RegisterCall extends TaskApiCall<Void> {
    public final RegisterListenerMethod<Api.AnyClient, ?> registerMethod;
    public final UnregisterListenerMethod<Api.AnyClient, ?> unregisterMethod;

    public RegisterCall(ListenerRegistration registration, TaskCompletionSource<Void> source) {
        super(3, source);
        registerMethod = registration.registerMethod;
        unregisterMethod = registration.unregisterMethod;
    }

    @Override
    public final Feature[] getRequiredFeatures(ApiManager.ClientConnection<?> connection) {
        return registerMethod.requiredFeatures;
    }

    @Override
    public final boolean isAutoResolve(ApiManager.ClientConnection<?> connection) {
        return registerMethod.autoResolve;
    }

    /**
     * registerMethod must be a BuiltRegisterListenerMethod. Any other type fails the cast with a
     * ClassCastException, which TaskApiCall.runCall sets on the task.
     */
    @Override
    public final void doRun(ApiManager.ClientConnection<?> connection) {
        ((BuiltRegisterListenerMethod) registerMethod).builder.registerCall.register(connection.client, taskSource);

        ListenerHolder.ListenerKey<?> key = registerMethod.listenerHolder.key;
        // With a null key nothing is stored, so no later UnregisterCall can find this
        // registration.
        if (key != null) {
            connection.listenerRegistrations.put(key, new ListenerRegistration(registerMethod, unregisterMethod));
        }
    }

    /**
     * Left empty, so the task source alone reports the outcome.
     */
    @Override
    public final void registerPending(PendingResultTracker tracker, boolean flag) {
    }
}
