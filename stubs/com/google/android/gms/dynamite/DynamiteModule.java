// Stand-in for Play services' DynamiteModule; no module can be loaded here, so loading always fails.
package com.google.android.gms.dynamite;

import android.content.Context;
import android.os.IBinder;

public class DynamiteModule {
    /** a loading strategy */
    public static final Object i = new Object();

    /**
     * Always throws, where Play services loads modules that are present.
     */
    public static DynamiteModule load(Context context, Object strategy, String moduleId) throws Exception {
        throw new Exception("No loadable module " + moduleId);
    }

    public IBinder instantiate(String className) {
        return null;
    }
}
