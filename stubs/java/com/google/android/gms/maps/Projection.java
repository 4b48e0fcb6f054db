// Stand-in for the Google Maps Projection: Web Mercator between the map's view (camera target at the centre of its padded area) and the earth.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137;

    private final double world;
    private final double targetX;
    private final double targetY;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    /** The world is 256 dp wide at zoom 0; padding is left, top, right, bottom in pixels. */
    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        world = 256 * density * Math.pow(2, camera.zoom);
        targetX = mercatorX(camera.target.longitude) * world;
        targetY = mercatorY(camera.target.latitude) * world;
        left = padding[0];
        top = padding[1];
        right = width - padding[2];
        bottom = height - padding[3];
    }

    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) * world - targetX;
        dx -= Math.rint(dx / world) * world;
        double dy = mercatorY(location.latitude) * world - targetY;
        return new Point((int) Math.round((left + right) / 2.0 + dx), (int) Math.round((top + bottom) / 2.0 + dy));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(left, bottom);
        LatLng nearRight = fromScreen(right, bottom);
        LatLng farLeft = fromScreen(left, top);
        LatLng farRight = fromScreen(right, top);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                new LatLngBounds(new LatLng(nearLeft.latitude, nearLeft.longitude),
                        new LatLng(farRight.latitude, farRight.longitude)));
    }

    LatLng fromScreen(double x, double y) {
        double mx = (targetX + x - (left + right) / 2.0) / world;
        double my = (targetY + y - (top + bottom) / 2.0) / world;
        return new LatLng(latitude(Math.max(0, Math.min(1, my))), longitude(mx));
    }

    /** The point dx, dy pixels from the centre of the padded area. */
    LatLng fromCentre(double dx, double dy) {
        return fromScreen((left + right) / 2.0 + dx, (top + bottom) / 2.0 + dy);
    }

    double metresPerPixel(double latitude) {
        return EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(latitude)) / world;
    }

    /** Longitude as a fraction of the world's width, 0 at 180 W. */
    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top (85.05 N). */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.max(0, Math.min(1, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)));
    }

    static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }

    /** The longitude of mercatorX, brought into -180 to 180. */
    static double longitude(double mercatorX) {
        return (mercatorX - Math.floor(mercatorX)) * 360 - 180;
    }
}
