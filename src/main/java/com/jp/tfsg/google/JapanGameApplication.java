/*
 * Application subclass that, after the base setup, starts AppsFlyer with the dev key and a
 * conversion listener, then begins tracking.
 */
package com.jp.tfsg.google;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.evdetix.fblx.common.GameApplication;

import java.util.Map;

public class JapanGameApplication extends GameApplication {

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    @Override
    public void onCreate() {
        super.onCreate();
        // All four listener callbacks are empty, so conversion data and attribution failures are
        // received and dropped.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            /* Returns the attribution data. */
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
            }

        };

        // init has to come before startTracking, which is given the Application itself as context.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);
        Log.d("JapanGameApplication","JapanGameApplication init");
    }
}
