// Stand-in for the analytics client's binder base: obtains a request parcel and sends it as one transaction.
package remote.calls;

import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteService {
    Parcel obtainParcel();

    void transact(int code, Parcel data) throws RemoteException;
}
