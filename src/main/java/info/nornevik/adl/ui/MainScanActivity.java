/*
 * Scans a QR code with the ZXing intent integrator, pulls the numeric stop id out of an Adelaide
 * Metro stop URL, and hands it on through sendMessage with code 10. A code-10 message arriving in
 * handleServiceMessage carries either a Stop, which opens StopNextTripsActivity, or null, which
 * shows the not-a-stop toast, as does every failed or unmatched scan. The scanner starts by itself
 * on the first resume and again on each tap of the scan button.
 */
package info.nornevik.adl.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentResult;

import info.nornevik.adl.lite.R;
import info.nornevik.core.ui.MainBaseActivity;
import info.nornevik.core.ui.StopNextTripsActivity;
import info.nornevik.core.util.Stop;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainScanActivity extends MainBaseActivity { 
	/**
	 * True only until the first onResume, so the automatic scan happens once per activity
	 * instance.
	 */
	private boolean scanOnResume = true;
	/**
	 * Last toast shown, kept so onPause can cancel it.
	 */
	private Toast toast = null;

	/**
	 * Does nothing for a null stop; if the target activity cannot be found, the exception is
	 * caught and nothing happens.
	 */
	private void openStopTrips(Stop stop, int transit) {
		if (stop != null) {
			try {
				Intent i = new Intent(this, StopNextTripsActivity.class);
				i.putExtra("stopId", stop.stopId);
				i.putExtra("lat", stop.lat);
				i.putExtra("lon", stop.lon);
				i.putExtra("stopName", stop.name);
				i.putExtra("suburb", stop.suburb);
				startActivity(i);
			} catch (ActivityNotFoundException e) {
			}
		}
	}

	// Starts the barcode scanner.
	private void startScan() {
		new com.google.zxing.integration.android.IntentIntegrator(this).initiateScan();
	}

	// Shows a toast telling that the scanned code is not a metro stop.
	private void showNotStopToast() {
		toast = Toast.makeText(this, getString(R.string.msg_not_metro_stop),
				Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	protected void handleServiceMessage(Message msg) {
		switch (msg.what) {
		// A null obj means the id matched no stop.
		case 10:
			if (msg.obj != null) {
				openStopTrips((Stop) msg.obj, msg.arg1);
			} else {
				showNotStopToast();
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		final IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null) {
			String result = scanResult.getContents();
			if (result != null) {
				// Every match is visited and the last one wins; for example '.../stops/view/12345'
				// yields stopId '12345'.
				Matcher m = Pattern.compile(
						"http://www.adelaidemetro.com.au/stops/view/(\\d+)")
						.matcher(result);
				String stopId = null;
				while (m.find()) {
					stopId = m.group(1);
				}
				// Also covers the no-match case, where stopId is still null.
				if (!TextUtils.isEmpty(stopId)) {
					Bundle msgbundle = new Bundle();
					msgbundle.putString("stopId", stopId);
					sendMessage(10, msgbundle);
				} else {
					showNotStopToast();
				}
			} else {
				showNotStopToast();
			}
		} else {
			// parseActivityResult returns null when the request code is not the scanner's.
			showNotStopToast();
		}
	}

	@Override
	protected void onServiceReady() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_scan);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		((Button) findViewById(R.id.scan_button))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						startScan();
					}
				});

		navigationView = (NavigationView) findViewById(R.id.nav_view);
		// Skips wiring the drawer navigation when the layout has no nav_view.
		if (navigationView != null) {
			navigationView.setNavigationItemSelectedListener(this);
			navigationView.setCheckedItem(currentItem);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the pending toast so it does not stay on screen after the activity leaves the
		// foreground.
		if (toast != null) {
			toast.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (scanOnResume) {
			scanOnResume = false;
			startScan();
		}
	}

}
