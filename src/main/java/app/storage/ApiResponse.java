package app.storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of a server request: a JSON object, a JSON array, a plain string or raw bytes, or an
 * error code (the "error" value of the server's JSON, or "server_error").
 */
public class ApiResponse {
    private JSONObject json;
    private JSONArray jsonArray;
    private String string;
    private byte[] bytes;
    private String error;

    public ApiResponse() {
    }

    public ApiResponse(JSONObject json) {
        this.json = json;
    }

    public ApiResponse(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public ApiResponse(String string) {
        this.string = string;
    }

    public ApiResponse(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ApiResponse withError(String error) {
        ApiResponse response = new ApiResponse();
        response.error = error;
        return response;
    }

    public static ApiResponse failure() {
        return withError("server_error");
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean matchesError(String error) {
        return error.equals(this.error);
    }

    public String getError() {
        return error;
    }

    /**
     * Returns the string under key in the JSON object, or null when it is missing.
     */
    public String getString(String key) {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject getJson() {
        return json;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
