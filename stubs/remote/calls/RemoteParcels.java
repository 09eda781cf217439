// Stand-in for the analytics client's parcel helpers: nullable values written with a presence flag.
package remote.calls;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.dynamic.ObjectWrapper;

public final class RemoteParcels {
    public static void writeValue(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    /**
     * Ignores the callback, writing a null binder; the client writes its binder.
     */
    public static void writeValue(Parcel parcel, RemoteHost.RemoteCallback callback) {
        parcel.writeStrongBinder(null);
    }

    public static void writeObjectWrapper(Parcel parcel, ObjectWrapper wrapper) {
        parcel.writeStrongBinder(null);
    }
}
