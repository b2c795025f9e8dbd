/*
 * Robolectric shadows that replace loadAd on banner views and on InterstitialAd, so loading an ad
 * only appends to static lists. The three lists are shared by every test that installs these
 * shadows through @Config and are never cleared here, so a test must empty them before starting a
 * screen, as ConsentAdsTest.start does.
 */
package com.zenvorix.rootsu;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Records the requests that banners and interstitials load; no ad service answers here. */
public final class AdShadows {
    static final List<AdRequest> bannerRequests = new ArrayList<>();
    static final List<String> interstitialUnitIds = new ArrayList<>();
    static final List<AdRequest> interstitialRequests = new ArrayList<>();

    /**
     * Given by class name and applied to the base class, so loadAd on AdView, a subclass of
     * BaseAdView, lands here.
     */
    @Implements(className = "com.google.android.gms.ads.BaseAdView")
    public static class ShadowBaseAdView extends ShadowViewGroup {
        @Implementation
        public void loadAd(AdRequest request) {
            bannerRequests.add(request);
        }
    }

    @Implements(InterstitialAd.class)
    public static class ShadowInterstitialAd {
        @RealObject
        InterstitialAd realAd;

        @Implementation
        public void loadAd(AdRequest request) {
            // The unit id is read from the real ad, so it is whatever the app set before calling
            // loadAd.
            interstitialUnitIds.add(realAd.getAdUnitId());
            interstitialRequests.add(request);
        }
    }
}
