/*
 * Sends the fixed code 5, a name and three objects, each wrapped in an ObjectWrapper, as
 * transaction 33. Unlike the other calls it passes false to the RemoteCall constructor and writes
 * no timestamp.
 */
package remote.calls;

import android.os.Parcel;
import android.os.RemoteException;
import com.google.android.gms.dynamic.ObjectWrapper;

public final class RemoteCallObjects extends RemoteHost.RemoteCall {
    public final RemoteHost host;
    public final Object first;
    public final Object second;
    public final Object third;
    public final String name;
    public final int code;

    public RemoteCallObjects(RemoteHost remoteHost, String name, Object first, Object second, Object third) {
        remoteHost.super(false);
        this.host = remoteHost;
        this.code = 5;
        this.name = name;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void execute() throws RemoteException {
        ObjectWrapper firstWrapper = new ObjectWrapper<Object>(this.first);
        ObjectWrapper secondWrapper = new ObjectWrapper<Object>(this.second);
        ObjectWrapper thirdWrapper = new ObjectWrapper<Object>(this.third);
        // The cast requires the service to be a RemoteServiceProxy; any other RemoteApi throws
        // ClassCastException here.
        RemoteService remoteService = (RemoteServiceProxy)this.host.service;
        Parcel parcel = remoteService.obtainParcel();
        // Layout: the int code, then the name, then the three wrappers in constructor order.
        parcel.writeInt(this.code);
        parcel.writeString(this.name);
        RemoteParcels.writeObjectWrapper(parcel, firstWrapper);
        RemoteParcels.writeObjectWrapper(parcel, secondWrapper);
        RemoteParcels.writeObjectWrapper(parcel, thirdWrapper);
        remoteService.transact(33, parcel);
    }
}
