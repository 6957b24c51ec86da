package crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's keys, as the server hands them out at login (formats of CryptoUtils/RsaUtils):
 * <ul>
 * <li>key: the account key, the encryption password the user chose at sign-up, which never changes. It is the session password
 * (Session.getKeyHolder()): it opens the local database and encrypts backups.</li>
 * <li>enc_password: CryptoUtils.encryptToJson(key as UTF-8, login password).toString(). A
 * password change sends encrypt(new password) in its place.</li>
 * <li>rsa_private: CryptoUtils.encryptToJson(base64 of the PKCS#8 DER private key, as UTF-8,
 * key).toString(), so it survives a password change unchanged.</li>
 * <li>rsa_public: base64 of the X.509 DER public key (RsaUtils.parsePublicKey).</li>
 * <li>an item's access password (a 50-character alphanumeric text that encrypts the item's
 * meta data and content): base64 of RsaUtils.encryptRsa(user's public key, password as UTF-8),
 * once per user who holds the item.</li>
 * </ul>
 */
public class KeyBundle {
    private final String rsaPrivate;
    private final String key;

    public KeyBundle(String rsaPrivate, String key) {
        this.rsaPrivate = rsaPrivate;
        this.key = key;
    }

    public PrivateKey getPrivateKey() throws GeneralSecurityException, JSONException {
        String encoded = CryptoUtils.decryptFromJson(new JSONObject(rsaPrivate), key);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(CryptoUtils.base64ToBytes(encoded)));
    }

    /**
     * The enc_password for the given login password.
     */
    public String encrypt(String password) throws GeneralSecurityException, JSONException {
        return CryptoUtils.encryptToJson(key.getBytes(StandardCharsets.UTF_8), password).toString();
    }
}
