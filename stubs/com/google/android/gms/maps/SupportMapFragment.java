// Stand-in for Google Play services' SupportMapFragment (the map renderer and device service can't run here): a plain placeholder view.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    /**
     * Gives the same map from construction on, never null, whereas Play services' getMap could
     * return null before the map was ready.
     */
    public GoogleMap getMap() { return map; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = new View(inflater.getContext());
        v.setBackgroundColor(Color.LTGRAY);
        // A finished touch is a tap at that point of the map (GoogleMap.tap).
        v.setOnTouchListener((view, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                map.tap(e.getX() - view.getWidth() / 2f, e.getY() - view.getHeight() / 2f);
            }
            return true;
        });
        return v;
    }
}
