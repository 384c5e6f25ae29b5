package com.selriro.thesharefaithapp.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.TypedValue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class SFUtil {

    /** Lowercase hex md5 of the UTF-8 bytes of pValue. */
    public static String md5(String pValue) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(pValue.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of an HTML fragment, tags and entities resolved, trimmed. */
    public static String stripHtml(String pHtml) {
        if (pHtml == null) {
            return "";
        }
        return Html.fromHtml(pHtml, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /** Seconds since the epoch. */
    public static int currentTimestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static float dp2px(int pDp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pDp,
                SFApplication.getInstance().getResources().getDisplayMetrics());
    }

    /** Decoding options shared by every thumbnail: half-size pixels keep the caches small. */
    public static BitmapFactory.Options commonImgOpt() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return options;
    }

    public static void logSiteEvent(String pEvent) {
        SFApplication.getInstance().logEvent("site", pEvent);
    }

    public static Intent getFacebookIntent(String pUrl, Context pContext) {
        throw new UnsupportedOperationException("Contact, inbox and more screens");
    }

    public static HashMap<String, String> htmlEnvelope() {
        throw new UnsupportedOperationException("Contact, inbox and more screens");
    }

    public static String htmlFullScreenVideoEnvelope(String pContent) {
        throw new UnsupportedOperationException("Live stream");
    }

    /**
     * Unpacks the zip file pZipName inside the folder pPath into that folder. A file that is no
     * zip (such as a plain database) is left as it is; the result is false only on a read error.
     */
    public static boolean unpackZip(String pPath, String pZipName) {
        throw new UnsupportedOperationException("Church chooser and first sync");
    }
}
