package remote.calls;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

public final class RemoteCallLongStrings
extends RemoteHost.RemoteCall {
    public final RemoteHost host;
    public final Long time;
    public final Bundle extras;
    public final String tag;
    public final String label;
    public final boolean force;
    public final boolean enabled;

    /**
     * The enabled flag is always true here; only force varies per call.
     */
    public RemoteCallLongStrings(RemoteHost remoteHost, Long time, String tag, String label, Bundle extras, boolean force) {
        remoteHost.super(true);
        this.host = remoteHost;
        this.time = time;
        this.tag = tag;
        this.label = label;
        this.extras = extras;
        this.enabled = true;
        this.force = force;
    }

    @Override
    public final void execute() throws RemoteException {
        Long time = this.time;
        // A null time falls back to the inherited timestamp, so a long is always written.
        long value = time == null ? this.timestamp : time.longValue();
        RemoteApi remoteHolder = this.host.service;
        String tag = this.tag;
        String label = this.label;
        Bundle extras = this.extras;
        int enabledFlag = this.enabled ? 1 : 0;
        int forceFlag = this.force ? 1 : 0;
        RemoteService remoteService = (RemoteServiceProxy)remoteHolder;
        Parcel parcel = remoteService.obtainParcel();
        // Layout: tag, label, extras, enabled and force as int 1 or 0, then the long. The time goes
        // last even though it is the first constructor argument.
        parcel.writeString(tag);
        parcel.writeString(label);
        RemoteParcels.writeValue(parcel, extras);
        parcel.writeInt(enabledFlag);
        parcel.writeInt(forceFlag);
        parcel.writeLong(value);
        remoteService.transact(2, parcel);
    }
}
