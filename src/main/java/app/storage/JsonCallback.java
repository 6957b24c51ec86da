package app.storage;

import org.json.JSONObject;

/**
 * Receives one JSON object, e.g. each chunk record of an attachment.
 */
public interface JsonCallback {
    void onJson(JSONObject json);
}
