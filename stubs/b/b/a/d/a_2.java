// Stand-in for the ads SDK's mediation ad request (obfuscated b.b.a.d.a_2); only its constructor, as nothing reads it.
package b.b.a.d;

import android.location.Location;

import java.util.Date;
import java.util.Set;

import b.b.a.b_2;

public class a_2 {
    public a_2(Date birthday, b_2 gender, Set keywords, boolean testing, Location location) {
    }
}
