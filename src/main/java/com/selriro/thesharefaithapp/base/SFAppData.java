/*
 * Translates between the app's SQLite tables and the maps, arrays and ids that screens and the
 * sync use, all through the application's single database handle. Sections live in
 * ondevice_sections, found by position_index for screens and by external_id for sync data, with
 * key/value settings in ondevice_section_meta. Content items live in section_content with
 * section_content_meta, tied to sections through the playlist, post and sermon join tables. For
 * change detection the sync stores an MD5 of each object's concatenated fields in sync_objects.
 * The bible reading position, theme and font live in shared preferences instead.
 */
package com.selriro.thesharefaithapp.base;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.models.SFPostModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads and writes the church's content in the app's database for the screens and the sync.
 */
public class SFAppData {

    /** How long a chapter read on demand stays on the device: 30 days. */
    public static final int CHAPTER_KEEP_SECONDS = 30 * 24 * 3600;

    /**
     * Keys in the application's shared preferences, not in the database.
     */
    private static final String PREF_BIBLE_POSITION = "bible_position";
    private static final String PREF_BIBLE_THEME = "bible_theme";
    private static final String PREF_BIBLE_FONT = "bible_font";

    /**
     * The application's shared handle; this class never closes it.
     */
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
        // Delete then insert leaves exactly one row for the key, whatever rows were there before.
        db.noReturnQuery("DELETE FROM config_lookup WHERE lookup_key = ?", SFConfig.KEY_LAST_SYNC);
        db.noReturnQuery("INSERT INTO config_lookup (lookup_key, lookup_value) VALUES (?, ?)",
                SFConfig.KEY_LAST_SYNC, Integer.toString(time));
    }

    /** Replaces the stored hash of one object. */
    public void addHashData(int objectId, String hash, String objectType) {
        // Matched on id and type together, so one id can hold a hash for each of several types.
        mDb.noReturnQuery("DELETE FROM sync_objects WHERE sync_object_id = ? AND object_type = ?", objectId, objectType);
        mDb.noReturnQuery("INSERT INTO sync_objects (sync_object_id, hash_value, object_type) VALUES (?, ?, ?)",
                objectId, hash, objectType);
    }

    public void addBibleVersion(JSONObject version, String versionId) {
        // optInt and optString give 0 and "" for missing fields instead of throwing; the API and
        // path columns start empty, and the version starts not downloaded with no access time.
        mDb.noReturnQuery("INSERT INTO bible_versions (id, abbreviation, full_name, copyright, sync_version, language, "
                + "api_provider, api_key, path, is_downloaded, access_time) VALUES (?, ?, ?, ?, ?, ?, '', '', '', 0, 0)",
                version.optInt("id"), versionId, version.optString("full_name"), version.optString("copyright"),
                version.optInt("sync_version"), version.optString("language"));
        JSONArray books = version.optJSONArray("books");
        // A version without a books array adds only its own row.
        for (int i = 0; books != null && i < books.length(); i++) {
            JSONObject book = books.optJSONObject(i);
            // A book row clashing on a unique key is replaced rather than failing the insert; the
            // version's own chapter count and order go into the link row below.
            mDb.noReturnQuery("INSERT OR REPLACE INTO bible_books (id, abbreviation, full_name) VALUES (?, ?, ?)",
                    book.optInt("id"), book.optString("abbreviation"), book.optString("full_name"));
            mDb.noReturnQuery("INSERT INTO bible_version_to_book (version_id, book_id, last_chapter, book_order) "
                    + "VALUES (?, ?, ?, ?)", version.optInt("id"), book.optInt("id"), book.optInt("last_chapter"),
                    book.optInt("book_order"));
        }
    }

    public void addCalendar(String calendarId, String includedIn, String parsedContent, String content) {
        HashMap<String, String> calendar = new HashMap<>();
        calendar.put("includedin", includedIn);
        calendar.put("calendarid", calendarId);
        calendar.put("parsedcontent", parsedContent);
        calendar.put("content", content);
        // includedin only picks the section by external id; it is not itself among the saved keys.
        saveMetaData(calendar, new String[] { "calendarid", "parsedcontent", "content" });
    }

    public void changeExternalId(String objectId, String externalId) {
        // Every section whose external_id equals objectId takes externalId instead.
        mDb.noReturnQuery("UPDATE ondevice_sections SET external_id = ? WHERE external_id = ?", externalId, objectId);
    }

    public void checkPlaylists() {
        // Each series is linked again to the sections its includedIn names, as they now stand.
        for (String[] row : mDb.query("SELECT section_content_id, meta_value FROM section_content_meta WHERE "
                + "meta_key = 'includedIn' AND section_content_id IN (SELECT playlist_section_content_id FROM playlist_to_section "
                + "UNION SELECT id FROM section_content WHERE parent_id = 0 AND ondevice_section_id = "
                + "(SELECT id FROM ondevice_sections WHERE sf_tag = 'sermons'))")) {
            // A series' old links go first, so a section no longer named in includedIn loses it.
            mDb.noReturnQuery("DELETE FROM playlist_to_section WHERE playlist_section_content_id = ?", row[0]);
            // parseIncludedIn turns the stored text into external section ids; an id with no
            // matching section inserts nothing, as the SELECT finds no row.
            for (Integer externalId : SFApplication.getInstance().parseIncludedIn(row[1])) {
                mDb.noReturnQuery("INSERT INTO playlist_to_section (playlist_section_content_id, ondevice_section_id) "
                        + "SELECT ?, id FROM ondevice_sections WHERE external_id = ?", row[0], externalId);
            }
        }
    }

    public void deleteAllDatabaseData() {
        // Empties every listed table but keeps the tables and the database's version number, so
        // the schema is not created again on the next open.
        for (String table : new String[] { "config_lookup", "ondevice_sections", "section_content", "section_content_meta",
                "bible_access_history", "bible_books", "bible_version_to_book", "bible_versions", "playlist_to_section",
                "post_to_section", "sermon_to_playlist", "ondevice_section_meta", "sync_objects" }) {
            mDb.noReturnQuery("DELETE FROM " + table);
        }
    }

    public HashMap<String, String> getBibleContent(String abbreviation) {
        String[] columns = { "id", "abbreviation", "full_name", "copyright", "sync_version", "language", "api_provider",
                "api_key", "path", "is_downloaded", "access_time" };
        HashMap<String, String> bible = new HashMap<>();
        // With no matching version the map stays empty; otherwise it holds the first row's values
        // by column name, SQL NULL kept as null.
        String[][] rows = mDb.query("SELECT " + String.join(", ", columns) + " FROM bible_versions WHERE abbreviation = ?",
                abbreviation);
        for (int i = 0; rows.length > 0 && i < columns.length; i++) {
            bible.put(columns[i], rows[0][i]);
        }
        return bible;
    }

    public int getBibleFont() {
        // 0 when no font was ever saved.
        return SFApplication.getInstance().getPrefs().getInt(PREF_BIBLE_FONT, 0);
    }

    public String getBiblePosition() {
        // Empty when no position was ever saved.
        return SFApplication.getInstance().getPrefs().getString(PREF_BIBLE_POSITION, "");
    }

    public int getBibleTheme() {
        return SFApplication.getInstance().getPrefs().getInt(PREF_BIBLE_THEME, 0);
    }

    public String[] getBibleVersions(int contentId) {
        // ORDER BY rowid gives insertion order, which holyHash makes the id order of
        // bible_versions.
        String[][] rows = mDb.query("SELECT meta_value FROM section_content_meta WHERE section_content_id = ? AND "
                + "meta_key = 'version' ORDER BY rowid", Integer.toString(contentId));
        String[] versions = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            versions[i] = AiSTr.denullifyString(rows[i][0]);
        }
        return versions;
    }

    public String[] getBibleVersionsOnDevice() {
        // Lists every row of bible_versions by id, whatever its is_downloaded value.
        String[][] rows = mDb.query("SELECT abbreviation FROM bible_versions ORDER BY id");
        String[] versions = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            versions[i] = AiSTr.denullifyString(rows[i][0]);
        }
        return versions;
    }

    public int getBookIndex(String abbreviation) {
        SFApplication app = SFApplication.getInstance();
        // Searches the version at the application's bibleIndex, so bibleIndex must already point
        // at the wanted version.
        ArrayList<HashMap<String, String>> books = getBooksData(app.bibleModels[app.bibleIndex].mId);
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).get("abbreviation").equals(abbreviation)) {
                return i;
            }
        }
        // A book the version lacks maps to the first book.
        return 0;
    }

    public ArrayList<HashMap<String, String>> getBooksData(int versionId) {
        ArrayList<HashMap<String, String>> books = new ArrayList<>();
        String[] columns = { "abbreviation", "full_name", "book_id", "last_chapter", "book_order" };
        // Each book joins its per-version link row; book_id is the link's copy of bible_books.id,
        // and rows come in book_order.
        for (String[] row : mDb.query("SELECT bible_books.abbreviation, bible_books.full_name, bible_version_to_book.book_id, "
                + "bible_version_to_book.last_chapter, bible_version_to_book.book_order FROM bible_version_to_book, bible_books "
                + "WHERE bible_books.id = bible_version_to_book.book_id AND bible_version_to_book.version_id = ? "
                + "ORDER BY bible_version_to_book.book_order", Integer.toString(versionId))) {
            HashMap<String, String> book = new HashMap<>();
            for (int i = 0; i < columns.length; i++) {
                book.put(columns[i], row[i]);
            }
            books.add(book);
        }
        return books;
    }

    public String[] getChaptersToPurge() {
        // Chapters read longer ago than the keep time go, unless their whole version is on the device.
        String limit = Integer.toString(SFUtil.currentTimestamp() - CHAPTER_KEEP_SECONDS);
        // The shared FROM/WHERE tail keeps the select and the delete on the same rows. A path
        // belongs to a downloaded version when it starts with that version's abbreviation and "/",
        // e.g. "kjv/gen/1" under "kjv".
        String old = " FROM bible_access_history WHERE access_time < ? AND NOT EXISTS (SELECT 1 FROM bible_versions "
                + "WHERE is_downloaded = 1 AND bible_access_history.path LIKE abbreviation || '/%')";
        // Read before the delete removes them: with the 30-day keep time, a chapter last read
        // 2,592,001 seconds ago is listed and its history row dropped.
        String[][] rows = mDb.query("SELECT path" + old, limit);
        mDb.noReturnQuery("DELETE" + old, limit);
        String[] paths = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            paths[i] = AiSTr.denullifyString(rows[i][0]);
        }
        return paths;
    }

    public String getConnectStringToHash(int parentId) {
        // Concatenates the connect section's metas in this fixed order, empty for missing ones;
        // that order decides the hash.
        return sectionMetaString(parentId, "email", "phone", "facebook", "twitter", "content");
    }

    public int getContentIdBySectionId(int sectionId) {
        String[][] rows = mDb.query("SELECT id FROM section_content WHERE ondevice_section_id = ? ORDER BY id",
                Integer.toString(sectionId));
        // The lowest content id of the section, or 0 when it has none.
        return rows.length > 0 ? AiSTr.denullifyInt(rows[0][0]) : 0;
    }

    public String getEventData() {
        HashMap<String, String> calendar = getMetaData(SFApplication.getInstance().currentCalendarPosition,
                new String[] { "parsedcontent" });
        // Empty when no section sits at the calendar position or it has no parsedcontent.
        return calendar == null ? "" : calendar.get("parsedcontent");
    }

    public String getFirstSectionTag() {
        // Tag of the top-level section with the lowest position, or empty when there is none.
        String[][] rows = mDb.query("SELECT sf_tag FROM ondevice_sections WHERE parent_id = 0 ORDER BY position_index LIMIT 1");
        return rows.length > 0 ? AiSTr.denullifyString(rows[0][0]) : "";
    }

    public boolean getIsTitleEnabled(int position) {
        String[][] rows = sectionAt(position, "titles_enabled");
        // False when no section sits at the position or its flag holds anything but 1.
        return rows.length > 0 && AiDb.fixBoolean(AiSTr.denullifyInt(rows[0][0]));
    }

    public int getLayout(int position) {
        String[][] rows = sectionAt(position, "layout");
        // -1 when no section sits at the position; the grid adapters then use their third item
        // layout.
        return rows.length > 0 ? AiSTr.denullifyInt(rows[0][0]) : -1;
    }

    public String getLinkStringToHash(int parentId) {
        // A link section's hash input is its donate URL alone.
        return sectionMetaString(parentId, "donateurl");
    }

    public String getLinkURL(int position) {
        HashMap<String, String> link = getMetaData(position, new String[] { "donateurl" });
        // null when no section sits at the position or its donateurl is empty or missing.
        return link == null || link.get("donateurl").length() == 0 ? null : link.get("donateurl");
    }

    public String getLocationStringToHash(int parentId) {
        return sectionMetaString(parentId, "address", "city", "state", "zip");
    }

    public HashMap<String, String> getMetaData(int position, String[] keys) {
        // Metas are found through the section's row id, not its position or external id.
        String[][] section = sectionAt(position, "id");
        // null only when no section sits at the position; a section without metas maps every key
        // to an empty string.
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
        ArrayList<HashMap<String, String>> children = new ArrayList<>();
        // Children point at their parent by the parent's external_id, found here from the current
        // more position; children come in position order.
        String[][] rows = mDb.query("SELECT id, sf_tag, display_label, position_index FROM ondevice_sections WHERE parent_id = "
                + "(SELECT external_id FROM ondevice_sections WHERE position_index = ?) ORDER BY position_index",
                Integer.toString(SFApplication.getInstance().currentMorePosition));
        for (String[] row : rows) {
            // Each child's map starts from its metas, and the section's own columns then overwrite
            // any meta of the same name.
            HashMap<String, String> child = metas("ondevice_section_meta", "ondevice_section_data_id", row[0]);
            child.put("sf_tag", AiSTr.denullifyString(row[1]));
            child.put("display_label", AiSTr.denullifyString(row[2]));
            child.put("position_index", AiSTr.denullifyString(row[3]));
            children.add(child);
        }
        return children;
    }

    public int getParentPositionForPlaylistSectionId(int sectionId) {
        // The lowest position among sections linked to the series, or -1 when none is.
        String[][] rows = mDb.query("SELECT position_index FROM ondevice_sections WHERE id IN (SELECT ondevice_section_id "
                + "FROM playlist_to_section WHERE playlist_section_content_id = ?) ORDER BY position_index",
                Integer.toString(sectionId));
        return rows.length > 0 ? AiSTr.denullifyInt(rows[0][0]) : -1;
    }

    public int getParentPositionForPostSectionId(int sectionId) {
        // The lowest position among sections linked to the post, or -1 when none is.
        String[][] rows = mDb.query("SELECT position_index FROM ondevice_sections WHERE id IN (SELECT ondevice_section_id "
                + "FROM post_to_section WHERE post_section_content_id = ?) ORDER BY position_index", Integer.toString(sectionId));
        return rows.length > 0 ? AiSTr.denullifyInt(rows[0][0]) : -1;
    }

    public Integer[] getPlaylistSectionContentIDByPosition(int position) {
        // Content ids of the series linked to the section at position, highest position_index
        // first.
        return ids(mDb.query("SELECT section_content.id FROM section_content, playlist_to_section "
                + "WHERE playlist_to_section.playlist_section_content_id = section_content.id AND playlist_to_section.ondevice_section_id = "
                + "(SELECT id FROM ondevice_sections WHERE position_index = ?) ORDER BY section_content.position_index DESC",
                Integer.toString(position)));
    }

    public int getPlaylistSectionIdBySermonExternalId(int externalId) {
        // The sermon is found by its externalid meta; -1 when no series holds it, and with several
        // matches any one of the returned rows may come first.
        String[][] rows = mDb.query("SELECT playlist_section_content_id FROM sermon_to_playlist WHERE sermon_section_content_id "
                + "IN (SELECT section_content_id FROM section_content_meta WHERE meta_key = 'externalid' AND meta_value = ?)",
                Integer.toString(externalId));
        return rows.length > 0 ? AiSTr.denullifyInt(rows[0][0]) : -1;
    }

    public String getPostContentByExternalId(String externalId) {
        int id = getPostSectionIdByExternalId(AiSTr.denullifyInt(externalId));
        // Empty when the external id names no linked post.
        return id == -1 ? "" : new SFPostModel(id).mContent;
    }

    public Integer[] getPostSectionContentIDByPosition(int position) {
        // Content ids of the posts linked to the section at position, highest position_index
        // first.
        String[][] rows = mDb.query("SELECT section_content.id FROM section_content, post_to_section "
                + "WHERE post_to_section.post_section_content_id = section_content.id AND post_to_section.ondevice_section_id = "
                + "(SELECT id FROM ondevice_sections WHERE position_index = ?) ORDER BY section_content.position_index DESC",
                Integer.toString(position));
        return ids(rows);
    }

    public int getPostSectionIdByExternalId(int externalId) {
        String[][] rows = mDb.query("SELECT section_content_id FROM section_content_meta WHERE meta_key = 'externalid' "
                + "AND meta_value = ? AND section_content_id IN (SELECT post_section_content_id FROM post_to_section)",
                Integer.toString(externalId));
        // Only content linked to a post section counts, so another item with the same external id
        // is not taken.
        return rows.length > 0 ? AiSTr.denullifyInt(rows[0][0]) : -1;
    }

    public int getSectionIdByPosition(int position) {
        String[][] rows = sectionAt(position, "id");
        // -1 when no section sits at the position.
        return rows.length > 0 ? AiSTr.denullifyInt(rows[0][0]) : -1;
    }

    public String getSermonDescriptionByExternalId(String externalId) {
        // Matches the sermon by its externalid meta and requires it to belong to some series;
        // empty when nothing matches.
        String[][] rows = mDb.query("SELECT meta_value FROM section_content_meta WHERE meta_key = 'description' AND "
                + "section_content_id IN (SELECT section_content_id FROM section_content_meta WHERE meta_key = 'externalid' "
                + "AND meta_value = ?) AND section_content_id IN (SELECT sermon_section_content_id FROM sermon_to_playlist)",
                AiSTr.denullifyString(externalId));
        return rows.length > 0 ? AiSTr.denullifyString(rows[0][0]) : "";
    }

    public Integer[] getSermonSectionContentIDByPosition() {
        // Sermons of the application's current series, highest position_index first.
        return ids(mDb.query("SELECT section_content.id FROM section_content, sermon_to_playlist "
                + "WHERE sermon_to_playlist.sermon_section_content_id = section_content.id AND "
                + "sermon_to_playlist.playlist_section_content_id = ? ORDER BY section_content.position_index DESC",
                Integer.toString(SFApplication.getInstance().getSfCurrentPlaylist().mId)));
    }

    public String getStreamStringToHash(int parentId) {
        // Hash input for a stream section, in this fixed key order.
        return sectionMetaString(parentId, "streamid", "url", "content", "source", "memberid");
    }

    public String getStringToHash(int objectId, String objectType) {
        // Theme hash input is the theme value followed by the nav colour, whatever order the rows
        // come back in.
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
        // "section" and "sections" both hash the whole section table in external id order, so a
        // change to any section changes the result.
        if (objectType.equals("section") || objectType.equals("sections")) {
            String[][] rows = mDb.query("SELECT external_id, sf_tag, display_label, position_index, layout, titles_enabled, "
                    + "parent_id FROM ondevice_sections ORDER BY external_id");
            for (String[] row : rows) {
                for (String value : row) {
                    string.append(AiSTr.denullifyString(value));
                }
            }
        } else if (objectType.equals("inbox")) {
            // Inbox items in position order, which processInbox sets to the post date, then by
            // content, each with its metas in a fixed order.
            String[][] rows = mDb.query("SELECT id, content FROM section_content WHERE ondevice_section_id = "
                    + "(SELECT id FROM ondevice_sections WHERE sf_tag = 'inbox') ORDER BY position_index, content");
            for (String[] row : rows) {
                HashMap<String, String> metas = metas("section_content_meta", "section_content_id", row[0]);
                string.append(get(metas, "postdate")).append(get(metas, "objecttype")).append(get(metas, "payload"))
                        .append(get(metas, "image")).append(get(metas, "externalid")).append(AiSTr.denullifyString(row[1]));
            }
        }
        // Any other type gives an empty string.
        return string.toString();
    }

    public boolean getTitlesEnabledByPlaylistId(int playlistId) {
        // True when the first linked section returned has titles enabled.
        String[][] rows = mDb.query("SELECT titles_enabled FROM ondevice_sections WHERE id IN (SELECT ondevice_section_id "
                + "FROM playlist_to_section WHERE playlist_section_content_id = ?)", Integer.toString(playlistId));
        return rows.length > 0 && AiDb.fixBoolean(AiSTr.denullifyInt(rows[0][0]));
    }

    public Integer[] getTopLevelSectionIds() {
        return ids(mDb.query("SELECT id FROM ondevice_sections WHERE parent_id = 0 ORDER BY position_index"));
    }

    public void hashCalendar(int calendarId, String includedIn) {
        // includedIn is the calendar section's external id; the hash covers the same three metas
        // addCalendar saves.
        addHashData(calendarId, SFUtil.md5(sectionMetaString(AiSTr.denullifyInt(includedIn), "calendarid", "parsedcontent",
                "content")), "calendar");
    }

    public void hashImage(int externalId) {
        // The image hash is taken over the origin string, not the file; nothing is stored when no
        // item has that external id with a thumbnailorigin.
        String[][] rows = mDb.query("SELECT meta_value FROM section_content_meta WHERE meta_key = 'thumbnailorigin' AND "
                + "section_content_id IN (SELECT section_content_id FROM section_content_meta WHERE meta_key = 'externalid' "
                + "AND meta_value = ?)", Integer.toString(externalId));
        if (rows.length > 0) {
            addHashData(externalId, SFUtil.md5(AiSTr.denullifyString(rows[0][0])), "image");
        }
    }

    public void holyHash(int primaryId, int id) {
        // The bible section lists the versions now on the device.
        String[][] section = mDb.query("SELECT id FROM ondevice_sections WHERE external_id = ?", Integer.toString(primaryId));
        // Without a bible section the version list is skipped, but the hash below is still stored.
        if (section.length > 0) {
            String[][] content = mDb.query("SELECT id FROM section_content WHERE ondevice_section_id = ?", section[0][0]);
            int contentId;
            if (content.length > 0) {
                contentId = AiSTr.denullifyInt(content[0][0]);
            } else {
                // A bible section with no content row gets a new one, tied to the section, to hold
                // the version list.
                contentId = mDb.insertBlank("section_content", "id");
                mDb.noReturnQuery("UPDATE section_content SET ondevice_section_id = ? WHERE id = ?", section[0][0], contentId);
            }
            // The version metas are rewritten in full, in bible_versions id order, which
            // getBibleVersions reads back by rowid.
            mDb.noReturnQuery("DELETE FROM section_content_meta WHERE section_content_id = ? AND meta_key = 'version'", contentId);
            mDb.noReturnQuery("INSERT INTO section_content_meta (section_content_id, meta_key, meta_value) "
                    + "SELECT ?, 'version', abbreviation FROM bible_versions ORDER BY id", contentId);
        }
        StringBuilder string = new StringBuilder();
        // Covers each version's abbreviation and sync version, sorted by abbreviation, so an
        // added, removed or bumped version changes the hash.
        for (String[] row : mDb.query("SELECT abbreviation, sync_version FROM bible_versions ORDER BY abbreviation")) {
            string.append(AiSTr.denullifyString(row[0])).append(AiSTr.denullifyString(row[1]));
        }
        addHashData(id, SFUtil.md5(string.toString()), "bible");
    }

    public void processInbox(ArrayList<HashMap<String, String>> inbox) {
        // Without an inbox section the items are dropped and no hash is stored.
        String[][] section = mDb.query("SELECT id FROM ondevice_sections WHERE sf_tag = 'inbox'");
        if (section.length == 0) {
            return;
        }
        String sectionId = section[0][0];
        // Metas go first, while the subquery can still find their content rows.
        mDb.noReturnQuery("DELETE FROM section_content_meta WHERE section_content_id IN "
                + "(SELECT id FROM section_content WHERE ondevice_section_id = ?)", sectionId);
        mDb.noReturnQuery("DELETE FROM section_content WHERE ondevice_section_id = ?", sectionId);
        for (HashMap<String, String> item : inbox) {
            // Each item gets a new content row; its post date doubles as position_index, the order
            // getStringToHash reads them in.
            int id = mDb.insertBlank("section_content", "id");
            mDb.noReturnQuery("UPDATE section_content SET ondevice_section_id = ?, parent_id = 0, position_index = ?, "
                    + "content = ? WHERE id = ?", sectionId, AiSTr.denullifyInt(item.get("postdate")),
                    get(item, "content"), id);
            for (String key : new String[] { "objecttype", "payload", "postdate", "image", "externalid" }) {
                mDb.noReturnQuery("INSERT INTO section_content_meta (section_content_id, meta_key, meta_value) "
                        + "VALUES (?, ?, ?)", id, key, get(item, key));
            }
        }
        // Hashes the inbox as just stored, under object id 0, through the same builder used for
        // comparison.
        addHashData(0, SFUtil.md5(getStringToHash(0, "inbox")), "inbox");
    }

    public void removeBibleVersion(String versionId) {
        // Link rows go first, while the subquery can still find the version's id.
        mDb.noReturnQuery("DELETE FROM bible_version_to_book WHERE version_id = (SELECT id FROM bible_versions "
                + "WHERE abbreviation = ?)", versionId);
        mDb.noReturnQuery("DELETE FROM bible_versions WHERE abbreviation = ?", versionId);
        SFApplication app = SFApplication.getInstance();
        // Also removes the version's unpacked files from the bibles folder.
        app.deleteFilesFromDir(new File(app.getFilesDir() + "/" + app.getString(R.string.sf_bibles_path) + versionId));
    }

    public void removeHashData(int syncObjectId) {
        // Removes the hashes of every type stored under that id.
        mDb.noReturnQuery("DELETE FROM sync_objects WHERE sync_object_id = ?", syncObjectId);
    }

    public void saveLinkData(HashMap<String, String> link) {
        // primaryId names the section by external id; a missing or non-numeric one becomes 0.
        String[][] section = mDb.query("SELECT id FROM ondevice_sections WHERE external_id = ?",
                Integer.toString(AiSTr.denullifyInt(link.get("primaryId"))));
        if (section.length > 0) {
            saveSectionMeta(section[0][0], "donateurl", get(link, "donateurl"));
        }
    }

    public void saveMetaData(HashMap<String, String> data, String[] keys) {
        String[][] section = mDb.query("SELECT id FROM ondevice_sections WHERE external_id = ?",
                Integer.toString(AiSTr.denullifyInt(data.get("includedin"))));
        if (section.length == 0) {
            return;
        }
        for (String key : keys) {
            saveSectionMeta(section[0][0], key, get(data, key));
        }
    }

    public void saveSectionsFromHashMap(HashMap<String, String> sections) {
        JSONArray list;
        try {
            // A missing or malformed sections list leaves every table as it was.
            list = new JSONArray(AiSTr.denullifyString(sections.get("sections")));
        } catch (JSONException e) {
            return;
        }
        // External ids present in this sync; any section not among them is deleted at the end, so
        // a valid but empty list removes every section.
        ArrayList<String> kept = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject section = list.optJSONObject(i);
            if (section == null) {
                continue;
            }
            // A missing external_id becomes "0".
            String externalId = Integer.toString(section.optInt("external_id"));
            kept.add(externalId);
            // A new section gets its row first, so the update below can fill it.
            if (mDb.query("SELECT id FROM ondevice_sections WHERE external_id = ?", externalId).length == 0) {
                mDb.noReturnQuery("INSERT INTO ondevice_sections (external_id, ui_location, last_update) VALUES (?, 0, 0)",
                        externalId);
            }
            mDb.noReturnQuery("UPDATE ondevice_sections SET sf_tag = ?, display_label = ?, position_index = ?, layout = ?, "
                    + "titles_enabled = ?, parent_id = ?, last_update = ? WHERE external_id = ?",
                    section.optString("sf_tag"), section.optString("display_label"), section.optInt("position_index"),
                    section.optInt("layout"), section.optInt("titles_enabled"), section.optInt("parent_id"),
                    SFUtil.currentTimestamp(), externalId);
            String thumbnailOrigin = section.optString("thumbnailorigin");
            // Looked up again because an existing section keeps its old row, which the insert
            // above did not make.
            String sectionId = mDb.query("SELECT id FROM ondevice_sections WHERE external_id = ?", externalId)[0][0];
            HashMap<String, String> metas = metas("ondevice_section_meta", "ondevice_section_data_id", sectionId);
            // The image is fetched only when the origin is given and either differs from the
            // stored one or no local thumbnail was saved; an empty origin keeps whatever is
            // stored.
            if (thumbnailOrigin.length() > 0 && !(thumbnailOrigin.equals(metas.get("thumbnailorigin"))
                    && get(metas, "thumbnail").length() > 0)) {
                String thumbnail = "";
                try {
                    thumbnail = new SFCustomDownload().downloadFile(thumbnailOrigin);
                } catch (Exception e) {
                    // An image that can't be had leaves the section without one.
                }
                // Origin and thumbnail are saved together, the thumbnail empty after a failed
                // download, so the next sync with the same origin tries again.
                saveSectionMeta(sectionId, "thumbnailorigin", thumbnailOrigin);
                saveSectionMeta(sectionId, "thumbnail", thumbnail);
            }
        }
        // Sections missing from the list lose their metas first, then their row.
        for (String[] row : mDb.query("SELECT id, external_id FROM ondevice_sections")) {
            if (!kept.contains(AiSTr.denullifyString(row[1]))) {
                mDb.noReturnQuery("DELETE FROM ondevice_section_meta WHERE ondevice_section_data_id = ?", row[0]);
                mDb.noReturnQuery("DELETE FROM ondevice_sections WHERE id = ?", row[0]);
            }
        }
    }

    public void saveThemeFromHashMap(HashMap<String, String> theme) {
        // A missing theme or navcolor is stored as an empty string.
        for (String[] entry : new String[][] { { SFConfig.KEY_THEME, get(theme, "theme") },
                { SFConfig.KEY_NAV_COLOR, get(theme, "navcolor") } }) {
            // Delete then insert leaves one row per key.
            mDb.noReturnQuery("DELETE FROM config_lookup WHERE lookup_key = ?", entry[0]);
            mDb.noReturnQuery("INSERT INTO config_lookup (lookup_key, lookup_value) VALUES (?, ?)", entry[0], entry[1]);
        }
    }

    public void setBibleFont(int font) {
        // commit writes to storage on the calling thread before returning.
        SFApplication.getInstance().getPrefs().edit().putInt(PREF_BIBLE_FONT, font).commit();
    }

    public void setBiblePosition() {
        // "version/book/chapter", as getBiblePosition gives it back.
        SFApplication app = SFApplication.getInstance();
        app.getPrefs().edit().putString(PREF_BIBLE_POSITION, app.getSfCurrentBible().mAbreviation + "/"
                + app.getCurrentBook().mAbbreviation + "/" + (app.chapterIndex + 1)).commit();
    }

    public void setBibleTheme(int theme) {
        SFApplication.getInstance().getPrefs().edit().putInt(PREF_BIBLE_THEME, theme).commit();
    }

    public void setDataForVersionDelete(String abbreviation) {
        // Marks the version as not on the device and drops its reading history, matching paths by
        // the "abbreviation/" prefix.
        mDb.noReturnQuery("UPDATE bible_versions SET is_downloaded = 0 WHERE abbreviation = ?", abbreviation);
        mDb.noReturnQuery("DELETE FROM bible_access_history WHERE path LIKE ?", abbreviation + "/%");
    }

    public void setStreamData(String streamData) {
        // The feed's items, as the server answered them, are kept with the stream section.
        String[][] section = sectionAt(SFApplication.getInstance().currentSectionPosition, "id");
        // Nothing is saved when no section sits at the current position.
        if (section.length > 0) {
            saveSectionMeta(section[0][0], "streamdata", streamData);
        }
    }

    /** The given columns of the section whose position_index is position. */
    private String[][] sectionAt(int position, String columns) {
        // columns goes into the SQL text as given; only the position is bound as a parameter.
        return mDb.query("SELECT " + columns + " FROM ondevice_sections WHERE position_index = ?", Integer.toString(position));
    }

    /** The first column of each row, as ids. */
    private static Integer[] ids(String[][] rows) {
        // Null or non-numeric values become 0.
        Integer[] ids = new Integer[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = AiSTr.denullifyInt(rows[i][0]);
        }
        return ids;
    }

    private void saveSectionMeta(String sectionId, String key, String value) {
        // Delete then insert keeps one value per key for the section.
        mDb.noReturnQuery("DELETE FROM ondevice_section_meta WHERE ondevice_section_data_id = ? AND meta_key = ?", sectionId, key);
        mDb.noReturnQuery("INSERT INTO ondevice_section_meta (ondevice_section_data_id, meta_key, meta_value) VALUES (?, ?, ?)",
                sectionId, key, value);
    }

    /** The section's metas of the given keys, joined, for the section whose external id is parentId. */
    private String sectionMetaString(int parentId, String... keys) {
        // parentId is matched against external_id, not the row id; an unknown section gives an
        // empty string.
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
        // Keys and values are denulled, so a NULL meta reads as empty, and a key found twice keeps
        // the last row returned.
        for (String[] row : mDb.query("SELECT meta_key, meta_value FROM " + table + " WHERE " + idColumn + " = ?", id)) {
            metas.put(AiSTr.denullifyString(row[0]), AiSTr.denullifyString(row[1]));
        }
        return metas;
    }

    private static String get(HashMap<String, String> map, String key) {
        // A missing key reads as an empty string; a key present with a null value still gives
        // null.
        return map.containsKey(key) ? map.get(key) : "";
    }
}
