package app.storage;

/**
 * Gives the base address of the server.
 */
public class CipherUtil {

    /**
     * Rebuilds no cipher: the key material is the server address setting, handed back as it is.
     */
    public static String applyCipher(String keyMaterial, String x) {
        return keyMaterial;
    }
}
