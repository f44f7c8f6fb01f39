/*
 * Base for calls that report their outcome through a TaskCompletionSource. Subclasses supply
 * doRun, and runCall turns its failures into task failures. Remote errors become an ApiException
 * built from a status, and runtime errors are set unchanged.
 */
package app.api.call;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class TaskApiCall<T> extends FeatureApiCall {
    public final TaskCompletionSource<T> taskSource;

    public TaskApiCall(int flag, TaskCompletionSource<T> source) {
        super(flag);
        taskSource = source;
    }

    @Override
    public void failWithException(RuntimeException runtimeexception) {
        taskSource.setException(runtimeexception);
    }

    @Override
    public void failWithStatus(Status status) {
        taskSource.setException(new ApiException(status));
    }

    @Override
    public final void runCall(ApiManager.ClientConnection<?> connection) throws DeadObjectException {
        try {
            doRun(connection);
        } catch (DeadObjectException e) {
            Status status = BaseApiCall.statusFromException(e);
            taskSource.setException(new ApiException(status));
            throw e;
        } catch (RemoteException e2) {
            Status status2 = BaseApiCall.statusFromException(e2);
            taskSource.setException(new ApiException(status2));
        } catch (RuntimeException e3) {
            taskSource.setException(e3);
        }
    }

    public abstract void doRun(ApiManager.ClientConnection<?> connection) throws RemoteException;
}
