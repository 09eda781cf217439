// Stand-in for the ads SDK's older AdRequest, for its ErrorCode and Gender enums; the constants the app names.
package com.google.ads;

public class AdRequest {
    /**
     * Lacks the SDK's INTERNAL_ERROR.
     */
    public enum ErrorCode {
        INVALID_REQUEST,
        NETWORK_ERROR,
        NO_FILL
    }

    public enum Gender {
        UNKNOWN,
        MALE,
        FEMALE
    }
}
