/*
 * Turns handler names and feed URIs into NavigationHandler subclasses and launches each one as an
 * Activity intent that carries the handler itself as a Parcelable. The names and URIs come from
 * JSON rows, intents, deep links and parcels. The static CreateHandler methods pick the subclass,
 * and the static navigate methods pass the result to the instance navigate(), which builds the
 * intent with getIntent() and either starts it or shows a toast. Deep-link payloads go through
 * getSapHandlersFromUri or getSapHandlersFromBase64String, and queueSapHandler then waits on the
 * main thread for a non-splash Activity before dispatching. Extras, modifier and feed URI travel
 * into the intent, while the loading callbacks report progress, content and errors to the
 * handler's fragment when there is one.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthBrowserHandler;
import com.lanmetra.thechurchapp.auth.AuthLoginHandler;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.dataObjects.BackNavigation;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.appDetail.AppDetailHandler;
import com.lanmetra.thechurchapp.handlers.bible.BibleHandler;
import com.lanmetra.thechurchapp.handlers.blockPage.BlockPageHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.ExternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.continuePlaying.ContinuePlayingHandler;
import com.lanmetra.thechurchapp.handlers.debug.DebugHandler;
import com.lanmetra.thechurchapp.handlers.detail.MediaDetailHandler;
import com.lanmetra.thechurchapp.handlers.dynamicMedia.DynamicMediaHandler;
import com.lanmetra.thechurchapp.handlers.eventDetail.EventDetailHandler;
import com.lanmetra.thechurchapp.handlers.feedback.FeedbackHandler;
import com.lanmetra.thechurchapp.handlers.giving.GivingHandler;
import com.lanmetra.thechurchapp.handlers.groups.GroupsHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxDetailHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxHandler;
import com.lanmetra.thechurchapp.handlers.internal.auth.AuthDebugHandler;
import com.lanmetra.thechurchapp.handlers.liveChat.LiveChatHandler;
import com.lanmetra.thechurchapp.handlers.location.LocationsHandler;
import com.lanmetra.thechurchapp.handlers.mediaList.MediaListHandler;
import com.lanmetra.thechurchapp.handlers.more.MoreHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteHandler;
import com.lanmetra.thechurchapp.handlers.notes.NoteListHandler;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.reader.ReaderHandler;
import com.lanmetra.thechurchapp.handlers.rss.RssHandler;
import com.lanmetra.thechurchapp.handlers.schedule.ScheduleHandler;
import com.lanmetra.thechurchapp.handlers.search.SearchHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.sharing.ShareHandler;
import com.lanmetra.thechurchapp.handlers.subtabs.SubtabsHandler;
import com.lanmetra.thechurchapp.handlers.system.EmailHandler;
import com.lanmetra.thechurchapp.handlers.system.PhoneHandler;
import com.lanmetra.thechurchapp.handlers.table.CarouselTableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.test.TestHandler;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.thechurchapp.media.MediaDownloadsHandler;
import com.lanmetra.thechurchapp.s_BCR84X.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UrlUtils;
import com.lanmetra.util.UriUtils;
import com.lanmetra.widgets.showcase.PromptHandler;
import com.lanmetra.util.http.KeyValuePair;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for handlers that open a screen; subclasses override getTargetActivityClass, getFragment
 * and the action-item hooks, and must keep the parcel order shared by writeToParcel and
 * readFromParcel.
 */
public class NavigationHandler extends ActionHandler implements Parcelable {
    private static final String TAG = "NavigationHandler";
    /**
     * Intent extra under which getIntent stores this handler as a Parcelable.
     */
    public static final String KEY_HANDLER_PARCEL = "keyHandlerParcel";
    /**
     * getIntent copies this key and the chat key below from the launching Activity's intent into
     * the new handler's extras, so the association follows each screen opened from one that has
     * it.
     */
    public static final String KEY_INTENT_ASSOCIATED_APPKEY = "associated_appkey";
    public static final String KEY_INTENT_ASSOCIATED_CHAT = "associated_chat";
    /**
     * setExtraWithSuppressActionBar stores this key with the root app key as its value.
     */
    public static final String KEY_INTENT_SUPPRESS_ACTIONBAR = "suppress_actionbar";
    /**
     * Unlike the association keys, getIntent puts this flag straight on the new intent instead of
     * into extras, so it reaches the next screen without being stored on the handler.
     */
    public static final String KEY_INTENT_SUPPRESS_CUSTOM_BACK_NAVIGATION = "suppress_custom_back_navigation";

    /**
     * Carried across by copy() and cleared by reuse().
     */
    private Context context;

    @Expose
    public boolean hasMedia = false;

    @Expose
    public Header header;

    @Expose
    public PresentationStyle presentationStyle = PresentationStyle.DEFAULT;

