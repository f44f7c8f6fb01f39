/*
 * Binder callback interface for events reported by the device controller service. It covers device
 * and application status, application connect and disconnect, and text and binary messages. It
 * also covers request completion, send failures, heartbeat, volume, mute, standby, input state and
 * device removal. CastDeviceControllerListenerStub decodes incoming transactions into these calls.
 * An implementation is registered through CastDeviceController.setListener.
 */
package cast.device;

import android.os.IInterface;

import com.google.android.gms.cast.ApplicationMetadata;

public interface CastDeviceControllerListener extends IInterface {

    void onDeviceStatusChanged(DeviceStatus deviceStatus);

    void onDeviceHeartbeat(int status);

    void onRequestCompleted(String namespace, long requestId, int statusCode);

    void onApplicationStatusChanged(ApplicationStatus applicationStatus);

    void onBinaryMessageReceived(String namespace, byte[] payload);

    void onDeviceRemoved(int reason);

    void onRequestStatusChanged(int statusCode);

    void onStandbyStateChanged(int standbyState);

    void onApplicationConnected(ApplicationMetadata applicationMetadata, String applicationStatus, String sessionId, boolean wasLaunched);

    void onSendFailed(String namespace, long requestId);

    void onActiveInputStateChanged(int activeInputState);

    void onMuteChanged(int state);

    void onApplicationDisconnected(int reason);

    void onMessageReceived(String namespace, String message);

    void onVolumeChanged(String status, double volume, boolean muted);
}
