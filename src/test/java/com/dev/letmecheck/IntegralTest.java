/*
 * Exercises the points centre (IntegralActivity) against the test server after logging a user in
 * through the app. It covers the details list with its in and out filters, the rules pane, the
 * lucky draw web page and the gifts list. Each step depends on server state built by the steps
 * before it: signing in adds points, and one draw spends points and creates a gift. Further tests
 * cover recreation, a logged-out user, and replies that arrive after the user has moved to another
 * tab or closed the screen; those tests run their steps inside beforeReplies.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dev.letmecheck.activity.IntegralActivity;
import com.dev.letmecheck.activity.MainActivity;
import com.dev.letmecheck.fragment.GiftFragment;
import com.dev.letmecheck.fragment.IntegralMoreFragment;
import com.dev.letmecheck.thread.GetRuleThread;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The points centre, its details, rules, lucky draw and gifts tabs. */
public class IntegralTest extends UserStateTestBase {

    @Test
    public void pointsCentreShowsDetailsRulesDrawAndGifts() throws Exception {
        MainActivity main = loginThroughApp("13800000014", "secret14");
        tap(main, R.id.my_btn_sign);
        // Signing in raises the shown points to 25; waiting for that text makes sure the sign-in
        // reply has been handled before the points centre is opened.
        waitFor(() -> "25".equals(text(main.getWindow().getDecorView(), R.id.my_tv_integral)));
        tap(main, R.id.my_tv_exchange);
        IntegralActivity pc = openStarted(main, IntegralActivity.class);
        View screen = pc.getWindow().getDecorView();
        ListView details = pc.findViewById(R.id.integral_more_list_content);
        // Two detail rows are expected: the registration reward of 20 and the sign-in reward of 5,
        // which add up to the 25 shown in the header.
        waitForRows(details, 2, R.id.integral_more_tv_load_more_data, R.string.collection_tv_load_more_data);
        assertEquals("25", text(screen, R.id.integral_more_tv_num));
        assertDetail(rows(details).get(0), "签到 每日签到", "+5");
        assertDetail(rows(details).get(1), "注册 注册奖励", "+20");

        tap(pc, R.id.fyt_integral_lucky);
        WebView lucky = pc.findViewById(R.id.lucky_web_content);
        String sid = CacheBean.getClient().getSessionId();
        // The lucky tab loads the activity page with the session id in the query, and it also
        // stores that id as a cookie for the page's path.
        waitFor(() -> (server.url() + "/a/activity?sessionId=" + sid).equals(shadowOf(lucky).getLastLoadedUrl()));
        assertTrue(CookieManager.getInstance().getCookie(server.url() + "/a/activity").contains(sid));
        // Passes the result of the page's getResulet call for the draw URL to popupConfrim, as the
        // page itself would, so the app's popup shows the prize text.
        callPage(lucky, "popupConfrim", (String) callPage(lucky, "getResulet", "/a/activity?action=draw"));
        assertEquals("恭喜您抽中了保温水杯, 请到我的奖品中领取", dialogText(R.id.lucky_pop_msg));
        linksLeaveForOtherSites(pc, lucky);

        tap(pc, R.id.fyt_integral_more);
        tap(pc, R.id.integral_more_out_select);
        // The out filter leaves a single row for the 10-point draw cost, and the header drops from
        // 25 to 15.
        waitForRows(details, 1, R.id.integral_more_tv_load_more_data, R.string.collection_tv_load_more_data);
        assertEquals("15", text(screen, R.id.integral_more_tv_num));
        assertDetail(rows(details).get(0), "抽奖 幸运抽奖", "-10");
        tap(pc, R.id.integral_more_in_select);
        // Switching back to the in filter shows the two earning rows again.
        waitForRows(details, 2, R.id.integral_more_tv_load_more_data, R.string.collection_tv_load_more_data);

        tap(pc, R.id.integral_more_btn_get);
        LinearLayout rules = pc.findViewById(R.id.rule_main_content);
        // The get-points button switches to the rules tab, which is checked both by its three rule
        // lines and by that tab being selected.
        waitFor(() -> rules.getChildCount() == 3);
        assertEquals("1.注册成功即送20积分", ((TextView) rules.getChildAt(0)).getText().toString());
        assertTrue(pc.findViewById(R.id.fyt_integral_role).isSelected());

        tap(pc, R.id.fyt_integral_gift);
        ListView gifts = pc.findViewById(R.id.gift_list_content);
        waitForRows(gifts, 1, R.id.gift_footer_tv_load_more, R.string.collection_tv_load_more_data);
        View gift = rows(gifts).get(0);
        // The title contains the draw time, so only its shape is matched.
        assertTrue(text(gift, R.id.gift_item_tv_title).matches("您在\\S+ \\S+ 参与了\"幸运抽奖\"摇奖活动"));
        assertEquals("获得了保温水杯", text(gift, R.id.gift_tv_content));
        assertEquals(R.drawable.converted_false,
                shadowOf(gift.findViewById(R.id.gift_item_img_converted).getBackground()).getCreatedFromResId());
        ImageView photo = gift.findViewById(R.id.gift_iv_icon);
        // The gift photo is set as the background after the row is shown, so the test waits for a
        // bitmap before checking that its width is 96.
        waitFor(() -> photo.getBackground() instanceof BitmapDrawable);
        assertEquals(96, ((BitmapDrawable) photo.getBackground()).getBitmap().getWidth());

        shadowOf(gifts).performItemClick(0);
        // The expected detail URL is built from the winning number the server lists for this user,
        // taken by regex from the award list JSON.
        Matcher no = Pattern.compile("\"winningNo\":\"(\\w+)\"").matcher(get("/a/userAwardList?pageNo=1&pageSize=10"));
        no.find();
        assertEquals(server.url() + "/a/userAwardDetail?winningNo=" + no.group(1) + "&awardType=1&sessionId=" + sid,
                shadowOf(pc).getNextStartedActivity().getStringExtra("loadUrl"));
    }

