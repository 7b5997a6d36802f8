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

    private static void tapTab(MainActivity main, int index) {
        main.getNavigator().getTabBar().findViewById(main.getNavigator().getTabBar().getMenu().getItem(index).getItemId()).performClick();
        AppHarness.idleUntil(() -> false, 200);
    }

    private static boolean shows(MainActivity main, String text) {
        return AppHarness.idleUntil(() -> AppHarness.findText(main.getWindow().getDecorView(), text) != null, 10000);
    }

    @Test
    public void aTabVisitedAgainShowsItsRows() {
        MainActivity main = AppHarness.startApp(null).get();
        assertTrue(shows(main, "Weekly Bulletin"));
        for (int tab : new int[] {1, 2, 3, 4, 0}) {
            tapTab(main, tab);
        }
        assertEquals(0, main.getNavigator().currentIndex());
        assertTrue(shows(main, "Weekly Bulletin"));
    }
}
