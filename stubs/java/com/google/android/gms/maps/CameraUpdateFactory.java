// Stand-in for the Google Maps CameraUpdateFactory: camera moves to a point, a point and zoom, bounds fitted to the view, or one zoom level in.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(latLng, map.getCameraPosition().zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(map -> CameraPosition.fromLatLngZoom(map.getCameraPosition().target,
                map.getCameraPosition().zoom + 1));
    }

    /**
     * The camera that shows the whole of bounds, padding pixels in from each edge of the map's
     * (padded) view: centred on the bounds in Web Mercator, at the largest zoom where they fit
     * (the world is 256 dp wide at zoom 0 and doubles with each level).
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            int width = map.viewWidth() - map.padding[0] - map.padding[2] - 2 * padding;
            int height = map.viewHeight() - map.padding[1] - map.padding[3] - 2 * padding;
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("View size is too small after padding is applied.");
            }
            double west = Projection.mercatorX(bounds.southwest.longitude);
            double spanX = Projection.mercatorX(bounds.northeast.longitude) - west;
            if (spanX < 0) {
                spanX += 1;
            }
            double top = Projection.mercatorY(bounds.northeast.latitude);
            double bottom = Projection.mercatorY(bounds.southwest.latitude);
            double tile = 256 * map.density();
            double zoom = Math.min(Math.log(width / (spanX * tile)), Math.log(height / ((bottom - top) * tile))) / Math.log(2);
            LatLng centre = new LatLng(Projection.latitude((top + bottom) / 2),
                    Projection.longitude(west + spanX / 2));
            return CameraPosition.fromLatLngZoom(centre, (float) zoom);
        });
    }
}
