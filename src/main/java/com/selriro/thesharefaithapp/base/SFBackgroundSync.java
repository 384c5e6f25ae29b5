/*
 * Keeps the device's local database in step with the church's content on the app server. A first
 * sync runs when SFConfig shows no earlier sync (mLastSync below 1). It downloads an image zip and
 * a prebaked SQLite file, copies that file's tables into the local database and fetches
 * thumbnails. It then rebuilds the local hash table and calls doSync again. Later syncs download a
 * server hash database and check each row against sync_objects through compareHash, which removes
 * inactive objects and gathers ids and change flags in this instance's fields. The inner
 * DownloadTask then chains requests for objects, inbox, bibles and calendars, reading those same
 * fields, and ends in finishSync, which reorders lists and clears the application's syncing flags.
 */
package com.selriro.thesharefaithapp.base;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.models.SFNewsletterModel;
import com.selriro.thesharefaithapp.models.SFPostModel;
import com.selriro.thesharefaithapp.models.SFSermonModel;
import com.selriro.thesharefaithapp.models.SFSermonSeriesModel;
import com.selriro.thesharefaithapp.ui.SFChurchChooserActivity;
import com.selriro.thesharefaithapp.ui.SFSharedUIMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFBackgroundSync {

    /**
     * Application instance that supplies the database, files directory and strings, and holds the
     * isSyncing and isDoingFullSync flags that closeDialog and finishSync reset.
     */
    public SFApplication mCaller;
    public AiDb mDb;

    /**
     * Byte counts for the initial download's progress. The total is the sum of both files'
     * Content-Length values, and the received count grows in updateProgress.
     */
    public int mTotalSize, mReceivedSize;
    int mCurrentBibleWPId;
    /**
     * mHadError is set by downloadHashes on a failed hash download. mMustRefresh is set when
     * processed objects or reorders change what is shown. mFullSync is handed to the DownloadTask
     * that processNotification starts.
     */
    public boolean mHadError = false, mIsInitialSync, mMustRefresh, mHaveNewsletters, mHaveSermons, mHavePosts, mFullSync;

    /**
     * The reorder flags are set when compareHash removes items or processObjects saves them, and
     * finishSync and checkForRefresh read them to call setOrder on the affected lists.
     * themeChanged and sectionsChanged add those groups to the object request and make finishSync
     * restart the app. The inbox, bible and calendar flags decide whether those steps of the
     * download chain send a request or pass straight to the next step.
     */
    boolean reorderNewsletters = false, reorderPlaylists = false, reorderSermons = false,
            reorderPosts = false, themeChanged, sectionsChanged, mInboxChanged, mBibleChanged, mCalendarChanged;

    /**
     * Filled by compareHash with the ids of changed or new active bible and calendar objects.
     * getBible and getCalendars send them as JSON arrays.
     */
    ArrayList<Integer> bibleIds = new ArrayList<>(), mCalendarIds = new ArrayList<>();

    /**
     * Built once, when the class is first loaded, from an application string resource, so the
     * SFApplication instance must exist before this class is first used.
     */
    private static final String CHURCHLIST_URL = SFApplication.getInstance().getString(R.string.appserve_url) + "?action=getChurchList";

    /**
     * When true, the server paths get a "demo/" prefix and processObjects remaps some external
     * ids. The constructor sets it to false.
     */
    private boolean isDemo;

    /**
     * Every flag starts false and both byte counts start at zero. The download chain and the
     * first-sync worker thread create fresh instances, so these defaults are what those passes
     * start from.
     */
    public SFBackgroundSync(SFApplication caller) {
        mCaller = caller;
        this.mDb = mCaller.getDb();
        mTotalSize = 0;
        mReceivedSize = 0;
        mIsInitialSync = false;
        mMustRefresh = false;
        mHaveNewsletters = false;
        mHaveSermons = false;
        mHavePosts = false;
        mFullSync = false;

        themeChanged = false;
        sectionsChanged = false;
        mInboxChanged = false;
        mBibleChanged = false;

        isDemo = false;
    }

    /**
     * Marks this pass as the initial one and starts the size probe, whose background thread then
     * calls continueInitialSync. The whole initial sync therefore runs off the UI thread.
     */
    public void doInitialSync() {
        mIsInitialSync = true;
        getinitialDownloadSize();
    }

    /**
     * A total of zero, which the probe reports on any failure, keeps updateProgress silent, but
     * the sync itself still goes ahead.
     */
    public void continueInitialSync(int total) {
        mTotalSize = total;
        doSync();
    }

    /**
     * Progress is reported in thousandths and rounded up. For example, with a total of 2,000,000
     * bytes and a received count that reaches 500,000, the ratio 0.25 becomes 250 and
     * showProgress(250) is called. Chunks of zero or fewer bytes are ignored, and nothing is shown
     * while the total is zero.
     */
    public void updateProgress(int newSize) {
        if (mTotalSize > 0) {
            if(newSize > 0) {
                mReceivedSize += newSize;
                double progress = mReceivedSize;
                progress = progress / mTotalSize;
                progress = progress * 1000;
                double roundedProgress = Math.ceil(progress);
                SFChurchChooserActivity.showProgress((int) roundedProgress);
            }
        }
    }

    /**
     * The UAID key is split after its fourth character to build the folder path, as base URL +
     * first four + "/" + rest. A key shorter than four characters makes substring throw. The two
     * HEAD-less connections run on a new thread because Android does not allow network access on
     * the main thread.
     */
    public void getinitialDownloadSize() {
        String uaid = SFConstants.UAID_KEY;
        final String basePath = uaid.substring(0, 4);
        final String pathEnd = uaid.substring(4);
        String firstFour = basePath;
        if(isDemo) firstFour = "demo/" + firstFour;

        final String imagesAddress = SFApplication.getInstance().getString(R.string.sf_userfiles_url) + firstFour + "/" + pathEnd + "/images/inapp.zip";
        final String dbAddress = SFApplication.getInstance().getString(R.string.sf_userfiles_url) + firstFour + "/" + pathEnd + "/data/com.selriro.churchapp.prebaked.sqlite";

        final SFBackgroundSync caller = this;

        Thread thread = new Thread(new Runnable() {
            public void run() {

                int totalSize = 0;

                try {
                    URL imageUrl = new URL(imagesAddress);
                    URLConnection imageCon = imageUrl.openConnection();
                    imageCon.connect();
                    // getContentLength returns -1 when the server sends no length, and that value
                    // is added into the sum as it stands.
                    totalSize += imageCon.getContentLength();

                    URL dbUrl = new URL(dbAddress);
                    URLConnection dbCon = dbUrl.openConnection();
                    dbCon.connect();
                    totalSize += dbCon.getContentLength();

                } catch(Exception ex) {
                    // Any failure on either connection resets the total to zero rather than
                    // keeping a partial sum.
                    totalSize = 0;
                }

                // Runs on this worker thread, so doSync and both downloads it starts also run
                // here.
                caller.continueInitialSync(totalSize);
            }
        });

        thread.start();
    }

    public void addToTotalSize(int size) {
        mTotalSize += size;
    }

    /**
     * A new SFConfig is read on each call. mLastSync below 1 selects the full first-time download,
     * and any other value selects the hash comparison path.
     */
    public void doSync(){
        SFConfig config = new SFConfig();
        if(config.mLastSync < 1) {
            // The && operator runs the database import only after the image zip has downloaded and
            // unpacked. If either step returns false, the sync's visible state is closed and
            // nothing else runs.
            if (getAppImages() && syncInitialAppData()) {

                // Thumbnails are fetched only after the import, because both methods read
                // section_content and ondevice_sections rows that syncInitialAppData has just
                // copied in.
                connectAppImages();
                connectMoreImages();

                SFAppData.saveSyncTime();
                config.mLastSync++;

                // A new instance rebuilds every local hash from the imported rows and then calls
                // doSync, which picks its branch from a new SFConfig. This runs on its own thread,
                // alongside the UI work posted below.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        SFBackgroundSync backgroundSync = new SFBackgroundSync(SFApplication.getInstance());
                        backgroundSync.firstTimeLoadAddHashes();
                    }
                });

                thread.start();

                // On the UI thread, the section position is reset, the nav menu adapter is
                // dropped, the view switches to the first section's tag and the current activity
                // is finished.
                SFApplication.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String firstSectionTag = new SFAppData().getFirstSectionTag();
                        SFApplication.getInstance().currentSectionPosition = 0;
                        SFApplication.getInstance().nullifyNavMenuAdapter();
                        SFSharedUIMethods.swapToViewWithTag(firstSectionTag, 0);
                        SFApplication.getInstance().getCurrentActivity().finish();
                    }
                });
            } else {
                closeDialog(true);
            }
        } else {
            // compareHashes runs even if downloadHashes set mHadError; without a hash database
            // file it only closes the sync's visible state.
            downloadHashes();
            // The church list is refreshed between the hash download and the comparison on every
            // later sync, whatever the hash download's outcome.
            downloadChurchNames();
            compareHashes();
        }
    }

    /**
     * Forces the inbox flag, so the chain's getInbox step sends its request. The later bible and
     * calendar steps use this instance's flags, which stay false unless a comparison set them, so
     * the chain normally goes from the inbox straight to finishSync.
     */
    public void updateInbox(){
        mInboxChanged = true;
        new DownloadTask(mCaller, true).getInbox();
    }

    //for push messages
    public void processNotification(int objectId) {
        // A push message names a single object id. It goes through the same getObjects, addObjects
        // and inbox chain as a normal sync.
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(objectId);
        new DownloadTask(mCaller, mFullSync).getObjects(ids);
    }

    /**
     * Posted to the UI thread because the sync methods that call this run on worker threads.
     */
    private void stopRefreshAnimation(){
        SFApplication.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                SFSharedUIMethods.stopAnimateRefresh();
            }
        });
    }

    /**
     * Saves the server's church list as churchNames.json in the custom asset path. Any existing
     * file is deleted just before it is rewritten, and only when the server answers 200. Failures
     * are swallowed and set no error flag.
     */
    public static void downloadChurchNames(){
        SFConfig config = new SFConfig();

        int count;
        URL url;
        HttpURLConnection con = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            url = new URL(CHURCHLIST_URL);

            new BufferedReader(
                    new InputStreamReader(url.openStream()));

            url = new URL(CHURCHLIST_URL);
            con = (HttpURLConnection) url.openConnection();
            con.connect();
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                //All is normal
                input = con.getInputStream();
                String path = config.mCustomAssetPath;
                File file = new File(path + "churchNames.json");
                if(file.exists()) file.delete();
                output = new FileOutputStream(path + "churchNames.json");

                // Copies the response in 1 KB chunks until read returns -1 at the end of the
                // stream.
                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

            }
        } catch(Exception ex) {
            ex.getLocalizedMessage();
        } finally {
            // The streams are closed before disconnecting, and a close failure is ignored, so the
            // connection is still released.
            try {
                if(output != null) output.close();
                if(input != null) input.close();
            } catch (IOException ignored) {
            }
            if(con != null) con.disconnect();
        }

        return;
    }

    /**
     * Two requests run in sequence. The first returns text that is used as a URL, and the second
     * downloads the file at that URL. A response other than 200 sets mHadError without a toast,
     * while an exception sets it and shows the sync error toast.
     */
    public void downloadHashes(){
        String uaid = SFConstants.UAID_KEY;
        String checkVersionURL = SFApplication.getInstance().getResources().getString(R.string.appserve_url);
        String urlstring = checkVersionURL + "?action=getHashes&i=" + uaid;
        SFConfig config = new SFConfig();

        int count;
        URL url;
        HttpURLConnection con = null;
        InputStream input = null;
        FileOutputStream output = null;
        BufferedReader in = null;
        try {
            // The server answers with the address of the hashes database
            String socketResponse = "";
            url = new URL(urlstring);

            in = new BufferedReader(
                    new InputStreamReader(url.openStream()));


            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                // A "bye" line is only logged. It is still appended to the response.
                if(inputLine.equalsIgnoreCase("bye")) {
                    Log.e("SOCKET ERROR", "Socket said goodbye");
                }
                socketResponse += inputLine;

            }
            in.close();
            // Every response line was joined with no separator, so the whole text must form one
            // valid URL. Otherwise an exception here sets mHadError.
            url = new URL(socketResponse);
            con = (HttpURLConnection) url.openConnection();
            con.connect();
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                //All is normal
                input = con.getInputStream();
                // This file name must match the one compareHashes opens, or the comparison sees no
                // file and only closes the sync's visible state.
                output = new FileOutputStream(mCaller.getApplicationContext().getFilesDir() + config.mDbUpdatesPath + "external_db.sqlite");

                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

            } else {
                mHadError = true;
            }
        } catch(Exception ex) {
            mHadError = true;
            SFApplication.makeToast(mCaller.getString(R.string.sync_error) + ex.getLocalizedMessage());
        } finally {
            try {
                if(output != null) output.close();
                if(input != null) input.close();
                if(in != null) in.close();
            } catch (IOException ignored) {
            }
            if(con != null) con.disconnect();
        }
    }

    /**
     * Runs on the worker thread that doSync starts after the first import. It rebuilds the hashes
     * before the next sync, so the comparison starts from a full table.
     */
    public void firstTimeLoadAddHashes(){
        refreshAllLocalHashes();
        doSync();
    }

    /**
     * sync_objects is emptied and then refilled from local data: the three group hashes under id
     * 0, then each playlist in a 'sermons' section with its sermons, then each post in a 'posts'
     * or 'newsletter' section. isHashTableEmpty on the application stays true until the whole
     * rebuild completes.
     */
    public void refreshAllLocalHashes(){
        mDb.noReturnQuery("DELETE FROM sync_objects");

        mCaller.isHashTableEmpty = true;

        addHash(0, "theme");
        // Stored under the type that compareHash looks up, as the server names it.
        addHash(0, "sections");
        // Without a local inbox hash, the server's inbox row would be fetched at every sync.
        addHash(0, "inbox");

        String[][] data = mDb.query("SELECT id FROM ondevice_sections " + " WHERE sf_tag = 'sermons'");

        String sectionId, playlistQuery;
        String[][] playlists;

        int sectionExternalId;

        for(int y = 0; y < data.length; y++) {

            sectionId = data[y][0];

            // The section id is passed through AiSTr.denullifyInt before being placed into the
            // query text.
            playlistQuery = " SELECT playlist_section_content_id FROM playlist_to_section " + " WHERE ondevice_section_id = " + AiSTr.denullifyInt(sectionId);
            playlists = mDb.query(playlistQuery);

            for(int z = 0; z < playlists.length; z++) {
                sectionExternalId = AiSTr.denullifyInt(playlists[z][0]);

                // Each playlist's hash is stored before its sermons are walked through
                // sermon_to_playlist.
                new SFSermonSeriesModel(sectionExternalId).saveHashValue();


                String sermonQuery = " SELECT sermon_section_content_id FROM sermon_to_playlist " + " WHERE playlist_section_content_id = " + AiSTr.denullifyInt(playlists[z][0]);
                String[][] sermons;
                sermons = mDb.query(sermonQuery);
                for(int k = 0; k < sermons.length; k++) {
                    sectionExternalId = AiSTr.denullifyInt(sermons[k][0]);
                    new SFSermonModel(sectionExternalId).saveHashValue();
                }
            }
        }

        // Posts and newsletters share post_to_section, and both are hashed through SFPostModel.
        data = mDb.query("SELECT id FROM ondevice_sections " + " WHERE sf_tag = 'posts' OR sf_tag = 'newsletter'");
        for(int y = 0; y < data.length; y++) {

            sectionId = data[y][0];

            String postQuery = " SELECT post_section_content_id FROM post_to_section " + " WHERE ondevice_section_id = " + AiSTr.denullifyInt(sectionId);
            String[][] posts;
            posts = mDb.query(postQuery);
            for(int k = 0; k < posts.length; k++) {
                sectionExternalId = AiSTr.denullifyInt(posts[k][0]);
                new SFPostModel(sectionExternalId).saveHashValue();
            }

        }

        mCaller.isHashTableEmpty = false;
    }

    /**
     * Stores the MD5 of the string that SFAppData builds for this object and type, under the same
     * id and type. The "image" type is skipped and stores nothing.
     */
    public void addHash(int objectId, String objectType) {
        SFAppData appData = new SFAppData();

        if (objectType.equals("image")) {
            return;
        }

        String string = appData.getStringToHash(objectId, objectType);
        String hash = SFUtil.md5(string);

        appData.addHashData(objectId, hash, objectType);
    }

    /**
     * Same pattern as addHash, but the string is built from parentId while the row is stored under
     * objectId. processObjects passes the object's primaryId as the parent for links.
     */
    public void hashLink(int objectId, int parentId, String objectType) {
        SFAppData appData = new SFAppData();
        String string = appData.getLinkStringToHash(parentId);
        String hash = SFUtil.md5(string);

        appData.addHashData(objectId, hash, objectType);
    }

    /**
     * As hashLink, with the connect string. processObjects passes primaryId as the parent.
     */
    public void hashConnect(int objectId, int parentId, String objectType) {
        SFAppData appData = new SFAppData();
        String string = appData.getConnectStringToHash(parentId);
        String hash = SFUtil.md5(string);

        appData.addHashData(objectId, hash, objectType);
    }

    /**
     * As hashLink, with the location string. processObjects passes includedIn, not primaryId, as
     * the parent.
     */
    public void hashLocation(int objectId, int parentId, String objectType) {
        SFAppData appData = new SFAppData();
        String string = appData.getLocationStringToHash(parentId);
        String hash = SFUtil.md5(string);

        appData.addHashData(objectId, hash, objectType);
    }

    /**
     * As hashLink, with the stream string. processObjects passes includedIn as the parent.
     */
    public void hashStream(int objectId, int parentId, String objectType) {
        SFAppData appData = new SFAppData();
        String string = appData.getStreamStringToHash(parentId);
        String hash = SFUtil.md5(string);

        appData.addHashData(objectId, hash, objectType);
    }

    /**
     * Compares every row of the downloaded hash database with the local sync_objects table. It
     * then starts the download chain or finishes the sync directly. Without the file that
     * downloadHashes writes, it only closes the sync's visible state.
     */
    public void compareHashes(){
        // This fixed path and the one downloadHashes writes, built from getFilesDir and
        // config.mDbUpdatesPath, must name the same file.
        String filePath = mCaller.getFilesDir() + "/appfiles/dbupdates/external_db.sqlite";
        File externalHashesDb = new File(filePath);

        // isUpdated: objects were removed locally; needsDownload: objects must be fetched from the server
        int isUpdated = 0, needsDownload = 0;

        if(externalHashesDb.exists()) {
            SFConfig config = new SFConfig();

            ArrayList<Integer> ids = new ArrayList<Integer>();
            int i = 0;
            // An empty local hash table is rebuilt first. Otherwise every active server row would
            // count as missing and be downloaded.
            String query = "SELECT COUNT(*) AS count FROM sync_objects";
            String[][] count = mDb.query(query);

            if(AiSTr.denullifyInt(count[i][0]) < 1){
                refreshAllLocalHashes();
            }

            // Opened by directory and file name from config, the same location this method just
            // checked for existence.
            AiDb externalDb = new AiDb(mCaller, config.mDbUpdatesPath, "external_db.sqlite");

            String[][] result ;
            query = "SELECT syncObjectId, isActive, v2HashValue, objectType FROM SyncObjects";
            result = externalDb.query(query);
            // An empty server table ends the sync at once, with no downloads and no reorders.
            if(result.length == 0) {
                externalDb.close();
                closeDialog(true);
                return;
            }

            int compareHashResult;

            // Each row's code is folded into two flags. A positive value is an id to fetch, -2
            // means an item was removed locally, -3 means a flag or id list was set, and -1 or -4
            // need nothing. For example, codes 412, -1 and -3 (theme) give ids [412] and
            // needsDownload = 1, so getObjects sends [412,"theme"].
            for (i = 0; i < result.length; i++) {
                compareHashResult = compareHash(result[i]);
                if(compareHashResult > 0) {
                    ids.add(compareHashResult);
                    needsDownload = 1;
                } else if (compareHashResult == -2) {
                    isUpdated = 1;
                } else if (compareHashResult == -3) {
                    needsDownload = 1;
                }
            }

            // Downloads take priority. The chain they start ends in finishSync on this same
            // instance, whose reorder flags still hold any removals recorded here.
            if(needsDownload == 1){
                new DownloadTask(mCaller, true).getObjects(ids);
            } else if (isUpdated == 1) {
                // Orders the lists and closes the visible state, then finishSync applies the same
                // reorders and resets the syncing flags.
                this.checkForRefresh();
                this.finishSync();
            } else {
                this.finishSync();
            }

            // The hash file is closed and deleted right after the download task is started, so the
            // next sync works from a fresh download.
            externalDb.close();
            externalHashesDb.delete();
        } else {
            closeDialog(true);
        }
    }

    /**
     * The row holds [server id, active flag, server hash, type]. Integer.valueOf throws on a
     * non-numeric id or flag, and that exception leaves compareHashes. The return value is one of
     * the codes that compareHashes interprets.
     */
    public int compareHash(String[] hash){
        SFAppData appData = new SFAppData();

        String query;

        int syncObjectId = Integer.valueOf(hash[0]);
        int isActive = Integer.valueOf(hash[1]);
        String v2HashValue = hash[2];
        String objectType = hash[3];

        // These three server ids always return -1 and are never compared, removed or fetched.
        if(syncObjectId == 56 || syncObjectId == 57 || syncObjectId == 58) return -1;

        boolean isMissing;
        String[][] result = null;

        // The three group types are stored locally under id 0, so they are matched by type alone.
        // Every other type is matched by both id and type.
        if(objectType.equals("theme") || objectType.equals("sections") || objectType.equals("inbox")) {
            // Doubling single quotes keeps a type value from ending the SQL string literal.
            query = "SELECT sync_object_id, hash_value, object_type FROM sync_objects WHERE object_type = '" + objectType.replace("'", "''") + "'";
            result = mDb.query(query);
        } else {
            String scratchQuery = "SELECT sync_object_id, hash_value, object_type FROM sync_objects WHERE sync_object_id = " + syncObjectId + " AND object_type = '" + objectType.replace("'", "''") + "'";
            result = mDb.query(scratchQuery);
        }

        int localHashId;
        String localHashValue, localHashObjectType;

        // isMissing is true when no local hash row matched, and that case is handled by the else
        // branch further down.
        isMissing = (result.length < 1);

        if(isMissing == false) {
            // Only the first matching local row is used.
            localHashId = 	Integer.valueOf(result[0][0])	;
            localHashValue = 				result[0][1]	;
            localHashObjectType = 			result[0][2]	;

            // These five types return -3 and never their id. They are fetched through flags
            // (theme, sections, inbox) or through id lists (active bible and calendar objects),
            // not through the generic object request.
            if(objectType.equals("theme")) {
                if(v2HashValue.equals(localHashValue)) {
                    return -1;
                } else {
                    themeChanged = true;
                    return -3;
                }

            } else if(objectType.equals("sections")) {
                if(v2HashValue.equals(localHashValue)) {
                    return -1;
                } else {
                    sectionsChanged = true;
                    return -3;
                }
            } else if(objectType.equals("inbox")) {
                if(v2HashValue.equals(localHashValue)) {
                    return -1;
                } else {
                    mInboxChanged = true;
                    return -3;
                }
            } else if(objectType.equals("bible") && isActive != 0) {
                if(v2HashValue.equals(localHashValue)) {
                    return -1;
                } else {
                    bibleIds.add(syncObjectId);
                    mBibleChanged = true;
                    return -3;
                }
            } else if(objectType.equals("calendar") && isActive != 0) {
                if(v2HashValue.equals(localHashValue)) {
                    return -1;
                } else {
                    mCalendarIds.add(syncObjectId);
                    mCalendarChanged = true;
                    return -3;
                }
            }

            // Active rows of any other type, including types with no branch above, are compared
            // directly. For example, a server "post" 300 with hash abc against a local hash def
            // returns 300, so it joins the ids sent to getObjects. Inactive bible and calendar
            // rows also come here, because of the isActive != 0 tests above.
            if(isActive != 0) {
                if(v2HashValue.equals(localHashValue)) {
                    //hashes match, no need to update this object
                    return -1;
                } else {
                    return syncObjectId;
                }
            } else {
                //Object is inactive on the server, so remove it from the device

                if(objectType.equals("newsletter")) {
                    // The hash row is removed before the model is removed, and the reorder flag
                    // makes finishSync or checkForRefresh renumber the remaining newsletters.
                    SFNewsletterModel thisNewsletter;
                    thisNewsletter = SFNewsletterModel.objectFromExternalId(syncObjectId);
                    this.reorderNewsletters = true;
                    appData.removeHashData(syncObjectId);
                    thisNewsletter.remove();
                    return -2;
                } else if(objectType.equals("post")) {
                    SFPostModel thisPost = SFPostModel.objectFromExternalId(syncObjectId);
                    this.reorderPosts = true;
                    appData.removeHashData(syncObjectId);
                    thisPost.remove();
                    return -2;
                } else if(objectType.equals("playlist")) {
                    SFSermonSeriesModel thisSermonSeries = SFSermonSeriesModel.objectFromExternalId(syncObjectId);
                    this.reorderPlaylists = true;
                    appData.removeHashData(syncObjectId);
                    thisSermonSeries.remove();
                    return -2;
                } else if(objectType.equals("sermon")) {
                    appData.removeHashData(syncObjectId);
                    // Sermons are removed by external id and mark the playlists for reordering,
                    // the same flag that finishSync and checkForRefresh use for sermon order.
                    SFSermonModel.removeSermonFromExternalID(syncObjectId);
                    this.reorderPlaylists = true;
                    return -2;
                } else if(objectType.equals("bible") || objectType.equals("calendar") || objectType.equals("donate") || objectType.equals("stream")) {
                    // For these types only the local hash is dropped. The -4 below is ignored by
                    // compareHashes, so no reorder or refresh follows.
                    appData.removeHashData(syncObjectId);
                }

                return -4;
            }
        } else {
            //At this point the object for id doesn't exist
            if(isActive == 1){
                // Here no local hash exists. This branch tests isActive == 1 exactly, while the
                // branches above test != 0. Missing inactive rows fall through to -1.
                if(objectType.equals("bible")) {
                    //Collect bible ids so they can all be requested from the backend at once
                    bibleIds.add(syncObjectId);
                    mBibleChanged = true;
                    return -3;
                } else if(objectType.equals("calendar")) {
                    //see note above @bible
                    mCalendarIds.add(syncObjectId);
                    mCalendarChanged = true;
                    return -3;
                } else {
                    return syncObjectId;
                }
            }
        }
        return -1;
    }

    //Downloading and unzipping the in-app images into the custom asset path
    public boolean getAppImages() {

        // Builds the same zip address as the size probe. The downloader is given this instance,
        // and the returned file name is read relative to mCustomAssetPath. Any download exception
        // returns false, which stops the first sync in doSync.
        SFConfig config = new SFConfig();
        String uaid = SFConstants.UAID_KEY;

        String basePath = uaid.substring(0, 4);
        String pathEnd = uaid.substring(4);
        String firstFour = basePath;

        if(isDemo) firstFour = "demo/" + firstFour;

        String imagesAddress = SFApplication.getInstance().getString(R.string.sf_userfiles_url) + firstFour + "/" + pathEnd + "/images/inapp.zip";

        SFCustomDownload customDownload = new SFCustomDownload(this);
        String zipName = "";
        try {
            zipName = customDownload.downloadFile(imagesAddress);
        } catch(Exception ex) {
            return false;
        }

        // The zip is deleted whatever the unpack result, and that result is what the method
        // returns.
        boolean result = SFUtil.unpackZip(config.mCustomAssetPath,zipName);
        File file = new File(config.mCustomAssetPath + zipName);
        file.delete();

        return result;
    }

    /**
     * Downloads the prebaked database and unpacks it in the asset path, then replaces twelve local
     * tables with that file's contents. The return value is only the unpack result, not whether
     * the copy queries succeeded.
     */
    public boolean syncInitialAppData(){
        SFConfig config = new SFConfig();

        String uaid = SFConstants.UAID_KEY;

        String basePath = uaid.substring(0, 4);
        String pathEnd = uaid.substring(4);
        String firstFour = basePath;
        if(isDemo) firstFour = "demo/" + firstFour;

        String address = SFApplication.getInstance().getString(R.string.sf_userfiles_url) + firstFour + "/" + pathEnd + "/data/com.selriro.churchapp.prebaked.sqlite";

        SFCustomDownload customDownload = new SFCustomDownload(this);

        String dbName = "";
        try {
            dbName = customDownload.downloadFile(address);
        } catch(Exception ex) {
            return false;
        }

        boolean result = SFUtil.unpackZip(config.mCustomAssetPath,dbName);
        //connect db and run all the default import queries
        File file = new File(config.mCustomAssetPath + dbName);
        String fileArg = config.mCustomAssetPath + dbName;

        String query;
        // tables and columns are parallel arrays matched by index. Adding or moving a table means
        // changing both at the same position, with the same column list used for the insert and
        // the select.
        String tables[] = { "config_lookup", "ondevice_sections", "section_content", "section_content_meta", "bible_access_history", "bible_books", "bible_version_to_book", "bible_versions", "playlist_to_section", "post_to_section", "sermon_to_playlist", "ondevice_section_meta" };
        String columns[] = {
            "lookup_key, lookup_value",
            "id, sf_tag, display_label, ui_location, position_index, last_update, external_id, titles_enabled, layout, parent_id",
            "id, ondevice_section_id, parent_id, position_index, content, last_update",
            "section_content_id, meta_key, meta_value",
            "id, path, access_time",
            "id, abbreviation, full_name",
            "version_id, book_id, last_chapter, book_order",
            "id, abbreviation, full_name, copyright, sync_version, language, api_provider, api_key, path, is_downloaded, access_time",
            "playlist_section_content_id, ondevice_section_id",
            "post_section_content_id, ondevice_section_id",
            "sermon_section_content_id, playlist_section_content_id",
            "ondevice_section_data_id, meta_key, meta_value"
        };

        // Each table gets two queries, a DELETE then an INSERT ... SELECT from the attached file,
        // so 12 tables give 24 queries. Because of this order, a table is emptied just before its
        // rows are copied.
        int queryCount = tables.length * 2;
        int x = 0;
        String[] queries = new String[queryCount];

        for(int i = 0; i < tables.length; i++) {

            query =		"DELETE FROM " + tables[i];
            queries[x] = query;
            x++;

            query =		"INSERT INTO " + tables[i] + " ( " + columns[i] + " ) "+
                        "SELECT " + columns [i] + " FROM attachedDb." + tables[i];
            queries[x] = query;
            x++;
        }

        // The copy queries refer to the downloaded file's tables through the attachedDb prefix.
        // The file path is handed over together with the queries.
        this.mDb.queriesFromAttached(queries, fileArg);
        file.delete();

        return result;

    }

    /**
     * For each top-level item (parent_id 0) in a posts, newsletter or sermons section, downloads
     * every non-empty thumbnailorigin and writes the returned name into that item's 'thumbnail'
     * meta row. A failed download writes an empty string.
     */
    public void connectAppImages() {
        String contentQuery = "SELECT" +
                "\t\tid " +
                "FROM" +
                "\t\tsection_content " +
                "WHERE" +
                "\t\tondevice_section_id IN " +
                "\t\t\t\t(SELECT id FROM ondevice_sections WHERE sf_tag IN ( 'posts', 'newsletter', 'sermons' )) AND " +
                "\t\t\tparent_id = 0";

        String[][] results = mDb.query(contentQuery);

        Integer[] ids = new Integer[results.length];
        Integer id;
        // Ids are converted once, before the per-item queries, so each query embeds a number and
        // not raw text.
        for(int i = 0; i < results.length; i++) {
            ids[i] = AiSTr.denullifyInt(results[i][0]);
        }

        String query;
        String[][] subResults;
        String imageUrl;
        SFCustomDownload customDownload;

        if(ids.length > 0) {
            int length = ids.length;
            for(int i = 0; i < length; i++) {
                id = ids[i];
                query = 	"SELECT" +
                        "\t\tmeta_value " +
                        "FROM" +
                        "\t\tsection_content_meta " +
                        "WHERE" +
                        "\t\tsection_content_id = " + id + " AND  " +
                        "\t\t\tmeta_key = 'thumbnailorigin' AND " +
                        "\t\t\tmeta_value != ''";

                subResults = mDb.query(query);
                for(int z = 0; z < subResults.length; z++) {
                    imageUrl = AiSTr.denullifyString(subResults[z][0]);
                    customDownload = new SFCustomDownload();
                    try {
                        imageUrl = customDownload.downloadFile(imageUrl);
                    } catch(Exception ex) {
                        Log.e("PROBLEM", "Something happened trying to get this: " + imageUrl);
                        imageUrl = "";
                    }

                    // Every origin row updates the same 'thumbnail' row, so when an item has
                    // several origins the last download wins.
                    query = "UPDATE" +
                            "\t\tsection_content_meta " +
                            "SET" +
                            "\t\tmeta_value = '" + imageUrl.replace("'", "''") + "' " +
                            "WHERE" +
                            "\t\tsection_content_id = " + id + " AND " +
                            "\t\t\tmeta_key = 'thumbnail'";

                    mDb.noReturnQuery(query);
                }
            }
        }
    }

    /**
     * Does for the children of 'more' sections what connectAppImages does for content items.
     * Children are found by matching their parent_id against the external_id of the 'more'
     * section, not against its local id, and the meta rows live in ondevice_section_meta.
     */
    public void connectMoreImages() {

        int externalId = 0;
        String connectQuery = "SELECT external_id  FROM ondevice_sections  WHERE sf_tag = 'more'";

        String[][] results = mDb.query(connectQuery);

        String query;
        String imageUrl;
        String[][] subResults;
        SFCustomDownload customDownload;

        for(int i= 0; i < results.length; i++) {
            // Child sections of this 'more' section
            externalId = AiSTr.denullifyInt(results[i][0]);
            connectQuery = "SELECT" +
                    "\t\tid  FROM" +
                    "\t\tondevice_sections  WHERE" +
                    "\t\tparent_id = " + externalId;

            String[][] children = mDb.query(connectQuery);

            Integer[] ids = new Integer[children.length];

            for(int j = 0; j < children.length; j++) {
                ids[j] = AiSTr.denullifyInt(children[j][0]);
            }

            for(int j = 0; j < ids.length; j++) {

                query = 	"SELECT" +
                        "\t\tmeta_value " +
                        "FROM" +
                        "\t\tondevice_section_meta " +
                        "WHERE" +
                        "\t\tondevice_section_data_id = " + ids[j] + " AND  " +
                        "\t\t\tmeta_key = 'thumbnailorigin' AND " +
                        "\t\t\tmeta_value != ''";

                subResults = mDb.query(query);
                for(int z = 0; z < subResults.length; z++) {
                    imageUrl = AiSTr.denullifyString(subResults[z][0]);
                    customDownload = new SFCustomDownload();
                    try {
                        imageUrl = customDownload.downloadFile(imageUrl);
                    } catch(Exception ex) {
                        Log.e("PROBLEM", "Something happened trying to get this: " + imageUrl);
                        imageUrl = "";
                    }

                    // Quotes in the returned name are doubled so it stays one SQL literal.
                    query = "UPDATE" +
                            "\t\tondevice_section_meta " +
                            "SET" +
                            "\t\tmeta_value = '" + imageUrl.replace("'", "''") + "' " +
                            "WHERE" +
                            "\t\tondevice_section_data_id = " + ids[j] + " AND " +
                            "\t\t\tmeta_key = 'thumbnail'";

                    mDb.noReturnQuery(query);
                }
            }
        }
    }

    /** Ends the sync's visible state, as finishSync does for a good sync. */
    public void closeDialog(boolean refreshing) {
        // The overlay is dismissed only during a full sync. Both application flags are reset in
        // every case, so a new sync can start.
        if(refreshing) stopRefreshAnimation();
        if(mCaller.isDoingFullSync) SFSharedUIMethods.dismissSyncingOverlay();
        mCaller.isSyncing = false;
        mCaller.isDoingFullSync = false;
    }

    public void showMustRefresh() {
        // Does nothing while the app is not in the foreground.
        if(mCaller.isInForground) {

            LayoutInflater inflater = (LayoutInflater) mCaller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.just_updated_popup, null);

            TextView mustRefreshTextView = (TextView) view.findViewById(R.id.mustRefreshTextView);

            if (mustRefreshTextView != null) {
                mustRefreshTextView.setText(mCaller.getString(R.string.must_refresh));
            }
        }
    }

    /**
     * Makes three passes over the same list. Section objects go first, and only when
     * sectionsChanged is set. Then all other types except sermons are handled, each inside its own
     * try. Sermons come last, after their playlists exist. Each map is the flat form built by
     * parseJson.
     */
    public void processObjects(ArrayList<HashMap<String, String>> objects){
        SFAppData appData = new SFAppData();
        SFConfig config = new SFConfig();

        String type;
        int id;
        boolean isActive;
        HashMap<String, String> object;

        //Sections are saved before all other objects.
        if(sectionsChanged) {
            // Every section object is saved and followed by a playlist check and a fresh
            // 'sections' group hash under id 0, which matches what compareHash looks up later.
            for (int i = 0; i < objects.size(); i++) {
                object = objects.get(i);
                type = object.get("type");
                if(type.equals("section")){
                    mMustRefresh = true;
                    appData.saveSectionsFromHashMap(object);
                    appData.checkPlaylists();
                    addHash(0, "sections");
                }
            }
        }

        String thumbnail = "", thumbnail_origin = "", title = "", preacher ="";
        String streamid = "", content = "", url = "", theme = "", navcolor = "", address = "", city = "", state = "", zip = "", email = "", phone = "", facebook = "", twitter = "", source = "";
        String includedIn = "", cats = "";
        int intScratch;
        SFSermonSeriesModel sermonSeries;
        SFPostModel post;
        SFNewsletterModel newsletter;

        for (int i = 0; i < objects.size(); i++) {
            // A failure on one object, such as a missing "id" or "active" key, is printed and only
            // that object is skipped.
            try {
                object = objects.get(i);

                type = object.get("type");
                id   = Integer.valueOf(object.get("id"));
                isActive = ( Integer.valueOf(object.get("active")) == 1 );

                // Only in demo mode, and only until config reports the demo ids as rearranged,
                // certain fixed primaryId or secondaryId values are mapped to fixed external ids.
                // A missing secondaryId throws here and skips the object.
                if(isDemo && !config.demoIdsRearranged) {
                    if (object.get("secondaryId").equals("Hebrews")) {
                        appData.changeExternalId("128", object.get("id"));
                    } else if (object.get("secondaryId").equals("Psalms")) {
                        appData.changeExternalId("129", object.get("id"));
                    } else if (object.get("primaryId").equals("2778")) {
                        appData.changeExternalId("130", object.get("id"));
                    } else if (object.get("primaryId").equals("2775")) {
                        appData.changeExternalId("131", object.get("id"));
                    } else if (object.get("primaryId").equals("2777")) {
                        appData.changeExternalId("132", object.get("id"));
                    } else if (object.get("primaryId").equals("2774")) {
                        appData.changeExternalId("133", object.get("id"));
                    } else if (object.get("primaryId").equals("2773")) {
                        appData.changeExternalId("134", object.get("id"));
                    } else if (object.get("primaryId").equals("2771")) {
                        appData.changeExternalId("135", object.get("id"));
                    } else if (object.get("primaryId").equals("2770")) {
                        appData.changeExternalId("136", object.get("id"));
                    } else if (object.get("primaryId").equals("2769")) {
                        appData.changeExternalId("137", object.get("id"));
                    } else if (object.get("primaryId").equals("2766")) {
                        appData.changeExternalId("138", object.get("id"));
                    } else if (object.get("primaryId").equals("2762")) {
                        appData.changeExternalId("139", object.get("id"));
                    } else if (object.get("primaryId").equals("2760")) {
                        appData.changeExternalId("140", object.get("id"));
                    }
                }

                Log.e("BACKGROUND SYNC", "WILL SYNC ID: " + id + " type = " + type);

                // Posts and newsletters are both stored as SFPostModel. A newsletter record with
                // the same external id and a positive mId is removed, so the item ends up only as
                // a post, and both lists are marked for reordering.
                if(type.equals("post") || type.equals("newsletter")) {
                    mHavePosts = true;
                    post = SFPostModel.objectFromExternalId(id);
                    this.reorderPosts = true;

                    newsletter = SFNewsletterModel.objectFromExternalId(id);
                    if(newsletter.mId > 0) {
                        newsletter.remove();
                        this.reorderNewsletters = true;
                    }

                    thumbnail = object.get("thumbnail");
                    // The title is stripped of HTML first and URL-decoded second.
                    title = Html.fromHtml(object.get("title")).toString();
                    content = object.get("content");
                    intScratch = AiSTr.denullifyInt(object.get("date"));
                    includedIn = object.get("includedIn");
                    cats = object.get("cats");
                    int wpId = AiSTr.denullifyInt( object.get("primaryId"));

                    // A decode failure skips the object entirely through continue, so it is
                    // neither saved nor hashed. compareHash will then find its hash unchanged and
                    // ask for it again.
                    try {
                        thumbnail = URLDecoder.decode(thumbnail, "UTF-8");
                        title = URLDecoder.decode(title, "UTF-8");
                        content = URLDecoder.decode(content, "UTF-8");
                        includedIn = URLDecoder.decode(includedIn, "UTF-8");
                        cats = URLDecoder.decode(cats, "UTF-8");
                    } catch(Exception ex) {
                        continue;
                    }

                    post.mTitle         = title;
                    post.mContent       = content;
                    post.mPostDate      = intScratch;
                    post.mExternalId    = id;
                    post.mThumbnailOrigin = thumbnail;
                    post.mIncludedIn = includedIn;
                    post.mCats = cats;
                    post.mWpId = wpId;
                    if (post.mIncludedIn != null) {
                        post.saveMembers(true);
                    }

                    // The image hash and the post hash are both written, whether or not
                    // saveMembers ran above.
                    appData.hashImage(id);
                    post.saveHashValue();

                } else if (type.equals("connect")) {
                    // The fields are reset to empty first because the finally block saves whatever
                    // was decoded. Decoding stops at the first failure, so if "phone" is missing,
                    // email keeps its decoded value while phone, facebook, twitter and content
                    // stay empty.
                    email       = "";
                    phone       = "";
                    facebook    = "";
                    twitter     = "";
                    content     = "";

                    try {
                        email    	= URLDecoder.decode(object.get("email") ,"UTF-8");
                        phone   	= URLDecoder.decode(object.get("phone") ,"UTF-8");
                        facebook  	= URLDecoder.decode(object.get("facebook") ,"UTF-8");
                        twitter   	= URLDecoder.decode(object.get("twitter") ,"UTF-8");
                        content   	= URLDecoder.decode(object.get("connectcontent") ,"UTF-8");
                    } catch(Exception ex){
                        ex.printStackTrace();
                    } finally{
                        HashMap<String, String> dictionary = new HashMap<String, String>();
                        dictionary.put("email",         email.trim());
                        dictionary.put("phone",         phone.trim());
                        dictionary.put("facebook",      facebook.trim());
                        dictionary.put("twitter",       twitter.trim());
                        dictionary.put("content",       content.trim());
                        dictionary.put("includedin",    object.get("includedIn"));
                        dictionary.put("externalid",    object.get("id"));
                        dictionary.put("primaryId",    object.get("primaryId"));
                        appData.saveMetaData(
                                dictionary,
                                new String[] {  "email", "phone", "facebook", "twitter",
                                        "content" }
                        );

                        // The connect hash row is stored under the object id and built from
                        // primaryId, as saved in the dictionary.
                        hashConnect(AiSTr.denullifyInt(object.get("id")),AiSTr.denullifyInt(object.get("primaryId")), type );
                    }
                } else if (type.equals("location")) {
                    // Location objects set mMustRefresh, and their hash is built from includedIn,
                    // not primaryId.
                    mMustRefresh = true;
                    address = "";
                    city    = "";
                    state   = "";
                    zip     = "";
                    try {
                        address  = URLDecoder.decode(object.get("address") ,"UTF-8");
                        state = URLDecoder.decode(object.get("state") ,"UTF-8");
                        city  = URLDecoder.decode(object.get("city") ,"UTF-8");
                        zip   = URLDecoder.decode(object.get("zip") ,"UTF-8");
                    } catch(Exception ex){
                        ex.printStackTrace();
                    } finally {
                        HashMap<String, String> dictionary = new HashMap<String, String>();
                        dictionary.put("address",       address.trim());
                        dictionary.put("state",         state.trim());
                        dictionary.put("city",          city.trim());
                        dictionary.put("zip",           zip.trim());
                        dictionary.put("includedin",    object.get("includedIn"));
                        dictionary.put("externalid",    object.get("id"));
                        dictionary.put("primaryId",     object.get("primaryId"));
                        appData.saveMetaData(
                                dictionary,
                                new String[] { "address", "city", "state", "zip", "externalid" }
                        );

                        hashLocation(AiSTr.denullifyInt(object.get("id")), AiSTr.denullifyInt(object.get("includedIn")), type );
                    }
                } else if (type.equals("donate") || type.equals("link") ) {
                    mMustRefresh = true;

                    url = "";
                    try {
                        url         = URLDecoder.decode(object.get("donateurl") ,"UTF-8");
                    } catch(Exception ex){
                    } finally {
                        HashMap<String, String> dictionary = new HashMap<String, String>();
                        dictionary.put("donateurl",     url.trim()		);
                        dictionary.put("externalid",    object.get("id"));
                        dictionary.put("primaryId",    object.get("primaryId"));
                        appData.saveLinkData(dictionary);

                        hashLink(AiSTr.denullifyInt(object.get("id")), AiSTr.denullifyInt(object.get("primaryId")), type );
                    }
                } else if (type.equals("theme")) {
                    theme 		= "";
                    navcolor 	= "";
                    mMustRefresh = true;

                    try {
                        theme		= URLDecoder.decode(object.get("theme") ,"UTF-8");
                        navcolor	= URLDecoder.decode(object.get("navcolor") ,"UTF-8");
                    } catch(Exception ex){
                    } finally {
                        HashMap<String, String> dictionary = new HashMap<String, String>();
                        dictionary.put("theme",         theme.trim());
                        dictionary.put("navcolor",      navcolor.trim());
                        appData.saveThemeFromHashMap(dictionary);

                        addHash(0, type);
                    }

                } else if (type.equals("stream") ) {

                    // Each stream field starts empty, so a failed decode leaves that field and the
                    // later ones empty, while the finally block still saves the record and its
                    // hash.
                    streamid 	= "";
                    url 		= "";
                    content 	= "";
                    source 		= "";

                    try {

                        streamid	= URLDecoder.decode(object.get("streamid") ,"UTF-8");
                        source  	= URLDecoder.decode(object.get("source") ,"UTF-8");
                        content 	= URLDecoder.decode(object.get("content") ,"UTF-8");
                        url   	= URLDecoder.decode(object.get("url") ,"UTF-8");

                    } catch(Exception ex){
                        ex.printStackTrace();
                    } finally {

                        HashMap<String, String> dictionary = new HashMap<String, String>();
                        dictionary.put("streamid",      streamid.trim());
                        dictionary.put("url", 			url.trim());
                        dictionary.put("content", 		content.trim());
                        dictionary.put("source", 		source.trim());
                        dictionary.put("includedin",    object.get("includedIn"));
                        dictionary.put("externalid",    object.get("id"));
                        dictionary.put("memberid", 		object.get("memberId"));
                        appData.saveMetaData(
                                dictionary,
                                new String[] { "streamid", "url", "content", "source", "memberid", "externalid" }
                        );

                        hashStream(AiSTr.denullifyInt(object.get("id")), AiSTr.denullifyInt(object.get("includedIn")), type);
                    }

                } else if(type.equals("playlist")) {
                    mHaveSermons = true;
                    sermonSeries = SFSermonSeriesModel.objectFromExternalId(id);
                    this.reorderPlaylists = true;

                    thumbnail_origin = object.get("image");
                    preacher = object.get("primaryId");
                    title = object.get("secondaryId");
                    includedIn = object.get("includedIn");

                    try {
                        thumbnail_origin = URLDecoder.decode(thumbnail_origin, "UTF-8");
                        preacher = Html.fromHtml(URLDecoder.decode(preacher, "UTF-8")).toString();
                        title = Html.fromHtml(URLDecoder.decode(title, "UTF-8")).toString();
                    } catch(Exception ex) {
                    }

                    sermonSeries.mTitle = title;
                    sermonSeries.mPreacher = preacher;
                    sermonSeries.mExternalId = id;
                    sermonSeries.mThumbnailOrigin = thumbnail_origin;

                    sermonSeries.mSermonsIncludedIn = includedIn;
                    sermonSeries.saveMembers(true);
                    appData.hashImage(id);
                    sermonSeries.saveHashValue();
                }
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }

        // Sermons are saved after their playlists
        for (int i = 0; i < objects.size(); i++) {

            // Sermons are saved in a separate pass so that their playlists from the pass above
            // already exist. Only a return value of 1 from saveSermonFromSyncObject marks sermons
            // as changed.
            object = objects.get(i);

            type = object.get("type");
            id   = Integer.valueOf(object.get("id"));

            if(type.equals("sermon")) {
                Log.e("BACKGROUND SYNC", "WILL SYNC SERMON ID: " + id);
                int result = SFSermonModel.saveSermonFromSyncObject(object);
                if(result == 1) {
                    mHaveSermons = true;
                    this.reorderSermons = true;
                }
            }
        }

    }

    /**
     * Lists are reordered only where flags were set, so an unchanged sync touches no ordering. The
     * app restarts when sections or theme changed, and the syncing flags are reset afterwards.
     */
    public void finishSync(){

        if(this.reorderNewsletters) {
            SFNewsletterModel.setOrder();
        }

        if(this.reorderPlaylists || this.reorderSermons) {
            SFSermonModel.setOrder();
        }

        if(this.reorderPosts) {
            SFPostModel.setOrder();
        }

        stopRefreshAnimation();

        if(mCaller.isDoingFullSync) {
            SFSharedUIMethods.dismissSyncingOverlay();
        }

        if(sectionsChanged || themeChanged) {
            SFSharedUIMethods.restartApp();
        }

        mCaller.isSyncing = false;
        mCaller.isDoingFullSync = false;
    }

    /**
     * Applies the same reorders as finishSync but also sets mMustRefresh for each, then closes the
     * visible state. compareHashes calls finishSync right after it.
     */
    public void checkForRefresh() {
        if(this.reorderNewsletters) {
            SFNewsletterModel.setOrder();
            mMustRefresh = true;
        }

        if(this.reorderPlaylists || this.reorderSermons) {
            SFSermonModel.setOrder();
            mMustRefresh = true;
        }

        if(this.reorderPosts) {
            SFPostModel.setOrder();
            mMustRefresh = true;
        }
        closeDialog(true);
    }

    /**
     * Flattens a JSON object into one map. A nested object's keys are merged at the same level by
     * recursion, and its own key is not stored, because value stays null on that path. Other
     * values are stored as strings, so arrays become their JSON text. Duplicate keys keep the last
     * value seen. For example, {"id":5,"meta":{"title":"A"}} becomes {id="5", title="A"}.
     */
    public static HashMap<String, String> parseJson(JSONObject JObject, HashMap<String, String> outMap )throws JSONException       {


        Iterator<String> keys = JObject.keys();
        String key = null;
        String value = null;
        JSONObject JObjectFromValue = null;

        while( keys.hasNext() ){
            key = keys.next();

            try {
                JObjectFromValue = JObject.getJSONObject(key);
                parseJson(JObjectFromValue, outMap); // value is of type JSONObject
            }
            catch (Exception e)
            {
                value = JObject.getString(key);
            }

            if(value != null)
                outMap.put(key , value);

            value = null;
        }

        return outMap;
    }

    /**
     * Every element must be a JSON object, or the cast throws. Each element gets its own map.
     */
    public static ArrayList<HashMap<String, String>> parseJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<HashMap<String, String>> outList = new ArrayList<>();

        for(int i = 0; i < jsonArray.length(); i++) {
            HashMap<String, String> outMap = new HashMap<>();
            outList.add(SFBackgroundSync.parseJson((JSONObject)jsonArray.get(i), outMap));
        }

        return outList;
    }

    /**
     * Sends one HTTP GET per task and hands the text to the step named in mNextAction. An
     * AsyncTask can execute only once, so each step that needs a new request creates a new task.
     * Being an inner class, it reads and writes the enclosing sync's flags and id lists. The order
     * is getObjects, addObjects, getInbox, addInboxItems, getBible, addBibles, getCalendars,
     * addCalendars and finishSync, with each get step passing to the next when its flag is false.
     */
    private class DownloadTask extends AsyncTask<URL, Integer, Long> {
        public SFApplication mCaller;
        public ArrayList<HashMap<String, String>> mSyncData;
        /**
         * This task's own error flag, separate from the enclosing sync's flag of the same name.
         */
        public  boolean mHadError = false;
        public boolean mFullSync;

        /**
         * mResult collects the whole response, and mNextAction names the handler that
         * runNextAction calls once the download ends.
         */
        public String mResult, mNextAction;

        public DownloadTask mSelfCaller;

        public int objectCount;

        public DownloadTask(SFApplication caller, boolean isFullSync) {
            mCaller = caller;
            this.mResult = "";
            mNextAction = "";
            objectCount = 0;
            mSyncData = new ArrayList<>();
            mFullSync = isFullSync;
        }

        /**
         * Only the first URL is read. Its lines are joined with no separator, which suits
         * single-line JSON responses. On failure, mHadError routes runNextAction to closing the
         * sync.
         */
        protected Long doInBackground( URL... urls ) {
            try {
                URL url = urls[0];

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(url.openStream()));


                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    if (inputLine.equalsIgnoreCase("bye")) {
                        Log.e("SOCKET ERROR", "Socket said goodbye");
                    }
                    this.mResult += inputLine;

                }
                in.close();


            } catch (Exception ex) {
                mHadError = true;
                SFApplication.makeToast(SFApplication.getInstance().getString(R.string.sync_error) + ex.getLocalizedMessage());

            }

            // With one URL this publishes only 0, and onProgressUpdate does nothing with it.
            int count = urls.length;
            for (int i = 0; i < count; i++) {
                publishProgress((int) (((float)i / count) * 100f));
                // Escape early if cancel() is called
                if (isCancelled()) break;
            }
            return Long.valueOf(0);
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        /**
         * onPostExecute runs on the UI thread, so the next step, which does database and network
         * work, is moved to a new thread.
         */
        protected void onPostExecute(Long result) {

            final DownloadTask callingTask = this;

            Thread thread = new Thread(new Runnable() {
                public void run() {
                    callingTask.runNextAction();
                }
            });

            thread.start();
        }

        /**
         * After an error, a new enclosing instance closes the sync's visible state and the chain
         * stops. An empty or unknown action does nothing.
         */
        public void runNextAction() {
            if(mHadError) {
                SFBackgroundSync sync = new SFBackgroundSync(mCaller);
                sync.mFullSync = this.mFullSync;
                sync.mHadError = true;
                sync.closeDialog(true);
            } else if(mNextAction.equals("addObjects")) {
                addObjects();
            }  else if(mNextAction.equals("addInboxItems")) {
                addInboxItems();
            } else if (mNextAction.equals("addBibles")) {
                addBibles();
            } else if (mNextAction.equals("addCalendars")) {
                addCalendars();
            }
        }

        public void getObjects(ArrayList<Integer> objects) {
            JSONArray objectIds = new JSONArray(objects);

            // The group names are appended as strings after the numeric ids. For example, [412]
            // with both flags set becomes [412,"theme","sections"], placed into the oid parameter
            // as JSON text.
            if(themeChanged) {
                objectIds.put("theme");
            }

            if(sectionsChanged) {
                objectIds.put("sections");
            }

            try {
                String uaid = SFConstants.UAID_KEY;

                String checkVersionURL = SFApplication.getInstance().getResources().getString(R.string.appserve_url);
                String urlstring = checkVersionURL + "?action=getObjectGroup&i=" + uaid + "&oid=" + objectIds;
                URL url = new URL(urlstring);

                mNextAction = "addObjects";

                execute(url);
            }
            catch(Exception ignored){
            }
        }

        /**
         * An empty response skips processing, and parse errors are printed. In both cases the
         * chain still moves on to the inbox step.
         */
        private void addObjects(){
            HashMap<String, String> object;
            ArrayList<HashMap<String, String>> mapList;
            JSONArray jsonObject;
            if(mResult.length() > 0) {
                try {
                    jsonObject = new JSONArray(mResult);
                    mapList = new ArrayList<>();
                    for (int i = 0; i < jsonObject.length(); i++) {
                        object = new HashMap<>();
                        object = SFBackgroundSync.parseJson((JSONObject) jsonObject.get(i), object);
                        object = SFBackgroundSync.parseJson((JSONObject) jsonObject.get(i), object);
                        mapList.add(object);
                    }
                    processObjects(mapList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A fresh, unexecuted task is needed because this one has already run. The same task
            // may then go on to getBible or getCalendars when the inbox is unchanged.
            new DownloadTask(mCaller, true).getInbox();
        }

        /**
         * When the inbox is unchanged, this still-unexecuted task goes straight to the bible step
         * and can itself send that request.
         */
        public void getInbox() {
            if(mInboxChanged) {
                try{
                    String uaid = SFConstants.UAID_KEY;

                    String checkVersionURL = SFApplication.getInstance().getResources().getString(R.string.appserve_url);
                    String urlstring = checkVersionURL + "?action=getObjectGroup&i=" + uaid + "&oid=[\"inbox\"]";
                    URL url = new URL(urlstring);
                    mNextAction = "addInboxItems";
                    execute(url);
                } catch(Exception ignored) {
                }
            } else {
                getBible();
            }
        }

        /**
         * The outer array's first element must carry a "response" field holding the JSON text of
         * an array of inbox items. Each item is flattened and handed to processInbox.
         */
        private void addInboxItems(){
            JSONArray jsonObject;
            HashMap<String, String> object;
            ArrayList<HashMap<String, String>> mapList;
            try {
                jsonObject = new JSONArray(mResult);
                mapList = new ArrayList<HashMap<String, String>>();

                for (int i = 0; i < jsonObject.length(); i++) {
                    object = new HashMap<>();
                    object = SFBackgroundSync.parseJson((JSONObject) jsonObject.get(i), object);
                    object = SFBackgroundSync.parseJson((JSONObject) jsonObject.get(i), object);
                    mapList.add(object);
                }

                // An empty outer array or a missing response field throws here, and is caught below
                // like a parse error.
                object = mapList.get(0);
                // The inner JSON comes as a string value, so it is parsed a second time here.
                String response = object.get("response");

                jsonObject = new JSONArray(response);

                ArrayList<HashMap<String, String>> inbox = new ArrayList<>();

                for (int i = 0; i < jsonObject.length(); i++) {
                    object = new HashMap<>();
                    object = SFBackgroundSync.parseJson((JSONObject) jsonObject.get(i), object);
                    object = SFBackgroundSync.parseJson((JSONObject) jsonObject.get(i), object);
                    inbox.add(object);
                }

                SFAppData appData = new SFAppData();
                appData.processInbox(inbox);

            } catch (JSONException | RuntimeException e) {
                e.printStackTrace();
            }

            // When a push is pending, the view switches to the inbox; the chain goes on with the
            // bible and calendar steps either way.
            if(SFApplication.getInstance().mHavePush) {
                // The pending push flag is cleared before switching, so the inbox view is shown
                // once per push.
                SFApplication.getInstance().mHavePush = false;
                SFApplication.getInstance().currentSectionPosition = -1;
                SFSharedUIMethods.swapToViewWithTag("inbox", -1);
            }
            // A fresh task again, because this one has already executed.
            new DownloadTask(mCaller, true).getBible();
        }

        /**
         * Sends every bible id that compareHash collected in one request.
         */
        public void getBible(){
            if(mBibleChanged) {
                try {
                    JSONArray objectIds = new JSONArray(bibleIds);

                    String uaid = SFConstants.UAID_KEY;

                    String checkVersionURL = SFApplication.getInstance().getResources().getString(R.string.appserve_url);
                    String urlstring = checkVersionURL + "?action=getObjectGroup&i=" + uaid + "&oid=" + objectIds;
                    URL url = new URL(urlstring);

                    mNextAction = "addBibles";
                    execute(url);
                } catch (Exception ignore) {
                }
            } else {
                getCalendars();
            }
        }

        /**
         * Only the first returned object is used. Its "version" array lists the cloud version ids,
         * and each version's data sits under a property named by that id. Versions missing on the
         * device are added, and device versions absent from the cloud are removed. For example,
         * cloud [v1, v2] and device [v2, v3] add v1 and remove v3. The bible hash is then
         * recorded.
         */
        private void addBibles() {
            JSONArray jsonObject;
            int primaryId, id;
            SFAppData appData = new SFAppData();
            try {
                jsonObject = new JSONArray(mResult);
                if(jsonObject.length() > 0) {
                    JSONObject object = jsonObject.getJSONObject(0);
                    JSONArray versions = (JSONArray) object.get("version");
                    primaryId = AiSTr.denullifyInt((String) object.get("primaryId"));
                    id = (Integer) object.get("id");

                    int versionCount = versions.length();
                    String versionId = "";
                    String[] cloudVersionIds = new String[versionCount];
                    String[] deviceIds = appData.getBibleVersionsOnDevice();

                    for (int i = 0; i < versions.length(); i++) {
                        boolean doesExist = false;
                        versionId = (String) versions.get(i);
                        cloudVersionIds[i] = versionId;
                        for(int j = 0; j < deviceIds.length; j++) {
                            if(cloudVersionIds[i].equals(deviceIds[j])) {
                                doesExist = true;
                                break;
                            }
                        }

                        if(!doesExist) {
                            appData.addBibleVersion((JSONObject) object.get(cloudVersionIds[i]), cloudVersionIds[i]);
                        }
                    }

                    //compare removed versions
                    for(int i = 0; i < deviceIds.length; i++) {
                        boolean isDeleted = true;

                        for(int j = 0; j < cloudVersionIds.length; j++) {
                            if(deviceIds[i].equals(cloudVersionIds[j])){
                                isDeleted = false;
                                break;
                            }
                        }

                        if(isDeleted) {
                            appData.removeBibleVersion(deviceIds[i]);
                        }
                    }

                    appData.holyHash(primaryId, id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This task has run, and a task runs only once: the calendar request needs a new one.
            new DownloadTask(mCaller, true).getCalendars();
        }

        /**
         * Sends the collected calendar ids. With no calendar changes, the chain ends here in
         * finishSync.
         */
        public void getCalendars() {
            if(mCalendarChanged) {
                try {
                    JSONArray objectIds = new JSONArray(mCalendarIds);

                    String uaid = SFConstants.UAID_KEY;

                    String checkVersionURL = SFApplication.getInstance().getResources().getString(R.string.appserve_url);
                    String urlstring = checkVersionURL + "?action=getObjectGroup&i=" + uaid + "&oid=" + objectIds;
                    URL url = new URL(urlstring);

                    mNextAction = "addCalendars";
                    execute(url);
                } catch (Exception ignore) {
                }
            } else {
                finishSync();
            }
        }

        /**
         * Each returned calendar is stored and then hashed by its id and includedIn. finishSync
         * runs afterwards even when parsing fails part way.
         */
        private void addCalendars() {
            JSONArray jsonObject;
            SFAppData appData = new SFAppData();

            try {
                jsonObject = new JSONArray(mResult);

                for (int i = 0; i < jsonObject.length(); i++) {
                    JSONObject object = jsonObject.getJSONObject(i);

                    String parsedContent = (String) object.get("parsedcontent");
                    String content = (String) object.get("content");
                    int id = (Integer) object.get("id");
                    String includedIn = (String) object.get("includedIn");
                    String calendarId = (String) object.get("calendarid");

                    appData.addCalendar(calendarId, includedIn, parsedContent, content);
                    appData.hashCalendar(id, includedIn);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            finishSync();
        }
    }
}
