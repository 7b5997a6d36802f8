/*
 * Holds one place for the locations feature: a title, address lines, a coordinate pair, extra
 * field items and an optional map pin drawable. Parsers fill it through addAddressLine,
 * addFieldItems and the setters. Views read it back through the address formatters, and the detail
 * screen turns it into a Google Maps link. It orders by distance from the device when
 * LocationService can give one, and by title otherwise. It is passed between components as a
 * Parcelable, whose write order and read order must match.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.util.LocationService;
import com.lanmetra.util.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Location implements Comparable<Location>, Parcelable
{
   /**
    * Required by Parcelable; createFromParcel hands the parcel to the private constructor at the
    * end of the class.
    */
   public static final Creator<Location> CREATOR = new Creator<Location>()
   {
      public Location createFromParcel(Parcel source)
      {
         return new Location(source);
      }

      public Location[] newArray(int size)
      {
         return new Location[size];
      }
   };

   private static final String TAG = "Location";

   @Expose
   private ArrayList<String> address;

   @Expose
   private ArrayList<FieldItem> items;

   @Expose
   private double latitude;
   @Expose
   private double longitude;

   private Drawable mapPin = null;

   @Expose
   public String title;

   public Location()
   {
      address = new ArrayList<String>();
      items = new ArrayList<FieldItem>();
   }

   public void addAddressLine(String addressLine)
   {
      address.add(addressLine);
   }

   public void addFieldItems(List<FieldItem> fieldItems)
   {
      items.addAll(fieldItems);
   }

   @Override
   public int compareTo(Location another)
   {
      // A negative distance is taken as unknown, and the comparison falls back to title order.
      // With distances, the float difference is truncated to int: 3.7 and 3.2 give (int)0.5 = 0,
      // so they tie, while 5.0 against 2.0 gives 3, so this location sorts after the other.
      float d1 = LocationService.distanceTo(this);
      if (d1 >= 0)
      {
         float d2 = LocationService.distanceTo(another);
         return (int)(d1 - d2);
      }
      else if (title != null) {
         // A null title sorts after every title, so the order stays consistent.
         return (another.title != null) ? title.compareTo(another.title) : -1;
      } else {
          return (another.title != null) ? 1 : 0;
      }
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   /**
    * x is 1-based, so getAddressLine(1) reads index 0. A line past the end of the list, or a null
    * entry, comes back as an empty string, never null.
    */
   public String getAddressLine(int x)
   {
      int index = x - 1;
      String addressLine = (index < address.size()) ? address.get(index) : null;

      return (addressLine != null) ? addressLine : "";
   }

   private String getFormattedAddress(String format)
   {
      // Always asks for three lines, so a missing line becomes an empty slot, and trim only strips
      // the ends. With lines "A" and "B" and the format "%s %s %s", the raw "A B " trims to "A B",
      // while "A", "" and "C" stay "A  C".
      String formattedAddress = String.format(format, getAddressLine(1), getAddressLine(2), getAddressLine(3)).trim();
      return formattedAddress;
   }

   public String getCompleteAddress()
   {
      return getFormattedAddress("%s %s %s");
   }

   public String getDisplayAddress()
   {
      String displayAddress = getFormattedAddress("%s%n%s%n%s");
      // When no line has text the result is null instead of a blank string, which lets callers
      // such as LocationDetailController skip the address entirely.
      return (!StringUtils.hasText(displayAddress)) ? null : displayAddress;
   }

   public String getFormattedDescription()
   {
      String address = getDisplayAddress();
      boolean hasTitle = StringUtils.hasText(title);
      boolean hasAddress = StringUtils.hasText(address);

      String formattedDescription;
      if (hasTitle && hasAddress)
      {
         // Title and address go on separate lines; when only one has text it is used alone, and
         // the result is null when neither does.
         formattedDescription = String.format("%s%n%s", title, address);
      } else if (hasTitle)
      {
         formattedDescription = title;
      } else if (hasAddress)
      {
         formattedDescription = address;
      } else
      {
         formattedDescription = null;
      }

      return formattedDescription;
   }

   public Uri getGoogleMapsUri()
   {
      String uri;
      // With a device location the link asks for directions from it; without one it just shows the
      // place.
      android.location.Location userLocation = LocationService.getInstance().getLastLocation(null);
      if (userLocation != null)
      {
         // get directions
         if (hasPosition())
         {
            // Prefers the URL-encoded street address as the destination and falls back to the raw
            // coordinates; sll still carries the coordinates either way.
            String destination = StringUtils.hasText(getCompleteAddress()) ? URLEncoder.encode(getCompleteAddress())
                    : String.format(Locale.US, "%f,%f", latitude, longitude);
            // Locale.US keeps a dot as the decimal separator in %f, so a coordinate such as 51.5
            // is not written as 51,5 on devices set to other locales.
            uri = String.format(Locale.US, "%s?saddr=%f,%f&daddr=%s&sll=%f,%f", "http://maps.google.com/maps",
                    userLocation.getLatitude(), userLocation.getLongitude(),
                    destination, latitude, longitude);
         } else
         {
            uri = String.format(Locale.US, "%s?saddr=%f,%f&daddr=%s", "http://maps.google.com/maps", userLocation.getLatitude(), userLocation.getLongitude(),
                    URLEncoder.encode(getCompleteAddress()));
         }
      } else
      {
         // show location
         if (hasPosition())
         {
            uri = String.format(Locale.US, "%s?q=%s&ll=%f,%f&z=16", "http://maps.google.com/maps", URLEncoder.encode(getCompleteAddress()), latitude, longitude);
         } else
         {
            uri = String.format("%s?q=%s&z=16", "http://maps.google.com/maps", URLEncoder.encode(getCompleteAddress()));
         }
      }

      Log.d(TAG, "Google Maps Uri: " + uri);

      return (uri != null) ? Uri.parse(uri) : null;
   }

   public List<FieldItem> getItems()
   {
      return items;
   }

   public double getLatitude()
   {
      return latitude;
   }

   public double getLongitude()
   {
      return longitude;
   }

   public Drawable getMapPin()
   {
      return mapPin;
   }

   public boolean hasAddress()
   {
      return !address.isEmpty();
   }

   public boolean hasPosition()
   {
      // Zero in either coordinate counts as no position, so a point with latitude 0 is treated
      // like one without coordinates.
      return (latitude != 0 && longitude != 0);
   }

   public boolean isValid()
   {
      // A location with neither coordinates nor any address line is invalid.
      return hasPosition() || hasAddress();
   }

   public void setLatitude(double latitude)
   {
      this.latitude = latitude;
   }

   public void setLongitude(double longitude)
   {
      this.longitude = longitude;
   }

   public void setMapPin(Drawable mapPin)
   {
      this.mapPin = mapPin;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      // The order title, latitude, longitude, address, items must match the reads in the private
      // constructor below.
      dest.writeString(title);
      dest.writeDouble(latitude);
      dest.writeDouble(longitude);
      dest.writeStringList(address);
      dest.writeTypedList(items);
   }

   /**
    * Constructor to use when re-constructing object
    *
    * @param in a parcel from which to read this object
    */
   private Location(Parcel in)
   {
      title = in.readString();
      latitude = in.readDouble();
      longitude = in.readDouble();
      address = in.createStringArrayList();

      // readTypedList fills a list it is given, so a fresh list is created first.
      items = new ArrayList<>();
      in.readTypedList(items, FieldItem.CREATOR);
   }
}
