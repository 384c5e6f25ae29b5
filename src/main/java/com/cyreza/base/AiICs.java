package com.cyreza.base;

import com.selriro.thesharefaithapp.base.SFApplication;

/** Input checks: each returns true when the value passes. */
public class AiICs {

	/** A value passes when it holds more than white space. */
	public boolean checkBlank(String pValue) {
		return pValue != null && pValue.trim().length() > 0;
	}

	/** Passes when no row of pTable holds pValue in pColumn. */
	public boolean checkDuplicates(String pValue, String pTable, String pColumn) {
		return count("SELECT COUNT(*) FROM " + pTable + " WHERE " + pColumn + " = ?", pValue) == 0;
	}

	/** Passes when no row other than the one whose pIdColumn is pId holds pValue in pColumn. */
	public boolean checkDuplicates(String pValue, String pTable, String pColumn, String pIdColumn, int pId) {
		return count("SELECT COUNT(*) FROM " + pTable + " WHERE " + pColumn + " = ? AND " + pIdColumn + " <> ?",
				pValue, Integer.toString(pId)) == 0;
	}

	public boolean checkDuplicates(int pValue, String pTable, String pColumn) {
		return checkDuplicates(Integer.toString(pValue), pTable, pColumn);
	}

	public boolean checkDuplicates(int pValue, String pTable, String pColumn, String pIdColumn, int pId) {
		return checkDuplicates(Integer.toString(pValue), pTable, pColumn, pIdColumn, pId);
	}

	private int count(String pSql, String... pArgs) {
		String[][] result = SFApplication.getInstance().getDb().query(pSql, pArgs);
		return AiSTr.stringToInt(result[0][0]);
	}
}
