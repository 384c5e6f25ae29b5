/*
 * Backs the bible version list. A tap switches reading to that version, rebuilding the
 * application's book models and keeping the book and chapter where the new version has them, then
 * closes the version picker and redraws. A long press hands a version already on the device to the
 * activity's delete overlay, refuses while another download runs, or else switches to the version
 * and fetches its archive on a background thread. The download sets the shared isDownloadingBible
 * flag and writes the archive. It then marks the version downloaded in bible_versions, updates the
 * list on the UI thread and unpacks it.
 */
package com.selriro.thesharefaithapp.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConstants;
import com.selriro.thesharefaithapp.models.SFBibleModel;
import com.selriro.thesharefaithapp.models.SFBookModel;
import com.selriro.thesharefaithapp.ui.SFBibleActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The list of bible versions. A tap reads the tapped version; a long press downloads a whole
 * version that is not on the device, or offers to delete one that is.
 */
public class SFBibleVersionAdapter extends BaseAdapter {

    /**
     * List positions here are the same numbers switchTo stores as the application's bibleIndex.
     */
    private final SFBibleModel[] mVersions;

    public SFBibleVersionAdapter(SFBibleModel[] versions) {
        mVersions = versions;
    }

    /**
     * The activity passed in must be the bible screen; it is cast for the picker and redraw calls.
     */
    public AdapterView.OnItemClickListener handleTap(final Activity activity) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SFBibleActivity bible = (SFBibleActivity) activity;
                switchTo(position);
                bible.toggleBibleVersion();
                bible.setVersionText();
                bible.refreshView();
            }
        };
    }

    public AdapterView.OnItemLongClickListener handleLongPress(final Activity activity) {
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                SFApplication app = SFApplication.getInstance();
                SFBibleActivity bible = (SFBibleActivity) activity;
                // The version's folder under the bibles path in the app's files directory, passed
                // with the position to the delete overlay.
                File folder = new File(app.getFilesDir() + "/" + app.getString(R.string.sf_bibles_path) + mVersions[position].mAbreviation);
                if (mVersions[position].mIsDownloaded) {
                    bible.deleteBibleOverlay(folder, position);
                } else if (app.isDownloadingBible) {
                    SFApplication.makeToast(app.getString(R.string.alert_wait_for_download));
                } else {
                    // unzipBible unpacks the current version, so the pressed one becomes current.
                    switchTo(position);
                    bible.setVersionText();
                    bible.refreshView();
                    downloadVersion(bible, position);
                }
                // Returning true consumes the long press, so no tap is delivered after it.
                return true;
            }
        };
    }

    /** Makes the version at position the one read, keeping the book and chapter where it has them. */
    private void switchTo(int position) {
        SFApplication app = SFApplication.getInstance();
        SFAppData data = new SFAppData();
        // Read before bibleIndex and the book models change, so it names the book shown in the old
        // version.
        String book = app.getCurrentBook().mAbbreviation;
        app.bibleIndex = position;
        ArrayList<HashMap<String, String>> books = data.getBooksData(mVersions[position].mId);
        // The book models are rebuilt from the new version's rows, in book_order, before bookIndex
        // is looked up among them.
        app.bookModels = new SFBookModel[books.size()];
        for (int i = 0; i < books.size(); i++) {
            app.bookModels[i] = new SFBookModel(books.get(i));
        }
        // getBookIndex searches the version at the new bibleIndex by abbreviation and gives 0, the
        // first book, when that version lacks the book.
        app.bookIndex = data.getBookIndex(book);
        // Keeps the chapter inside the new book: index 49 in a book of 40 chapters becomes 39,
        // while index 10 stays 10.
        app.chapterIndex = Math.min(app.chapterIndex, app.getCurrentBook().mNumChapters - 1);
    }

    /** Downloads <version>.tar.bz2 into the bibles folder, marks it downloaded and unpacks it. */
    private void downloadVersion(final SFBibleActivity bible, final int position) {
        final SFApplication app = SFApplication.getInstance();
        final SFBibleModel version = mVersions[position];
        final File archive = new File(app.getFilesDir() + "/" + app.getString(R.string.sf_bibles_path) + version.mAbreviation + ".tar.bz2");
        // The URL is the configured base, then the app key, then "/version/" and the archive name.
        final String url = app.getString(R.string.sf_appbible_url) + SFConstants.UAID_KEY + "/version/" + version.mAbreviation + ".tar.bz2";
        // Set on the calling thread before the worker starts, so a second long press sees it at
        // once.
        app.isDownloadingBible = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Streams the response into the archive file in 8 KB chunks; both streams are
                    // closed when the block exits, on failure as well.
                    try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(archive)) {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                        }
                    } finally {
                        connection.disconnect();
                    }
                    // The row is flagged only after the whole archive is written, so a failure
                    // before this point leaves is_downloaded at 0.
                    app.getDb().noReturnQuery("UPDATE bible_versions SET is_downloaded = 1 WHERE abbreviation = ?", version.mAbreviation);
                    // The activity's list state and the adapter's views are changed on the UI
                    // thread, as Android allows view changes only there.
                    bible.runOnUiThread(new Runnable() {
                        public void run() {
                            bible.toggleIsDownloaded(position);
                            notifyDataSetChanged();
                        }
                    });
                    // Runs on this worker thread after the list update has been posted, not after
                    // it has run.
                    SFBibleActivity.unzipBible();
                } catch (Exception e) {
                    // Any failure deletes the partial archive and clears the flag so another
                    // download may start; the toast appends the exception's message to the network
                    // error text.
                    archive.delete();
                    app.isDownloadingBible = false;
                    SFApplication.makeToast(app.getString(R.string.network_error) + e.getLocalizedMessage());
                }
            }
        }).start();
    }

    @Override
    public int getCount() {
        return mVersions.length;
    }

    @Override
    public Object getItem(int position) {
        return mVersions[position];
    }

    @Override
    public long getItemId(int position) {
        return mVersions[position].mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are plain text views, and a recycled one is reused as is.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.sf_bible_list_item, parent, false));
        SFBibleModel version = mVersions[position];
        // Example: abbreviation "kjv" shows as "KJV", two spaces and the full name, with the
        // on-device label appended after two more spaces when the version is downloaded.
        row.setText(version.mAbreviation.toUpperCase() + "  " + version.mFullName
                + (version.mIsDownloaded ? "  " + parent.getContext().getString(R.string.bible_on_device) : ""));
        return row;
    }
}
