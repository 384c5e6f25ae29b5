package com.selriro.thesharefaithapp.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.util.TypedValue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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

    /** Opens a Facebook page in the Facebook app when it is installed, else in the browser. */
    public static Intent getFacebookIntent(String pUrl, Context pContext) {
        try {
            pContext.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + pUrl));
        } catch (PackageManager.NameNotFoundException e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl));
        }
    }

    /** The page around an HTML fragment, in the chosen text size: "head" goes before it, "tail" after. */
    public static HashMap<String, String> htmlEnvelope() {
        String size = SFApplication.getInstance().getFontSize();
        int pixels = size.equals("size_small") ? 14 : size.equals("size_large") ? 21 : 17;
        HashMap<String, String> envelope = new HashMap<>();
        envelope.put("head", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>body{font-family:sans-serif;font-size:" + pixels + "px;margin:12px;word-wrap:break-word}"
                + "img{max-width:100%;height:auto}</style></head><body>");
        envelope.put("tail", "</body></html>");
        return envelope;
    }

    /** A page that fills the screen with pContent (a video's frame) on black. */
    public static String htmlFullScreenVideoEnvelope(String pContent) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>html,body{margin:0;padding:0;height:100%;background:#000;overflow:hidden}</style></head><body>"
                + pContent + "</body></html>";
    }

    /**
     * Unpacks the zip file pZipName inside the folder pPath into that folder. A file that is no
     * zip (such as a plain database) is left as it is; the result is false only on a read error.
     */
    public static boolean unpackZip(String pPath, String pZipName) {
        File folder = new File(pPath);
        try (InputStream in = new BufferedInputStream(new FileInputStream(new File(folder, pZipName)))) {
            in.mark(4);
            byte[] magic = new byte[4];
            int read = in.read(magic);
            in.reset();
            if (read < 4 || magic[0] != 'P' || magic[1] != 'K' || magic[2] != 3 || magic[3] != 4) {
                return true;
            }
            ZipInputStream zip = new ZipInputStream(in);
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int count;
                    while ((count = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
