// Stand-in for Play services' InstantApps helper class (obfuscated b.b.b.a.b.g.a_2); the app only locks on it.
package b.b.b.a.b.g;

public class a_2 {
}
