// Stand-in for the mobile ads SDK's crash reporter; it reports nothing.
package com.google.android.gms.internal.ads;

import android.content.Context;

public class ExceptionReporter {
    public static ExceptionReporter getInstance(Context context) {
        return new ExceptionReporter();
    }

    public void report(Throwable throwable, String origin) {
    }
}
