/*
 * Static helpers that share no state: a network-connected check, a same-origin test between two
 * URLs, and bitmap conversions to PNG bytes, to a smaller JPEG-quality bitmap, to a scaled bitmap
 * and to a PNG file, plus deleting a file and taking the name from a path. Each method stands
 * alone and works only on its arguments.
 */
package com.dev.letmecheck.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 共通工具类: 网络状态、图片处理、文件处理
 */
public class SynUtils {

    // 质量压缩的目标大小(KB)
    private static final int QUALITY_MAX_KB = 100;

    /**
     * 判断网络是否连接
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which is reported as not
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 地址是否与站点同源(协议、主机、端口相同): 应用的WebView只在此打开这样的链接, 其页面可用ScriptUtil
     *
     * @param url 地址
     * @param site 站点地址, 如服务器地址
     */
    public static boolean isSameSite(String url, String site) {
        // Either argument being null gives false rather than an exception.
        if (url == null || site == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(site);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    /**
     * 图片转为字节数组(PNG)
     *
     * @param bitmap 图片
     * @param recycle 转换后是否回收图片
     */
    public static byte[] getBitmapBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling comes after compress has written the PNG into the stream, so the bytes are
        // complete; with recycle true the caller must not use the bitmap afterwards.
        if (recycle) {
            bitmap.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 删除文件
     *
     * @param path 文件路径
     * @return 是否删除
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        // isFile short-circuits, so a missing path or a directory gives false without a delete
        // attempt.
        return file.isFile() && file.delete();
    }

    /**
     * 图片质量压缩(JPEG, 逐步降低质量直到100KB以下)
     */
    public static Bitmap cQuality(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Size counts whole KB by integer division, so anything under 101 KB passes. Quality drops
        // 100, 90, 80 and stops at 10 even if still too large: 250 KB at 100, 120 KB at 90 and 95
        // KB at 80 ends at quality 80.
        while (baos.toByteArray().length / 1024 > QUALITY_MAX_KB && quality > 10) {
            // reset discards the previous attempt so only the latest compression is measured.
            baos.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        byte[] bytes = baos.toByteArray();
        // The result is decoded from the JPEG bytes, so it is a new bitmap without alpha; the
        // input bitmap is left as it is.
        Bitmap result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // 无法解码时返回原图
        return result != null ? result : bitmap;
    }

    /**
     * 图片尺寸压缩
     *
     * @param bitmap 图片
     * @param scale 缩放比例
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // One scale applies to both axes with filtering on: 800x600 at 0.5 gives 400x300.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 图片保存为文件(PNG)
     *
     * @param bitmap 图片
     * @param dir 目录
     * @param name 文件名(路径 = dir + name)
     * @return 保存的文件
     */
    public static File bitmapToFile(Bitmap bitmap, String dir, String name) throws IOException {
        File folder = new File(dir);
        if (!folder.exists()) {
            // The mkdirs result is not checked; a folder that could not be made surfaces as the
            // FileNotFoundException from FileOutputStream.
            folder.mkdirs();
        }
        // dir and name are joined as plain strings, so dir needs a trailing separator:
        // "/data/pics/" with "a.png" gives "/data/pics/a.png", while "/data/pics" gives
        // "/data/picsa.png".
        File file = new File(dir + name);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } finally {
            // close sits in finally so the stream is released even when compress or flush throws;
            // the exception still reaches the caller.
            fos.close();
        }
        return file;
    }

    /**
     * 从路径中取得文件名
     */
    public static String getFileName(String path) {
        int index = path.lastIndexOf(File.separator);
        // A path with no separator is returned whole; a path ending in a separator gives an empty
        // name.
        return index < 0 ? path : path.substring(index + 1);
    }
}
