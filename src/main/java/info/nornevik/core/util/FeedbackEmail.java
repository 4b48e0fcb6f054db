/*
 * Builds two diagnostic emails and offers them through the system chooser. The dev-mode mail
 * carries the package version details, the Firebase user id and the stored FCM token. The feedback
 * mail wraps a fill-in template around timetable preferences, the last check and alert fetch
 * times, clock and timezone settings, location mode and permission, and device build fields. In
 * the lite build it also adds the purchase flags and tokens that BillingManager writes. Both read
 * "nornevikPrefs" and address R.string.feedback_email. A missing package record or a missing mail
 * handler is only logged.
 */
package info.nornevik.core.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;

import info.nornevik.core.R;

import java.util.TimeZone;

public class FeedbackEmail {

    /**
     * Resolved once at class initialization, so it keeps whatever getInstance returns when
     * FeedbackEmail is first used.
     */
    private static final TMApplication app = TMApplication.getInstance();

    public static void sendDevModeEmail(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("nornevikPrefs", Activity.MODE_PRIVATE);

        String emailTxt = "";

        try {
            // If the package lookup fails, the three version lines are simply left out and the
            // mail is still sent.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            emailTxt += "- Version: " + pInfo.versionName + "\n";
            emailTxt += "- Package: " + pInfo.packageName + "\n";
            emailTxt += "- Code: " + pInfo.versionCode + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // UID used by Firebase
        emailTxt += "- Firebase UID: " + app.getFirebaseUserId() + "\n";

        // Falls back to a placeholder text when no token has been stored.
        emailTxt += "\n" + prefs.getString("fcmToken", "no token yet");

        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.feedback_email)});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "dev mode email");

            if (emailTxt != null) {
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailTxt);
            }

            // The chooser lets the user pick the sending app; if none can handle the intent, the
            // exception below is logged and nothing is shown.
            activity.startActivity(Intent.createChooser(emailIntent, "Send dev mode email..."));

        } catch (final ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void sendFeedbackEmail(Activity activity, String from) {
        SharedPreferences prefs = activity.getSharedPreferences("nornevikPrefs", Activity.MODE_PRIVATE);

        // A non-empty value is wrapped for the Activity line, so "stops" becomes " (stops)"; null
        // or empty adds nothing.
        if (from == null || from.length() == 0) {
            from = "";
        } else {
            from = " (" + from + ")";
        }

        String locationMode = "";
        // From KitKat on, the integer location mode is mapped to a label, and unknown values are
        // printed after "no map: ". Older versions store the comma-separated allowed provider list
        // instead. A missing setting leaves the text empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int mode = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE);
                switch (mode) {
                    case Settings.Secure.LOCATION_MODE_OFF:
                        locationMode = "off";
                        break;
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                        locationMode = "sensors only";
                        break;
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                        locationMode = "battery saving";
                        break;
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                        locationMode = "high accuracy";
                        break;
                    default:
                        locationMode = "no map: " + mode;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            locationMode = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        }

        String emailTxt = "Please add a your feedback below:\n\n------ your feedback here ------\n\n\n------ your feedback here ------\n\nApp Details:\n";

        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            emailTxt += "- Version: " + pInfo.versionName + "\n";
            emailTxt += "- Package: " + pInfo.packageName + "\n";
            emailTxt += "- Code: " + pInfo.versionCode + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        boolean is24hours = DateFormat.is24HourFormat(activity.getApplicationContext());

        // Both preferences are read as seconds and scaled to milliseconds; the default 0 stays 0,
        // which selects the "not yet" lines below.
        long lastCheckMs = prefs.getLong("lastCheck", 0) * 1000;
        long lastFetchMs = prefs.getLong("lastAlertFetch", 0) * 1000;
        long nowMs = java.lang.System.currentTimeMillis();

        emailTxt += "- Timetable: " + prefs.getString("lastUpdate", "") + "\n";
        emailTxt += "- Expiry: " + prefs.getString("expiry", "") + "\n";
        emailTxt += "- Staging: " + prefs.getString("lastUpdateStaging", "") + "\n";

        if (lastCheckMs > 0) {
            emailTxt += "- Last check: " + TimeUtils.formatDateTime(lastCheckMs, is24hours) + "\n";
        } else {
            emailTxt += "- Last check: not checked yet\n";
        }

        if (lastFetchMs > 0) {
            emailTxt += "- Last alert fetch: " + TimeUtils.formatDateTime(lastFetchMs, is24hours) + "\n";
        } else {
            emailTxt += "- Last alert fetch: not fetched yet\n";
        }

        // The from param
        emailTxt += "- Activity: " + activity.getLocalClassName() + from + "\n";
        emailTxt += "- Current time: " + TimeUtils.formatDateTime(nowMs, is24hours) + "\n";

        if (is24hours) {
            emailTxt += "- Time format: 24hrs\n";
        } else {
            emailTxt += "- Time format: AM/PM\n";
        }
        emailTxt += "- Timezone: " + TimeZone.getDefault().getID() + "\n";

        // The auto time settings live in Settings.Global from Jelly Bean MR1 and in
        // Settings.System before it; each prints 1 or 0, defaulting to 0 when unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            emailTxt += "- Auto time: " + Settings.Global.getInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 0) + "\n";
            emailTxt += "- Auto timezone: " + Settings.Global.getInt(activity.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0) + "\n";
        } else {
            emailTxt += "- Auto time: " + Settings.System.getInt(activity.getContentResolver(), Settings.System.AUTO_TIME, 0) + "\n";
            emailTxt += "- Auto timezone: " + Settings.System.getInt(activity.getContentResolver(), Settings.System.AUTO_TIME_ZONE, 0) + "\n";
        }

        emailTxt += "- Location Providers: " + locationMode + "\n";

        // Only the fine location permission is checked; coarse location alone reports false.
        boolean permission = ContextCompat.checkSelfPermission(activity.getApplicationContext(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        emailTxt += "- Location Permission: " + permission + "\n";


        emailTxt += "- Device: " + Build.DEVICE + "\n";
        emailTxt += "- Manufacturer: " + Build.MANUFACTURER + "\n";
        emailTxt += "- Brand: " + Build.BRAND + "\n";
        emailTxt += "- Model: " + Build.MODEL + "\n";
        emailTxt += "- Product: " + Build.PRODUCT + "\n";
        emailTxt += "- OS: " + Build.VERSION.SDK_INT + "\n";

        // UID used by Firebase
        emailTxt += app.getFirebaseUserId() + "\n";

        // The purchase section appears only when the is_lite_version resource is true; an owned
        // item prints its stored token, otherwise false.
        if (activity.getResources().getBoolean(R.bool.is_lite_version)) {
            //The Lite version
            if(prefs.getBoolean("sku_no_ads", false)) {
                emailTxt += "- No Ads: " + prefs.getString("sku_token_no_ads", "") + "\n";
            } else {
                emailTxt += "- No Ads: " + false + "\n";
            }
            if(prefs.getBoolean("sku_unlimited_favourite_routes", false)) {
                emailTxt += "- Unlimited Routes: " +  prefs.getString("sku_token_unlimited_routes", "") + "\n";
            } else {
                emailTxt += "- Unlimited Routes: " + false + "\n";
            }
            if(prefs.getBoolean("sku_unlimited_favourite_stops", false)) {
                emailTxt += "- Unlimited Stops: " + prefs.getString("sku_token_unlimited_stops", "") + "\n";
            } else {
                emailTxt += "- Unlimited Stops: " + false + "\n";
            }
        }

        emailTxt += "\nThanks a lot for sending us your feedback.\nWe will get back to you asap.\nThe Transitly/Rideo Team\n";

        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.feedback_email)});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject));

            if (emailTxt != null) {
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailTxt);
            }

            activity.startActivity(Intent.createChooser(emailIntent, "Send feedback email..."));

        } catch (final ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
