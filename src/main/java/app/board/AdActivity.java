/*
 * Activity base class that shows one banner ad inside the view with id rlTopBanner and tracks how
 * the ad behaves. showAds builds the banner only while adView is null, and hideAds destroys it and
 * sets adView back to null, so either can be called again at any time. The ad listener counts
 * opens and load failures in shared fields. If failures pile up with nothing opened, the listener
 * starts ConnectionCheckTask once and later removes the banner. The task calls onAdsBlocked when
 * the network works but ads still never opened. onCreate resets all of this state.
 */
package app.board;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import nl.evmera.gridmaster.R;

@SuppressLint("Registered")
public class AdActivity extends Activity {
    /**
     * The current banner, or null when none is built; showAds checks it so that a second banner is
     * never stacked on the first.
     */
    public AdView adView = null;
    /**
     * openedCount and failedCount are raised only by the ad listener and reset only in onCreate;
     * together they drive the give-up rule and the blocked check.
     */
    public int openedCount = 0;
    public int failedCount = 0;
    /**
     * Set when the first connection check starts, and cleared in this class only by onCreate, so
     * the check runs at most once per onCreate.
     */
    public ConnectionCheckTask connectionTask = null;
    public boolean adsEnabled = true;
    /**
     * Looked up lazily in showAds and then kept, so later builds clear this layout instead of
     * looking it up again.
     */
    public RelativeLayout bannerLayout = null;

    /**
     * These return fixed answers here; being public and non-final, they can be overridden by a
     * subclass.
     */
    public boolean canShowAds() {
        return true;
    }

    /**
     * Does nothing here; showAds, hideAds and onAdsBlocked all report through it, so an override
     * receives their strings and optional number.
     */
    public void sendEvent(String str, String str2, String str3, Long l) {
    }

    public boolean shouldShowAds() {
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Clears every piece of ad state, so a recreated activity starts with no banner, zero
        // counts and a fresh chance to run the connection check.
        this.adView = null;
        this.bannerLayout = null;
        this.openedCount = 0;
        this.failedCount = 0;
        this.connectionTask = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void showAds() {
        // The event is sent on every call, even when a banner already exists and nothing else
        // happens.
        sendEvent("ads", "show", null, 1L);
        if (this.adView == null) {
            try {
                this.adView = new AdView(this);
                this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                this.adView.setAdSize(AdSize.BANNER);
                // The layout is found only once; on later builds its old children are removed
                // before the new banner is added.
                if (this.bannerLayout == null) {
                    this.bannerLayout = findViewById(R.id.rlTopBanner);
                } else {
                    this.bannerLayout.removeAllViews();
                }
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Both dimensions wrap the ad, and the rule centres it inside the banner layout.
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                this.adView.setLayoutParams(layoutParams);
                this.adView.setEnabled(true);
                this.adView.setVisibility(View.VISIBLE);
                this.bannerLayout.addView(this.adView);
                this.adView.setAdListener(new AdListener() {
                    @Override
                    public void b() {
                    }

                    @Override
                    public void d() {
                    }

                    // This callback is the only place that raises openedCount; a single count
                    // turns off both the connection check and the banner removal below.
                    @Override
                    public void e() {
                        AdActivity.this.openedCount++;
                    }

                    @Override
                    public void f() {
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        AdActivity.this.failedCount++;
                        // After repeated failures without any ad opened, check the connection once,
                        // and give up on the banner after too many failures.
                        if (AdActivity.this.openedCount == 0 && AdActivity.this.failedCount > 1) {
                            // With no ad opened: failure 1 does nothing, failure 2 starts the
                            // check, failures 3 to 9 are ignored, and failure 10 or later tears
                            // the banner down while adView is still set.
                            if (AdActivity.this.connectionTask == null) {
                                AdActivity.this.connectionTask = new ConnectionCheckTask();
                                AdActivity.this.connectionTask.execute(new Void[0]);
                            } else if (AdActivity.this.failedCount <= 9 || AdActivity.this.adView == null) {
                            } else {
                                // Tearing down leaves failedCount as it is and sets adView to
                                // null, so the next showAds call builds a fresh banner.
                                AdActivity.this.bannerLayout.removeView(AdActivity.this.adView);
                                AdActivity.this.adView.setEnabled(false);
                                AdActivity.this.adView.setVisibility(View.GONE);
                                AdActivity.this.adView.destroy();
                                AdActivity.this.adView = null;
                            }
                        }
                    }
                });
                AdRequest.Builder builder = new AdRequest.Builder();
                AdRequest request = new AdRequest(builder, null);
                this.adView.loadAd(request);
            } catch (Exception e) {
                // Any exception while building falls back to hideAds, which clears the layout and
                // destroys whatever banner was partly built.
                sendEvent("bug", "showAds", e.getMessage(), null);
                hideAds();
            }
        }
    }

    public void hideAds() {
        sendEvent("ads", "hide", null, 0L);
        // Each step checks for null first, so calling hideAds with no banner only sends the event.
        RelativeLayout relativeLayout = this.bannerLayout;
        if (relativeLayout != null) {
            relativeLayout.removeAllViews();
        }
        ViewGroup viewGroup = this.adView;
        if (viewGroup != null) {
            viewGroup.setEnabled(false);
            this.adView.setVisibility(View.GONE);
            this.adView.destroy();
            // Setting adView to null lets a later showAds build a new banner.
            this.adView = null;
        }
    }

    /**
     * Called by ConnectionCheckTask when the network works but ads keep failing; here it only
     * reports the event.
     */
    public final void onAdsBlocked() {
        sendEvent("ads", "blocked", null, 0L);
    }

    // Checks whether the internet is reachable, so that failing ads can be told apart from a missing connection.
    @SuppressLint("StaticFieldLeak")
    public class ConnectionCheckTask extends AsyncTask<Void, Void, Boolean> {
        private ConnectionCheckTask() {
        }

        @Override
        public Boolean doInBackground(Void... voidArr) {
            boolean reachable;
            boolean connected = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) AdActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    connected = true;
                    break;
                }
            }
            if (!connected) {
                return false;
            }
            // Tries a fixed list of five hosts in order and stops at the first one that answers,
            // so one reachable host is enough for true.
            if (!isUrlReachable("http://www.google.com") && !isUrlReachable("http://www.apple.com") && !isUrlReachable("http://www.microsoft.com") && !isUrlReachable("http://www.kernel.org") && !isUrlReachable("http://www.developer.example")) {
                reachable = false;
            } else {
                reachable = true;
            }
            return Boolean.valueOf(reachable);
        }

        @Override // android.os.AsyncTask
        public void onPostExecute(Boolean bool) {
            // Runs on the UI thread. Reports blocked ads only when the connection works, at least
            // one load has failed and no ad was opened, so the failures cannot be put down to
            // being offline.
            if (bool.booleanValue() && AdActivity.this.failedCount > 0 && AdActivity.this.openedCount == 0) {
                AdActivity.this.onAdsBlocked();
            }
        }

        /**
         * Opening the response stream decides the result, because available() gives a count that
         * is not negative for an open stream. Any IOException, including a connect timeout after
         * 1000 ms, gives false. The stream is never read.
         */
        public final boolean isUrlReachable(String url) {
            boolean reachable = false;
            try {
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(1000);
                InputStream inputStream = connection.getInputStream();
                if (inputStream.available() >= 0) {
                    reachable = true;
                }
                inputStream.close();
            } catch (IOException e) {
            }
            return reachable;
        }
    }
}
