/*
 * Carries a result callback across a Parcel as a binder. The reading side wraps the received
 * binder as an IResultReceiver. The writing side, if it holds none, first creates a ReceiverStub
 * whose incoming send calls reach onResult. send forwards results through whichever receiver is
 * held.
 */
package ipc;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.os.IResultReceiver;

@SuppressLint("BanParcelableUsage")
public class ResultReceiverParcel implements Parcelable {
    public IResultReceiver receiver;

    public ResultReceiverParcel(Parcel in) {
        final IBinder binder = in.readStrongBinder();
        IResultReceiver remote;
        // A null binder leaves receiver null, so send does nothing.
        if (binder == null) {
            remote = null;
        } else {
            // use the local implementation when in the same process, else a proxy
            remote = IResultReceiver.Stub.asInterface(binder);
        }
        receiver = remote;
    }

    /**
     * Does nothing here; a subclass that overrides it receives the results arriving through
     * ReceiverStub.
     */
    public void onResult(int resultCode, Bundle resultData) {}

    public void send(int resultCode, Bundle resultData) {
        if (receiver != null) {
            try {
                // A RemoteException from the other side is ignored, and the caller is not told.
                receiver.send(resultCode, resultData);
            }
            catch (RemoteException ignored) {}
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Locked so that two concurrent writes create one stub, not two.
        synchronized (this) {
            if (receiver == null) {
                // Created lazily on the first write, so the writing instance becomes the one that
                // receives results; its own send then calls the stub directly.
                receiver = new ReceiverStub();
            }
            out.writeStrongBinder(receiver.asBinder());
        }
    }

    public static final Creator<ResultReceiverParcel> CREATOR = new Creator<ResultReceiverParcel>() {
        public ResultReceiverParcel createFromParcel(Parcel in) {
            return new ResultReceiverParcel(in);
        }
        public ResultReceiverParcel[] newArray(int size) {
            return new ResultReceiverParcel[size];
        }
    };

    /**
     * Inner class, so each stub calls onResult on the instance that created it.
     */
    public class ReceiverStub extends IResultReceiver.Stub {
        @Override
        public void send(int resultCode, Bundle resultData) {
            onResult(resultCode, resultData);
        }
    }
}
