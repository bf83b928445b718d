/*
 * Checks tab switching in the main activity and the rules that keep the history and favourites
 * tabs from logged-out or offline users. The static helpers clickToasts, nextStarted and tapShows
 * are also used by HomeTest and IntegralTest. Tab fragments come from getInstance objects shared
 * across activities, so tapShows also confirms that the fragment belongs to the current activity's
 * manager, which matters after recreation. Logged-out users who tap history or favourites are sent
 * to the My tab with a toast; with no network, those entries and the lucky and prize buttons only
 * toast.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.dev.letmecheck.activity.MainActivity;
import com.dev.letmecheck.activity.ScanActivity;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.fragment.CollectionFragment;
import com.dev.letmecheck.fragment.HistoryFragment;
import com.dev.letmecheck.fragment.HomeFragment;
import com.dev.letmecheck.fragment.MyFragment;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main tabs, and the rules that keep the history and favourites tabs from logged-out or offline users. */
public class MainTabsTest extends AppTestBase {

    /** Clicks a view and checks it toasts the given text. */
    static void clickToasts(Activity activity, int id, String toast) {
        // Counting toasts before and after proves the click added exactly one, so an older toast
        // with the same text cannot make the check pass.
        int before = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        waitFor(() -> true);
        assertEquals(before + 1, ShadowToast.shownToastCount());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    static Intent nextStarted(Activity activity) {
        Intent last = null;
        // Drains the queue of started activities and returns the last one, or null if there was
        // none; callers also use it just to clear the queue.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    /** Taps a tab: its fragment is the one shown in the screen's own FragmentManager, no other. */
    static void tapShows(Activity a, int tab, Fragment f) {
        tap(a, tab);
        assertTrue(a.findViewById(tab).isSelected());
        assertTrue(f.isVisible() && a.getFragmentManager().getFragments().contains(f));
        for (Fragment g : a.getFragmentManager().getFragments()) {
            // Every other fragment in the manager must be hidden, so a fragment left visible after
            // recreation fails here.
            assertEquals(g == f, g.isVisible());
        }
    }

    private MainActivity openMainLoggedOut() {
        useSavedAddress();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> HomeFragment.getInstance().isVisible());
        // Drains the intents started while opening, so later checks see only the starts their own
        // clicks cause.
        nextStarted(main);
        return main;
    }

    @Test
    public void tabsSwitchAndBackAsksAgain() throws Exception {
        MainActivity main = loginThroughApp("13800000002", "secret1");
        main.findViewById(R.id.fyt_history).performClick();
        waitFor(() -> HistoryFragment.getInstance().isVisible());
        assertTrue(main.findViewById(R.id.fyt_history).isSelected());
        assertFalse(MyFragment.getInstance().isVisible());
        main.findViewById(R.id.fyt_collection).performClick();
        waitFor(() -> CollectionFragment.getInstance().isVisible());
        assertFalse(HistoryFragment.getInstance().isVisible());
        main.findViewById(R.id.fyt_home).performClick();
        waitFor(() -> HomeFragment.getInstance().isVisible());
        assertTrue(main.findViewById(R.id.fyt_home).isSelected());
        assertFalse(CollectionFragment.getInstance().isVisible());
        main.findViewById(R.id.fyt_my).performClick();
        waitFor(() -> MyFragment.getInstance().isVisible());

        // Clears earlier starts so that the scan button's intent is the one read.
        nextStarted(main);
        main.findViewById(R.id.img_scan).performClick();
        assertEquals(ScanActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // The second Back within 2 s ends the process (System.exit), so only the first is pressed here.
        try {
            assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
            assertFalse(main.isFinishing());
        } finally {
            // The static flag is reset in finally, so a Back press that set it cannot carry into
            // later tests.
            setStatic(BaseActivity.class, "isExitAPP", false);
        }
    }

    @Test
    public void tabsSwitchAfterTheScreenIsRecreated() {
        useSavedAddress();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        tapShows(c.get(), R.id.fyt_my, MyFragment.getInstance());
        MainActivity main = c.recreate().get(); // e.g. the device is rotated
        waitFor(() -> true);
        tapShows(main, R.id.fyt_home, HomeFragment.getInstance());
        tapShows(main, R.id.fyt_my, MyFragment.getInstance());
    }

    @Test
    public void loggedOutHistoryAndFavouritesOpenMyTab() {
        MainActivity main = openMainLoggedOut();
        for (int id : new int[] {R.id.fyt_history, R.id.fyt_collection, R.id.home_imgbtn_history,
                R.id.home_imgbtn_collection}) {
            // Each pass starts from the home tab, because the home buttons are only on that
            // fragment and a gated click leaves the user on My.
            main.findViewById(R.id.fyt_home).performClick();
            waitFor(() -> HomeFragment.getInstance().isVisible());
            clickToasts(main, id, "请先登录");
            assertTrue(MyFragment.getInstance().isVisible());
            assertTrue(main.findViewById(R.id.fyt_my).isSelected());
            // Neither gated fragment is ever added, so the click never showed them even briefly.
            assertFalse(HistoryFragment.getInstance().isAdded());
            assertFalse(CollectionFragment.getInstance().isAdded());
        }
    }

    @Test
    public void offlineTabsAndHomeButtonsToastNetError() {
        MainActivity main = openMainLoggedOut();
        // Going offline only after opening keeps the home screen built; from here on the app sees
        // no active network.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String netError = context.getString(R.string.net_error);
        for (int id : new int[] {R.id.fyt_history, R.id.fyt_collection, R.id.home_imgbtn_history,
                R.id.home_imgbtn_collection, R.id.home_imgbtn_lucky, R.id.home_imgbtn_prize}) {
            clickToasts(main, id, netError);
            assertTrue(HomeFragment.getInstance().isVisible());
            assertTrue(main.findViewById(R.id.fyt_home).isSelected());
            // No activity is started, so the lucky and prize buttons are also blocked while
            // offline.
            assertNull(nextStarted(main));
        }
        // The scan entries open without a network check.
        main.findViewById(R.id.home_imgbtn_qrcode_scan).performClick();
        assertEquals(ScanActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
