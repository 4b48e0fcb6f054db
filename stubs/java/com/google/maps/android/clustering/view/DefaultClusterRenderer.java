// Stand-in for the Google Maps Android utility library's DefaultClusterRenderer: a marker per group shown as a cluster (a coloured disc with the count) or per item, and clicks on them passed to the listeners.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.graphics.ColorUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T>,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap map;
    private final float density;
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
    private final Map<Marker, T> itemMarkers = new HashMap<>();
    private ClusterManager.OnClusterClickListener<T> clusterClickListener;
    private ClusterManager.OnClusterInfoWindowClickListener<T> clusterInfoWindowClickListener;
    private ClusterManager.OnClusterItemClickListener<T> itemClickListener;
    private ClusterManager.OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
        density = context.getResources().getDisplayMetrics().density;
    }

    /** The colour of a cluster's disc: from blue for small clusters towards red for large ones. */
    protected int getColor(int clusterSize) {
        float hue = 220f * (1 - Math.min(clusterSize, 300) / 300f);
        return ColorUtils.HSLToColor(new float[] {hue, 1f, 0.3f});
    }

    /** Sets up the marker of an item shown on its own, before it is added to the map. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : clusterMarkers.keySet()) {
            marker.remove();
        }
        for (Marker marker : itemMarkers.keySet()) {
            marker.remove();
        }
        clusterMarkers.clear();
        itemMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                Marker marker = map.addMarker(new MarkerOptions().position(cluster.getPosition())
                        .icon(BitmapDescriptorFactory.fromBitmap(clusterIcon(cluster.getSize())))
                        .anchor(0.5f, 0.5f));
                clusterMarkers.put(marker, cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    itemMarkers.put(map.addMarker(options), item);
                }
            }
        }
    }

    /** A disc in the cluster's colour with a light rim and the number of items in white. */
    private Bitmap clusterIcon(int size) {
        int diameter = Math.max(1, Math.round(40 * density));
        float radius = diameter / 2f;
        Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xb3ffffff);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setColor(getColor(size));
        canvas.drawCircle(radius, radius, radius - 3 * density, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * density);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(size), radius, radius - (paint.ascent() + paint.descent()) / 2, paint);
        return bitmap;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = clusterMarkers.get(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = itemMarkers.get(marker);
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Cluster<T> cluster = clusterMarkers.get(marker);
        if (cluster != null && clusterInfoWindowClickListener != null) {
            clusterInfoWindowClickListener.onClusterInfoWindowClick(cluster);
        }
        T item = itemMarkers.get(marker);
        if (item != null && itemInfoWindowClickListener != null) {
            itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    @Override
    public void setOnClusterInfoWindowClickListener(ClusterManager.OnClusterInfoWindowClickListener<T> listener) {
        clusterInfoWindowClickListener = listener;
    }

    @Override
    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    @Override
    public void setOnClusterItemInfoWindowClickListener(ClusterManager.OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }
}
