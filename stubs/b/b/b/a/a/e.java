// Stand-in for the mobile ads SDK's AdSize (obfuscated b.b.b.a.a.e); d is the banner size.
package b.b.b.a.a;

public class e {
    public static final e d = new e(320, 50);

    public final int width;
    public final int height;

    public e(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
