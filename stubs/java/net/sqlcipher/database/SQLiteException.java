// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException (the native library does not
// load on a JVM). Thrown by the stand-in SQLiteDatabase for a wrong key and for failing statements.
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {

	public SQLiteException(String error) {
		super(error);
	}

	public SQLiteException(String error, Throwable cause) {
		super(error, cause);
	}
}
