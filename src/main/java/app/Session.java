package app;

import android.content.Context;
import android.content.SharedPreferences;

import com.strategeens.geens.R;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import api.AccountApi;
import app.database.DatabaseManager;
import app.storage.ApiResponse;
import app.storage.ResponseCallback;
import authentication.AccountStore;
import crypto.CryptoUtils;

/**
 * The application's session: the account, the session preferences, the session key that opens
 * the local database, and the tokens the server connection sends.
 */
public class Session {
    private static Session instance;

    private final Context context;
    private final Preferences preferences;
    private final AccountStore account;
    private final SecureStore secureStore = new SecureStore();
    private final KeyHolder keyHolder = new KeyHolder();
    private final Auth auth = new Auth();
    private DatabaseManager databaseManager;

    private Session(Context context) {
        this.context = context;
        this.preferences = new Preferences(context.getSharedPreferences("session", Context.MODE_PRIVATE));
        this.account = new AccountStore(context);
    }

    /**
     * Keeps the session for the same application context; another one gets a new session.
     */
    public static synchronized void init(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new Session(applicationContext);
        }
    }

    public static Session getInstance() {
        return instance;
    }

    public static AccountStore getCurrentUser() {
        return instance.getAccount();
    }

    public Context getContext() {
        return context;
    }

    public AccountStore getAccount() {
        return account;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public SecureStore getSecureStore() {
        return secureStore;
    }

    public KeyHolder getKeyHolder() {
        return keyHolder;
    }

    public Auth getAuth() {
        return auth;
    }

    /**
     * The server address: the "server_address" setting, by default R.string.server_address.
     */
    public String getKeyMaterial() {
        return preferences.get("server_address", context.getString(R.string.server_address));
    }

    public synchronized DatabaseManager getDatabaseManager() {
        if (databaseManager == null) {
            databaseManager = new DatabaseManager(this);
        }
        return databaseManager;
    }

    /**
     * The session's own preferences file, apart from the default SharedPreferences.
     */
    public static class Preferences {
        private final SharedPreferences prefs;

        Preferences(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key, T def) {
            Object value = prefs.getAll().get(key);
            return value != null ? (T) value : def;
        }

        public Object get(String key) {
            return get(key, null);
        }

        public String getString(String key) {
            return (String) get(key);
        }

        public boolean getBoolean(String key, boolean def) {
            return get(key, def);
        }

        public void put(String key, Object value) {
            SharedPreferences.Editor editor = prefs.edit();
            if (value == null) {
                editor.remove(key);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else {
                editor.putString(key, value.toString());
            }
            editor.apply();
        }
    }

    /**
     * Encrypts short texts (CryptoUtils.encryptToJson) with a random key kept in the session
     * preferences under "secure_store_key".
     */
    public class SecureStore {
        private String getKey() {
            String key = preferences.getString("secure_store_key");
            if (key == null) {
                key = CryptoUtils.randomAlphanumeric(32);
                preferences.put("secure_store_key", key);
            }
            return key;
        }

        public String encrypt(String value) {
            try {
                return CryptoUtils.encryptToJson(value.getBytes(StandardCharsets.UTF_8), getKey()).toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Null for null or for a text this store did not encrypt.
         */
        public String decrypt(String value) {
            if (value == null) {
                return null;
            }
            try {
                return CryptoUtils.decryptFromJson(new JSONObject(value), getKey());
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * The session key (the account key that enc_password wraps, see crypto.KeyBundle). Setting it
     * opens the local database with it; clearing it closes the database.
     */
    public class KeyHolder {
        private String password;

        public void setKey(String key) {
            password = key;
            getDatabaseManager().open(key);
        }

        public String getPassword() {
            return password;
        }

        public void clear() {
            password = null;
            getDatabaseManager().close();
        }
    }

    /**
     * The access token is the account's; the XSRF token and the session cookie are kept in memory.
     */
    public class Auth {
        private String xsrfToken;
        private String sessionCookie;

        public String getAccessToken() {
            return account.getAccessToken();
        }

        public String getXsrfToken() {
            return xsrfToken;
        }

        public void setXsrfToken(String xsrfToken) {
            this.xsrfToken = xsrfToken;
        }

        public String getSessionCookie() {
            return sessionCookie;
        }

        public void setSessionCookie(String sessionCookie) {
            this.sessionCookie = sessionCookie;
        }

        /**
         * Gets a new access token with the account's password grant, on the calling thread, then
         * calls back with the token response.
         */
        public void refresh(ResponseCallback callback) {
            ApiResponse response = AccountApi.login(account.getUsername(), account.getPassword());
            if (!response.hasError()) {
                account.setAccessToken(response.getString("access_token"));
            }
            callback.onResponse(response);
        }
    }
}