    /**
     * Set through the overridable getDefaultTopBarStyle during construction, before subclass field
     * initializers run, so an override must not depend on its own fields.
     */
    @Expose
    public TopBarStyle topBarStyle = getDefaultTopBarStyle();

    /**
     * NONE unless set; writeToParcel also writes NONE when this is null.
     */
    @Expose
    public TopBarStyle customTopBarStyle = TopBarStyle.NONE;

    @Expose
    public BackNavigation backNavigation;

    @Expose
    public String theme = null;

    /**
     * getIntent passes this to the intent as the "modifier" extra.
     */
    private String modifier;

    /**
     * Undefined after construction; checkFeedUri can switch it to PDF, and forceExternal can
     * switch it from InternalBrowser to ExternalBrowser.
     */
    protected ActionType type = ActionType.Undefined;

    /**
     * String extras copied into every intent built by getIntent; setExtra keeps blank keys and
     * blank values out of this map.
     */
    protected HashMap<String, String> extras = new HashMap<>();

    protected URL shortUrl;

    /**
     * Mirrors the name given to setHandlerName, and is what toString returns.
     */
    private String originalHandler;

    protected NavigationHandler() {
    }


    /**
     * Reads the handler name and URI first so that CreateHandler picks the same subclass, then
     * lets that instance read the rest. The parcel must therefore start with those two strings,
     * followed by what readFromParcel consumes. A null URI string gives a handler with no feed
     * URI.
     */
    public static NavigationHandler createParceledHandler(Parcel source) {
        String handlerName = source.readString();
        String uri = source.readString();

        NavigationHandler ret = CreateHandler(handlerName, uri != null ? Uri.parse(uri) : null);
        ret.readFromParcel(source);

        return ret;
    }

    /**
     * A row navigates only if its handler is a NavigationHandler; any other handler type becomes
     * null and produces the error_handler_content toast.
     */
    public static void navigate(TableRow feedItemView, Context context) {
        NavigationHandler navigationHandler = null;
        if (feedItemView.getHandler() instanceof NavigationHandler) {
            navigationHandler = (NavigationHandler) feedItemView.getHandler();
        }

        navigate(navigationHandler, context);
    }

    /**
     * A handler name that no branch of CreateHandler matches also gives null and the same toast.
     */
    public static void navigate(String handlerClass, String feedUri, Context context) {
        NavigationHandler handler = CreateHandler(handlerClass, feedUri);
        navigate(handler, context);
    }

    public static void navigate(String handlerClass, URL url, Context context) {
        NavigationHandler handler = CreateHandler(handlerClass, url);
        navigate(handler, context);
    }

    /**
     * Uses error_handler_content and no extra intent flags, while the two-argument
     * navigateOrShowError falls back to error_content_is_unavailable.
     */
    public static void navigate(NavigationHandler handler, Context context) {
        navigateOrShowError(handler, context, R.string.error_handler_content, 0);
    }

    public static void navigateOrShowError(NavigationHandler handler, Context context) {
        navigateOrShowError(handler,context, R.string.error_content_is_unavailable, 0);
    }

    /**
     * A null handler only shows the toast; a non-null one passes the message on, so navigate can
     * show it when no Activity resolves the intent.
     */
    public static void navigateOrShowError(NavigationHandler handler, Context context, int msgResId, int flags) {
        if (handler != null) {
            handler.navigate(context, msgResId, flags);
        } else {
            AppUtil.showToast(context, context.getString(msgResId));
        }
    }

    /**
     * Navigates only when the handler has both a name and a feed URI; otherwise it returns
     * silently, with no toast.
     */
    public static void loadHandler(String handlerClass, NavigationHandler handler, Context context) {
        if (handler != null) {
            if (handler.getHandlerName() != null && handler.getFeedUri() != null) {
                navigateOrShowError(handler, context);
            }
        }
    }

    /**
     * A row whose handler is exactly "list" is built from the whole row by TableHandler; every
     * other row is built from its "handler" and "url" fields, with "contentUrl" used only for the
     * PDF case below.
     */
    public static NavigationHandler CreateHandler(JsonObject rowElement) {
        NavigationHandler handler = null;

        String handlerName = StringUtils.getString(rowElement, "handler");

        if ("list".equals(handlerName)) {
            handler = TableHandler.CreateHandler(rowElement);
        } else {
            String feedUrl = StringUtils.getString(rowElement, "url");
            String contentUrl = StringUtils.getString(rowElement, "contentUrl");

            // a browser item whose content URL is a PDF is opened as a PDF
            if (contentUrl != null && NavigationHandler.isPDF(Uri.parse(contentUrl))
                    && handlerName != null && handlerName.toLowerCase().contains("browser")) {
                // For example, a row with handler "internalBrowser" and a contentUrl with a pdf
                // extension ends up as a PDFHandler that is fed contentUrl instead of url.
                feedUrl = contentUrl;
                handlerName = "pdf";
            }

            handler = NavigationHandler.CreateHandler(handlerName, feedUrl);
        }

        return handler;
    }

