/*
 * Turns a "more" detail XML document into text, links, banner images and button lists on a
 * MoreHandler. Parsing uses android.sax: parse first attaches a listener to each element under the
 * data root, then Xml.parse streams the document and the listeners fill the handler, four image
 * URL lists and two reusable NavigationItem buffers. The handlerName and linkName fields carry one
 * button's handler and link between sibling elements and are cleared when that button ends, so pre
 * and post buttons share them one button at a time. After the stream ends, the banner URLs are
 * read from the BannerSet, and buttons for the map, give, Facebook and Twitter links are inserted
 * at the front of list 0.
 */
package com.lanmetra.thechurchapp.handlers.more;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.BannerSet;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for more item detail
 */
public class MoreParser implements ContentParser {
    /**
     * Handler name for the button being parsed. The handlerandroid element always overwrites it,
     * and the plain handler element sets it only while it is still null, so the Android value wins
     * in either element order.
     */
    private String handlerName = null;
    /**
     * Link for the button being parsed, chosen with the same Android-first rule as handlerName; it
     * stays null when neither link element appears, and is then passed to CreateHandler as null.
     */
    private String linkName = null;

    /**
     * Listeners only fire once Xml.parse runs at the end, so every local list and buffer must
     * exist before that call. A missing required element (header, content, title, or a button's
     * name or handler) makes the parse fail, and any failure is rethrown as a RuntimeException.
     */
    @Override
    public void parse(String xml, ActionHandler actionHandler) {
        final MoreHandler moreHandler = (MoreHandler) actionHandler;
        // Each button group has one mutable item as a buffer: child elements fill it, and when the
        // button ends a copy is stored and the buffer is reset with reuse.
        final NavigationItem preButtonItem = new NavigationItem(true);
        final NavigationItem postButtonItem = new NavigationItem(true);
        final BannerSet bannerSet = new BannerSet();
        final List<URL> defaultImages = new ArrayList<URL>();
        final List<URL> doubleImages = new ArrayList<URL>();
        final List<URL> ipadImages = new ArrayList<URL>();
        final List<URL> ipadDoubleImages = new ArrayList<URL>();

        RootElement root = new RootElement("data");

        Element header = root.requireChild("header");

        Element content = root.requireChild("content");

        Element imagesElement = content.getChild("images");
        // The four image lists are told apart only by XML namespace: plain for default, then
        // double, iPad and iPad-double, and each collects into its own URL list.
        Element imagesDoubleElement = content.getChild("http://dashboard.example/platform/feeds/schemas/double/", "images");
        Element imagesIPadElement = content.getChild("http://dashboard.example/platform/feeds/schemas/ipad/", "images");
        Element imagesIPadDoubleElement = content.getChild("http://dashboard.example/platform/feeds/schemas/ipad_double/", "images");

        Element preButtonsElement = content.getChild("prebuttons");

        final NavigationItem preItem = preButtonItem;
        Element preButtonElement = preButtonsElement.getChild("button");

        Element postButtonsElement = content.getChild("postbuttons");

        final NavigationItem postItem = postButtonItem;
        Element postButtonElement = postButtonsElement.getChild("button");

        // Title is required inside header, so a document without it fails to parse.
        Element titleElement = header.requireChild("title");

        titleElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String title) {
                moreHandler.title = StringUtils.parseText("MoreParser", title);
            }
        });

        Element descriptionElement = content.getChild("description");

        descriptionElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String description) {
                moreHandler.description = StringUtils.parseText("MoreParser", description);
            }
        });

        Element mapUrlElement = content.getChild("map");

        mapUrlElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String mapUrl) {
                // Whatever parseUrl returns is stored as is; after parsing, a map button is added
                // only when this is non-null, and the same holds for give, twitter and facebook.
                moreHandler.mapUrl = StringUtils.parseUrl("MoreParser", mapUrl);
            }
        });

        Element giveUrlElement = content.getChild("give");

        giveUrlElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String giveUrl) {
                moreHandler.giveUrl = StringUtils.parseUrl("MoreParser", giveUrl);
            }
        });

        Element twitterUrlElement = content.getChild("twitter");

        twitterUrlElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String twitterUrl) {
                moreHandler.twitterUrl = StringUtils.parseUrl("MoreParser", twitterUrl);
            }
        });

        Element facebookUrlElement = content.getChild("facebook");

        facebookUrlElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String facebookUrl) {
                moreHandler.facebookUrl = StringUtils.parseUrl("MoreParser", facebookUrl);
            }
        });

        Element imageElement = imagesElement.getChild("image");

        imageElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String imageUrl) {
                URL url = StringUtils.parseUrl("MoreParser", imageUrl);
                // Entries for which parseUrl returns null are skipped, so the list keeps only
                // parsed URLs, in document order.
                if (url != null) defaultImages.add(url);
            }
        });

        Element imageDoubleElement = imagesDoubleElement.getChild("image");

        imageDoubleElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String imageUrl) {
                URL url = StringUtils.parseUrl("MoreParser", imageUrl);
                if (url != null) doubleImages.add(url);
            }
        });

        Element imageIPadElement = imagesIPadElement.getChild("image");

        imageIPadElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String imageUrl) {
                URL url = StringUtils.parseUrl("MoreParser", imageUrl);
                if (url != null) ipadImages.add(url);
            }
        });

        Element imageIPadDoubleElement = imagesIPadDoubleElement.getChild("image");

        imageIPadDoubleElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String imageUrl) {
                URL url = StringUtils.parseUrl("MoreParser", imageUrl);
                if (url != null) ipadDoubleImages.add(url);
            }
        });

        // A list reaches the BannerSet only when its images element closes, so an absent variant
        // is never set, and a present one with only skipped entries is set empty.
        imagesElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                bannerSet.setUrls(BannerSet.ImageDevice.NONE, BannerSet.ImageKind.IMAGES, defaultImages);
            }
        });

        imagesDoubleElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                bannerSet.setUrls(BannerSet.ImageDevice.DOUBLE, BannerSet.ImageKind.IMAGES, doubleImages);
            }
        });

        imagesIPadElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                bannerSet.setUrls(BannerSet.ImageDevice.IPAD, BannerSet.ImageKind.IMAGES, ipadImages);
            }
        });

        imagesIPadDoubleElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                bannerSet.setUrls(BannerSet.ImageDevice.IPADDOUBLE, BannerSet.ImageKind.IMAGES, ipadDoubleImages);
            }
        });

        Element preNameAndroidElement = preButtonElement.getChild("nameandroid");

        preNameAndroidElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name) {
                // The priority name from nameandroid and the plain name from name are stored
                // separately on the item; both may be set for one button.
                preItem.setPriorityName(StringUtils.parsePriorityName("MoreParser", name));
            }
        });

        Element preNameElement = preButtonElement.requireChild("name");

        preNameElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name) {
                preItem.setName(StringUtils.parseText("MoreParser", name));
            }
        });

        Element preHandlerAndroidElement = preButtonElement.getChild("handlerandroid");

        preHandlerAndroidElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name) {
                handlerName = name;
            }
        });

        Element preHandlerElement = preButtonElement.requireChild("handler");

        preHandlerElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name) {
                // Only fills in when handlerandroid has not set a value, e.g. handler "a" then
                // handlerandroid "b" ends as "b", and handlerandroid "b" then handler "a" also
                // ends as "b".
                if (handlerName == null) handlerName = name;
            }
        });

        Element preLinkAndroidElement = preButtonElement.getChild("linkandroid");

        preLinkAndroidElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name) {
                linkName = name;
            }
        });

        Element preLinkElement = preButtonElement.getChild("link");

        preLinkElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name) {
                if (linkName == null) linkName = name;
            }
        });

        preButtonElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Order matters: the handler is built from the accumulated names, a copy is stored
                // in list 0 so later reuse cannot change it, then the buffer and both fields are
                // cleared so the next button, pre or post, starts empty.
                preItem.setNavigationHandler(NavigationHandler.CreateHandler(handlerName, linkName));
                moreHandler.addButtonItem(0, preItem.copy());
                preItem.reuse();
                handlerName = null;
                linkName = null;
            }
        });

        Element postNameAndroidElement = postButtonElement.getChild("nameandroid");

        postNameAndroidElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name) {
                postItem.setPriorityName(StringUtils.parsePriorityName("MoreParser", name));
            }
        });

        Element postNameElement = postButtonElement.requireChild("name");

        postNameElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name) {
                postItem.setName(StringUtils.parseText("MoreParser", name));
            }
        });

        Element postHandlerAndroidElement = postButtonElement.getChild("handlerandroid");

        postHandlerAndroidElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name) {
                handlerName = name;
            }
        });

        Element postHandlerElement = postButtonElement.requireChild("handler");

        postHandlerElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name) {
                if (handlerName == null) handlerName = name;
            }
        });

        Element postLinkAndroidElement = postButtonElement.getChild("linkandroid");

        postLinkAndroidElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name) {
                linkName = name;
            }
        });

        Element postLinkElement = postButtonElement.getChild("link");

        postLinkElement.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String name) {
                if (linkName == null) linkName = name;
            }
        });

        postButtonElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                postItem.setNavigationHandler(NavigationHandler.CreateHandler(handlerName, linkName));
                // Post buttons follow the same steps but go to list 1.
                moreHandler.addButtonItem(1, postItem.copy());
                postItem.reuse();
                handlerName = null;
                linkName = null;
            }
        });

        try {
            Xml.parse(xml, root.getContentHandler());

            // Banner URLs are read only after the whole stream, when every images end listener has
            // run.
            moreHandler.bannerURLs = bannerSet.getUrls(BannerSet.ImageKind.IMAGES);
            // insertIndex counts the fixed buttons placed so far, so they keep the order map,
            // give, Facebook, Twitter at the front of list 0; e.g. with no map but give and
            // Twitter present, give goes to 0 and Twitter to 1.
            int insertIndex = 0;
            if (moreHandler.mapUrl != null) {
                // The map button uses the "locations" handler; the other three open their links
                // with "externalBrowser".
                moreHandler.addButtonItem(0, 0, NavigationItem.createNavigationItem(R.string.view_map, "locations", moreHandler.mapUrl));
                insertIndex++;
            }
            if (moreHandler.giveUrl != null) {
                moreHandler.addButtonItem(0, insertIndex, NavigationItem.createNavigationItem(R.string.give, "externalBrowser", moreHandler.giveUrl));
                insertIndex++;
            }
            if (moreHandler.facebookUrl != null) {
                moreHandler.addButtonItem(0, insertIndex, NavigationItem.createNavigationItem(R.string.facebook, "externalBrowser", moreHandler.facebookUrl));
                insertIndex++;
            }
            if (moreHandler.twitterUrl != null) {
                // Twitter is the last fixed button, so the index is not advanced.
                moreHandler.addButtonItem(0, insertIndex, NavigationItem.createNavigationItem(R.string.twitter, "externalBrowser", moreHandler.twitterUrl));
            }

            Log.i("MoreParser", "Parsed");
        } catch (Exception e) {
            // Checked parse and IO exceptions are wrapped, so callers see only unchecked
            // exceptions.
            throw new RuntimeException(e);
        }
    }
}
