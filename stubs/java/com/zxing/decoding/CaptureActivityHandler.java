/*
 * Stand-in for the zxing Android glue's CaptureActivityHandler (com.zxing, not served by any registry): the scan
 * screen's Handler (main looper). On creation it starts the camera preview and asks CameraManager for a frame.
 * A frame is the message CaptureActivityHandler.DECODE with obj = the frame's bytes (NV21 from the camera, or just
 * the luminance plane: one byte per pixel, row by row, 0 black .. 255 white), arg1 = width, arg2 = height; a test
 * plays the camera with
 *     handler.obtainMessage(CaptureActivityHandler.DECODE, width, height, bytes).sendToTarget();
 * Each frame is decoded here with zxing core (PlanarYUVLuminanceSource, HybridBinarizer, MultiFormatReader with
 * the given formats and character set; null formats = every format): on success it calls
 * activity.handleDecode(result, null) (the app does not use the bitmap) and takes no more frames; otherwise it
 * asks CameraManager for the next frame. quitSynchronously() stops the preview and drops pending frames.
 */
package com.zxing.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dev.letmecheck.activity.ScanActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.zxing.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

public final class CaptureActivityHandler extends Handler {

    /** 一帧画面：obj = byte[]，arg1 = 宽，arg2 = 高 */
    public static final int DECODE = 0x7a0001;

    private final ScanActivity activity;
    private final MultiFormatReader multiFormatReader;
    private boolean decoding;

    public CaptureActivityHandler(ScanActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hints);
        decoding = true;
        CameraManager.get().startPreview();
        // No autofocus is requested here, whereas the zxing glue also asks the camera to autofocus
        // when it starts decoding.
        CameraManager.get().requestPreviewFrame(this, DECODE);
        activity.drawViewfinder();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what != DECODE || !decoding) {
            return;
        }
        // Decoding runs here on the main looper, whereas the zxing glue hands each frame to a
        // separate decode thread.
        Result result = decode(multiFormatReader, (byte[]) message.obj, message.arg1, message.arg2);
        if (result != null) {
            decoding = false;
            activity.handleDecode(result, null);
        } else {
            CameraManager.get().requestPreviewFrame(this, DECODE);
        }
    }

    /** 停止预览并丢弃未处理的画面 */
    public void quitSynchronously() {
        decoding = false;
        CameraManager.get().stopPreview();
        removeMessages(DECODE);
    }

    /** 识别一帧画面（整幅画面），识别不出时返回null */
    static Result decode(MultiFormatReader reader, byte[] data, int width, int height) {
        // The whole frame is read, whereas the zxing glue first crops it to the viewfinder's
        // framing rectangle.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
