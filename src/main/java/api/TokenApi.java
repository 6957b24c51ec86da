/*
 * Sends the new and previous cloud messaging tokens to the assign endpoint with device_type "1";
 * if building the payload throws a JSONException, only a stack trace is printed.
 */
package api;

import app.storage.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenApi {

    public static void changeToken(String fcmToken, String oldToken, final ResponseCallback callback) {
        JSONObject data = new JSONObject();

        try {
            data.put("token", fcmToken);
            data.put("token_old", oldToken);
            data.put("device_type", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ServerConnection().requestAsync(ApiEndpoints.apiCloudMessagingAssignPath, "POST", data, callback);
    }

}
