/*
 * Robolectric tests that open the app's content screens from its tabs and lists and check what
 * each row, button and link starts. A Robolectric ActivityMonitor copies every started intent
 * through a Parcel into delivered, so the tests read intents as a device would deliver them, and
 * nextStarted pops from that list while keeping the shadow's own queue in step. Helpers find a
 * shown TextView by its text, scrolling visible lists while they wait, and tap it as a finger
 * would: climb to a clickable ancestor, let two seconds of clock pass, then click.
 * MediaTest.follow takes each started intent and gives the Activity the test inspects next.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.MediaTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.standin.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {
    /**
     * Started afresh for each test and stopped after it; server.received shows which files the app
     * fetched.
     */
    private StandInServer server;

    /** The intents started, each as the system delivers it: parcelled when started (Robolectric keeps the object). */
    private static final java.util.List<Intent> delivered = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        delivered.clear();
        // An ActivityMonitor built without a filter sees every start through onStartActivity;
        // returning null lets the start go on as normal.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().addMonitor(new android.app.Instrumentation.ActivityMonitor() {
            @Override
            public android.app.Instrumentation.ActivityResult onStartActivity(Intent intent) {
                // Written, rewound to position 0 and read back into a fresh Intent; without
                // setDataPosition(0) createFromParcel would read from the parcel's end.
                android.os.Parcel parcel = android.os.Parcel.obtain();
                intent.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                delivered.add(Intent.CREATOR.createFromParcel(parcel));
                // Recycling returns the parcel to the pool once the copy is made.
                parcel.recycle();
                return null;
            }
        });
        server = AppHarness.startServer(AppHarness.SAMPLE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MainActivity openTab(String title) {
        MainActivity main = AppHarness.startApp(null).get();
        // Cleared after startup, so the first intent read after the tab tap is one the tap caused.
        delivered.clear();
        for (int i = 0; i < AppHarness.tabCount(main); i++) {
            MenuItem item = main.getNavigator().getTabBar().getMenu().getItem(i);
            // contentEquals compares text content, since a menu title is a CharSequence that need
            // not be a String.
            if (title.contentEquals(item.getTitle())) {
                // The tab's view is found by its menu item id and clicked, as a user selecting the
                // tab would.
                main.getNavigator().getTabBar().findViewById(item.getItemId()).performClick();
                return main;
            }
        }
        // Reached only when no tab's title equals the given one exactly.
        throw new AssertionError("no tab " + title);
    }

    /** The first view under root showing text, once it is there. */
    private static View waitForText(Activity activity, String text) {
        // A one-element array lets the polling lambda keep the view it found.
        View[] found = new View[1];
        // scrollLists always returns false, so only a found view ends the wait early; each poll
        // also scrolls the lists, bringing rows further down into view so they can be matched.
        AppHarness.idleUntil(() -> (found[0] = findText(activity.getWindow().getDecorView(), text)) != null
                || scrollLists(activity.getWindow().getDecorView()), 20000);
        // On timeout the whole view tree is written into the failure message to show what was on
        // screen instead.
        if (found[0] == null) {
            StringBuilder texts = new StringBuilder();
            dump(activity.getWindow().getDecorView(), texts, "");
            throw new AssertionError("no view shows " + text + " in " + activity + ":\n" + texts);
        }
        return found[0];
    }

    private static void dump(View view, StringBuilder out, String indent) {
        // One line per view, indented one space per depth, marked when not shown and with a
        // TextView's text in quotes.
        out.append(indent).append(view.getClass().getSimpleName()).append(view.isShown() ? "" : " (hidden)")
                .append(view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "").append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), out, indent + " ");
            }
        }
    }

    /** Scrolls every list on screen down a little, as a person looking for a row does; always false. */
    private static boolean scrollLists(View view) {
        // Only shown RecyclerViews are scrolled, 100 px each call; the search does not go inside a
        // RecyclerView, so lists nested in one are left alone.
        if (view instanceof androidx.recyclerview.widget.RecyclerView && view.isShown()) {
            view.scrollBy(0, 100);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrollLists(((ViewGroup) view).getChildAt(i));
            }
        }
        return false;
    }

    /** The system's share/chooser sheet, which every phone has. */
    private static void phoneHasChooser() {
        // Registers a chooser activity and its ACTION_CHOOSER filter, so share intents wrapped in
        // a chooser resolve in the test's package manager as on a phone.
        android.content.ComponentName chooser = new android.content.ComponentName("android", "com.android.internal.app.ChooserActivity");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chooser, filter);
    }

    private static void waitForTextContaining(Activity activity, String part) {
        // Matches text that only contains part, and unlike waitForText does not scroll lists while
        // waiting.
        assertTrue("no view shows " + part, AppHarness.idleUntil(() -> findText(activity.getWindow().getDecorView(), part, true) != null, 20000));
    }

    private static View findText(View view, String text) {
        return findText(view, text, false);
    }

    private static View findText(View view, String text, boolean part) {
        // Only shown TextViews match; the search is depth-first in child order and returns the
        // first hit.
        if (view instanceof TextView && view.isShown() && (part ? ((TextView) view).getText().toString().contains(text)
                : text.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = findText(((ViewGroup) view).getChildAt(i), text, part);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Taps a view the way a finger does: the nearest clickable view under it takes the tap. */
    private static void tap(View view) {
        View target = view;
        // Climbs by isClickable, so a row whose clickable container holds the text takes the tap.
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        // a person's tap comes a moment after the screen shows (the lists ignore taps closer than their interval)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        target.performClick();
        // Gives AppHarness.idleUntil one pass with a condition that already holds before the
        // caller reads intents.
        AppHarness.idleUntil(() -> true, 0);
    }

    /** Opens the More tab's button with the given name and returns the screen it starts. */
    private static Activity openFromMore(String button) throws Exception {
        MainActivity main = openTab("More");
        tap(waitForText(main, button));
        // The button's intent is taken from delivered and followed into the screen it starts.
        return follow(nextStarted());
    }

    /** Taps the row of the Contact Us list (a More button) with the given title; returns the list's activity. */
    private static Activity tapContactRow(String row) throws Exception {
        Activity contact = openFromMore("Contact Us");
        // The contact list activity is returned so tests can tap further rows on it.
        tap(waitForText(contact, row));
        return contact;
    }

    /** The next intent the app started, as delivered. */
    private static Intent nextStarted() {
        // Waits up to 5000 for the monitor, then pops the shadow's queue too, so both lists stay
        // one-for-one; only the shadow's pop is asserted.
        AppHarness.idleUntil(() -> !delivered.isEmpty(), 5000);
        assertNotNull("nothing started", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Oldest first, so intents are read in the order they were started.
        return delivered.remove(0);
    }

    @Test
    public void moreTabShowsItsPageAndPdfButtonDownloadsAndOpensThePdf() throws Exception {
        MainActivity main = openTab("More");
        // The More tab's page text shows once its content has loaded from the server.
        waitForText(main, "Welcome to Sample Church. We meet every Sunday.");
        // the banner's slideshow shows its image, the placeholder's size, once the placeholder is gone
        ViewGroup banner = main.findViewById(com.lanmetra.thechurchapp.s_BCR84X.R.id.more_banner);
        View placeholder = main.findViewById(com.lanmetra.thechurchapp.s_BCR84X.R.id.banner_container);
        // The placeholder going GONE is the signal that the banner has taken its place.
        assertTrue(AppHarness.idleUntil(() -> placeholder.getVisibility() == View.GONE, 20000));
        // The banner's first child is its ImageSwitcher, whose current view is the ImageView on
        // display.
        android.widget.ImageView shown = (android.widget.ImageView) ((android.widget.ImageSwitcher) banner.getChildAt(0)).getCurrentView();
        assertTrue(banner.isShown() && shown.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // The banner must take the height the placeholder was laid out with, so the page does not
        // jump.
        assertEquals(placeholder.getLayoutParams().height, banner.getHeight());
        tap(waitForText(main, "Weekly Bulletin"));
        Activity host = follow(nextStarted());
        View open = host.findViewById(com.lanmetra.thechurchapp.s_BCR84X.R.id.pdf_launch);
        assertTrue(AppHarness.idleUntil(open::isShown, 20000));
        // The PDF was fetched from the server before the open button showed.
        assertTrue(server.received("/files/bulletin.pdf").size() > 0);
        open.performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF is handed to the viewer as a content URI, not a file path.
        assertEquals("content", view.getData().getScheme());
    }

    @Test
    public void bannerSlideshowPausesWhileItsScreenIsGone() throws Exception {
        // A bare Activity hosts the widget alone, away from the app's screens.
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        android.widget.FrameLayout host = new android.widget.FrameLayout(activity);
        activity.setContentView(host);
        com.lanmetra.widgets.SlideShowImageView show = new com.lanmetra.widgets.SlideShowImageView(activity, null);
        host.addView(show);
        // A 4x4 bitmap is enough, since only the switching is checked.
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        show.getBitmapCollection().add(image);
        host.removeView(show); // the screen is gone before the second image arrives
        show.getBitmapCollection().add(image);
        android.widget.ImageSwitcher switcher = (android.widget.ImageSwitcher) show.getChildAt(0);
        // 30 s detached would cover several 10 s slides, yet the first image must still be
        // displayed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        assertEquals(0, switcher.getDisplayedChild());
        host.addView(show); // back on screen: the slideshow runs on, 10 s a slide
        // 11 s is just past one 10 s slide, so exactly one advance to child 1 is expected.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        assertEquals(1, switcher.getDisplayedChild());
    }

    @Test
    public void aPdfLinkOpensThePdfScreenWhateverItsHandlerAndAMissingPdfShowsTheError() throws Exception {
        // This row's action reaches the PDF screen even though the PDF is its link rather than its
        // handler.
        Activity contact = tapContactRow("Bulletin Online");
        Activity pdf = follow(nextStarted());
        View open = pdf.findViewById(com.lanmetra.thechurchapp.s_BCR84X.R.id.pdf_launch);
        assertTrue(AppHarness.idleUntil(open::isShown, 20000));

        tap(waitForText(contact, "Last Year's Bulletin"));
        Activity missing = follow(nextStarted());
        // A missing file shows the default error title and no open button.
        waitForText(missing, missing.getString(com.lanmetra.thechurchapp.s_BCR84X.R.string.error_default_title));
        assertTrue(!missing.findViewById(com.lanmetra.thechurchapp.s_BCR84X.R.id.pdf_launch).isShown());
    }

    @Test
    public void aPdfDownloadThatEndsAfterItsPageWasDestroyedIsIgnored() throws Exception {
        // The app is started so the handler below can run inside it.
        AppHarness.startApp(null);
        for (String file : new String[]{"/files/bulletin.pdf", "/files/bulletin-2023.pdf"}) { // downloaded, and missing
            // The handler is made straight from a handler name and URL, with no screen tapped.
            com.lanmetra.thechurchapp.handlers.pdf.PDFHandler pdf = (com.lanmetra.thechurchapp.handlers.pdf.PDFHandler)
                    com.lanmetra.thechurchapp.handlers.common.NavigationHandler.CreateHandler("pdf", server.baseUrl() + file);
            pdf.getFragment();
            // Resetting before loadData means the download finishes with no fragment to report to.
            pdf.resetFragment(); // the tab's page was destroyed, as NavigationManager tells the handler
            assertTrue(pdf.loadData());
            assertTrue(AppHarness.idleUntil(() -> server.received(file).size() > 0, 20000));
            // idleUntil with a condition that never holds spends the full 1000, so the download's
            // callbacks have run by the end.
            AppHarness.idleUntil(() -> false, 1000); // the download's result comes to no page, and nothing crashes
        }
    }

    @Test
    public void toolsButtonShowsSubtabsWithTheAppDetailWhoseStartOpensTheOtherApp() throws Exception {
        Activity tools = openFromMore("Tools");
        // Each wait checks one piece of the Tools screen's subtabs and app detail.
        waitForText(tools, "Campuses");
        waitForText(tools, "Sample Youth");
        waitForText(tools, "Grades 6-12");
        waitForText(tools, "Pastor C");
        tap(waitForText(tools, "Open"));
        Intent youth = nextStarted();
        // The other app is started as SubAppMainActivity with its key in the appKey extra.
        assertEquals("YOUTH", youth.getStringExtra("appKey"));
        assertEquals(SubAppMainActivity.class.getName(), youth.getComponent().getClassName());
    }

    @Test
    public void campusesRowListsLocationsByDistanceAndTheDetailGivesDirections() throws Exception {
        // the phone is in Shoreline, near the North Campus, and the app may read its location
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Permission is granted and a GPS fix simulated, so the app can sort campuses by distance
        // from 47.76, -122.32.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager locationManager = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(47.7600);
        here.setLongitude(-122.3200);
        here.setTime(System.currentTimeMillis());
        // The fix carries current wall and elapsed times, so it is recent on the test clock.
        here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(here);

        MainActivity main = openTab("Home");
        tap(waitForText(main, "Our Campuses"));
        Activity campuses = follow(nextStarted());
        View north = waitForText(campuses, "North Campus");
        View mainCampus = waitForText(campuses, "Main Campus");
        int[] northAt = new int[2];
        int[] mainAt = new int[2];
        north.getLocationOnScreen(northAt);
        mainCampus.getLocationOnScreen(mainAt);
        // Index 1 of getLocationOnScreen is the y position: a smaller y means higher in the list.
        assertTrue("the nearest campus comes first", northAt[1] < mainAt[1]);

        tap(mainCampus);
        Activity detail = follow(nextStarted());
        waitForText(detail, "Sundays 9 and 11");
        waitForText(detail, "info@church.example");
        tap(detail.findViewById(com.lanmetra.thechurchapp.s_BCR84X.R.id.directions));
        Intent directions = nextStarted();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The start point is the phone's fix at six decimals, 47.7600 giving "47.760000", and the
        // destination is the address with spaces encoded as "+".
        assertTrue(directions.getDataString(), directions.getDataString().startsWith("http://maps.google.com/maps?saddr=47.760000,-122.320000&daddr=123+Main+St"));

        // a place with coordinates and no address: the directions lead to its coordinates
        tap(waitForText(campuses, "Prayer Garden"));
        Activity garden = follow(nextStarted());
        tap(garden.findViewById(com.lanmetra.thechurchapp.s_BCR84X.R.id.directions));
        String toGarden = nextStarted().getDataString();
        // With no address, the destination is the place's coordinates at six decimals.
        assertTrue(toGarden, toGarden.contains("&daddr=47.700000,-122.300000&"));
    }

    @Test
    public void campusesRowWithoutTheLocationListsTheCampusesAndOneWithoutAName() throws Exception {
        // the app may not read the phone's location: the campuses are sorted by name, and one has none
        MainActivity main = openTab("Home");
        tap(waitForText(main, "Our Campuses"));
        Activity campuses = follow(nextStarted());
        waitForText(campuses, "North Campus");
        // The campus without a name is found by its address text.
        waitForText(campuses, "7 Garden Way");
    }

    @Test
    public void contactRowsMailDialAndShare() throws Exception {
        // The chooser must be registered before the first share row is tapped.
        phoneHasChooser();
        Activity contact = tapContactRow("Email the Office");
        Intent email = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, email.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT; reading it from the parcelled copy
        // also checks that it survived parcelling.
        Intent sendTo = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        assertEquals("mailto:office@church.example?subject=Hello", sendTo.getDataString());

        tap(waitForText(contact, "Call the Office"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone row opens the dialer with ACTION_DIAL; it does not place the call.
        assertEquals("tel:5550100", dial.getDataString());

        tap(waitForText(contact, "Invite a Friend"));
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Join us on Sunday"));

        tap(waitForText(contact, "Invite by Email"));
        Intent html = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // An HTML invite carries both the marked-up text and a plain form without the tags.
        assertEquals("<b>Join us</b> on Sunday", html.getStringExtra(Intent.EXTRA_HTML_TEXT));
        assertEquals("Join us on Sunday", html.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedbackRowOpensTheFeedbackFormWithDiagnostics() throws Exception {
        tapContactRow("Send Feedback");
        Intent form = nextStarted();
        assertEquals(Intent.ACTION_VIEW, form.getAction());
        assertTrue(form.getDataString(), form.getDataString().startsWith("https://feedback.example/forms/feedback/"));
        // The form URL carries the app key, as the diagnostics screen shows it.
        assertTrue(form.getDataString().contains("YOUR_APP_KEY"));
    }

    @Test
    public void diagnosticsRowListsDiagnosticsAndEmailsOrCopiesThem() throws Exception {
        tapContactRow("Diagnostics");
        Activity debug = follow(nextStarted());
        // The Diagnostics row opens DebugActivity itself, not a web page.
        assertTrue(debug instanceof DebugActivity);
        waitForText(debug, "app key");
        waitForText(debug, "YOUR_APP_KEY");
        tap(debug.findViewById(com.lanmetra.thechurchapp.s_BCR84X.R.id.debugEmail));
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // Each diagnostics row is sent as its label and value joined by a comma, "app
        // key,YOUR_APP_KEY".
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("app key,YOUR_APP_KEY"));
        tap(debug.findViewById(com.lanmetra.thechurchapp.s_BCR84X.R.id.debugCopy));
        // Copying also starts a screen; it is followed before the clipboard is read.
        follow(nextStarted());
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("app key,YOUR_APP_KEY"));
    }

    @Test
    public void testRowSendsTheSentryCommandToTheJsSide() throws Exception {
        tapContactRow("Report a Test Error");
        // Each event the JS side was sent is appended to StandInJsBundle.applications, so the wait
        // looks at the newest one.
        java.util.List<com.facebook.react.bridge.StandInJsBundle.Event> started = com.facebook.react.bridge.StandInJsBundle.applications;
        assertTrue(AppHarness.idleUntil(() -> !started.isEmpty() && started.get(started.size() - 1).data.toString().contains("sentry"), 20000));
        // The command comes as a Bundle nested under "moduleCommand" in the event's data.
        android.os.Bundle command = ((android.os.Bundle) started.get(started.size() - 1).data).getBundle("moduleCommand");
        assertEquals("Common", started.get(started.size() - 1).name);
        assertEquals("test_error", command.getString("error"));
        assertEquals("YOUR_APP_KEY", command.getString("appKey"));
    }

    @Test
    public void nohandlerRowOpensAnEmptyScreen() throws Exception {
        tapContactRow("Blank Page");
        Activity blank = follow(nextStarted());
        assertTrue(blank instanceof FragmentHostActivity);
        // A row with no handler still opens a FragmentHostActivity, one that holds no fragments.
        assertEquals(0, ((FragmentHostActivity) blank).getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void promptRowAsksAndOpensItsLinkOnOk() throws Exception {
        tapContactRow("Doors Open");
        // The prompt is the latest dialog shown; its message is searched in the dialog's own
        // window.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "Doors open at 9"));
        tap(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // OK opens the prompt's link with ACTION_VIEW, here the server's welcome page.
        assertTrue(view.getDataString().endsWith("/files/welcome.html"));
    }
}
