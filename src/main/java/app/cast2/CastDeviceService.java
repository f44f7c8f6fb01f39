/*
 * Declares the remote contract for a cast device, whose four accessors may each throw
 * RemoteException; Stub passes null to its base constructor.
 */
package app.cast2;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.internal.cast.zza;

public interface CastDeviceService extends IInterface {
	public abstract class Stub extends zza implements CastDeviceService {
       public static final int NONE = 0;
		
		protected Stub() {
			super(null);
		}
	}
	
    boolean isActive() throws RemoteException;
    
	HomePagesLoader getSessionState() throws RemoteException;
	
	Bundle getExtras() throws RemoteException;
	
	CastHost getDevice() throws RemoteException;
}
