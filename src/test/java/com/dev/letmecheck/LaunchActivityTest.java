/*
 * Tests the launch screen's version check against the test server at the saved server address.
 * server.setVersions sets the two version values the server reports, and each case checks where
 * launch goes next. The current version goes to main; an optional update goes to main with a toast
 * and a My-tab hint; a forced update goes to the update page; offline or unreachable goes to main
 * with a network toast; a server error goes nowhere. The last case saves an address through
 * TestActivity and checks that the next launch uses it in place of the static URL.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.net.ConnectivityManager;
import android.view.View;

import com.dev.letmecheck.activity.LaunchActivity;
import com.dev.letmecheck.activity.MainActivity;
import com.dev.letmecheck.activity.TestActivity;
import com.dev.letmecheck.activity.UpdateActivity;
import com.dev.letmecheck.common.AppConstant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Launch and version check, against the stand-in named by the saved server address. */
public class LaunchActivityTest extends AppTestBase {

    /**
     * Starts the launch activity and polls until it starts another activity, then returns that
     * intent; the one-slot array lets the lambda hand back the value it found.
     */
    private Intent launchUntilStarted(ActivityController<LaunchActivity> launch) {
        launch.setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(launch.get()).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void currentVersionOpensMain() {
        server.setVersions("1.0", "1.0");
        Intent next = launchUntilStarted(Robolectric.buildActivity(LaunchActivity.class));
        assertEquals(server.url(), AppConstant.REQUEST_MCSS_URL);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, CacheBean.getClient().getIsUpdate());
        assertEquals(1.0, CacheBean.getClient().getVersionNo(), 0);
    }

    @Test
    public void optionalUpdateToastsAndHintsOnMyTab() {
        // Compared with 1.0, 1.0: raising only the first value to 1.5 with the second at 0.5 gives
        // the optional path, while forcedUpdatePage also raises the second value to 1.5.
        server.setVersions("1.5", "0.5");
        Intent next = launchUntilStarted(Robolectric.buildActivity(LaunchActivity.class));
        assertEquals("有新版本啦,可以进入个人中心更新哦~!", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> true);
        main.findViewById(R.id.fyt_my).performClick();
        // The hint view belongs to the My fragment, so it can be null until that tab has been
        // built.
        waitFor(() -> main.findViewById(R.id.my_tv_isupdate) != null
                && main.findViewById(R.id.my_tv_isupdate).getVisibility() == View.VISIBLE);
    }

    @Test
    public void forcedUpdateOpensUpdatePage() {
        server.setVersions("2.0", "1.5");
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class);
        Intent next = launchUntilStarted(launch);
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());
        // The update page is given the server's version-info page for the new version, with client
        // platform 2.
        assertEquals(server.url() + "/newVersionInfo?versionNo=2.0&clientPlatform=2",
                next.getStringExtra("loadUrl"));
        // On a forced update the launch screen finishes, so Back cannot return to it.
        assertTrue(launch.get().isFinishing());
    }

    @Test
    public void serverErrorToastsAndStays() throws Exception {
        // With the first version set to unset, the check fails and two toasts are expected.
        server.setVersions("unset", "1.0");
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // Sleeping past two seconds checks that no delayed start of another screen follows the
        // error.
        Thread.sleep(2200);
        waitFor(() -> true);
        assertNull(shadowOf(launch.get()).getNextStartedActivity());
        assertTrue(!launch.get().isFinishing());
    }

    @Test
    public void offlineToastsAndOpensMain() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // A null active network makes the app treat itself as offline before any request is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent next = launchUntilStarted(Robolectric.buildActivity(LaunchActivity.class));
        assertEquals(context.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> true);
        assertTrue(main.findViewById(R.id.fyt_home).isSelected());
        assertNotNull(main.findViewById(R.id.home_slide_show));
    }

    @Test
    public void unreachableServerToastsAndOpensMain() {
        // With the server stopped, the request fails and launch falls back to main, as it does
        // when offline.
        server.stop();
        Intent next = launchUntilStarted(Robolectric.buildActivity(LaunchActivity.class));
        assertEquals(context.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void typedServerAddressIsSavedAndUsedByNextLaunch() {
        SharedPreferences prefs = context.getSharedPreferences("getAddr", Context.MODE_PRIVATE);
        // Clearing the prefs ensures that the saved address comes only from this test's save.
        prefs.edit().clear().commit();
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        ((EditText) test.findViewById(R.id.test_et_request)).setText(server.url());
        test.findViewById(R.id.test_btn_ok).performClick();
        assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
        assertEquals("yes", prefs.getString("isMemory", ""));
        assertEquals(server.url(), prefs.getString("sevAddr", ""));
        assertEquals(server.url(), AppConstant.REQUEST_MCSS_URL);

        // Overwriting the static URL shows that the next launch reads the saved address again,
        // because the update URL still points at the test server.
        AppConstant.REQUEST_MCSS_URL = "http://mobile.example";
        server.setVersions("2.0", "1.5");
        Intent next = launchUntilStarted(Robolectric.buildActivity(LaunchActivity.class));
        assertEquals(server.url() + "/newVersionInfo?versionNo=2.0&clientPlatform=2", next.getStringExtra("loadUrl"));
    }
}
