/*
 * Builds GET URLs for a remote map service as plain strings and sends nothing itself: coordinate
 * conversion, reverse geocoding in an older and a v2 form, and IP lookup. Each method joins a
 * fixed endpoint with query pairs from the constants below. The overloads differ only in whether
 * coordinates come as Double, String or an android Location. No value is URL-encoded or checked,
 * so callers must pass text that is already valid inside a query.
 */
package com.dev.letmecheck.utils;

import android.location.Location;

/**
 * 调用百度API，进行经纬度与地址信息的转换工具类
 */
public class GeoCoderUtil {
    /******************* API常量定义 *****************/
    private static final String API_GEOCODER_URL = "http://api.map.baidu.com/geocoder";
    /**
     * Reverse-geocoding endpoint used by the getV2RequestUrl overloads, which send ak in place of
     * coord_type.
     */
    private static final String API_GEOCODER_V2_URL = "http://api.map.baidu.com/geocoder/v2/";
    /**
     * Coordinate-conversion endpoint used only by the initLocationRequestUrl overloads.
     */
    private static final String API_GEOCONV_V1 = "http://api.map.baidu.com/geoconv/v1/";
    /**
     * IP lookup endpoint, used only by getIpRequestUrl.
     */
    private static final String API_GEOCODER_IP_URL = "http://api.map.baidu.com/location/ip";
    /******************* API请求常量 *****************/
    private static final String PARAM_LOCATION = "location";
    private static final String PARAM_COORD_TYPE = "coord_type";
    private static final String PARAM_OUTPUT = "output";
    private static final String OUTPUT_VAL = "json";
    private static final String PARAM_AK = "ak";
    /**
     * Sent as the ak value by the conversion, v2 and IP URLs; the getRequestUrl overloads do not
     * send it.
     */
    private static final String AK_VAL = "YOUR_BAIDU_AK";
    private static final String PARAM_FROM = "from";
    private static final String PARAM_COORDS = "coords";
    private static final String PARAM_IP = "ip";

    /**
     * 坐标转换URL
     * coords,中心点坐标,参数格式为：经度,纬度,经度,纬度…，每2组坐标之间用；分隔(最多20对坐标);
     * ak,开发者密钥
     * from,源坐标类型
     * 1（GPS经纬度坐标）,
     * 2（搜狗经纬度坐标）,
     * 3（百度墨卡托坐标）,
     * 4（google地图坐标）,
     * 5（搜狗墨卡托坐标）,
     * 6（amap地图坐标）,
     * 7（搜狗经纬度|GPS经纬度混合坐标,就是网页地图或第三方软件中的坐标）
     * 8（baidu地图,即百度墨卡托坐标|百度经纬度混合坐标）
     * @param lat
     * @param lgn
     * @return
     */
    public static String initLocationRequestUrl(Double lat, Double lgn) {
        // Conversion URLs put longitude before latitude, the reverse of the geocoding URLs.
        // Example: lat 31.2 and lgn 121.5 give the query coords=121.5,31.2, then ak and from=1. A
        // null Double is appended as the text null, and from is fixed at 1 for every input.
        StringBuilder requestUrlSb = new StringBuilder();
        requestUrlSb.append(API_GEOCONV_V1).append("?").append(PARAM_COORDS).append("=").append(lgn).
                append(",").append(lat).append("&").append(PARAM_AK).append("=").append(AK_VAL).
                append("&").append(PARAM_FROM).append("=").append("1");
        return requestUrlSb.toString();
    }

    /**
     * 坐标转换URL
     * @param lat
     * @param lgn
     * @return
     */
    public static String initLocationRequestUrl(String lat, String lgn) {
        // Builds the same URL as the Double overload; the strings are appended unchanged, so they
        // must already be in decimal form.
        StringBuilder requestUrlSb = new StringBuilder();
        requestUrlSb.append(API_GEOCONV_V1).append("?").append(PARAM_COORDS).append("=").append(lgn).
                append(",").append(lat).append("&").append(PARAM_AK).append("=").append(AK_VAL).
                append("&").append(PARAM_FROM).append("=").append("1");
        return requestUrlSb.toString();
    }

    /**
     * 坐标转换URL
     * @param location
     * @return
     */
    public static String initLocationRequestUrl(Location location) {
        StringBuilder requestUrlSb = new StringBuilder();
        // Reads longitude and then latitude from the Location, matching the coords order above; a
        // null location throws NullPointerException.
        requestUrlSb.append(API_GEOCONV_V1).append("?").append(PARAM_COORDS).append("=").append(location.getLongitude()).
                append(",").append(location.getLatitude()).append("&").append(PARAM_AK).append("=").append(AK_VAL).
                append("&").append(PARAM_FROM).append("=").append("1");
        return requestUrlSb.toString();
    }

