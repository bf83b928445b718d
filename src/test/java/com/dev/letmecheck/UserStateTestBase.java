/*
 * Provides shared steps for tests of a user's history, favourites and points screens. Before each
 * test, the four points fragments drop their singletons and IntegralActivity's static fragment
 * fields are cleared, so each test builds fresh ones. The helpers fetch pages through HttpUtil,
 * open activities that another activity started, draw list rows through the adapter, and fake
 * scroll events to load more pages. One helper holds the server's monitor so steps run before any
 * reply.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.dev.letmecheck.activity.IntegralActivity;
import com.dev.letmecheck.fragment.GiftFragment;
import com.dev.letmecheck.fragment.IntegralMoreFragment;
import com.dev.letmecheck.fragment.LuckyFragment;
import com.dev.letmecheck.fragment.RuleFragment;
import com.dev.letmecheck.utils.HttpUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers for a user's scans, favourites, points and awards, and the lists that show them. */
public abstract class UserStateTestBase extends AppTestBase {

    /** Rows of the stand-in's catalogue (products.tsv): two genuine, one not. */
    static final String HY001 = "s=HY001&u=3F9A2C7E51B04D8E9A6C2B7F0D1E4A53";
    static final String HY002 = "s=HY002&u=8C1D5E7A2B9F4C3E6A0D1B8E7F2C5A94";
    static final String LM010 = "s=LM010&u=0A7E3B9C1D5F2E8A4C6B0D9F3E1A7C25";

    @Before
    public void resetPointsCentre() throws Exception {
        RuleFragment.releaseInstance();
        IntegralMoreFragment.releaseInstance();
        LuckyFragment.releaseInstance();
        GiftFragment.releaseInstance();
        // These names must match IntegralActivity's static fields exactly. The activity keeps its
        // own fragment references, which releaseInstance leaves set.
        for (String name : new String[] {"ruleFragment", "integralMoreFragment", "luckyFragment", "giftFragment"}) {
            setStatic(IntegralActivity.class, name, null);
        }
    }

    /** Fetches a page or answer of the stand-in through the app's client (and its session). */
    protected String get(String pathAndQuery) throws Exception {
        return HttpUtil.doGet(server.url() + pathAndQuery);
    }

    /** A product page opened by a scan (tagType 1 QR, 2 NFC): the stand-in records it in the history. */
    protected void scan(String params, int tagType) throws Exception {
        get("/view?" + params + "&tagType=" + tagType);
    }

    /** Opens the activity that {@code from} started last. */
    protected static <T extends Activity> T openStarted(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // This fails at once if the activity started some other screen.
        assertEquals(type.getName(), next.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, next).setup().get();
        waitFor(() -> true);
        return a;
    }

    /** The data rows as the list's adapter draws them (the footer left out). */
    protected static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<View>();
        // The footer sits in the adapter's count, so it is subtracted. For example, a count of 11
        // with one footer draws rows 0 to 9. Each row is drawn fresh, with no view to reuse.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String footer(ListView list, int id) {
        // Only the first footer view is read.
        return text(shadowOf(list).getFooterViews().get(0), id);
    }

    /** Scrolls the list until its footer shows and lets it rest, as a user's fling does. */
    protected static void scrollToFooter(ListView list) {
        int count = list.getAdapter().getCount();
        AbsListView.OnScrollListener l = shadowOf(list).getOnScrollListener();
        // The visible window ends on the adapter's last item, which is the footer. For example,
        // count 20 gives first = 12 and visible = 8, so items 12 to 19 are on screen. Count 3
        // gives first = 0 and visible = 3.
        l.onScroll(list, Math.max(0, count - 8), Math.min(count, 8), count);
        // The idle state follows the scroll, as it does when a real fling stops.
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Runs the steps while the stand-in holds its answers: what a user does before a reply comes. */
    protected void beforeReplies(Runnable steps) {
        // While the server's monitor is held, requests made in steps get no reply. The lock is
        // released only after steps and one waitFor pass.
        synchronized (server) {
            steps.run();
            waitFor(() -> true);
        }
    }

    /** Opens a list's tab and sees its footer again before the first page comes: n rows, asked once. */
    protected void footerAgainBeforeFirstPage(Activity a, int tab, int listId, int footerId, int n) {
        // The tab is opened and the footer scrolled into view before the first page comes. The
        // waits below then need exactly n rows: first with the footer still offering more, then,
        // after one more scroll, showing that nothing is left.
        beforeReplies(() -> {
            tap(a, tab);
            scrollToFooter(a.findViewById(listId));
        });
        ListView list = a.findViewById(listId);
        waitForRows(list, n, footerId, R.string.collection_tv_load_more_data);
        scrollToFooter(list);
        waitForRows(list, n, footerId, R.string.collection_tv_no_more_data);
    }

    /** Waits for the list to hold n data rows and the footer to rest on the given text. */
    protected static void waitForRows(ListView list, int n, int footerId, int footerText) {
        String want = list.getContext().getString(footerText);
        waitFor(() -> {
            // Each poll moves the paused main-looper clock on by 500 ms, so a footer delay of 1 s
            // passes after two polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the footer's 1 s delays
            return list.getAdapter().getCount() - list.getFooterViewsCount() == n
                    && want.equals(footer(list, footerId));
        });
    }

    /** The page has loaded: what a WebView reports when its progress reaches 100. */
    protected static void pageFinished(WebView web) {
        // The page is reported as finished through the WebChromeClient the screen installed.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        waitFor(() -> true);
    }

    /** Text in the dialog shown last. */
    protected static String dialogText(int id) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog was shown or the last one is closed.
        return d != null && d.isShowing() ? text(d.getWindow().getDecorView(), id) : null;
    }
}
