/*
 * Tests the scan screen in Robolectric from its opened state to the screen a decoded code starts.
 * openScan builds ScanActivity, checks that onCreate's location request has answered the expected
 * code, empties the location handler and raises the camera surface. scan then encodes text as a QR
 * code, turns it into a grey frame and hands it straight to the capture handler. Finally it reads
 * the intent the scan started. The device is fixed before each test, with no location provider, a
 * known line-1 number and playable media. After each test the camera is closed and HttpUtil's log
 * is searched for a geocoding host.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;
import android.widget.TextView;

import com.dev.letmecheck.activity.ScanActivity;
import com.dev.letmecheck.activity.TextResultActivity;
import com.dev.letmecheck.activity.ViewWebActivity;
import com.dev.letmecheck.common.AppConstant;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.camera.CameraManager;
import com.zxing.decoding.CaptureActivityHandler;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Scanning a code, and the text result. The location handler of ScanActivity turns a fix into an address by
 * asking outside geocoding hosts, so its messages are checked and then dropped before the looper runs them.
 */
public class ScanTest extends AppTestBase {

    private static final String TAG_U = "3F9A2C7E51B04D8E9A6C2B7F0D1E4A53";

    private LocationManager locationManager;

    @Before
    public void setUpDevice() {
        // CacheBean.location is static and could still hold an earlier test's fix, so the
        // assertSame in codeOpensSpecialScanPage would prove nothing without this reset.
        CacheBean.location = null;
        // Every media source reports a 300 ms duration and no preparation delay, so the beep
        // player can reach the playing state checked in codeOpensSpecialScanPage.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // This number comes back as mobile= in scanParams.
        shadowOf(context.getSystemService(TelephonyManager.class)).setLine1Number("13800000000");
        locationManager = context.getSystemService(LocationManager.class);
        // With both providers off, onCreate's location request answers LOCATION_ERROR_CODE;
        // codeOpensSpecialScanPage turns GPS on itself.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    @After
    public void noOutsideHost() {
        if (CameraManager.get() != null) {
            CameraManager.get().closeDriver();
        }
        // Any location message that slipped through to the looper and made HttpUtil reach the
        // geocoding host would leave that word in the log, so the test fails afterwards.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HttpUtil")) {
            assertFalse(item.msg, item.msg.contains("baidu"));
        }
    }

