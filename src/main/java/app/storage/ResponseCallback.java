package app.storage;

/**
 * Receives the answer of a server request.
 */
public interface ResponseCallback {
    void onResponse(ApiResponse response);
}