    public static NavigationHandler CreateHandler(String handlerClass, String feedUri) {
        Uri uri = feedUri == null ? null : Uri.parse(feedUri);
        return CreateHandler(handlerClass, uri);
    }

    /**
     * toExternalForm gives the full URL text, so Uri.parse sees the same string the URL was built
     * from.
     */
    public static NavigationHandler CreateHandler(String handlerClass, URL url) {
        Uri uri = url == null ? null : Uri.parse(url.toExternalForm());
        return CreateHandler(handlerClass, uri);
    }

    /**
     * Picks the subclass by a case-sensitive substring match on the handler name, and the first
     * match wins, so a specific name must be tested before any name it contains. "appDetail"
     * reaches AppDetailHandler before the "detail" test, "internalBrowser" and "externalBrowser"
     * come before "browser", "inboxDetail" before "inbox", and "notes" before "note". A null name,
     * or one that matches nothing, returns null.
     */
    public static NavigationHandler CreateHandler(String handlerClass, Uri feedUri) {
        if (handlerClass == null) {
            return null;
        }

        NavigationHandler ret = null;

        // A feed URI with a pdf extension overrides the name: a handler named "browser" with a URI
        // ending in .pdf still becomes a PDFHandler.
        if (handlerClass.contains("pdf") || isPDF(feedUri)) {
            ret = new PDFHandler();
        } else if (handlerClass.contains("playlist")) {
            ret = new PlaylistHandler(ActionType.PlayAudio);
        } else if (handlerClass.contains("audio")) {
            ret = new PlaylistHandler(ActionType.PlayAudio);
        } else if (handlerClass.contains("video")) {
            ret = new PlaylistHandler(ActionType.PlayVideo);
        } else if (handlerClass.contains("rtsp")) {
            ret = new PlaylistHandler(ActionType.PlayVideo);
        } else if (handlerClass.contains("mediaDownloads")) {
            ret = new MediaDownloadsHandler();
        } else if (handlerClass.contains("subtabs")) {
            ret = new SubtabsHandler();
        } else if (handlerClass.contains("grid")) {
            ret = new TableHandler(DisplayOptions.Style.Grid);
        } else if (handlerClass.contains("grouped")) {
            ret = new TableHandler();
        } else if (handlerClass.contains("plain")) {
            ret = new TableHandler();
        } else if (handlerClass.contains("carousel")) {
            ret = new CarouselTableHandler();
        } else if (handlerClass.contains("reader")) {
            ret = new ReaderHandler();
        } else if (handlerClass.contains("table")) {
            ret = new TableHandler();
        } else if (handlerClass.contains("list")) {
            ret = new TableHandler();
        } else if (handlerClass.contains("authBrowser")) {
            ret = new AuthBrowserHandler();
        } else if (handlerClass.contains("authLogin")) {
            ret = new AuthLoginHandler();
        } else if (handlerClass.contains("appDetail")) {
            ret = new AppDetailHandler();
        } else if (handlerClass.contains("blockPage")) {
            ret = new BlockPageHandler();
        } else if (handlerClass.contains("detail")) {
            ret = new MediaDetailHandler();
        } else if (handlerClass.contains("eventDetail")) {
            ret = new EventDetailHandler();
        } else if (handlerClass.contains("mediaDetail")) {
            ret = new MediaDetailHandler();
        } else if (handlerClass.contains("internalBrowser")) {
            ret = new InternalBrowserHandler();
        } else if (handlerClass.contains("externalBrowser")) {
            ret = new ExternalBrowserHandler();
        } else if (handlerClass.contains("browser")) {
            ret = new BrowserHandler();
        } else if (handlerClass.contains("rss")) {
            ret = new RssHandler();
        } else if (handlerClass.contains("atom")) {
            ret = new RssHandler();
        } else if (handlerClass.contains("locations")) {
            ret = new LocationsHandler();
        } else if (handlerClass.contains("more")) {
            ret = new MoreHandler();
        } else if (handlerClass.contains("email")) {
            ret = new EmailHandler();
        } else if (handlerClass.contains("phone")) {
            ret = new PhoneHandler();
        } else if (handlerClass.contains("defaultShare")) {
            ret = new ShareHandler(ShareHandler.ShareStyle.DEFAULT_SHARE);
        } else if (handlerClass.contains("htmlShare")) {
            ret = new ShareHandler(ShareHandler.ShareStyle.HTML_SHARE);
        } else if (handlerClass.equalsIgnoreCase("app")) {
            ret = new AppHandler();
        } else if (handlerClass.contains("home")) {
            ret = new ApplicationStructure();
        } else if (handlerClass.contains("inboxDetail")) {
            ret = new InboxDetailHandler();
        } else if (handlerClass.contains("inbox")) {
            ret = new InboxHandler();
        } else if (handlerClass.contains("notes")) {
            ret = new NoteListHandler();
        } else if (handlerClass.contains("note")) {
            ret = new NoteHandler();
        } else if (handlerClass.contains("notification")) {
            ret = new NotificationHandler();
        } else if (handlerClass.contains("settings")) {
            ret = new SettingsHandler();
        } else if (handlerClass.contains("appUser")) {
            ret = new AppUserHandler();
        } else if (handlerClass.contains("feedback")) {
            ret = new FeedbackHandler();
        } else if (handlerClass.contains("prompt")) {
            ret = new PromptHandler();
        } else if (handlerClass.contains("chat")) {
            ret = new ChatHandler();
        } else if (handlerClass.contains("bible")) {
            ret = new BibleHandler();
        } else if (handlerClass.contains("volunteerRequests")) {
            ret = new ScheduleHandler();
        } else if (handlerClass.contains("schedule")) {
            ret = new ScheduleHandler();
        } else if (handlerClass.contains("search")) {
            ret = new SearchHandler();
        } else if (handlerClass.contains("liveChat")) {
            ret = new LiveChatHandler();
        } else if (handlerClass.contains("continuePlaying")) {
            ret = new ContinuePlayingHandler();
        } else if (handlerClass.contains("mediaList")) {
            ret = new MediaListHandler();
        } else if (handlerClass.contains("dynamicMedia")) {
            ret = new DynamicMediaHandler();
        } else if (handlerClass.contains("groups")) {
            ret = new GroupsHandler();
        } else if (handlerClass.contains("giving")) {
            ret = new GivingHandler();
        } else if (handlerClass.contains("nohandler")) {
            ret = new NavigationHandler();
        } else if (handlerClass.contains("debug")) {
            ret = new DebugHandler();
        } else if (handlerClass.contains("test")) {
            ret = new TestHandler();
        }

        // Here the feed URI is assigned directly instead of through setFeedUri, so checkFeedUri
        // does not run and type is not switched to PDF; setHandlerName also records
        // originalHandler.
        if (ret != null) {
            ret.setHandlerName(handlerClass);
            if (feedUri != null) {
                ret.feedUri = feedUri;
            }
        }

        return ret;

	}

