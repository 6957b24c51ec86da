package app.storage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the query string of a GET request.
 */
public class QueryBuilder {

    /**
     * Returns "k1=v1&k2=v2" in the object's key order, keys and values URL-encoded in UTF-8,
     * without the leading "?".
     */
    public static String build(JSONObject query) throws UnsupportedEncodingException, JSONException {
        StringBuilder builder = new StringBuilder();
        Iterator<String> keys = query.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(URLEncoder.encode(key, "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(String.valueOf(query.get(key)), "UTF-8"));
        }

        return builder.toString();
    }
}
