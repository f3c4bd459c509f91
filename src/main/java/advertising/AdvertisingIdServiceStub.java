/*
 * Turns an IBinder into the advertising ID interface. If the binder reports a local object that
 * implements the interface, that object is returned directly; otherwise the binder is wrapped in a
 * proxy that makes remote transactions.
 */
package advertising;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class AdvertisingIdServiceStub extends Binder implements AdvertisingIdInterface, IInterface {
    public static AdvertisingIdInterface asInterface(IBinder binder) {
        IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        return (AdvertisingIdInterface) ((iInterface instanceof AdvertisingIdInterface) ? iInterface : new AdvertisingIdServiceProxy(binder));
    }
}
