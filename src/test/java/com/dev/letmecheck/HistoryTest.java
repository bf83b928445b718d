/*
 * Checks the scan history tab against the server: scans recorded for a logged-in user appear in
 * the QR list or, after switching, the NFC list, newest first, each with a timestamped title, the
 * product name and a success or error icon, and a tapped row opens the product page. Further tests
 * cover paging at ten rows per page, a footer shown again before the first reply, and a reply
 * meant for the list that was left not landing in the new one.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dev.letmecheck.activity.MainActivity;
import com.dev.letmecheck.activity.ViewWebActivity;

import java.util.List;

import org.junit.Test;

/** The scan history tab, QR and NFC lists of what the user scanned. */
public class HistoryTest extends UserStateTestBase {

    @Test
    public void historyListsQrAndNfcScansAndOpensTheProduct() throws Exception {
        MainActivity main = loginThroughApp("13800000012", "secret12");
        // The second argument is the scan type: rows scanned with 1 show in the QR list and with 2
        // in the NFC list.
        scan(HY001, 1);
        scan(LM010, 1);
        scan(HY002, 2);
        tap(main, R.id.fyt_history);
        ListView list = main.findViewById(R.id.history_list_content);
        // Two QR rows, newest first, and the footer offering more.
        waitForRows(list, 2, R.id.history_tv_load_more_data, R.string.collection_tv_load_more_data);

        List<View> qr = rows(list);
        assertEquals("明前龙井 礼盒装", text(qr.get(0), R.id.history_tv_content));
        assertEquals("华源典藏白酒 500ml", text(qr.get(1), R.id.history_tv_content));
        assertTrue(text(qr.get(1), R.id.history_tv_title),
                text(qr.get(1), R.id.history_tv_title).matches("您于\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d通过\"二维码防伪\"验证了"));
        // LM010's row shows the error icon and HY001's the success icon.
        assertEquals(R.drawable.i_error, icon(qr.get(0)));
        assertEquals(R.drawable.i_success, icon(qr.get(1)));

        tap(main, R.id.history_nfc_select);
        // Switching to NFC replaces the rows with the single NFC scan.
        waitForRows(list, 1, R.id.history_tv_load_more_data, R.string.collection_tv_load_more_data);
        View nfc = rows(list).get(0);
        assertTrue(text(nfc, R.id.history_tv_title).endsWith("通过\"NFC防伪\"验证了"));
        assertEquals("华源窖藏白酒 250ml", text(nfc, R.id.history_tv_content));

        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewWebActivity.class.getName(), next.getComponent().getClassName());
        // The row's URL is built from the product, requestType=0 and the current session id.
        assertEquals(server.url() + "/view?" + HY002 + "&requestType=0&sessionId=" + CacheBean.getClient().getSessionId(),
                next.getStringExtra("loadUrl"));
    }

    @Test
    public void lastPartialPageLoadsOnScroll() throws Exception {
        MainActivity main = loginThroughApp("13800000018", "secret18");
        // Eleven scans: a full first page of ten, then one row on page two.
        for (int i = 0; i < 11; i++) {
            scan(HY001, 1);
        }
        tap(main, R.id.fyt_history);
        ListView list = main.findViewById(R.id.history_list_content);
        waitForRows(list, 10, R.id.history_tv_load_more_data, R.string.collection_tv_load_more_data);
        // Showing the footer loads page two with the eleventh row; showing it again finds nothing
        // more, the count stays 11 and the footer switches to the no-more-data text.
        scrollToFooter(list);
        waitForRows(list, 11, R.id.history_tv_load_more_data, R.string.collection_tv_load_more_data);
        scrollToFooter(list);
        waitForRows(list, 11, R.id.history_tv_load_more_data, R.string.collection_tv_no_more_data);
    }

    @Test
    public void pageAskedOnceWhenTheFooterShowsAgainBeforeItsReply() throws Exception {
        MainActivity main = loginThroughApp("13800000019", "secret19");
        scan(HY001, 1);
        footerAgainBeforeFirstPage(main, R.id.fyt_history, R.id.history_list_content, R.id.history_tv_load_more_data, 1);
    }

    @Test
    public void replyOfTheTabLeftIsNotAddedToTheNewTab() throws Exception {
        MainActivity main = loginThroughApp("13800000020", "secret20");
        scan(HY001, 1);
        scan(LM010, 1);
        scan(HY002, 2);
        // Both taps run inside beforeReplies; the list must then hold only the one NFC row, not
        // the QR reply of the list that was left.
        beforeReplies(() -> {
            tap(main, R.id.fyt_history);
            tap(main, R.id.history_nfc_select);
        });
        ListView list = main.findViewById(R.id.history_list_content);
        waitForRows(list, 1, R.id.history_tv_load_more_data, R.string.collection_tv_load_more_data);
        assertEquals("华源窖藏白酒 250ml", text(rows(list).get(0), R.id.history_tv_content));
    }

    private static int icon(View row) {
        // Reads which drawable resource the icon's background was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.history_img_i)).getBackground()).getCreatedFromResId();
    }
}
