package com.j256.ormlite.sqlcipher.android.apptools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.sqlcipher.android.AndroidConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import java.io.InputStream;
import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Stand-in for the open helper of ORMLite's SQLCipher flavour (ormlite-sqlcipher's
 * OrmLiteSqliteOpenHelper), with only the members the app calls. SQLCipher's native library does
 * not load on a JVM, so this opens the file with Android's own SQLite (which Robolectric runs):
 * the password is accepted but the file is NOT encrypted. The config stream is ignored.
 */
public abstract class OrmLiteSqliteOpenHelper extends android.database.sqlite.SQLiteOpenHelper {

    private final AndroidConnectionSource connectionSource = new AndroidConnectionSource(this);

    public OrmLiteSqliteOpenHelper(Context context, String databaseName, CursorFactory factory,
                                   int databaseVersion, InputStream configStream, String password) {
        super(context, databaseName, factory, databaseVersion);
    }

    /**
     * The tables are made here.
     */
    public abstract void onCreate(SQLiteDatabase database, ConnectionSource source);

    public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource source, int oldVersion, int newVersion);

    @Override
    public final void onCreate(android.database.sqlite.SQLiteDatabase database) {
        onCreate(new SQLiteDatabase(database), connectionSource);
    }

    @Override
    public final void onUpgrade(android.database.sqlite.SQLiteDatabase database, int oldVersion, int newVersion) {
        onUpgrade(new SQLiteDatabase(database), connectionSource, oldVersion, newVersion);
    }

    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        return DaoManager.createDao(connectionSource, clazz);
    }

    /**
     * Opens the database; the password is not used (see above).
     */
    public SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(getWritableDatabase());
    }

    @Override
    public void close() {
        super.close();
        connectionSource.close();
    }
}
