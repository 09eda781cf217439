// Stand-in for the mobile ads SDK's remote-creator exception (obfuscated b.b.b.a.e.a.a7); only what the app calls.
package b.b.b.a.e.a;

public class a7 extends Exception {
    public a7(Throwable cause) {
        super(cause);
    }
}
