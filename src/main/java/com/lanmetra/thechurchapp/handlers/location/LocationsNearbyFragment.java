/*
 * List screen for locations, which LocationsHandler picks when the map provider is not Google. It
 * sorts the handler's locations, shows them through a LocationAdapter, and sorts them again once
 * LocationService reports a device position. Tapping a row stores the row's index in
 * LocationsHandler as the selection and asks the handler to navigate. With no map provider, that
 * navigation opens the detail screen.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.annotation.SuppressLint;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.HandlerListFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.LocationService;

public class LocationsNearbyFragment extends HandlerListFragment
{
   private static final String TAG = "LocationsNearbyFragment";

   private LocationAdapter adapter;

   @SuppressLint("ValidFragment")
   public LocationsNearbyFragment(NavigationHandler handler)
   {
      super(handler);
   }

   public LocationsNearbyFragment()
   {
   }


   @Override
   public int getLayoutResourceId()
   {
      return R.layout.locations_nearby;
   }

   @Override
   public int getRowLayoutResourceId()
   {
      return R.layout.location_item;
   }

   @Override
   public void initializeContent()
   {
      final LocationsHandler h = (LocationsHandler) handler;
      // The list is sorted before the adapter is bound, so the first display is already in
      // distance or title order.
      h.sortLocations();

      if (DeviceUtils.isTablet(getActivity()))
      {
         // On tablets the adapter is always rebuilt rather than reused.
         adapter = null;
      }

      if (adapter != null)
      {
         // Otherwise an existing adapter is simply given the list again.
         adapter.setItems(h.getLocations());

      }
      else
      {
         adapter = new LocationAdapter(getActivity(), this, getRowLayoutResourceId(), h.getLocations());
      }

      setRecyclerViewAdapter(adapter);

      // When a position arrives the list is sorted again and redrawn, so rows can move into
      // distance order.
      LocationService.getInstance().getLastLocation(new LocationService.LocationCallback()
      {
         @Override
         public void onLocationUpdated(android.location.Location location)
         {
            h.sortLocations();
            // Skipped if the fragment was destroyed first, because onDestroy sets adapter to null.
            if (adapter != null) { adapter.notifyDataSetChanged(); }
         }

         @Override
         public void onEvent(String event) { }

         @Override
         public String getHandlerId()
         {
            return "handler_locations";
         }
      });

      showContent();
   }

   @Override
   public void onClick(View view)
   {
      if (!canClickItem(view)) { return; }

      Location l = (Location) view.getTag();

      LocationsHandler h = (LocationsHandler) handler;
      // indexOf matches by equals, which Location does not override, so only the exact object from
      // the list is found; a row whose tag is not in the list gives -1.
      h.selectedIndex = h.getLocations().indexOf(l);
      // With no map provider and a valid index, LocationsHandler.navigate opens the detail screen
      // for this selection.
      h.navigate(getActivity());
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();

      // Cleared so a later location callback skips the refresh and the next initializeContent
      // builds a new adapter.
      adapter = null;
   }
}
