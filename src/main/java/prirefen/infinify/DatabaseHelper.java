/*
 * Keeps text values by title in one SQLite table whose title and data columns are both text, not
 * null. insertSingle adds a row, updateSingle rewrites the data of every row with that title,
 * querySingle returns the data of one matching row or throws, and getCount counts the matches.
 * Each method opens the database and closes it before returning, so callers never hold a
 * connection. Titles are not unique, so inserting an existing title adds a second row; getCount
 * lets a caller choose between insert and update.
 */
package prirefen.infinify;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "androidDatabase.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_NAME = "window_data";
	
	private static final String TITLE = "title";
	private static final String BODY = "data";

	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		String create = "CREATE TABLE " + TABLE_NAME + " ("
				+ TITLE + " text not null, "
				+ BODY + " text not null"+ " );";
		Log.i("haiyang:createDB=",create);
		database.execSQL(create);
	}
	
	public void insertSingle(String title, String body) {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "insert into " + TABLE_NAME + " (" + TITLE + ", " + BODY + ") values(?, ?);";
		// String.valueOf on a null String reference resolves to valueOf(Object) and yields the
		// text "null", so a null argument is stored as that text and does not break the not-null
		// constraint.
		db.execSQL(sql, new Object[] { String.valueOf(title), String.valueOf(body) });
		db.close();
	}
	
	public void updateSingle(String title, String body) {
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "update " + TABLE_NAME + " " +
				" set " + BODY + " = ? " + 
				"where " + TITLE + " = ?;";
		db.execSQL(sql, new Object[] { String.valueOf(body), String.valueOf(title) });
		db.close();
	}
	
	public String querySingle(String title) throws Exception {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select " + BODY + " from " + TABLE_NAME + " where " + TITLE + " = ?;";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(title) });
		// With several matches the first row the cursor returns is used, and with no ORDER BY that
		// order is not fixed. When there is no match, both the cursor and the database are closed
		// before the plain Exception is thrown.
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			String body = cursor.getString(0);
			cursor.close();
			db.close();
			return body;
		} else {
			cursor.close();
			db.close();
			throw new Exception();
		}
	}
	
	public int getCount(String title) {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select " + BODY + " from " + TABLE_NAME + " where " + TITLE + " = ?;";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(title) });
		int result = cursor.getCount();
		cursor.close();
		db.close();
		return result;
	}

	/**
	 * Left empty, so raising DATABASE_VERSION leaves the existing table and rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}
}
