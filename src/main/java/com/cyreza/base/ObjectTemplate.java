/*
 * Maps one row of the ObjectTemplate table, found by id, onto the fields of this object and writes
 * it back, using SQL strings sent through the app's shared database object. The constructor loads
 * the row at once. add() creates a blank row and then fills it, and save() writes only the two
 * data columns. remove() either deletes the row or marks it inactive. checkMemberVars() is meant
 * to run before a save to validate the fields. The static methods list rows by id, optionally
 * hiding inactive ones, and look up an id by its text value.
 */
package com.cyreza.base;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFApplication;

import java.util.HashMap;

//BASIC	OBJECT TEMPLATE. The basic Android	object.

public class ObjectTemplate implements AiOT {
	// Instance variables.
	public int mId;
    public String mStringData;
    public int mIntData;
	public int mActive;
	public AiDb mDb;
	
	
	//ACCESS

	public ObjectTemplate(int pId) {

		// Check for invalid pId.
    	if (pId < 0) {
    		// Negative ids are clamped to 0, and the load then runs a query for id 0.
    		pId = 0;
    	}
    	mDb = SFApplication.getInstance().getDb();
		mId = pId;
        assignMemberVars();
	}
	

	/**
	 * Returns "ok" when every check passes. Otherwise it returns the decimal values of the failing
	 * resource ids joined with no separator, so two failures give two ints run together and
	 * callers can only reliably test for "ok". With pNew false, the duplicate checks also receive
	 * the column "id" and mId.
	 */
	public String checkMemberVars(boolean pNew) {
		String result = "";
		AiICs checker = new AiICs();
		
		// Errors are reported as concatenated string resource ids.
		if (!checker.checkBlank(mStringData)) {
			result = result + R.string.error_stringDataBlank;
		}
		if (!checker.checkBlank(Integer.toString(mIntData))) {
			result = result + R.string.error_intDataBlank;
		}
		
		if (pNew) {
			if (!checker.checkDuplicates(mStringData, "ObjectTemplate", "string_data")) {
				result = result + R.string.error_stringDataDuplicate;
			}
			if (!checker.checkDuplicates(mIntData, "ObjectTemplate", "int_data")) {
				result = result + R.string.error_intDataDuplicate;
			}
		} else {
			if (!checker.checkDuplicates(mStringData, "ObjectTemplate", "string_data", "id", mId)) {
				result = result + R.string.error_stringDataDuplicate;
			}
			if (!checker.checkDuplicates(mIntData, "ObjectTemplate", "int_data", "id", mId)) {
				result = result + R.string.error_intDataDuplicate;
			}
		}
		
		if (result.length() < 1) {
			result = "ok";
		}
		return result;
	}
	
	/**
	 * Reads the keys "stringData" and "intData" and always returns true; mId and mActive are left
	 * unchanged.
	 */
	public boolean populateMemberVars(HashMap<String, String> pData) {
		boolean allOk = true;
        mStringData = AiSTr.denullifyString(pData.get("stringData"));
        mIntData = AiSTr.stringToInt(pData.get("intData"));
		return allOk;
	}

	public void assignMemberVars() {
        // Defaults are set first so that when no row matches, the object holds "", 0 and 0. If
        // several rows come back, the last one wins.
        mStringData = "";
        mIntData = 0;
		mActive = 0;
    	String sql = "";
		sql = sql	+ "SELECT string_data, int_data, active "
		            + "FROM ObjectTemplate "
		            + "WHERE id = " + mId;
        String[][] rawValues = mDb.query(sql);
    	// Parse the values return (really only for use as a check).
    	for (int i = 0; i<rawValues.length; i++) {
            mStringData = AiSTr.denullifyString(rawValues[i][0]);
            mIntData = AiSTr.stringToInt(rawValues[i][1]);
            mActive = AiSTr.stringToInt(rawValues[i][2]);
        }
	}

	
	
	//ACTION
	
