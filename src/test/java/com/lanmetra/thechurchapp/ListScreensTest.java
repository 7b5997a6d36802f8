package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppHarness.findText;
import static com.lanmetra.thechurchapp.AppHarness.scrollLists;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanmetra.standin.server.StandInServer;
import com.lanmetra.thechurchapp.handlers.browser.InternalBrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.inbox.InboxDetailHandler;
import com.lanmetra.thechurchapp.handlers.more.MoreHandler;
import com.lanmetra.thechurchapp.handlers.reader.ReaderPostActivity;
import com.lanmetra.thechurchapp.s_BCR84X.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The list screens (list, grouped, plain, table, grid, carousel, reader, rss, atom, inbox), reached from the Home tab. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    /**
     * Holds whichever server is running at the moment, so tearDown stops the one a test swapped in
     * as well as the one setUp started.
     */
    private static StandInServer server;

    /**
     * A per-test folder that JUnit deletes afterwards; it is passed to AppHarness.content in the
     * test that serves altered sample content.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // A fresh server per test keeps server.received from seeing requests made by an earlier
        // test.
        server = AppHarness.startServer(AppHarness.SAMPLE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits until a view shows text, scrolling the lists down as a user looks for it. */
    private static boolean shows(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        // The || only scrolls when the text is not found yet, so each poll searches first and
        // scrolls the lists a step further if needed; the result is false if the 20000 ms run out.
        return AppHarness.idleUntil(() -> findText(root, text) != null || scrollLists(root), 20000);
    }

    /** Taps the row showing text (its nearest clickable ancestor) and returns the intent it starts. */
    private static Intent tap(Activity activity, String text) {
        // Asserting first fails with the missing text named, instead of a NullPointerException in
        // the walk below.
        assertTrue("no " + text, shows(activity, text));
        View view = findText(activity.getWindow().getDecorView(), text);
        // Climbs until a view has a click listener or the parent is no longer a View (the top of
        // the tree), so a row with no listener ends up clicking the root view.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // a user's pause between taps
        view.performClick();
        // Peeking waits without consuming; the get below then removes the intent, so the next tap
        // only sees what it started itself.
        AppHarness.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started by " + text, next);
        return next;
    }

    /** Starts the activity an intent names, as the system does. */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> start(Intent intent) throws Exception {
        // The intent must name an explicit component; an implicit intent has a null component and
        // this line throws.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives the new activity through creation to resumed and visible, as a launch by
        // the system would.
        return (ActivityController<Activity>) Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Taps the row and returns the activity that the tap started, already set up.
     */
    private static Activity open(Activity activity, String row) throws Exception {
        return start(tap(activity, row)).get();
    }

    private static NavigationHandler handlerOf(Intent intent) {
        Bundle extras = intent.getExtras();
        // The extras need the app's class loader before the parcelled handler is read, or its
        // concrete NavigationHandler class cannot be loaded.
        extras.setClassLoader(NavigationHandler.class.getClassLoader());
        return extras.getParcelable(NavigationHandler.KEY_HANDLER_PARCEL);
    }

    /** Home tab (XML list) → "Browse" row (grouped list with a featured header). */
    private static Activity browse() throws Exception {
        MainActivity main = AppHarness.startApp(null).get();
        Activity browse = open(main, "Browse");
        // Waits for the featured header's title, so every caller starts from a list that has
        // finished loading.
        assertTrue(shows(browse, "Featured Series"));
        return browse;
    }

    @Test
    public void homeListOpensAGroupedListWhoseGridRowOpensAGridOfRowsWithTheirHandlers() throws Exception {
        Activity grid = open(browse(), "Series");
        assertTrue(shows(grid, "Advent"));
        NavigationHandler psalms = handlerOf(tap(grid, "Psalms"));
        assertEquals("mediaDetail", psalms.getHandlerName());
        assertTrue(psalms.getFeedUri().toString().endsWith("/feeds/week1.xml"));
    }

    @Test
    public void featuredHeaderWithOnlyItsSecondSlotShowsOnePage() throws Exception {
        server.stop();
        // Restarts on content that AppHarness.content alters in feeds/lists.xml, using the
        // temporary folder; the featured pager must then hold exactly one page.
        server = AppHarness.startServer(AppHarness.content(temp, "feeds/lists.xml", "firstfeatured>", "secondfeatured>"));
        Activity browse = browse();
        assertEquals(1, ((ViewPager) browse.findViewById(R.id.featured_pager)).getAdapter().getCount());
    }

    @Test
    public void jsonCarouselRowsOpenTheirActions() throws Exception {
        Activity carousel = open(browse(), "Highlights");
        assertTrue(shows(carousel, "Baptism Sunday"));
        NavigationHandler camp = handlerOf(tap(carousel, "Youth Camp"));
        assertTrue(camp instanceof MoreHandler);
        assertTrue(camp.getFeedUri().toString().endsWith("/feeds/about.xml"));
    }

    @Test
    public void rssAndAtomEntriesOpenTheirLinksInTheBrowser() throws Exception {
        Activity browse = browse();
        Activity news = open(browse, "News");
        assertTrue(shows(news, "Church News"));
        assertTrue(shows(news, "The new wing opens soon."));
        // The RSS item's link becomes an InternalBrowserHandler pointing at the sample welcome
        // page.
        NavigationHandler entry = handlerOf(tap(news, "Building Update"));
        assertTrue(entry instanceof InternalBrowserHandler);
        assertTrue(entry.getFeedUri().toString().endsWith("/files/welcome.html"));

        Activity updates = open(browse, "Updates");
        assertTrue(shows(updates, "Now on Thursdays."));
        // the entry's alternate link, not its enclosure
        assertTrue(handlerOf(tap(updates, "Choir Practice Moved")).getFeedUri().toString().endsWith("/files/welcome.html"));
    }

    @Test
    public void inboxListsMessagesAndOpensOne() throws Exception {
        Activity inbox = open(browse(), "Messages");
        assertTrue(shows(inbox, "Thanks for joining us"));
        Intent message = tap(inbox, "Welcome to the app");
        assertTrue(handlerOf(message) instanceof InboxDetailHandler);
        assertTrue(handlerOf(message).getFeedUri().toString().endsWith("/files/welcome.html"));
    }

    @Test
    public void readerOpensThePostPagerAndDimsPostsReadBefore() throws Exception {
        Activity blog = open(browse(), "Blog");
        ActivityController<Activity> post = start(tap(blog, "Second Post"));
        assertTrue(post.get() instanceof ReaderPostActivity);
        // The pager is only read after post2.json has been requested, so the list of posts is
        // loaded when the current item is checked.
        assertTrue(AppHarness.idleUntil(() -> server.received("/feeds/post2.json").size() > 0, 20000));
        ViewPager pager = post.get().findViewById(R.id.viewPager);
        // Index 1 is "Second Post", the row that was tapped.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0); // the user pages back to the first post: it is read
        // The condition never holds, so this just runs the main looper for the full 300 ms and
        // lets the read state be recorded.
        AppHarness.idleUntil(() -> false, 300);
        post.get().finish();
        // Taking the activity all the way to destroyed makes the second open below build a new
        // activity, which reads the read state back.
        post.pause().stop().destroy();

        Activity again = open(blog, "Second Post");
        assertTrue(AppHarness.idleUntil(() -> ((ViewPager) again.findViewById(R.id.viewPager)).getCurrentItem() == 1, 20000));
        again.findViewById(R.id.drawer_menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView drawer = again.findViewById(R.id.recycler_view);
        // A post read before is drawn at half alpha in the drawer, and the other post stays fully
        // opaque.
        assertEquals(0.5f, rowName(drawer, "First Post").getAlpha(), 0.01f);
        assertEquals(1f, rowName(drawer, "Second Post").getAlpha(), 0.01f);
    }

    @Test
    public void emptyFeedShowsNoRowsAndBrokenFeedShowsTheErrorState() throws Exception {
        Activity browse = browse();
        Activity staff = open(browse, "Staff");
        // Both conditions are needed: the count must be read after the staff feed was fetched and
        // the adapter set, or an empty list cannot be told apart from one still loading, and a
        // null adapter would throw.
        assertTrue(AppHarness.idleUntil(() -> server.received("/feeds/staff.xml").size() > 0
                && ((RecyclerView) staff.findViewById(R.id.recycler_view)).getAdapter() != null, 20000));
        assertEquals(0, ((RecyclerView) staff.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // An empty feed is not an error: no rows, and no "Unable to Load" text.
        assertNull(findText(staff.getWindow().getDecorView(), "Unable to Load"));

        Activity archive = open(browse, "Archive");
        assertTrue(shows(archive, "Unable to Load"));
    }

    /** The name view of the drawer's row showing name (the closed drawer's rows are laid out but not shown). */
    private static View rowName(RecyclerView list, String name) {
        // Only rows attached to the RecyclerView are scanned, so a row scrolled out of the list is
        // not found and the AssertionError below is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.row_name);
            if (text != null && name.contentEquals(text.getText())) {
                return text;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
