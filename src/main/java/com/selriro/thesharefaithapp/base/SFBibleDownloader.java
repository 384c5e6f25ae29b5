/*
 * Downloads one bible chapter into the app's files on a new thread and logs the fetch in the
 * database. The chapter's relative path is built from the current bible version, the book and the
 * chapter number. The worker thread streams the response into a ".part" file beside the target and
 * renames it into place. Only after the rename does it insert a bible_access_history row. A
 * non-200 answer writes nothing, and any exception deletes the partial file. The caller gets no
 * result or callback.
 */
package com.selriro.thesharefaithapp.base;

import com.selriro.thesharefaithapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one bible chapter, in the background, into
 * sf_bibles_path/<current version>/<book>/<chapter>.html, and records when it was fetched.
 */
public class SFBibleDownloader {

    public void downloadChapter(final String url, final int bookIndex, final int chapter) {
        SFApplication app = SFApplication.getInstance();
        // The path is relative, e.g. version "ABC", book "Gen", chapter 3 gives "ABC/Gen/3.html",
        // and this same string is the key stored in bible_access_history.
        final String path = app.getSfCurrentBible().mAbreviation + "/" + app.getBook(bookIndex).mAbbreviation + "/"
                + chapter + ".html";
        // Built on the calling thread, so a later change of the current bible does not alter a
        // download already started; the sf_bibles_path string is joined to path with no separator
        // added.
        final File file = new File(app.getFilesDir() + "/" + app.getString(R.string.sf_bibles_path) + path);
        new Thread(new Runnable() {
            public void run() {
                File partial = new File(file.getPath() + ".part");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        // Returning here writes no file, makes no folder and logs no history,
                        // while the finally below still disconnects.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            return;
                        }
                        // The ".part" file shares this parent folder, so the folder must exist
                        // before the output stream opens.
                        file.getParentFile().mkdirs();
                        try (InputStream input = connection.getInputStream();
                             OutputStream output = new FileOutputStream(partial)) {
                            byte[] buffer = new byte[8192];
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                output.write(buffer, 0, count);
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                    // The chapter shows up whole or not at all for the reader waiting on it.
                    partial.renameTo(file);
                    SFApplication.getInstance().getDb().noReturnQuery(
                            "INSERT INTO bible_access_history (path, access_time) VALUES (?, ?)", path, SFUtil.currentTimestamp());
                } catch (Exception e) {
                    // Any exception, including one from the database insert, lands here.
                    partial.delete();
                }
            }
        }).start();
    }
}
