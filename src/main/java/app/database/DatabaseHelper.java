/*
 * Opens an encrypted SQLCipher database for a session through OrmLite. On first creation it builds
 * the Text, Content, Catalog, Attachment and AttachedFile tables; on a version change it only
 * logs. onCreate and onUpgrade follow the same pattern: if the connection source has no special
 * connection, they wrap the given database in one and register it for the call, then clear it in a
 * finally block. The table DDL is generated from the entity classes through this helper's own
 * connection source and executed on the database passed in.
 */
package app.database;

import android.util.Log;

import app.Session;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseFieldConfig;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;

import com.j256.ormlite.sqlcipher.android.AndroidConnectionSource;
import com.j256.ormlite.sqlcipher.android.AndroidDatabaseConnection;
import com.j256.ormlite.sqlcipher.android.apptools.OrmLiteSqliteOpenHelper;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {


    /**
     * Connection source over this helper, used by createTables to generate CREATE TABLE statements
     * for the entity classes.
     */
    protected AndroidConnectionSource connectionSource = new AndroidConnectionSource(this);

    /**
     * Schema version is fixed at 1, with no cursor factory and no config stream; encryptKey goes
     * to the superclass with the session's database name.
     */
    public DatabaseHelper(Session session, String encryptKey) {
        super(session.getContext(), session.getDatabaseManager().getDatabaseName(), null, 1,
                (InputStream) null,
                encryptKey);
    }

    /**
     * D is inferred from the caller's assignment, so a wrong target type fails with
     * ClassCastException there.
     */
    public <D extends Dao<T, ?>, T> D findDao(Class<T> type) throws SQLException {
        return getDao(type);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource source) {
        // Register a special connection for this call unless one is already set
        boolean clearSpecial = false;
        DatabaseConnection specialConnection = source.getSpecialConnection();
        // A connection already registered by a caller is reused and left in place, since this call
        // does not own it.
        if (specialConnection == null) {
            specialConnection = new AndroidDatabaseConnection(database, true);
            try {
                source.saveSpecialConnection(specialConnection);
                // Set only after the save succeeds, so the finally block never clears a connection
                // that was never registered.
                clearSpecial = true;
            } catch (SQLException e) {
                // onCreate cannot throw SQLException, so the failure is wrapped in an unchecked
                // exception.
                throw new IllegalStateException("Could not save special connection", e);
            }
        }
        try {
            this.createTables(database);
        } finally {
            // Restores the source to having no special connection, even if table creation throws.
            if (clearSpecial) {
                source.clearSpecialConnection(specialConnection);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource source, int oldVersion, int newVersion) {
        // Register a special connection for this call unless one is already set
        boolean clearSpecial = false;
        DatabaseConnection specialConnection = source.getSpecialConnection();
        if (specialConnection == null) {
            specialConnection = new AndroidDatabaseConnection(database, true);
            try {
                source.saveSpecialConnection(specialConnection);
                clearSpecial = true;
            } catch (SQLException e) {
                throw new IllegalStateException("Could not save special connection", e);
            }
        }
        try {
            // No migration is run here, so existing tables keep their schema across versions.
            this.logUpgrade(database, source, oldVersion, newVersion);
        } finally {
            if (clearSpecial) {
                source.clearSpecialConnection(specialConnection);
            }
        }
    }

    @Override
    public void close() {
        super.close();
    }

    private void createTables(SQLiteDatabase database) {
        try {
            Log.d(DatabaseHelper.class.getName(), "onCreate");
            String query;

            // Only the first statement of each table is executed
            query = TableUtils.getCreateTableStatements(this.connectionSource, Text.class).get(0);
            // Each statement runs directly on the database being created, in this order: Text,
            // Content, Catalog, Attachment, AttachedFile.
            database.execSQL(query);

            query = TableUtils.getCreateTableStatements(this.connectionSource, Content.class).get(0);
            database.execSQL(query);

            query = TableUtils.getCreateTableStatements(this.connectionSource, Catalog.class).get(0);
            database.execSQL(query);

            query = TableUtils.getCreateTableStatements(this.connectionSource, Attachment.class).get(0);
            database.execSQL(query);

            query = TableUtils.getCreateTableStatements(this.connectionSource, AttachedFile.class).get(0);
            database.execSQL(query);


            Iterator iterator = new ArrayList<DatabaseFieldConfig>().iterator();

            while (iterator.hasNext()) {
                DatabaseFieldConfig databaseFieldConfig = (DatabaseFieldConfig) iterator.next();
                Log.d("DatabaseLog", databaseFieldConfig.toString());
            }
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            // Rethrown unchecked so a failed creation propagates out of onCreate instead of
            // leaving a partly built schema unnoticed.
            throw new RuntimeException(e);
        }
    }


    private void logUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // For example, oldVersion 1 and newVersion 2 log "Upgrade from:1 - 2".
        Log.d("DatabaseLog", "Upgrade from:" + oldVersion + " - " + newVersion);
    }
}