	/**
	 * Compares the extension that UriUtils reports against exactly "pdf".
	 */
	public static boolean isPDF(Uri feedUri) {
		String handlerName = UriUtils.getFileExtension(feedUri);
        return handlerName != null && handlerName.equals("pdf");
    }

    /**
     * A splash screen drops the handler. A MainActivity navigates in place, or parks the handler
     * in TheChurchApp.handlers while its content is not ready. Any other Activity starts the
     * handler's own intent, with a toast if it cannot resolve.
     */
    private static void dispatchSapNavHandler(Activity activity, NavigationHandler navHandler) {
        if (activity instanceof SplashActivity) {
            return;
        } else if (activity instanceof MainActivity) {
            if (((MainActivity) activity).getContentReady()) {
                ((MainActivity) activity).navigateToHandler(navHandler);
            } else {
                TheChurchApp.handlers.add(navHandler);
            }
        } else if (!(activity instanceof SplashActivity)) {
            // error: content is unavailable
            NavigationHandler.navigateOrShowError(navHandler, activity, R.string.error_content_is_unavailable, 0);
        }
    }

    /**
     * Only NavigationHandlers are dispatched; anything else returns silently. The work is posted
     * to the main looper because it touches Activities and registers lifecycle callbacks.
     */
    public static void queueSapHandler(ActionHandler actionHandler) {
        if (!(actionHandler instanceof NavigationHandler)) {
            return;
        }

        final NavigationHandler navHandler = ((NavigationHandler) actionHandler);
        if (navHandler == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = TheChurchApp.getCurrentActivity();
                if (activity != null && !(activity instanceof SplashActivity)) {
                    dispatchSapNavHandler(activity, navHandler);
                } else {
                    // wait for the first non-splash activity to resume
                    TheChurchApp.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivityCreated(Activity activity, Bundle bundle) {

                        }

                        @Override
                        public void onActivityDestroyed(Activity activity) {

                        }

                        @Override
                        public void onActivityPaused(Activity activity) {

                        }

                        @Override
                        public void onActivityResumed(Activity activity) {
                            // The listener unregisters itself before dispatching, so it fires
                            // once, for the first resumed Activity that is not a splash screen.
                            if (!(activity instanceof SplashActivity)) {
                                TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(this);
                                dispatchSapNavHandler(activity, navHandler);
                            }
                        }

                        @Override
                        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                        }

                        @Override
                        public void onActivityStarted(Activity activity) {

                        }

                        @Override
                        public void onActivityStopped(Activity activity) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Queues the handlers in list order; a null list does nothing, and non-navigation entries are
     * skipped by queueSapHandler.
     */
    public static void queueSapHandlers(List<ActionHandler> actionHandlers) {
        if (actionHandlers == null) {
            return;
        }

        for (ActionHandler actionHandler : actionHandlers) {
            queueSapHandler(actionHandler);
        }
    }

    /**
     * Reads a JSON string from the "actions" extra. A missing extra gives null, parse exceptions
     * are swallowed into null, and any handler that is not a NavigationHandler is dropped. The
     * result is tagged with the root app's key, which getIntent then places on the screen it
     * opens.
     */
    public static ActionHandler getSapHandlerFromIntent(Intent intent) {
        if (!intent.hasExtra("actions")) {
            return null;
        }

        NavigationHandler navigationHandler = null;

        String handlerJson = intent.getStringExtra("actions");
        ActionHandler actionHandler;
        try {
            actionHandler = ActionHandler.CreateHandler(handlerJson);
            Log.d(TAG, "ActionHandler is "+((actionHandler == null) ? "NULL" : "NOT NULL"));
        } catch(Exception e){
            actionHandler = null;
        }

        if (actionHandler instanceof NavigationHandler)
            navigationHandler = (NavigationHandler)actionHandler;

        if (navigationHandler != null) {
            navigationHandler.setExtraWithRootAppAssociation();
        }

        return navigationHandler;
    }

    /**
     * Accepts only URIs with one of the two fixed schemes, host "sap" and at least one path
     * segment. The first segment is treated as the URL-safe Base64 payload and any later segments
     * are ignored: a path of PAYLOAD/extra decodes PAYLOAD only, while a different host returns
     * null.
     */
    public static List<ActionHandler> getSapHandlersFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }

        String scheme = uri.getScheme();
        if (!("sapbcr84x".equals(scheme) || "lanmetra".equals(scheme))) {
            return null;
        }

        String host = uri.getHost();
        if (!"sap".equals(host) || uri.getPathSegments() == null || uri.getPathSegments().size() <= 0) {
            return null;
        }

        String base64EncodedActionHandlers = uri.getPathSegments().get(0);

        List<ActionHandler> actionHandlers = getSapHandlersFromBase64String(base64EncodedActionHandlers);

        return actionHandlers;
    }

