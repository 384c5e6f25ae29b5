/*
 * Loads, saves, links and deletes one sermon series stored as a section_content row plus key/value
 * rows in section_content_meta, tagged under the "sermons" on-device section. The constructor
 * fills every field from the database through refreshMembers; saveMembers writes the fields back,
 * creating the row first when mId is 0, and then rebuilds the series' links in
 * playlist_to_section. Static helpers list series IDs, find a series by external ID and filter
 * series by preacher and title. saveHashValue and calculateHashValue record an md5 of selected
 * fields in sync_objects so sync code can tell whether a series changed.
 */
package com.selriro.thesharefaithapp.models;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFCustomDownload;
import com.selriro.thesharefaithapp.base.SFUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One series record; mId 0 means not yet stored, and saveMembers then inserts a new row.
 */
public class SFSermonSeriesModel {

    /**
     * Taken from the application in the constructor and fetched again in refreshMembers if still
     * null.
     */
    private AiDb mDb;
    /**
     * Tag used to find the on-device section that holds series rows.
     */
    public String mSfTag;

    public int mId;
    public String mTitle;
    public String mPreacher;
    public String mThumbnail;
    public String mDescription;
    public int mExternalId;
    public String mThumbnailOrigin;
    /**
     * Display title: mTitle, or a localized fallback built in refreshMembers when the title is
     * empty.
     */
    public String mShowSeriesTitle;
    /**
     * Raw included-in value, turned into section external IDs by SFApplication.parseIncludedIn
     * when saving.
     */
    public String mSermonsIncludedIn;

//********************************************************************//
    // CONSTRUCTOR
//********************************************************************//

    public SFSermonSeriesModel( int id ) {

        // Negative IDs become 0, so a bad ID loads as an empty, unsaved series.
        mId = id < 0 ? 0 : id;

        mSfTag = "sermons";
        mDb = SFApplication.getInstance().getDb();

        // Queries the database immediately, so building an instance always costs two queries.
        refreshMembers();

    }

    public SFSermonSeriesModel() {

        this(0);

    }

//********************************************************************//
    // INITIALIZATION
//********************************************************************//

    public void refreshMembers() {

        // Initialize
        mTitle = "";
        mPreacher = "";
        mThumbnail = "";
        mDescription = "";
        mExternalId = 0;
        mThumbnailOrigin = "";
        mShowSeriesTitle = "";
        mSermonsIncludedIn = "";

        if( mDb == null )
            mDb = SFApplication.getInstance().getDb();

        // Get content
        String query = "SELECT " +
                "    COALESCE( content, '' ) as content " +
                "FROM " +
                "   section_content " +
                "WHERE " +
                "  id = " + mId;

        String[][] dt = mDb.query( query );

        // With no matching row the title stays empty; with several rows the last one wins.
        for( int i = 0; i < dt.length; i++ ) {

            mTitle = AiSTr.denullifyString( dt[i][0] );

        }

        // GET METAS
        query = "SELECT " +
                "   meta_key, " +
                "   meta_value " +
                "FROM " +
                "   section_content_meta " +
                "WHERE " +
                "   section_content_id = " + mId;

        dt = mDb.query( query );

        String metaKey;
        String metaValue;

        // Unknown meta keys are ignored; a repeated key keeps the value of its last row.
        for( int i = 0; i < dt.length; i++ ) {
            metaKey = AiSTr.denullifyString( dt[i][0] );
            metaValue = AiSTr.denullifyString( dt[i][1] );

            if( metaKey.equals( "thumbnail" ) ) {

                if( metaValue.length() > 0 ) {

                    mThumbnail = metaValue;

                }
                else
                    mThumbnail = "";

            }
            else if( metaKey.equals( "preacher" ) ) {
                mPreacher = metaValue;
            }
            else if( metaKey.equals( "description" ) ) {
                mDescription = metaValue;
            }
            else if( metaKey.equals( "externalid" ) ) {
                // Meta values are strings, so the external ID is parsed here with denullifyInt.
                mExternalId = AiSTr.denullifyInt( metaValue );
            }
            else if( metaKey.equals( "thumbnailorigin" ) ) {

                mThumbnailOrigin = metaValue;

            }
            else if( metaKey.equals( "includedIn" ) ) {

                mSermonsIncludedIn = metaValue;

            }

        }

        // Set show page series title
        mShowSeriesTitle = mTitle;

        // Example: title "" and preacher P gives the all_sermons_by string, a space, then P; with
        // no preacher either it gives the all_sermons string.
        if( mShowSeriesTitle.length() < 1 ) {

            if( mPreacher.length() > 0 )
                mShowSeriesTitle = SFApplication.getInstance().getString( R.string.all_sermons_by ) + " " + mPreacher;
            else
                mShowSeriesTitle = SFApplication.getInstance().getString( R.string.all_sermons );

        }

    }

