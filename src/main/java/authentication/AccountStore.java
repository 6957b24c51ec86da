/*
 * Keeps the account's fields in the private SharedPreferences file "account". Each getter and
 * setter reads or writes one key directly, and the emails of the accounts that have logged in are
 * kept as a string set. checkPassword derives a key from the given password and the stored salt,
 * then compares its base64 text with the stored hash. getKey and getKeyBundle reach the session
 * key through Session.getInstance(), so Session.init must have run before they are called.
 */
package authentication;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.Session;
import crypto.CryptoUtils;
import crypto.KeyBundle;

/**
 * The account of this device, kept in its own SharedPreferences file. The plain password
 * and the cache of top-level entries live in memory only.
 */
public class AccountStore {
    public static final String clientId = "1";
    public static final String clientSecret = "app-client-secret";

    private final SharedPreferences prefs;
    private String password;
    /**
     * Each entry is a two-string pair {title, extension}, kept in the order addEntry is called;
     * clearCache empties the list.
     */
    private final List<String[]> entries = new ArrayList<>();

    public AccountStore(Context context) {
        prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    private String get(String key) {
        // Gives null for a key that was never set; getNickname uses "" instead.
        return prefs.getString(key, null);
    }

    private void set(String key, String value) {
        // apply() writes to disk in the background, but the new value can be read straight away
        // from this same object.
        prefs.edit().putString(key, value).apply();
    }

    /**
     * True once a first login (LoginFlow) has completed for this email on this device.
     */
    public boolean hasAccount(String email) {
        // When no set is stored yet, the empty default makes every email false.
        return prefs.getStringSet("accounts", new HashSet<String>()).contains(email);
    }

    public void addAccount(String email) {
        // The set is copied because the one getStringSet returns must not be changed in place;
        // adding an email that is already there leaves the set as it was.
        Set<String> accounts = new HashSet<>(prefs.getStringSet("accounts", new HashSet<String>()));
        accounts.add(email);
        prefs.edit().putStringSet("accounts", accounts).apply();
    }

    public String getUsername() {
        return get("username");
    }

    public void setUsername(String username) {
        set("username", username);
    }

    public String getAccessToken() {
        return get("access_token");
    }

    public void setAccessToken(String accessToken) {
        set("access_token", accessToken);
    }

    /**
     * The plain password of this session.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setStoredPassword(String storedPassword) {
        set("stored_password", storedPassword);
    }

    public void setPasswordSalt(String passwordSalt) {
        set("password_salt", passwordSalt);
    }

    /**
     * Compares with the stored hash: base64 of CryptoUtils.deriveKey(password, salt, 2000, 32).
     */
    public boolean checkPassword(String password) {
        byte[] salt = CryptoUtils.base64ToBytes(get("password_salt"));
        // The salt is decoded from base64 and used with 2000 iterations for 32 bytes. Matching
        // base64 strings mean the derived bytes match.
        return CryptoUtils.toBase64String(CryptoUtils.deriveKey(password.toCharArray(), salt, 2000, 32))
                .equals(get("stored_password"));
    }

    public int getUserId() {
        // Gives 0 when no id has been stored.
        return prefs.getInt("id", 0);
    }

    public void setNumericId(int id) {
        prefs.edit().putInt("id", id).apply();
    }

    public String getUid() {
        return get("uid");
    }

    public void setGeensUid(String uid) {
        set("uid", uid);
    }

    public String getNickname() {
        return prefs.getString("nickname", "");
    }

    public void setNickname(String nickname) {
        set("nickname", nickname);
    }

    public String getRsaPrivate() {
        return get("rsa_private");
    }

    public void setRsaPrivate(String rsaPrivate) {
        set("rsa_private", rsaPrivate);
    }

    public String getRsaPublic() {
        return get("rsa_public");
    }

    public void setRsaPublic(String rsaPublic) {
        set("rsa_public", rsaPublic);
    }

    public String getEncPassword() {
        return get("enc_password");
    }

    public void setEncPassword(String encPassword) {
        set("enc_password", encPassword);
    }

    /**
     * PIN login: base64 salt and base64 of CryptoUtils.deriveKey(pin, salt, 2000, 32).
     */
    public String getPinSalt() {
        return get("pin_salt");
    }

    public void setPinSalt(String pinSalt) {
        set("pin_salt", pinSalt);
    }

    public String getPinHash() {
        return get("pin_hash");
    }

    public void setPinHash(String pinHash) {
        set("pin_hash", pinHash);
    }

    public Session.KeyHolder getKey() {
        return Session.getInstance().getKeyHolder();
    }

    public KeyBundle getKeyBundle() {
        // The key is null before KeyHolder.setKey and after KeyHolder.clear, so a bundle built
        // then carries a null key.
        return new KeyBundle(getRsaPrivate(), getKey().getPassword());
    }

    public void clearCache() {
        entries.clear();
    }

    public void addEntry(String title, String extension) {
        entries.add(new String[]{title, extension});
    }
}
