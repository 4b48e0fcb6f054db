// Stand-in for the Google Maps LocationSource: a source of the my-location layer's fixes, activated with the map's listener.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
