/*
 * Builds every encryption from the same parts: a shared SecureRandom supplies salts, IVs and
 * random text, deriveKey turns a password and salt into key bytes, and cipher() wraps that key in
 * an AES/GCM Cipher for one operation. Each encrypt method draws a fresh salt and IV, so the same
 * data and password give different output on every call. Each decrypt method reads the salt and IV
 * back from where its encrypt method put them and rebuilds the same key. deriveKey and the base64
 * helpers are public, so other code can use them with its own salts and lengths.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Strings;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password based encryption: AES-256/GCM with a key derived by PBKDF2 (HMAC-SHA256, ITERATIONS
 * rounds, 32 bytes) from the password and a random salt.
 * <ul>
 * <li>encryptToBytes: salt (184 bytes) | iv (12 bytes) | ciphertext | GCM tag (16 bytes), so the
 * result is always 212 bytes longer than the plain bytes (a 1,024,000 byte backup slice gives
 * 1,024,212 bytes).</li>
 * <li>encryptToJson: {"salt": base64, "iv": base64, "ct": base64 of ciphertext | tag}, same
 * sizes and key derivation.</li>
 * </ul>
 * A wrong password fails the GCM tag check and throws.
 */
public class CryptoUtils {
    private static final SecureRandom random = new SecureRandom();
    /**
     * There are 62 characters, and each position is picked with nextInt(62), so every character is
     * equally likely.
     */
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int ITERATIONS = 2000;
    private static final int KEY_LENGTH = 32;
    /**
     * As base64 in the JSON form, the 184-byte salt becomes 248 characters.
     */
    private static final int SALT_LENGTH = 184;
    private static final int IV_LENGTH = 12;
    /**
     * 128 bits is a 16-byte tag, which is where TAG_BITS / 8 in encryptToBytes comes from.
     */
    private static final int TAG_BITS = 128;

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    public static String randomAlphanumeric(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return builder.toString();
    }

    /**
     * PBKDF2 of the UTF-8 password; length is in bytes.
     */
    public static byte[] deriveKey(char[] password, byte[] salt, int iterations, int length) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(Strings.toUTF8ByteArray(password), salt, iterations);
        // The generator takes its length in bits, so 32 bytes asks for 256 bits, which is the
        // AES-256 key cipher() needs.
        return ((KeyParameter) generator.generateDerivedParameters(length * 8)).getKey();
    }

    public static String toBase64String(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] base64ToBytes(String string) {
        return Base64.getDecoder().decode(string);
    }

    public static String sha256Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                // %02x prints a byte as unsigned two-digit hex, so -1 becomes "ff" and the 32-byte
                // digest always gives 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen, and
            // wrapping it unchecked spares callers a catch.
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject encryptToJson(byte[] data, String password) throws GeneralSecurityException, JSONException {
        byte[] salt = randomBytes(SALT_LENGTH);
        byte[] iv = randomBytes(IV_LENGTH);
        JSONObject json = new JSONObject();
        json.put("salt", toBase64String(salt));
        json.put("iv", toBase64String(iv));
        // In GCM, doFinal returns the ciphertext followed by the tag, so for 10 input bytes ct
        // holds 26 bytes.
        json.put("ct", toBase64String(cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(data)));
        return json;
    }

    /**
     * Returns the plain bytes as UTF-8 text.
     */
    public static String decryptFromJson(JSONObject json, String password) throws GeneralSecurityException, JSONException {
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, password, base64ToBytes(json.getString("salt")), base64ToBytes(json.getString("iv")));
        // Changing the salt, IV or ct, or using the wrong password, fails the tag check in doFinal
        // before any text is returned.
        return new String(cipher.doFinal(base64ToBytes(json.getString("ct"))), StandardCharsets.UTF_8);
    }

    public static byte[] encryptToBytes(byte[] data, String password) throws GeneralSecurityException {
        // Example: 10 plain bytes give 184 + 12 + 10 + 16 = 222 bytes.
        byte[] result = new byte[SALT_LENGTH + IV_LENGTH + data.length + TAG_BITS / 8];
        byte[] salt = randomBytes(SALT_LENGTH);
        byte[] iv = randomBytes(IV_LENGTH);
        System.arraycopy(salt, 0, result, 0, SALT_LENGTH);
        System.arraycopy(iv, 0, result, SALT_LENGTH, IV_LENGTH);
        // doFinal writes the ciphertext and the tag straight into result at offset 196 and fills
        // it exactly to the end.
        cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(data, 0, data.length, result, SALT_LENGTH + IV_LENGTH);
        return result;
    }

    public static byte[] decryptFromBytes(byte[] data, String password) throws GeneralSecurityException {
        byte[] salt = Arrays.copyOfRange(data, 0, SALT_LENGTH);
        byte[] iv = Arrays.copyOfRange(data, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
        // With a 222-byte input, doFinal gets 26 bytes: 10 bytes of ciphertext, then the 16-byte
        // tag, and it returns the 10 plain bytes. Input too short to hold a salt, an IV and a tag
        // throws.
        return cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
    }

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key is derived again on every call from the salt it is given, so each encrypt or
        // decrypt pays ITERATIONS PBKDF2 rounds.
        SecretKeySpec key = new SecretKeySpec(deriveKey(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH), "AES");
        cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
