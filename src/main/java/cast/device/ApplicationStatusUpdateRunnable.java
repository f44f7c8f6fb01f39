/*
 * Applies an application status update to a CastDevice when run. It stores the new status text
 * when it differs from the cached one, then calls onApplicationStatusChanged on the device's
 * listener. The call happens when the text changed or when this is the device's first application
 * status update.
 */
package cast.device;

import java.util.Objects;

import com.google.android.gms.cast.Cast;

public final class ApplicationStatusUpdateRunnable implements Runnable {

    public final CastDevice owner;
    public final ApplicationStatus status;

    public ApplicationStatusUpdateRunnable(CastDevice castDevice, ApplicationStatus applicationStatus) {
        this.owner = castDevice;
        this.status = applicationStatus;
    }

    @Override
    public final void run() {
        CastDevice device = this.owner;
        ApplicationStatus status = this.status;
        CastLogger logger = CastDevice.logger;
        boolean hasChanged = false;

        Objects.requireNonNull(device);

        String applicationStatus = status.statusText;
        if (!CastUtils.areEqual(applicationStatus, device.applicationStatus)) {
            device.applicationStatus = applicationStatus;
            hasChanged = true;
        }

        logger.getClass();
        if (logger.isLoggable()) {
            logger.log("hasChanged=%b, mFirstApplicationStatusUpdate=%b", Boolean.valueOf(hasChanged), Boolean.valueOf(device.firstApplicationStatusUpdate));
        }

        Cast.CastListener listener = device.listener;
        // The first-update flag makes the first update reach a non-null listener even when the
        // text equals the cached value, for example null to null.
        if (listener != null && (hasChanged || device.firstApplicationStatusUpdate)) {
            listener.onApplicationStatusChanged();
        }

        // Cleared even when there is no listener, so a later identical text produces no callback.
        device.firstApplicationStatusUpdate = false;
    }
}
