// Stand-in for the mobile ads SDK's AdView (obfuscated b.b.b.a.a.f): an empty banner view that shows no ad and
// calls no network; loading does nothing and calls no listener back.
package b.b.b.a.a;

import android.content.Context;
import android.view.ViewGroup;

public class f extends ViewGroup {
    public e adSize;

    public f(Context context) {
        super(context);
        setBackgroundColor(0xffd0d0d0);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(e adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(b_2 adListener) {
    }

    /** loadAd: there is no ad to load */
    public void a(d_2 request) {
    }

    /** destroy */
    public void a() {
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
