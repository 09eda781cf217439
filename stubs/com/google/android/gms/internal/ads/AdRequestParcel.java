// Stand-in for the mobile ads SDK's ad request parcel; only the fields the app reads.
package com.google.android.gms.internal.ads;

import android.location.Location;

import java.util.List;

public class AdRequestParcel {
    /** milliseconds */
    public long birthday;
    /** 1 male, 2 female */
    public int gender;
    public List<String> keywords;
    public Location location;
}
