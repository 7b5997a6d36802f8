/*
 * Base for objects that create and own a MapView. initMap makes the view with a camera, subclasses
 * supply the surrounding views and the content, and releaseViews drops the reference so a later
 * call can build the view again.
 */
package com.lanmetra.widgets.tcaMapView;

import android.content.Context;
import android.view.View;

/**
 * Owns a {@link MapView} and the view tree around it. Subclasses build their view in
 * {@link #createView()} and fill the map in {@link #initializeMapContent()}.
 */
public abstract class MapController {
    protected Context context;
    protected MapView mapView;

    public MapController(Context context) {
        this.context = context;
    }

    /** Creates the map view, looking at the camera's position. */
    public void initMap(MapCamera camera) {
        // Each call creates a new map view and never reuses the previous one.
        mapView = new MapView(context);
        mapView.setCamera(camera);
    }

    public abstract View createView();

    public abstract void initializeMapContent();

    /** Drops the views; createView builds them again. */
    public void releaseViews() {
        mapView = null;
    }
}
