/*
 * Turns a media detail XML document into a MediaDetailHandler by registering android.sax listeners
 * on an element tree rooted at "data". Each end-of-text listener copies a title, image, media url
 * or button field either straight into the handler or into a local accumulator. These accumulators
 * are a BannerSet, a MediaSet with an audio item and a sapid carrier item, and two reusable
 * NavigationItems. After Xml.parse returns, the accumulators are checked and attached to the
 * handler. The button listeners share the handlerName and linkUrl fields, which are reset at the
 * end of each button. Any failure is rethrown as a RuntimeException.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.BannerSet;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UrlUtils;
import com.lanmetra.util.actionsheet.ShareActionParser;

import java.net.URL;

/**
 * Parser for the media detail feed XML.
 */
public class MediaDetailParser implements ContentParser {
	private static final String TAG = "MediaDetailParser";

	// handler name and link of the button currently being parsed, shared by the button listeners
	private String handlerName = null;
	private String linkUrl = null;

	@Override
	public void parse(String dataAsString, final ActionHandler actionHandler) {
		// Throws ClassCastException if the handler passed in is of another type.
		final MediaDetailHandler handler = (MediaDetailHandler) actionHandler;

		// Each button element fills one of these items, which is copied into the handler at the
		// element's end and then reused. Every button under prebuttons is added with index 0, and
		// every button under postbuttons with index 1.
		final NavigationItem button1NavObj = new NavigationItem(true);
		final NavigationItem button2NavObj = new NavigationItem(true);

		final BannerSet bannerSet = new BannerSet();

		final MediaSet set = new MediaSet();
		// mediaItem collects the audio link, duration and downloadable flag and is added to the
		// set only if it ends up with a url. sapItem only carries the sapid and is never added.
		final MediaSet.MediaItem mediaItem = set.CreateMediaItem();
		final MediaSet.MediaItem sapItem = set.CreateMediaItem();

		RootElement root = new RootElement("data");

		// HEADER ELEMENTS
		Element headerParent = root.getChild("header");

		// CONTENT ELEMENTS
		Element contentParent = root.requireChild("content");
		// The elements reached through getChild are optional and simply fire no listener when
		// absent, while requireChild makes a document without a content element fail to parse.
		Element prebuttonParent = contentParent.getChild("prebuttons");
		Element button1Parent = prebuttonParent.getChild("button");
		Element postbuttonParent = contentParent.getChild("postbuttons");
		Element button2Parent = postbuttonParent.getChild("button");
		// Both this audio link and the plain content/audio element write mediaItem.url, so the one
		// that comes later in the document wins.
		Element audioGroupParent = contentParent.getChild("audiomedia").getChild("audiogroup");
		Element audioParent = audioGroupParent.getChild("audio");
		Element audioLinkParent = audioParent.getChild("link");
		Element downloadableParent = audioParent.getChild("downloadable");
		// Share listeners must be registered on the content element before Xml.parse runs, like
		// all the others.
		ShareActionParser.parse(contentParent, handler.sharingData);

		audioLinkParent.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				URL url = StringUtils.parseUrl(TAG, b);
				mediaItem.url = url;
			}
		});
		downloadableParent.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				mediaItem.downloadable = Boolean.parseBoolean(body);
			}
		});
		// The header is created only when a title is present, so a document without one leaves
		// handler.header as it was.
		headerParent.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			public void end(String b) {
				if (handler.header == null) {
					handler.header = new Header();
				}
				handler.header.title = b;
			}
		});
		root.getChild("content").getChild("title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				handler.title = StringUtils.cleanString(TAG, b);
			}
		});
		root.getChild("content").getChild("subtitle").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				handler.subtitle = StringUtils.cleanString(TAG, b);
			}
		});
		root.getChild("content").getChild("description").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				handler.description = StringUtils.cleanString(TAG, b);
			}
		});
		root.getChild("content").getChild("image").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				// Each image element is stored in bannerSet by device variant and kind; the same
				// element names in the other schema namespaces go to the DOUBLE, IPAD or
				// IPADDOUBLE slots.
				bannerSet.add(BannerSet.ImageDevice.NONE, BannerSet.ImageKind.IMAGE, StringUtils.parseUrl(TAG, b));
			}
		});
		root.getChild("content").getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				bannerSet.add(BannerSet.ImageDevice.DOUBLE, BannerSet.ImageKind.IMAGE, StringUtils.parseUrl(TAG, b));
			}
		});
		root.getChild("content").getChild("posterimage").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				bannerSet.add(BannerSet.ImageDevice.NONE, BannerSet.ImageKind.POSTERIMAGE, StringUtils.parseUrl(TAG, b));
			}
		});
		root.getChild("content").getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "posterimage").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				bannerSet.add(BannerSet.ImageDevice.DOUBLE, BannerSet.ImageKind.POSTERIMAGE, StringUtils.parseUrl(TAG, b));
			}
		});
		root.getChild("content").getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "posterimage").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				bannerSet.add(BannerSet.ImageDevice.IPAD, BannerSet.ImageKind.POSTERIMAGE, StringUtils.parseUrl(TAG, b));
			}
		});
		root.getChild("content").getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "posterimage").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				bannerSet.add(BannerSet.ImageDevice.IPADDOUBLE, BannerSet.ImageKind.POSTERIMAGE, StringUtils.parseUrl(TAG, b));
			}
		});
		// Rows are appended straight to the handler's list, skipping any that clean to null, so a
		// handler that has not been cleared keeps its earlier rows.
		root.getChild("content").getChild("alternativerows").getChild("row").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				b = StringUtils.cleanString(TAG, b);
				if (b != null) {
					handler.alternativeRows.add(b);
				}
			}
		});
		root.getChild("content").getChild("audio").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				URL url = StringUtils.parseUrl(TAG, b);
				mediaItem.url = url;
			}
		});
		root.getChild("content").getChild("albumart").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				bannerSet.add(BannerSet.ImageDevice.NONE, BannerSet.ImageKind.ALBUMART, StringUtils.parseUrl(TAG, b));
			}
		});
		root.getChild("content").getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "albumart").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				bannerSet.add(BannerSet.ImageDevice.DOUBLE, BannerSet.ImageKind.ALBUMART, StringUtils.parseUrl(TAG, b));
			}
		});
		root.getChild("content").getChild("duration").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				// The duration belongs to the audio item and is lost if that item never gets a
				// url.
				mediaItem.duration = StringUtils.parseDuration(TAG, b);
			}
		});
		root.getChild("content").getChild("sapid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				// Stored on the carrier item and copied to every media item after parsing.
				sapItem.sapId = StringUtils.cleanString(TAG, b);
			}
		});
		root.getChild("content").getChild("video").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				// The video url is not added to the set; the handler keeps it for asynchronous
				// resolution after parsing.
				handler.unresolvedVideoUrl = StringUtils.parseUrl(TAG, b);
			}
		});
		root.getChild("content").getChild("rtsp").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				URL url = StringUtils.parseUrl(TAG, b);
				// Direct video streams go into the set with an explicit format, and each one adds
				// a separate entry.
				set.addItem(url, MediaSet.MediaFormat.RTSP);
			}
		});
		root.getChild("content").getChild("mp4").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				URL url = StringUtils.parseUrl(TAG, b);
				set.addItem(url, MediaSet.MediaFormat.MP4);
			}
		});
		root.getChild("content").getChild("m3u8").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				URL url = StringUtils.parseUrl(TAG, b);
				set.addItem(url, MediaSet.MediaFormat.M3U8);
			}
		});
		button1Parent.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				button1NavObj.setPriorityName(StringUtils.cleanString(TAG, b));
			}
		});
		button1Parent.getChild("name").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				button1NavObj.setName(StringUtils.cleanString(TAG, b));
			}
		});
		// The android-specific value always overwrites, while the generic handler and link only
		// fill a null, so the android value wins whichever element comes first.
		button1Parent.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				handlerName = body;
			}
		});
		button1Parent.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (handlerName == null) {
					handlerName = body;
				}
			}
		});
		button1Parent.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				linkUrl = body;
			}
		});
		button1Parent.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (linkUrl == null) {
					linkUrl = body;
				}
			}
		});
		button1Parent.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// The navigation handler is built from the shared strings collected for this
				// button.
				button1NavObj.setNavigationHandler(NavigationHandler.CreateHandler(handlerName, linkUrl));
				// Copying before reuse keeps the stored button from being changed when the item is
				// refilled for the next button.
				handler.addButtonItem(0, button1NavObj.copy());
				button1NavObj.reuse();
				// Reset so the next button, in either group, starts without stale values.
				handlerName = null;
				linkUrl = null;
			}
		});
		button2Parent.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				button2NavObj.setPriorityName(StringUtils.cleanString(TAG, b));
			}
		});
		button2Parent.getChild("name").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String b) {
				button2NavObj.setName(StringUtils.cleanString(TAG, b));
			}
		});
		button2Parent.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				handlerName = body;
			}
		});
		button2Parent.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (handlerName == null) {
					handlerName = body;
				}
			}
		});
		button2Parent.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				linkUrl = body;
			}
		});
		button2Parent.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (linkUrl == null) {
					linkUrl = body;
				}
			}
		});
		button2Parent.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				button2NavObj.setNavigationHandler(NavigationHandler.CreateHandler(handlerName, linkUrl));
				handler.addButtonItem(1, button2NavObj.copy());
				button2NavObj.reuse();
				handlerName = null;
				linkUrl = null;
			}
		});


		try {
			// parse the xml
			Xml.parse(dataAsString, root.getContentHandler());
			
			// An empty banner set is not attached, which makes getImageUrl fall back to media or
			// handler images.
			if (bannerSet.hasImages()) {
				handler.imageResourceSet = bannerSet;
			}

			// add the media item if it has a url. this is how we determine whether or not we have an item or audio file.
			URL url = mediaItem.url;
			if (url != null) {
				// The item is downloadable only if the feed said so and the url is neither a
				// stream url nor an rtsp url; for example, an rtsp link marked downloadable ends
				// up false.
				mediaItem.downloadable = mediaItem.downloadable && !UrlUtils.isStreamUrl(url.toString()) && !url.getProtocol().equals("rtsp");
				mediaItem.ensureFormat(MediaSet.MediaFormat.AUDIO);
				set.add(mediaItem);
			}

			// give all media items the parsed sapId
			for (MediaSet.MediaItem item : set) {
				// This includes the rtsp, mp4 and m3u8 items as well as the audio item.
				item.sapId = sapItem.sapId;
			}

			// assign media item set if we have audio or a video that might need to be resolved
			if (!set.isEmpty() || handler.unresolvedVideoUrl != null) {
				handler.media = set;
			}

			Log.i(TAG, "Parsed");
		} catch (Exception ex) {
			// Wraps checked SAX and IO errors along with any listener exception, so callers see a
			// single unchecked failure.
			throw new RuntimeException(ex);
		}
	}
}