    /**
     * 根据经纬度地址地址转换服务的逆向解析取得，包括日期及天气信息
     * @param lat
     * @param lgn
     * @return
     */
    public static String getRequestUrl(Double lat, Double lgn) {
        StringBuilder requestUrlSb = new StringBuilder();
        // Geocoding URLs take latitude first: lat 31.2 and lgn 121.5 give location=31.2,121.5,
        // then coord_type=bd09 and output=json, with no ak.
        requestUrlSb.append(API_GEOCODER_URL).append("?").append(PARAM_LOCATION).append("=").
                append(lat).append(",").append(lgn).append("&").append(PARAM_COORD_TYPE).
                append("=").append("bd09").append("&").append(PARAM_OUTPUT).
                append("=").append(OUTPUT_VAL);
        return requestUrlSb.toString();
    }

    /**
     * 根据经纬度地址地址转换服务的逆向解析取得，不包括日期及天气信息（去除附加信息的解析时间）
     * @param lat
     * @param lgn
     * @return
     */
    public static String getV2RequestUrl(Double lat, Double lgn) {
        StringBuilder requestUrlSb = new StringBuilder();
        // Uses the same location order as getRequestUrl, but sends ak and drops coord_type.
        requestUrlSb.append(API_GEOCODER_V2_URL).append("?").append(PARAM_LOCATION).append("=").
                append(lat).append(",").append(lgn).append("&").append(PARAM_AK).
                append("=").append(AK_VAL).append("&").append(PARAM_OUTPUT).
                append("=").append(OUTPUT_VAL);
        return requestUrlSb.toString();
    }

    /**
     * 根据经纬度地址地址转换服务的逆向解析取得，包括日期及天气信息
     * @param lat
     * @param lgn
     * @return
     */
    public static String getRequestUrl(String lat, String lgn) {
        StringBuilder requestUrlSb = new StringBuilder();
        // String form of getRequestUrl(Double, Double); the values are appended as given, and a
        // null becomes the text null.
        requestUrlSb.append(API_GEOCODER_URL).append("?").append(PARAM_LOCATION).append("=").
                append(lat).append(",").append(lgn).append("&").append(PARAM_COORD_TYPE).
                append("=").append("bd09").append("&").append(PARAM_OUTPUT).
                append("=").append(OUTPUT_VAL);
        return requestUrlSb.toString();
    }

    /**
     * 根据经纬度地址地址转换服务的逆向解析取得，不包括日期及天气信息（去除附加信息的解析时间）
     * @param lat
     * @param lgn
     * @return
     */
    public static String getV2RequestUrl(String lat, String lgn) {
        StringBuilder requestUrlSb = new StringBuilder();
        // String form of getV2RequestUrl(Double, Double), with the same latitude-first order.
        requestUrlSb.append(API_GEOCODER_V2_URL).append("?").append(PARAM_LOCATION).append("=").
                append(lat).append(",").append(lgn).append("&").append(PARAM_AK).
                append("=").append(AK_VAL).append("&").append(PARAM_OUTPUT).
                append("=").append(OUTPUT_VAL);
        return requestUrlSb.toString();
    }

    /**
     * 根据经纬度地址地址转换服务的逆向解析取得，包括日期及天气信息
     * @param location
     * @return
     */
    public static String getRequestUrl(Location location) {
        StringBuilder requestUrlSb = new StringBuilder();
        // Latitude and then longitude come from the Location; a null location throws
        // NullPointerException.
        requestUrlSb.append(API_GEOCODER_URL).append("?").append(PARAM_LOCATION).append("=").
                append(location.getLatitude()).append(",").append(location.getLongitude()).
                append("&").append(PARAM_COORD_TYPE).append("=").append("bd09").
                append("&").append(PARAM_OUTPUT).append("=").append(OUTPUT_VAL);
        return requestUrlSb.toString();
    }

    /**
     * 根据经纬度地址地址转换服务的逆向解析取得，不包括日期及天气信息（去除附加信息的解析时间）
     * @param location
     * @return
     */
    public static String getV2RequestUrl(Location location) {
        StringBuilder requestUrlSb = new StringBuilder();
        // Same order as the other v2 overloads, with the coordinates taken from the Location's
        // getters.
        requestUrlSb.append(API_GEOCODER_V2_URL).append("?").append(PARAM_LOCATION).append("=").
                append(location.getLatitude()).append(",").append(location.getLongitude()).
                append("&").append(PARAM_AK).append("=").append(AK_VAL).
                append("&").append(PARAM_OUTPUT).append("=").append(OUTPUT_VAL);
        return requestUrlSb.toString();
    }

    /**
     * 获取IP对应的地址信息
     * @return
     */
    public static String getIpRequestUrl(String ip) {
        StringBuilder requestUrlSb = new StringBuilder();
        // The ip string is appended raw, so a null ip becomes the text null and characters that
        // are special in URLs are not escaped.
        requestUrlSb.append(API_GEOCODER_IP_URL).append("?").append(PARAM_IP).append("=").
                append(ip).append("&").append(PARAM_AK).append("=").append(AK_VAL);
        return requestUrlSb.toString();
    }
}
