/*
 * Manages the per-account encrypted SQLite database and the app's storage folders. The constructor
 * creates the fragments, shared and thumbnails folders and loads the SQLCipher native libraries.
 * open(key) then closes any current helper and creates one for the given key. getDao works only
 * after open has run, because the helper field stays null until then.
 */
package app.database;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

import app.Session;

public class DatabaseManager {
    private DatabaseHelper database;
    private Session app;

    public DatabaseManager(Session session) {
        this.app = session;

        // Create all directories in internal storage
        createDirectory("fragments");
        createDirectory("shared");
        createDirectory("thumbnails");

        // Before any database operation is performed, SQLite must load
        // its natives
        SQLiteDatabase.loadLibs(session.getContext());
    }

    public <D extends Dao<T, ?>, T> D getDao(Class<T> modelClazz) throws SQLException {
        return database.findDao(modelClazz);
    }

    /**
     * mkdir creates one level only, which is enough because it runs inside the app files
     * directory. An existing folder is left as is.
     */
    private void createDirectory(String directory) {
        File folder = new File(getFilesPath() + "/" + directory + "/");
        folder.mkdir();
    }

    private String getFilesPath() {
        return app.getContext().getFilesDir().getAbsolutePath();
    }

    /**
     * With the account folder, the path ends in fragments/<uid>/, and the folder is created on
     * first use.
     */
    public String getFragmentsPath(boolean withAccountFolder) {
        String pathPrepend = "";

        if (withAccountFolder) {
            pathPrepend = getFilesPath() + "/fragments/" + app.getAccount().getUid() + "/";
            File file = new File(pathPrepend);
            if (!file.exists()) {
                file.mkdir();
            }
        } else {
            pathPrepend = getFilesPath() + "/fragments/";
        }

        return pathPrepend;
    }

    public String getCachePath() {
        return this.app.getContext().getCacheDir()
                .getAbsolutePath()
                + "/";
    }

    /**
     * Uses one database file per account, so uid 42 gives 42.db.
     */
    public String getDatabaseName() {
        return app.getAccount().getUid() + ".db";
    }

    public void open(String key) {
        this.close();
        this.database = new DatabaseHelper(this.app, key);
        // Open the encrypted database with the given key
        this.database.getWritableDatabase(key);
    }

    public void close() {
        if (this.database != null) {
            this.database.close();
        }

    }
}
