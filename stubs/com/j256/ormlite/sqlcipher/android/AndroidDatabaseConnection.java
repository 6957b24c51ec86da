package com.j256.ormlite.sqlcipher.android;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Stand-in for the database connection of ORMLite's SQLCipher flavour (ormlite-sqlcipher). Hands
 * on to ORMLite's own AndroidDatabaseConnection over the Android database the stand-in
 * SQLiteDatabase wraps, so nothing is encrypted.
 */
public class AndroidDatabaseConnection extends com.j256.ormlite.android.AndroidDatabaseConnection {

    public AndroidDatabaseConnection(SQLiteDatabase database, boolean readWrite) {
        super(database.getDatabase(), readWrite);
    }
}
