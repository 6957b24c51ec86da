package f.a.a;

import com.j256.ormlite.android.AndroidDatabaseConnection;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Stand-in for the database connection of ORMLite's SQLCipher flavour (ormlite-sqlcipher). Hands
 * on to ORMLite's own AndroidDatabaseConnection over the Android database the stand-in
 * SQLiteDatabase wraps, so nothing is encrypted.
 */
public class c_2 extends AndroidDatabaseConnection {

    public c_2(SQLiteDatabase database, boolean readWrite) {
        super(database.getDatabase(), readWrite);
    }
}
