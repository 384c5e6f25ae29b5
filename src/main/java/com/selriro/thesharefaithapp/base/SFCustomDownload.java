/*
 * Saves one file into the custom asset folder, synchronously, and returns its name. It rejects
 * addresses with no file name and answers other than 200 by throwing. An attached sync has its
 * total size seeded once from Content-Length and gets a report for each chunk written. A file of
 * the same name is overwritten, and errors pass to the caller.
 */
package com.selriro.thesharefaithapp.base;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file into SFConfig.mCustomAssetPath, under the last part of its address. Made with
 * the running SFBackgroundSync, it reports the bytes it receives to that sync's progress.
 */
public class SFCustomDownload {

    private SFBackgroundSync mSync;

    public SFCustomDownload() {
    }

    public SFCustomDownload(SFBackgroundSync sync) {
        mSync = sync;
    }

    /** Returns the saved file's name under mCustomAssetPath. */
    public String downloadFile(String url) throws Exception {
        URL address = new URL(url);
        String path = address.getPath();
        // The name is the last segment of the address's path, so the query is ignored: path
        // "/a/b/logo.png" gives "logo.png", and a path ending in "/" gives "", which is rejected
        // before any request is sent.
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            throw new IOException("No file name in " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) address.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // The total is only added while the sync has none, so the first download with a known
            // length sets it; a length of -1 (unknown) is skipped.
            if (mSync != null && mSync.mTotalSize <= 0 && connection.getContentLength() > 0) {
                mSync.addToTotalSize(connection.getContentLength());
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(new SFConfig().mCustomAssetPath + name)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    if (mSync != null) {
                        // Reports the size of this chunk, not a running total.
                        mSync.updateProgress(count);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        return name;
    }
}
