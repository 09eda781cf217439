/*
 * A RemoteHost.RemoteCall whose execute packs its bundle into a parcel from the host's service and
 * sends it.
 */
package remote.calls;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Sends a bundle followed by the inherited timestamp as transaction 8.
 */
public final class RemoteCallBundle extends RemoteHost.RemoteCall {
    public final RemoteHost host;
    public final Bundle bundle;

    public RemoteCallBundle(RemoteHost remoteHost, Bundle bundle) {
        // The qualified super call creates the inner RemoteCall bound to remoteHost and passes
        // true to its constructor.
        remoteHost.super(true);
        this.host = remoteHost;
        this.bundle = bundle;
    }

    @Override
    public final void execute() throws RemoteException {
        // The host's service must be a RemoteServiceProxy, or this cast throws ClassCastException.
        RemoteService remoteService = (RemoteServiceProxy)this.host.service;
        Parcel parcel = remoteService.obtainParcel();
        RemoteParcels.writeValue(parcel, this.bundle);
        // The long follows the bundle, so the receiver reads them in that order.
        parcel.writeLong(this.timestamp);
        remoteService.transact(8, parcel);
    }
}
