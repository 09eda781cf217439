// Stand-in for Play services' SafeParcelReader.ParseException (obfuscated b.b.b.a.b.e.b.b_2).
package b.b.b.a.b.e.b;

import android.os.Parcel;

public class b_2 extends RuntimeException {
    public b_2(String message, Parcel parcel) {
        super(message);
    }
}
