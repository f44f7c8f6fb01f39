/*
 * Runs the execute step of a BuiltTaskApiMethod against the connection's client and passes it the
 * task completion source, which that step completes. The method supplies the required features and
 * the auto-resolve flag. registerPending records the task in the tracker and listens for its
 * completion. Failures land on the same task: statuses are converted by StatusErrors.fromStatus,
 * and runtime exceptions are set unchanged.
 */
package app.api.call;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;

/**
 * A FeatureApiCall that completes a task source with the result.
 */
public final class TaskFeatureCall<ResultT> extends FeatureApiCall {
    public final TaskApiMethod<Api.AnyClient, ResultT> caller;
    public final TaskCompletionSource<ResultT> taskCompletionSource;
    public final StatusExceptionMapper errorMapper;

    public TaskFeatureCall(int methodkey, TaskApiMethod<Api.AnyClient, ResultT> method,
            TaskCompletionSource<ResultT> source, StatusExceptionMapper mapper) {
        super(methodkey);
        taskCompletionSource = source;
        caller = method;
        errorMapper = mapper;
    }

    @Override
    public final void failWithException(RuntimeException runtimeexception) {
        taskCompletionSource.setException(runtimeexception);
    }

    @Override
    public final void failWithStatus(Status status) {
        // Uses the same StatusErrors.fromStatus mapping that runCall applies to remote errors, so
        // both paths give the same exception type.
        taskCompletionSource.setException(app.cast2.StatusErrors.fromStatus(status));
    }

    @Override
    public final Feature[] getRequiredFeatures(ApiManager.ClientConnection<?> connection) {
        return caller.features;
    }

    @Override
    public final boolean isAutoResolve(ApiManager.ClientConnection<?> connection) {
        return caller.autoResolve;
    }

    @Override
    public final void registerPending(PendingResultTracker tracker, boolean flag) {
        TaskCompletionSource<ResultT> source = taskCompletionSource;
        tracker.pendingTasks.put(source, Boolean.valueOf(flag));
        // The source is mapped to its flag before the listener is attached, so the entry exists
        // when the listener runs; TaskExecutors.MAIN_THREAD makes that listener run on the main
        // thread.
        source.getTask().addOnCompleteListener(TaskExecutors.MAIN_THREAD, new TaskCompletionListener(tracker, source));
    }

    @Override
    public final void runCall(ApiManager.ClientConnection<?> connection) throws DeadObjectException {
        // caller must be a BuiltTaskApiMethod; otherwise the cast throws a ClassCastException,
        // which the RuntimeException catch below sets on the task.
        try {
            ((BuiltTaskApiMethod) caller).builder.taskCall.execute(connection.client, taskCompletionSource);
        } catch (DeadObjectException e) {
            // Unlike TaskApiCall, a dead binder is rethrown without touching the task, so this
            // method leaves the task incomplete.
            throw e;
        } catch (RemoteException remoteException) {
            Status status = BaseApiCall.statusFromException(remoteException);
            taskCompletionSource.setException(app.cast2.StatusErrors.fromStatus(status));
        } catch (RuntimeException runtimeException) {
            taskCompletionSource.setException(runtimeException);
        }
    }
}
