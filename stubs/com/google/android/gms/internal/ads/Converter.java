// Stand-in for the mobile ads SDK's binder converter.
package com.google.android.gms.internal.ads;

public interface Converter<A, B> {
    B convert(A value);
}