    /**
     * Returns null when the input is empty, when decoding fails, or when decoding produces empty
     * text; past that point it always returns a list, possibly empty. The same decoded JSON goes
     * to three parsers in turn: one for global HTTP headers, one for custom auth tokens, and one
     * for the navigation handler.
     */
    public static List<ActionHandler> getSapHandlersFromBase64String(String base64EncodedActionHandlers) {
        if (!StringUtils.isNotEmpty(base64EncodedActionHandlers)) {
            return null;
        }

        String handlerJson = null;
        try {
            // URL_SAFE expects '-' and '_' in place of '+' and '/', as can appear in a URI path
            // segment; invalid input throws IllegalArgumentException, which is caught and leaves
            // handlerJson null.
            handlerJson = new String(Base64.decode(base64EncodedActionHandlers, Base64.URL_SAFE));
        } catch (Exception ex) {
            // Ignore
        }

        if (!StringUtils.isNotEmpty(handlerJson)) {
            return null;
        }

        List<ActionHandler> out = new ArrayList<>();

        // headers carried in the SAP payload are added to the shared HTTP headers, but only a
        // header token name with a value of printable characters, so none can add other headers
        com.lanmetra.thechurchapp.handlers.app.AppHandler appHandler =
                new com.lanmetra.thechurchapp.handlers.app.AppHandler(ApplicationInstance.getCurrentInstance().appKey);
        appHandler.safeParseJson(handlerJson);
        if (appHandler.headers != null) {
            for (Map.Entry<String, String> entry : appHandler.headers.entrySet()) {
                // The key must be one or more HTTP token characters, and the value only printable
                // ASCII or tab. Key "X-Campus" with value "North" passes, while a key containing a
                // space or a value containing a line break is skipped; a null value is let
                // through.
                if (entry.getKey().matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")
                        && (entry.getValue() == null || entry.getValue().matches("[\\x20-\\x7e\\t]*"))) {
                    UriUtils.addGlobalHeader(new KeyValuePair(entry.getKey(), entry.getValue()));
                }
            }
        }

        // custom auth tokens in the payload are passed along as their own handler
        AuthDebugHandler authHandler = new AuthDebugHandler();
        // Reads any custom tokens from the payload; the auth handler is added to the result only
        // when getCustomTokens is non-null.
        authHandler.safeParseJson(handlerJson);

        // the navigation handler is parsed from a JSON array
        handlerJson = String.format("[%s]", handlerJson);

        // The bracketed form turns an object payload {…} into the one-element array [{…}]; a parse
        // failure leaves actionHandler null.
        ActionHandler actionHandler;
        try {
            actionHandler = ActionHandler.CreateHandler(handlerJson);
            Log.d(TAG, "ActionHandler is "+((actionHandler == null) ? "NULL" : "NOT NULL"));
        } catch(Exception e){
            actionHandler = null;
        }

        // The navigation handler, if any, comes first and the auth handler second, so a payload
        // that yields neither gives an empty list rather than null.
        if (actionHandler instanceof NavigationHandler) {
            out.add(actionHandler);
        }
        if (authHandler.getCustomTokens() != null) {
            out.add(authHandler);
        }

        return out;
    }

