/*
 * Binder interface for commands to a cast device controller service: connect, disconnect and
 * heartbeat, launching and leaving applications, registering namespaces, sending messages, setting
 * volume and requesting status. CastDeviceControllerProxy implements it by writing each call into
 * a Parcel. Events come back through a listener registered with setListener.
 */
package cast.device;

import android.os.IInterface;

import q8.LaunchCallback;
import q8.SendMessageCallback;

public interface CastDeviceController extends IInterface {

    void setDeviceVolume(boolean mute, double level, boolean set);

    void leaveSession(String sessionId);

    void sendMessage(String namespace, String message, SendMessageCallback callback);

    void setVolume(double level, double delta, boolean set);

    void launchApplication(String applicationId, String launchOptions, long sequenceNumber);

    void setListener(CastDeviceControllerListener castDeviceControllerListener);

    void connect();

    void startHeartbeat();

    void disconnect();

    void registerNamespace(String namespace, LaunchCallback launchCallback);

    void unregisterNamespace(String namespace);

    void requestStatus();

    void removeNamespace(String namespace);
}
