package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.LocationTracker;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.tcaMapView.MapView;
import com.lanmetra.widgets.tcaMapView.MapViewController;

import com.bumptech.glide.RequestManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for creating and handling the locations map view.
 */
public class LocationsMapController extends MapViewController implements
        View.OnClickListener,
        LocationTracker.LocationListener, MapView.SelectionListener {
    /**
     * The handler owns the location list; the adapter, the pin set and indexOf lookups all use
     * that same list, so a position here is an index into it.
     */
    private LocationsHandler locationsHandler;
    private LocationAdapter adapter;
    private View rootView;

    /**
     * Class constructor
     *
     * @param locationsHandler
     * @param parentContext
     */
    public LocationsMapController(RequestManager imageRequestManager, LocationsHandler locationsHandler, Context parentContext) {
        super(parentContext);
        this.locationsHandler = locationsHandler;
    }

    @Override
    public String getHandlerId() { return "handler_locations"; }

    /**
     * Updates the map's padding according to the popup location
     *
     * @param selectedPinIndex
     */
    private void updateMapPadding(int selectedPinIndex) {
        // The map must already be laid out, otherwise both sizes are 0 and the rectangles
        // collapse.
        int mapWidth = this.mapView.getWidth();
        int mapHeight = this.mapView.getHeight();
        View popupView = rootView.findViewById(R.id.locationPopup);

        List<Rect> noPadding = new ArrayList<>();
        // The strip below the popup stays unobscured, so the selected pin is kept in that area
        // rather than behind the popup.
        noPadding.add(new Rect(0, popupView.getBottom(), mapWidth, mapHeight));    // region below the popup
        // On a landscape map the strip to the right of the popup is also usable, so two candidate
        // regions are offered.
        if (mapWidth > mapHeight) {
            noPadding.add(new Rect(popupView.getRight(), 0, mapWidth, mapHeight));  // region right of the popup
        }

        mapView.setPaddingRects(selectedPinIndex, noPadding);
    }

    /**
     * Configures the drawer layout programmatically. It will also enable the listener for opening the drawer.
     */
    private void setupDrawer() {
        final DrawerLayout drawer;
        final View menuButton;
        drawer = (DrawerLayout) rootView.findViewById(R.id.drawer);
        menuButton = rootView.findViewById(R.id.drawerMenuButton);

        // Either view may be absent from the layout; the drawer is only wired when both are
        // present.
        if (drawer != null && menuButton != null) {
            // the scrim color gives the darkening background behind the drawer
            drawer.setScrimColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.table_drawer_scrim));
            // the drop shadow under the drawer
            drawer.setDrawerShadow(R.drawable.shadow_drawermenu_left, Gravity.RIGHT);

            // make the menu button open the drawer
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawer.openDrawer(Gravity.RIGHT);
                }
            });
        }

        // Runs even when the drawer or the button is missing, so menuButton may be null here.
        ViewUtils.setViewVisibleAnimated(menuButton, true, this.context);
    }

    @Override
    public void onPinSelected(int position) {
        selectLocation(position);
    }

    @Override
    public void initializeMapContent() {
        Log.d("LocationsMapController", "Initializing map content");
        List<Location> locations = locationsHandler.getLocations();
        // An empty or null list shows the empty state instead of an adapter with no rows.
        if (locations != null && locations.size() > 0) {
            ViewUtils.setViewVisibleAnimated(rootView.findViewById(R.id.loading_spinner), false, context);

            View popupView = rootView.findViewById(R.id.locationPopup);
            if (popupView != null) {
                // Alpha 240 of 255 leaves the popup slightly see-through over the map.
                popupView.getBackground().setAlpha(240);
            }

            RecyclerView recyclerView = getRecyclerView();
            // Sorting happens before the adapter and the pins are built, so list rows and pin
            // indices share one order.
            locationsHandler.sortLocations();
            adapter = new LocationAdapter(this.context, this, R.layout.location_item, locations);
            recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
            recyclerView.setAdapter(adapter);

            setupDrawer();
            mapView.setLocationPins(locations);

            // no pin is selected yet
            if (selectedPin == null) {
                mapView.clearSelection();
            }
        }
        else {
            showEmptyState();
        }
    }

    /**
     * Sort and reload the locations if the location is changed
     *
     * @param location
     */
    @Override
    public void onLocationUpdated(android.location.Location location) {
        List<Location> before = locationsHandler.getLocations();
        int oldPos = adapter != null ? adapter.selectedPosition : -1;
        Location selected = (before != null && oldPos >= 0 && oldPos < before.size()) ? before.get(oldPos) : null;
        // Re-sorting reorders the shared list, so the list and the pins are both refreshed to keep
        // indices in step.
        locationsHandler.sortLocations();
        // The adapter is null before the content is initialized and after releaseViews, and then
        // only the sort is applied.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            mapView.setLocationPins(locationsHandler.getLocations());
            if (selected != null) {
                int newPos = locationsHandler.getLocations().indexOf(selected);
                selectLocation(newPos);
                mapView.selectPin(newPos);
            }
        }
    }

    /**
     * Creates the view for the map tab, and attaches the map view, and enables map interaction.
     *
     * @return the root view that was initialized.
     */
    @Override
    public View createView() {
        rootView = ViewUtils.inflateView(R.layout.locations_map, null, context);
        // Registered while the view exists; releaseViews removes it again.
        LocationTracker.getInstance().addListener(this);

        initMapView();

        mapView.setClickable(true);
        mapView.setOnSelectionChangedListener(this);

        ViewGroup contentContainer = (ViewGroup)rootView.findViewById(R.id.contentContainer);
        // Index 0 puts the map beneath the other children of the container, such as the popup.
        contentContainer.addView(mapView, 0);

        return rootView;
    }

    /**
     * nulls out the view tree
     */
    @Override
    public void releaseViews() {
        super.releaseViews();
        LocationTracker.getInstance().removeListener(this);
        adapter = null;
        rootView = null;
    }

    /**
     * Handles clicks on a location list item.
     *
     * @param view of the list item that was clicked
     */
    @Override
    public void onClick(View view) {
        Location location = (Location) view.getTag();
        // Returns -1 if the tagged location is no longer in the list; that hides the popup.
        int position = locationsHandler.getLocations().indexOf(location);
        selectLocation(position);
        mapView.selectPin(position);

        // close the side panel
        DrawerLayout drawer = (DrawerLayout) rootView.findViewById(R.id.drawer);
        if (drawer != null) {
            drawer.closeDrawer(Gravity.RIGHT);
        }
    }

    /**
     * Gets the recycler view
     *
     * @return the RecyclerView for the location side panel
     */
    public RecyclerView getRecyclerView() {
        return (RecyclerView) rootView.findViewById(R.id.recycler_view);
    }

    /**
     * Sets the selected content of the pop up location bar
     *
     * @param pos pinned location index
     */
    public void selectLocation(int pos) {
        // Selections that arrive before content exists or after the views are released are
        // ignored.
        if (adapter == null) {
            return;
        }

        adapter.selectedPosition = pos;

        View popupView = rootView.findViewById(R.id.locationPopup);
        if (pos >= 0) {
            // show location popup
            Location location = locationsHandler.getLocations().get(pos);
            // Kept invisible while it is rebound with the new location so the old content never
            // appears.
            popupView.setVisibility(View.INVISIBLE);
            adapter.bindItemView(pos, popupView, location);
            // The index travels in the tag so the click listener opens the location selected at
            // bind time.
            popupView.setTag(pos);
            popupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    locationsHandler.navigateToLocationDetail((Integer)view.getTag(), context);
                    return;
                }
            });
            popupView.requestLayout();
            ViewUtils.setViewVisibleAnimated(popupView, true, context);
            adapter.notifyDataSetChanged();
            // Padding is updated after the rebind and relayout because it reads the popup's edges.
            updateMapPadding(pos);
        } else {
            popupView.setOnClickListener(null);

            // hide location popup
            if (popupView.getVisibility() != View.INVISIBLE) {
                ViewUtils.setViewVisibleAnimated(popupView, false, context);
            }
        }
    }

    @Override
    public void onLocationError(String message) {}
}
