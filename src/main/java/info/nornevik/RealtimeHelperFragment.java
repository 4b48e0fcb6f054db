/*
 * Drives the refresh cycle for realtime departures from a fragment declared in a layout. The XML
 * attribute read in onInflate picks the mode: "departures" gets a layout with a progress bar and a
 * tappable status view and, while resumed, a broadcast receiver, and any other value gets a blank
 * layout. A refresh runs a background fetch for the stop id taken from the activity intent. A
 * positive count starts a countdown timer whose finish triggers the next refresh, so fetches
 * repeat until a fetch yields 0 or -1, which shows the status view instead. onPause unregisters
 * the receiver, cancels the timer and task and notifies the application.
 */
package info.nornevik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.nornevik.adl.lite.R;
import info.nornevik.core.util.TMApplication;

public class RealtimeHelperFragment extends Fragment {
  private ProgressBar progressBar;
  private TextView statusView;

  private RealtimeRequestReceiver receiver;

  private final TMApplication norneVikApp = TMApplication.getInstance();

  private RefreshTask refreshTask = null;

  private CountDownTimer countDownTimer = null;

  /**
   * Stays empty unless viewType is "departures"; getStringExtra can give null, and an empty or
   * null id makes the fetch return 0.
   */
  private String stopId = ""; //id of the stop we want to know about
  private long refreshInterval;
  private String viewType = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SharedPreferences sharedPref = getActivity().getSharedPreferences("nornevikPrefs", Activity.MODE_PRIVATE);

    Intent theIntent = getActivity().getIntent();
    //only get the stopId if we need it
    if ("departures".equals(viewType)) {
      stopId = theIntent.getStringExtra("stopId");
    }

    // Milliseconds, as passed to CountDownTimer; the default string resource must parse as a long
    // or Long.valueOf throws.
    refreshInterval = sharedPref.getLong("realTimeInterval", Long.valueOf(getString(R.string.pref_refresh_default)));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    final View theView;
    //need to change layout depending on whether or not this is the departures list
    //this controls whether or not the progress bar and status views are included in the main view
    if ("departures".equals(viewType)) {
      theView = inflater.inflate(R.layout.fragment_realtimehelper, container);
      progressBar = (ProgressBar)theView.findViewById(R.id.progress);

      statusView = (TextView)theView.findViewById(R.id.status);
      statusView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Stays unclickable until showStatus re-enables it, so repeated taps cannot start
          // several refreshes.
          view.setClickable(false);

          refresh();
        }
      });
    } else {
      theView = inflater.inflate(R.layout.fragment_realtimehelper_blank, container);
    }

    return theView;
  }

  @Override
  public void onInflate(android.content.Context context, AttributeSet attrs, Bundle savedInstanceState) {
    super.onInflate(context, attrs, savedInstanceState);

    // Reads the viewType attribute from the fragment's XML tag; the TypedArray must not be used
    // after recycle.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, info.nornevik.adl.R.styleable.RealtimeHelper);
    viewType = typedArray.getString(info.nornevik.adl.R.styleable.RealtimeHelper_viewType);
    typedArray.recycle();

  }

  @Override
  public void onPause() {
    if (receiver != null)
      getActivity().unregisterReceiver(receiver);

    norneVikApp.onRealtimePaused();

    if (countDownTimer != null)
      countDownTimer.cancel();

    //try and stop the refresh task if we can
    if (refreshTask != null) {
      refreshTask.cancel(true);
      refreshTask = null;
    }

    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Only the departures layout has the views refresh uses, so the receiver that calls refresh is
    // registered only in that mode.
    if ("departures".equals(viewType)) {

      IntentFilter intentFilter = new IntentFilter(getActivity().getString(R.string.realtime_request_intent));
      receiver = new RealtimeRequestReceiver();
      getActivity().registerReceiver(receiver, intentFilter);
    }
  }

  /**
   * Makes the bar drain: max is the interval and each tick sets progress to the time left, e.g.
   * 30000 ms gives about 30000, 29000 and so on down to 0, then onFinish refreshes. Any older
   * timer is cancelled first so only one drives the bar.
   */
  private void startCountdown(long refreshInterval) {
    progressBar.setIndeterminate(false);
    progressBar.setMax((int)refreshInterval);

    if (countDownTimer != null) {
      countDownTimer.cancel();
      countDownTimer = null;
    }

    // ticks once a second
    countDownTimer = new CountDownTimer(refreshInterval, 1000L) {
      @Override
      public void onFinish() {
        //update now
        refresh();
      }

      @Override
      public void onTick(long millis) {
        // The animated setProgress overload exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          progressBar.setProgress((int)millis, true);
        } else {
          progressBar.setProgress((int)millis);
        }
      }

    }.start();
  }

  private void showStatus() {
    progressBar.setVisibility(View.INVISIBLE);
    statusView.setVisibility(View.VISIBLE);
    statusView.setClickable(true);
  }

  /**
   * Shows an indeterminate bar during the fetch; an unfinished earlier task is cancelled so its
   * onPostExecute does not run and cannot start a second countdown.
   */
  private void refresh() {
    statusView.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
    progressBar.setIndeterminate(true);

    if (refreshTask != null && !refreshTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
      refreshTask.cancel(true);
      refreshTask = null;
    }

    refreshTask = new RefreshTask();
    refreshTask.execute();
  }

  private class RefreshTask extends AsyncTask<Void, Void, Integer> {
    @Override
    protected Integer doInBackground(Void... args) {
      return fetchRealtimeCount(args);
    }

    @Override
    protected void onPostExecute(Integer result) {
      handleResult(result);
    }

    /**
     * Runs off the main thread; with no stop id it returns 0 without fetching.
     */
    protected Integer fetchRealtimeCount(Void... args) {
      int count = 0;
      if (!TextUtils.isEmpty(stopId)) {
        count = norneVikApp.fetchRealtimeDepartures(stopId);
      }

      return count;
    }

    protected void handleResult(Integer result) {
      if (result == null)
        return;

      // 0 and -1 mean there is nothing to count down for
      if (result != 0 && result != -1 || isCancelled()) {
        startCountdown(refreshInterval);
      } else {
        showStatus();
      }
    }
  }

  /**
   * Registered in onResume for the realtime request action; each such broadcast forces an
   * immediate refresh.
   */
  public class RealtimeRequestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      refresh();
    }
  }
}
