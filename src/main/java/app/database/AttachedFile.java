/*
 * Stores one row per file in the account's fragments directory and links it through the
 * file_content_id column to its Attachment. save inserts or updates depending on whether the row
 * already has an ID. delete removes the file on disk before the row.
 */
package app.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;

import org.json.JSONObject;

import app.Session;

/**
 * A file inside the fragments directory that belongs to an attachment.
 */
public class AttachedFile extends BaseModel {

    public AttachedFile() {

    }

    public AttachedFile(String name, Attachment file) {
        this.name = name;
        this.attachment = file;
    }

    @DatabaseField(columnName = "name")
    private String name; // Name of the file inside the fragments directory
    @DatabaseField(columnName = "file_content_id", foreign = true)
    private Attachment attachment;

    /**
     * Does nothing, not even BaseModel's core fields, so an instance passed JSON keeps its
     * defaults.
     */
    @Override
    public void fromJson(JSONObject json) { }

    public String getName() {
        return this.name;
    }

    /**
     * A localId of 0 means the row was never inserted, so create runs and the generated ID is
     * assigned. Otherwise the existing row is updated.
     */
    public void save() {
        try {
            // Was ID initialized?
            if (this.localId == 0) {

                AttachedFile.getDao().create(this);
            } else {
                AttachedFile.getDao().update(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static Dao<AttachedFile, Integer> getDao() {
        Dao dao = null;

        try {
            dao = DaoProvider.getDao(AttachedFile.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return dao;
    }

    /**
     * The file is looked up in the account folder, which getFragmentsPath(true) creates if it is
     * absent.
     */
    public void delete(boolean sync) {
        try {
            (new File(Session.getInstance().getDatabaseManager().getFragmentsPath(true), this.name)).delete();
            AttachedFile.getDao().delete(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