    /**
     * Builds one fully loaded model per ID from getAllIds, in the same order, so each element runs
     * its own two queries.
     */
    public static SFSermonSeriesModel[] getAll() {

        Integer[] sermonIds = getAllIds();

        SFSermonSeriesModel returnValues[] = new SFSermonSeriesModel[sermonIds.length];
        SFSermonSeriesModel tempSeries;

        for( int i = 0; i < sermonIds.length; i++ ) {

            tempSeries = new SFSermonSeriesModel( sermonIds[i] );
            returnValues[i] = tempSeries;

        }

        return returnValues;

    }

    /**
     * Returns only top-level series (parent_id 0) in the sermons section. saveMembers writes the
     * current timestamp into position_index, so the most recently saved series come first.
     */
    public static Integer[] getAllIds() {

        // Get instance of datatable
        AiDb details = SFApplication.getInstance().getDb();

        // prepare query
        String query = "SELECT " +
                "    id " +
                "FROM " +
                "   section_content " +
                "WHERE " +
                "  ondevice_section_id = " +
                "			(SELECT id FROM ondevice_sections WHERE sf_tag = '" + new SFSermonSeriesModel().mSfTag + "') AND " +
                "			parent_id = 0 ORDER BY" +
                "			position_index DESC";

        // Execute query
        String[][] responseTable = details.query( query );

        // Parse
        Integer[] responseValues = new Integer[responseTable.length];

        for( int i = 0; i < responseTable.length; i++ ) {

            // Each cell is parsed with denullifyInt.
            responseValues[i] = AiSTr.denullifyInt( responseTable[i][0] );

        }

        // Return
        return responseValues;

    }

    /**
     * Finds sermons linked to this series through sermon_to_playlist, ordered by position_index
     * descending, and drops the ones whose mIsVisible is false.
     */
    public SFSermonModel[] sermonsForSeries() {

        // Prepare query
        String query = " SELECT " +
                "    id " +
                " FROM " +
                "   section_content " +
                " WHERE " +
                "  id IN " +
                "	(SELECT sermon_section_content_id FROM sermon_to_playlist WHERE playlist_section_content_id = " + mId + ")" +
                " ORDER BY" +
                "	position_index DESC ";

        // Execute query
        String[][] responseTable = mDb.query( query );

        // Sized for every linked row and trimmed at the end; example: 5 linked sermons with 3
        // visible returns an array of 3.
        SFSermonModel[] sermons = new SFSermonModel[responseTable.length];
        SFSermonModel curSermon;

        int addIndex = 0;
        for( int i = 0; i < responseTable.length; i++ ) {

            curSermon = new SFSermonModel( AiSTr.denullifyInt( responseTable[i][0] ) );

            if( curSermon.mIsVisible ) {

                sermons[addIndex] = curSermon;
                addIndex++;

            }

        }

        // Done
        return Arrays.copyOfRange( sermons, 0, addIndex );

    }

    /**
     * Return SFSermonSeries object from external ID
     *
     * @param externalId external ID of the series
     * @return the matching series, or an empty series if none matches
     */
    public static SFSermonSeriesModel objectFromExternalId( int externalId ) {

        // Default result when nothing matches: an instance loaded from ID 0.
        SFSermonSeriesModel targetSeries = new SFSermonSeriesModel( 0 );

        AiDb db = SFApplication.getInstance().getDb();
        String query = "SELECT " +
                "    section_content.id AS id " +
                "FROM " +
                "   section_content," +
                "   section_content_meta " +
                "WHERE " +
                "   section_content.ondevice_section_id = " +
                "				(SELECT id FROM ondevice_sections WHERE sf_tag = '" + targetSeries.mSfTag + "') AND " +
                "			section_content.parent_id = 0 AND " +
                "			section_content_meta.section_content_id = section_content.id AND " +
                "			section_content_meta.meta_key = 'externalid' AND " +
                "			section_content_meta.meta_value = " + externalId;
        // Only top-level series in the sermons section whose externalid meta equals the given
        // number are matched.
        String[][] responseTable = db.query( query );

        int id = 0;
        // If several rows match, the series from the last row is returned.
        for( int i = 0; i < responseTable.length; i++ ) {

            id = AiSTr.denullifyInt( responseTable[i][0] );

            targetSeries = new SFSermonSeriesModel( id );

        }

        return targetSeries;

    }

//********************************************************************//
    // MODIFY & PERSIST
//********************************************************************//

