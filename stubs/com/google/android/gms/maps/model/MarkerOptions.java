// Stand-in for Google Play services' MarkerOptions (the map renderer can't run here).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title, snippet;

    public MarkerOptions position(LatLng p) { position = p; return this; }

    public MarkerOptions title(String t) { title = t; return this; }

    public MarkerOptions snippet(String s) { snippet = s; return this; }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }
}
