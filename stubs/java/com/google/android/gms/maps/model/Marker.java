// Stand-in for the Google Maps model class Marker: a marker on the map, shown as an image view in the map's view, with its info window.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final String id;
    private final ImageView view;
    private final GoogleMap.InfoWindowAdapter infoWindows;
    private LatLng position;
    private String title;
    private String snippet;
    private float rotation;
    private Object tag;
    private View infoWindow;

    /**
     * The map makes markers: view is the marker's image view in the map's view, and infoWindows
     * builds the whole info window for a marker (null when there is none to show).
     */
    public Marker(String id, MarkerOptions options, ImageView view, GoogleMap.InfoWindowAdapter infoWindows) {
        this.id = id;
        this.view = view;
        this.infoWindows = infoWindows;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        rotation = options.getRotation();
        view.setImageBitmap(options.getIcon() != null ? options.getIcon().bitmap
                : defaultDot(view.getResources().getDisplayMetrics().density));
        view.setRotation(rotation);
        view.setContentDescription(title);
    }

    /** The icon of a marker added without one: a red dot with a white rim. */
    private static Bitmap defaultDot(float density) {
        int size = Math.max(1, Math.round(16 * density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(0xffea4335);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 2 * density, paint);
        return bitmap;
    }

    public void remove() {
        hideInfoWindow();
        ViewGroup map = (ViewGroup) view.getParent();
        if (map != null) {
            map.removeView(view);
        }
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
        view.requestLayout();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        view.setRotation(rotation);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        view.setContentDescription(title);
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Shows this marker's info window above it; the map shows one info window at a time. */
    public void showInfoWindow() {
        ViewGroup map = (ViewGroup) view.getParent();
        if (map == null) {
            return;
        }
        for (int i = map.getChildCount() - 1; i >= 0; i--) {
            Object owner = map.getChildAt(i).getTag();
            if (owner instanceof Marker) {
                ((Marker) owner).hideInfoWindow();
            }
        }
        View window = infoWindows.getInfoWindow(this);
        if (window != null) {
            window.setTag(this);
            map.addView(window, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            infoWindow = window;
        }
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            ViewGroup map = (ViewGroup) infoWindow.getParent();
            if (map != null) {
                map.removeView(infoWindow);
            }
            infoWindow = null;
        }
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null;
    }
}
