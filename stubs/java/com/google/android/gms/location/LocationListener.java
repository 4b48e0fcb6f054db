// Stand-in for Google Play services' LocationListener: told each new fix the fused location stand-in passes on.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
