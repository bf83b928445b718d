/*
 * Tests claiming an award won on the lucky page. winAndOpenAward logs in, draws, opens the gifts
 * tab and taps one row, leaving the screen in pc and the list in gifts. confirm reads the award
 * JSON that the prize page embeds, edits one field as the user would and hands it to the page's
 * popupConfrim callback, noting the page path in page. The tests then check the confirm popup, the
 * follow-up message, the refreshed list and the page's received line.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dev.letmecheck.activity.IntegralActivity;
import com.dev.letmecheck.activity.MainActivity;
import com.dev.letmecheck.activity.PrizeWebActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Claiming a won award on its prize page. */
public class PrizeClaimTest extends UserStateTestBase {

    /**
     * Set by winAndOpenAward and used by the test after it returns.
     */
    private IntegralActivity pc;
    private ListView gifts;
    /**
     * The prize page's path without the server base, set by confirm so the test can fetch the page
     * again.
     */
    private String page;

    @Test
    public void goodsAwardIsClaimedWithAddressAndThenShowsReceived() throws Exception {
        // Two draws. Row 1 holds a goods award, whose claim asks for an address.
        PrizeWebActivity prize = winAndOpenAward(2, 1);
        // Kept so the refreshed adapter can be made to redraw into this already-used row.
        View marked = rows(gifts).get(1);
        // Fills the empty address in the award.
        confirm(prize, "\"rcvAddress\":\"\"", "\"rcvAddress\":\"文三路1号\"");
        assertEquals("确认地址", dialogText(R.id.prize_view_web_pop_title));
        assertEquals("姓名:用户0015 13800000015", dialogText(R.id.prize_view_web_pop_msg_name));
        assertEquals("地址:文三路1号", dialogText(R.id.prize_view_web_pop_msg_addr));

        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.prize_view_web_pop_ok).performClick();
        // The follow-up popup appears only after the claim's request returns.
        waitFor(() -> dialogText(R.id.prize_view_web_select_pop_msg) != null);
        // The shipping date varies, so only its shape is matched.
        assertTrue(dialogText(R.id.prize_view_web_select_pop_msg).matches("我们会在\\d{4}-\\d\\d-\\d\\d之前统一发货!"));

        tap(pc, R.id.gift_iv_refresh);
        waitForRows(gifts, 2, R.id.gift_footer_tv_load_more, R.string.collection_tv_load_more_data);
        // After the refresh the first row shows the converted mark.
        assertNotNull(rows(gifts).get(0).findViewById(R.id.gift_item_img_converted).getBackground());
        // the claimed award drawn in a reused row that was marked
        assertNull(gifts.getAdapter().getView(1, marked, gifts).findViewById(R.id.gift_item_img_converted).getBackground());
        // The server's page now shows who received the award and where.
        assertTrue(get(page).contains("已领取: 用户0015 13800000015 文三路1号"));
    }

    @Test
    public void infoAwardConfirmsNameOnly() throws Exception {
        // Row 0 holds an info award, which confirms only a name and phone.
        PrizeWebActivity prize = winAndOpenAward(2, 0);
        confirm(prize, "\"rcvName\":\"用户0015\"", "\"rcvName\":\"张三\"");
        assertEquals("确认信息", dialogText(R.id.prize_view_web_pop_title));
        assertEquals("姓名:张三 13800000015", dialogText(R.id.prize_view_web_pop_msg_name));
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.prize_view_web_pop_msg_addr).getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.prize_view_web_pop_ok).performClick();
        // For this award kind the follow-up message sends the user to customer service.
        waitFor(() -> "请联系相关客服!".equals(dialogText(R.id.prize_view_web_select_pop_msg)));
    }

    /** Logs in, draws on the lucky tab, opens the gifts tab and taps the award in the given row. */
    private PrizeWebActivity winAndOpenAward(int draws, int row) throws Exception {
        MainActivity main = loginThroughApp("13800000015", "secret15");
        tap(main, R.id.fyt_home);
        tap(main, R.id.home_imgbtn_lucky);
        pc = openStarted(main, IntegralActivity.class);
        WebView lucky = pc.findViewById(R.id.lucky_web_content);
        for (int i = 0; i < draws; i++) {
            // Each draw runs through the lucky page's getResulet callback, with the draw request's
            // path.
            callPage(lucky, "getResulet", "/a/activity?action=draw");
        }
        tap(pc, R.id.fyt_integral_gift);
        gifts = pc.findViewById(R.id.gift_list_content);
        // Waits until the list shows one row per draw before tapping.
        waitForRows(gifts, draws, R.id.gift_footer_tv_load_more, R.string.collection_tv_load_more_data);
        shadowOf(gifts).performItemClick(row);
        return openStarted(pc, PrizeWebActivity.class);
    }

    /** Plays the prize page: the user fills its form and the page hands the award to popupConfrim. */
    private void confirm(PrizeWebActivity prize, String field, String filled) throws Exception {
        WebView web = prize.findViewById(R.id.prize_view_web_content);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The loaded address minus the server base leaves a path that get() can fetch.
        page = shadowOf(web).getLastLoadedUrl().substring(server.url().length());
        // The lazy match stops at the first "});", so it captures only the award object.
        Matcher award = Pattern.compile("var award = (\\{.*?\\});").matcher(get(page));
        assertTrue(award.find());
        // Marks the page loaded before its callback is invoked.
        pageFinished(web);
        // replace edits the JSON as text. If the field string is not found verbatim, the award
        // passes unchanged.
        callPage(web, "popupConfrim", award.group(1).replace(field, filled));
    }
}
