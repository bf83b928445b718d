/*
 * Tests the web screens: the update page, the QR code page, the template page, and the about
 * screen's help and safety tabs. open starts a screen with its URL in the "loadUrl" extra. loaded
 * waits until the WebView asks for that URL and checks that the progress bar hides at 100. Then
 * page script calls are made through callPage, and the test checks the intent, toast or popup each
 * one produces. pageArg reads a bridge argument from the server's own markup, so the test sends
 * what the page would send.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.dev.letmecheck.activity.AboutActivity;
import com.dev.letmecheck.activity.IntegralActivity;
import com.dev.letmecheck.activity.PrizeWebActivity;
import com.dev.letmecheck.activity.QRCodeWebActivity;
import com.dev.letmecheck.activity.UpdateActivity;
import com.dev.letmecheck.activity.ViewWebActivity;
import com.dev.letmecheck.common.TemplateWebActivity;
import com.dev.letmecheck.fragment.HelpFragment;
import com.dev.letmecheck.fragment.SafetyFragment;
import com.dev.letmecheck.utils.HttpUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The update, QR code, template and about (help, safety) web screens. */
public class WebScreensTest extends AppTestBase {

    private static <T extends Activity> T open(Class<T> screen, String url) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("loadUrl", url)).setup().get();
    }

    /** Waits for the url to load, then finishes the page: the progress bar must hide. */
    private static WebView loaded(Activity screen, int webId, int progressId, String url) {
        WebView web = (WebView) screen.findViewById(webId);
        // Loading may happen after setup returns, so the last loaded URL is polled. The progress
        // bar must still be visible until progress reaches 100.
        waitFor(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
        assertEquals(View.VISIBLE, screen.findViewById(progressId).getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        waitFor(() -> screen.findViewById(progressId).getVisibility() == View.GONE);
        return web;
    }

    /** The string a stand-in page hands to window.ScriptUtil.method(...) in its markup. */
    private static String pageArg(String html, String method) {
        Matcher m = Pattern.compile(method + "\\(&quot;(.*?)&quot;\\)").matcher(html);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void updatePageOpensBrowser() throws Exception {
        server.setVersions("2.0", "1.5");
        String url = server.url() + "/newVersionInfo?versionNo=2.0&clientPlatform=2";
        UpdateActivity update = open(UpdateActivity.class, url);
        WebView web = loaded(update, R.id.update_web_content, R.id.update_web_progress, url);
        // The download link is read from the same page the WebView loaded and passed back through
        // the bridge, as the page's script would do.
        String download = pageArg(HttpUtil.doGet(url), "openBrowser");
        callPage(web, "openBrowser", download);
        Intent browser = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(download, browser.getDataString());
    }

    @Test
    public void qrCodePagePopupAndTemplateBridge() throws Exception {
        useSavedAddress();
        String url = server.url() + "/termsOfService";
        WebView qr = loaded(open(QRCodeWebActivity.class, url), R.id.qrcode_web_content, R.id.qrcode_web_progress, url);
        // A first call shows the popup and a second call hides it again.
        callPage(qr, "showPopupWindow");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        callPage(qr, "showPopupWindow");
        assertFalse(popup.isShowing());

        TemplateWebActivity template = open(TemplateWebActivity.class, url);
        WebView web = loaded(template, R.id.web_template_content, R.id.web_template_progress, url);
        callPage(web, "showMsg", "来自服务器页面");
        assertEquals("来自服务器页面", ShadowToast.getTextOfLatestToast());
        // a link to another host loads there (the WebView shadow fetches nothing) without the bridge
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://outside.example/page");
        waitFor(() -> "http://outside.example/page".equals(shadowOf(web).getLastLoadedUrl()));
        // After leaving for another host, the WebView no longer exposes the ScriptUtil bridge.
        // Coming back to the server's URL adds it again.
        assertNull(shadowOf(web).getJavascriptInterface("ScriptUtil"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        waitFor(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
        assertNotNull(shadowOf(web).getJavascriptInterface("ScriptUtil"));
    }

    @Test
    public void aboutHelpAndSafetyTabs() throws Exception {
        loginThroughApp("13900000021", "secret21");
        // The logged-in client's session id is part of both the help URL and the safety URL.
        String sid = CacheBean.getClient().getSessionId();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The tab's fragment creates its WebView later, so the test waits until the view exists.
        waitFor(() -> about.findViewById(R.id.about_help_web_content) != null);
        String helpUrl = server.url() + "/answerQuestions?sessionId=" + sid;
        WebView help = loaded(about, R.id.about_help_web_content, R.id.about_help_web_progress, helpUrl);
        // getResulet asks the server for the given path and returns the reply text to the page.
        assertTrue(((String) callPage(help, "getResulet", "/a/scoreRule")).contains("\"ruleInfo\":\"注册成功即送"));
        // The help page itself calls selectRuleTab, which is checked before the test calls it the
        // same way.
        assertTrue(HttpUtil.doGet(helpUrl).contains("ScriptUtil.selectRuleTab()"));
        callPage(help, "selectRuleTab");
        waitFor(() -> true);
        Intent rules = shadowOf(about).getNextStartedActivity();
        assertEquals(IntegralActivity.class.getName(), rules.getComponent().getClassName());
        // The rule tab is chosen through the "select" extra; 0 would mean the extra is missing.
        assertEquals(IntegralActivity.RULE_FRAGMENT, rules.getIntExtra("select", 0));

        about.findViewById(R.id.fyt_about_safety).performClick();
        waitFor(() -> about.findViewById(R.id.about_safety_web_content) != null);
        String safetyUrl = server.url() + "/securityCenter?sessionId=" + sid;
        WebView safety = loaded(about, R.id.about_safety_web_content, R.id.about_safety_web_progress, safetyUrl);
        // The argument comes from the safety page's markup. For a new account, the toast reports 0
        // queries and 0 non-genuine results.
        String mine = pageArg(HttpUtil.doGet(safetyUrl), "showMsg");
        callPage(safety, "showMsg", mine);
        assertEquals("您已查询 0 次, 其中 0 次非正品", ShadowToast.getTextOfLatestToast());
        callPage(safety, "selectRuleTab");
        waitFor(() -> true);
        assertEquals(IntegralActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        linksLeaveForOtherSites(about, safety);
    }

    @Test
    public void linksToOtherSitesOpenInTheBrowser() throws Exception {
        useSavedAddress();
        String url = server.url() + "/newVersionInfo";
        // Each pair names a screen class and the id of its WebView.
        for (Object[] screen : new Object[][] {{UpdateActivity.class, R.id.update_web_content},
                {QRCodeWebActivity.class, R.id.qrcode_web_content}, {ViewWebActivity.class, R.id.view_web_content},
                {PrizeWebActivity.class, R.id.prize_view_web_content}}) {
            Activity a = open((Class<? extends Activity>) screen[0], url);
            linksLeaveForOtherSites(a, (WebView) a.findViewById((Integer) screen[1]));
        }
        // a product page of a vendor's site keeps that site's links
        ViewWebActivity vendor = open(ViewWebActivity.class, "http://vendor.example/p?s=1");
        WebView web = vendor.findViewById(R.id.view_web_content);
        // A link on the same vendor host as the opened product page stays inside the WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://vendor.example/q");
        waitFor(() -> "http://vendor.example/q".equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void aboutTabsSwitchAfterTheScreenIsRecreated() {
        ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).setup();
        MainTabsTest.tapShows(c.get(), R.id.fyt_about_safety, SafetyFragment.getInstance());
        // recreate gives a new AboutActivity, while the fragments' getInstance singletons stay the
        // same. Tapping both tabs afterwards checks that the new activity still switches them.
        AboutActivity about = c.recreate().get(); // e.g. the device is rotated
        waitFor(() -> true);
        MainTabsTest.tapShows(about, R.id.fyt_about_safety, SafetyFragment.getInstance());
        MainTabsTest.tapShows(about, R.id.fyt_about_help, HelpFragment.getInstance());
    }
}
