/*
 * Base fragment for map screens that hands building and tearing down its view to a
 * MapViewController. A subclass fills mapController in initializeMapController.
 * createMapControllerView then asks that controller for the view, and onDestroyView releases the
 * controller's views after the fragment's own view is destroyed.
 */
package com.lanmetra.widgets.tcaMapView;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * A handler fragment whose view is built by a {@link MapViewController}.
 */
public abstract class TCAMapFragment extends HandlerFragment {
    protected MapViewController mapController;

    /**
     * The no-argument constructor below stays in place so the framework can recreate the fragment
     * without a handler.
     */
    @SuppressLint("ValidFragment")
    public TCAMapFragment(NavigationHandler handler) {
        super(handler);
    }

    public TCAMapFragment() {
        super();
    }

    /** Creates mapController, or rebinds an existing one to this fragment. */
    protected abstract void initializeMapController();

    /** Sets up the controller and returns the view it creates (null without a controller). */
    public View createMapControllerView(Bundle savedInstanceState) {
        initializeMapController();
        return mapController != null ? mapController.createView() : null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The controller exists only once createMapControllerView has run, so a fragment whose
        // view was never built skips the release.
        if (mapController != null) {
            mapController.releaseViews();
        }
    }
}
