/*
 * Shared synchronous HTTP helpers for the app's worker threads. Every method runs on the caller's
 * thread, blocks until the reply arrives, and goes through the one static client built in the
 * static block. Cookies set by one request are therefore sent with later ones until clearCookies
 * empties the store. The text methods return the body decoded as UTF-8 on status 200 and null on
 * any other status; network and protocol errors propagate as exceptions.
 */
package com.dev.letmecheck.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.ContentBody;
import com.lidroid.xutils.http.client.multipart.content.FileBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * HTTP处理共通
 */
public class HttpUtil {
    private static final String TAG = HttpUtil.class.getSimpleName();
    // 服务器参数编码
    private static final String CHARSET = "UTF-8";
    // 设置超时时间
    private static final int CONNECT_TIMEOUT = 1200000;
    // 设置超时时间
    private static final int SOCKET_TIMEOUT = 1200000;
    // HttpClient对象
    private static HttpClient httpClient = null;

    // 同步初始化
    static {
        // One client is shared by every request in the process, so the timeouts below apply to all
        // callers; its pooled connection manager lets their threads run at once.
        httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
        // Both values are in milliseconds: 1200000 ms gives 20 minutes to connect and 20 minutes
        // of socket inactivity before a read fails.
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
    }

    /**
     * 清除共用HttpClient的Cookie(会话)
     */
    public static void clearCookies() {
        ((DefaultHttpClient) httpClient).getCookieStore().clear();
    }

    /**
     * POST方式请求服务器(同步)
     *
     * @param params 请求参数
     * @param url 请求地址
     * @return 服务器响应信息
     */
    public static String doPost(List<NameValuePair> params, String url) throws Exception {
        // The form pairs are sent as a URL-encoded form body in UTF-8; with null params the POST
        // goes out with no body.
        Log.d("HttpUtil", "请求:" + url);
        String result = null;
        HttpPost httpPost = new HttpPost(url);
        if (params != null) {
            HttpEntity entity = new UrlEncodedFormEntity(params, CHARSET);
            httpPost.setEntity(entity);
        }
        // Blocks the calling thread, so callers run it from worker threads such as the thread
        // classes; IOException and ClientProtocolException propagate unchanged.
        HttpResponse httpResp = httpClient.execute(httpPost);
        int statusCode = httpResp.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            Log.d(TAG, "状态码:" + statusCode);
            Log.d(TAG, "请求成功!");
            // Reading the whole entity also returns the pooled connection to the connection
            // manager.
            result = EntityUtils.toString(httpResp.getEntity(), CHARSET);
            Log.d("HttpUtil", "结果:" + result);
        } else {
            Log.e(TAG, "状态码:" + httpResp.getStatusLine().getStatusCode());
            Log.e(TAG, "HttpPost方式请求失败!");
            // The body is drained even though it is discarded, so the pooled connection is freed.
            // The method then returns null rather than throwing, and callers must treat null as a
            // failure.
            EntityUtils.consume(httpResp.getEntity());
        }

        return result;
    }

    /**
     * GET方式请求服务器(同步)
     * @param url 请求地址
     * @return
     */
    public static String doGet(String url) throws Exception {
        Log.d("HttpUtil", "请求:" + url);
        String result = null;
        // Follows the same flow as doPost, without a body: null on a non-200 reply, and exceptions
        // propagate.
        HttpGet httpGet = new HttpGet(url);
        HttpResponse httpResp = httpClient.execute(httpGet);
        int statusCode = httpResp.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            Log.d(TAG, "状态码:" + statusCode);
            Log.d(TAG, "请求成功!");
            result = EntityUtils.toString(httpResp.getEntity(), CHARSET);
            Log.d("HttpUtil", "结果:" + result);
        } else {
            Log.e(TAG, "状态码:" + httpResp.getStatusLine().getStatusCode());
            Log.e(TAG, "HttpGet方式请求失败!");
            EntityUtils.consume(httpResp.getEntity());
        }

        return result;
    }

    /**
     * GET方式获取图片(同步)
     * @param url 图片URL地址
     * @return 返回图片Image
     */
    public static Bitmap getHttpBitmap(String url) throws ClientProtocolException, IOException {
        HttpGet httpGet = new HttpGet(url);
        // There is no status check, so an error reply's body also goes to the decoder;
        // decodeStream returns null when the bytes are not an image.
        HttpResponse httpResp = httpClient.execute(httpGet);
        InputStream is = httpResp.getEntity().getContent();
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        // Closing the content stream releases the connection back to the pool.
        is.close();
        return bitmap;
    }

    /**
     * POST方式上传文件(同步)
     * @param servUrl
     * @param sourceMap
     * @return
     * @throws Exception
     */
    public static String doUploadFile(String servUrl, Map<String, Object> sourceMap) throws Exception {

        String result = null;
        // String.valueOf turns a missing path entry into the text null, which is not blank, so a
        // File named null is built; only an empty or whitespace path leaves file null.
        String path = String.valueOf(sourceMap.get("path"));
        File file = null;
        if (StringUtils.isNotBlank(path)) {
            file = new File(path);
        }
        HttpPost post = new HttpPost(servUrl);
        MultipartEntity mpEntity = new MultipartEntity();
        ContentBody cbFile = new FileBody(file);
        // The part name comes from the key entry, and the cast throws ClassCastException if that
        // value is not a String.
        mpEntity.addPart((String)sourceMap.get("key"), cbFile);
        post.setEntity(mpEntity);
        // Sent as multipart form data; the result handling matches doPost, with null on a non-200
        // reply.
        HttpResponse httpResp = httpClient.execute(post);
        int statusCode = httpResp.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            Log.d(TAG, "状态码:" + statusCode);
            Log.d(TAG, "上传成功!");
            result = EntityUtils.toString(httpResp.getEntity(), CHARSET);
            Log.d("HttpUtil", "结果:" + result);
        } else {
            Log.e(TAG, "状态码:" + httpResp.getStatusLine().getStatusCode());
            Log.e(TAG, "上传失败!");
            EntityUtils.consume(httpResp.getEntity());
        }

        return result;
    }
}
