/*
 * Adapts an ApiMethodCall, which is itself a BasePendingResult, to the BaseApiCall interface.
 * Running the call invokes the method's run on the connection's client. A given Status or a caught
 * RuntimeException becomes a failed result on that same pending result.
 */
package app.api.call;

import android.os.DeadObjectException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Result;

/**
 * A call that runs an API method and reports its outcome through the method's pending result.
 */
public final class PendingResultCall<A extends ApiMethodCall<? extends Result, Api.AnyClient>>
        extends BaseApiCall
{

    public final A apiCall;

    public PendingResultCall(int i, A apiCall)
    {
        super(i);
        this.apiCall = apiCall;
    }

    @Override
    public final void failWithStatus(Status status)
    {
        apiCall.setFailedResult(status);
    }

    @Override
    public final void registerPending(PendingResultTracker tracker, boolean flag)
    {
        // The tracker maps the result to the flag before the listener is added, so the entry is
        // present whenever that listener reports the status.
        BasePendingResult result = apiCall;
        tracker.pendingResults.put(result, Boolean.valueOf(flag));
        result.addStatusListener(new PendingResultStatusListener(tracker, result));
    }

    @Override
    public final void runCall(ApiManager.ClientConnection<?> connection)
        throws DeadObjectException
    {
        try
        {
            // A DeadObjectException from run is not caught here and reaches the caller unchanged;
            // only RuntimeExceptions become failed results.
            apiCall.run(connection.client);
            return;
        }
        catch (RuntimeException runtimeexception)
        {
            failWithException(runtimeexception);
            return;
        }
    }

    @Override
    public final void failWithException(RuntimeException runtimeexception)
    {
        String s = runtimeexception.getClass().getSimpleName();
        String message = runtimeexception.getLocalizedMessage();
        // Builds status code 10 with the message "SimpleName: message". For example,
        // IllegalStateException with message "bad" gives "IllegalStateException: bad", and a null
        // message shows as "null". The StringBuilder capacity only sets the initial size.
        apiCall.setFailedResult(new Status(10, new StringBuilder((s.length() + 2) + String.valueOf(message).length())
                .append(s).append(": ").append(message).toString()));
    }
}
