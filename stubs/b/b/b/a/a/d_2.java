// Stand-in for the mobile ads SDK's AdRequest (obfuscated b.b.b.a.a.d_2) and its Builder (a_2).
package b.b.b.a.a;

public class d_2 {
    public d_2(a_2 builder, Object unused) {
    }

    public static class a_2 {
        public a_2() {
        }
    }
}
