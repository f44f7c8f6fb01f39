/*
 * Client-side binder proxy that turns each CastDeviceController call into a transaction to the
 * controller service. Each method takes a Parcel from zza, writes its arguments in parameter order
 * and passes the Parcel to zzc with a fixed transaction code. The service side must read the same
 * layout under the same code, so argument order and codes have to stay in step with it.
 */
package cast.device;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.cast.zzb;
import com.google.android.gms.internal.cast.zzd;

import q8.LaunchCallback;
import q8.SendMessageCallback;

public final class CastDeviceControllerProxy extends zzb implements CastDeviceController {

    public CastDeviceControllerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.cast.internal.ICastDeviceController");
    }

    @Override
    public final void setDeviceVolume(boolean mute, double volume, boolean silent) {
        Parcel parcel = zza();
        zzd.writeBoolean(parcel, mute);
        parcel.writeDouble(volume);
        zzd.writeBoolean(parcel, silent);
        // Code 8 carries boolean, double, boolean; setVolume's code 7 carries double, double,
        // boolean, so the two must not be swapped.
        zzc(8, parcel);
    }

    @Override
    public final void leaveSession(String sessionId) {
        Parcel parcel = zza();
        parcel.writeString(sessionId);
        zzc(12, parcel);
    }

    @Override
    public final void sendMessage(String namespace, String message, SendMessageCallback callback) {
        Parcel parcel = zza();
        parcel.writeString(namespace);
        parcel.writeString(message);
        // The callback is written through zzd.zza after both strings, so the service reads
        // namespace, message, then callback.
        zzd.zza(parcel, callback);
        zzc(14, parcel);
    }

    @Override
    public final void setVolume(double value, double increment, boolean mute) {
        Parcel parcel = zza();
        parcel.writeDouble(value);
        parcel.writeDouble(increment);
        zzd.writeBoolean(parcel, mute);
        zzc(7, parcel);
    }

    @Override
    public final void launchApplication(String applicationId, String relaunchIfRunning, long sequenceNumber) {
        Parcel parcel = zza();
        parcel.writeString(applicationId);
        parcel.writeString(relaunchIfRunning);
        // The sequence number goes last as a long, after the application id and the
        // relaunchIfRunning string.
        parcel.writeLong(sequenceNumber);
        zzc(9, parcel);
    }

    @Override
    public final void setListener(CastDeviceControllerListener castDeviceControllerListener) {
        Parcel parcel = zza();
        // Code 18 registers the listener whose events CastDeviceControllerListenerStub decodes on
        // this side.
        zzd.zza(parcel, castDeviceControllerListener);
        zzc(18, parcel);
    }

    @Override
    public final void connect() {
        // Commands without arguments still send the Parcel from zza. connect (17), startHeartbeat
        // (19), disconnect (1) and requestStatus (6) differ only by code.
        zzc(17, zza());
    }

    @Override
    public final void startHeartbeat() {
        zzc(19, zza());
    }

    @Override
    public final void disconnect() {
        zzc(1, zza());
    }

    @Override
    public final void registerNamespace(String namespace, LaunchCallback callback) {
        Parcel parcel = zza();
        parcel.writeString(namespace);
        zzd.zza(parcel, callback);
        // The namespace string comes before the callback; registerNamespace is code 13.
        zzc(13, parcel);
    }

    @Override
    public final void unregisterNamespace(String namespace) {
        Parcel parcel = zza();
        parcel.writeString(namespace);
        // unregisterNamespace (11) and removeNamespace (5) both send only a namespace string, so
        // the code alone tells them apart.
        zzc(11, parcel);
    }

    @Override
    public final void requestStatus() {
        zzc(6, zza());
    }

    @Override
    public final void removeNamespace(String namespace) {
        Parcel parcel = zza();
        parcel.writeString(namespace);
        zzc(5, parcel);
    }
}
