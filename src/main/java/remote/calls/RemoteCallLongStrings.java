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
        // A null time falls back to the inherited timestamp, so a long is always written.
        long value = this.time == null ? this.timestamp : this.time.longValue();
        int enabledFlag = this.enabled ? 1 : 0;
        int forceFlag = this.force ? 1 : 0;
        RemoteService remoteService = (RemoteServiceProxy)this.host.service;
        Parcel parcel = remoteService.obtainParcel();
        // Layout: tag, label, extras, enabled and force as int 1 or 0, then the long. The time goes
        // last even though it is the first constructor argument.
        parcel.writeString(this.tag);
        parcel.writeString(this.label);
        RemoteParcels.writeValue(parcel, this.extras);
        parcel.writeInt(enabledFlag);
        parcel.writeInt(forceFlag);
        parcel.writeLong(value);
        remoteService.transact(2, parcel);
    }
}
