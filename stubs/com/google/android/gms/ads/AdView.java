// Stand-in for the mobile ads SDK's AdView: an empty banner view that shows no ad and calls no network; loading
// does nothing and calls no listener back.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;

public class AdView extends ViewGroup {
    public AdSize adSize;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(0xffd0d0d0);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * The listener is dropped and never called, unlike the SDK's AdView, which reports each load
     * to it.
     */
    public void setAdListener(AdListener adListener) {
    }

    /** there is no ad to load */
    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }

    /** as large as the banner size it was given, in dp */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