    public void saveMembers( boolean persistFileToDb ) {

        // Is new?
        boolean isNew;

        // Add record if new
        if( mId == 0 ) {

            isNew = true;
            // insertBlank supplies the new row ID, which every later query in this method uses.
            mId = mDb.insertBlank( "section_content", "id" );

        }
        else
            isNew = false;

        // Update content
        String query = "UPDATE " +
                "	section_content " +
                " SET " +
                "	content = '" + AiSTr.dbEscape( mTitle ) + "', " +
                "	position_index = " + SFUtil.currentTimestamp() + ", " +
                "			ondevice_section_id = " +
                "				( SELECT id FROM ondevice_sections WHERE sf_tag = 'sermons' ) " +
                " WHERE" +
                "	id = " + mId;

        mDb.noReturnQuery( query );

        // Meta keys written by this method; mDescription is not among them.
        String gMetas[] = {
                "preacher",
                "thumbnail",
                "thumbnailorigin",
                "externalid",
                "includedIn"
        };

        // Insert meta records if new
        if( isNew ) {

            for( int i = 0; i < gMetas.length; i++ ) {

                query = "INSERT INTO " +
                        "	section_content_meta " +
                        "				( section_content_id, meta_key, meta_value ) VALUES" +
                        "			( " + mId + ", '" + gMetas[i] + "', '' )";

                mDb.noReturnQuery( query );

            }

            // update timestamp
            query = "UPDATE " +
                    "			section_content " +
                    " SET " +
                    "	position_index = " + SFUtil.currentTimestamp() +
                    " WHERE" +
                    "	id = " + mId;

            mDb.noReturnQuery( query );

        }

        // loop metas and save
        HashMap<String, String> obj = new HashMap<String, String>();
        obj.put( gMetas[0], mPreacher );
        obj.put( gMetas[1], mThumbnail );
        obj.put( gMetas[2], mThumbnailOrigin );
        obj.put( gMetas[3], String.valueOf( mExternalId ) );
        obj.put( gMetas[4], mSermonsIncludedIn );
        String key;
        String value;
        for( Map.Entry<String, String> entry : obj.entrySet() ) {

            key = entry.getKey();
            value = entry.getValue();

            query = "UPDATE " +
                    "		section_content_meta" +
                    " SET " +
                    "		meta_value = '" + AiSTr.dbEscape( value ) + "'" +
                    " WHERE " +
                    "		section_content_id = " + mId + " AND " +
                    "			meta_key = '" + key + "' ";

            mDb.noReturnQuery( query );

        }

        // Download thumbnail and store the result
        if( persistFileToDb ) {

            // Instantiate class
            SFCustomDownload downloader = new SFCustomDownload();

            // Variable to store the download result
            String fileContent = "";

            // Download file
            try {

                // On any download failure the thumbnail saved above is written again below.
                fileContent = downloader.downloadFile( mThumbnailOrigin );

            } catch( Exception e ) {

                fileContent = mThumbnail;

            }

            // Update DB
            query = "UPDATE " +
    				"		section_content_meta" +
    				" SET " +
    				"		meta_value = '" + AiSTr.dbEscape( fileContent ) + "'" +
    				" WHERE " +
    				"		section_content_id = " + mId + " AND " +
    				"			meta_key = 'thumbnail' ";

    		mDb.noReturnQuery( query );

        }

    	/* CONNECT TO SECTIONS */
    	
    	// Disconnect existing, we'll reconnect the selected afterwards
    	query = " DELETE FROM playlist_to_section " + 
    			" WHERE playlist_section_content_id = " + mId;
    	
    	mDb.noReturnQuery( query );

    	// Create connections
    	Integer[] parsedIncludedIn = SFApplication.getInstance().parseIncludedIn( mSermonsIncludedIn );
    	 	
    	 for( int i = 0; i < parsedIncludedIn.length; i++ ) {
    		 
    		 query = " INSERT INTO playlist_to_section " +
    				 " ( playlist_section_content_id, ondevice_section_id ) " +
    				 " VALUES " +
    				 " ( " + mId + ", " +
    				 "	(SELECT id FROM ondevice_sections WHERE external_id = " + parsedIncludedIn[i] + "))";
    		 
    		 mDb.noReturnQuery( query );
    		 
    	 }

    }

