/*
 * Decodes binder transactions from the device controller service into CastDeviceControllerListener
 * calls and leaves every handler to a subclass. The constructor gives the base class the
 * listener's interface descriptor. The dispatch method maps each transaction code from 1 to 15 to
 * one listener method, reading that method's arguments from the Parcel. Handled codes return true
 * and write nothing to reply.
 */
package cast.device;

import android.os.Parcel;

import com.google.android.gms.internal.cast.zza;
import com.google.android.gms.internal.cast.zzd;

import com.google.android.gms.cast.ApplicationMetadata;

public abstract class CastDeviceControllerListenerStub extends zza implements CastDeviceControllerListener {

    public CastDeviceControllerListenerStub() {
        super("com.google.android.gms.cast.internal.ICastDeviceControllerListener");
    }

    // Dispatches an incoming binder transaction to the matching listener method.
    @Override
    public final boolean zza(int code, Parcel data, Parcel reply, int flags) {
        // Reads must follow the exact order in which the sender wrote the arguments; swapping two
        // read calls would shift every later argument.
        switch (code) {
            case 1:
                onApplicationDisconnected(data.readInt());
                break;
            case 2:
                // Code 2 reads the ApplicationMetadata through zzd.zza with its CREATOR, then the
                // status text, the session id and a boolean, matching onApplicationConnected's
                // parameter order.
                onApplicationConnected((ApplicationMetadata) zzd.zza(data, ApplicationMetadata.CREATOR), data.readString(), data.readString(), zzd.zza(data));
                break;
            case 3:
                onActiveInputStateChanged(data.readInt());
                break;
            case 4:
                onVolumeChanged(data.readString(), data.readDouble(), zzd.zza(data));
                break;
            case 5:
                onMessageReceived(data.readString(), data.readString());
                break;
            case 6:
                // createByteArray reads a length-prefixed byte array, so the binary payload
                // arrives as one array after the namespace string.
                onBinaryMessageReceived(data.readString(), data.createByteArray());
                break;
            case 7:
                onStandbyStateChanged(data.readInt());
                break;
            case 8:
                onDeviceHeartbeat(data.readInt());
                break;
            case 9:
                onRequestStatusChanged(data.readInt());
                break;
            case 10:
                // Example: code 10 reads a namespace string, then a long request id, then an int
                // status code.
                onRequestCompleted(data.readString(), data.readLong(), data.readInt());
                break;
            case 11:
                onSendFailed(data.readString(), data.readLong());
                break;
            case 12:
                // Status objects are decoded with their own CREATOR, ApplicationStatus here and
                // DeviceStatus under code 13.
                onApplicationStatusChanged((ApplicationStatus) zzd.zza(data, ApplicationStatus.CREATOR));
                break;
            case 13:
                onDeviceStatusChanged((DeviceStatus) zzd.zza(data, DeviceStatus.CREATOR));
                break;
            case 14:
                onMuteChanged(data.readInt());
                break;
            case 15:
                onDeviceRemoved(data.readInt());
                break;
            default:
                // Codes outside 1 to 15 call no listener method and report false.
                return false;
        }
        return true;
    }
}
