/*
 * Turns numbered parcel transactions into calls on the owning CastDeviceSession's API client. zza
 * reads each code's arguments in a fixed order, casts itself to
 * CastDeviceSession.ConnectionController to reach the outer session through this$0, and forwards
 * the request to apiClient. Codes 1 and 2 attach a ResultHandler labelled with the action name.
 * Each handled code writes a no-exception header into the reply and returns true, while an unknown
 * code returns false and leaves the reply untouched.
 */
package app.cast2;

import android.os.Parcel;

import com.google.android.gms.internal.cast.zza;
import com.google.android.gms.internal.cast.zzd;
import com.google.android.gms.internal.cast.zzq;
import com.google.android.gms.cast.LaunchOptions;

public abstract class CastConnectionControllerStub extends zza implements CastConnectionController {
    public CastConnectionControllerStub()
    {
        super("com.google.android.gms.cast.framework.ICastConnectionController");
    }

    @Override
    public final boolean zza(int type, Parcel datain, Parcel dataout, int flags)
    {
        switch (type)
        {
        case 1:
        {
            // The strings must be read in the order the caller wrote them: application id first,
            // then session id.
            String applicationId = datain.readString();
            String sessionId = datain.readString();
            // Any subclass other than CastDeviceSession.ConnectionController throws
            // ClassCastException here, so codes 1 to 4 work only for that class.
            CastDeviceSession.ConnectionController controller = (CastDeviceSession.ConnectionController) this;
            zzq client = controller.this$0.apiClient;
            // A null client skips the request, but the reply below still reports no exception.
            if (client != null)
            {
                client.zzf(applicationId, sessionId).setResultCallback(controller.this$0.new ResultHandler("joinApplication"));
            }
            dataout.writeNoException();
            break;
        }

        case 2:
        {
            String applicationId = datain.readString();
            // Launch options are parcelled via the LaunchOptions CREATOR after the application id.
            LaunchOptions launchOptions = zzd.zza(datain, LaunchOptions.CREATOR);
            CastDeviceSession.ConnectionController controller = (CastDeviceSession.ConnectionController) this;
            zzq client = controller.this$0.apiClient;
            if (client != null)
            {
                client.zzc(applicationId, launchOptions).setResultCallback(controller.this$0.new ResultHandler("launchApplication"));
            }
            dataout.writeNoException();
            break;
        }

        case 3:
        {
            String sessionId = datain.readString();
            zzq client = ((CastDeviceSession.ConnectionController) this).this$0.apiClient;
            if (client != null)
            {
                client.zzl(sessionId);
            }
            dataout.writeNoException();
            break;
        }

        case 4:
        {
            int reason = datain.readInt();
            CastDeviceSession.handleDisconnect(((CastDeviceSession.ConnectionController) this).this$0, reason);
            dataout.writeNoException();
            break;
        }

        case 5:
            // The no-exception header has to come before the integer so the reader finds the
            // payload where it expects it.
            dataout.writeNoException();
            dataout.writeInt(12451009);
            break;

        default:
            return false;
        }
        return true;
    }
}
