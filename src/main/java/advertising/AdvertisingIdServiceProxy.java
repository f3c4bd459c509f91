/*
 * Client side of a Binder interface. Each call writes an interface token into a request parcel and
 * sends it over the wrapped IBinder with a transaction code: 1 for the ID, 2 for the limit flag.
 * It then reads one value from the reply. transactAndRead owns both parcels. It always recycles
 * the request and returns the reply, which the caller must recycle. It recycles the reply itself
 * only when the transaction or the remote exception check throws.
 */
package advertising;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy implements AdvertisingIdInterface, IInterface {
    private final IBinder remote;

    AdvertisingIdServiceProxy(IBinder iBinder) {
        remote = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public final String getId() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        Parcel transactAndRead = transactAndRead(obtain, 1);
        String readString = transactAndRead.readString();
        transactAndRead.recycle();
        return readString;
    }

    @Override
    public final boolean isLimited() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        int i = AdvertisingIdConstants.DEFAULT_FLAGS;
        obtain.writeInt(1);
        Parcel transactAndRead = transactAndRead(obtain, 2);
        // The reply int is read as a boolean, so any non-zero value means limited.
        boolean z = transactAndRead.readInt() != 0;
        transactAndRead.recycle();
        return z;
    }

    protected final Parcel transactAndRead(Parcel parcel, int i) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            remote.transact(i, parcel, obtain, 0);
            // Rethrows any exception the remote side wrote into the reply, before the caller reads
            // the result.
            obtain.readException();
            return obtain;
        } catch (RuntimeException | RemoteException e) {
            obtain.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }
}
