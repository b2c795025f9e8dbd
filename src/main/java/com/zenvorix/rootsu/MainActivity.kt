/*
 * Runs a timed root check on one screen and sets up consent-based ads around it. Tapping the start
 * button runs ten RootBeer checks at fixed steps, lists each label with its boolean result, and
 * then opens ScanResultActivity, sometimes after an interstitial ad. At the same time, onCreate
 * asks the consent SDK for the user's status, shows a consent form when needed, and each outcome
 * ends in loadAds with a personalized or non-personalized request. Scan state lives in
 * scanProgress, resultItems and a guideline percent. resetScanState clears all three on every
 * onResume, so returning from the results screen shows the start button again.
 */
package com.zenvorix.rootsu

import android.content.Intent
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.button.MaterialButton
import com.scottyab.rootbeer.RootBeer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

class MainActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Set on the first global layout pass of the ad container and never cleared, so the banner is
     * sized and loaded only once.
     */
    private var adRequested = false
    /**
     * Stays null until loadAds runs; openScanResultsScreen treats null the same as "not loaded"
     * and goes straight to the results.
     */
    private var interstitialAd: InterstitialAd? = null
    private lateinit var adView: AdView
    private var consentForm: ConsentForm? = null

    companion object {
        /**
         * Read only when the banner is loaded in onGlobalLayout, so it must be assigned before the
         * first layout after loadAds.
         */
        var bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID"
    }

    /**
     * Holds the tick stream from startScan; disposing it stops both the progress updates and any
     * checks not yet run.
     */
    private var scanSubscription: Disposable? = null
    /**
     * Milliseconds of simulated scan time elapsed. It grows by progressStep per tick and is set
     * back to 0 by resetScanState.
     */
    private var scanProgress = 0L
    private val progressStep = 50L
    /**
     * With a 50 ms step this gives 10000 / 50 = 200 ticks, about ten seconds per scan.
     */
    private val scanDuration = 10000L

    /**
     * Each entry pairs a check label with its RootBeer result. The adapter below is built from
     * this list, and the code adds to it and then notifies the adapter.
     */
    private val resultItems = ArrayList<Pair<String, Boolean>>()
    private val resultAdapter = CheckResultAdapter(resultItems)

    /**
     * Gives the adaptive banner size for the current orientation, using the container width
     * converted to dp.
     */
    private fun calculateAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        val adViewContainer = findViewById<FrameLayout>(R.id.adViewContainer)
        // The width is 0 before the container has been measured, which is the case the fallback
        // below handles.
        var adWidthPixels = adViewContainer.width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // Converts pixels to dp and drops the fraction, e.g. 1080 px at density 2.625 gives
        // 411.43, which becomes 411 dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationBannerAdSizeWithWidth(this, adWidth)
    }

    /**
     * Asks the consent SDK for the current status and turns it into a loadAds call, or into the
     * consent form.
     */
    private fun requestConsentInfo() {
        val pubsIds = arrayOf("YOUR_PUBLISHER_ID")
        val consentInformation = ConsentInformation.getInstance(applicationContext)
        consentInformation.requestConsentInfoUpdate(pubsIds, object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                when (consentStatus) {
                    ConsentStatus.PERSONALIZED -> {
                        loadAds(true)
                    }
                    ConsentStatus.NON_PERSONALIZED -> {
                        loadAds(false)
                    }
                    ConsentStatus.UNKNOWN -> {
                        // An unknown status only needs the form when the user is in the EEA or the
                        // location can't be told; otherwise personalized ads are requested.
                        if (consentInformation.isRequestLocationInEeaOrUnknown) {
                            loadConsentForm()
                        } else {
                            loadAds(true)
                        }
                    }
                    else -> loadAds(false)
                }
            }

            // If the status lookup fails, ads still load, but only as non-personalized.
            override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                loadAds(false)
            }
        })
    }

    /**
     * Besides tiling the background, this also wires the start button to this activity's onClick.
     */
    private fun setupBackground() {
        val background = VectorDrawableCompat.create(resources, R.drawable.ic_background, null)!!
        // The vector drawable is repeated to fill the ImageView. The `!!` above throws if the
        // drawable can't be created.
        val tiledBackground = TiledBackgroundDrawable(background, Shader.TileMode.REPEAT)
        val backgroundSnap = findViewById<ImageView>(R.id.backgroundSnap)
        backgroundSnap.setImageDrawable(tiledBackground)

        val checkRootStatusButton = findViewById<MaterialButton>(R.id.checkRootStatusButton)
        checkRootStatusButton.setOnClickListener(this)
    }

    /**
     * Only the check button is handled; clicks from any other view are ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.checkRootStatusButton -> {
                startScan()
            }
        }
    }

    /**
     * Consent is requested early, so ads may load while the feedback dialog is still showing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupBackground()
        requestConsentInfo()
        showFeedbackDialog()
        showDeviceModel()
    }

    override fun onDestroy() {
        // adView is lateinit and assigned only in loadAds, which may never have run if consent is
        // still pending, so every lifecycle forward checks it first.
        if (::adView.isInitialized) {
            adView.destroy()
        }

        // Stops an unfinished scan so no tick touches views after the activity is gone.
        if (scanSubscription != null) {
            scanSubscription!!.dispose()
        }

        super.onDestroy()
    }

    override fun onPause() {
        if (::adView.isInitialized) {
            adView.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (::adView.isInitialized) {
            adView.resume()
        }

        // Runs on first start and on each return, for example back from ScanResultActivity. It
        // also cancels a scan that was under way when the activity was paused.
        resetScanState()
    }

    /**
     * If an interstitial is ready, the results screen opens only when the ad is closed. Otherwise
     * it opens at once.
     */
    private fun openScanResultsScreen() {
        val scanResultActivityIntent = Intent(this, ScanResultActivity::class.java)

        if (interstitialAd != null && interstitialAd!!.isLoaded) {
            interstitialAd?.show()
            // The listener is replaced on each call, so only the latest results intent is started
            // when the ad closes.
            interstitialAd?.adListener = object : AdListener() {
                override fun onAdClosed() {
                    super.onAdClosed()
                    startActivity(scanResultActivityIntent)
                }
            }
        } else {
            startActivity(scanResultActivityIntent)
        }
    }

    /**
     * Builds and loads the consent form, which offers both personalized and non-personalized
     * choices. The form is shown from onConsentFormLoaded, not here.
     */
    private fun loadConsentForm() {
        var privacyUrl: URL? = null
        try {
            // If parsing throws, privacyUrl stays null and the builder receives null.
            privacyUrl = URL("https://privacy.example/policy")
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }

        consentForm = ConsentForm.Builder(this, privacyUrl)
            .withListener(object : ConsentFormListener {
                override fun onConsentFormLoaded() {
                    // Avoids showing the form on an activity whose window is finishing or already
                    // destroyed, since loading finishes asynchronously.
                    if (!isFinishing && !isDestroyed) {
                        consentForm?.show()
                    }
                }

                override fun onConsentFormOpened() {
                    // Consent form was displayed.
                }

                override fun onConsentFormClosed(
                    consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?
                ) {
                    // A null status loads no ads at all, unlike the error callback, which falls
                    // back to non-personalized.
                    if (consentStatus != null) {
                        when (consentStatus) {
                            ConsentStatus.PERSONALIZED -> {
                                loadAds(true)
                            }
                            ConsentStatus.NON_PERSONALIZED -> {
                                loadAds(false)
                            }
                            // An answer that is still unknown after the form is treated as no
                            // consent to personalization.
                            ConsentStatus.UNKNOWN -> {
                                loadAds(false)
                            }
                            else -> {
                            }
                        }
                    }
                }

                override fun onConsentFormError(errorDescription: String?) {
                    loadAds(false)
                }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build()

        consentForm?.load()
    }

    /**
     * Returns the scan UI to its idle state: start button shown, progress texts and bottom panel
     * hidden, results list emptied, progress guideline at 0.
     */
    private fun resetScanState() {
        // Disposing first stops a running interval from adding items to the list after it has been
        // cleared.
        scanSubscription?.dispose()

        resultItems.clear()
        resultAdapter.notifyDataSetChanged()
        findViewById<MaterialButton>(R.id.checkRootStatusButton)
            .visibility = View.VISIBLE
        findViewById<TextView>(R.id.scanProgressPercentText)
            .visibility = View.GONE
        findViewById<TextView>(R.id.scanProgressText)
            .visibility = View.GONE
        findViewById<View>(R.id.bottomPanelTopLine)
            .visibility = View.GONE
        findViewById<View>(R.id.bottomPanelBackground)
            .visibility = View.GONE
        findViewById<View>(R.id.bottomPanelBottomLine)
            .visibility = View.GONE
        // The guideline's layout params are changed and then assigned back, because the layout
        // only picks up the new percent on reassignment.
        val percentGuideline = findViewById<Guideline>(R.id.guidelineScanProgressPercent)
        val percentGuidelineLayoutParams = percentGuideline
            .layoutParams as ConstraintLayout.LayoutParams
        percentGuidelineLayoutParams.guidePercent = 0f
        findViewById<Guideline>(R.id.guidelineScanProgressPercent)
            .layoutParams = percentGuidelineLayoutParams
        scanProgress = 0L
    }

    private fun showDeviceModel() {
        val deviceModel = findViewById<TextView>(R.id.deviceModelText)
        deviceModel.text = "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    /**
     * Shows the progress UI, then starts a 50 ms tick stream that advances the progress bar and
     * runs one RootBeer check per simulated second.
     */
    private fun startScan() {
        findViewById<MaterialButton>(R.id.checkRootStatusButton)
            .visibility = View.GONE
        findViewById<TextView>(R.id.scanProgressPercentText)
            .visibility = View.VISIBLE
        findViewById<TextView>(R.id.scanProgressText)
            .visibility = View.VISIBLE
        findViewById<View>(R.id.bottomPanelTopLine)
            .visibility = View.VISIBLE
        findViewById<View>(R.id.bottomPanelBackground)
            .visibility = View.VISIBLE
        findViewById<View>(R.id.bottomPanelBottomLine)
            .visibility = View.VISIBLE

        // The checker is made once per scan, using the context from App.getInstance().
        val checker = RootBeer(App.getInstance())

        val resultList = findViewById<RecyclerView>(R.id.resultList)
        resultList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        resultList.adapter = resultAdapter

        // These params are fetched once, then changed and reassigned on every tick, so each tick
        // moves the same guideline.
        val percentGuideline = findViewById<Guideline>(R.id.guidelineScanProgressPercent)
        val percentGuidelineLayoutParams = percentGuideline
            .layoutParams as ConstraintLayout.LayoutParams

        // Ticks are handled on the main thread through observeOn, so view updates and the RootBeer
        // calls inside accept all run there.
        scanSubscription = Observable.interval(progressStep, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Long> {
                override fun accept(t: Long) {
                    // The tick value t is ignored; progress comes only from this counter, which
                    // resetScanState sets back to 0.
                    scanProgress += progressStep
                    // Gives a 0 to 1 fraction, e.g. the 4th tick gives 200 / 10000 = 0.02, which
                    // drives the guideline and shows as "2 %".
                    val percentProgress = scanProgress / scanDuration.toFloat()
                    percentGuidelineLayoutParams.guidePercent = percentProgress
                    findViewById<Guideline>(R.id.guidelineScanProgressPercent)
                        .layoutParams = percentGuidelineLayoutParams
                    val percentText = findViewById<TextView>(R.id.scanProgressPercentText)
                    percentText.text = "${(percentProgress * 100).roundToInt()} %"

                    // At 10000 the bar reads 100 % and the else branch ends the scan, so no check
                    // runs on that tick.
                    if (scanProgress < scanDuration) {
                        // The counter grows by exactly 50 from 0, so it hits each of these values
                        // once, one second apart starting at 200. Each case appends one result.
                        when (scanProgress) {
                            200L -> {
                                resultItems.add(
                                    Pair(
                                        getString(R.string.potentially_dangerous_apps),
                                        checker.detectPotentiallyDangerousApps()
                                    )
                                )
                                // The inserted position equals the list size before the add,
                                // because the checks always run in this order on a list that
                                // starts empty.
                                resultAdapter.notifyItemInserted(0)
                            }
                            1200L -> {
                                resultItems.add(
                                    Pair(
                                        getString(R.string.super_user_binary),
                                        checker.checkForSuBinary()
                                    )
                                )
                                resultAdapter.notifyItemInserted(1)
                            }
                            2200L -> {
                                resultItems.add(
                                    Pair(
                                        getString(R.string.root_management_apps),
                                        checker.detectRootManagementApps()
                                    )
                                )
                                resultAdapter.notifyItemInserted(2)
                            }
                            3200L -> {
                                resultItems.add(
                                    Pair(
                                        getString(R.string.test_keys),
                                        checker.detectTestKeys()
                                    )
                                )
                                resultAdapter.notifyItemInserted(3)
                            }
                            4200L -> {
                                resultItems.add(
                                    Pair(
                                        getString(R.string.root_cloaking_apps),
                                        checker.detectRootCloakingApps()
                                    )
                                )
                                resultAdapter.notifyItemInserted(4)
                            }
                            5200L -> {
                                resultItems.add(
                                    Pair(
                                        getString(R.string.busy_box_binary),
                                        checker.checkForBusyBoxBinary()
                                    )
                                )
                                resultAdapter.notifyItemInserted(5)
                            }
                            6200L -> {
                                resultItems.add(
                                    Pair(
                                        getString(R.string.super_user_exists),
                                        checker.checkSuExists()
                                    )
                                )
                                resultAdapter.notifyItemInserted(6)
                            }
                            7200L -> {
                                resultItems.add(
                                    Pair(
                                        getString(R.string.read_write_paths),
                                        checker.checkForRWPaths()
                                    )
                                )
                                resultAdapter.notifyItemInserted(7)
                            }
                            8200L -> {
                                resultItems.add(
                                    Pair(
                                        getString(R.string.dangerous_properties),
                                        checker.checkForDangerousProps()
                                    )
                                )
                                resultAdapter.notifyItemInserted(8)
                            }
                            9200L -> {
                                resultItems.add(
                                    Pair(
                                        getString(R.string.root_native),
                                        checker.checkForRootNative()
                                    )
                                )
                                resultAdapter.notifyItemInserted(9)
                            }
                        }
                    } else {
                        // The stream is disposed right after navigation starts, so this branch
                        // runs only once per scan.
                        openScanResultsScreen()
                        scanSubscription?.dispose()
                    }
                }
            })
    }

    /**
     * Builds and shows the feedback dialog on every onCreate. Written feedback goes to an email
     * share chooser.
     */
    private fun showFeedbackDialog() {
        val builder = FeedbackDialog.Builder(this);
        builder.setRatingThreshold(4.0f);
        builder.setStars(3);
        builder.setStoreUrl("https://play.google.com/store/apps/details?id=com.example.app");
        // The feedback text becomes the email body, and the user chooses the sending app from the
        // chooser.
        builder.setFeedbackListener(object : FeedbackDialog.Builder.FeedbackListener {
            override fun onFeedback(feedback: String?) {
                val feedbackIntent = Intent(Intent.ACTION_SEND)
                feedbackIntent.type = "text/email"
                feedbackIntent.putExtra(
                    Intent.EXTRA_EMAIL, arrayOf("feedback@app.example")
                )
                feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Rootsu")
                feedbackIntent.putExtra(Intent.EXTRA_TEXT, feedback)
                startActivity(Intent.createChooser(feedbackIntent, "Send Feedback:"))
            }
        });

        val dialog: FeedbackDialog = builder.build()
        dialog.show();
    }

    /**
     * Creates the banner and the interstitial and loads both. When personalized is false, each
     * request carries the same non-personalized extras.
     */
    private fun loadAds(personalized: Boolean) {
        // Init banner
        val adRequestBuilder = AdRequest.Builder()

        // The "npa" = "1" extra sent through AdMobAdapter is how AdMob requests non-personalized
        // ads.
        if (!personalized) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        // A new AdView is made and added to the container on each call, and the lifecycle methods
        // then forward to the most recent one.
        adView = AdView(this)
        findViewById<FrameLayout>(R.id.adViewContainer).addView(adView)

        // Loading waits for layout so calculateAdSize can read the container's real width instead
        // of the screen-width fallback.
        findViewById<FrameLayout>(R.id.adViewContainer)
            .viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // onGlobalLayout fires on every layout pass and the listener stays
                        // registered, so this flag prevents repeated loads.
                        if (!adRequested) {
                            adRequested = true
                            adView.adUnitId = bannerAdUnitId
                            adView.adSize = calculateAdSize()
                            adView.loadAd(adRequestBuilder.build())
                        }
                    }
                })

        // Init interstitial
        interstitialAd = InterstitialAd(this).apply {
            adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        }

        // Built apart from the banner request, with the same personalization rule, so the
        // interstitial honors the same consent choice.
        val interstitialAdRequestBuilder = AdRequest.Builder()

        if (!personalized) {
            val extras = Bundle()
            extras.putString("npa", "1")
            interstitialAdRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        // Loading is asynchronous; openScanResultsScreen shows the interstitial only if it has
        // finished loading by the end of the scan.
        interstitialAd?.loadAd(interstitialAdRequestBuilder.build())
    }
}
