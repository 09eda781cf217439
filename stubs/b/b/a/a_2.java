// Stand-in for the ads SDK's AdRequest.ErrorCode enum (obfuscated b.b.a.a_2); the constants the app names.
package b.b.a;

public enum a_2 {
    INVALID_REQUEST,
    NETWORK_ERROR,
    NO_FILL
}
