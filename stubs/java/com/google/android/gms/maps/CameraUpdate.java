// Stand-in for the Google Maps CameraUpdate: an opaque step that gives the map's next camera from its present one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Step {
        CameraPosition apply(GoogleMap map);
    }

    final Step step;

    CameraUpdate(Step step) {
        this.step = step;
    }
}
