/*
 * Sends HTTP requests to the API and turns each reply into an ApiResponse. request builds a JSON
 * call through openConnection, and upload builds a multipart POST through openUploadConnection.
 * Both then branch on the status code. Success bodies go through readBody and parseResponse, and
 * the XSRF token and session cookie in the response headers are copied into the session's auth
 * object. A 401 triggers a refresh and a retry, and any other code is mapped through parseError.
 * requestAsync runs request on AsyncTask's thread pool and hands the result to a callback.
 * requestUrl is set at the start of each request or upload and read later by readBody and
 * parseResponse, so one instance carries the state of one call at a time.
 */
package api;

import android.os.AsyncTask;
import android.util.Log;

import app.Session;
import app.storage.ApiResponse;
import app.storage.QueryBuilder;
import app.storage.ResponseCallback;

import crypto.CryptoUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server request class.
 */

public class ServerConnection {

    /**
     * Holds the bare path of the call in progress, without any GET query, because openConnection
     * appends the query only to its own local copy. readBody and parseResponse compare it by exact
     * equality with the content and version paths. Two calls running on one instance at once
     * overwrite it for each other.
     */
    String requestUrl;

    /* Start: Multipart Content Related */
    private String positionFieldName = "position";
    /**
     * Names of the form parts, and the filename sent with the binary part. Only
     * openUploadConnection uses them.
     */
    private String itemIdFieldName = "item_id";
    private String contentFieldName = "content";
    private String fileNameValue = "content";
    /**
     * Multipart lines end in CR LF. A part opens with the prefix plus the marker, as in --*****,
     * and the closing line adds the prefix again, as in --*****--.
     */
    private String lineBreak = "\r\n";
    private String boundaryPrefix = "--";
    private String boundaryMarker = "*****";
    /* End: Multipart Content Related */