    /**
     * Reads in exactly the order writeToParcel writes, after the superclass fields. Because
     * writeToParcel replaces null enums with defaults, Enum.valueOf always receives a declared
     * constant name from a parcel this class wrote.
     */
    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);

        hasMedia = source.readInt() == 1;
        presentationStyle = Enum.valueOf(PresentationStyle.class, source.readString());
        customTopBarStyle = Enum.valueOf(TopBarStyle.class, source.readString());
        topBarStyle = Enum.valueOf(TopBarStyle.class, source.readString());
        theme = source.readString();
	}

    /**
     * By default no action items are supported; a subclass that adds menu actions overrides both
     * this and onActionItemClicked.
     */
    public boolean supportsActionItem(int action) {
        return false;
    }

    public boolean onActionItemClicked(int action) {
        return false;
    }

    /**
     * Without a header the style is NONE, and getTitle likewise returns null.
     */
    public Header.HeaderStyle getHeaderStyle() {
		return header != null ? header.getStyle() : Header.HeaderStyle.NONE;
	}

    /**
     * Called from the topBarStyle initializer and from writeToParcel when the style is null, so an
     * override changes the default in both places.
     */
    protected TopBarStyle getDefaultTopBarStyle() {
        return TopBarStyle.DEFAULT;
    }

    public String getTitle() {
        return header != null ? header.title : null;
    }

    /**
     * Called by navigate().
     */
    public Intent getIntent(Context context) {
        // The target class comes from getTargetActivityClass, so a subclass chooses its Activity
        // without overriding this method.
        Intent intent = new Intent(context, getTargetActivityClass());

        // Normalizes the feed URI in place on this handler before it is parceled, so the receiving
        // screen and any later calls see the normalized form; null and empty URIs are left as they
        // are.
        if (feedUri != null && !feedUri.equals(Uri.EMPTY)) {
            feedUri = UrlUtils.normalizeUri(feedUri);
        }

        intent.putExtra(KEY_HANDLER_PARCEL, this);
        intent.putExtra("modifier", modifier);

        // AppHandler and ApplicationStructure are excluded, so they never inherit the parent's
        // associations. For all other handlers, an app key or chat found on the launching
        // Activity's intent is written into this handler's extras and stays there for later
        // intents too.
        if ((context instanceof Activity) && !(this instanceof AppHandler) && !(this instanceof ApplicationStructure))
        {
            Activity parentActivity = (Activity)context;
            String associatedAppKey = parentActivity.getIntent().getStringExtra(KEY_INTENT_ASSOCIATED_APPKEY);
            if (associatedAppKey != null) {
                setExtra(KEY_INTENT_ASSOCIATED_APPKEY, associatedAppKey);
            }
            String associatedChat = parentActivity.getIntent().getStringExtra(KEY_INTENT_ASSOCIATED_CHAT);
            if (associatedChat != null) {
                setExtra(KEY_INTENT_ASSOCIATED_CHAT, associatedChat);
            }
            if (parentActivity.getIntent().getBooleanExtra(KEY_INTENT_SUPPRESS_CUSTOM_BACK_NAVIGATION, false)) {
                intent.putExtra(KEY_INTENT_SUPPRESS_CUSTOM_BACK_NAVIGATION, true);
            }
        }

        // Runs after the parent's associations are added, so they reach the new intent.
        putExtrasInIntent(intent);

        // Starting an Activity from a non-Activity context such as the Application requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		return intent;
	}

	/**
	 * Each extra becomes a String extra; if extras holds a key already set above, such as
	 * "modifier", this overwrites it.
	 */
	private void putExtrasInIntent(Intent intent) {
		for (Map.Entry<String, String> entry : extras.entrySet()) {
			intent.putExtra(entry.getKey().toString(), entry.getValue().toString());
		}
	}

    public void navigate(Context context) {
        navigate(context, R.string.error_content_is_unavailable, 0);
    }

    /**
     * The intent is started only when resolveActivity finds a component to receive it, and flags
     * are added only then. Otherwise the toast for msgResId is shown instead of startActivity
     * throwing.
     */
    public void navigate(Context context, int msgResId, int flags) {
        Intent intent = getIntent(context);

        boolean canNavigate = false;

		if (intent != null && intent.resolveActivity(context.getPackageManager()) != null) {
            intent.addFlags(flags);
			context.startActivity(intent);
			canNavigate = true;
        }

        if (!canNavigate) {
            AppUtil.showToast(context, context.getString(msgResId));
		}
	}

	/**
	 * FragmentHostActivity by default; a subclass that needs another Activity overrides this, and
	 * getIntent picks it up.
	 */
	public Class<?> getTargetActivityClass() {
		return FragmentHostActivity.class;
	}

    /**
     * Rebuilds the handler through CreateHandler so the copy has the same subclass; a name that
     * matches nothing falls back to a plain NavigationHandler with name and URI set directly.
     * extras goes into a new map, so changes to one copy's extras leave the other's alone. Fields
     * not listed here, such as header and the styles, keep the new instance's defaults.
     */
    public NavigationHandler copy() {
		NavigationHandler copy = NavigationHandler.CreateHandler(this.handlerName, this.feedUri);
		if (copy == null) {
			copy = new NavigationHandler();
			copy.handlerName = this.handlerName;
			copy.feedUri = this.feedUri;
		}

		copy.context = this.context;
		copy.type = this.type;
		copy.shortUrl = this.shortUrl;
		copy.modifier = this.modifier;
		// Overwrites the value that CreateHandler's setHandlerName call stored, with the source's
		// own value.
		copy.originalHandler = this.originalHandler;
        copy.extras = new HashMap<>(this.extras);

        return copy;
    }

    /**
     * Does not clear the HandlerType.
     * @see {@link #reuse()}
     */
    @Override
    public void clearData() {
        // Drops the loaded content, header, modifier and originalHandler, but keeps type, feed
        // URI, extras and handler name, so the handler can load again; reuse() resets those as
        // well.
        super.clearData();
        header = null;
        backNavigation = null;
        modifier = null;
        originalHandler = null;
    }

    @Override
    public boolean loadData(String cachePath) {
        // The state must be captured before super.loadData, which may change dataState.
        final DataState previousState = dataState;
        boolean ok = super.loadData(cachePath);

        // if the download is still running after a short delay, show the loading spinner
        if (ok && previousState != DataState.INVALIDATED) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dataState == DataState.DOWNLOADING && previousState != dataState) {
                        HandlerFragment frag = getFragment();
                        if (frag != null) {
                            frag.showLoading();
                        }
                    }
                }
            }, 200);
        }

        return ok;
    }

    /**
     * Null or empty strings are ignored and keep the current URI; others have surrounding
     * whitespace trimmed before parsing.
     */
    public void setFeedUri(String feedUri) {
        if (StringUtils.isNotEmpty(feedUri)) {
            setFeedUri(Uri.parse(feedUri.trim()));
        }
    }

    public void setFeedUri(URL feedUri) {
        this.feedUri = Uri.parse(feedUri.toExternalForm());
        checkFeedUri();
    }

    @Override
    public void setFeedUri(Uri feedUri) {
        // Each feed-URI setter ends in checkFeedUri, which can switch type to PDF but never back.
        this.feedUri = feedUri;
        checkFeedUri();
    }

    /**
     * Resets the fragment dependent on this NavigationHandler.
     */
    public void resetFragment() {

    }

    /**
     * The base handler has no fragment, so the progress, content and error callbacks below do
     * nothing for it.
     */
    public HandlerFragment getFragment() {
        return null;
    }

    /**
     * The handler name must equal an ActionType constant name exactly, or ActionType.valueOf
     * throws IllegalArgumentException; a null name throws NullPointerException.
     */
    public ActionType getHandlerType() {
        return ActionType.valueOf(handlerName);
    }

    /**
     * Only a pdf extension changes type; any other extension leaves the previous type in place,
     * including an earlier PDF.
     */
    private void checkFeedUri() {
        String ft = UriUtils.getFileExtension(getFeedUri());
        if (ft != null && ft.equals("pdf")) {
            type = ActionType.PDF;
        }
    }

    @Override
    public void FeedNotModified(String cachePath, Map<String, String> headers) {
        // The cached content is still current, so an attached fragment view simply switches to
        // showing it.
        super.FeedNotModified(cachePath, headers);

        HandlerFragment hf = getFragment();
        if (hf != null && hf.getView() != null) {
            hf.showContent();
        }
    }

    @Override
    protected void onParseCompleted() {
        super.onParseCompleted();

        // Content is built only when the fragment's view exists; without a view nothing is shown
        // here.
        HandlerFragment hf = getFragment();
        if (hf != null && hf.getView() != null) {
            hf.initializeContent();
        }
    }

    @Override
    public void loadDataFailed(ActionHandler.FailureReason reason) {
        super.loadDataFailed(reason);

        // Unlike the two callbacks above, this reports the error to a fragment even when its view
        // is null.
        HandlerFragment hf = getFragment();
        if (hf != null) {
            hf.showError(reason);
        }
    }

    @Override
    protected AuthProvider.AuthEventType onReceiveAuthEvent(Intent intent) {
        AuthProvider.AuthEventType eventType = super.onReceiveAuthEvent(intent);

        // Only LOADING events touch the UI here; the event type is returned unchanged to the
        // caller.
        switch(eventType) {
            case LOADING:
                HandlerFragment frag = getFragment();
                if (frag != null) {
                    frag.showLoading();
                }
                break;
        }

        return eventType;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes after the superclass fields, in the order readFromParcel reads them. Null styles
        // are written as their defaults, NONE for customTopBarStyle and getDefaultTopBarStyle for
        // topBarStyle, so reading never fails on a missing name; theme may be null.
        super.writeToParcel(parcel, i);

        parcel.writeInt(hasMedia ? 1 : 0);
        parcel.writeString((presentationStyle != null ? presentationStyle : PresentationStyle.DEFAULT).name());
        parcel.writeString((customTopBarStyle != null ? customTopBarStyle : TopBarStyle.NONE).name());
        parcel.writeString((topBarStyle != null ? topBarStyle : getDefaultTopBarStyle()).name());
        parcel.writeString(theme);
    }

    /**
     * Android looks up this static CREATOR to rebuild parcels; it delegates to
     * createParceledHandler, so the restored object is the original subclass rather than a plain
     * NavigationHandler.
     */
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new HandlerCreator();

    public static class HandlerCreator implements Parcelable.Creator<NavigationHandler> {
        @Override
        public NavigationHandler createFromParcel(Parcel parcel) {
            return createParceledHandler(parcel);
        }

        @Override
        public NavigationHandler[] newArray(int size) {
            return new NavigationHandler[size];
        }
    }

    public void setExtra(String key, String value) {
        // Both arguments must be non-null because they are trimmed. An entry whose key or value is
        // blank after trimming is ignored and removes nothing, so ("  k ", " v ") stores k to v,
        // while ("k", "  ") changes nothing.
        key = key.trim();
        value = value.trim();
        if (!"".equals(key) && !"".equals(value)) {
            extras.put(key, value);
        }
    }

    public void setExtraWithRootAppAssociation() {
        // AppHandler is skipped here and in the next two setters; each of them stores the root
        // instance's app key under its own extra key.
        if (this instanceof AppHandler) {
            return;
        }

        ApplicationInstance rootApp = ApplicationInstance.getRootInstance();
        setExtra(KEY_INTENT_ASSOCIATED_APPKEY, rootApp.getAppKey());
    }

    public void setExtraWithSuppressActionBar() {
        if (this instanceof AppHandler) {
            return;
        }

        ApplicationInstance rootApp = ApplicationInstance.getRootInstance();
        setExtra(KEY_INTENT_SUPPRESS_ACTIONBAR, rootApp.getAppKey());
    }

    public void setExtraWithChatAssociation() {
        if (this instanceof AppHandler) {
            return;
        }

        ApplicationInstance rootApp = ApplicationInstance.getRootInstance();
        setExtra(KEY_INTENT_ASSOCIATED_CHAT, rootApp.getAppKey());
    }

    public URL getShortUrl() {
        return shortUrl;
    }

    /**
     * Null or empty input keeps the old short URL; a malformed one is logged and also keeps it.
     */
    public void setShortUrl(String shortUrl) {
        try {
            if (StringUtils.isNotEmpty(shortUrl)) {
                this.shortUrl = new URL(shortUrl);
            }
        } catch (MalformedURLException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    public void setShortUrl(URL shortUrl) {
        this.shortUrl = shortUrl;
    }

    @Override
    public void setHandlerName(String handlerName) {
        // Records whatever name the superclass stored, which toString then returns and copy
        // carries over.
        super.setHandlerName(handlerName);
        originalHandler = this.handlerName;
    }

    public void setTitle(String title) {
        if (header == null) {
            header = new Header();
        }

        header.title = title;
    }

    @Override
    public String toString() {
        return originalHandler;
    }

    public void forceExternal() {
        // Only the InternalBrowser type changes; PDF and all other types stay as they are.
        if (type == ActionType.InternalBrowser) {
            type = ActionType.ExternalBrowser;
        }
    }

    /**
     * Effectively puts the object back into a clean, unloaded state.
     */
    public void reuse() {
        // Clears identity and routing state, emptying extras in place, but leaves header,
        // backNavigation, theme and the styles as they are.
        this.context = null;
        this.type = ActionType.Undefined;
        this.feedUri = null;
        this.shortUrl = null;
        this.modifier = null;
        this.handlerName = null;
        this.originalHandler = null;
        this.extras.clear();
    }

    @Override
    public void destroy() {
        super.destroy();
        // The header is destroyed before the reference is dropped.
        if (header != null) {
            header.destroy();
        }
        header = null;
    }
}
