/*
 * Wraps the account endpoints of the server. Each method builds an optional JSON payload, creates
 * a new ServerConnection and sends the request to a path from ApiEndpoints. Most calls are
 * asynchronous and pass the result to the given ResponseCallback. Login also has a blocking form
 * that returns the ApiResponse. Both login forms share one payload builder for an OAuth password
 * grant that uses the client credentials in AccountStore. No state is kept between calls, because
 * every request gets its own connection object.
 */
package api;

import app.storage.ApiResponse;
import app.storage.ResponseCallback;
import authentication.AccountStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ui.dialogs.IdentityType;

public class AccountApi {

    public static void login(String username, String password, ResponseCallback callback) {
        new ServerConnection().requestAsync(ApiEndpoints.oauthAccessTokenPath, "POST", buildLoginParams(username, password), callback);
    }

    /**
     * Sends the same request as the callback form but returns the response directly, so the caller
     * waits for it.
     */
    public static ApiResponse login(String username, String password) {
        return new ServerConnection().request(ApiEndpoints.oauthAccessTokenPath, "POST", buildLoginParams(username, password));
    }

    /**
     * Builds the password-grant body. A JSONException is only printed, so the returned object
     * keeps whatever keys were set before the failure.
     */
    private static JSONObject buildLoginParams(String username, String password) {
        JSONObject params = new JSONObject();

        try {
            params.put("username", username);
            params.put("password", password);
            params.put("client_id", AccountStore.clientId);
            params.put("client_secret", AccountStore.clientSecret);
            params.put("grant_type", "password");
            params.put("scope", "*");
        } catch (JSONException e) { e.printStackTrace(); }

        return params;
    }

    /**
     * Exchanges an access token for the user's credentials. The token travels in the POST body as
     * a plain parameter.
     */
    public static void fetchUserCredentials(String access_token, ResponseCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("access_token", access_token);
        } catch (JSONException e) { e.printStackTrace(); }

        new ServerConnection().requestAsync(ApiEndpoints.oauthUserCredentialsPath, "POST", params, callback);
    }

    public static void getCurrentUser(ResponseCallback callback) {
        new ServerConnection().requestAsync(ApiEndpoints.apiUserGetUserPath, "GET", null, callback);
    }

    /**
     * The caller builds the whole body, and it is forwarded as is with no keys added.
     */
    public static void updateUser(JSONObject data, ResponseCallback callback) {
        new ServerConnection().requestAsync(ApiEndpoints.apiUserUpdatePath, "POST", data, callback);
    }

    public static void updatePassword(JSONObject data, ResponseCallback callback) {
        new ServerConnection().requestAsync(ApiEndpoints.apiUserUpdatePasswordPath, "POST", data, callback);
    }

    public static void changeEmail(JSONObject data, ResponseCallback callback) {
        new ServerConnection().requestAsync(ApiEndpoints.apiUserChangeEmailPath, "POST", data, callback);
    }

    /**
     * Each identifier is sorted by whether it contains an @. Those become email entries and the
     * rest become nickname entries, each trimmed and tagged with its IdentityType. For example,
     * "alice " becomes {nickname: "alice", identity_type: NICKNAME}. The @ check runs on the
     * untrimmed string, and surrounding spaces do not change its outcome.
     */
    public static void lookupIdentities(String[] identifiers, ResponseCallback callback) {
        JSONObject data = new JSONObject();

        try {
            JSONArray array = new JSONArray();

            for (String identifier : identifiers) {
                JSONObject object = new JSONObject();
                if (identifier.contains("@")) {
                    object.put("email", identifier.trim());
                    object.put("identity_type", IdentityType.EMAIL);
                } else {
                    object.put("nickname", identifier.trim());
                    object.put("identity_type", IdentityType.NICKNAME);
                }

                array.put(object);
            }

            data.put("identifiers", array);
        } catch (JSONException e) { e.printStackTrace(); }

        new ServerConnection().requestAsync(ApiEndpoints.apiUserPublicKeysPath, "GET", data, callback);
    }

    public static void fetchStorageStats(ResponseCallback callback) {
        new ServerConnection().requestAsync(ApiEndpoints.apiUserStorageStatsPath, "GET", null, callback);
    }

    public static void fetchGeecoinsBalance(ResponseCallback callback) {
        new ServerConnection().requestAsync(ApiEndpoints.apiUserGeecoinsBalancePath, "GET", null, callback);
    }

    public static void fetchSettings(ResponseCallback callback) {
        new ServerConnection().requestAsync(ApiEndpoints.apiSettingsPath, "GET", null, callback);
    }

    public static void saveSettings(JSONObject data, ResponseCallback callback) {
        new ServerConnection().requestAsync(ApiEndpoints.apiSettingsPath, "POST", data, callback);
    }

}
