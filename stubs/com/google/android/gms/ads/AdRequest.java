// Stand-in for the mobile ads SDK's AdRequest and its Builder.
package com.google.android.gms.ads;

public class AdRequest {
    public AdRequest(Builder builder, Object unused) {
    }

    public static class Builder {
        public Builder() {
        }
    }
}
