/*
 * Drives favourites end to end against the server: a logged-in user opens a product page in
 * ViewWebActivity, passes the page's button data to its ScriptUtil bridge, taps collect, and the
 * collection tab must list the product and reopen the same URL when its row is tapped. Tapping
 * collect again removes it, and a refresh then shows an empty list. Two more tests cover the
 * list's paging: a footer shown again before the first reply asks the server once, and a fragment
 * removed and added again lists from page one.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dev.letmecheck.activity.MainActivity;
import com.dev.letmecheck.activity.ViewWebActivity;
import com.dev.letmecheck.fragment.CollectionFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Favourites, added and removed on a product page, listed on the collection tab. */
public class CollectionTest extends UserStateTestBase {

    @Test
    public void favouriteAddedOnProductPageIsListedAndGoesWhenRemoved() throws Exception {
        MainActivity main = loginThroughApp("13800000013", "secret13");
        // The URL the app is expected to build for this product: the product query, requestType=0
        // and the current session id; the row tap later has to reproduce it exactly.
        String productUrl = server.url() + "/view?" + HY001 + "&requestType=0&sessionId=" + CacheBean.getClient().getSessionId();
        ViewWebActivity page = Robolectric.buildActivity(ViewWebActivity.class,
                new Intent(context, ViewWebActivity.class).putExtra("loadUrl", productUrl)).setup().get();
        WebView web = page.findViewById(R.id.view_web_content);
        // Waits until the view has been told to load that URL.
        waitFor(() -> productUrl.equals(shadowOf(web).getLastLoadedUrl()));
        // The server's page hands setWebBtn a JSON object; the greedy group captures everything
        // between "JSON.stringify(" and the final ");" so the test passes the same text through
        // the bridge, as the page's script would.
        Matcher btn = Pattern.compile("setWebBtn\\(JSON\\.stringify\\((.*)\\)\\);").matcher(get("/view?" + HY001));
        btn.find();
        callPage(web, "setWebBtn", btn.group(1));
        pageFinished(web);

        tap(page, R.id.view_web_collect);
        assertEquals("收藏成功", dialogText(R.id.view_web_pop_msg));
        // Waits on the server rather than the screen, so the tab's first page already includes the
        // new favourite.
        waitForFavourites(1);
        tap(main, R.id.fyt_collection);
        ListView list = main.findViewById(R.id.collection_list_content);
        // One row, with the footer offering more data.
        waitForRows(list, 1, R.id.collection_footer_tv_load_more, R.string.collection_tv_load_more_data);
        View row = rows(list).get(0);
        assertEquals("华源典藏白酒 500ml", text(row, R.id.collection_tv_title));
        assertEquals("华源酒业有限公司", text(row, R.id.collection_tv_content));
        shadowOf(list).performItemClick(0);
        // The row must start a screen with the same loadUrl the product page was opened with.
        assertEquals(productUrl, shadowOf(main).getNextStartedActivity().getStringExtra("loadUrl"));

        // The same button toggles: on a favourite it removes it.
        tap(page, R.id.view_web_collect);
        assertEquals("取消收藏", dialogText(R.id.view_web_pop_msg));
        waitForFavourites(0);
        tap(main, R.id.collection_iv_refresh);
        // After the refresh asks for page one again, the list is empty and the footer shows the
        // no-more-data text.
        waitForRows(list, 0, R.id.collection_footer_tv_load_more, R.string.collection_tv_no_more_data);
    }

    @Test
    public void pageAskedOnceWhenTheFooterShowsAgainBeforeItsReply() throws Exception {
        MainActivity main = loginThroughApp("13800000021", "secret21");
        get("/a/collect?" + HY001 + "&collectType=1");
        // The favourite was added straight through the server's collect endpoint with
        // collectType=1, without any product page.
        footerAgainBeforeFirstPage(main, R.id.fyt_collection, R.id.collection_list_content,
                R.id.collection_footer_tv_load_more, 1);
    }

    @Test
    public void shownAgainListsFromTheFirstPage() throws Exception {
        MainActivity main = loginThroughApp("13800000022", "secret22");
        get("/a/collect?" + HY001 + "&collectType=1");
        tap(main, R.id.fyt_collection);
        waitForRows(main.findViewById(R.id.collection_list_content), 1, R.id.collection_footer_tv_load_more,
                R.string.collection_tv_load_more_data);
        // the same favourites fragment shown once more (as on a new main screen)
        Fragment f = CollectionFragment.getInstance();
        main.getFragmentManager().beginTransaction().remove(f).commit();
        waitFor(() -> true);
        main.getFragmentManager().beginTransaction().add(R.id.main_content, f).commit();
        waitFor(() -> true);
        waitForRows(main.findViewById(R.id.collection_list_content), 1, R.id.collection_footer_tv_load_more,
                R.string.collection_tv_load_more_data);
    }

    /** The page's collect request goes out on its own thread, with no answer to the screen. */
    private void waitForFavourites(int n) {
        waitFor(() -> {
            try {
                // Matches the count field in the server's JSON with its trailing comma, so a count
                // of 1 does not also match 10.
                return get("/a/myCollect?pageNo=1&pageSize=10").contains("\"count\":" + n + ",");
            } catch (Exception e) {
                // A BooleanSupplier cannot throw checked exceptions, so they are wrapped and fail
                // the test.
                throw new RuntimeException(e);
            }
        });
    }
}
