/*
 * Drives the home screen of a logged-in main activity against the test server. It first checks
 * that both ad banners step through the same ad images on a shared clock, then that each home
 * button starts the expected activity or switches to the expected tab. Ad images are fetched
 * straight from the server and decoded, and Bitmap.sameAs compares them pixel by pixel with what
 * each banner holds. Started intents are read through MainTabsTest.nextStarted, which drains the
 * queue first, so each click is judged only by the activity it started.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.dev.letmecheck.activity.IntegralActivity;
import com.dev.letmecheck.activity.MainActivity;
import com.dev.letmecheck.activity.NFCActivity;
import com.dev.letmecheck.activity.ScanActivity;
import com.dev.letmecheck.fragment.CollectionFragment;
import com.dev.letmecheck.fragment.HistoryFragment;
import com.dev.letmecheck.fragment.HomeFragment;

import android.content.Intent;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** The home screen's buttons and its two ad banners (native graphics, so bitmaps hold real pixels). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends AppTestBase {

    /**
     * Downloads the image the server serves for one ad position and decodes it; both banners
     * should show this bitmap while that ad is current.
     */
    private Bitmap ad(int adPosId) throws Exception {
        try (InputStream in = new URL(server.url() + "/adImgDownload?adPosId=" + adPosId).openStream()) {
            byte[] bytes = in.readAllBytes();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
    }

    /**
     * True only when the view holds a bitmap drawable whose pixels and size match the expected
     * bitmap; any other drawable type, or none, gives false.
     */
    private static boolean shows(ImageView view, Bitmap expected) {
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(expected);
    }

    /**
     * Drains activities already started so that the click's own intent is the one read. Returns
     * that intent's class name, with the int extra select appended after a slash when present. For
     * example, IntegralActivity with select 12 gives its class name plus /12; with no select extra
     * only the class name comes back.
     */
    private static String opens(MainActivity main, int id) {
        MainTabsTest.nextStarted(main);
        main.findViewById(id).performClick();
        Intent next = MainTabsTest.nextStarted(main);
        String select = next.hasExtra("select") ? "/" + next.getIntExtra("select", 0) : "";
        return next.getComponent().getClassName() + select;
    }

    @Test
    public void buttonsOpenTheirScreensAndBannersRotateAds() throws Exception {
        MainActivity main = loginThroughApp("13800000003", "secret1");
        main.findViewById(R.id.fyt_home).performClick();
        waitFor(() -> HomeFragment.getInstance().isVisible());

        ImageView top = (ImageView) main.findViewById(R.id.home_slide_show);
        ImageView bottom = (ImageView) main.findViewById(R.id.home_bottom_show);
        // Ads 1, 2 and 3 are on, ad 4 is off: each banner shows 1, 2, 3 and then 1 again.
        for (int adPosId : new int[] {1, 2, 3, 1}) {
            Bitmap expected = ad(adPosId);
            waitFor(() -> shows(top, expected) && shows(bottom, expected));
            // Idles the main looper for five seconds so the banners' scheduled switch to the next
            // ad runs before the next iteration waits for that image.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }

        assertEquals(ScanActivity.class.getName(), opens(main, R.id.home_lyt_qrcode_scan));
        assertEquals(NFCActivity.class.getName(), opens(main, R.id.home_imgbtn_nfc_scan));
        assertEquals(IntegralActivity.class.getName() + "/12", opens(main, R.id.home_imgbtn_lucky));
        assertEquals(IntegralActivity.class.getName() + "/13", opens(main, R.id.home_imgbtn_prize));
        // The collection and history buttons switch tabs inside the main activity instead of
        // starting a screen, so they are checked by the fragment shown and the tab selected.
        main.findViewById(R.id.home_imgbtn_collection).performClick();
        waitFor(() -> CollectionFragment.getInstance().isVisible());
        assertTrue(main.findViewById(R.id.fyt_collection).isSelected());
        // Returns to the home tab first, because the history button is on the home fragment and
        // the previous click left the user on favourites.
        main.findViewById(R.id.fyt_home).performClick();
        main.findViewById(R.id.home_imgbtn_history).performClick();
        waitFor(() -> HistoryFragment.getInstance().isVisible());
        assertTrue(main.findViewById(R.id.fyt_history).isSelected());
    }
}
