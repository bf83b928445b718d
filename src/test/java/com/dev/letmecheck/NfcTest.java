/*
 * Checks the text NFCActivity shows for three adapter states and for NDEF tags. A tag reaches the
 * screen either as a new intent on a running screen or as the intent that starts it. nfc sets the
 * simulated device before each screen is built, and tag builds the intents the system would
 * deliver.
 */
package com.dev.letmecheck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import com.dev.letmecheck.activity.NFCActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The NFC screen tells the adapter's state and shows the text of an NDEF tag. */
public class NfcTest extends AppTestBase {

    /**
     * Reads the info line as plain text.
     */
    private static String info(ActivityController<NFCActivity> nfc) {
        return ((TextView) nfc.get().findViewById(R.id.nfc_tv_info)).getText().toString();
    }

    /**
     * One NDEF message holding one English text record per argument, in order, under the extra a
     * discovered tag carries.
     */
    private static Intent tag(String... texts) {
        NdefRecord[] records = new NdefRecord[texts.length];
        for (int i = 0; i < texts.length; i++) {
            records[i] = NdefRecord.createTextRecord("en", texts[i]);
        }
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(records)});
    }

    private void nfc(boolean exists, boolean enabled) {
        // Sets both the hardware flag and FEATURE_NFC, so every way the screen might probe for NFC
        // gives the same answer. The adapter is enabled only when hardware exists.
        ShadowNfcAdapter.setNfcHardwareExists(exists);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, exists);
        if (exists) {
            shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(enabled);
        }
    }

    @Test
    public void tagTextShown() {
        nfc(true, true);
        ActivityController<NFCActivity> nfc = Robolectric.buildActivity(NFCActivity.class).setup();
        assertEquals("NFC已就绪,请将标签靠近手机", info(nfc));

        nfc.newIntent(tag("华源典藏白酒 500ml", "正品"));
        // The records' texts are joined with a newline, in record order.
        assertEquals("华源典藏白酒 500ml\n正品", info(nfc));

        // a tag that starts the screen
        assertEquals("绿茗茶业", info(Robolectric.buildActivity(NFCActivity.class, tag("绿茗茶业")).setup()));
    }

    @Test
    public void missingOrOffNfcSaidSo() {
        nfc(false, false);
        assertEquals("设备不支持NFC", info(Robolectric.buildActivity(NFCActivity.class).setup()));
        nfc(true, false);
        assertEquals("请在系统设置中先启用NFC功能", info(Robolectric.buildActivity(NFCActivity.class).setup()));
    }
}
