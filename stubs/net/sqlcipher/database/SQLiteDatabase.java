package net.sqlcipher.database;

import android.content.Context;

/**
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase, with only the members the app
 * calls. SQLCipher's native library does not load on a JVM, so this hands on to Android's own
 * SQLite (which Robolectric runs): the password is accepted but the file is NOT encrypted.
 */
public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase database;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * SQLCipher loads its native libraries here; Android's SQLite needs none.
     */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    /**
     * The Android database this one hands on to.
     */
    public android.database.sqlite.SQLiteDatabase getDatabase() {
        return database;
    }
}
