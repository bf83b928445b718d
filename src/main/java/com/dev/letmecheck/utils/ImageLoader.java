/*
 * Downloads an image on a new thread and shows it in an ImageView on the thread that owns the
 * Handler. displayImage and displayImageForSrc store the URL and view in fields, then start a
 * thread that reads the whole body into picByte with HttpURLConnection. That thread then posts
 * what 1 or what 2, and the handler decodes picByte and sets it as the background or as the image.
 * The fields are per instance, so an instance loads one image at a time: a second call before the
 * first finishes replaces uri, imageView and picByte.
 */
package com.dev.letmecheck.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Description:通过URL加载图片。
 * 后台线程读取图片数据，再通过Handler提交到主线程(UI 线程)中，
 * 设置为ImageView的背景或图片。
 */
public class ImageLoader {
    private String uri;
    /**
     * Written by the download thread and read by the handler. It holds the last successful
     * download and stays null until one completes.
     */
    private byte[] picByte;
    private ImageView imageView;
    private static final int READ_TIMEOUT = 120000; //设置超时时间2分钟

    /**
     * The no-argument Handler constructor binds to the creating thread's Looper, so an ImageLoader
     * must be built on the UI thread for the view updates to run there.
     */
    private Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // what 1 comes from displayImage: the bitmap becomes the view's background
                // drawable.
                case 1:
                    if (picByte != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(
                                picByte, 0, picByte.length);
                        Drawable imagebakground = new BitmapDrawable(
                                bitmap);
                        // setBackground exists only from API 16 (Jelly Bean), so older devices use
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            imageView.setBackground(imagebakground);
                        } else {
                            imageView.setBackgroundDrawable(imagebakground);
                        }
                    }
                    break;
                // what 2 comes from displayImageForSrc: the bitmap becomes the view's image
                // content.
                case 2:
                    if (picByte != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(picByte, 0, picByte.length);
                        imageView.setImageBitmap(bitmap);
                    }
                    break;
            }
        }
    };

    Runnable runnableOfmyHandler = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(uri);
                conn = (HttpURLConnection) url
                        .openConnection();
                conn.setRequestMethod("GET");
                // Only the read timeout is set; connecting uses HttpURLConnection's default.
                conn.setReadTimeout(READ_TIMEOUT);
                // A non-200 reply sends no message, so the view keeps what it showed. Exceptions
                // are printed and also leave the view unchanged.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream fis = conn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Copies 1024 bytes at a time until read returns -1, so the whole image is
                    // held in memory before it is decoded.
                    byte[] bytes = new byte[1024];
                    int length;
                    while ((length = fis.read(bytes)) != -1) {
                        bos.write(bytes, 0, length);
                    }
                    // Assigned before the message is sent, so the handler sees the finished array.
                    picByte = bos.toByteArray();
                    bos.close();
                    fis.close();
                    Message message = new Message();
                    message.what = 1;
                    myhandler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Releases the socket on every outcome: a non-200 reply or a failed read too.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    };

    /**
     * The fields are set before the thread starts, so the runnable reads this call's uri and view.
     */
    public void displayImage(String uri, ImageView imageView) {
        this.uri = uri;
        this.imageView = imageView;
        new Thread(runnableOfmyHandler).start();
    }

    Runnable runnableOfmyHandlerForSrc = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(uri);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(READ_TIMEOUT);
                // Same non-200 and exception handling as the background download: no message is
                // sent and the view is left as it was.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream fis = conn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] bytes = new byte[1024];
                    int length;
                    while ((length = fis.read(bytes)) != -1) {
                        bos.write(bytes, 0, length);
                    }
                    picByte = bos.toByteArray();
                    bos.close();
                    fis.close();
                    Message message = new Message();
                    message.what = 2;
                    myhandler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    };

    /**
     * Runs the same download as displayImage; only the message code, and so how the view shows the
     * bitmap, differs.
     */
    public void displayImageForSrc(String uri, ImageView imageView) {
        this.uri = uri;
        this.imageView = imageView;
        new Thread(runnableOfmyHandlerForSrc).start();
    }
}
