package com.lanmetra.thechurchapp.handlers.location;

import android.util.Log;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.TextUtils;
import com.lanmetra.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for parsing the xml retrieved by the locations request.
 */
public class LocationsParser implements ContentParser {

    /**
     * Adds Location objects to the LocationsHandler
     *
     * @param page         the page to add the Locations to
     * @param responseDocument document built from response xml
     */
    private void addLocationsFromDocument(LocationsHandler page, Document responseDocument) {
        // Each location element is turned back into its own XML string and parsed alone, so one
        // bad entry is skipped without losing the rest.
        NodeList nodes = responseDocument.getElementsByTagName("location");
        for (int i = 0; i < nodes.getLength(); i++) {
            String locationXml = XmlUtils.nodeToString(nodes.item(i));
            Location location = parseLocation(locationXml);
            if (location != null) {
                page.addLocation(location);
            }
        }
    }

    /**
     * Get the title from the XML
     *
     * @param responseDocument document from the XML response
     * @return the title string if present in the XML, and an empty string if not.
     */
    private String getTitle(Document responseDocument) {
        NodeList nodes = responseDocument.getElementsByTagName("title");
        // Takes the first title element found in the whole document, nested ones included; with
        // none the title is an empty string.
        if (nodes.getLength() > 0) {
            return nodes.item(0).getTextContent();
        } else {
            return "";
        }
    }

    /**
     * Parses the xml node given and fills out the properties of a Location object.
     *
     * @param xml xml node for a location
     * @return the Location object with its properties, or null if none was parsed.
     */
    private Location parseLocation(String xml) {
        String processedXML = TextUtils.process(xml, false);

        return new LocationParser().parse(processedXML);
    }

    @Override
    public void parse(String content, ActionHandler action) {
        LocationsHandler handler = (LocationsHandler)action;

        // Any parse failure is only logged. Locations added before the failure stay on the handler
        // and the title is not set.
        try {
            Document responseDocument = XmlUtils.parseXml(content);

            addLocationsFromDocument(handler, responseDocument);
            // The title is set after the locations, so it is skipped if adding the locations
            // throws.
            handler.setTitle(getTitle(responseDocument));
        } catch (Exception ex) {
            Log.e("LocationsParser", ex.toString());
        }
    }
}
