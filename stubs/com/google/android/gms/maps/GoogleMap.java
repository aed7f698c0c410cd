// Stand-in for Google Play services' GoogleMap (the map renderer and device service can't run here): it keeps what it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public interface OnMapClickListener { void onMapClick(LatLng latLng); }

    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocation;
    private OnMarkerClickListener markerListener;
    private OnMapClickListener mapListener;

    public Marker addMarker(MarkerOptions o) {
        Marker m = new Marker(o.getPosition(), o.getTitle(), o.getSnippet());
        markers.add(m);
        return m;
    }

    public void clear() { markers.clear(); }

    /**
     * Returns the live list. getMarkers, the camera getters and tap have no counterpart among Play
     * services' public GoogleMap methods.
     */
    public List<Marker> getMarkers() { return markers; }

    /**
     * Moves the camera at once, whereas Play services animates it over time.
     */
    public void animateCamera(CameraUpdate u) { moveCamera(u); }

    public void moveCamera(CameraUpdate u) {
        target = u.target;
        if (!Float.isNaN(u.zoom)) zoom = u.zoom;
    }

    public LatLng getCameraTarget() { return target; }

    public float getCameraZoom() { return zoom; }

    public void setMapType(int type) { mapType = type; }

    public int getMapType() { return mapType; }

    /**
     * Only stores the flag, whereas Play services needs a location permission and throws
     * SecurityException without it.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocation = enabled; }

    public boolean isMyLocationEnabled() { return myLocation; }

    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerListener = l; }

    public void setOnMapClickListener(OnMapClickListener l) { mapListener = l; }

    /**
     * The stand-in's touch entry: a tap dx, dy pixels from the centre of the map view, projected in
     * Web Mercator (256 px world at zoom 0) around the camera target. A marker within 24 px gets the
     * marker-click listener, any other point the map-click listener.
     */
    public void tap(float dx, float dy) {
        double w = 256 * Math.pow(2, zoom), tx = x(target.longitude, w), ty = y(target.latitude, w), best = 24;
        Marker hit = null;
        for (Marker m : markers) {
            double d = Math.hypot(x(m.getPosition().longitude, w) - tx - dx, y(m.getPosition().latitude, w) - ty - dy);
            if (d <= best) { best = d; hit = m; }
        }
        if (hit != null) {
            if (markerListener != null) markerListener.onMarkerClick(hit);
        } else if (mapListener != null) {
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (ty + dy) / w))));
            mapListener.onMapClick(new LatLng(lat, target.longitude + dx * 360 / w));
        }
    }

    private static double x(double lon, double w) { return (lon + 180) / 360 * w; }

    private static double y(double lat, double w) {
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * w;
    }
}