    /** Opens the scan screen as Android would, with the camera surface up; the location request of onCreate
     *  must have answered `code` to ScanActivity's handler, which is then emptied. */
    private ScanActivity openScan(int code) throws Exception {
        useSavedAddress();
        ActivityController<ScanActivity> c = Robolectric.buildActivity(ScanActivity.class).create();
        // Only create() has run, so the location result is checked and removed before start() and
        // resume(), which can let Robolectric's main looper run queued messages.
        assertTrue(locationMessages(c.get()).hasMessages(code));
        locationMessages(c.get()).removeCallbacksAndMessages(null);
        ScanActivity scan = c.start().resume().visible().get();
        // Robolectric's SurfaceView does not report a surface on its own, so surfaceCreated is
        // called with the preview's holder before any frame is sent.
        scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.preview_view)).getHolder());
        return scan;
    }

    private static Handler locationMessages(ScanActivity scan) throws Exception {
        // locationHandler is private and reached by name, so renaming that field breaks these
        // tests only when they run.
        Field f = ScanActivity.class.getDeclaredField("locationHandler");
        f.setAccessible(true);
        return (Handler) f.get(scan);
    }

    /** Plays the camera: one frame holding `text` as a QR code; returns the screen the scan opens. */
    private Intent scan(ScanActivity scan, String text) throws Exception {
        // The frame size is read back from the matrix rather than assumed to be 240 by 240.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        byte[] frame = new byte[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                // The frame is luminance only, one byte per pixel, row by row: dark modules are 0
                // and light ones are 255. For example, with a width of 240, pixel (x=3, y=2) lands
                // at index 2*240+3 = 483.
                frame[y * m.getWidth() + x] = (byte) (m.get(x, y) ? 0 : 255);
            }
        }
        // The DECODE message carries the width in arg1, the height in arg2 and the frame in obj.
        Handler camera = scan.getHandler();
        // dispatched at once rather than queued: the looper must not run the location messages it leaves
        camera.dispatchMessage(camera.obtainMessage(CaptureActivityHandler.DECODE, m.getWidth(), m.getHeight(), frame));
        // A decode can queue new location messages, so they are cleared before anything idles the
        // looper.
        locationMessages(scan).removeCallbacksAndMessages(null);
        // A successful decode finishes the scan screen. getNextStartedActivity then gives the
        // screen it opened.
        assertTrue(scan.isFinishing());
        return shadowOf(scan).getNextStartedActivity();
    }

    /**
     * location= stays empty in every expected URL, because the address lookup is always dropped.
     * Only locationType differs: AppBean.LOCATION_TYPE_GPS with a fix, 0 without one.
     */
    private String scanParams(int locationType) {
        return "&tagType=1&location=&locationType=" + locationType + "&mobile=13800000000&clientPlatform=2&deviceToken="
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "&requestType=0";
    }

    @Test
    public void codeOpensSpecialScanPage() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        // With GPS on and a last known fix, onCreate answers LOCATION_SUCCESS_CODE and stores that
        // same Location object, which is why identity is asserted rather than equality.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ScanActivity scan = openScan(AppConstant.LOCATION_SUCCESS_CODE);
        assertSame(fix, CacheBean.location);

        Intent page = scan(scan, "s=HY001&u=" + TAG_U);
        assertEquals(ViewWebActivity.class.getName(), page.getComponent().getClassName());
        // The expected URL is the test server's /specialScan path, then the scanned text
        // unchanged, then the scan parameters.
        assertEquals(server.url() + "/specialScan?s=HY001&u=" + TAG_U + scanParams(AppBean.LOCATION_TYPE_GPS),
                page.getStringExtra("loadUrl"));
        assertEquals("扫描结果", page.getStringExtra("title"));
        // The beep player is private and read by reflection; it can only be playing because of the
        // media info set in setUpDevice.
        Field beep = ScanActivity.class.getDeclaredField("mediaPlayer");
        beep.setAccessible(true);
        assertTrue(((MediaPlayer) beep.get(scan)).isPlaying());
        assertEquals(200L, shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void vendorUrlOrTextWithoutLocation() throws Exception {
        // no location provider on: the error code, no fix, locationType 0
        ScanActivity scan = openScan(AppConstant.LOCATION_ERROR_CODE);
        // A vendor URL is opened as it was scanned, with the scan parameters appended.
        Intent page = scan(scan, "http://mobile.scanvendor.example:8080/check?code=42");
        assertEquals(ViewWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://mobile.scanvendor.example:8080/check?code=42" + scanParams(0),
                page.getStringExtra("loadUrl"));

        // a host that only starts like a whitelisted one is plain text (the text result shows it)
        String text = "http://mobile.scanvendor.example.attacker.example/?u=1";
        // The first scan finished its screen, so a new scan screen is opened for the second code.
        Intent textPage = scan(openScan(AppConstant.LOCATION_ERROR_CODE), text);
        // This text shares its first characters with the accepted vendor host but names another
        // host, so it only raises this toast and goes to the text screen.
        assertEquals("暂时仅支持示例防伪码!", ShadowToast.getTextOfLatestToast());
        assertEquals(TextResultActivity.class.getName(), textPage.getComponent().getClassName());
        // The text screen is built from the intent the scan started, which shows the raw text
        // reaches it unchanged.
        TextResultActivity shown = Robolectric.buildActivity(TextResultActivity.class, textPage).setup().get();
        assertEquals("文本信息", ((TextView) shown.findViewById(R.id.text_tv_title)).getText().toString());
        assertEquals(text, ((TextView) shown.findViewById(R.id.text_tv_content)).getText().toString());
    }
}
