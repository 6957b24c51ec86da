package app.database;

import com.j256.ormlite.field.DatabaseField;

import org.json.JSONObject;

/**
 * Base class of all database models, holding the core columns they share.
 */
public abstract class BaseModel {

    /**
     * The ID of the model inside the database.
     */
    @DatabaseField(columnName = "id", generatedId = true, allowGeneratedIdInsert = true)
    protected int localId;

    /**
     * Stores the created time of a database entry.
     */
    @DatabaseField(columnName = "core_created")
    protected long createdTime = -1;

    /**
     * Timestamp of the last update of the entity.
     */
    @DatabaseField(columnName = "core_updated")
    protected long updatedTime = -1;

    /**
     * Delete timestamp of the entity, -1 by default.
     */
    @DatabaseField(columnName = "core_deleted")
    protected long deletedTime = -1;

    /**
     * The ID of the entity inside the remote database, null by default.
     */
    @DatabaseField(columnName = "core_remoteID")
    protected String remoteId = null;

    /**
     * Flag marking an entity as updated, false by default.
     */
    @DatabaseField(columnName = "core_wasUpdated")
    protected boolean wasUpdated = false;

    /**
     * Field initializers run before this body, so both checks always see -1 and set the current
     * time. Values loaded from the database or from fromJson replace them afterwards.
     */
    public BaseModel() {
        // If setup is not done yet then set created and updated time to now!
        if (createdTime == -1) {
            createdTime = System.currentTimeMillis();
        }
        if (updatedTime == -1) {
            updatedTime = System.currentTimeMillis();
        }
    }

    /**
     * Keys are read in order. The first missing or mistyped key stops the rest and leaves the
     * later fields unchanged.
     */
    public void fromJson(JSONObject json) {
        try {
            localId = json.getInt("id");
            createdTime = json.getLong("core_created");
            updatedTime = json.getLong("core_updated");
            wasUpdated = json.getBoolean("core_wasUpdated");
            deletedTime = json.getLong("core_deleted");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the database ID of the entity
     *
     * @return database ID
     */
    public int getId() {
        return localId;
    }

    /**
     * Generates a JSON representation of the core properties of an entity.
     * @param type The class type of the entity to generate the JSON
     *             representation for.
     * @return JSON representation of the core properties
     */
    public JSONObject toBaseJson(Class type) {
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("class_name", type.getSimpleName());
            json.put("id", localId);
            json.put("core_created", createdTime);
            json.put("core_wasUpdated", wasUpdated);
            json.put("core_updated", updatedTime);
            json.put("core_deleted", deletedTime);
            json.put("core_remoteID", remoteId);
        } catch (Exception e) {
            json = null;
        }
        return json;
    }
}
