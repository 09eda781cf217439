/*
 * Sends text and a callback as transaction 6, with no timestamp. fail hands the callback null, so
 * it still receives an answer.
 */
package remote.calls;

import android.os.Parcel;
import android.os.RemoteException;

public final class RemoteCallString extends RemoteHost.RemoteCall {
    public final RemoteHost host;
    public final RemoteHost.RemoteCallback callback;
    public final String text;

    public RemoteCallString(RemoteHost remoteHost, String text, RemoteHost.RemoteCallback remoteCallback) {
        remoteHost.super(true);
        this.host = remoteHost;
        this.text = text;
        this.callback = remoteCallback;
    }

    @Override
    public final void execute() throws RemoteException {
        RemoteService remoteService = (RemoteServiceProxy)this.host.service;
        Parcel parcel = remoteService.obtainParcel();
        // The text is written before the callback, and the receiver reads them in that order.
        parcel.writeString(this.text);
        RemoteParcels.writeValue(parcel, this.callback);
        remoteService.transact(6, parcel);
    }

    @Override
    public final void fail() {
        this.callback.deliver(null);
    }
}
