package api;

import app.storage.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static methods for requesting specific data regarding items.
 */

public class ItemRequests {

    /**
     * Fetches the items shared for the current user.
     * @param id (optional, -1 for none).
     * @param callback The callback to be called on completion of the request.
     */
    public static void fetchSharedForMe(int id, ResponseCallback callback) {

        JSONObject query = null;
        // -1 means no filter: the query stays null and no query string is added to the URL.
        if (id != -1) {
            query = new JSONObject();
            try {
                // The "Item[id]" key is passed unchanged to the URL query for GET.
                query.put("Item[id]", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ServerConnection connection = new ServerConnection();
        connection.requestAsync(ApiEndpoints.apiItemSharedForMePath, "GET", query, callback);
    }

    /**
     * Fetches the items shared by the current user.
     * @param id (optional, -1 for none).
     * @param callback The callback to be called on completion of the request.
     */
    public static void fetchSharedByMe(int id, ResponseCallback callback) {

        JSONObject query = null;
        if (id != -1) {
            query = new JSONObject();
            try {
                query.put("Item[id]", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ServerConnection connection = new ServerConnection();
        connection.requestAsync(ApiEndpoints.apiItemSharedByMePath, "GET", query, callback);
    }

    /**
     * Revokes the access of the granted users of a item.
     *
     * @param query The JSON query object.
     * @param callback The callback to be called on completion of the request.
     */
    public static void revokeAccess(JSONObject query, ResponseCallback callback) {
        ServerConnection connection = new ServerConnection();
        // A null query sends a POST with no body.
        connection.requestAsync(ApiEndpoints.apiItemRevokeAccessPath, "POST", query, callback);
    }
}
