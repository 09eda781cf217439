// Stand-in for the mobile ads SDK's ad request parcel (obfuscated b.b.b.a.e.a.b8); only the fields the app reads.
package b.b.b.a.e.a;

import android.location.Location;

import java.util.List;

public class b8 {
    /** birthday, milliseconds */
    public long b;
    /** gender: 1 male, 2 female */
    public int d;
    /** keywords */
    public List<String> e;
    /** location */
    public Location k;
}
