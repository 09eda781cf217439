// Stand-in for Play services' InstantApps helper class; the app only locks on it.
package com.google.android.gms.common.wrappers;

public class InstantApps {
}
