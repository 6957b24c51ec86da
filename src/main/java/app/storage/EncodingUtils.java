package app.storage;

import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Text encoding helpers.
 */
public class EncodingUtils {

    public static String toBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] fromBase64(String string) {
        return Base64.decode(string, Base64.DEFAULT);
    }

    /**
     * Returns the MIME type of a file name by its extension, "application/octet-stream" when it is
     * unknown.
     */
    public static String guessMimeType(String name) {
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(FileUtils.getExtension(name).toLowerCase(Locale.ROOT));
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * Removes the accents: "é" becomes "e".
     */
    public static String stripAccents(String string) {
        return Normalizer.normalize(string, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Returns a token of its own for the code, "c" followed by the number (e.g. "c7"), not the
     * character, so the paths built from them stay distinct and unreadable.
     */
    public static String charFromCode(int code) {
        return "c" + code;
    }
}