    /**
     * Fetches the server response as an on async task.
     *
     * @param path The api path.
     * @param method The method http (POST, GET).
     * @param query The json query object or null.
     * @param callback The callback.
     */
    public void requestAsync(final String path, final String method, final JSONObject query, final ResponseCallback callback) {

        // Each call creates a new AsyncTask that captures path, method, query and callback from
        // the enclosing parameters, so the params array of doInBackground stays unused.
        new AsyncTask<String, Void, ApiResponse>() {

            @Override
            protected ApiResponse doInBackground(String... params) {
                // Runs on a pool thread. request catches every Exception and returns a
                // server_error response instead, so a failing call still produces a result for
                // onPostExecute.
                return request(path, method, query);
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                // onPostExecute runs on the main thread, so the callback is invoked there and may
                // update UI state.
                deliverResponse(response);
            }

            protected void deliverResponse(ApiResponse response) {
                // A null callback makes the call fire-and-forget. The request still runs,
                // including any token and cookie updates to the session.
                if (callback != null) {
                    callback.onResponse(response);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the server response synchronously.
     *
     * @param path The api path.
     * @param method The method http (POST, GET).
     * @param query The json query object or null.
     * @return The response.
     */
    public ApiResponse request(String path, String method, JSONObject query) {

        ApiResponse response;
        requestUrl = path;// Assign path to class level variable for later use in readBody().
        Log.d("ServerConn-URL", path);
        Log.d("ServerConn-QUERY", String.valueOf(query));

        try {
            // openConnection sends any body and connects. getResponseCode then waits for the
            // status line before the switch below branches on it.
            HttpURLConnection connection = openConnection(path, method ,query);
            Log.d("ServerConn-CODE", String.valueOf(connection.getResponseCode()));

            switch (connection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK: // Success.
                    // The body is parsed before the headers are scanned, so an exception while
                    // scanning discards an already parsed body and ends in the catch below.
                    response = parseResponse(readBody(connection.getInputStream()));
                    // Every value of every header is checked, not only Set-Cookie, so any header
                    // value that starts with either prefix is taken.
                    Iterator<Map.Entry<String, List<String>>> iterator = connection.getHeaderFields().entrySet().iterator();
                    while (iterator.hasNext()) {
                        for (String stringToValue : iterator.next().getValue()) {
                            if (stringToValue.startsWith("XSRF-TOKEN")) {
                                // Takes the text between the first '=' and the first ';' and turns
                                // %3D back into '='. For "XSRF-TOKEN=ab%3D; path=/" this yields
                                // "ab=". A value with no ';' makes indexOf return -1, substring
                                // throws, and the outer catch returns server_error.
                                String xsrfToken = stringToValue.substring(stringToValue.indexOf("=") + 1, stringToValue.indexOf(";")).replace("%3D", "=");
                                Session.getInstance().getAuth().setXsrfToken(xsrfToken.trim());
                            }

                            if (stringToValue.startsWith("geens_session")) {
                                // Keeps the whole name=value pair up to the first ';' because
                                // openConnection sends it back unchanged as the Cookie header on
                                // POST. "geens_session=xy; path=/" gives "geens_session=xy".
                                String sessionCookie = stringToValue.substring(0, stringToValue.indexOf(";")).replace("%3D", "=");
                                Session.getInstance().getAuth().setSessionCookie(sessionCookie.trim());
                            }
                        }
                    }
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED: // Token expired.
                    // The retry repeats the same call with the same arguments once refreshSession
                    // returns. If the retry also gets 401, it refreshes and recurses again with no
                    // count kept, so the call returns only when another status or an exception
                    // ends the chain.
                    refreshSession();
                    response = request(path, method, query);
                    break;

                default: // Error.
                    // Error bodies come from the error stream, and readBody still applies its
                    // requestUrl checks to them.
                    String errorBody = readBody(connection.getErrorStream());

                    Log.e("ServerConn-URL", requestUrl);
                    Log.e("ServerConn-RESPONSE", errorBody);
                    Log.e("ServerConn-CODE", String.valueOf(connection.getResponseCode()));
                    Log.e("ServerConn-METHOD", method);
                    Log.e("ServerConn-QUERY", String.valueOf(query));

                    // parseError reduces the body to a single error string, or to server_error
                    // when it can't find one.
                    response = parseError(errorBody);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every exception becomes the same server_error response instead of reaching the
            // caller: a bad URL, a network failure, a query that can't be built, or a header that
            // can't be parsed.
            response = ApiResponse.withError("server_error");
        }

        return response;
    }

    /**
     * Fetches the response of a multipart server request synchronously.
     *
     * @param path The api path.
     * @param method The method http (POST, GET).
     * @param code The content bytes.
     * @param item_id The item id.
     * @param position The position number.
     * @return The response.
     */
    public ApiResponse upload(String path, String method, byte[] code, int item_id, int position) {

        ApiResponse response;
        requestUrl = path;// Assign path to class level variable for later use in readBody().
        Log.d("ServerConn-URL", path);
        // String.valueOf on a byte array logs its type and identity hash, not its contents.
        Log.d("ServerConn-QUERY", String.valueOf(code));

        try {
            // Status handling matches request. The main difference is that a 401 retry re-sends
            // the whole multipart body.
            HttpURLConnection connection = openUploadConnection(path, method ,code, item_id, position);
            Log.d("ServerConn-CODE", String.valueOf(connection.getResponseCode()));

            switch (connection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK: // Success.
                    response = parseResponse(readBody(connection.getInputStream()));
                    Iterator<Map.Entry<String, List<String>>> iterator = connection.getHeaderFields().entrySet().iterator();
                    while (iterator.hasNext()) {
                        for (String stringToValue : iterator.next().getValue()) {
                            if (stringToValue.startsWith("XSRF-TOKEN")) {
                                String xsrfToken = stringToValue.substring(stringToValue.indexOf("=") + 1, stringToValue.indexOf(";")).replace("%3D", "=");
                                Session.getInstance().getAuth().setXsrfToken(xsrfToken.trim());
                            }

                            if (stringToValue.startsWith("geens_session")) {
                                String sessionCookie = stringToValue.substring(0, stringToValue.indexOf(";")).replace("%3D", "=");
                                Session.getInstance().getAuth().setSessionCookie(sessionCookie.trim());
                            }
                        }
                    }
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED: // Token expired.
                    refreshSession();
                    // The same unbounded refresh-and-retry as in request, with the same bytes,
                    // item id and position.
                    response = upload(path, method, code, item_id, position);
                    break;

                default: // Error.
                    String errorBody = readBody(connection.getErrorStream());

                    Log.e("ServerConn-URL", requestUrl);
                    Log.e("ServerConn-RESPONSE", errorBody);
                    Log.e("ServerConn-CODE", String.valueOf(connection.getResponseCode()));
                    Log.e("ServerConn-METHOD", method);
                    Log.e("ServerConn-QUERY", String.valueOf(code));

                    response = parseError(errorBody);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            response = ApiResponse.withError("server_error");
        }

        return response;
    }

    /**
     * Opens a connection to the server.
     * @param path The api path.
     * @param method The method http (POST, GET).
     * @param query The json query object or null.
     * @return The connection resource.
     * @throws IOException
     * @throws JSONException
     */
    private HttpURLConnection openConnection(String path, String method, JSONObject query) throws IOException, JSONException {

        // The query travels in the URL only for GET. Only the local path changes, so requestUrl
        // stays the bare path that readBody compares.
        if (query != null && method.equals("GET")) {
            path += "?" + QueryBuilder.build(query);
        }

        URL url = new URL(path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        // The JSON content type is set for every method, even when no body is written.
        connection.setRequestProperty("Content-Type", "application/json");

        // The bearer header is added only when the session holds a token. Without one the request
        // goes out without it, and a 401 leads into the refresh path in request.
        String accessToken = Session.getInstance().getAuth().getAccessToken();
        if (accessToken != null) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }

        if (method.equals("POST")) {
            // Only POST carries the XSRF token and session cookie captured from earlier successful
            // responses. GET requests never send them.
            connection.setRequestProperty("X-XSRF-TOKEN", Session.getInstance().getAuth().getXsrfToken());
            connection.setRequestProperty("Cookie", Session.getInstance().getAuth().getSessionCookie());
        }

        // A body is written only for a POST with a query. A POST with a null query sends no body,
        // and methods other than GET and POST send neither a query nor a body.
        if (query != null && method.equals("POST")) {
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(query.toString());
            // Closing the writer flushes the UTF-8 JSON text. Getting the output stream already
            // connects, so the connect call after it has no further effect then.
            writer.close();
            outputStream.close();
        }

        connection.connect();
        return connection;
    }

    /**
     * Opens a connection to the server for multipart content.
     *
     * @param path The api path.
     * @param method The method http (POST, GET).
     * @param code The content bytes.
     * @param item_id The item id.
     * @param position The position number.
     * @return The connection resource.
     * @throws IOException
     */
    private HttpURLConnection openUploadConnection(String path, String method, byte[] code, int item_id, int position) throws IOException {

        URL url = new URL(path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Connection", "Keep-Alive");
        // Set content type to "multipart/form-data" and define a arbitrary boundary string.
        String boundary = boundaryMarker;
        // The boundary is fixed, so the uploaded bytes must never contain a line equal to --*****,
        // or the multipart parsing would end the part there.
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

        String accessToken = Session.getInstance().getAuth().getAccessToken();
        if (accessToken != null) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }

        if (method.equals("POST")) {
            connection.setRequestProperty("X-XSRF-TOKEN", Session.getInstance().getAuth().getXsrfToken());
            connection.setRequestProperty("Cookie", Session.getInstance().getAuth().getSessionCookie());
        }

        // A null code array throws here, and upload turns that into server_error. An empty array,
        // or any method other than POST, sends the headers with no body.
        if (code.length != 0 && method.equals("POST")) {
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

            //Write bytes.
            dataOutputStream.writeBytes(this.boundaryPrefix + boundary + this.lineBreak);
            // For item_id 7 and position 2 the body has four pieces. First a content part:
            // boundary line, these headers, a blank line, the raw bytes and CR LF. Then an item_id
            // part whose value is 7, then a position part whose value is 2, and finally the
            // closing --*****-- line.
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + this.contentFieldName + "\";filename=\"" + this.fileNameValue + "\"" + this.lineBreak);
            dataOutputStream.writeBytes("Content-Type: application/octet-binary" + this.lineBreak);
            dataOutputStream.writeBytes(this.lineBreak);
            dataOutputStream.write(code);
            dataOutputStream.writeBytes(this.lineBreak);

            //Write item id.
            dataOutputStream.writeBytes(this.boundaryPrefix + boundary + this.lineBreak);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + this.itemIdFieldName + "\"" + this.lineBreak);
            dataOutputStream.writeBytes(this.lineBreak);
            // writeBytes keeps only the low byte of each char, which is enough for the digits and
            // minus sign of an int.
            dataOutputStream.writeBytes(String.valueOf(item_id));
            dataOutputStream.writeBytes(this.lineBreak);

            //Write position.
            dataOutputStream.writeBytes(this.boundaryPrefix + boundary + this.lineBreak);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + this.positionFieldName + "\"" + this.lineBreak);
            dataOutputStream.writeBytes(this.lineBreak);
            dataOutputStream.writeBytes(String.valueOf(position));
            dataOutputStream.writeBytes(this.lineBreak);

            //End
            dataOutputStream.writeBytes(this.boundaryPrefix + boundary + this.boundaryPrefix + this.lineBreak);
            // Flushing and closing finish the body before connect, so the server receives the
            // closing boundary.
            dataOutputStream.flush();
            dataOutputStream.close();
            outputStream.close();
        }

        connection.connect();
        return connection;
    }

    /**
     * Authenticates the current session to the server.
     */
    private void refreshSession() {
        // The empty callback discards the refresh result. The caller retries as soon as this
        // method returns, whatever the refresh outcome.
        Session.getInstance().getAuth().refresh(new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {

            }
        });
    }

    /**
     * Reads the stream and extracts the response string.
     * @return Response string.
     */
    private String readBody(InputStream inputStream) {

        StringBuilder body = new StringBuilder();

        try {
            // Check if content is requested
            if (requestUrl.equals(ApiEndpoints.apiContentGetPath)) {
                String base64String = CryptoUtils.toBase64String(IOUtils.toByteArray(inputStream));
                inputStream.close(); // Close the stream
                return base64String; // Return the string.
            }

            // Check if app version is requested
            if (requestUrl.equals(ApiEndpoints.assetsAppVersionPath)) {
                // The version response is read whole in the platform default charset, keeping its
                // line breaks.
                String versionCode = IOUtils.toString(inputStream, Charset.defaultCharset());
                inputStream.close(); // Close the stream
                return versionCode; // Return the string.
            }

            // All other bodies are read line by line in the default charset and joined with the
            // line breaks dropped. For example, "{\n \"a\":1\n}" becomes "{ \"a\":1}".
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String nextLine;
            while ((nextLine = in.readLine()) != null) {
                body.append(nextLine);
            }
            in.close();

        } catch (IOException e) {
            // On an IOException the text read so far is returned, so a broken stream can yield a
            // truncated body.
            e.printStackTrace();
        }

        return body.toString();
    }

    /**
     * Parses the response as ApiResponse object.
     * @return Parsed response.
     */
    private ApiResponse parseResponse(String string) {

        ApiResponse response = null;

        // Check if content is requested
        if (requestUrl.equals(ApiEndpoints.apiContentGetPath)) {
            // Must stay in step with readBody. Only for this path is the incoming string Base64,
            // and the decoded bytes are returned without any JSON check.
            return new ApiResponse(CryptoUtils.base64ToBytes(string));
        }

        try {
            // The first character picks the form. '[' gives an array response. '{' gives an object
            // response, or an error response when the object has an error key. Anything else,
            // including an empty body or leading whitespace, is kept as a plain string.
            if (string.startsWith("[")) {
                response = new ApiResponse(new JSONArray(string));
            } else if (string.startsWith("{")) {
                JSONObject jsonResponse = new JSONObject(string);
                if (jsonResponse.has("error")) {
                    response = ApiResponse.withError(jsonResponse.getString("error"));
                }
                else {
                    response = new ApiResponse(jsonResponse);
                }
            } else {
                response = new ApiResponse(string);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Text that looks like JSON but doesn't parse becomes server_error.
            response = ApiResponse.withError("server_error");
        }

        return response;
    }

    /**
     * Parses the response as Error object.
     * @return Parsed response.
     */
    private ApiResponse parseError(String string) {

        ApiResponse response = null;

        try {
            // Only a body starting with '{' can produce a specific message. An empty or non-JSON
            // body becomes server_error.
            if (string.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(string);
                if (jsonObject.has("error")) {
                    String error = jsonObject.getString("error");
                    // When the error text itself begins with '[', it is parsed as a JSON array and
                    // only its first element is kept. An error text of ["a","b"] yields a.
                    if (error.startsWith("[")) {
                        JSONArray jsonArray = new JSONArray(error);
                        response = ApiResponse.withError(jsonArray.getString(0));
                    } else {
                        response = ApiResponse.withError(error);
                    }
                } else if (jsonObject.has("email")) {
                    // Bodies keyed by email or nickname are passed on whole, so the error carries
                    // the full JSON object text rather than a single message.
                    response = ApiResponse.withError(jsonObject.toString());
                } else if (jsonObject.has("nickname")) {
                    response = ApiResponse.withError(jsonObject.toString());
                } else {
                    // An object with none of the three recognised keys gives only the generic
                    // server_error.
                    response = ApiResponse.withError("server_error");
                }
            } else {
                response = ApiResponse.withError("server_error");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            response = ApiResponse.withError("server_error");
        }

        return response;
    }
}
