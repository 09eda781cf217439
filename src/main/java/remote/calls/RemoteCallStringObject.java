/*
 * execute wraps the object and writes the strings, wrapper, flag and timestamp in the order the
 * receiver expects.
 */
package remote.calls;

import android.os.Parcel;
import android.os.RemoteException;
import com.google.android.gms.dynamic.ObjectWrapper;

/**
 * Sends two strings, one wrapped object, a flag that is always true, and the timestamp as
 * transaction 4.
 */
public final class RemoteCallStringObject extends RemoteHost.RemoteCall {
    public final RemoteHost host;
    public final Object third;
    public final String first;
    public final String second;
    /**
     * Set only in the constructor, to true, so it is always written as int 1.
     */
    public final boolean flag;

    public RemoteCallStringObject(RemoteHost remoteHost, String first, String second, Object third) {
        remoteHost.super(true);
        this.host = remoteHost;
        this.first = first;
        this.second = second;
        this.third = third;
        this.flag = true;
    }

    @Override
    public final void execute() throws RemoteException {
        ObjectWrapper thirdWrapper = new ObjectWrapper<Object>(this.third);
        int flagValue = this.flag ? 1 : 0;
        RemoteService remoteService = (RemoteServiceProxy)this.host.service;
        Parcel parcel = remoteService.obtainParcel();
        // Layout: first, then second, then the wrapper, the flag as an int, and the inherited
        // timestamp last.
        parcel.writeString(this.first);
        parcel.writeString(this.second);
        RemoteParcels.writeObjectWrapper(parcel, thirdWrapper);
        parcel.writeInt(flagValue);
        parcel.writeLong(this.timestamp);
        remoteService.transact(4, parcel);
    }
}
