package fcm;

import api.TokenApi;
import app.Session;
import app.storage.ApiResponse;
import app.storage.ResponseCallback;

/**
 * Registers this device's push token with the server. The token the server accepted last is kept
 * under "fcm_token" in the session preferences and sent as the one being replaced.
 */
public class PushRegistrar {

    /**
     * Always calls back with the server's answer, whether or not the token was taken, so the login
     * goes on either way.
     */
    public void register(final ResponseCallback callback) {
        final String token = PushTokenSource.getToken();
        String oldToken = Session.getInstance().getPreferences().getString("fcm_token");

        TokenApi.changeToken(token, oldToken, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (!response.hasError()) {
                    Session.getInstance().getPreferences().put("fcm_token", token);
                }
                callback.onResponse(response);
            }
        });
    }
}
