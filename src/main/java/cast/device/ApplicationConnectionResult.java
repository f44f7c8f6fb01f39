/*
 * Holds the outcome of connecting to a receiver application in final fields set once by the
 * constructor, and returns them unchanged through the Cast.ApplicationResult getters. Callers read
 * the status, application metadata, application status text, session id and launch flag without
 * any conversion.
 */
package cast.device;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;

public final class ApplicationConnectionResult implements Cast.ApplicationResult {

    public final Status status;
    public final ApplicationMetadata applicationMetadata;
    public final String applicationStatus;
    public final String sessionId;
    public final boolean wasLaunched;

    /**
     * Stores each argument as given, with no null checks, so a getter returns null whenever null
     * was passed here.
     */
    public ApplicationConnectionResult(Status status, ApplicationMetadata applicationMetadata, String applicationStatus, String sessionId, boolean wasLaunched) {
        this.status = status;
        this.applicationMetadata = applicationMetadata;
        this.applicationStatus = applicationStatus;
        this.sessionId = sessionId;
        this.wasLaunched = wasLaunched;
    }

    @Override
    public final ApplicationMetadata getApplicationMetadata() {
        return this.applicationMetadata;
    }

    @Override
    public final String getApplicationStatus() {
        return this.applicationStatus;
    }

    @Override
    public final String getSessionId() {
        return this.sessionId;
    }

    @Override
    public final Status getStatus() {
        return this.status;
    }

    @Override
    public final boolean getWasLaunched() {
        return this.wasLaunched;
    }
}
