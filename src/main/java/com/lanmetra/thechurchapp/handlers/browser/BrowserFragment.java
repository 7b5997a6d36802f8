/*
 * Hosts a WebView inside a handler fragment. initializeContent reads the URL, title and inline
 * HTML from the BrowserHandler and the activity intent, applies modifiers, wires the toolbar, then
 * loads either the inline HTML as a base64 data URL or the handler's URL with its headers. Every
 * navigation the page attempts passes through shouldOverrideUrlLoading, which tries a fixed chain
 * of native launchers and swallows any custom-scheme URL. The flags initialLoadComplete,
 * isErrorActive and needsReloadForAuth are shared by loadContent, onReceivedError and the loading
 * overlay; they decide when originalUrl is reloaded and whether the spinner, content or error
 * shows.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.GestureManager;
import com.lanmetra.thechurchapp.api.WebViewScriptBridge;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.NumberParser;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UriUtils;
import com.lanmetra.util.UrlUtils;
import com.lanmetra.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives gesture callbacks from the GestureManager created in setupListeners. Only
 * onContentTouch acts on them: it refreshes the back and forward buttons, since a touch may have
 * followed a link. Subclasses hook in through getCallbackClass, handleCallbackWithContent,
 * getJSManagerCompatDelegate and onReceivedHttpAuthRequest.
 */
public class BrowserFragment extends HandlerFragment implements GestureManager.GestureListener {

    private static final String TAG = "BrowserFragment";

    /**
     * The handler's content URI after normalizing. loadContent always loads this value, not the
     * page currently shown.
     */
    protected String originalUrl;
    /**
     * URL of the page the WebView last started. onReceivedError ignores failures for any other
     * URL, and a change of this value resets the handler's auth-refresh flag.
     */
    protected String pageUrl;
    private String pageTitle;
    /**
     * Inline HTML from the intent's "content" extra. When it has text, loadContent shows it
     * instead of fetching originalUrl.
     */
    private String pageContent;
    private WebView webView;
    /**
     * Created once in setupWebView with the subclass listener, and released in onDestroy.
     */
    protected WebViewScriptBridge jsManagerCompat = null;
    private GestureManager gestureManager = null;
    /**
     * Set by the hidenavbar modifier or the hideNavBar link parameter. It is also the default when
     * a later internal-browser link leaves that parameter out.
     */
    private boolean hideNavBar = false;
    /**
     * Drives the browser bar's visibility in updateInternalBrowser. Its value comes from handler
     * data, modifiers and internal-browser links.
     */
    private boolean showBrowserBar = false;
    /**
     * When true, launchLink opens links with the externalBrowser handler rather than a new
     * internal one.
     */
    private boolean clickOpensExternalBrowser = false;
    private boolean isErrorActive = false;     // was there an error we need to disable the webview for
    private boolean isInterceptingBack = false;  // should the back button close the activity instead of going back
    protected boolean initialLoadComplete = false;     // has the first page finished loading
    private boolean needsReloadForAuth = false;  // did auth fail but we still have a chance to reload before erroring
    protected boolean suppressWebViewTitle = false;     // should the web page's title be kept from replacing ours
    /**
     * Non-null only while a page's custom fullscreen view is shown. The back key uses it to leave
     * fullscreen before anything else.
     */
    private WebChromeClient.CustomViewCallback fullscreenCallback = null;

    /**
     * Loaded when the back key lets the fragment close. launchLink and the title check treat it as
     * "no page".
     */
    private static final String WEBVIEW_BLANK = "about:blank";
    /**
     * Substring searched for in the handler name; when found, the browser bar is switched on.
     */
    private static final String SHOW_BROWSER_BAR = "showBrowserBar";


    public BrowserFragment(NavigationHandler handler) {
        super(handler);
    }

    /**
     * Android re-creates fragments through a public no-argument constructor.
     */
    public BrowserFragment() {
    }

    protected WebView getWebView() {
        return webView;
    }

    // region UI
    protected void setupListeners() {
        // Without a live activity there is nothing to bind the gesture manager to.
        if (!isActivityContextAlive()) {
            return;
        }

        // Touches on the web view reach onContentTouch through this manager, which keeps the
        // history buttons in step with link taps.
        gestureManager = new GestureManager(getActivity(), webView, this);

        // Layouts without a browser bar still get gesture handling; only the button wiring is
        // skipped.
        final View browserBar = findViewById(R.id.browser_bar);
        if (browserBar == null) {
            return;
        }

        ImageButton back = browserBar.findViewById(R.id.browser_back);
        ImageButton forward = browserBar.findViewById(R.id.browser_forward);
        ImageButton refresh = browserBar.findViewById(R.id.browser_refresh);
        ImageButton actions = browserBar.findViewById(R.id.browser_actions);
        // Sets the buttons' initial enabled state from the web view history before the listeners
        // are attached.
        refreshToolbar();

        if (back != null) {
            back.setOnClickListener(getBackOnClickListener());
        }
        if (forward != null) {
            forward.setOnClickListener(getForwardOnClickListener());
        }
        if (refresh != null) {
            refresh.setOnClickListener(getRefreshOnClickListener());
        }
        if (actions != null) {
            actions.setOnClickListener(getActionsOnClickListener());
        }
    }

