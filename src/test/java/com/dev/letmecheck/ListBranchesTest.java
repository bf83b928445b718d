/*
 * Covers the paging and error paths of the history, favourites, points details and gifts lists,
 * plus the lucky page, for a logged-in user. The history test fills the server with 21 scans and
 * walks pages of 10 until the footer reports no more data. The session test logs the user out on
 * the server. It then expects each list to end empty, with the server's expired-session message in
 * a popup that must be closed before the next check.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.ListView;

import com.dev.letmecheck.activity.IntegralActivity;
import com.dev.letmecheck.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The paging and error branches the history, favourites, points and gifts lists share. */
public class ListBranchesTest extends UserStateTestBase {

    /**
     * The server's message for an ended session, expected in every list's error popup.
     */
    private static final String EXPIRED = "登录已失效，请重新登录";

    @Test
    public void historyPagesUpToCountAndTabsAndRefreshStartAgain() throws Exception {
        MainActivity main = loginThroughApp("13800000016", "secret16");
        for (int i = 0; i < 20; i++) {
            // Twenty scans of type 1 alternate between two codes; the one extra scan of type 2 is
            // the only row the NFC filter shows.
            scan(i % 2 == 0 ? HY001 : LM010, 1);
        }
        scan(HY002, 2);
        tap(main, R.id.fyt_history);
        ListView list = main.findViewById(R.id.history_list_content);
        int footer = R.id.history_tv_load_more_data;
        // Pages hold 10 rows: the first page shows 10, scrolling brings it to 20, and a third
        // request adds nothing, so the footer switches to no more data while the count stays at
        // 20.
        waitForRows(list, 10, footer, R.string.collection_tv_load_more_data);
        scrollToFooter(list);
        waitForRows(list, 20, footer, R.string.collection_tv_load_more_data);
        scrollToFooter(list);
        waitForRows(list, 20, footer, R.string.collection_tv_no_more_data);

        tap(main, R.id.history_nfc_select);
        waitForRows(list, 1, footer, R.string.collection_tv_load_more_data);
        tap(main, R.id.history_iv_refresh);
        // Refresh starts over from the first page of the QR filter, so the list is back to 10 rows
        // and the QR filter is selected again.
        waitForRows(list, 10, footer, R.string.collection_tv_load_more_data);
        assertTrue(main.findViewById(R.id.history_qrcode_select).isSelected());
    }

    @Test
    public void endedSessionShowsTheServersErrorInEachList() throws Exception {
        MainActivity main = loginThroughApp("13800000017", "secret17");
        String sid = CacheBean.getClient().getSessionId();
        // Logging out on the server leaves the app holding a session id that has ended.
        post("/a/logout", "sid", sid);

        tap(main, R.id.fyt_history);
        waitForRows(main.findViewById(R.id.history_list_content), 0, R.id.history_tv_load_more_data,
                R.string.collection_tv_no_more_data);
        assertErrorPopupAndClose();
        tap(main, R.id.fyt_collection);
        waitForRows(main.findViewById(R.id.collection_list_content), 0, R.id.collection_footer_tv_load_more,
                R.string.collection_tv_no_more_data);
        assertErrorPopupAndClose();

        tap(main, R.id.fyt_home);
        tap(main, R.id.home_imgbtn_prize);
        IntegralActivity pc = openStarted(main, IntegralActivity.class);
        waitForRows(pc.findViewById(R.id.gift_list_content), 0, R.id.gift_footer_tv_load_more,
                R.string.collection_tv_no_more_data);
        assertErrorPopupAndClose();
        tap(pc, R.id.fyt_integral_more);
        waitForRows(pc.findViewById(R.id.integral_more_list_content), 0, R.id.integral_more_tv_load_more_data,
                R.string.collection_tv_no_more_data);
        assertErrorPopupAndClose();

        tap(pc, R.id.fyt_integral_lucky);
        WebView lucky = pc.findViewById(R.id.lucky_web_content);
        String url = server.url() + "/a/activity?sessionId=" + sid;
        waitFor(() -> url.equals(shadowOf(lucky).getLastLoadedUrl()));
        // When the lucky page finishes loading, the app reads the body back through its script
        // bridge; passing the server's reply to popupMsg, as the page would, shows the expired
        // message.
        pageFinished(lucky);
        assertEquals("javascript:window.ScriptUtil.popupMsg(document.body.innerHTML);", shadowOf(lucky).getLastLoadedUrl());
        callPage(lucky, "popupMsg", get(url.substring(server.url().length())));
        assertErrorPopupAndClose();
    }

    /** The list's error popup says what the server said; its OK closes it (so the next check sees a new one). */
    private static void assertErrorPopupAndClose() {
        assertEquals(EXPIRED, dialogText(R.id.public_pop_msg));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        popup.findViewById(R.id.public_pop_ok).performClick();
        assertFalse(popup.isShowing());
    }
}
