// Stand-in for the Mobile Ads SDK's AdListener: told when the placeholder AdView has "loaded" its ad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
