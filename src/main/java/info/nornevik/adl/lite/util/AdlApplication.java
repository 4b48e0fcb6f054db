/*
 * Application that runs the base setup, then starts the Mobile Ads SDK with the publisher id from
 * resources, skipping it when that id is empty.
 */
package info.nornevik.adl.lite.util;

import android.text.TextUtils;

import com.google.android.gms.ads.MobileAds;

import info.nornevik.adl.lite.R;
import info.nornevik.adl.util.AdlApplicationBase;

public class AdlApplication extends AdlApplicationBase {

	@Override
	public void onCreate() {
		super.onCreate();
		String ad_pub_id = getString(R.string.ad_pub_id);
		if (!TextUtils.isEmpty(ad_pub_id)) {
			MobileAds.initialize(getApplicationContext(), ad_pub_id);
		}
	}

}
