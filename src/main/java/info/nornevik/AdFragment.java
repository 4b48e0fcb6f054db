/*
 * Shows a banner ad unless a no-ads purchase is stored in the "nornevikPrefs" preferences.
 * onCreateView finds the container and AdView and builds one AdRequest, and onResume decides
 * whether ads are on and sends that request. The AdView is made visible only once an ad has
 * loaded. A preference listener registered in onCreate removes the AdView as soon as "sku_no_ads"
 * turns true, and onDestroy unregisters it. Pause, resume and destroy are passed on to the AdView.
 */
package info.nornevik;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import info.nornevik.adl.lite.R;

public class AdFragment extends Fragment {
  private LinearLayout adContainer = null;
  private AdView adView = null;
  private AdRequest adRequest = null;
  /**
   * Set by loadAd or onResume and never set back to false here, so once true every later resume
   * loads again.
   */
  private boolean adsEnabled = false;

  private SharedPreferences prefs = null;
  private OnSharedPreferenceChangeListener prefsListener = null;

  /**
   * Marks ads as enabled even before the view exists, so a later onResume still loads; the request
   * is sent only when both the AdView and the AdRequest are built.
   */
  public void loadAd() {
    adsEnabled = true;
    if (adView != null && adRequest != null)
      adView.loadAd(adRequest);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefs = getActivity().getSharedPreferences("nornevikPrefs", Activity.MODE_PRIVATE);

    prefsListener = new OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // When purchase is made - remove add
        if (key.equals("sku_no_ads") && prefs.getBoolean("sku_no_ads", false)) {
          // The view may not be inflated yet when the preference changes, so both references are
          // checked before removing.
          if (adContainer != null && adView != null)
            adContainer.removeView(adView);
        }
      }
    };
    prefs.registerOnSharedPreferenceChangeListener(prefsListener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_ad, container);

    adContainer = (LinearLayout) view.findViewById(R.id.adContainer);
    adView = (AdView) view.findViewById(R.id.adView);

    // Devices listed here get test ads instead of live ones.
    adRequest = new AdRequest.Builder()
        // Create an ad request.
        .addTestDevice("C3EE702AACC995A7552EEDB2FC77D8CC")
        .addTestDevice("5E6F4563EC512A283200109DCE3545F9")
        .addTestDevice("40630DEBF24594C7A46098D78D813ABF")
        .build();

    adView.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {
        AdFragment.this.adView.setVisibility(View.VISIBLE);
      }
    });

    return view;
  }

  @Override
  public void onDestroy() {
    // Destroy the AdView.
    adView.destroy();

    if (prefsListener != null && prefs != null)
      prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

    super.onDestroy();
  }

  @Override
  public void onPause() {
    adView.pause();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    adView.resume();

    // A missing "sku_checked" counts as checked; e.g. sku_checked true and sku_no_ads false turn
    // ads on, while sku_no_ads true leaves them off unless loadAd already ran.
    boolean isPurchaseChecked = prefs.getBoolean("sku_checked", true);
    boolean purchasedRemoveAd = prefs.getBoolean("sku_no_ads", false);
    if (isPurchaseChecked && !purchasedRemoveAd) {
      adsEnabled = true;
    }

    if (adsEnabled)
      loadAd();
  }
}
