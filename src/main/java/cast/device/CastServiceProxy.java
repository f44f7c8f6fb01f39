/*
 * Sends the CastService namespace calls as binder transactions. Each method writes the callback
 * through zzd.zza, then the namespace array, and hands the Parcel to zzc. Subscribe and
 * unsubscribe share this layout and differ only in transaction code, 5 versus 6.
 */
package cast.device;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.cast.zzb;
import com.google.android.gms.internal.cast.zzd;

public final class CastServiceProxy extends zzb implements CastService {

    public CastServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.cast.internal.ICastService");
    }

    @Override
    public final void subscribeNamespaces(CastServiceCallback callback, String[] namespaces) {
        Parcel parcel = zza();
        zzd.zza(parcel, callback);
        parcel.writeStringArray(namespaces);
        zzc(5, parcel);
    }

    @Override
    public final void unsubscribeNamespaces(CastServiceCallback callback, String[] namespaces) {
        Parcel parcel = zza();
        zzd.zza(parcel, callback);
        parcel.writeStringArray(namespaces);
        zzc(6, parcel);
    }
}
