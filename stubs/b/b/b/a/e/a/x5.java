// Stand-in for the mobile ads SDK's crash reporter (obfuscated b.b.b.a.e.a.x5); it reports nothing.
package b.b.b.a.e.a;

import android.content.Context;

public class x5 {
    public static x5 a(Context context) {
        return new x5();
    }

    public void a(Throwable throwable, String origin) {
    }
}
