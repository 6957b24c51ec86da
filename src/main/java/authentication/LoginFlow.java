/*
 * Logs in with two chained server calls: the first trades email and password for an access token,
 * and the second uses that token to fetch the account's credentials. The credentials are written
 * into the session's AccountStore before the caller's callback runs. The second call starts only
 * from inside the first one's answer, and each login reaches the caller's callback exactly once.
 */
package authentication;

import api.AccountApi;
import app.Session;
import app.storage.ApiResponse;
import app.storage.ResponseCallback;
import crypto.CryptoUtils;

/**
 * First login of an account on this device: gets a token, then the account's credentials, and
 * fills the AccountStore with them.
 */
public class LoginFlow {

    /**
     * Calls back with the credentials response, or with an error response.
     */
    public void login(final String email, final String password, final ResponseCallback callback) {
        AccountApi.login(email, password, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                // A failed first call ends here: its response reaches the caller unchanged and no
                // credentials are fetched.
                if (response.hasError()) {
                    callback.onResponse(response);
                    return;
                }
                final String accessToken = response.getString("access_token");
                AccountApi.fetchUserCredentials(accessToken, new ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        if (!response.hasError()) {
                            try {
                                AccountStore user = Session.getInstance().getAccount();
                                // A fresh 128-byte salt is made for each login and stored next to
                                // the derived password, so the same derivation can be repeated
                                // later.
                                byte[] salt = CryptoUtils.randomBytes(128);
                                user.setNumericId(response.getJson().getInt("id"));
                                user.setNickname(response.getString("nickname"));
                                user.setRsaPrivate(response.getString("rsa_private"));
                                user.setRsaPublic(response.getString("rsa_public"));
                                user.setGeensUid(response.getString("uid"));
                                user.setEncPassword(response.getString("enc_password"));
                                user.setAccessToken(accessToken);
                                user.setPassword(password);
                                user.setStoredPassword(CryptoUtils.toBase64String(
                                        CryptoUtils.deriveKey(password.toCharArray(), salt, 2000, 32)
                                ));
                                user.setPasswordSalt(CryptoUtils.toBase64String(salt));
                                user.setUsername(email);
                                user.addAccount(email);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure while reading or storing replaces the answer with a
                                // server_error response, and fields already set before the failure
                                // stay in the account.
                                response = ApiResponse.withError("server_error");
                            }
                        }
                        callback.onResponse(response);
                    }
                });
            }
        });
    }
}
