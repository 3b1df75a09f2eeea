/*
 * Accepts a URL only when it is non-empty and the whole string matches Android's Patterns.WEB_URL.
 * Any exception thrown during matching yields false.
 */
package com.pelverex.musicsearch.b;

import android.text.TextUtils;
import android.util.Patterns;

public class UrlUtils {
    public static boolean isValidUrl(String url) {
        boolean result = false;
        if (!TextUtils.isEmpty(url)) {
            try {
                result = Patterns.WEB_URL.matcher(url).matches();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
