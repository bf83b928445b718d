/*
 * Each test gets a new McssServer and reset app statics before it runs, then uses helpers that all
 * wait through waitFor: the app's threads post their results to the main looper, and waitFor idles
 * that looper in a polling loop until a condition holds or ten seconds pass. register and post
 * reach the server through HttpUtil directly, loginThroughApp and tap go through the screens, and
 * callPage invokes a WebView's ScriptUtil bridge on a thread with its own looper.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dev.letmecheck.activity.LoginActivity;
import com.dev.letmecheck.activity.MainActivity;
import com.dev.letmecheck.activity.TestActivity;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.entity.Client;
import com.dev.letmecheck.fragment.CollectionFragment;
import com.dev.letmecheck.fragment.HistoryFragment;
import com.dev.letmecheck.fragment.HomeFragment;
import com.dev.letmecheck.fragment.MyFragment;
import com.dev.letmecheck.utils.HttpUtil;
import com.dev.mcss.McssServer;

import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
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
        // Port 0 lets the server take any free port; server.url() carries it, so no test
        // hard-codes an address.
        server = new McssServer(0);
        server.start();
        // commit rather than apply, so both keys are on disk before any screen reads them.
        context.getSharedPreferences("getAddr", Context.MODE_PRIVATE).edit()
                .putString("isMemory", "yes").putString("sevAddr", server.url()).commit();
        // A fresh Client drops any logged-in user an earlier test left in CacheBean.
        setStatic(CacheBean.class, "client", new Client());
        HttpUtil.clearCookies();
        HomeFragment.releaseInstance();
        HistoryFragment.releaseInstance();
        CollectionFragment.releaseInstance();
        MyFragment.releaseInstance();
        // MainActivity holds its own static references to the four fragments; they are nulled
        // along with the singletons released above.
        for (String name : new String[] {"homeFragment", "historyFragment", "collectionFragment", "myFragment"}) {
            setStatic(MainActivity.class, name, null);
        }
        setStatic(MyFragment.class, "status", MyFragment.LOGIN_STATUS_FALSE);
        setStatic(MyFragment.class, "path", null);
        setStatic(BaseActivity.class, "isExitAPP", false);
    }

    /**
     * Writes a private static field; the name must match a field declared on exactly that class,
     * or NoSuchFieldException fails the test.
     */
    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @After
    public void stopServer() {
        // Runs in After, so the server is stopped even when the test failed.
        server.stop();
    }

    /** Reads the saved address into the app, as TestActivity does when it opens. */
    protected void useSavedAddress() {
        Robolectric.buildActivity(TestActivity.class).setup();
    }

    /** Creates an account at the stand-in through the app's own HTTP client, as the register screens do. */
    protected void register(String mobile, String password) throws Exception {
        // Order matters: loading the image-code picture makes the server issue the code step1
        // checks, and sendRandomCode issues the SMS code step2 checks. All four calls share
        // HttpUtil's cookies and so form one session.
        HttpUtil.getHttpBitmap(server.url() + "/validateCode");
        post("/register/step1", "mobile", mobile, "imageCode", server.lastImageCode());
        HttpUtil.doGet(server.url() + "/register/sendRandomCode");
        post("/register/step2", "mobileVerifyCode", server.lastSmsCode(mobile), "password", password);
        // Clearing cookies leaves no session behind for the app's own login later.
        HttpUtil.clearCookies();
    }

    protected String post(String path, String... pairs) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // pairs alternate name and value; an odd count throws ArrayIndexOutOfBoundsException at
        // the last name.
        for (int i = 0; i < pairs.length; i += 2) {
            params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
        }
        return HttpUtil.doPost(params, server.url() + path);
    }

    /** Registers, opens the main screen on the My tab and logs in through LoginActivity. */
    protected MainActivity loginThroughApp(String mobile, String password) throws Exception {
        register(mobile, password);
        useSavedAddress();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        main.findViewById(R.id.fyt_my).performClick();
        waitFor(() -> true);
        // The login screen is built directly rather than from the intent the My tab started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_username)).setText(mobile);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_ok).performClick();
        TextView name = (TextView) main.findViewById(R.id.my_tv_name);
        // Logged in once the login screen finishes and the My tab shows the name CacheBean's
        // client now holds.
        waitFor(() -> login.isFinishing() && name.getText().toString().equals(CacheBean.getClient().getName()));
        return main;
    }

    /** Taps a view of the screen and lets the main looper run what the tap queued. */
    protected static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /**
     * Calls the page's ScriptUtil bridge of a WebView, as the page's script would, and returns its answer. As in a
     * WebView, the call runs on a bridge thread of its own (with a looper), not on the main thread.
     */
    protected static Object callPage(WebView web, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("ScriptUtil");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            // The method is found by name and argument count only, so overloads with the same
            // count are not told apart.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // A new HandlerThread per call supplies the looper a WebView bridge thread has.
                HandlerThread thread = new HandlerThread("JavaBridge");
                thread.start();
                FutureTask<Object> call = new FutureTask<Object>(() -> m.invoke(bridge, args));
                new Handler(thread.getLooper()).post(call);
                // Waits at most ten seconds; an exception inside the method arrives as an
                // ExecutionException wrapping the InvocationTargetException.
                Object result = call.get(10, TimeUnit.SECONDS);
                thread.quitSafely();
                // One main-looper round so whatever the bridge posted to the main thread has
                // happened before the result is returned.
                waitFor(() -> true);
                return result;
            }
        }
        // No method with that name and argument count fails the test with the method name as
        // message.
        throw new AssertionError(method);
    }

    /** A page's link to another site opens in the browser, not in the view that lends pages ScriptUtil; the server's loads there. */
    protected void linksLeaveForOtherSites(Activity screen, WebView web) {
        String outside = "http://outside.example/page", own = server.url() + "/termsOfService";
        shadowOf(screen).clearNextStartedActivities();
        // Calls the WebViewClient as the WebView does on a link; for the other site the screen
        // must start an activity whose data is that URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, outside);
        waitFor(() -> true);
        assertEquals(outside, shadowOf(screen).getNextStartedActivity().getDataString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, own);
        // The server's own page must load in the view instead, and start no activity.
        waitFor(() -> own.equals(shadowOf(web).getLastLoadedUrl()));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Runs the main looper until the condition holds (the app's threads post back to it). */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline counted from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The condition is tested after each idle, so waitFor(() -> true) means exactly one
            // round of the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails with "timed out" once the deadline passes without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep lets background threads move on between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
