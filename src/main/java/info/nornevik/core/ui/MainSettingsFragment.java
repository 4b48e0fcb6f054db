/*
 * Builds the app's settings screen from an XML resource and wires each entry to its behaviour,
 * copying some choices into a private "nornevikPrefs" SharedPreferences file. Taps on the app
 * entry flip a stored devMode integer, and while that mode is on, a long press sends a developer
 * email. A long press on the timetable entry asks the application to download an update. A
 * listener registered at the end of onCreatePreferences keeps the timetable summary in step with
 * "lastUpdate" and is removed in onDestroy.
 */
package info.nornevik.core.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.View;
import android.widget.Toast;

import info.nornevik.core.R;
import info.nornevik.core.ui.widget.LongClickPreference;
import info.nornevik.core.util.FeedbackEmail;
import info.nornevik.core.util.TMApplication;

public class MainSettingsFragment extends PreferenceFragmentCompat {

    /**
     * devMode is stored as one of these two integers, and a missing key is read as devModeOff.
     */
    private final int devModeOn = 1;
    private final int devModeOff = 2;
    private final TMApplication app = TMApplication.getInstance();

    /**
     * Holds the last toast shown so onPause can cancel it.
     */
    private Toast toast = null;
    /**
     * Counts taps on the app entry; it resets on the seventh tap and on every onResume, so the
     * seven taps must happen while the screen stays visible.
     */
    private int clickCount = 0;
    private SharedPreferences prefs = null;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = null;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.app_preferences);
        prefs = getActivity().getSharedPreferences("nornevikPrefs", Context.MODE_PRIVATE);
        Preference appPref = findPreference(getString(R.string.pref_key_app));
        // Tapping the app entry seven times toggles developer mode.
        appPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Starts as off, so when the stored mode is already on, the write below turns it
                // off. Taps one to six only increment the counter, and the seventh toggles the
                // mode.
                int newValue = devModeOff;
                clickCount++;
                if (clickCount == 7) {
                    // Resetting here means a further seven taps are needed to toggle back.
                    clickCount = 0;

                    if (prefs.getInt("devMode", devModeOff) == devModeOff) {
                        toast = Toast.makeText(getContext(), getString(R.string.dev_on), Toast.LENGTH_SHORT);
                        newValue = devModeOn;
                    } else {
                        toast = Toast.makeText(getContext(), getString(R.string.dev_off), Toast.LENGTH_SHORT);
                    }

                    toast.show();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("devMode", newValue);
                    editor.apply();
                }
                return true;
            }
        });
        // The long press is only available when the XML declares this entry as a
        // LongClickPreference; otherwise only taps work.
        if (appPref instanceof LongClickPreference) {
            ((LongClickPreference) appPref).setLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (prefs.getInt("devMode", devModeOff) == devModeOn) {
                        FeedbackEmail.sendDevModeEmail(getActivity());
                    }
                    return true;
                }
            });
        }
        // Shows the installed version name as the summary; if the package lookup fails, the
        // summary stays as the XML set it.
        try {
            appPref.setSummary(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final Preference tablePref = findPreference(getString(R.string.pref_key_timetable));
        // The tap is consumed with no action; only the long press below does anything for this
        // entry.
        tablePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return true;
            }
        });
        if (tablePref instanceof LongClickPreference) {
            ((LongClickPreference) tablePref).setLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    toast = Toast.makeText(getContext(), getString(R.string.fetching_timetable), Toast.LENGTH_SHORT);
                    toast.show();
                    app.downloadUpdate(true);
                    return true;
                }
            });
        }
        // Empty until some code stores a "lastUpdate" string; later changes arrive through
        // prefsListener.
        tablePref.setSummary(prefs.getString("lastUpdate", ""));

        Preference ratePref = findPreference(getString(R.string.pref_key_rate));
        ratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the store page for this package; if no activity handles the market
                    // URI, the exception is caught and the tap does nothing visible.
                    intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        final ListPreference refreshPref = (ListPreference) findPreference(getString(R.string.pref_key_refresh));
        // A resource flag can hide the entry, but its listener is still attached.
        refreshPref.setVisible(getResources().getBoolean(R.bool.show_realtime_interval_setting));
        refreshPref.setSummary(refreshPref.getEntry());
        // The choice is copied into the "nornevikPrefs" file, which is separate from the file this
        // preference screen persists to by default.
        refreshPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the selected entry value; findIndexOfValue maps it back to the index
                // of its label, so choosing the value at index 2 shows entries[2].
                refreshPref.setSummary(refreshPref.getEntries()[refreshPref.findIndexOfValue((String) newValue)]);
                SharedPreferences.Editor editor = prefs.edit();
                // The list values must be numeric strings, since Long.valueOf throws on anything
                // else.
                editor.putLong("realTimeInterval", Long.valueOf((String) newValue));
                editor.apply();
                return true;
            }
        });

        SwitchPreferenceCompat nextTripPref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_next_trip_map));
        nextTripPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The change listener runs before the switch stores its new state, so isChecked
                // still returns the old state and negating it gives the new one.
                boolean newValue = !((SwitchPreferenceCompat) preference).isChecked();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("nextTripsMap", newValue);
                // commit writes synchronously, whereas the other writes here use apply.
                editor.commit();
                return true;
            }
        });

        Preference feedbackPref = findPreference(getString(R.string.pref_key_feedback));
        feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FeedbackEmail.sendFeedbackEmail(getActivity(), null);
                return true;
            }
        });

        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("lastUpdate")) {
                    tablePref.setSummary(sharedPreferences.getString("lastUpdate", ""));
                }
            }
        };
        // SharedPreferences holds listeners only weakly, so the field keeps this one reachable for
        // the life of the fragment.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against onDestroy running when onCreatePreferences never assigned these fields.
        if (prefsListener != null && prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a pending toast from staying on screen after the user leaves the settings.
        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Discards any partial tap sequence from before the pause.
        clickCount = 0;
    }

}
