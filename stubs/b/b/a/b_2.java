// Stand-in for the ads SDK's AdRequest.Gender enum (obfuscated b.b.a.b_2).
package b.b.a;

public enum b_2 {
    UNKNOWN,
    MALE,
    FEMALE
}
