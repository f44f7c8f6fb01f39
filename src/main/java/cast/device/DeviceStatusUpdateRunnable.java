/*
 * Applies a DeviceStatus snapshot to a CastDevice's cached state when run and tells its
 * Cast.CastListener what changed. It checks, in order, application metadata, volume and mute,
 * active input state, standby state and the zzav value, storing each value that differs. The
 * volume, input and standby callbacks fire on a change or on the device's first device status
 * update. That flag is cleared at the end, so each of those three reaches a non-null listener on
 * the first update even if nothing changed.
 */
package cast.device;

import java.util.Objects;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;

public final class DeviceStatusUpdateRunnable implements Runnable {

    public final CastDevice owner;
    public final DeviceStatus status;

    public DeviceStatusUpdateRunnable(CastDevice castDevice, DeviceStatus deviceStatus) {
        this.owner = castDevice;
        this.status = deviceStatus;
    }

    @Override
    public final void run() {
        CastDevice device = this.owner;
        DeviceStatus status = this.status;
        CastLogger logger = CastDevice.logger;
        boolean hasVolumeChanged = false;

        Objects.requireNonNull(device);

        ApplicationMetadata metadata = status.applicationMetadata;
        if (!CastUtils.areEqual(metadata, device.applicationMetadata)) {
            device.applicationMetadata = metadata;
            // This callback ignores the first-update flag and does not check the listener, so a
            // listener must be set whenever metadata differs.
            device.listener.onApplicationMetadataChanged(metadata);
        }

        double volume = status.volume;
        // A NaN volume is ignored, and differences up to 1e-7 count as equal. Example: 0.5 to
        // 0.50000005 is no change, while 0.5 to 0.6 is.
        if (!Double.isNaN(volume) && Math.abs(volume - device.volume) > 1.0E-7d) {
            device.volume = volume;
            hasVolumeChanged = true;
        }

        boolean mute = status.mute;
        if (mute != device.mute) {
            device.mute = mute;
            // Mute shares hasVolumeChanged with volume, so toggling mute alone also triggers
            // onVolumeChanged.
            hasVolumeChanged = true;
        }

        // result is not used
        Double.isNaN(status.heartbeat);

        logger.getClass();
        if (logger.isLoggable()) {
            logger.log("hasVolumeChanged=%b, mFirstDeviceStatusUpdate=%b", Boolean.valueOf(hasVolumeChanged), Boolean.valueOf(device.firstDeviceStatusUpdate));
        }

        Cast.CastListener listener = device.listener;
        if (listener != null && (hasVolumeChanged || device.firstDeviceStatusUpdate)) {
            listener.onVolumeChanged();
        }

        int activeInputState = status.activeInputState;
        boolean hasActiveInputChanged = false;
        if (activeInputState != device.activeInputState) {
            device.activeInputState = activeInputState;
            hasActiveInputChanged = true;
        }

        logger.getClass();
        if (logger.isLoggable()) {
            logger.log("hasActiveInputChanged=%b, mFirstDeviceStatusUpdate=%b", Boolean.valueOf(hasActiveInputChanged), Boolean.valueOf(device.firstDeviceStatusUpdate));
        }

        Cast.CastListener activeInputListener = device.listener;
        if (activeInputListener != null && (hasActiveInputChanged || device.firstDeviceStatusUpdate)) {
            // Passes the stored state, which equals the incoming state once the comparison above
            // has run.
            activeInputListener.onActiveInputStateChanged(device.activeInputState);
        }

        int standbyState = status.standbyState;
        boolean hasStandbyStateChanged = false;
        if (standbyState != device.standbyState) {
            device.standbyState = standbyState;
            hasStandbyStateChanged = true;
        }

        logger.getClass();
        if (logger.isLoggable()) {
            logger.log("hasStandbyStateChanged=%b, mFirstDeviceStatusUpdate=%b", Boolean.valueOf(hasStandbyStateChanged), Boolean.valueOf(device.firstDeviceStatusUpdate));
        }

        Cast.CastListener standbyListener = device.listener;
        if (standbyListener != null && (hasStandbyStateChanged || device.firstDeviceStatusUpdate)) {
            standbyListener.onStandbyStateChanged(device.standbyState);
        }

        // The zzav value is stored on change without any listener callback.
        if (!CastUtils.areEqual(device.volumeState, status.volumeState)) {
            device.volumeState = status.volumeState;
        }

        // Cleared only after all three gated checks, so each of them sees the same first-update
        // state.
        device.firstDeviceStatusUpdate = false;
    }
}
