// Stand-in for the mobile ads SDK's AdListener: onAdFailedToLoad and the no-argument callbacks the app overrides,
// which keep the letters they had, as nothing shows which callbacks they are.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void b() {
    }

    public void d() {
    }

    public void e() {
    }

    public void f() {
    }
}
