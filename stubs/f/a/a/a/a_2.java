package f.a.a.a;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import f.a.a.b_2;

import java.io.InputStream;
import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Stand-in for the open helper of ORMLite's SQLCipher flavour (ormlite-sqlcipher's
 * OrmLiteSqliteOpenHelper), with only the members the app calls. SQLCipher's native library does
 * not load on a JVM, so this opens the file with Android's own SQLite (which Robolectric runs):
 * the password is accepted but the file is NOT encrypted. The config stream is ignored.
 */
public abstract class a_2 extends android.database.sqlite.SQLiteOpenHelper {

    private final b_2 connectionSource = new b_2(this);

    public a_2(Context context, String databaseName, CursorFactory factory, int databaseVersion,
               InputStream configStream, String password) {
        super(context, databaseName, factory, databaseVersion);
    }

    /**
     * onCreate: the tables are made here.
     */
    public abstract void a(SQLiteDatabase database, ConnectionSource source);

    /**
     * onUpgrade.
     */
    public abstract void a(SQLiteDatabase database, ConnectionSource source, int oldVersion, int newVersion);

    @Override
    public final void onCreate(android.database.sqlite.SQLiteDatabase database) {
        a(new SQLiteDatabase(database), connectionSource);
    }

    @Override
    public final void onUpgrade(android.database.sqlite.SQLiteDatabase database, int oldVersion, int newVersion) {
        a(new SQLiteDatabase(database), connectionSource, oldVersion, newVersion);
    }

    /**
     * getDao.
     */
    public <D extends Dao<T, ?>, T> D b(Class<T> clazz) throws SQLException {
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
