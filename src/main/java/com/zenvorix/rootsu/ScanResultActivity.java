/*
 * Shows the result of a RootBeer root check: an overall rooted or not rooted verdict in colored
 * text, plus a list of ten individual checks, each a label paired with its result. onCreate sets
 * up the back button and tiled background, fills in the results, then asks the consent SDK for the
 * user's ad consent. Most consent outcomes, whether from the status update, the consent form or an
 * error, end in loadAds with a personalized flag. loadAds creates the AdView and requests a banner
 * sized to its container on the next layout pass, and the ad lifecycle hooks act only once that
 * AdView exists.
 */
package com.zenvorix.rootsu;

import android.graphics.Shader;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.scottyab.rootbeer.RootBeer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Pair;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ScanResultActivity extends AppCompatActivity implements View.OnClickListener {

    static {
        new ScanResultCompanion(null);
    }

    /**
     * Read through getAdUnitId inside the layout callback when the banner is configured.
     */
    public static String adUnitId = "YOUR_BANNER_AD_UNIT_ID";

    /**
     * Maps view ids to views found by findCachedView and is created on the first lookup.
     */
    public HashMap viewCache;
    /**
     * Built by the first populateResults call and reused by any later call.
     */
    public CheckResultAdapter resultAdapter;
    /**
     * Null until loadAds runs, and getAdView throws if it is read before then.
     */
    public AdView adView;

    /**
     * Set by loadConsentForm and read back in onConsentFormLoaded to show the form.
     */
    public ConsentForm consentForm;
    /**
     * Lets the layout listener configure and request the ad only on the first layout pass after
     * loadAds.
     */
    public boolean adRequested;

    public static final class ScanResultCompanion {
        public ScanResultCompanion() {
        }

        public ScanResultCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Used by the anonymous listeners below; it throws rather than returning a null AdView.
     */
    public static final AdView getAdView(ScanResultActivity $this) {
        AdView adView = $this.adView;
        if (adView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adView");
            throw null;
        }
        return adView;
    }

    public static final boolean isAdRequested(ScanResultActivity $this) {
        return $this.adRequested;
    }

    public static final void setAdRequested(ScanResultActivity $this, boolean adRequested) {
        $this.adRequested = adRequested;
    }

    public static final String getAdUnitId() {
        return adUnitId;
    }

    public static final AdSize getAdSize(ScanResultActivity $this) {
        return $this.buildAdSize();
    }

    public static final ConsentForm getConsentForm(ScanResultActivity $this) {
        return $this.consentForm;
    }

    public static final void loadAdsFor(ScanResultActivity $this, boolean personalized) {
        $this.loadAds(personalized);
    }

    public static final void showConsentForm(ScanResultActivity $this) {
        $this.loadConsentForm();
    }

    /**
     * Converts the container width from pixels to dp for the adaptive banner size. For example,
     * 1080 px at density 2.75 gives 392.7, which the int cast truncates to 392 dp.
     */
    public final AdSize buildAdSize() {
        WindowManager windowManager = this.getWindowManager();
        Intrinsics.checkExpressionValueIsNotNull(windowManager, "windowManager");
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        FrameLayout container = (FrameLayout) this.findCachedView(R.id.adViewContainer);
        Intrinsics.checkExpressionValueIsNotNull(container, "adViewContainer");
        float adWidthPixels = container.getWidth();
        // Fall back to the screen width before the container has been laid out
        if (adWidthPixels == 0.0F) {
            adWidthPixels = outMetrics.widthPixels;
        }

        AdSize adSize = AdSize.getCurrentOrientationBannerAdSizeWithWidth(this, (int) (adWidthPixels / density));
        Intrinsics.checkExpressionValueIsNotNull(adSize, "AdSize.getCurrentOrienta\u2026eWithWidth(this, adWidth)");
        return adSize;
    }

    /**
     * Runs every RootBeer check from onCreate on the main thread. The verdict text comes from
     * isRooted, and each list row comes from one specific check.
     */
    public final void populateResults() {
        RootBeer rootChecker = new RootBeer(App.companion.getInstance());
        TextView resultText;
        // Red text for a rooted device, green for one that is not rooted.
        if (rootChecker.isRooted()) {
            resultText = (TextView) this.findCachedView(R.id.resultText);
            Intrinsics.checkExpressionValueIsNotNull(resultText, "resultText");
            resultText.setText(this.getString(R.string.rooted));
            ((TextView) this.findCachedView(R.id.resultText)).setTextColor(ContextCompat.getColor(this, R.color.colorRed));
        } else {
            resultText = (TextView) this.findCachedView(R.id.resultText);
            Intrinsics.checkExpressionValueIsNotNull(resultText, "resultText");
            resultText.setText(this.getString(R.string.not_rooted));
            ((TextView) this.findCachedView(R.id.resultText)).setTextColor(ContextCompat.getColor(this, R.color.colorGreen));
        }

        // Each Pair holds a localized label and that check's boolean result, and rows appear in
        // the order they are added here.
        ArrayList items = new ArrayList();
        items.add(new Pair(this.getString(R.string.potentially_dangerous_apps), rootChecker.detectPotentiallyDangerousApps()));
        items.add(new Pair(this.getString(R.string.super_user_binary), rootChecker.checkForSuBinary()));
        items.add(new Pair(this.getString(R.string.root_management_apps), rootChecker.detectRootManagementApps()));
        items.add(new Pair(this.getString(R.string.test_keys), rootChecker.detectTestKeys()));
        items.add(new Pair(this.getString(R.string.root_cloaking_apps), rootChecker.detectRootCloakingApps()));
        items.add(new Pair(this.getString(R.string.busy_box_binary), rootChecker.checkForBusyBoxBinary()));
        items.add(new Pair(this.getString(R.string.super_user_exists), rootChecker.checkSuExists()));
        items.add(new Pair(this.getString(R.string.read_write_paths), rootChecker.checkForRWPaths()));
        items.add(new Pair(this.getString(R.string.dangerous_properties), rootChecker.checkForDangerousProps()));
        items.add(new Pair(this.getString(R.string.root_native), rootChecker.checkForRootNative()));
        RecyclerView resultList = (RecyclerView) this.findCachedView(R.id.resultList);
        Intrinsics.checkExpressionValueIsNotNull(resultList, "resultList");
        // false keeps the normal item order.
        resultList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Only builds an adapter when none exists, so a second call shows the adapter and items
        // from the first call.
        if (this.resultAdapter == null) {
            this.resultAdapter = new CheckResultAdapter(items);
        }

        RecyclerView resultListView = (RecyclerView) this.findCachedView(R.id.resultList);
        Intrinsics.checkExpressionValueIsNotNull(resultListView, "resultList");
        resultListView.setAdapter(this.resultAdapter);
    }

    /**
     * Fetches the current consent status and turns it into a personalized or non-personalized ad
     * load, or into showing the consent form.
     */
    public final void requestConsentInfo() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this.getApplicationContext());
        String[] publisherIds = new String[]{"YOUR_PUBLISHER_ID"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Intrinsics.checkParameterIsNotNull(consentStatus, "consentStatus");
                switch (consentStatus) {
                    case PERSONALIZED:
                        ScanResultActivity.loadAdsFor(ScanResultActivity.this, true);
                        break;
                    case NON_PERSONALIZED:
                        ScanResultActivity.loadAdsFor(ScanResultActivity.this, false);
                        break;
                    // Outside the EEA an UNKNOWN status loads personalized ads; otherwise the form
                    // is shown and its closing callback loads the ads.
                    case UNKNOWN:
                        ConsentInformation information = ConsentInformation.getInstance(ScanResultActivity.this.getApplicationContext());
                        Intrinsics.checkExpressionValueIsNotNull(information, "ConsentInformation.getInstance(applicationContext)");
                        // Users in the EEA (or unknown location) must be asked for consent
                        if (information.isRequestLocationInEeaOrUnknown()) {
                            ScanResultActivity.showConsentForm(ScanResultActivity.this);
                        } else {
                            ScanResultActivity.loadAdsFor(ScanResultActivity.this, true);
                        }
                        break;
                    // Any other status falls back to non-personalized ads.
                    default:
                        ScanResultActivity.loadAdsFor(ScanResultActivity.this, false);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Intrinsics.checkParameterIsNotNull(errorDescription, "errorDescription");
                // If the status cannot be fetched, ads still load, but non-personalized.
                ScanResultActivity.loadAdsFor(ScanResultActivity.this, false);
            }
        });
    }

    /**
     * setupBackground and populateResults look up views, so setContentView must come first.
     * Consent is requested last, and its outcome leads to loadAds adding the banner to the
     * container.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_scan_result);
        this.setupBackground();
        this.populateResults();
        this.requestConsentInfo();
    }

    /**
     * Sends back-button clicks to this activity's onClick and tiles the vector background across
     * the backgroundSnap image.
     */
    public final void setupBackground() {
        ((ImageView) this.findCachedView(R.id.backButton)).setOnClickListener(this);
        VectorDrawableCompat backgroundDrawable = VectorDrawableCompat.create(this.getResources(), R.drawable.ic_background, null);
        ((ImageView) this.findCachedView(R.id.backgroundSnap)).setImageDrawable(new TiledBackgroundDrawable(backgroundDrawable, Shader.TileMode.REPEAT));
    }

    @Override
    public void onResume() {
        super.onResume();
        // adView stays null until a consent outcome has reached loadAds, so each lifecycle hook
        // skips the ad until then.
        if (this.adView != null) {
            this.adView.resume();
        }

    }

    /**
     * The ad is paused and destroyed before the superclass call, while onResume resumes it after
     * the superclass call.
     */
    @Override
    public void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Hands back navigation straight to the superclass handling.
     */
    public final void navigateBack() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        // The back button is the only view that setupBackground registers with this listener.
        if (view.getId() == R.id.backButton) {
            this.navigateBack();
        }

    }

    /**
     * Builds a consent form that offers both personalized and non-personalized choices, then
     * starts loading it. The form is shown from onConsentFormLoaded.
     */
    public final void loadConsentForm() {
        URL privacyUrl = null;

        // If the URL cannot be parsed, the stack trace is printed and the builder gets a null URL.
        try {
            privacyUrl = new URL("https://app-privacy.example/policy");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        this.consentForm = (new ConsentForm.Builder(this, privacyUrl)).withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                // A null status loads no ads, and UNKNOWN from the form is treated as
                // non-personalized.
                if (consentStatus != null) {
                    switch (consentStatus) {
                        case PERSONALIZED:
                            ScanResultActivity.loadAdsFor(ScanResultActivity.this, true);
                            break;
                        case NON_PERSONALIZED:
                            ScanResultActivity.loadAdsFor(ScanResultActivity.this, false);
                            break;
                        case UNKNOWN:
                            ScanResultActivity.loadAdsFor(ScanResultActivity.this, false);
                            break;
                    }
                }

            }

            @Override
            public void onConsentFormError(String errorDescription) {
                ScanResultActivity.loadAdsFor(ScanResultActivity.this, false);
            }

            @Override
            public void onConsentFormLoaded() {
                // Shows the form only while the activity is neither finishing nor destroyed.
                if (!ScanResultActivity.this.isFinishing() && !ScanResultActivity.this.isDestroyed()) {
                    ConsentForm form = ScanResultActivity.getConsentForm(ScanResultActivity.this);
                    if (form != null) {
                        form.show();
                    }
                }

            }

            @Override
            public void onConsentFormOpened() {
            }
        }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();
        // A null form here throws a NullPointerException instead of loading.
        ConsentForm form = this.consentForm;
        if (form != null) {
            form.load();
        } else {
            Intrinsics.throwNpe();
            throw null;
        }
    }

    /**
     * Each call creates a new AdView and adds it to the container. The listener captures the
     * request builder and builds the request only when the ad is requested.
     */
    public final void loadAds(final boolean personalized) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!personalized) {
            // Ask for non-personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        this.adView = new AdView(this);
        ((FrameLayout) this.findCachedView(R.id.adViewContainer)).addView(this.adView);
        FrameLayout container = (FrameLayout) this.findCachedView(R.id.adViewContainer);
        Intrinsics.checkExpressionValueIsNotNull(container, "adViewContainer");
        // The ad size depends on the container width, so load once it has been laid out
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // The listener is never removed and runs on every layout pass, so this flag limits
                // configuration and loading to the first pass.
                if (!ScanResultActivity.isAdRequested(ScanResultActivity.this)) {
                    ScanResultActivity.setAdRequested(ScanResultActivity.this, true);
                    ScanResultActivity.getAdView(ScanResultActivity.this).setAdUnitId(ScanResultActivity.getAdUnitId());
                    // The size is computed inside the layout callback, so buildAdSize sees the
                    // container's laid-out width.
                    ScanResultActivity.getAdView(ScanResultActivity.this).setAdSize(ScanResultActivity.getAdSize(ScanResultActivity.this));
                    AdRequest request = builder.build();
                    ScanResultActivity.getAdView(ScanResultActivity.this).loadAd(request);
                }

            }
        });
    }

    /**
     * Looks up a view by id once and caches it. A null from findViewById is stored too, but
     * because get returns null for it, the next call looks it up again.
     */
    public View findCachedView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }

        return view;
    }
}
