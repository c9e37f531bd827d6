// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (the native library does not
// load on a JVM). It hands every call on to Android's android.database.sqlite.SQLiteDatabase and keeps
// SQLCipher's key rule: a file created with key K opens only with K, any other key throws SQLiteException.
// The key is kept in the table sqlcipher_key inside the file, written by the open that creates the file.
// Statement errors surface as net.sqlcipher.database.SQLiteException, as with SQLCipher.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import java.io.File;

public class SQLiteDatabase {

	private final android.database.sqlite.SQLiteDatabase db;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	// SQLCipher loads its native libraries here; Android's SQLite needs nothing.
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openOrCreateDatabase(File file, String password,
			android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
		android.database.sqlite.SQLiteDatabase db;
		try {
			db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory);
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS sqlcipher_key(k TEXT)");
			Cursor c = db.rawQuery("select k from sqlcipher_key", null);
			try {
				if (!c.moveToFirst()) {
					db.execSQL("insert into sqlcipher_key values (?)", new Object[]{password});
				} else if (!c.getString(0).equals(password)) {
					throw new SQLiteException("file is not a database");
				}
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			db.close();
			throw new SQLiteException(e.getMessage(), e);
		} catch (SQLiteException e) {
			db.close();
			throw e;
		}
		return new SQLiteDatabase(db);
	}

	public void execSQL(String sql) {
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		try {
			return db.rawQuery(sql, selectionArgs);
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	public void close() {
		db.close();
	}
}
