package com.cyreza.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Thin wrapper over one SQLite database. Rows come back as String[][] (row, column), with SQL NULL
 * kept as null. The app's own database is created on first open from assets/schema.sql.
 */
public class AiDb {

	public static final String APP_DB_NAME = "sfapp.sqlite";
	public static final String SCHEMA_ASSET = "schema.sql";

	private SQLiteDatabase mDb;

	/** Opens (and on first open creates) the app's own database. */
	public AiDb(Context pContext) {
		mDb = pContext.openOrCreateDatabase(APP_DB_NAME, Context.MODE_PRIVATE, null);
		if (mDb.getVersion() == 0) {
			createSchema(pContext);
		}
	}

	/** Opens an existing database file at filesDir + pPath + pName. */
	public AiDb(Context pContext, String pPath, String pName) {
		File file = new File(pContext.getFilesDir() + pPath + pName);
		mDb = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	private void createSchema(Context pContext) {
		String schema;
		try (InputStream in = pContext.getAssets().open(SCHEMA_ASSET)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			schema = out.toString("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException("The database schema could not be read", e);
		}
		mDb.beginTransaction();
		try {
			for (String statement : schema.split(";")) {
				if (statement.trim().length() > 0) {
					mDb.execSQL(statement);
				}
			}
			mDb.setVersion(1);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	public String[][] query(String pSql) {
		return query(pSql, new String[0]);
	}

	/** Parameterised form: each ? in pSql takes the next of pArgs. */
	public String[][] query(String pSql, String... pArgs) {
		Cursor cursor = mDb.rawQuery(pSql, pArgs);
		try {
			String[][] result = new String[cursor.getCount()][cursor.getColumnCount()];
			int row = 0;
			while (cursor.moveToNext()) {
				for (int column = 0; column < cursor.getColumnCount(); column++) {
					result[row][column] = cursor.isNull(column) ? null : cursor.getString(column);
				}
				row++;
			}
			return result;
		} finally {
			cursor.close();
		}
	}

	public void noReturnQuery(String pSql) {
		mDb.execSQL(pSql);
	}

	/** Parameterised form: each ? in pSql takes the next of pArgs. */
	public void noReturnQuery(String pSql, Object... pArgs) {
		mDb.execSQL(pSql, pArgs);
	}

	/** Inserts a row with every column at its default and returns its id, or 0 on failure. */
	public int insertBlank(String pTable, String pIdColumn) {
		try {
			mDb.execSQL("INSERT INTO " + pTable + " (" + pIdColumn + ") VALUES (NULL)");
			String[][] id = query("SELECT last_insert_rowid()");
			return AiSTr.stringToInt(id[0][0]);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Attaches the database file pFile as attachedDb, runs pQueries in one transaction and
	 * detaches it again.
	 */
	public void queriesFromAttached(String[] pQueries, String pFile) {
		mDb.execSQL("ATTACH DATABASE ? AS attachedDb", new Object[] { pFile });
		try {
			mDb.beginTransaction();
			try {
				for (String sql : pQueries) {
					mDb.execSQL(sql);
				}
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
		} finally {
			mDb.execSQL("DETACH DATABASE attachedDb");
		}
	}

	public void close() {
		mDb.close();
	}

	/** SQLite keeps booleans as integers: 1 is true, anything else false. */
	public static boolean fixBoolean(int pValue) {
		return pValue == 1;
	}
}