	public int add() {
		// insertBlank's result becomes mId even when it is 0, which is treated as failure, and in
		// that case nothing further is written.
		int newId = mDb.insertBlank("ObjectTemplate", "id");
		mId = newId;
		if (newId != 0) {
			// The active flag is set here because save() never writes the active column.
			setActive(1);
			save();
		}
		return newId;
	}
	
	
	public int save() {
		// Returns mId whether or not the UPDATE matched a row.
		int result = mId;
		String sql = "";
		sql =	sql + "UPDATE"
				+ " 		ObjectTemplate "
				+ "SET "
				+ " 		string_data = '" + AiSTr.dbEscape(mStringData) + "',"
				+ " 		int_data =  " + mIntData + ""
				+ " WHERE id = " + mId;
		mDb.noReturnQuery(sql); 
		return result;
	}
	
	
	/**
	 * Always returns true. The non-permanent path keeps the row, and getAllIds(…, false) then
	 * hides it.
	 */
	public boolean remove(boolean pPermanent) {
		boolean result = true;
		if (pPermanent) {
			// Actually delete the entry from the database.
			String sql = "";
			sql =	sql + "DELETE FROM ObjectTemplate WHERE id = " + mId;
			mDb.noReturnQuery(sql); 
		} else {
			setActive(0);
		}
		return result;
	}
	
	
	public boolean setActive(int pState) {
		// Set up the result container object.
		boolean result = false;
		
		// Only 0 and 1 are accepted; any other value returns false without running a query.
		if (pState == 0 || pState == 1) {
	    	// Prepare the update query.
			String sql =	"UPDATE ObjectTemplate " + 
	    					"SET " + 
	    					"active = " + pState +
	    					" WHERE id = " + mId;
	    	// Update the object's active state.
			mDb.noReturnQuery(sql);
			result = true;
		}
		return result;
	}
	
	
	public static ObjectTemplate[] getAll(String pSortOrder, boolean pShowInactive) {
		Integer[] intAll;
		intAll = ObjectTemplate.getAllIds(pSortOrder, pShowInactive);
		ObjectTemplate[] result = new ObjectTemplate[intAll.length];
		for (int i = 0; i<intAll.length; i++) {
			// Each id builds a new object, which runs its own SELECT, so n rows cost n + 1
			// queries.
			result[i] = new ObjectTemplate(intAll[i]);
		}
		return result;
	}
	
	
	public static Integer[] getAllIds(String pSortOrder, boolean pShowInactive) {
		String sql;
		sql = "";
		if (!pShowInactive) {
			sql = sql + "SELECT id FROM ObjectTemplate " +
						"WHERE active = 1 ";
		} else {
			sql = sql + "SELECT id FROM ObjectTemplate ";
		}
		// pSortOrder is inserted verbatim after ORDER BY, so it must be a valid column expression
		// such as "id" or "string_data DESC".
		sql = sql + "ORDER BY " + pSortOrder;
		AiDb mDb = SFApplication.getInstance().getDb();
        String[][] rawValues = mDb.query(sql);
    	Integer[] result = new Integer[rawValues.length];
    	for (int i = 0; i<rawValues.length; i++) {
    		result[i] = AiSTr.stringToInt(rawValues[i][0]);
    	}
        return result;
	}
	
	
	//Return an id based on its string_data value.
	public static int idFromTitle(String pTitle) {
		// Matching is case-insensitive because both sides are lowercased. The result is 0 when no
		// row matches and the first row's id when several match.
		String sql = "SELECT id FROM ObjectTemplate WHERE LOWER( string_data ) = '" + AiSTr.dbEscape(pTitle.toLowerCase()) + "'";
		int result = 0;
		AiDb mDb = SFApplication.getInstance().getDb();
		String[][] dbResponse = mDb.query(sql);
		if (dbResponse.length > 0) {
			result = Integer.valueOf(dbResponse[0][0]).intValue();
		}
		return result;
	}

}
