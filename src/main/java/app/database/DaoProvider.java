/*
 * Gives each model class its ORMLite DAO through a static method, delegating to the database
 * manager of the current Session.
 */
package app.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import app.Session;

public class DaoProvider {

    private static Context appContext;

    public DaoProvider(Context context) {
        appContext = context;
    }

    public static <D extends Dao<T, ?>, T> D getDao(Class<T> modelClazz) throws SQLException {
        return Session.getInstance().getDatabaseManager().getDao(modelClazz);
    }

}
