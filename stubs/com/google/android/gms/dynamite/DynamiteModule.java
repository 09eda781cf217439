// Stand-in for Play services' DynamiteModule; no module can be loaded here, so loading always fails.
package com.google.android.gms.dynamite;

import android.content.Context;
import android.os.IBinder;

public class DynamiteModule {
    /** the "prefer remote" loading strategy */
    public static final Object i = new Object();

    public static DynamiteModule a(Context context, Object strategy, String moduleId) throws Exception {
        throw new Exception("No loadable module " + moduleId);
    }

    public IBinder a(String className) {
        return null;
    }
}
