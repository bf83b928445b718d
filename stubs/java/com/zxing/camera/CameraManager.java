/*
 * Stand-in for the zxing Android glue's CameraManager (com.zxing, not served by any registry): one back camera
 * (android.hardware.Camera) for the scan screen. init(Context) once, then get(); openDriver(holder) opens the
 * camera onto the preview surface, startPreview/stopPreview run the preview, requestPreviewFrame(handler, what)
 * asks for one preview frame, sent to the handler as Message(what, arg1 = width, arg2 = height,
 * obj = the frame's NV21 bytes); closeDriver() releases the camera.
 */
package com.zxing.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {

    private static CameraManager cameraManager;

    private Camera camera;
    private boolean previewing;

    private CameraManager() {
    }

    /**
     * The context is ignored here, whereas the zxing glue's init keeps it for the camera
     * configuration it builds.
     */
    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /** 打开摄像头并设置预览画面 */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no back camera");
            }
        }
        // No camera parameters are set here, so the preview keeps the camera's defaults; the zxing
        // glue's openDriver also sets the preview size and other parameters on first open.
        camera.setPreviewDisplay(holder);
    }

    /** 释放摄像头 */
    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /** 请求一帧预览画面，取得后发给handler（what = message） */
    public void requestPreviewFrame(final Handler handler, final int message) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    handler.obtainMessage(message, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }
}
