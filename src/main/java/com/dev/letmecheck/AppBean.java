/*
 * Holds app-wide helpers that screens reach through the Application object. onCreate creates the
 * IWXAPI handle and registers it once per process. The cookie helpers keep the HttpUtil client and
 * the WebView cookie store in step, copying the session ID from CacheBean's current Client into
 * the WebView. getLaction picks a location provider and answers from the last known fix when there
 * is one; otherwise it registers a single-shot listener, stores the result in CacheBean.location
 * and locationType, and reports through the caller's Handler. The two IP helpers read an address
 * from the network interfaces or from the Wi-Fi connection.
 */
package com.dev.letmecheck;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;

import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.utils.HttpUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.commons.lang.StringUtils;

/**
 * 全局Application
 */
public class AppBean extends Application {

    //******************************************* Attr *******************************************//
    private static final String TAG = AppBean.class.getSimpleName();

    // 服务器会话Cookie名
    private static final String SESSION_COOKIE_NAME = "JSESSIONID";

    // 定位方式: 0 未定位, 1 GPS定位, 2 网络定位
    public static final int LOCATION_TYPE_GPS     = 1;
    /**
     * getLaction stores one of these in locationType together with CacheBean.location; the int
     * field starts at 0 before any fix arrives.
     */
    public static final int LOCATION_TYPE_NETWORK = 2;

    // 微信API
    public IWXAPI wxApi;

    // 定位方式
    public int locationType;

    // 当前位置监听(同时只保留一个)
    private LocationListener locationListener;

    //**************************************************************************************************

    @Override
    public void onCreate() {
        super.onCreate();
        // 注册到微信
        wxApi = WXAPIFactory.createWXAPI(this, AppConstant.WX_APP_ID);
        // wxApi is assigned only here, in onCreate, so it is set before any activity of the
        // process runs.
        wxApi.registerApp(AppConstant.WX_APP_ID);
    }

    /**
     * 取得版本名称(AndroidManifest的versionName)
     */
    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "版本名称取得失败", e);
            // Failure yields an empty string rather than null, so callers can concatenate or
            // compare the result without a null check.
            return "";
        }
    }

    /**
     * 取得设备标识(ANDROID_ID)
     */
    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 清除Cookie(HttpClient 与 WebView)
     */
    public void clearCookies() {
        HttpUtil.clearCookies();
        // Both stores are cleared: the HttpUtil client's cookies used by request threads and the
        // WebView store. With a null callback, WebView removal finishes asynchronously with no
        // notification.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * 将当前的sessionId同步到WebView的Cookie中
     */
    public void synCookies(Context context, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String sessionId = CacheBean.getClient().getSessionId();
        // The cookie is written only when a session ID exists; with a blank ID nothing in the
        // WebView store is written or removed.
        if (StringUtils.isNotBlank(sessionId)) {
            cookieManager.setCookie(url, SESSION_COOKIE_NAME + "=" + sessionId);
            // flush writes the cookie to storage now instead of at the next periodic sync, so a
            // WebView that loads url right away sends it.
            cookieManager.flush();
        }
    }

    /**
     * 取得位置: 成功时设置CacheBean.location与locationType并发送LOCATION_SUCCESS_CODE,
     * 没有可用的定位方式时发送LOCATION_ERROR_CODE
     */
    public void getLaction(final Handler handler) {
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final String provider;
        final int type;
        // GPS is preferred over network, and the choice is captured in final locals so the
        // listener reports the provider that produced the fix. Example: GPS off and network on
        // gives NETWORK_PROVIDER and type 2.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
            type = LOCATION_TYPE_GPS;
        } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
            type = LOCATION_TYPE_NETWORK;
        } else {
            Log.e(TAG, "没有可用的定位方式");
            // CacheBean.location keeps its old value in this case; only the error code is posted.
            handler.sendEmptyMessage(AppConstant.LOCATION_ERROR_CODE);
            return;
        }

        // 有最近一次的位置时直接使用
        Location lastLocation = locationManager.getLastKnownLocation(provider);
        // A cached fix is used whatever its age, and no listener is registered in that case.
        if (lastLocation != null) {
            CacheBean.location = lastLocation;
            locationType = type;
            handler.sendEmptyMessage(AppConstant.LOCATION_SUCCESS_CODE);
            return;
        }

        // 移除上一次的监听
        if (locationListener != null) {
            // Only one pending request is kept, so a second call before the first fix replaces the
            // earlier request and the earlier caller's Handler gets no message from it.
            locationManager.removeUpdates(locationListener);
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                CacheBean.location = location;
                locationType = type;
                handler.sendEmptyMessage(AppConstant.LOCATION_SUCCESS_CODE);
                // 取得一次后移除监听
                locationManager.removeUpdates(this);
                // The identity check keeps this callback from clearing a newer listener that a
                // later call registered.
                if (locationListener == this) {
                    locationListener = null;
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Callbacks run on the main looper, so CacheBean.location and locationType are written on
        // the UI thread whichever thread called getLaction.
        locationManager.requestLocationUpdates(provider,
                AppConstant.Config.LOCATION_LISTEN_MIN_TIME,
                AppConstant.Config.LOCATION_LISTEN_MIN_DISTANCE,
                locationListener, Looper.getMainLooper());
    }

    /**
     * 取得本机IP地址(第一个非回环的IPv4地址), 没有时返回""
     */
    public String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interface exists, hence the null test;
            // the first non-loopback IPv4 address in enumeration order wins and IPv6 addresses are
            // skipped.
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "IP地址取得失败", e);
        }
        // Reached when no matching address exists or when the enumeration threw.
        return "";
    }

    /**
     * 取得WiFi的IP地址
     */
    public String getIpAddress() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
