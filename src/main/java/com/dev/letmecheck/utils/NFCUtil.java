/*
 * Turns NFC into text for the screens: checkNFC reports whether the device has an adapter and
 * whether it is on as a ready-made message, and getNFC reads the NDEF messages carried by a tag
 * intent. getNFC walks every record of every message and lets parseRecord decode each one by type:
 * Well Known Text records through their status byte, URI records through NdefRecord.toUri,
 * anything else as raw UTF-8 bytes. Non-empty record texts are joined with newlines.
 */
package com.dev.letmecheck.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * NFC处理共通
 */
public class NFCUtil {

    /**
     * 检查NFC状态
     *
     * @return 提示信息
     */
    public static String checkNFC(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // A null adapter means there is no NFC hardware; the check comes before isEnabled so that
        // call is never made on null.
        if (nfcAdapter == null) {
            return "设备不支持NFC";
        }
        if (!nfcAdapter.isEnabled()) {
            return "请在系统设置中先启用NFC功能";
        }
        return "NFC已就绪,请将标签靠近手机";
    }

    /**
     * 读取Intent中携带的NDEF标签内容
     *
     * @return 标签内容(多条记录以换行分隔), 没有内容时返回""
     */
    public static String getNFC(Intent intent) {
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // An intent without the NDEF messages extra gives the empty result straight away.
        if (rawMsgs == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Parcelable rawMsg : rawMsgs) {
            NdefMessage msg = (NdefMessage) rawMsg;
            for (NdefRecord record : msg.getRecords()) {
                String text = parseRecord(record);
                // Empty record texts are skipped, so the newline only ever goes between two
                // non-empty texts: records "a", "", "b" give "a\nb".
                if (text.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(text);
                }
            }
        }
        // NFCActivity以 != "" 判断, 没有内容时须返回常量""
        if (sb.length() == 0) {
            return "";
        }
        return sb.toString();
    }

    /**
     * 解析一条NDEF记录
     */
    private static String parseRecord(NdefRecord record) {
        short tnf = record.getTnf();
        byte[] payload = record.getPayload();
        if (tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            if (payload.length == 0) {
                return "";
            }
            // 状态字节: 最高位为编码(0 UTF-8, 1 UTF-16), 低6位为语言代码长度
            int status = payload[0];
            Charset charset = Charset.forName((status & 0x80) == 0 ? "UTF-8" : "UTF-16");
            int langLength = status & 0x3F;
            // The text starts after the status byte and the language code. For example status 0x02
            // with an 8-byte payload means UTF-8 and a 2-byte language code, so the text is the 5
            // bytes from offset 3.
            return new String(payload, 1 + langLength, payload.length - 1 - langLength, charset);
        }
        // Both the Well Known URI type and absolute URIs go through toUri, which returns the full
        // URI string; a null result gives "".
        if ((tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI))
                || tnf == NdefRecord.TNF_ABSOLUTE_URI) {
            Uri uri = record.toUri();
            return uri != null ? uri.toString() : "";
        }
        // Every other record type, such as MIME or external records, is read as its payload bytes
        // in UTF-8.
        return new String(payload, Charset.forName("UTF-8"));
    }
}
