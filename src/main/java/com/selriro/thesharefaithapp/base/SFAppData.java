package com.selriro.thesharefaithapp.base;

import com.cyreza.base.AiDb;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads and writes the church's content in the app's database for the screens and the sync.
 */
public class SFAppData {

    private final AiDb mDb;

    public SFAppData() {
        mDb = SFApplication.getInstance().getDb();
    }

    /** Stamps the sync time (seconds since the epoch) into config_lookup. */
    public static void saveSyncTime() {
        saveSyncTime(SFUtil.currentTimestamp());
    }

    /** Sets the sync time; 0 means never synced, so the next sync is a first sync. */
    public static void saveSyncTime(int time) {
        AiDb db = SFApplication.getInstance().getDb();
        db.noReturnQuery("DELETE FROM config_lookup WHERE lookup_key = ?", SFConfig.KEY_LAST_SYNC);
        db.noReturnQuery("INSERT INTO config_lookup (lookup_key, lookup_value) VALUES (?, ?)",
                SFConfig.KEY_LAST_SYNC, Integer.toString(time));
    }

    /** Replaces the stored hash of one object. */
    public void addHashData(int objectId, String hash, String objectType) {
        mDb.noReturnQuery("DELETE FROM sync_objects WHERE sync_object_id = ? AND object_type = ?", objectId, objectType);
        mDb.noReturnQuery("INSERT INTO sync_objects (sync_object_id, hash_value, object_type) VALUES (?, ?, ?)",
                objectId, hash, objectType);
    }

    public void addBibleVersion(JSONObject version, String versionId) {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public void addCalendar(String calendarId, String includedIn, String parsedContent, String content) {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public void changeExternalId(String objectId, String externalId) {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public void checkPlaylists() {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public void deleteAllDatabaseData() {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public HashMap<String, String> getBibleContent(String abbreviation) {
        throw new UnsupportedOperationException("Bible");
    }

    public int getBibleFont() {
        throw new UnsupportedOperationException("Bible");
    }

    public String getBiblePosition() {
        throw new UnsupportedOperationException("Bible");
    }

    public int getBibleTheme() {
        throw new UnsupportedOperationException("Bible");
    }

    public String[] getBibleVersions(int contentId) {
        throw new UnsupportedOperationException("Bible");
    }

    public String[] getBibleVersionsOnDevice() {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public int getBookIndex(String abbreviation) {
        throw new UnsupportedOperationException("Bible");
    }

    public ArrayList<HashMap<String, String>> getBooksData(int versionId) {
        throw new UnsupportedOperationException("Bible");
    }

    public String[] getChaptersToPurge() {
        throw new UnsupportedOperationException("Bible");
    }

    public String getConnectStringToHash(int parentId) {
        throw new UnsupportedOperationException("Church chooser and first sync");
    }

    public int getContentIdBySectionId(int sectionId) {
        throw new UnsupportedOperationException("Bible");
    }

    public String getEventData() {
        throw new UnsupportedOperationException("Calendar");
    }

    public String getFirstSectionTag() {
        throw new UnsupportedOperationException("Church chooser and first sync");
    }

    public boolean getIsTitleEnabled(int position) {
        throw new UnsupportedOperationException("Navigation shell, posts and post detail");
    }

    public int getLayout(int position) {
        throw new UnsupportedOperationException("Navigation shell, posts and post detail");
    }

    public String getLinkStringToHash(int parentId) {
        throw new UnsupportedOperationException("Church chooser and first sync");
    }

    public String getLinkURL(int position) {
        throw new UnsupportedOperationException("Navigation shell, posts and post detail");
    }

    public String getLocationStringToHash(int parentId) {
        throw new UnsupportedOperationException("Church chooser and first sync");
    }

    public HashMap<String, String> getMetaData(int position, String[] keys) {
        throw new UnsupportedOperationException("Navigation shell, posts and post detail");
    }

    public ArrayList<HashMap<String, String>> getMoreData() {
        throw new UnsupportedOperationException("Contact, inbox and more screens");
    }

    public int getParentPositionForPlaylistSectionId(int sectionId) {
        throw new UnsupportedOperationException("Contact, inbox and more screens");
    }

    public int getParentPositionForPostSectionId(int sectionId) {
        throw new UnsupportedOperationException("Contact, inbox and more screens");
    }

    public Integer[] getPlaylistSectionContentIDByPosition(int position) {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public int getPlaylistSectionIdBySermonExternalId(int externalId) {
        throw new UnsupportedOperationException("Contact, inbox and more screens");
    }

    public String getPostContentByExternalId(String externalId) {
        throw new UnsupportedOperationException("Contact, inbox and more screens");
    }

    public Integer[] getPostSectionContentIDByPosition(int position) {
        throw new UnsupportedOperationException("Navigation shell, posts and post detail");
    }

    public int getPostSectionIdByExternalId(int externalId) {
        throw new UnsupportedOperationException("Contact, inbox and more screens");
    }

    public int getSectionIdByPosition(int position) {
        throw new UnsupportedOperationException("Navigation shell, posts and post detail");
    }

    public String getSermonDescriptionByExternalId(String externalId) {
        throw new UnsupportedOperationException("Contact, inbox and more screens");
    }

    public Integer[] getSermonSectionContentIDByPosition() {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public String getStreamStringToHash(int parentId) {
        throw new UnsupportedOperationException("Church chooser and first sync");
    }

    public String getStringToHash(int objectId, String objectType) {
        throw new UnsupportedOperationException("Church chooser and first sync");
    }

    public boolean getTitlesEnabledByPlaylistId(int playlistId) {
        throw new UnsupportedOperationException("Sermons, audio playback and downloads");
    }

    public Integer[] getTopLevelSectionIds() {
        throw new UnsupportedOperationException("Navigation shell, posts and post detail");
    }

    public void hashCalendar(int calendarId, String includedIn) {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public void hashImage(int externalId) {
        throw new UnsupportedOperationException("Church chooser and first sync");
    }

    public void holyHash(int primaryId, int id) {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public void processInbox(ArrayList<HashMap<String, String>> inbox) {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public void removeBibleVersion(String versionId) {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public void removeHashData(int syncObjectId) {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public void saveLinkData(HashMap<String, String> link) {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public void saveMetaData(HashMap<String, String> data, String[] keys) {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public void saveSectionsFromHashMap(HashMap<String, String> sections) {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public void saveThemeFromHashMap(HashMap<String, String> theme) {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public void setBibleFont(int font) {
        throw new UnsupportedOperationException("Bible");
    }

    public void setBiblePosition() {
        throw new UnsupportedOperationException("Bible");
    }

    public void setBibleTheme(int theme) {
        throw new UnsupportedOperationException("Bible");
    }

    public void setDataForVersionDelete(String abbreviation) {
        throw new UnsupportedOperationException("Bible");
    }

    public void setStreamData(String streamData) {
        throw new UnsupportedOperationException("Live stream");
    }
}
