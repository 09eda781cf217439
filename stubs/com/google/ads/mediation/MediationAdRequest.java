// Stand-in for the ads SDK's MediationAdRequest; only its constructor, as nothing reads it.
package com.google.ads.mediation;

import android.location.Location;

import java.util.Date;
import java.util.Set;

import com.google.ads.AdRequest;

public class MediationAdRequest {
    /**
     * Stores nothing, unlike the SDK's class.
     */
    public MediationAdRequest(Date birthday, AdRequest.Gender gender, Set keywords, boolean testing, Location location) {
    }
}
