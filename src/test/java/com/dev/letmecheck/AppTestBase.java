package com.dev.letmecheck;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dev.letmecheck.activity.MainActivity;
import com.dev.letmecheck.activity.TestActivity;
import com.dev.letmecheck.fragment.CollectionFragment;
import com.dev.letmecheck.fragment.HistoryFragment;
import com.dev.letmecheck.fragment.HomeFragment;
import com.dev.letmecheck.fragment.MyFragment;
import com.dev.letmecheck.utils.HttpUtil;
import com.dev.mcss.McssServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Shared by the app's tests: a fresh MCSS stand-in per test, the app pointed at it the app's own way
 * (prefs getAddr, as TestActivity saves and reads them), and the app's process-wide state reset, since
 * Robolectric keeps static fields from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected McssServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new McssServer(0);
        server.start();
        context.getSharedPreferences("getAddr", Context.MODE_PRIVATE).edit()
                .putString("isMemory", "yes").putString("sevAddr", server.url()).commit();
        CacheBean.clearCacheBean();
        HttpUtil.clearCookies();
        HomeFragment.releaseInstance();
        HistoryFragment.releaseInstance();
        CollectionFragment.releaseInstance();
        MyFragment.releaseInstance();
        for (String name : new String[] {"homeFragment", "historyFragment", "collectionFragment", "myFragment"}) {
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Reads the saved address into the app, as TestActivity does when it opens. */
    protected void useSavedAddress() {
        Robolectric.buildActivity(TestActivity.class).setup();
    }

    /** Runs the main looper until the condition holds (the app's threads post back to it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
