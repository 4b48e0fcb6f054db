/*
 * Waits until a timetable is ready, then opens MainActivity and finishes itself. Readiness is
 * detected in three ways: a local broadcast with status 7, a non-empty "lastUpdateStaging"
 * preference at resume, or a change to that preference, which sends message 26; any message
 * reaching handleServiceMessage then calls showReady. The launched flag makes MainActivity start
 * only once, whichever path fires first, and the start button takes the same path. On resume the
 * activity also checks Google Play services, and after the resolution dialog returns it retries
 * Firebase setup and the timetable download.
 */
package info.nornevik.core.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import info.nornevik.core.R;
import info.nornevik.core.util.TMApplication;

public class OnboardingActivity extends BaseActivity {
    //reference to the application
    private final TMApplication app = TMApplication.getInstance();

    private SharedPreferences prefs = null;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = null;
    private Button startButton = null;
    private ProgressBar progress = null;
    private TextView status = null;
    private boolean launched = false;

    @Override
    protected void onServiceReady() {

    }
    /**
     * Maps the broadcast's status extra to status text. Only status 7 leads on to showReady; other
     * values, including the default 0 when the extra is missing, change nothing.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int statusCode = intent.getIntExtra("status", 0);
            switch (statusCode) {
                case 5:
                    status.setText(getString(R.string.timetable_downloaded));
                    break;
                case 6:
                    status.setText(getString(R.string.timetable_downloading));
                    break;
                case 7:
                    status.setText(getString(R.string.timetable_installed));
                    showReady();
                    break;
            }
        }
    };

    /**
     * Shows the start button and hides the progress bar, then launches.
     */
    private void showReady()
    {
        startButton.setVisibility(View.VISIBLE);
        progress.setVisibility(View.INVISIBLE);
        launchMain();
    }

    /**
     * The flag guards against repeat launches, since showReady can be reached from the broadcast,
     * from resume and from the preference listener, and the button calls this too.
     */
    private void launchMain()
    {
        if (!launched) {
            launched = true;
            Intent launchMain = new Intent(this, MainActivity.class);
            launchMain.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(launchMain);
            finish();
        }
    }

    /**
     * Returns false when Play services are unavailable, and shows the platform's fix dialog with
     * request code 9877 if the error is user-resolvable; onActivityResult matches that code.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result))
                //show dialog asking user to fix the issues
                googleAPI.getErrorDialog(this, result,
                        9877).show();
            return false;
        }
        return true;
    }

    @Override
    protected void handleServiceMessage(Message msg) {
        showReady();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The retry runs for any result code the dialog returns.
        if (requestCode == 9877) {

            //retry initialisation after the Google Play services dialog
            app.initFirebase();
            app.downloadUpdate(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        topLevelRequest = true;

        prefs = getSharedPreferences("nornevikPrefs", MODE_PRIVATE);

        status = (TextView)findViewById(R.id.status);

        startButton = (Button)findViewById(R.id.start_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMain();
            }
        });

        progress = (ProgressBar)findViewById(R.id.progress);

        // Registered in onCreate and unregistered in onDestroy, so status broadcasts update the
        // screen for its whole lifetime, including while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver,
                new IntentFilter(getString(R.string.tt_update_broadcast)));
    }

    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();

        checkPlayServices();

        String newSync = prefs.getString("lastUpdateStaging", "");

        // A non-empty stored value counts as ready and moves on at once.
        if (!TextUtils.isEmpty(newSync)) {
            showReady();
        }
    }

    public void onStart() {
        super.onStart();

        // Kept in a field, both so onStop can unregister it and because SharedPreferences holds
        // its listeners weakly.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Only changes to this one key send the message; all other preference edits are
                // ignored.
                if (key.equals("lastUpdateStaging")) {
                    sendMessage(26);
                }
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    public void onStop() {
        super.onStop();

        if (prefsListener != null && prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }
}
