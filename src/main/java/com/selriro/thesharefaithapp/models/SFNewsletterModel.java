package com.selriro.thesharefaithapp.models;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.thesharefaithapp.base.SFApplication;

/**
 * A newsletter item stored in a newsletter section on its own, not as a post: a section_content
 * row of that section with an externalid meta and no post_to_section link. The sync replaces such
 * an item by a post of the same external id.
 */
public class SFNewsletterModel {

    private static final String ITEMS = "SELECT id FROM section_content WHERE ondevice_section_id IN "
            + "(SELECT id FROM ondevice_sections WHERE sf_tag = 'newsletter') AND id NOT IN "
            + "(SELECT post_section_content_id FROM post_to_section)";

    public int mId;

    public static SFNewsletterModel objectFromExternalId(int externalId) {
        SFNewsletterModel newsletter = new SFNewsletterModel();
        String[][] rows = SFApplication.getInstance().getDb().query("SELECT section_content_id FROM section_content_meta "
                + "WHERE meta_key = 'externalid' AND meta_value = ? AND section_content_id IN (" + ITEMS + ")",
                Integer.toString(externalId));
        newsletter.mId = rows.length > 0 ? AiSTr.denullifyInt(rows[0][0]) : 0;
        return newsletter;
    }

    /** Newest item first, by its postdate. */
    public static void setOrder() {
        SFApplication.getInstance().getDb().noReturnQuery("UPDATE section_content SET position_index = "
                + "(SELECT CAST(meta_value AS INTEGER) FROM section_content_meta WHERE section_content_id = section_content.id "
                + "AND meta_key = 'postdate') WHERE id IN (" + ITEMS + ")");
    }

    public void remove() {
        AiDb db = SFApplication.getInstance().getDb();
        db.noReturnQuery("DELETE FROM section_content_meta WHERE section_content_id = ?", mId);
        db.noReturnQuery("DELETE FROM section_content WHERE id = ?", mId);
        mId = 0;
    }
}
