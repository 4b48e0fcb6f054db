/*
 * Inflates the realtime next-trips layout as this fragment's view, and in onCreate copies the
 * optional "param1" and "param2" argument strings into fields.
 */
package info.nornevik.core.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.nornevik.core.R;

public class RealtimeNextTripsFragment extends Fragment {
    private String param1Value;
    private String param2Value;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1Value = getArguments().getString("param1");
            param2Value = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_realtime_next_trips, container, false);
    }
}
