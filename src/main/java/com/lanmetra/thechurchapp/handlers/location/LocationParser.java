/*
 * Turns a location XML document into a Location using Android's SAX helpers. Listeners registered
 * on the root's children fill the title, coordinates and address lines directly. Link, phone and
 * service times become FieldItems gathered in a local list. After a successful parse that list is
 * added to the location, followed by whatever FieldItemsParser extracts from the same XML. Any
 * parse exception yields null instead.
 */
package com.lanmetra.thechurchapp.handlers.location;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.dataObjects.FieldItem;
import com.lanmetra.thechurchapp.dataObjects.FieldItemsParser;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;

public class LocationParser
{

   public Location parse(String xml)
   {
      final Location location = new Location();

      final ArrayList<FieldItem> list = new ArrayList<FieldItem>();

      // Every listener must be registered before Xml.parse runs, since each one fires when its
      // element's end tag is read.
      RootElement root = new RootElement("location");

      // address itself has no listener; only its line children are read.
      Element address = root.getChild("address");

      Element name = root.getChild("name");
      name.setEndTextElementListener(new EndTextElementListener()
      {
         public void end(String body)
         {
            location.title = StringUtils.cleanText("LocationParser", body);
         }
      });

      Element latitude = root.getChild("latitude");
      latitude.setEndTextElementListener(new EndTextElementListener()
      {
         public void end(String body)
         {
            location.setLatitude(StringUtils.parseDouble("LocationParser", body));
         }
      });

      Element longitude = root.getChild("longitude");
      longitude.setEndTextElementListener(new EndTextElementListener()
      {
         public void end(String body)
         {
            location.setLongitude(StringUtils.parseDouble("LocationParser", body));
         }
      });

      Element link = root.getChild("link");
      link.setEndTextElementListener(new EndTextElementListener()
      {
         @Override
         public void end(String body)
         {
            // An empty or blank body adds no item, and the same holds for phone and service times.
            if (StringUtils.hasText(body))
            {
               FieldItem item = new FieldItem();
               item.handlerName = "externalBrowser";
               item.title = "Website";
               item.subtitle = body;
               item.uri = Uri.parse(body);
               list.add(item);
            }
         }
      });

      Element phone = root.getChild("phone");
      phone.setEndTextElementListener(new EndTextElementListener()
      {
         public void end(String body)
         {
            if (StringUtils.hasText(body))
            {
               FieldItem item = new FieldItem();
               item.handlerName = "phone";
               item.title = "Phone";
               item.subtitle = body;
               item.putParam("param", body);
               list.add(item);
            }
         }
      });

      Element serviceTimes = root.getChild("servicetimes");
      serviceTimes.setEndTextElementListener(new EndTextElementListener()
      {
         public void end(String body)
         {
            if (StringUtils.hasText(body))
            {
               FieldItem serviceTimes = new FieldItem();
               serviceTimes.title = "Service Times";
               serviceTimes.subtitle = body;

               // Inserted at index 0, so service times come first wherever they sit in the XML,
               // while link and phone keep document order. For example, phone, then servicetimes,
               // then link gives Service Times, Phone, Website.
               list.add(0, serviceTimes);
            }
         }
      });

      Element line = address.getChild("line");
      line.setEndTextElementListener(new EndTextElementListener()
      {
         public void end(String body)
         {
            // Each line child adds one address line in document order, and Location.getAddressLine
            // reads only the first three.
            location.addAddressLine(StringUtils.cleanLine("LocationParser", body));
         }
      });

      try
      {
         Xml.parse(xml, root.getContentHandler());
         Log.i("LocationParser", "Parsed");
      }
      catch (Exception exception)
      {
         Log.e("LocationParser", "Error processing location: " + exception.toString());
         // Any partly filled location is dropped on error.
         return null;
      }

      location.addFieldItems(list);
      // FieldItemsParser parses the same XML a second time, and its items go after the ones built
      // here.
      location.addFieldItems(FieldItemsParser.parse(xml));

      return location;
   }

}
