/*
 * Holds the connection values as static strings shared across the app; the check passes only when
 * the key, session ID and token are all non-null and non-empty.
 */
package com.draritra.vPadMobile.videoTok;

import android.text.TextUtils;

public class OpenTokConfig {
    // set by VideoTokActivity for each call
    public static String API_KEY = "";
    public static String SESSION_ID = "";
    public static String TOKEN = "";

    public static boolean areHardCodedConfigsValid() {
        return !TextUtils.isEmpty(API_KEY) && !TextUtils.isEmpty(SESSION_ID) && !TextUtils.isEmpty(TOKEN);
    }
}
