package remote.calls;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Sends a bundle, a callback and the inherited timestamp as transaction 32.
 */
public final class RemoteCallBundleLong extends RemoteHost.RemoteCall {
    public final RemoteHost host;
    public final Bundle bundle;
    public final RemoteHost.RemoteCallback callback;

    public RemoteCallBundleLong(RemoteHost remoteHost, Bundle bundle, RemoteHost.RemoteCallback remoteCallback) {
        remoteHost.super(true);
        this.host = remoteHost;
        this.bundle = bundle;
        this.callback = remoteCallback;
    }

    @Override
    public final void execute() throws RemoteException {
        RemoteService remoteService = (RemoteServiceProxy)this.host.service;
        Parcel parcel = remoteService.obtainParcel();
        RemoteParcels.writeValue(parcel, this.bundle);
        RemoteParcels.writeValue(parcel, this.callback);
        // The long goes after both values, so this position belongs to the timestamp in the layout.
        parcel.writeLong(this.timestamp);
        remoteService.transact(32, parcel);
    }

    /**
     * Answers the callback with null instead of a result, so the callback is still reached.
     */
    @Override
    public final void fail() {
        this.callback.deliver(null);
    }
}
