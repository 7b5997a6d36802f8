/*
 * Navigation handler for the locations feature: it keeps the list of Location objects and the
 * selected one, and decides which fragment to show. getFragment returns a detail fragment while
 * showLocationDetail is set. Otherwise it returns a map fragment when the map provider is Google,
 * or a nearby list for any other provider, and caches each until resetFragment. navigate and
 * navigateToLocationDetail set showLocationDetail only for the length of a navigation call and
 * then put it back. State is written to and read from a Parcel after the parent's fields.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionType;
import com.lanmetra.thechurchapp.handlers.common.FragmentCompatNavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.LocationService;

import java.util.ArrayList;
import java.util.Collections;

public class LocationsHandler extends FragmentCompatNavigationHandler
{
   public static final String TAG = "LocationsHandler";

   /**
    * Cached list or map fragment; which kind to build is decided from the map provider only while
    * this is null.
    */
   private HandlerFragment fragment;

   private LocationDetailFragment detailFragment;

   /**
    * Whether or not to show location detail.
    */
   public boolean showLocationDetail = false;

   /**
    * Index into locations; -1 when nothing is selected.
    */
   @Expose
   public int selectedIndex = -1;

   @Expose
   private ArrayList<Location> locations;

   public LocationsHandler()
   {
      type = ActionType.Locations;

      locations = new ArrayList<Location>();
   }

   public void addLocation(Location location)
   {
      this.locations.add(location);
   }

   @Override
   public void clearData()
   {
      super.clearData();

      // A new list replaces the old one rather than clearing it, and the selection is reset along
      // with it.
      locations = new ArrayList<Location>();
      selectedIndex = -1;
   }

   @Override
   public HandlerFragment getFragment()
   {
      if (showLocationDetail)
      {
         if (detailFragment == null)
         {
            detailFragment = new LocationDetailFragment(this);
         }

         return detailFragment;

      }
      else
      {
         if (fragment == null)
         {
            // The provider is checked only when the fragment is created, so a cached fragment
            // stays until resetFragment.
            if (LocationService.getMapProvider() == LocationService.MapProvider.GOOGLE)
            {
               fragment = new LocationsMapFragment(this);
            }
            else
            {
               fragment = new LocationsNearbyFragment(this);
            }

         }

         return fragment;
      }
   }

   public ArrayList<Location> getLocations()
   {
      return locations;
   }

   @Override
   public ContentParser getParser()
   {
      return new LocationsParser();
   }

   public int getSelectedIndex()
   {
      return selectedIndex;
   }

   public Location getSelectedItem()
   {
      // Assumes selectedIndex is still in range. Sorting does not reset it.
      return (selectedIndex < 0) ? null : locations.get(selectedIndex);
   }

   // shows the location detail directly when there is no map provider and a location is selected
   @Override
   public void navigate(Context context, int msgResId, int flags)
   {
      // need to store this 
      boolean showDetail = showLocationDetail;

      // With no map provider and a selection, the detail screen is shown directly instead of the
      // list; the flag is forced only around super.navigate and then restored.
      if (hasData() && LocationService.getMapProvider() == LocationService.MapProvider.NONE && selectedIndex >= 0)
      {
         showLocationDetail = true;
      }

      super.navigate(context, msgResId, flags);

      // restore
      showLocationDetail = showDetail;
   }

   public void navigateToLocationDetail(int index, Context context)
   {
      // Out-of-range indexes are ignored.
      if (index >= 0 && index < locations.size())
      {
         showLocationDetail = true;
         selectedIndex = index;

         navigate(context);

         // Cleared again so later navigation goes back to the list or map fragment.
         showLocationDetail = false;
      }
   }

   @Override
   public void readFromParcel(Parcel parcel)
   {
      super.readFromParcel(parcel);

      // Reads in the order writeToParcel writes: the selected index, the detail flag as a byte,
      // then the locations.
      selectedIndex = parcel.readInt();
      showLocationDetail = (parcel.readByte() > 0);
      parcel.readTypedList(locations, Location.CREATOR);
   }

   @Override
   public void resetFragment()
   {
      fragment = null;
      detailFragment = null;
   }

   public void sortLocations()
   {
      // Uses Location.compareTo, which puts the nearest first when a device distance is known and
      // orders by title otherwise.
      Collections.sort(locations);
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags)
   {
      super.writeToParcel(parcel, flags);

      parcel.writeInt(selectedIndex);
      parcel.writeByte((byte)(showLocationDetail ? 1 : 0));
      parcel.writeTypedList(locations);
   }
}
