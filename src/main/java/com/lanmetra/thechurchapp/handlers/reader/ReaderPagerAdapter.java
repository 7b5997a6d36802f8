/*
 * Adapter for a ViewPager over readerHandler.tableRows. Each instantiated page gets a new WebView,
 * held with its gesture manager in a Page. loadContent chooses the URL by the row's handler type:
 * the content URL of a content handler (after its data loads, if needed), the content or feed URI
 * of a browser handler, or the feed URI of any other handler. Listener callbacks fire only for the
 * position equal to readerHandler.selectedIndex. setPrimaryItem repeats the content-loaded
 * callback when paging to a post whose data is already present, and destroyItem tears the Page
 * down.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.lanmetra.thechurchapp.api.GestureManager;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.net.URL;

/**
 * Pages through the posts of a reader feed. Each page is a web view showing the post's content;
 * a post whose content handler is not loaded yet is loaded first. Touches on the page and content
 * loads of the selected post are reported to the listener.
 */
public class ReaderPagerAdapter extends PagerAdapter {

	public interface ReaderPagerListener extends GestureManager.GestureListener {
		/**
		 * The content handler of the selected post has its data (title, sharing data).
		 */
		void onSelectedItemContentLoaded(TableRow item);

		/**
		 * The web page of the selected post finished loading.
		 */
		void onSelectedItemContentPageLoaded();
	}

	/**
	 * Keeps a page's web view with its gesture manager so destroyItem can detach and destroy both.
	 */
	private static class Page {
		final WebView webView;
		final GestureManager gestureManager;

		Page(WebView webView, GestureManager gestureManager) {
			this.webView = webView;
			this.gestureManager = gestureManager;
		}
	}

	private final FragmentActivity activity;
	private final ReaderHandler readerHandler;
	private ReaderPagerListener listener = null;
	/**
	 * -1 before any primary item, so the first setPrimaryItem call always counts as a change.
	 */
	private int primaryPosition = -1;

	public ReaderPagerAdapter(FragmentActivity activity, ReaderHandler readerHandler) {
		super();
		this.activity = activity;
		this.readerHandler = readerHandler;
	}

	public void setListener(ReaderPagerListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return readerHandler.tableRows != null ? readerHandler.tableRows.size() : 0;
	}

	private TableRow getRow(int position) {
		// Out-of-range positions give null, which loadContent and setPrimaryItem treat as nothing
		// to show.
		return (position >= 0 && position < getCount()) ? readerHandler.tableRows.get(position) : null;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// position is fixed for each page, so only the page of the currently selected post
				// reports; neighbouring pages loading in the background stay silent.
				if (listener != null && position == readerHandler.selectedIndex) {
					listener.onSelectedItemContentPageLoaded();
				}
			}
		});

		// Gestures are attached only when a listener is already set while the page is built, and
		// the page keeps that choice until it is destroyed.
		GestureManager gestureManager = listener != null ? new GestureManager(activity, webView, listener) : null;
		container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		loadContent(position, webView);

		return new Page(webView, gestureManager);
	}

	private void loadContent(final int position, final WebView webView) {
		final TableRow row = getRow(position);
		ActionHandler handler = row != null ? row.getHandler() : null;

		if (handler instanceof BrowserContentHandler) {
			final BrowserContentHandler contentHandler = (BrowserContentHandler) handler;
			// Content already present, or no feed to load it from, is shown at once.
			if (contentHandler.hasData() || contentHandler.getFeedUri() == null) {
				showContent(position, webView, row, contentHandler);
			} else {
				// Otherwise the page is shown once the handler reports its data loaded, using the
				// position and web view captured here.
				contentHandler.setOnContentLoadedListener(new ContentHandler.OnContentLoadedListener() {
					@Override
					public void onContentLoaded(ContentHandler h) {
						showContent(position, webView, row, contentHandler);
					}
				});
				contentHandler.loadData();
			}
		} else if (handler instanceof BrowserHandler) {
			Uri uri = ((BrowserHandler) handler).getContentUri();
			if (uri == null) {
				// With no content URI the feed URI is used; with neither, the page stays blank.
				uri = handler.getFeedUri();
			}
			if (uri != null) {
				webView.loadUrl(uri.toString());
			}
		} else if (handler != null && handler.getFeedUri() != null) {
			webView.loadUrl(handler.getFeedUri().toString());
		}
	}

	private void showContent(int position, WebView webView, TableRow row, BrowserContentHandler contentHandler) {
		URL url = contentHandler.getContentUrl();
		// A null content URL leaves the page blank, but the selected post is still reported as
		// loaded.
		if (url != null) {
			webView.loadUrl(url.toString());
		}

		if (listener != null && position == readerHandler.selectedIndex) {
			listener.onSelectedItemContentLoaded(row);
		}
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);

		// paging to a post whose content is already loaded updates the title and sharing data
		if (position != primaryPosition) {
			primaryPosition = position;
			TableRow row = getRow(position);
			if (listener != null && row != null && row.getHandler() instanceof BrowserContentHandler
					&& row.getHandler().hasData()) {
				listener.onSelectedItemContentLoaded(row);
			}
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The cast holds because instantiateItem only ever returns Page objects.
		Page page = (Page) object;
		container.removeView(page.webView);
		if (page.gestureManager != null) {
			page.gestureManager.detach();
		}
		// Loading is stopped before destroy, after the view has left the container and its
		// gestures were detached.
		page.webView.stopLoading();
		page.webView.destroy();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Matches by the identity of the web view that instantiateItem added for this Page.
		return object instanceof Page && ((Page) object).webView == view;
	}

	@Override
	public int getItemPosition(Object object) {
		// pages are rebuilt when the feed changes, so posts never show stale content
		return POSITION_NONE;
	}
}