    @Test
    public void tabsSwitchAfterTheScreenIsRecreated() throws Exception {
        loginThroughApp("13800000040", "secret40");
        // Opening with select 13 starts on the gifts tab, the same extra the home prize button
        // sends.
        ActivityController<IntegralActivity> c = Robolectric.buildActivity(IntegralActivity.class,
                new Intent(context, IntegralActivity.class).putExtra("select", 13)).setup();
        waitFor(() -> GiftFragment.getInstance().isVisible());
        IntegralActivity pc = c.recreate().get(); // e.g. the device is rotated
        waitFor(() -> true);
        // The tab fragments are shared getInstance objects; tapShows checks that each tap shows
        // exactly one fragment in the recreated activity's own manager.
        MainTabsTest.tapShows(pc, R.id.fyt_integral_more, IntegralMoreFragment.getInstance());
        MainTabsTest.tapShows(pc, R.id.fyt_integral_gift, GiftFragment.getInstance());
    }

    @Test
    public void loggedOutUserIsSentToTheMyTab() {
        useSavedAddress();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        // With no login, the lucky button still starts the points centre, but the centre finishes
        // at once and the main screen moves to the My tab.
        tap(main, R.id.home_imgbtn_lucky);
        IntegralActivity pc = openStarted(main, IntegralActivity.class);
        assertTrue(pc.isFinishing());
        assertTrue(main.findViewById(R.id.fyt_my).isSelected());
    }

    @Test
    public void detailsAndGiftsPagesAskedOnceWhenTheFooterShowsAgainBeforeTheirReply() throws Exception {
        // Opening on the lucky tab means neither list has been requested yet, so the footer checks
        // below start from an empty list.
        IntegralActivity pc = openOnLuckyTab(loginThroughApp("13800000023", "secret23"));
        // The final row counts, 2 details and 1 gift, come from the registration, the draw and the
        // registration reward created before the screen opened.
        footerAgainBeforeFirstPage(pc, R.id.fyt_integral_more, R.id.integral_more_list_content,
                R.id.integral_more_tv_load_more_data, 2);
        footerAgainBeforeFirstPage(pc, R.id.fyt_integral_gift, R.id.gift_list_content, R.id.gift_footer_tv_load_more, 1);
    }

    @Test
    public void replyOfTheDetailsTabLeftIsNotAddedToTheNewTab() throws Exception {
        IntegralActivity pc = openOnLuckyTab(loginThroughApp("13800000024", "secret24"));
        // Both taps happen before the details reply: entering the tab asks for the in list, then
        // the out filter replaces that request, so only the out list's single -10 row may appear.
        beforeReplies(() -> {
            tap(pc, R.id.fyt_integral_more);
            tap(pc, R.id.integral_more_out_select);
        });
        ListView details = pc.findViewById(R.id.integral_more_list_content);
        waitForRows(details, 1, R.id.integral_more_tv_load_more_data, R.string.collection_tv_load_more_data);
        assertDetail(rows(details).get(0), "抽奖 幸运抽奖", "-10");
    }

    @Test
    public void rulesAnsweredAfterTheUserLeftAreDropped() throws Exception {
        loginThroughApp("13800000025", "secret25");
        ActivityController<IntegralActivity> c = Robolectric.buildActivity(IntegralActivity.class,
                new Intent(context, IntegralActivity.class).putExtra("select", 10));
        // Setup with select 10 opens the rules tab, which starts the rules request; the screen is
        // then destroyed before that reply is handled.
        beforeReplies(() -> {
            c.setup();
            waitFor(() -> true);
            c.pause().stop().destroy();
        });
        // The test passes when the rule thread has finished and its late reply caused no exception
        // against the destroyed screen.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof GetRuleThread));
        waitFor(() -> true);
    }

    /** Opens the points centre on its lucky tab (no list asked) after one draw: details +20 -10, one gift. */
    private IntegralActivity openOnLuckyTab(MainActivity main) throws Exception {
        get("/a/activity?action=draw");
        // The home tab's lucky button opens the points centre on its lucky tab, which requests no
        // list.
        tap(main, R.id.fyt_home);
        tap(main, R.id.home_imgbtn_lucky);
        return openStarted(main, IntegralActivity.class);
    }

    /**
     * Checks a details row's title and its signed point change, such as +5 or -10.
     */
    private static void assertDetail(View row, String title, String points) {
        assertEquals(title, text(row, R.id.integral_more_tv_title));
        assertEquals(points, text(row, R.id.integral_more_tv_integral));
    }
}
