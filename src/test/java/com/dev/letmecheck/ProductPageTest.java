/*
 * Tests ViewWebActivity as a product page: the button bar that the page script sets, collecting
 * and uncollecting, buying, sharing and the error popup. open builds the screen with a title and
 * loadUrl. pageScriptRuns then feeds it the setWebBtn argument found in a page body and ends
 * loading, which shows the bar. The collection list is read from /a/myCollect to check what the
 * server stored. Shares are checked through the started intents and the IWXAPI log.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dev.letmecheck.activity.ViewWebActivity;
import com.dev.letmecheck.utils.HttpUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The product page, its button bar and the page's error popup. */
public class ProductPageTest extends AppTestBase {

    /**
     * Product query strings, used as they stand both in addresses and in the stored collection
     * entries.
     */
    private static final String HY001 = "s=HY001&u=3F9A2C7E51B04D8E9A6C2B7F0D1E4A53";
    private static final String HY002 = "s=HY002&u=8C1D5E7A2B9F4C3E6A0D1B8E7F2C5A94";

    /**
     * Set by open and used by the helpers and tests after it.
     */
    private ViewWebActivity page;
    private WebView web;

    /** Opens the page as a history row does and waits for the WebView to be given the url. */
    private void open(String url) {
        page = Robolectric.buildActivity(ViewWebActivity.class,
                new Intent().putExtra("title", "扫描结果").putExtra("loadUrl", url)).setup().get();
        web = (WebView) page.findViewById(R.id.view_web_content);
        // The WebView gets its address later, so the test waits for that exact address.
        waitFor(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
    }

    /** What the page's script would call: ScriptUtil.setWebBtn with the stand-in's buttons, then page finished. */
    private void pageScriptRuns(String url) throws Exception {
        // Fetches the page body and captures the argument of setWebBtn(JSON.stringify(...)). The
        // greedy match runs to the last ");" on the line.
        Matcher m = Pattern.compile("setWebBtn\\(JSON\\.stringify\\((.*)\\)\\);").matcher(HttpUtil.doGet(url));
        assertTrue(m.find());
        callPage(web, "setWebBtn", m.group(1));
        // Progress 100 ends loading, which hides the progress bar.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        waitFor(() -> true);
    }

    /**
     * Raw text of the current user's first ten collected items. Failures become unchecked, so
     * waitFor conditions can call it.
     */
    private String favourites() {
        try {
            return HttpUtil.doGet(server.url() + "/a/myCollect?pageNo=1&pageSize=10");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String popup(int id) {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void collectAndUncollect() throws Exception {
        loginThroughApp("13900000011", "secret11");
        String url = server.url() + "/view?" + HY001;
        open(url);
        // The WebView's cookie carries the logged-in session id, so page requests act as this
        // user.
        assertEquals("JSESSIONID=" + CacheBean.getClient().getSessionId(), CookieManager.getInstance().getCookie(url));
        // The bar stays hidden until the page sets its buttons.
        assertEquals(View.GONE, page.findViewById(R.id.view_web_lyt_bottom_menu).getVisibility());
        pageScriptRuns(url);
        assertEquals(View.GONE, page.findViewById(R.id.view_web_progress).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.view_web_lyt_bottom_menu).getVisibility());

        tap(page, R.id.view_web_collect);
        assertEquals("收藏成功", popup(R.id.view_web_pop_msg));
        // The server stores the item's query string as its params.
        waitFor(() -> favourites().contains("\"params\":\"" + HY001 + "\""));

        tap(page, R.id.view_web_collect);
        // A second tap on the same item uncollects it.
        assertEquals("取消收藏", popup(R.id.view_web_pop_msg));
        // Afterwards the user's collection count is zero.
        waitFor(() -> favourites().contains("\"count\":0"));
    }

    @Test
    public void collectAndShareAnotherItemOfTheView() throws Exception {
        loginThroughApp("13900000012", "secret12");
        // Scans add a tag type, the phone number and a device token to the address.
        String scanned = server.url() + "/specialScan?" + HY001 + "&tagType=1&mobile=13900000012&deviceToken=t";
        open(scanned);
        pageScriptRuns(scanned);
        tap(page, R.id.view_web_collect);
        waitFor(() -> favourites().contains(HY001));
        // the user follows a link in the view to another product, whose page sets its own buttons
        pageScriptRuns(server.url() + "/view?" + HY002);
        tap(page, R.id.view_web_collect);
        assertEquals("收藏成功", popup(R.id.view_web_pop_msg));
        waitFor(() -> favourites().contains(HY002) && favourites().contains(HY001));

        // the share link is the product shown, not the scan's url with the phone number
        tap(page, R.id.view_web_share);
        tap(page, R.id.view_web_share_qq);
        // The share's send intent sits inside the started chooser.
        Intent send = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.url() + "/view?" + HY002, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void buyShareAndErrorButtons() throws Exception {
        // No login here. The later /a/personal request therefore gets the not-logged-in answer.
        useSavedAddress();
        open(server.url() + "/view?" + HY001);
        pageScriptRuns(server.url() + "/view?" + HY001);

        tap(page, R.id.view_web_buy);
        // Buy opens the product's shop address from the page's buttons in an outside viewer.
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://shop.example/hy001", browser.getDataString());

        tap(page, R.id.view_web_share);
        assertEquals(View.VISIBLE, page.findViewById(R.id.view_web_lyt_share_menu).getVisibility());
        tap(page, R.id.view_web_share_weixin);
        tap(page, R.id.view_web_share_friend);
        // Choosing a share target closes the menu.
        assertEquals(View.GONE, page.findViewById(R.id.view_web_lyt_share_menu).getVisibility());
        String sent = " webpageUrl=" + server.url() + "/view?" + HY001 + " title=华源典藏白酒 500ml description=华源酒业有限公司 正品";
        // Log entries 1 and 2 come from the two WeChat taps: scene=0 from weixin and scene=1 from
        // friend. Both carry the page address, title and description.
        assertTrue(ShadowLog.getLogsForTag("IWXAPI").get(1).msg.contains("scene=0" + sent));
        assertTrue(ShadowLog.getLogsForTag("IWXAPI").get(2).msg.contains("scene=1" + sent));

        // Both targets send the page address as plain text through a chooser.
        for (int id : new int[] {R.id.view_web_share_sina, R.id.view_web_share_qq}) {
            tap(page, id);
            Intent chooser = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals(server.url() + "/view?" + HY001, send.getStringExtra(Intent.EXTRA_TEXT));
        }

        // a product without a shop: the buy button only says so
        pageScriptRuns(server.url() + "/view?" + HY002);
        tap(page, R.id.view_web_buy);
        // With no shop address, buy shows only this toast and starts nothing.
        assertEquals("该商品暂未开放该功能!", ShadowToast.getTextOfLatestToast());

        // a page body that is the server's "not logged in" answer
        String body = HttpUtil.doGet(server.url() + "/a/personal");
        callPage(web, "popupMsg", body);
        assertEquals("错误提示", popup(R.id.public_pop_title));
        assertFalse(popup(R.id.public_pop_msg).isEmpty());
        // The popup message is the errorMsg that the body carries with status 9.
        assertTrue(body.contains("\"status\":\"9\"") && body.contains("\"errorMsg\":\"" + popup(R.id.public_pop_msg) + "\""));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        error.findViewById(R.id.public_pop_ok).performClick();
        // The popup's OK button closes it.
        assertFalse(error.isShowing());
    }
}
