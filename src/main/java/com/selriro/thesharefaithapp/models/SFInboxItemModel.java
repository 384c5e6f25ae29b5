/*
 * Represents inbox entries stored in the local database. getAll reads the inbox section's content
 * rows and their meta key/value pairs into maps, and the constructor turns one such map into
 * fields, URL-decoding the payload.
 */
package com.selriro.thesharefaithapp.models;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.thesharefaithapp.base.SFApplication;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class SFInboxItemModel {

    public String mContent;
    public String mObjectType;
    public String mPayload;
    public String mPostDate;
    public String mImage;
    public String mExternalId;

    public SFInboxItemModel(HashMap<String, String> data)
    {
        refreshMembers(data);
    }

    public void refreshMembers(HashMap<String, String> data)
    {
        mContent = "";
        mObjectType = "";
        mPayload = "";
        mPostDate = "";
        mImage = "";
        mExternalId = "";

        // A map get returns null for a missing key, so these fields can end up null; mPayload
        // keeps its empty default when decoding throws.
        mContent = data.get("content");
        mObjectType = data.get("objecttype");

        try {
            mPayload = URLDecoder.decode( data.get("payload"), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        mPostDate = data.get("postdate");
        mImage = data.get("image");
        mExternalId = data.get("externalid");

    }


    /**
     * getAll
     *
     * Return a list with info to render on the Inbox Section List
     *
     * @return ArrayList
     */
    public static ArrayList<HashMap<String, String>> getAll()
    {
        AiDb db = SFApplication.getInstance().getDb();
        ArrayList<HashMap<String, String>> allItems = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> anItem;
        String query;

        // Selects the content rows of the section tagged 'inbox', highest position_index first.
        query = "SELECT id, content " +
            " FROM section_content " +
            " WHERE ondevice_section_id =   " +
            " (SELECT id FROM ondevice_sections " +
            "WHERE sf_tag = 'inbox' " +
            ") " +
            " ORDER BY position_index DESC";

        String[][] data = db.query(query);

        if(data.length > 0)
        {
            Integer[] ids = new Integer[data.length];
            String[] contents = new String[data.length];


            // First pass decodes each row's content; a failed decode is printed and leaves that
            // entry null.
            for(int i=0; i<data.length; i++)
            {
                ids[i] = AiSTr.denullifyInt(data[i][0]);
                try {
                    contents[i] = URLDecoder.decode(AiSTr.denullifyString(data[i][1]), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Second pass runs one meta query per row and copies every meta_key/meta_value pair
            // into that item's map, so n inbox rows cost n + 1 queries.
            for(int i=0; i<ids.length; i++)
            {
                anItem = new HashMap<String, String>();

                String queryinner = "SELECT meta_key, meta_value " +
                    " FROM section_content_meta " +
                    " WHERE section_content_id = "+ids[i];

                String[][] metaRows = db.query(queryinner);


                for(int j=0; j<metaRows.length; j++){

                    anItem.put(
                        AiSTr.denullifyString(metaRows[j][0]),
                        AiSTr.denullifyString(metaRows[j][1]));
                }

                // Put after the meta pairs, so the decoded content replaces any meta key also
                // named "content".
                anItem.put("content", contents[i]);

                allItems.add(anItem);

            }

        }


        // The list is empty when the inbox section has no rows.
        return allItems;

    }

}
