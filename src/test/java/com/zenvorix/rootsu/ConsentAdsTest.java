/*
 * Checks the consent flow on the two screens that show ads. On first launch a consent form
 * appears, and the button chosen decides whether ad requests carry npa set to "1". A second launch
 * must reuse the stored choice without showing a new form. Banner and interstitial loads are
 * caught by AdShadows, and the form is the AlertDialog the consent stub shows. Each test starts a
 * screen, picks a button, checks the recorded requests, destroys the screen, then starts it again.
 */
package com.zenvorix.rootsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdShadows.ShadowBaseAdView.class, AdShadows.ShadowInterstitialAd.class})
public class ConsentAdsTest {
    private static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        // The lists are static and outlive a screen, so they are emptied here; after that, index 0
        // of bannerRequests belongs to the screen about to start.
        AdShadows.bannerRequests.clear();
        AdShadows.interstitialUnitIds.clear();
        AdShadows.interstitialRequests.clear();
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        // Idling the main looper runs posted work, such as the consent status the stub posts, so
        // the form or the ad loads are in place when this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    private static AlertDialog chooseOnConsentForm(int button) {
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // Clicking stores the chosen status and calls the form listener; the idle that follows
        // runs what the app posts in reply, such as loading ads.
        form.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return form;
    }

    private static String npa(AdRequest request) {
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        // Gives null when the request has no AdMob extras bundle, which is what the personalized
        // case expects.
        return extras == null ? null : extras.getString("npa");
    }

    /** The banner in the screen's container, checked against its unit id and adaptive size. */
    private static AdRequest banner(Activity screen, String adUnitId) {
        FrameLayout container = screen.findViewById(R.id.adViewContainer);
        // The container's last child is taken as the banner and must be an AdView, or the cast
        // throws.
        AdView adView = (AdView) container.getChildAt(container.getChildCount() - 1);
        assertEquals(adUnitId, adView.getAdUnitId());
        // Pixel width is turned into dp by dividing by density, so 720 px at density 2.0 gives 360
        // dp, and the banner must have the adaptive size for that width.
        int widthDp = (int) (container.getWidth() / screen.getResources().getDisplayMetrics().density);
        assertEquals(AdSize.getCurrentOrientationBannerAdSizeWithWidth(screen, widthDp), adView.getAdSize());
        return AdShadows.bannerRequests.get(0);
    }

    @Test
    public void homeScreenAsksOnceThenLoadsNonPersonalizedBannerAndInterstitial() {
        ActivityController<MainActivity> first = start(MainActivity.class);
        AlertDialog form = chooseOnConsentForm(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("1", npa(banner(first.get(), MainActivity.Companion.getBannerAdUnitId())));
        assertEquals("YOUR_INTERSTITIAL_AD_UNIT_ID", AdShadows.interstitialUnitIds.get(0));
        assertEquals("1", npa(AdShadows.interstitialRequests.get(0)));
        first.destroy();

        ActivityController<MainActivity> next = start(MainActivity.class);
        // The same dialog as before means no form was shown on this launch; the status stored by
        // the first choice was used instead.
        assertSame(form, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1", npa(banner(next.get(), MainActivity.Companion.getBannerAdUnitId())));
        next.destroy();
    }

    @Test
    public void resultsScreenAsksOnceThenLoadsPersonalizedBanner() {
        ActivityController<ScanResultActivity> first = start(ScanResultActivity.class);
        AlertDialog form = chooseOnConsentForm(AlertDialog.BUTTON_POSITIVE);
        // The positive button chose personalized ads, so the banner request must carry no npa
        // extra.
        assertNull(npa(banner(first.get(), ScanResultActivity.adUnitId)));
        first.destroy();

        ActivityController<ScanResultActivity> next = start(ScanResultActivity.class);
        assertSame(form, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(npa(banner(next.get(), ScanResultActivity.adUnitId)));
        next.destroy();
    }
}
