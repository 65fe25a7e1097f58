/*
 * Turns an item's base64 description into UTF-8 text, and opens a video id in YouTube, trying the
 * vnd.youtube scheme first and the web watch URL when no activity takes it.
 */
package com.brilavia.brilavia.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class AppUtils {

    /**
     * Malformed input makes Base64.decode throw IllegalArgumentException.
     */
    public static String decodeBase64(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    // opens the video in the youtube app, else in the browser
    public static void watchYoutubeVideo(Context context, String id) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id)));
        } catch (ActivityNotFoundException ex) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + id)));
        }
    }
}
