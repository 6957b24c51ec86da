package com.j256.ormlite.sqlcipher.android;

import com.j256.ormlite.sqlcipher.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * Stand-in for the connection source of ORMLite's SQLCipher flavour (ormlite-sqlcipher). Hands on
 * to ORMLite's own AndroidConnectionSource over Android's SQLite, so nothing is encrypted.
 */
public class AndroidConnectionSource extends com.j256.ormlite.android.AndroidConnectionSource {

    public AndroidConnectionSource(OrmLiteSqliteOpenHelper helper) {
        super(helper);
    }
}
