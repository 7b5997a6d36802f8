/*
 * Map screen for the locations list, which LocationsHandler picks when the map provider is Google.
 * It hands the work to a LocationsMapController tied to this fragment's Glide request manager and
 * activity. The controller is created once and rebound on later calls. initializeContent then sets
 * the title, fills the map and shows it.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.widgets.tcaMapView.TCAMapFragment;

import com.bumptech.glide.Glide;

public class LocationsMapFragment extends TCAMapFragment
{
    private static final String TAG = "LocationsMapFragment";

    @SuppressLint("ValidFragment")
    public LocationsMapFragment(NavigationHandler handler)
    {
        super(handler);
    }

    /**
     * Public no-argument constructor, which Android needs in order to recreate a fragment.
     */
    public LocationsMapFragment()
    {
    }

    @Override
    public void initializeContent()
    {
        setTitle(((LocationsHandler) handler).getTitle());
        mapController.initializeMapContent();
        showContent();
    }

    @Override
    protected void initializeMapController()
    {
        // Without a handler, no controller is created.
        if (handler != null)
        {
            if (mapController == null)
            {
                mapController = new LocationsMapController(Glide.with(this), (LocationsHandler)handler, getActivity());
            }
            else
            {
                // An existing controller is kept, but it is pointed at the current activity and at
                // a Glide request manager bound to this fragment's lifecycle.
                mapController.setActivity(getActivity());
                mapController.setRequestManager(Glide.with(this));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = createMapControllerView(savedInstanceState);
        return rootView;
    }
}
