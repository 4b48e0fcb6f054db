// Part of the Google Maps stand-in: a map's view, a flat light FrameLayout that draws the circles, places the marker and info-window views, and turns taps and drags into map clicks and camera moves.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

final class MapFrame extends FrameLayout {
    GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    /** A marker's icon in the map's view, placed at its position by its anchor; higher zIndex is drawn later. */
    static final class MarkerView extends ImageView {
        Marker marker;
        final float anchorU;
        final float anchorV;
        final float zIndex;

        MarkerView(Context context, MarkerOptions options) {
            super(context);
            anchorU = options.getAnchorU();
            anchorV = options.getAnchorV();
            zIndex = options.getZIndex();
        }
    }

    MapFrame(Context context) {
        super(context);
        // Only this flat colour is drawn under the circles and markers: there are no map tiles,
        // labels or my-location dot as in the Maps SDK.
        setBackgroundColor(0xffefebe3);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Marker views come first, by zIndex; info windows after them, so on top. */
    void addMarkerView(MarkerView view) {
        int index = 0;
        while (index < getChildCount() && getChildAt(index) instanceof MarkerView
                && ((MarkerView) getChildAt(index)).zIndex <= view.zIndex) {
            index++;
        }
        addView(view, index, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void removeMarkers() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (i < getChildCount() && getChildAt(i) instanceof MarkerView) {
                ((MarkerView) getChildAt(i)).marker.remove();
            }
        }
    }

    void hideInfoWindows() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            Object owner = getChildAt(i).getTag();
            if (owner instanceof Marker) {
                ((Marker) owner).hideInfoWindow();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        placeChildren();
    }

    /** Puts each marker view at its marker's place on screen, by its anchor, and each info window above its marker. */
    void placeChildren() {
        Projection projection = map.getProjection();
        Map<Marker, MarkerView> markers = new HashMap<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof MarkerView) {
                MarkerView view = (MarkerView) getChildAt(i);
                Point point = projection.toScreenLocation(view.marker.getPosition());
                int width = view.getMeasuredWidth();
                int height = view.getMeasuredHeight();
                int x = point.x - Math.round(view.anchorU * width);
                int y = point.y - Math.round(view.anchorV * height);
                view.layout(x, y, x + width, y + height);
                view.setPivotX(view.anchorU * width);
                view.setPivotY(view.anchorV * height);
                markers.put(view.marker, view);
            }
        }
        // An info window stands centred on top of its marker's icon.
        for (int i = 0; i < getChildCount(); i++) {
            View window = getChildAt(i);
            MarkerView icon = markers.get(window.getTag());
            if (icon != null) {
                int width = window.getMeasuredWidth();
                int height = window.getMeasuredHeight();
                int x = (icon.getLeft() + icon.getRight()) / 2 - width / 2;
                window.layout(x, icon.getTop() - height, x + width, icon.getTop());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        for (CircleOptions circle : map.circles) {
            Point centre = projection.toScreenLocation(circle.getCenter());
            float radius = (float) (circle.getRadius() / projection.metresPerPixel(circle.getCenter().latitude));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(centre.x, centre.y, radius, paint);
            if (circle.getStrokeWidth() > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(circle.getStrokeWidth());
                paint.setColor(circle.getStrokeColor());
                canvas.drawCircle(centre.x, centre.y, radius, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only one-finger drags and taps are handled, and UiSettings is never read. So scroll
        // gestures cannot be turned off, and there is no pinch zoom, rotation or tilt as in the
        // Maps SDK.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                    map.gestureStarted();
                }
                if (dragging) {
                    map.gestureMoved(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.gestureEnded();
                } else {
                    map.clicked(x, y);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    map.gestureEnded();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
