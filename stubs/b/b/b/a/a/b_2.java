// Stand-in for the mobile ads SDK's AdListener (obfuscated b.b.b.a.a.b_2): a(int) is onAdFailedToLoad, the others
// are the no-argument callbacks the app overrides.
package b.b.b.a.a;

public class b_2 {
    public void a(int errorCode) {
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