    /**
     * Gets the IDs of series matching a preacher and a series title.
     * Series without preacher and title always match.
     *
     * @param preacher preacher name to match
     * @param series series title to match
     * @return IDs of matching series
     */
    public static Integer[] seriesIdsFromPreacherAndSeries( String preacher, String series ) {

        /* GET SERIES IDS THAT BELONG TO SERMON */
        SFSermonSeriesModel[] potentialSeries = SFSermonSeriesModel.getAll();

        // Sized for the worst case and copied to an exact-size array at the end.
        Integer[] relevantSeriesIds = new Integer[potentialSeries.length];

        SFSermonSeriesModel tempSeries;

        int addIndex = 0;
        boolean seriesPreacherMatch;
        boolean seriesTitleMatch;

        for( int i = 0; i < potentialSeries.length; i++ ) {

            tempSeries = potentialSeries[i];

            // Kick down nil series
            if( tempSeries.mPreacher.length() < 1 && tempSeries.mTitle.length() < 1 ) {

                relevantSeriesIds[addIndex] = tempSeries.mId;
                addIndex++;
                continue;

            }

            // Check for matches
            seriesPreacherMatch = tempSeries.mPreacher.toLowerCase().equals( preacher.toLowerCase() );
            seriesTitleMatch = tempSeries.mTitle.toLowerCase().equals( series.toLowerCase() );

            // See if match exists
            if( tempSeries.mPreacher.length() > 0 && tempSeries.mTitle.length() > 0 ) {

                if( seriesPreacherMatch && seriesTitleMatch ) {

                    relevantSeriesIds[addIndex] = tempSeries.mId;
                    addIndex++;

                }

            }
            else if( tempSeries.mPreacher.length() > 0 && seriesPreacherMatch ) {

                relevantSeriesIds[addIndex] = tempSeries.mId;
                addIndex++;

            }
            else if( tempSeries.mTitle.length() > 0 && seriesTitleMatch ) {

                relevantSeriesIds[addIndex] = tempSeries.mId;
                addIndex++;

            }

        }

        Integer[] returnValues = new Integer[addIndex];

        for( int i = 0; i < addIndex; i++ ) {

            returnValues[i] = relevantSeriesIds[i];

        }

        return returnValues;

    }

    /**
     * Removes the thumbnail file and every database row for this series; mId and the fields are
     * not reset.
     */
    public void remove() {

        // Delete assets
        SFConfig config = new SFConfig();

        // Delete assets
        if (mThumbnail.length() > 0) {

            String thumbnailPath = config.mCustomAssetPath + mThumbnail;

            File file = new File(thumbnailPath);
            // The boolean result of delete is not checked, so a missing file does not stop the
            // database deletes.
            file.delete();
        }

        // Delete connections
        String query = "DELETE FROM " +
                "	sermon_to_playlist " +
                " WHERE " +
                "	playlist_section_content_id = " + mId;

        mDb.noReturnQuery(query);

        // Delete metas
        query = "DELETE FROM " +
                "	section_content_meta" +
                " WHERE " +
                "			section_content_id = " + mId;

        mDb.noReturnQuery(query);

        // Delete series
        query = "DELETE FROM " +
                "	section_content" +
                " WHERE " +
                "			id = " + mId;

        mDb.noReturnQuery(query);

        // Delete series-section connections
        query = " DELETE FROM playlist_to_section " +
                " WHERE playlist_section_content_id = " + mId;

        mDb.noReturnQuery(query);

    }

//********************************************************************//
    // LOCAL SYNCHRONIZATION
//********************************************************************//

    public void saveHashValue() {

        // Get instance of appdata object
        SFAppData appData = new SFAppData();

        // Get hash value
        String hashValue = calculateHashValue();

        // Delete existing hashes
        String query = "DELETE FROM " +
                "	sync_objects " +
                " WHERE " +
                "	sync_object_id = " + mExternalId + " AND " +
                "           object_type = 'playlist'";

        mDb.noReturnQuery( query );

        // Add hash record
        query = "INSERT INTO " +
                "	sync_objects " +
                "			( sync_object_id, hash_value, object_type ) VALUES " +
                "		( " + mExternalId + ", '" + hashValue + "', 'playlist' )";

        mDb.noReturnQuery( query );

//////////////////////
        // Hash image //
        ////////////////////

        appData.hashImage( mExternalId );

    }

    /**
     * Only the title, preacher, thumbnail origin and included-in value feed the hash, so changing
     * the description, thumbnail or external ID leaves it unchanged.
     */
    public String calculateHashValue() {

        // Compile value
        String compiledString = mTitle +
                mPreacher +
                mThumbnailOrigin +
                mSermonsIncludedIn;

        // Return
        return SFUtil.md5( compiledString );

    }

}
