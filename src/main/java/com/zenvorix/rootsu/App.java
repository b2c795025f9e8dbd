/*
 * Initializes Firebase, the Mobile Ads SDK, analytics and a bootstrap task when the process
 * starts, and stores itself in a static field. AppCompanion.requireInstance reads that field and
 * throws if onCreate has not stored it yet, so callers such as the scan screen's root checker rely
 * on onCreate having run first.
 */
package com.zenvorix.rootsu;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Bootstrapper;
import unnamed.InitTask;

public final class App extends MultiDexApplication {

    public static App instance;
    public static final AppCompanion companion = new AppCompanion(null);

    public static final App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        // Stored after Firebase and ads initialize but before analytics and the bootstrap task, so
        // code reached from those last two calls can use requireInstance.
        instance = this;
        FirebaseAnalytics.getInstance(this);
        Bootstrapper.init(this, new InitTask());
    }

    public static final class AppCompanion {
        public AppCompanion() {
        }

        public final App getInstance() {
            return requireInstance();
        }

        public final App requireInstance() {
            App instance = App.getInstance();
            // A null field means onCreate has not run yet; the exception names the property
            // instead of handing a null to callers.
            if (instance == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mInstance");
                throw null;
            }
            return instance;
        }

        public AppCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
