/*
 * Builds the detail screen for a single Location. The screen has a static map placed near its pin,
 * an info section with the title, full address and a directions button, and a list of items. The
 * list starts with the display address and is followed by the location's field items. createView
 * runs these steps in order into a layout inflated from location_detail. The same instance listens
 * for clicks: tappable field items run their navigation handler, and the directions button opens a
 * Google Maps link built by the Location.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.TypefaceTextView;
import com.lanmetra.widgets.tcaMapView.MapCamera;
import com.lanmetra.widgets.tcaMapView.MapController;

import java.util.Arrays;
import java.util.List;

public class LocationDetailController extends MapController implements View.OnClickListener
{

   private Location location;
   private Context context;

   public LocationDetailController(Location location, Context context)
   {
      super(context);

      this.location = location;
      this.context = context;
   }

   private void addAddressItem(View view)
   {
      // Does nothing when there is no location or its display address is blank, so no empty
      // Location row appears.
      if (location == null) { return; }

      // insert the display address as the first item
      String displayAddress = location.getDisplayAddress();
      if (displayAddress == null) { return; }

      ViewGroup itemsContainer = (ViewGroup)view.findViewById(R.id.itemsContainer);

      ViewGroup addressItemView = (ViewGroup)ViewUtils.inflate(R.layout.detail_item, null, context);
      ViewUtils.setText(addressItemView, com.lanmetra.thechurchapp.s_BCR84X.R.id.title, "Location", false);
      TypefaceTextView subTextView = (TypefaceTextView)addressItemView.findViewById(R.id.subtitle);
      if (subTextView != null)
      {
         // set the address
         subTextView.setText(displayAddress);

         // show highlight 
         subTextView.setTextIsSelectable(true);
      }

      // This runs before the field item loop, so this row always comes first in itemsContainer.
      itemsContainer.addView(addressItemView);
   }

   /**
    * Text color for the subtitle of items that have a navigation handler, which marks them as
    * tappable.
    */
   private static final int THEME_TEXT_COLOR = 0xFF1D8DFE;

   private void addFieldItemViews(View view)
   {
      addAddressItem(view);
      ViewGroup itemsContainer = (ViewGroup)view.findViewById(R.id.itemsContainer);

      List<FieldItem> items = location.getItems();
      if (items != null)
      {
         for (FieldItem item : items)
         {
            View itemView = ViewUtils.inflate(R.layout.detail_item, null, context);
            ViewUtils.setText(itemView, com.lanmetra.thechurchapp.s_BCR84X.R.id.title, item.getName(), false);
            ViewUtils.setText(itemView, R.id.subtitle, item.subtitle, false);

            // When an item has no subtitle, the title view of that row is hidden.
            if (StringUtils.isEmpty(item.subtitle))
            {
               ViewUtils.hide(itemView, com.lanmetra.thechurchapp.s_BCR84X.R.id.title);
            }

            NavigationHandler navHandler = item.getNavigationHandler();
            if (navHandler != null)
            {
               // The FieldItem is stored as the tag so onClick can find its navigation handler
               // when this view is clicked.
               itemView.setTag(item);
               itemView.setClickable(true);
               itemView.setOnClickListener(this);

               TypefaceTextView subTextView = (TypefaceTextView)itemView.findViewById(R.id.subtitle);
               subTextView.setTextColor(THEME_TEXT_COLOR);

               // Links, in-app browser pages and phone numbers stay on one line with a faded edge
               // instead of wrapping.
               if (navHandler instanceof ExternalBrowserHandler || navHandler instanceof InternalBrowserHandler || navHandler instanceof PhoneHandler)
               {
                  subTextView.setSingleLine(true);
                  subTextView.setFadingEdge(TypefaceTextView.FadingEdgeMode.HORIZONTAL);
               }
            }

            itemsContainer.addView(itemView);
         }
      }
   }

   private void bindInfoSection(View view)
   {
      View infoContainer = view.findViewById(R.id.infoContainer);
      ViewUtils.setText(infoContainer, com.lanmetra.thechurchapp.s_BCR84X.R.id.title, location.title, true);
      ViewUtils.setText(infoContainer, R.id.address, location.getCompleteAddress(), true);

      // The directions button shares this controller as its listener, and onClick tells it apart
      // by view id.
      infoContainer.findViewById(R.id.directions).setOnClickListener(this);
   }

   @Override
   public View createView()
   {
      View view = ViewUtils.inflate(R.layout.location_detail, null, context);

      addMapView(view);
      bindInfoSection(view);
      addFieldItemViews(view);

      return view;
   }

   private void addMapView(View view)
   {
      MapCamera mapCamera = new MapCamera();
      // The camera is offset from the pin: for a pin at 40.0, -75.0 the camera sits at 40.001,
      // -75.0075, so the pin is not at the camera's center.
      mapCamera.latitude = location.getLatitude() + 0.001;
      mapCamera.longitude = location.getLongitude() - 0.0075;
      mapCamera.zoom = 14;

      // initMap runs first with this camera, and only then is the inherited mapView set up.
      initMap(mapCamera);
      mapView.setEnabled(false);
      // The map is disabled and given this location as its only pin.
      mapView.setLocationPins(Arrays.asList(location));

      // In portrait a height ratio of 0.5625 (9/16) is set; in landscape a width ratio of 0.7 is
      // set instead.
      if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
      {
         mapView.setHeightRatio(.5625f);
      }
      else
      {
         mapView.setWidthRatio(.7f);
      }

      ViewGroup mapContainer = (ViewGroup)view.findViewById(R.id.mapContainer);
      // Index 0 puts the map before any other child of mapContainer.
      mapContainer.addView(mapView, 0);
   }

   @Override
   public void initializeMapContent()
   {
   }

   @Override
   public void onClick(View v)
   {
      switch (v.getId())
      {
         // Rows from addFieldItemViews carry their FieldItem as the tag; a missing tag or handler
         // makes the click do nothing.
         case R.id.detailItem:
            FieldItem fieldItem = (FieldItem)v.getTag();
            NavigationHandler navHandler = (fieldItem != null) ? fieldItem.getNavigationHandler() : null;

            if (navHandler != null)
            {
               navHandler.navigate(context);
            }
            break;

         case R.id.directions:
            // ACTION_VIEW with the maps link lets the system pick an app to show the directions or
            // the place.
            Intent intent = new Intent(Intent.ACTION_VIEW, location.getGoogleMapsUri());
            context.startActivity(intent);
            break;

         default:
            break;
      }
   }
}
