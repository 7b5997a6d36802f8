/*
 * Binds each Location to a list row, showing its title, display address and formatted distance
 * from the device. It also marks the row at selectedPosition as checked when the row is a
 * CheckableFrameLayout.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.content.Context;
import android.view.View;

import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.util.LocationService;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.CheckableFrameLayout;

import java.util.List;

public class LocationAdapter extends BaseArrayAdapter<Location>
{

   /**
    * -1 means no row is checked; the row whose position equals this value is shown checked when it
    * is bound.
    */
   public int selectedPosition = -1;

   public LocationAdapter(Context context, View.OnClickListener onClickListener, int rowLayoutResourceId, List<Location> objects)
   {
      super(context, onClickListener, rowLayoutResourceId, objects, null);
   }

   @Override
   protected void bindItemView(int position, View view, Location location)
   {
      super.bindItemView(position, view, location);

      if (view instanceof CheckableFrameLayout)
      {
         ((CheckableFrameLayout)view).setChecked((selectedPosition == position));
      }
      
      LocationService.getInstance();
      // A negative distance means none is known, so null is passed for the distance text instead
      // of a formatted value.
      float distance = LocationService.distanceTo(location);
      String formattedDistance = (distance >= 0) ? LocationService.formatDistance(distance) : null;
      
      // The title also serves as the row's accessibility description.
      view.setContentDescription(location.title);
      
      ViewUtils.setText(view, R.id.title, location.title, false);
      ViewUtils.setText(view, com.lanmetra.thechurchapp.s_BCR84X.R.id.address, location.getDisplayAddress(), false);
      ViewUtils.setText(view, com.lanmetra.thechurchapp.s_BCR84X.R.id.distance, formattedDistance, true);                  
   }

}
