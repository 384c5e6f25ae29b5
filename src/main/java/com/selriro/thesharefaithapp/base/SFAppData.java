package com.selriro.thesharefaithapp.base;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;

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
        return sectionMetaString(parentId, "email", "phone", "facebook", "twitter", "content");
    }

    public int getContentIdBySectionId(int sectionId) {
        throw new UnsupportedOperationException("Bible");
    }

    public String getEventData() {
        throw new UnsupportedOperationException("Calendar");
    }

    public String getFirstSectionTag() {
        String[][] rows = mDb.query("SELECT sf_tag FROM ondevice_sections WHERE parent_id = 0 ORDER BY position_index LIMIT 1");
        return rows.length > 0 ? AiSTr.denullifyString(rows[0][0]) : "";
    }

    public boolean getIsTitleEnabled(int position) {
        String[][] rows = sectionAt(position, "titles_enabled");
        return rows.length > 0 && AiDb.fixBoolean(AiSTr.denullifyInt(rows[0][0]));
    }

    public int getLayout(int position) {
        String[][] rows = sectionAt(position, "layout");
        return rows.length > 0 ? AiSTr.denullifyInt(rows[0][0]) : -1;
    }

    public String getLinkStringToHash(int parentId) {
        return sectionMetaString(parentId, "donateurl");
    }

    public String getLinkURL(int position) {
        HashMap<String, String> link = getMetaData(position, new String[] { "donateurl" });
        return link == null || link.get("donateurl").length() == 0 ? null : link.get("donateurl");
    }

    public String getLocationStringToHash(int parentId) {
        return sectionMetaString(parentId, "address", "city", "state", "zip");
    }

    public HashMap<String, String> getMetaData(int position, String[] keys) {
        String[][] section = sectionAt(position, "id");
        if (section.length == 0) {
            return null;
        }
        HashMap<String, String> metas = metas("ondevice_section_meta", "ondevice_section_data_id", section[0][0]);
        HashMap<String, String> result = new HashMap<>();
        for (String key : keys) {
            result.put(key, get(metas, key));
        }
        return result;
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
        return ids(mDb.query("SELECT section_content.id FROM section_content, playlist_to_section "
                + "WHERE playlist_to_section.playlist_section_content_id = section_content.id AND playlist_to_section.ondevice_section_id = "
                + "(SELECT id FROM ondevice_sections WHERE position_index = ?) ORDER BY section_content.position_index DESC",
                Integer.toString(position)));
    }

    public int getPlaylistSectionIdBySermonExternalId(int externalId) {
        throw new UnsupportedOperationException("Contact, inbox and more screens");
    }

    public String getPostContentByExternalId(String externalId) {
        throw new UnsupportedOperationException("Contact, inbox and more screens");
    }

    public Integer[] getPostSectionContentIDByPosition(int position) {
        String[][] rows = mDb.query("SELECT section_content.id FROM section_content, post_to_section "
                + "WHERE post_to_section.post_section_content_id = section_content.id AND post_to_section.ondevice_section_id = "
                + "(SELECT id FROM ondevice_sections WHERE position_index = ?) ORDER BY section_content.position_index DESC",
                Integer.toString(position));
        return ids(rows);
    }

    public int getPostSectionIdByExternalId(int externalId) {
        throw new UnsupportedOperationException("Contact, inbox and more screens");
    }

    public int getSectionIdByPosition(int position) {
        String[][] rows = sectionAt(position, "id");
        return rows.length > 0 ? AiSTr.denullifyInt(rows[0][0]) : -1;
    }

    public String getSermonDescriptionByExternalId(String externalId) {
        throw new UnsupportedOperationException("Contact, inbox and more screens");
    }

    public Integer[] getSermonSectionContentIDByPosition() {
        return ids(mDb.query("SELECT section_content.id FROM section_content, sermon_to_playlist "
                + "WHERE sermon_to_playlist.sermon_section_content_id = section_content.id AND "
                + "sermon_to_playlist.playlist_section_content_id = ? ORDER BY section_content.position_index DESC",
                Integer.toString(SFApplication.getInstance().getSfCurrentPlaylist().mId)));
    }

    public String getStreamStringToHash(int parentId) {
        return sectionMetaString(parentId, "streamid", "url", "content", "source", "memberid");
    }

    public String getStringToHash(int objectId, String objectType) {
        if (objectType.equals("theme")) {
            String[][] rows = mDb.query("SELECT lookup_key, lookup_value FROM config_lookup WHERE lookup_key IN (?, ?)",
                    SFConfig.KEY_THEME, SFConfig.KEY_NAV_COLOR);
            String theme = "", navColor = "";
            for (String[] row : rows) {
                if (SFConfig.KEY_THEME.equals(row[0])) {
                    theme = AiSTr.denullifyString(row[1]);
                } else {
                    navColor = AiSTr.denullifyString(row[1]);
                }
            }
            return theme + navColor;
        }
        StringBuilder string = new StringBuilder();
        if (objectType.equals("section") || objectType.equals("sections")) {
            String[][] rows = mDb.query("SELECT external_id, sf_tag, display_label, position_index, layout, titles_enabled, "
                    + "parent_id FROM ondevice_sections ORDER BY external_id");
            for (String[] row : rows) {
                for (String value : row) {
                    string.append(AiSTr.denullifyString(value));
                }
            }
        } else if (objectType.equals("inbox")) {
            String[][] rows = mDb.query("SELECT id, content FROM section_content WHERE ondevice_section_id = "
                    + "(SELECT id FROM ondevice_sections WHERE sf_tag = 'inbox') ORDER BY position_index, content");
            for (String[] row : rows) {
                HashMap<String, String> metas = metas("section_content_meta", "section_content_id", row[0]);
                string.append(get(metas, "postdate")).append(get(metas, "objecttype")).append(get(metas, "payload"))
                        .append(get(metas, "image")).append(get(metas, "externalid")).append(AiSTr.denullifyString(row[1]));
            }
        }
        return string.toString();
    }

    public boolean getTitlesEnabledByPlaylistId(int playlistId) {
        String[][] rows = mDb.query("SELECT titles_enabled FROM ondevice_sections WHERE id IN (SELECT ondevice_section_id "
                + "FROM playlist_to_section WHERE playlist_section_content_id = ?)", Integer.toString(playlistId));
        return rows.length > 0 && AiDb.fixBoolean(AiSTr.denullifyInt(rows[0][0]));
    }

    public Integer[] getTopLevelSectionIds() {
        return ids(mDb.query("SELECT id FROM ondevice_sections WHERE parent_id = 0 ORDER BY position_index"));
    }

    public void hashCalendar(int calendarId, String includedIn) {
        throw new UnsupportedOperationException("Refresh, full refresh and reset: the incremental sync");
    }

    public void hashImage(int externalId) {
        String[][] rows = mDb.query("SELECT meta_value FROM section_content_meta WHERE meta_key = 'thumbnailorigin' AND "
                + "section_content_id IN (SELECT section_content_id FROM section_content_meta WHERE meta_key = 'externalid' "
                + "AND meta_value = ?)", Integer.toString(externalId));
        if (rows.length > 0) {
            addHashData(externalId, SFUtil.md5(AiSTr.denullifyString(rows[0][0])), "image");
        }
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

    /** The given columns of the section whose position_index is position. */
    private String[][] sectionAt(int position, String columns) {
        return mDb.query("SELECT " + columns + " FROM ondevice_sections WHERE position_index = ?", Integer.toString(position));
    }

    /** The first column of each row, as ids. */
    private static Integer[] ids(String[][] rows) {
        Integer[] ids = new Integer[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = AiSTr.denullifyInt(rows[i][0]);
        }
        return ids;
    }

    /** The section's metas of the given keys, joined, for the section whose external id is parentId. */
    private String sectionMetaString(int parentId, String... keys) {
        String[][] section = mDb.query("SELECT id FROM ondevice_sections WHERE external_id = ?", Integer.toString(parentId));
        if (section.length == 0) {
            return "";
        }
        HashMap<String, String> metas = metas("ondevice_section_meta", "ondevice_section_data_id", section[0][0]);
        StringBuilder string = new StringBuilder();
        for (String key : keys) {
            string.append(get(metas, key));
        }
        return string.toString();
    }

    /** The meta_key/meta_value rows of table whose idColumn is id. */
    private HashMap<String, String> metas(String table, String idColumn, String id) {
        HashMap<String, String> metas = new HashMap<>();
        for (String[] row : mDb.query("SELECT meta_key, meta_value FROM " + table + " WHERE " + idColumn + " = ?", id)) {
            metas.put(AiSTr.denullifyString(row[0]), AiSTr.denullifyString(row[1]));
        }
        return metas;
    }

    private static String get(HashMap<String, String> map, String key) {
        return map.containsKey(key) ? map.get(key) : "";
    }
}
