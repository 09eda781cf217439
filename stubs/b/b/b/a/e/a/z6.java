// Stand-in for the mobile ads SDK's binder converter (obfuscated b.b.b.a.e.a.z6).
package b.b.b.a.e.a;

public interface z6<A, B> {
    B a(A value);
}
