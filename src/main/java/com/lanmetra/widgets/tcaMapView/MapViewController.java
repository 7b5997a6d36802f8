/*
 * Adds selection memory and an empty state to MapController. releaseViews saves the map's selected
 * index before the base class drops the view, and initMapView restores it on the new map.
 * showEmptyState clears the selection, sets the empty text and hides a loading spinner found
 * anywhere in the map's view tree.
 */
package com.lanmetra.widgets.tcaMapView;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewParent;

import com.bumptech.glide.RequestManager;
import com.lanmetra.thechurchapp.s_BCR84X.R;

/**
 * A map controller for an interactive map whose pins the user selects. The selected pin is kept
 * when the views are released and rebuilt.
 */
public abstract class MapViewController extends MapController {
    /** The pin selected when the views were last released, or null. */
    protected Integer selectedPin;
    protected Activity activity;
    protected RequestManager requestManager;

    public MapViewController(Context context) {
        super(context);
    }

    /** Identifies the handler this map belongs to. */
    public String getHandlerId() {
        // Returns null unless a subclass overrides it.
        return null;
    }

    /** Creates the map view, fitting its pins, with the remembered selection. */
    public void initMapView() {
        // No camera is set here. The stored index goes to selectPin, which accepts any
        // non-negative index while the map has no pins.
        mapView = new MapView(context);
        if (selectedPin != null) {
            mapView.selectPin(selectedPin);
        }
    }

    @Override
    public void releaseViews() {
        if (mapView != null) {
            int selected = mapView.getSelectedIndex();
            // Read before super.releaseViews sets mapView to null. A value of -1 becomes null, so
            // nothing is restored.
            selectedPin = selected >= 0 ? selected : null;
        }
        super.releaseViews();
    }

    /** Shows that there is nothing to put on the map and stops the loading spinner. */
    public void showEmptyState() {
        if (mapView == null) {
            return;
        }
        mapView.clearSelection();
        mapView.setEmptyText(context.getString(R.string.locations_map_empty));

        View top = mapView;
        ViewParent parent = mapView.getParent();
        // Climbs to the topmost View ancestor, so the spinner is found even when it is not inside
        // the map view itself.
        while (parent instanceof View) {
            top = (View) parent;
            parent = parent.getParent();
        }
        View spinner = top.findViewById(R.id.loading_spinner);
        if (spinner != null) {
            spinner.setVisibility(View.GONE);
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        if (activity != null) {
            // The activity replaces the context, so later map views and string lookups use it;
            // null keeps the old context.
            this.context = activity;
        }
    }

    /** The image request manager of the hosting fragment. */
    public void setRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }
}
