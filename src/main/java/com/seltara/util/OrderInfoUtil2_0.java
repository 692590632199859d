/*
 * Builds a query-style parameter string from a map, with keys in sorted order and each value
 * URL-encoded as UTF-8.
 */
package com.seltara.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 支付宝订单参数
 */
public class OrderInfoUtil2_0 {

    /** 按键名排序，拼成 key=URL编码(value)&... */
    public static String buildOrderParam(Map<String, String> map) {
        List<String> keys = new ArrayList<String>(map.keySet());
        // Sorting makes the output independent of map iteration order: {b="x y", a="1"} yields
        // "a=1&b=x+y".
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            String value = map.get(key);
            // Null values are written as an empty value, e.g. "key="; an empty map gives "".
            sb.append(key).append("=").append(encode(value == null ? "" : value));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the unencoded value if UTF-8 is reported unsupported.
            return value;
        }
    }
}
