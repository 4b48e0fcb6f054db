// Stand-in for the Google Maps GoogleMap: keeps the camera, markers, circles, settings and listeners of a map drawn by its plain view.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    final MapFrame view;
    final List<CircleOptions> circles = new ArrayList<>();
    /** Left, top, right, bottom, in pixels. */
    final int[] padding = new int[4];
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private MapStyleOptions mapStyle;
    private int markerCount;
    private Runnable pendingMove;
    private boolean pendingAnimated;
    private CancelableCallback pendingCallback;

    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveCanceledListener cameraMoveCanceledListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    // the my-location dot is not drawn, so the fixes the source gives go nowhere
    private final LocationSource.OnLocationChangedListener myLocationListener = location -> { };

    /** Builds a marker's whole info window: the adapter's window, its contents in a plain frame, or title and snippet. */
    private final InfoWindowAdapter infoWindows = new InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            FrameLayout frame = new FrameLayout(view.getContext());
            View content = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
            if (content == null) {
                content = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
                if (content == null) {
                    content = defaultContents(marker);
                }
                if (content == null) {
                    return null;
                }
                int gap = Math.round(8 * density());
                frame.setBackgroundColor(Color.WHITE);
                frame.setPadding(gap, gap, gap, gap);
            }
            if (content.getParent() != null) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            if (content.getLayoutParams() == null) {
                content.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // The Maps SDK renders the info window to an image, so controls inside it do not
            // react. Here the adapter's view is added as a live view, and only a click on the
            // whole window is passed on.
            frame.addView(content);
            frame.setOnClickListener(v -> {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            });
            return frame;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

    GoogleMap(MapFrame view) {
        this.view = view;
        view.map = this;
    }

    private View defaultContents(Marker marker) {
        if (TextUtils.isEmpty(marker.getTitle()) && TextUtils.isEmpty(marker.getSnippet())) {
            return null;
        }
        TextView text = new TextView(view.getContext());
        text.setTextColor(Color.BLACK);
        text.setText(TextUtils.isEmpty(marker.getSnippet()) ? marker.getTitle()
                : TextUtils.isEmpty(marker.getTitle()) ? marker.getSnippet()
                : marker.getTitle() + "\n" + marker.getSnippet());
        return text;
    }

    // ------------ camera ------------

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * This is a fixed 21 here, whereas the Maps SDK gives a maximum that depends on where the
     * camera is and on the map type.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        return new Projection(camera, viewWidth(), viewHeight(), padding, density());
    }

    public void moveCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, false, null);
    }

    public void animateCamera(CameraUpdate update) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, true, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, true, callback);
    }

    /**
     * durationMs is ignored. The Maps SDK animates over that many milliseconds, but here the
     * camera jumps at once, as with the other camera calls.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, true, callback);
    }

    /**
     * The camera takes its new place at once; the camera listeners (started, move, idle) and the
     * animation's onFinish follow on the main looper. A move that comes before an animation's
     * listeners have run cancels that animation (move canceled, onCancel).
     */
    private void move(CameraUpdate update, int reason, boolean animated, CancelableCallback callback) {
        // The Maps SDK moves an animated camera step by step and calls onCameraMove many times on
        // the way. Here the position changes in one step and onCameraMove runs once, in the posted
        // runnable.
        CameraPosition next = update.step.apply(this);
        stopPendingMove();
        setCamera(next.target, next.zoom);
        pendingAnimated = animated;
        pendingCallback = callback;
        pendingMove = new Runnable() {
            @Override
            public void run() {
                pendingMove = null;
                pendingCallback = null;
                if (cameraMoveStartedListener != null) {
                    cameraMoveStartedListener.onCameraMoveStarted(reason);
                }
                if (cameraMoveListener != null) {
                    cameraMoveListener.onCameraMove();
                }
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
        handler.post(pendingMove);
    }

    private void stopPendingMove() {
        if (pendingMove != null) {
            handler.removeCallbacks(pendingMove);
            pendingMove = null;
            CancelableCallback callback = pendingCallback;
            pendingCallback = null;
            if (pendingAnimated) {
                if (cameraMoveCanceledListener != null) {
                    cameraMoveCanceledListener.onCameraMoveCanceled();
                }
                if (callback != null) {
                    callback.onCancel();
                }
            }
        }
    }

    private void setCamera(LatLng target, float zoom) {
        double latitude = Math.max(-85.05112878, Math.min(85.05112878, target.latitude));
        double longitude = Projection.longitude(Projection.mercatorX(target.longitude));
        camera = CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        view.placeChildren();
        view.invalidate();
    }

    /** A drag on the map's view starts: the user moves the camera. */
    void gestureStarted() {
        stopPendingMove();
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    /** The drag moves the map by dx, dy pixels (the camera the other way). */
    void gestureMoved(float dx, float dy) {
        setCamera(getProjection().fromCentre(-dx, -dy), camera.zoom);
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    void gestureEnded() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    /** A tap on the map's view away from the markers: closes the info window and tells the click listener. */
    void clicked(float x, float y) {
        view.hideInfoWindows();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreen(x, y));
        }
    }

    /** A tap on a marker: its listener first; unless it consumed the tap, the camera centres on the marker and its info window opens. */
    private void markerClicked(Marker marker) {
        view.hideInfoWindows();
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        move(CameraUpdateFactory.newLatLng(marker.getPosition()), OnCameraMoveStartedListener.REASON_API_ANIMATION, true, null);
        marker.showInfoWindow();
    }

    /** The view's size, or the display's while the view has none yet. */
    int viewWidth() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
    }

    int viewHeight() {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
    }

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        view.placeChildren();
        view.invalidate();
    }

    // ------------ markers and circles ------------

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        MapFrame.MarkerView icon = new MapFrame.MarkerView(view.getContext(), options);
        Marker marker = new Marker("m" + markerCount++, options, icon, infoWindows);
        icon.marker = marker;
        icon.setOnClickListener(v -> markerClicked(marker));
        view.addMarkerView(icon);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        circles.add(options);
        view.invalidate();
        return new Circle(() -> {
            circles.remove(options);
            view.invalidate();
        });
    }

    /** Removes every marker and circle. */
    public void clear() {
        view.removeMarkers();
        circles.clear();
        view.invalidate();
    }

    /** A bitmap of the map's view as it is drawn now, handed over on the main looper. */
    public void snapshot(SnapshotReadyCallback callback) {
        int width = viewWidth();
        int height = viewHeight();
        if (view.getWidth() > 0 && view.isLayoutRequested()) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        handler.post(() -> callback.onSnapshotReady(bitmap));
    }

    // ------------ settings ------------

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The type is only stored: the view looks the same for every type, where the Maps SDK switches
     * to other tiles.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * The flag is only stored; no traffic layer is drawn.
     */
    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    /** Keeps the style: nothing is drawn from it here. */
    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        // This always returns true, whereas the Maps SDK returns false when the style cannot be
        // parsed.
        return true;
    }

    /** The my-location layer is not drawn; turning it on activates the location source. */
    public void setMyLocationEnabled(boolean enabled) {
        // Location permission is not checked here, whereas the Maps SDK throws SecurityException
        // when it has not been granted.
        if (enabled != myLocationEnabled && locationSource != null) {
            if (enabled) {
                locationSource.activate(myLocationListener);
            } else {
                locationSource.deactivate();
            }
        }
        myLocationEnabled = enabled;
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (myLocationEnabled && source != null) {
            source.activate(myLocationListener);
        }
    }

    // ------------ listeners ------------

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        cameraMoveCanceledListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
