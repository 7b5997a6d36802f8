/*
 * Two Robolectric checks against a StandInServer serving the sample content, started before and
 * stopped after every test. One checks that a launch loads five tabs starting with Home. The other
 * checks that Home's rows show again after every other tab has been visited.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmetra.standin.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer(AppHarness.SAMPLE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherLoadsTheAppsTabsFromTheServer() {
        MainActivity main = AppHarness.startApp(null).get();
        assertEquals(5, AppHarness.tabCount(main));
        assertEquals("Home", main.getNavigator().getTabBar().getMenu().getItem(0).getTitle().toString());
        assertTrue(server.received("/v3/setup/").size() > 0);
    }

    @Test
    public void aTabVisitedAgainShowsItsRows() {
        MainActivity main = AppHarness.startApp(null).get();
        MediaTest.waitForText(main, "Weekly Bulletin");
        for (String tab : new String[] {"Sermons", "Events", "Notes", "More", "Home"}) {
            MediaTest.tapTab(main, tab);
            // A condition that never holds makes this a plain wait of up to 200 ms after each tap;
            // ending on Home must bring the index back to 0.
            AppHarness.idleUntil(() -> false, 200);
        }
        assertEquals(0, main.getNavigator().currentIndex());
        MediaTest.waitForText(main, "Weekly Bulletin");
    }
}
