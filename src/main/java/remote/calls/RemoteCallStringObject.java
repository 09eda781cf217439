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
        RemoteApi remoteHolder = this.host.service;
        String first = this.first;
        String second = this.second;
        Object third = this.third;
        ObjectWrapper thirdWrapper = new ObjectWrapper<Object>(third);
        // Booleans cross the parcel as int 1 or 0.
        int flagValue = this.flag ? 1 : 0;
        long timestamp = this.timestamp;
        RemoteService remoteService = (RemoteServiceProxy)remoteHolder;
        Parcel parcel = remoteService.obtainParcel();
        // Field order here must match the reader: first, second, wrapper, flag, long.
        parcel.writeString(first);
        parcel.writeString(second);
        RemoteParcels.writeObjectWrapper(parcel, thirdWrapper);
        parcel.writeInt(flagValue);
        parcel.writeLong(timestamp);
        remoteService.transact(4, parcel);
    }
}
