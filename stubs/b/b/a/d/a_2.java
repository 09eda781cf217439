// Stand-in for the ads SDK's mediation ad request (obfuscated b.b.a.d.a_2); it only holds what it is given.
package b.b.a.d;

import android.location.Location;

import java.util.Date;
import java.util.Set;

import b.b.a.b_2;

public class a_2 {
    public final Date birthday;
    public final b_2 gender;
    public final Set keywords;
    public final boolean testing;
    public final Location location;

    public a_2(Date birthday, b_2 gender, Set keywords, boolean testing, Location location) {
        this.birthday = birthday;
        this.gender = gender;
        this.keywords = keywords;
        this.testing = testing;
        this.location = location;
    }
}
