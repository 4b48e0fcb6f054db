// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): initialising only records the app id.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
        Log.i("Ads", "initialized " + applicationCode);
    }
}