    private View.OnClickListener getBackOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
                // Recomputed straight after stepping through history. onPageFinished refreshes it
                // again once the new page has loaded.
                refreshToolbar();
            }
        };
    }

    private View.OnClickListener getForwardOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
                refreshToolbar();
            }
        };
    }

    private View.OnClickListener getRefreshOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads whatever page is current, which after in-page navigation may differ from
                // originalUrl.
                webView.reload();
            }
        };
    }

    private View.OnClickListener getActionsOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionsDialog();
            }
        };
    }

    /**
     * Both actions act on the URL the web view is showing now, not on originalUrl.
     */
    private void showActionsDialog() {
        final String[] items = new String[] {
                "Open in Browser",
                "Mail Link to this Page"
        };

        // The dialog listener can outlive the fragment, so it holds only a weak reference and does
        // nothing once the fragment has been collected.
        final WeakReference<BrowserFragment> fragmentRef = new WeakReference<>(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Actions").setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                BrowserFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return;
                }

                Context context = fragment.getActivity();

                // the 'which' argument contains the index position
                // of the selected item
                switch (which) {
                    case 0:
                        // Case 0 matches "Open in Browser" and case 1 matches "Mail Link to this
                        // Page" in items. If the array is reordered, these cases must be reordered
                        // too.
                        AppUtil.openUrl(context,
                                fragment.webView.getUrl());
                        break;
                    case 1:
                        AppUtil.sendEmail(context,
                                context.getString(R.string.email_share_subject),
                                fragment.webView.getUrl());
                        break;
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do
            }
        });

        builder.show();
    }

    @Override
    public void onContentTouch(View v, MotionEvent event) {
        // A touch may have started a navigation, so the history buttons are checked again.
        refreshToolbar();
    }

    @Override
    public void onContentTapped() {
    }

    @Override
    public void onContentScrollVertical(boolean isScrollingUp) {
    }

    @Override
    public void onContentScrollFast() {
    }

    protected void refreshToolbar() {
        // Touch and page callbacks can arrive before the view exists or after it is gone. Buttons
        // are looked up each time rather than cached, and a missing button is skipped.
        if (contentRootView == null) {
            return;
        }

        ImageButton back = contentRootView.findViewById(R.id.browser_back);
        ImageButton forward = contentRootView.findViewById(R.id.browser_forward);

        if (back != null) {
            back.setEnabled(webView.canGoBack());
        }

        if (forward != null) {
            forward.setEnabled(webView.canGoForward());
        }
    }
    // endregion

    @Override
    public boolean onBackKeyPressed() {
        // Leave fullscreen video first, then let the webview go back, if able
        if (fullscreenCallback != null) {
            fullscreenCallback.onCustomViewHidden();
            fullscreenCallback = null;
            // The callback is cleared here too, so the next back press moves on to history
            // navigation.
            return true; // handled
        }
        else if (!closeIfInterceptingBack() && webView.canGoBack()) {
            webView.goBack();
            return true;  // handled
        } else {
            // Clear the page before the fragment closes.
            webView.loadUrl(WEBVIEW_BLANK);
        }

        // We didn't handle the back gesture and closing the
        // fragment will happen
        return false;
    }

    /**
     * Finishes the host activity when an internal-browser link set interceptBackButton=1. The
     * return value only tells onBackKeyPressed that this happened.
     */
    private boolean closeIfInterceptingBack() {
        if (isInterceptingBack) {
            getActivity().finish();
            return true;
        }

        return false;
    }

    /**
     * Creates the handler by name for link, then copies each extra onto that handler; null extras
     * means there are none. Callers pass the same string for name and handlerName.
     */
    private NavigationItem createNavigationItem(String name, String handlerName, String link, HashMap<String, String> extras) {
        NavigationItem navItem = new NavigationItem(false);
        navItem.setName(name);
        navItem.setNavigationHandler(NavigationHandler.CreateHandler(handlerName, link));
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                navItem.getNavigationHandler().setExtra(entry.getKey(), entry.getValue());
            }
        }
        return navItem;
    }

    protected String currentPageTitle() {
        return this.pageTitle;
    }

    /**
     * Returning true stops the web view from loading url. The launchers run first, with their side
     * effects. After that, any custom-scheme URL is still swallowed even if no launcher recognised
     * it.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        return didLaunchNatively(url) || isLanmetraURI(url);
    }

    /**
     * Evaluation short-circuits, so the first launcher that returns true wins and the later ones
     * never run. The media checks are plain substring tests and come first. A URL whose path or
     * query contains ".mp4" therefore goes to the native player before the PDF, handler or SAP
     * checks see it.
     */
    protected boolean didLaunchNatively(String url) {
        boolean result = launchedMP3(url) ||
                launchedMP4(url) ||
                launched3GP(url) ||
                launchedChromeIntent(url) ||
                launchedTelephoneHandler(url) ||
                launchedEmailHandler(url) ||
                launchedPDFHandler(url) ||
                launchedInternalBrowserHandler(url) ||
                launchedHandler(url) ||
                launchedYouTubeUrl(url) ||
                launchedSapURI(url) ||
                launchedCallbackUri(url) ||
                // Handle links to other URI schemes.
                launchedMailToScheme(url) ||
                launchedSmsScheme(url) ||
                launchedTelScheme(url);

        return result;
    }

    // Handles mailto: links by parsing the raw string.
    private boolean launchedMailToScheme(String url) {
        // MailTo.parse separates the address, subject, cc and body of the mailto string into the
        // send intent's extras. If no context is available the method returns false. With no later
        // launcher matching, the web view then tries the mailto URL itself.
        if (url.startsWith("mailto:")) {
            MailTo mt = MailTo.parse(url);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
            intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            intent.putExtra(Intent.EXTRA_CC, mt.getCc());
            intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());

            Context context = getContext();
            if (null != context) {
                context.startActivity(intent);
                return true;
            }
        }

        return false;
    }

    private boolean launchedSmsScheme(String url) {
        if (url.startsWith("sms:")) {

            // ACTION_SENDTO with the sms: URI lets the messaging app read the recipient from the
            // URI.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

            Context context = getContext();
            if (null != context) {
                context.startActivity(intent);
                return true;
            }
        }

        return false;
    }

    private boolean launchedTelScheme(String url) {
        if (url.startsWith("tel:")) {

            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

            Context context = getContext();
            if (null != context) {
                context.startActivity(intent);
                return true;
            }
        }

        return false;
    }

    private boolean launchedHandler(String url) {
        Pattern pattern = Pattern.compile("lanmetra://([a-zA-Z 0-9]+)\\?link=([.[^&]]+)&?(.*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if (!matcher.matches()) {
            return false;
        }

        // Returning true without acting still keeps the custom URL out of the web view.
        if (!isActivityContextAlive()) {
            return true;
        }

        String handlerName = matcher.group(1);
        String link = matcher.group(2);
        String extrasString = matcher.group(3);
        HashMap<String, String> extras = getHashMapFromUrlParameters(extrasString);
        // Only the link is URL-decoded. The values in extras are passed on still encoded.
        NavigationItem navItem = createNavigationItem(handlerName, handlerName, URLDecoder.decode(link), extras);
        NavigationHandler.loadHandler(TAG, navItem.getNavigationHandler(), getActivity());
        return true;
    }

    private boolean launchedYouTubeUrl(String url) {
        // Matches any vnd.youtube: URL. The optional group is never read; the whole URL goes to
        // the system to resolve.
        String youTubeAppSchemeRegex = "vnd.youtube:([^\\?]+)?.*";

        Pattern pattern = Pattern.compile(youTubeAppSchemeRegex, Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(url);

        if (matcher.matches()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (isActivityContextAlive()) {
                getActivity().startActivity(intent);
            }
            return true;
        }

        return false;
    }

    private boolean launchedTelephoneHandler(String url) {
        // Only digits are accepted after number=. Any other text falls through to the later
        // launchers.
        Pattern pattern = Pattern.compile("subsplash://phone\\?number=[0-9]+", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if (!matcher.matches()) {
            return false;
        }

        if (isActivityContextAlive()) {
            String number = url.replace("lanmetra://phone?number=", "");
            AppUtil.dialNumber(getActivity(), number);
        }

        return true;
    }

    private boolean launchedInternalBrowserHandler(String url) {
        // The whole URL must match. Individual parameters are then read from the full URL by
        // separate regex helpers.
        Pattern pattern = Pattern.compile("lanmetra://internalBrowser\\?(.*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if (!matcher.matches()) {
            return false;
        }

        if (!isActivityContextAlive()) {
            return true;
        }

        // does the link tell us to close the browser?
        if (getCloseParameter(url)) {
            getActivity().finish();
            return true;
        }

        // otherwise, load a new page
        String link = getLinkParameter(url);
        // The parsed value also becomes the default for later links that omit hideNavBar.
        hideNavBar = getHideNavBarParameter(url);
        boolean showNavBar = !hideNavBar;
        // The theme and the bar are changed only when the requested state differs from the current
        // one, so repeated links with the same setting leave the bar alone.
        boolean currentShowNavBar = ((AppCompatActivity)getActivity()).getSupportActionBar().isShowing();
        if (showNavBar != currentShowNavBar) {
            if (showNavBar) {
                getThemeBuilderForTopBar().build();
                ((AppCompatActivity)getActivity()).getSupportActionBar().show();
            } else {
                // A hidden bar is themed black with white accents and no palette.
                getThemeBuilderForTopBar()
                        .setPalette(null)
                        .setPrimaryColor(Color.BLACK)
                        .setPrimaryAccentColor(Color.WHITE)
                        .build();
                ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
            }
        }
        // Each flag defaults to its current value when the link omits it, so settings carry across
        // a chain of internal-browser links.
        showBrowserBar = getShowBrowserBarParameter(url);
        clickOpensExternalBrowser = getClickOpensExternalBrowserParameter(url);
        isInterceptingBack = getIsInterceptingBackParameter(url);
        String title = getTitleParameter(url);
        // Applies the updated showBrowserBar to the bar's visibility.
        updateInternalBrowser(title);
        // The link opens through the handler system, not in this web view. With no link parameter,
        // getLinkParameter yields about:blank, and launchLink then opens nothing.
        launchLink(link);

        return true;
    }

    private void launchLink(String link) {
        String decodedLink = URLDecoder.decode(link);
        // Blank links and about:blank in any letter case are ignored.
        if (!NumberParser.isBlank(decodedLink) && !decodedLink.toLowerCase().equals(WEBVIEW_BLANK)) {
            // The choice follows clickOpensExternalBrowser, which has just been read from the same
            // internal-browser link.
            String handlerName = clickOpensExternalBrowser ? "externalBrowser" : "internalBrowser";
            NavigationItem navItem = createNavigationItem(handlerName, handlerName, decodedLink, null);
            if (isActivityContextAlive()) {
                NavigationHandler.loadHandler(TAG, navItem.getNavigationHandler(), getActivity());
            }
        }
    }

    /**
     * A subclass opts in by returning a class from getCallbackClass. This class returns null, so
     * here the launcher never matches.
     */
    private boolean launchedCallbackUri(String url) {

        Uri uri = Uri.parse(url);

        Class contentHandlerClass = getCallbackClass(uri);
        if (contentHandlerClass != null) {

            String path = uri.getLastPathSegment();
            // The last path segment carries the base64 JSON. A URL with no path is left to the
            // later launchers.
            if (NumberParser.isEmpty(path)) {
                return false;
            }

            BrowserHandler.CallbackContent foundCallbackContent = null;

            // base 64 decode and json parsing of the last path segment as callback data; if it fails, the callback gets null content
            try {
                // The decoded bytes become text in the platform default charset, which is UTF-8 on
                // Android.
                String uriString = new String(Base64.decode(path, Base64.NO_WRAP));
                foundCallbackContent = (BrowserHandler.CallbackContent)(new GsonBuilder().create().fromJson(uriString, contentHandlerClass));

            } catch (Exception ex) {
            }

            // The subclass decides whether the URL counts as handled; this class returns false.
            return handleCallbackWithContent(foundCallbackContent);
        }

        return false;
    }

    /**
     * Loads the fallback URL when the link is an intent:// link carrying S.browser_fallback_url.
     */
    private boolean launchedChromeIntent(String url) {
        String fallbackUrl = null;
        // Group 2 is the shortest text after S.browser_fallback_url= up to the next ";". It is
        // percent-decoded before loading.
        Pattern pattern = Pattern.compile("intent://(.+);S.browser_fallback_url=(.+?);(.*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);

        if (matcher.matches() && matcher.groupCount() >= 2) {
            fallbackUrl = URLDecoder.decode(matcher.group(2));
        }

        if (fallbackUrl != null && !fallbackUrl.equals(webView.getUrl())) {
            webView.loadUrl(fallbackUrl);
        }
        return fallbackUrl != null;
    }

    /**
     * Handles the case of sending an email with subject and body text built in.
     */
    private boolean launchedEmailHandler(String url) {
        // Parameters must come in the order subject, address, body, and the address needs an "@"
        // with a dot after it. Each part is URL-decoded before it goes into the send intent.
        Pattern emailPattern = Pattern.compile("subsplash://email\\?subject=(.+)&address=(.+@.+\\..+)&body=(.+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = emailPattern.matcher(url);
        if (matcher.matches()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{URLDecoder.decode(matcher.group(2))});
            intent.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(matcher.group(1)));
            intent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(matcher.group(3)));
            intent.setType("plain/text");
            String chooserTitle = getString(R.string.email_chooser);
            if (isActivityContextAlive()) {
                // The chooser lists every app that accepts the send intent.
                getActivity().startActivity(Intent.createChooser(intent, chooserTitle));
            }

            return true;
        }

        return false;
    }

    private boolean launchedMP3(String url) {
        // Case-sensitive substring test anywhere in the URL, including the query.
        if (url.contains(".mp3")) {
            launchUsingNativeIntent(url, "audio/mp3");
            return true;
        }
        return false;
    }

    private boolean launchedMP4(String url) {
        if (url.contains(".mp4")) {
            launchUsingNativeIntent(url, "video/mp4");
            return true;
        }
        return false;
    }

    private boolean launched3GP(String url) {
        if (url.contains(".3gp")) {
            launchUsingNativeIntent(url, "video/3gp");
            return true;
        }
        return false;
    }

    private boolean launchedPDFHandler(String url) {
        Uri uri = Uri.parse(url);
        // Returns true even without a live activity, so the web view never renders the PDF URL
        // itself.
        if (NavigationHandler.isPDF(uri)) {
            if (isActivityContextAlive()) {
                NavigationHandler.navigate("pdf", url, getActivity());
            }

            return true;
        }

        return false;
    }

    private boolean isLanmetraURI(String url) {
        // Case-insensitive, so an upper-case scheme counts as well.
        Pattern pattern = Pattern.compile("lanmetra://(.*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches()) {
            return true;
        }

        return false;
    }

    /**
     * Hands the URL to an app that handles the given MIME type. The intent is built only when an
     * activity is alive.
     */
    private void launchUsingNativeIntent(String url, String type) {
        if (!isActivityContextAlive()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), type);
        getActivity().startActivity(intent);
    }

    //region Handle SAP Page from link
    private boolean launchedSapURI(String url) {
        Uri uri = Uri.parse(url);
        // Internal-style browser items that have a content URI load inside this same fragment by
        // swapping the handler. Any other navigation handler is launched separately. Other action
        // items fall through to the next launchers.
        if (UriUtils.isSapUri(uri) || UriUtils.isSapLink(uri)) {
            ActionHandler actionItem = ActionHandler.createSapActionItem(uri);
            if (actionItem != null) {
                if (actionItem instanceof BrowserHandler) {
                    BrowserHandler browserItem = (BrowserHandler) actionItem;
                    if (browserItem.style == BrowserHandler.BrowserStyle.Internal && browserItem.contentUri != null) {
                        //Change the handler
                        handler = browserItem;
                        ((BrowserHandler) handler).setFragment(this);

                        //Reload the webview with the new link
                        getHandlerData();
                        // getHandlerData has just re-read originalUrl from the new handler.
                        // Clearing initialLoadComplete makes loadContent load that URL, unless the
                        // intent still carries inline content. Setting pageUrl keeps
                        // onReceivedError from discarding errors for the new page.
                        initialLoadComplete = false;
                        pageUrl = originalUrl;
                        loadContent();

                        return true;
                    }
                }
                if (actionItem instanceof NavigationHandler) {
                    if (isActivityContextAlive()) {
                        ((NavigationHandler) actionItem).navigate(getActivity());
                    }
                    return true;
                }
            }
        }

        return false;
    }
    //endregion

    protected void updateInternalBrowser() {
        updateInternalBrowser(null);
    }

    /**
     * Only bar visibility changes here. A layout without a bar is tolerated.
     */
    private void updateInternalBrowser(String title) {
        View browserBar = findViewById(R.id.browser_bar);
        if (browserBar != null) {
            browserBar.setVisibility(showBrowserBar ? View.VISIBLE : View.GONE);
        }
    }

    private boolean getShowBrowserBarParameter(String url) {
        // The leading ".+" requires at least one character before the name. Only 0 or 1 matches,
        // so a value such as "2" leaves the current setting in place.
        return getBooleanParameterValue(url, ".+showBrowserBar=([0-1])&*.*", showBrowserBar);
    }

    /**
     * Splits on "&" and then on "=". A key without "=" maps to an empty string, later duplicates
     * overwrite earlier ones, and anything after a second "=" in one item is dropped. For
     * "a=1&b&a=3" the map is {a=3, b=""}.
     */
    private HashMap<String, String> getHashMapFromUrlParameters(String urlParameters) {
        HashMap<String, String> ret = new HashMap<String, String>();

        if (!NumberParser.isBlank(urlParameters)) {
            String[] items = urlParameters.split("&");
            for (int idxItem=0; idxItem < items.length; ++idxItem) {
                String[] keyValue = items[idxItem].split("=");
                ret.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }

        return ret;
    }

    private boolean getBooleanParameterValue(String url, String regex, boolean defaultValue) {
        try {
            // The default goes in as "1" or "0", so a missing parameter comes back as
            // defaultValue. Because the callers' regexes only capture 0 or 1, the parse here
            // succeeds for them.
            String paramString = getParameterValue(url, regex, defaultValue ? "1" : "0");
            Integer value = new Integer(paramString);
            return value != 0;
        } catch (NumberFormatException ex) {
            Log.e(TAG, ex.toString());
        }

        return defaultValue;
    }

    protected String getParameterValue(String url, String regex, String defaultValue) {
        // The regex must match the whole URL, because matches() is used rather than find().
        // Parameter names match in any case, and the first group is returned.
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches() && matcher.groupCount() > 0) {
            return matcher.group(1);
        }

        return defaultValue;
    }

    private boolean getClickOpensExternalBrowserParameter(String url) {
        return getBooleanParameterValue(url, ".+clickOpensExternalBrowser=([0-1])&*.*", clickOpensExternalBrowser);
    }

    private boolean getCloseParameter(String url) {
        // Unlike the other flags, close never carries over: when it is absent, the result is
        // false.
        return getBooleanParameterValue(url, ".+close=([0-1])&*.*", false);
    }

    private boolean getHideNavBarParameter(String url) {
        return getBooleanParameterValue(url, ".+hideNavBar=([0-1])&*.*", hideNavBar);
    }

    private boolean getIsInterceptingBackParameter(String url) {
        return getBooleanParameterValue(url, ".+interceptBackButton=([0-1])&*.*", isInterceptingBack);
    }

    private String getTitleParameter(String url) {
        // URL-decoded; an absent title gives the empty string.
        return URLDecoder.decode(getParameterValue(url, ".+title=([.[^&]]+)&*.*", ""));
    }

    private String getLinkParameter(String url) {
        // Returned still encoded; launchLink decodes it.
        return getParameterValue(url, ".+link=([.[^&]]+)&*.*", WEBVIEW_BLANK);
    }


    protected void setupWebView() {
        // A non-null webView means setup has already run, so the web view is only configured once.
        if (webView == null) {
            // Remote debugging of web contents is enabled only in debuggable builds.
            if (0 != (TheChurchApp.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            webView = (WebView) contentRootView.findViewById(R.id.browser_webview);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setWebViewClient(createWebViewClient());
            // Both clients reach the fragment through weak references, so the web view does not
            // keep a destroyed fragment alive through its callbacks.
            final WeakReference<BrowserFragment> fragmentRef = new WeakReference<>(this);
            webView.setWebChromeClient(new WebChromeClient() {
                // Returns null once the fragment or its root view is gone, which turns both
                // custom-view callbacks into no-ops.
                private ConstraintLayout getViewHolder() {
                    BrowserFragment fragment = fragmentRef.get();
                    View rootView = fragment != null && fragment.contentRootView != null ? fragment.contentRootView : null;
                    return rootView != null ? (ConstraintLayout)rootView.findViewById(R.id.browser_fullscreen_view_holder) : null;
                }

                private void setFullscreenCallback(CustomViewCallback callback) {
                    BrowserFragment fragment = fragmentRef.get();
                    if (fragment != null) {
                        fragment.fullscreenCallback = callback;
                    }
                }

                // Adjusts the host only when it is a FullscreenFragmentActivity. Entering
                // fullscreen hides the system bars and pins the fragment container to the parent
                // top. Exiting shows the bars again and anchors the container below the toolbar
                // container.
                private void applyFullscreenState(boolean isExitingFullscreen) {
                    BrowserFragment fragment = fragmentRef.get();
                    View rootView = fragment != null && fragment.contentRootView != null ? fragment.contentRootView : null;
                    Context context = rootView != null ? rootView.getContext() : null;

                    if (context instanceof FullscreenFragmentActivity) {
                        FullscreenFragmentActivity activity = (FullscreenFragmentActivity)context;
                        activity.setSystemBarsVisible(isExitingFullscreen);
                        activity.updateNavigationIcon(isExitingFullscreen);

                        ConstraintLayout containerLayout = (ConstraintLayout)activity.findViewById(R.id.fragment_container_window_fitter);
                        ConstraintLayout.LayoutParams containerLayoutParams =
                                containerLayout != null && containerLayout.getLayoutParams() instanceof ConstraintLayout.LayoutParams
                                        ? (ConstraintLayout.LayoutParams)containerLayout.getLayoutParams()
                                        : null;

                        if (containerLayoutParams != null) {
                            // A view's top is constrained either to the toolbar or to the parent,
                            // never both, so each branch unsets the other constraint.
                            if (isExitingFullscreen) {
                                containerLayoutParams.topToBottom = R.id.toolbar_container;
                                containerLayoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
                            } else {
                                containerLayoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                                containerLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                            }

                            // The changed constraints take effect only once the params are set
                            // again.
                            containerLayout.setLayoutParams(containerLayoutParams);
                        }
                    }
                }

                @Override
                public void onHideCustomView() {
                    super.onHideCustomView();
                    ConstraintLayout holder = getViewHolder();
                    if (holder != null) {
                        // The holder is emptied before the system bars return. Clearing the
                        // callback then stops the back key from treating the page as fullscreen.
                        holder.removeAllViews();
                        applyFullscreenState(true);
                        setFullscreenCallback(null);
                    }
                }

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    super.onShowCustomView(view, callback);
                    ConstraintLayout holder = getViewHolder();
                    if (holder != null) {
                        // Any earlier custom view is dropped, so only one is shown at a time.
                        holder.removeAllViews();
                        applyFullscreenState(false);
                        // The fullscreen view keeps its own size and is centred by constraining it
                        // to all four parent edges.
                        ConstraintLayout.LayoutParams viewParams = new ConstraintLayout.LayoutParams(
                                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                ConstraintLayout.LayoutParams.WRAP_CONTENT);
                        viewParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                        viewParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                        viewParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                        viewParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                        holder.addView(view, viewParams);
                        // Stored so that onBackKeyPressed can dismiss the custom view.
                        setFullscreenCallback(callback);
                    }
                }
            });
            WebSettings webSettings = webView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDefaultTextEncodingName("utf-8");
            // JavaScript and DOM storage are enabled. A wide viewport with overview mode fits wide
            // pages to the screen width. Pinch zoom works while the on-screen zoom buttons stay
            // hidden.
            webSettings.setDomStorageEnabled(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSupportZoom(true);
            webSettings.setUseWideViewPort(true);
            webView.requestFocus(View.FOCUS_DOWN);
            // Created last, after JavaScript is enabled. The listener comes from the subclass hook
            // and is null in this class.
            jsManagerCompat = new WebViewScriptBridge(getWebView(), this.getJSManagerCompatDelegate());
        }
    }

    protected WebViewScriptBridge.Listener getJSManagerCompatDelegate() {
        return null;
    }

    private WebViewClient createWebViewClient() {
        final WeakReference<BrowserFragment> fragmentRef = new WeakReference<>(this);

        // Each callback forwards to the fragment and does nothing once the fragment is gone.
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                BrowserFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return;
                }

                fragment.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                BrowserFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return;
                }

                fragment.onPageStarted(view, pageUrl);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                BrowserFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return;
                }

                // This older error callback has no response headers, so null is passed in their
                // place.
                fragment.onReceivedError(view, errorCode, description, null, failingUrl);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                BrowserFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return;
                }

                fragment.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                BrowserFragment fragment = fragmentRef.get();
                if (fragment == null) {
                    return;
                }

                // HTTP status errors take the same path as network errors but pass their headers,
                // so auth handling can read Content-Length.
                fragment.onReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), errorResponse.getResponseHeaders(), request.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Refuse pages with SSL certificate errors
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                BrowserFragment fragment = fragmentRef.get();
                // Without a live fragment, returning false lets the web view load the URL itself.
                return fragment != null && fragment.shouldOverrideUrlLoading(view, url);
            }
        };
    }

    /**
     * Empty hook; subclasses override it to answer HTTP auth challenges.
     */
    protected void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

    }

    protected void onPageStarted(final WebView view, String url) {
        // Only a real change of URL resets the auth-refresh flag; reloading the same URL leaves it
        // as it was.
        if (!FormatUtil.equalsNullSafe(pageUrl, url)) {
            pageUrl = url;
            if (handler != null) {
                handler.hasAttemptedAuthRefresh = false;
            }
        }
    }

    protected void onPageFinished(final WebView view, String url) {
        Log.i(TAG, "onPageFinished()");

        // The page's own title is used only when the intent gave no title and suppressWebViewTitle
        // is off. Titles equal to about:blank, or that parse to a URI whose host contains the
        // app's scheme name, are skipped.
        if (NumberParser.isEmpty(currentPageTitle()) && !suppressWebViewTitle) {
            String title = view.getTitle();
            Uri dummyUri = StringUtils.parseUri(TAG, title);
            if (!FormatUtil.equalsNullSafe(title, WEBVIEW_BLANK) && (dummyUri == null || dummyUri.getHost() == null || !dummyUri.getHost().contains("lanmetra"))) {
                setTitle(title);
            }
        }

        // Does nothing while an error is active.
        showContent();

        refreshToolbar();
        view.requestFocus(View.FOCUS_DOWN);
        // After this, showLoading shows the overlay only while an error is active, and loadContent
        // stops reloading originalUrl unless an error or auth retry is pending.
        initialLoadComplete = true;
    }

    @Override
    public int getSupportedOrientations() {
        // On Android 9 and later, rotation respects the user's rotation lock; older versions
        // follow the sensor.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? ActivityInfo.SCREEN_ORIENTATION_USER
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    /**
     * Applies the intent-supplied title, if there is one, before the page loads; the page title
     * may replace it later.
     */
    public void updatePageTitle() {
        String title = currentPageTitle();
        if (NumberParser.hasText(title)) {
            setTitle(title);
        }
    }

    @Override
    public void initializeContent() {
        // Order matters here. getHandlerData fills originalUrl, pageContent and showBrowserBar.
        // setupModifiers can then switch flags on. The listeners need the web view built in
        // onCreateView. loadContent runs last, once every flag is settled.
        super.initializeContent();
        getHandlerData();
        setupModifiers();
        updatePageTitle();
        setupListeners();
        updateInternalBrowser();
        loadContent();
    }

    private void getHandlerData() {
        // Clears originalUrl and recomputes it from the handler's content URI, normalizing it when
        // UrlUtils asks for that. The title and inline content come from the activity intent.
        // showBrowserBar is recomputed outright, not or-ed with its old value.
        originalUrl = null;
        BrowserHandler browserItem = (BrowserHandler) handler;
        if (handler != null && browserItem.getContentUri() != null) {
            originalUrl = browserItem.getContentUri().toString();
        }

        if (originalUrl == null) {
            // Without a URL the error view is shown, and originalUrl stays null.
            showError();
            return;
        }

        if (!isActivityContextAlive()) {
            return;
        }

        if (UrlUtils.needsNormalizing(originalUrl)) {
            originalUrl = UrlUtils.normalize(originalUrl).toString();
        }
        Log.d(TAG, "Original URL: " + originalUrl);

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            pageTitle = extras.getString("title");
            pageContent = extras.getString("content");
        }

        // The bar is on when the handler name contains "showBrowserBar" or the handler's
        // showBrowserControls is set.
        showBrowserBar =
                (handler != null && handler.getHandlerName() != null &&
                        handler.getHandlerName().contains(SHOW_BROWSER_BAR)) ||
                        browserItem.showBrowserControls;
    }

    @Override
    public void showContent() {
        // Keeps the error view in place after setErrorActive until loadContent clears the flag.
        if (!isErrorActive) {
            super.showContent();
        }
    }

    @Override
    public void showLoading() {
        // The loading overlay shows only before the first page finishes or while retrying after an
        // error, so in-page navigation does not flash it.
        if (!initialLoadComplete || isErrorActive) {
            super.showLoading();
        }
    }

    private void setErrorActive(ActionHandler.FailureReason reason) {
        // Clearing history means a later back press finds nothing to go back to, and the fragment
        // closes.
        isErrorActive = true;
        webView.clearHistory();
        if (handler != null) {
            handler.loadDataFailed(reason);
        }
    }

    private void loadContent() {
        // Inline content wins over the URL. Otherwise originalUrl loads only on the first load,
        // after an error, after a queued auth reload, or when the web view has no URL. If none of
        // these holds, the current page is kept.
        if (NumberParser.hasText(pageContent)) {
            // getBytes uses the platform default charset, UTF-8 on Android, which matches the
            // charset declared in the data URL.
            String data = String.format("data:text/html;charset=utf-8;base64,%s", Base64.encodeToString(pageContent.getBytes(), Base64.DEFAULT));
            webView.loadUrl(data);
            showContent();
        } else if (!initialLoadComplete || isErrorActive || needsReloadForAuth || webView.getUrl() == null) {
            // Both flags are reset before loading, so errors during this load are judged afresh.
            isErrorActive = false;
            needsReloadForAuth = false;
            Log.i(TAG, "Loading url in webView: " + originalUrl);

            // Use any HTTP headers that the caller provided
            ActionHandler ah = this.handler;
            // Headers come from the handler's connection options. With no handler, the URL loads
            // without extra headers.
            Map<String, String> headers = ah != null ? UriUtils.getHeaders(ah.getHttpURLConnectionOptions()) : null;

            webView.loadUrl(originalUrl, headers);
        }
    }

    /**
     * Auth errors, as classified by UriUtils, queue a reload and let the handler decide whether it
     * will retry. While the handler is validating auth, any other error also just queues a reload.
     * Host-lookup failures show the error screen. Any other error only produces a toast and leaves
     * the page as it is.
     */
    private void onReceivedError(final WebView view, final int errorCode, final String description, final Map<String, String> responseHeaders, final String failingUrl) {
        if (handler == null) {
            return;
        }

        // This can be called more than once per load; ignore errors for URLs other than the current page
        if (pageUrl != null && !FormatUtil.equalsNullSafe(pageUrl, failingUrl)) {
            return;
        }

        if (UriUtils.isAuthErrorCode(errorCode)) {
            needsReloadForAuth = true;

            boolean willRetry = handler.handleAuthErrorResponse(responseHeaders);
            // A body whose Content-Length is at most MIN_RESPONSE_CONTENT_LENGTH counts as hidden.
            // In that case the error screen is shown even when willRetry is true.
            boolean isErrorResponseHidden = StringUtils.parseInt(TAG, FormatUtil.getValueIgnoreCase("Content-Length", responseHeaders)) <= ActionHandler.MIN_RESPONSE_CONTENT_LENGTH;
            if (!isErrorResponseHidden && willRetry) {
                // leave it loading and ignore this error, we will let it reload
            } else {
                setErrorActive(ActionHandler.FailureReason.AUTH_FAILED);
            }
        } else if (handler.isValidatingAuth) {
            needsReloadForAuth = true;
        } else if (isActivityContextAlive()) {
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                setErrorActive(ActionHandler.FailureReason.NONE);
            } else {
                Log.e(TAG, String.format(Locale.US, "Loading page: %s failed with error code: %d. %s", failingUrl, errorCode, description));
                // Joins the localized apology with the web view's error description.
                String errorMsg = getActivity().getString(R.string.error_sorry) + " " + description;
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * viewPort survives across calls, so theming and setupWebView run only on the first creation;
     * later calls return the same hierarchy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        // make sure not to re-inflate the view layout if it already exists.
        if (viewPort == null) {
            super.onCreateView(inflater, container, savedInstanceState);

            // Colours come from the bottom-bar theme with no palette key. When that yields
            // nothing, the light theme palette is used.
            ColorPalette palette = getThemeBuilderForBottomBar().setPaletteKey(null).build();
            if (palette == null) {
                palette = DisplayOptions.getLightThemePalette();
            }

            int backgroundColor = palette.getPrimaryColor();
            int accentColor = palette.getPrimaryAccentColor();
            int dividerColor = palette.getBlockColor();

            // The background, the browser bar and the activity's fragment container share the
            // primary colour. The divider uses the block colour, and the four bar icons are tinted
            // with the accent colour.
            setBackgroundColor(backgroundColor);

            // Set some colors
            View contentView = getActivity().findViewById(R.id.fragment_container);
            if (contentView != null) {
                contentView.setBackgroundColor(backgroundColor);
            }

            View browserBar = contentRootView.findViewById(R.id.browser_bar);
            if (browserBar != null) {
                browserBar.setBackgroundColor(backgroundColor);
            }

            View browserBarDivider = contentRootView.findViewById(R.id.browser_bar_top_divider);
            if (browserBarDivider != null) {
                browserBarDivider.setBackgroundColor(dividerColor);
            }

            ViewUtils.setTint(contentRootView.findViewById(R.id.browser_forward), accentColor);
            ViewUtils.setTint(contentRootView.findViewById(R.id.browser_back), accentColor);
            ViewUtils.setTint(contentRootView.findViewById(R.id.browser_refresh), accentColor);
            ViewUtils.setTint(contentRootView.findViewById(R.id.browser_actions), accentColor);

            // Runs after inflation because setupWebView looks the web view up in contentRootView.
            setupWebView();
        }

        return viewPort;
    }

    /**
     * Subclass hook that receives the decoded callback content, or null if decoding failed.
     * Returning true stops the web view from loading the callback URL.
     */
    protected boolean handleCallbackWithContent(BrowserHandler.CallbackContent content) {
        return false;
    }

    /**
     * Subclasses return the CallbackContent subtype to parse a URI into, or null when the URI is
     * not a callback. This class always returns null.
     */
    protected Class getCallbackClass(Uri uri) {
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) {
            // Pauses the web view's processing while the fragment is not in front.
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // Fires a pageshow event in the current page on every resume, so page scripts
            // listening for it can react to the return.
            webView.loadUrl("javascript:dispatchEvent(new Event('pageshow'));");
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.browser;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners and the script bridge are released and the web view reference is dropped.
        removeListeners();
        if (jsManagerCompat != null) {
            jsManagerCompat.release();
        }
        jsManagerCompat = null;

        webView = null;
    }

    /**
     * Undoes setupListeners: detaches the gesture manager and clears the four bar click listeners,
     * whose anonymous classes hold the fragment.
     */
    private void removeListeners() {
        if (gestureManager != null) {
            gestureManager.detach();
        }
        gestureManager = null;

        View browserBar = findViewById(R.id.browser_bar);
        if (browserBar == null) {
            return;
        }

        ImageButton back = browserBar.findViewById(R.id.browser_back);
        ImageButton forward = browserBar.findViewById(R.id.browser_forward);
        ImageButton refresh = browserBar.findViewById(R.id.browser_refresh);
        ImageButton actions = browserBar.findViewById(R.id.browser_actions);

        if (back != null) {
            back.setOnClickListener(null);
        }
        if (forward != null) {
            forward.setOnClickListener(null);
        }
        if (refresh != null) {
            refresh.setOnClickListener(null);
        }
        if (actions != null) {
            actions.setOnClickListener(null);
        }
    }



    /**
     * Reads the space-separated "modifier" intent extra, ignoring case. The words hidenavbar and
     * showbrowserbar can only switch their flags on, and unknown words are ignored. For
     * "ShowBrowserBar extra", the bar becomes visible and "extra" has no effect.
     */
    private void setupModifiers() {
        if (!isActivityContextAlive()) {
            return;
        }

        String modifier = getActivity().getIntent().getStringExtra("modifier");
        if (modifier == null || modifier.equals("")) {
            return;
        }
        // Splitting on runs of whitespace avoids empty tokens between words. Leading whitespace
        // still yields an empty first token, which matches nothing.
        String[] mods = modifier.split("\\s+");
        for (int i = 0; i < mods.length; i++) {
            String mod = mods[i];
            mod = mod.toLowerCase();
            if (mod.equals("hidenavbar")) {
                hideNavBar = true;
            } else if (mod.equals("showbrowserbar")) {
                showBrowserBar = true;
            }
        }
        // Applies a changed showBrowserBar at once; initializeContent calls updateInternalBrowser
        // again afterwards.
        updateInternalBrowser();
    }



}
