/*
 * Declares two remote calls: one reads an advertising ID and one reads its limit flag.
 */
package advertising;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdInterface extends IInterface {
    String getId() throws RemoteException;

    boolean isLimited() throws RemoteException;
}
