/*
 * Static helpers that build JSON payloads for the item, content, asset and timestamp endpoints and
 * hand each reply to a ResponseCallback. Most methods make one requestAsync call. fetchContent and
 * uploadChunks instead run their own AsyncTask on the thread pool, make several blocking request
 * or upload calls in a row, and deliver one result. The upload paths chain callbacks in three
 * steps: the metadata is created or submitted, the content is encrypted with the item's access
 * password and stored in chunks under the item id, and then state 1 is set. Nothing is kept
 * between calls; every request uses a ServerConnection created inside the method.
 */
package api;

import android.os.AsyncTask;

import app.Session;
import app.storage.ApiResponse;
import app.storage.ByteUtils;
import app.storage.FileUtils;
import app.storage.ResponseCallback;

import crypto.CryptoUtils;
import crypto.RsaUtils;

import model.FileItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item ids are sent as strings shaped like JSON arrays, such as the string "[42]" for id 42,
 * rather than as JSONArray values.
 */
public class ItemApi {

    /**
     * A folderId of -1 sends no parameters at all, because data stays null; any other id goes out
     * as item_ids, so 42 becomes "[42]".
     */
    public static void fetchPath(int folderId, final ResponseCallback callback) {
        JSONObject data = null;
        if (folderId != -1) {
            data = new JSONObject();
            try {
                data.put("item_ids", "[" + folderId + "]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        new ServerConnection().requestAsync(ApiEndpoints.apiItemPathPath, "GET", data, callback);
    }

    /**
     * Uses the same item_ids shape as fetchPath, but the parameter is always sent, so -1 goes out
     * as "[-1]". uploadFile uses this call to read the parent folder's owner and accesses.
     */
    public static void fetchItemInfo(int folderId, final ResponseCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("item_ids", "[" + folderId + "]");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ServerConnection().requestAsync(ApiEndpoints.apiItemGetPath, "GET", data, callback);
    }

    /**
     * A null file and a file whose id is -1 both map to "[-1]", so a caller can list the top level
     * without holding an item.
     */
    public static void fetchChildren(FileItem file, final ResponseCallback callback) {
        JSONObject data = new JSONObject();

        try {
            if (file != null && file.getId() != -1) {
                data.put("item_ids", "[" + file.getId() + "]");
            } else {
                data.put("item_ids", "[-1]");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ServerConnection().requestAsync(ApiEndpoints.apiItemListPath, "GET", data, callback);
    }

    /**
     * Runs on the thread pool. onPostExecute delivers the result on the main thread, so the
     * callback runs there. If the fragment list response has no error, each fragment's content is
     * fetched by key_id and key_token. A content response that has an error is
     * returned at once. Otherwise its bytes are decrypted with the file's access password and
     * appended in fragment order.
     */
    public static void fetchContent(final FileItem file, final ResponseCallback callback) {
        // Only the id is sent; the password used for decryption below comes from the FileItem
        // already in memory.
        final JSONObject data = new JSONObject();
        try {
            data.put("item_id", file.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Captured by the task so the fragment list call can use it; each content call in
        // requestContent makes its own connection.
        final ServerConnection connection = new ServerConnection();

        new AsyncTask<String, Integer, ApiResponse>() {

            @Override
            protected ApiResponse doInBackground(String... keys) {
                // A blocking request is used because every fragment request depends on this reply,
                // and all of them run inside this one background task.
                ApiResponse apiResponse = connection.request(ApiEndpoints.apiFragmentListPath, "GET", data);
                if (!apiResponse.hasError()) {
                    // Starts empty, so a list with no fragments yields a success response holding
                    // zero bytes.
                    byte[] bytes = new byte[0];

                    try {
                        JSONArray fragments = apiResponse.getJsonArray();
                        for (int i = 0; i < fragments.length(); i++) {
                            JSONObject fragment = fragments.getJSONObject(i);
                            // apiResponse is overwritten by each content reply; the fragment list
                            // is already held in fragments, so the loop is not affected.
                            apiResponse = requestContent(fragment.getString("key_id"), fragment.getString("key_token"));

                            if (apiResponse.hasError()) {
                                return apiResponse;
                            }

                            // If the access or its password is null, the exception is caught below
                            // and reported as a failure.
                            String password = file.getAccess().getPassword();
                            // The password is trimmed first, so surrounding whitespace is not
                            // passed to decryption.
                            byte[] decryptedBytes = CryptoUtils.decryptFromBytes(apiResponse.getBytes(), password.trim());
                            // Appends in list order; for example, fragments that decrypt to 3 and
                            // 5 bytes give an 8-byte result.
                            bytes = ByteUtils.concat(bytes, decryptedBytes);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any JSON, decryption or request exception becomes the same generic
                        // failure, so the caller cannot tell which fragment broke.
                        return ApiResponse.failure();
                    }

                    // Replaces the last content reply with one response that carries the whole
                    // decrypted file.
                    apiResponse = new ApiResponse(bytes);
                }

                return apiResponse;
            }

            @Override
            protected void onPostExecute(ApiResponse apiResponse) {
                deliverResult(apiResponse);
            }

            // Forwards the response to the caller's callback unchanged.
            protected void deliverResult(ApiResponse apiResponse) {
                callback.onResponse(apiResponse);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends no parameters.
     */
    public static void fetchAppVersion(final ResponseCallback callback) {
        new ServerConnection().requestAsync(ApiEndpoints.assetsAppVersionPath, "GET", null, callback);
    }

    /**
     * Its only caller is fetchContent's background task, which fits because this call blocks until
     * the server replies.
     */
    private static ApiResponse requestContent(String keyId, String keyToken) {
        JSONObject data = new JSONObject();
        try {
            data.put("key_id", keyId);
            data.put("key_token", keyToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Opens a new connection for each fragment instead of reusing the one fetchContent
        // captured.
        return new ServerConnection().request(ApiEndpoints.apiContentGetPath, "GET", data);
    }

    /**
     * Uploads a new file in a fixed order. First the item is created so the server assigns an id.
     * Then the chunks are uploaded under that id. Then the item is marked uploaded. Only then is
     * the callback invoked, with the creation response; a step that fails hands its error to the
     * callback instead. With a parent folder, the parent's info is fetched first so shareItem can
     * copy its owner and accesses.
     */
    public static void uploadFile(final byte[] bytes, String bareFileName, String mimeType, int folderId, final ResponseCallback callback) {
        // The same local object is passed to shareItem and later read for the chunk password.
        final FileItem file = new FileItem(folderId, FileUtils.getExtension(bareFileName), mimeType, FileUtils.stripExtension(bareFileName), 0);

        // A parent id of -1 puts the file at the top level, so no parent info is fetched and the
        // signed-in account becomes the only owner.
        if (file.getParentId() != -1) {
            fetchItemInfo(file.getParentId(), new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse apiResponse) {
                    if (!apiResponse.hasError()) {
                        // The whole get reply is passed on, but shareItem reads only its first
                        // element.
                        shareItem(file, apiResponse.getJsonArray(), new ResponseCallback() {
                            @Override
                            public void onResponse(final ApiResponse shareResponse) {
                                if (!shareResponse.hasError()) {
                                    try {
                                        // The created item supplies the id. The chunks are
                                        // encrypted with the locally built file's password, which
                                        // is the same password shareItem wrapped for each user. If
                                        // parsing here throws, the callback gets a failure.
                                        final FileItem item = FileItem.fromJson(shareResponse.getJsonArray().getJSONObject(0));

                                        uploadChunks(file.getAccess().getPassword(), item, bytes, new ResponseCallback() {
                                            @Override
                                            public void onResponse(ApiResponse apiResponse) {
                                                // A failed chunk upload ends the chain here, so
                                                // markUploaded is never called for this item.
                                                if (apiResponse.hasError()) {
                                                    callback.onResponse(apiResponse);
                                                    return;
                                                }
                                                markUploaded(item, new ResponseCallback() {
                                                    @Override
                                                    public void onResponse(ApiResponse apiResponse) {
                                                        callback.onResponse(shareResponse);
                                                    }
                                                });
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        callback.onResponse(ApiResponse.failure());
                                    }
                                } else {
                                    callback.onResponse(shareResponse);
                                }
                            }
                        });
                    } else {
                        // A failure to read the parent stops the upload before anything is created
                        // on the server.
                        callback.onResponse(apiResponse);
                    }
                }
            });
        } else {
            // Top-level path: the same create, upload and mark sequence, with a null access array.
            shareItem(file, null, new ResponseCallback() {
                @Override
                public void onResponse(final ApiResponse shareResponse) {
                    if (!shareResponse.hasError()) {
                        try {
                            // A parse failure here reaches the catch below, and the caller gets a
                            // failure even though the item was already created.
                            final FileItem item = FileItem.fromJson(shareResponse.getJsonArray().getJSONObject(0));

                            uploadChunks(file.getAccess().getPassword(), item, bytes, new ResponseCallback() {
                                @Override
                                public void onResponse(ApiResponse apiResponse) {
                                    if (apiResponse.hasError()) {
                                        callback.onResponse(apiResponse);
                                        return;
                                    }
                                    markUploaded(item, new ResponseCallback() {
                                        @Override
                                        public void onResponse(ApiResponse apiResponse) {
                                            callback.onResponse(shareResponse);
                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResponse(ApiResponse.failure());
                        }
                    } else {
                        callback.onResponse(shareResponse);
                    }
                }
            });
        }
    }

    /**
     * The state is reset to 0 before the metadata is submitted, and markUploaded later sends state
     * 1. If the submit has an error, the callback gets that response directly and no chunks are
     * sent.
     */
    public static void syncFile(final byte[] bytes, final FileItem file, final ResponseCallback callback) {

        file.setState(0);
        submitItem(file, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse) {
                if (apiResponse.hasError()) {
                    callback.onResponse(apiResponse);
                } else {
                    // Unlike uploadFile, this uses the file's existing id, because submitItem
                    // posts to the update endpoint rather than creating a new item.
                    uploadChunks(file.getAccess().getPassword(), file, bytes, new ResponseCallback() {
                        @Override
                        public void onResponse(final ApiResponse apiResponse) {
                            if (apiResponse.hasError()) {
                                callback.onResponse(apiResponse);
                            } else {
                                markUploaded(file, new ResponseCallback() {
                                    @Override
                                    public void onResponse(ApiResponse apiResponse) {
                                        // Here the caller gets markUploaded's own reply, not the
                                        // submit reply.
                                        callback.onResponse(apiResponse);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * parentItem supplies the id, extension, mime type and password; only the title is replaced by
     * name. The whole meta_data is rebuilt, so the extension and mime type re-sent with it must be
     * current on the object.
     */
    public static void renameItem(String name, FileItem parentItem, ResponseCallback callback) {
        JSONObject data = new JSONObject();
        JSONArray items = new JSONArray();
        JSONObject item = new JSONObject();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("extension", parentItem.getExtension());
            jsonObject.put("mime_type", parentItem.getMimeType());
            jsonObject.put("title", name);

            // getBytes() uses the platform default charset.
            JSONObject metaData = CryptoUtils.encryptToJson(jsonObject.toString().getBytes(), parentItem.getAccess().getPassword());
            // The encrypted JSON is stored as a string value, not as a nested object.
            item.put("meta_data", metaData.toString());
            item.put("id", parentItem.getId());

            items.put(item);
            data.put("items", items);
        } catch (Exception e) {
            // If building the payload fails, data may be empty or partial and is still posted.
            e.printStackTrace();
        }

        new ServerConnection().requestAsync(ApiEndpoints.apiItemUpdatePath, "POST", data, callback);
    }

    /**
     * The caller's array is sent unchanged as items.
     */
    public static void updateItems(JSONArray array, ResponseCallback callback) {
        JSONObject data = new JSONObject();

        try {
            data.put("items", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ServerConnection().requestAsync(ApiEndpoints.apiItemUpdatePath, "POST", data, callback);
    }

    /**
     * toEncryptedJson keeps the id, which the update endpoint needs; shareItem removes it before
     * creating an item.
     */
    public static void submitItem(FileItem parentItem, ResponseCallback callback) {
        JSONObject data = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            items.put(parentItem.toEncryptedJson());
            data.put("items", items);
        } catch (Exception e) {
            e.printStackTrace();
        }

        new ServerConnection().requestAsync(ApiEndpoints.apiItemUpdatePath, "POST", data, callback);
    }

    /**
     * Wraps one prepared item in an items array for the create endpoint.
     */
    public static void postItem(JSONObject itemJson, ResponseCallback callback) {
        JSONObject data = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            items.put(itemJson);
            data.put("items", items);
        } catch (Exception e) {
            e.printStackTrace();
        }

        new ServerConnection().requestAsync(ApiEndpoints.apiItemCreatePath, "POST", data, callback);
    }

    /**
     * Builds the create payload for a file. The file's access password is RSA-encrypted separately
     * with each recipient's public key and then base64-encoded. Only the first element of
     * accessArray is read: its owner.user becomes the owner, and each entry of its "accesses" is
     * copied with its identity fields and user id. If building the owner or an access throws,
     * nothing is posted and the callback gets a failure.
     */
    public static void shareItem(FileItem file, JSONArray accessArray, ResponseCallback callback) {
        JSONObject data = file.toEncryptedJson();
        // Removed so the create request carries no client id; uploadFile reads the id back from
        // the reply.
        data.remove("id");
        try {
            JSONObject accessObject = new JSONObject();
            JSONArray accesses = new JSONArray();
            if (accessArray != null) {
                // The parent's owner user object is copied as is, so the new item has the same
                // owner as its folder.
                accessObject.put("user", accessArray.getJSONObject(0).getJSONObject("owner").getJSONObject("user"));
                accessObject.put("password", CryptoUtils.toBase64String(RsaUtils.encryptRsa(RsaUtils.parsePublicKey(accessArray.getJSONObject(0).getJSONObject("owner").getJSONObject("user").getString("rsa_public")), file.getAccess().getPassword().getBytes())));
                // The accesses array is looked up again on every pass; each entry becomes one
                // access on the new item.
                for (int i = 0; i < accessArray.getJSONObject(0).getJSONArray("accesses").length(); i++) {

                    JSONObject itemAccess = new JSONObject();
                    JSONObject user = new JSONObject();
                    itemAccess.put("accessible_identity", accessArray.getJSONObject(0).getJSONArray("accesses").getJSONObject(i).getInt("accessible_identity"));
                    itemAccess.put("shared_from_identity", accessArray.getJSONObject(0).getJSONArray("accesses").getJSONObject(i).getInt("shared_from_identity"));
                    itemAccess.put("shared_from_user_id", accessArray.getJSONObject(0).getJSONArray("accesses").getJSONObject(i).getInt("shared_from_user_id"));
                    itemAccess.put("type", accessArray.getJSONObject(0).getJSONArray("accesses").getJSONObject(i).getInt("type"));
                    // Every access gets the same item password, encrypted with that access user's
                    // own public key.
                    itemAccess.put("password", CryptoUtils.toBase64String(RsaUtils.encryptRsa(RsaUtils.parsePublicKey(accessArray.getJSONObject(0).getJSONArray("accesses").getJSONObject(i).getJSONObject("user").getString("rsa_public")), file.getAccess().getPassword().getBytes())));
                    // Only the user's id is copied into the nested user object.
                    user.put("id", accessArray.getJSONObject(0).getJSONArray("accesses").getJSONObject(i).getJSONObject("user").getInt("id"));
                    itemAccess.put("user", user);
                    accesses.put(itemAccess);
                }
            } else {
                // With no parent, the signed-in account from Session becomes the owner and
                // accesses stays empty.
                JSONObject user = new JSONObject();
                user.put("id", Session.getInstance().getAccount().getUserId());
                user.put("rsa_public", Session.getInstance().getAccount().getRsaPublic());
                accessObject.put("user", user);
                accessObject.put("password", CryptoUtils.toBase64String(RsaUtils.encryptRsa(RsaUtils.parsePublicKey(Session.getInstance().getAccount().getRsaPublic()), file.getAccess().getPassword().getBytes())));
            }
            // accesses is sent even when it is empty.
            data.put("owner", accessObject);
            data.put("accesses", accesses);

        } catch (Exception e) {
            e.printStackTrace();
            callback.onResponse(ApiResponse.failure());
            return;
        }

        postItem(data, callback);
    }

    /**
     * Each chunk is encrypted on its own and sent with its counter. The stored content is
     * therefore a sequence of separately decryptable pieces, which fetchContent decrypts
     * per fragment and concatenates in order. All uploads run one after another inside
     * doInBackground.
     */
    public static void uploadChunks(final String password, final FileItem file, final byte[] bytes, final ResponseCallback callback) {
        // One connection serves every chunk of this upload.
        final ServerConnection connection = new ServerConnection();

        new AsyncTask<String, Integer, ApiResponse>() {

            @Override
            protected ApiResponse doInBackground(String... keys) {
                FileUtils.ChunkSplitter splitter = new FileUtils.ChunkSplitter(bytes) {
                    @Override
                    public void onChunk(byte[] bytes, int counter) {
                        try {
                            // Each chunk is encrypted on its own with the same password.
                            byte[] encryptedBytes = CryptoUtils.encryptToBytes(bytes, password);
                            // Each chunk goes out with the item id and its counter; fetchContent
                            // later reads the stored pieces back as fragments in list order.
                            boolean uploadFailed = connection.upload(ApiEndpoints.apiContentStorePath, "POST", encryptedBytes, file.getId(), counter).hasError();

                            if (uploadFailed) {
                                // cancel marks the splitter, and that flag is read after split
                                // returns.
                                cancel();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // An exception during encryption or upload is treated the same as a
                            // server error.
                            cancel();
                        }
                    }
                };
                splitter.split();

                if (splitter.isCancelled()) {
                    // Any failed chunk is reported as "server_error", whatever the server
                    // answered; chunks already stored are not removed here.
                    return ApiResponse.withError("server_error");
                } else {
                    // A plain ApiResponse is the success result that uploadFile and syncFile check
                    // with hasError.
                    return new ApiResponse();
                }
            }

            @Override
            protected void onPostExecute(ApiResponse apiResponse) {
                deliverResult(apiResponse);
            }

            protected void deliverResult(ApiResponse apiResponse) {
                callback.onResponse(apiResponse);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends only the id and state 1; syncFile sets state 0 before its submit.
     */
    public static void markUploaded(FileItem file, ResponseCallback callback) {
        JSONObject data = new JSONObject();

        try {
            JSONArray items = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("id", file.getId());
            item.put("state", 1);
            items.put(item);
            data.put("items", items);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ServerConnection().requestAsync(ApiEndpoints.apiItemUpdatePath, "POST", data, callback);
    }

    /**
     * Sends the caller's array as items to the delete endpoint.
     */
    public static void deleteItems(JSONArray array, ResponseCallback callback) {
        JSONObject data = new JSONObject();

        try {
            data.put("items", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ServerConnection().requestAsync(ApiEndpoints.apiItemDeletePath, "POST", data, callback);
    }

    /**
     * items goes out as an array, while identifiers is sent as its string form.
     */
    public static void shareItems(JSONArray array, JSONArray identifiersArray, ResponseCallback callback) {
        JSONObject data = new JSONObject();

        try {
            data.put("items", array);
            data.put("identifiers", identifiersArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerConnection().requestAsync(ApiEndpoints.apiItemSharePath, "POST", data, callback);
    }

    /**
     * The ids are joined with commas and wrapped in brackets; for {3, 7} the loop builds "3,7,",
     * which is trimmed to "3,7" and sent as "[3,7]".
     */
    public static void fetchDescendants(int[] itemIds, ResponseCallback callback) {
        JSONObject data = new JSONObject();
        String itemString = "";
        try {
            for (int i = 0; i < itemIds.length; i++) {
                itemString += String.valueOf(itemIds[i]) + ",";
            }

            // For an empty array the string is empty and substring(0, -1) throws; the catch prints
            // the error, and the request is sent without item_ids.
            itemString = itemString.substring(0, itemString.length() - 1);
            data.put("item_ids", "[" + itemString + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ServerConnection().requestAsync(ApiEndpoints.apiItemDescendantsPath, "GET", data, callback);
    }

    /**
     * The items array goes to the copy endpoint unchanged.
     */
    public static void copyItems(JSONArray itemsArray, ResponseCallback callback) {
        JSONObject data = new JSONObject();

        try {
            data.put("items", itemsArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        new ServerConnection().requestAsync(ApiEndpoints.apiItemCopyPath, "POST", data, callback);
    }

    /**
     * Sends no parameters.
     */
    public static void fetchTimestamps(ResponseCallback callback) {
        new ServerConnection().requestAsync(ApiEndpoints.apiItemTimestampListPath, "GET", null, callback);
    }

    /**
     * geePass is sent twice: once as the time_stamp hash and once as the top-level gee_pass.
     */
    public static void createTimestamp(FileItem item, String geePass, ResponseCallback callback) {
        JSONObject data = new JSONObject();

        try {
            JSONObject itemObject = new JSONObject();
            itemObject.put("id", item.getId());
            JSONObject tsObject = new JSONObject();
            // The name is the title, a dot and the extension, so "notes" and "txt" give
            // "notes.txt".
            tsObject.put("name", item.getTitle() + "." + item.getExtension());
            tsObject.put("hash", geePass);
            itemObject.put("time_stamp", tsObject);
            data.put("item", itemObject);
            data.put("gee_pass", geePass);
        } catch (Exception e) {
            e.printStackTrace();
        }

        new ServerConnection().requestAsync(ApiEndpoints.apiItemTimestampCreatePath, "POST", data, callback);
    }

    /**
     * Sends no parameters.
     */
    public static void fetchAllItems(ResponseCallback callback) {
        new ServerConnection().requestAsync(ApiEndpoints.apiItemAllPath, "GET", null, callback);
    }

    /**
     * The hash is sent as given under search_hash.
     */
    public static void saveSearchHash(String hash, ResponseCallback callback) {
        JSONObject data = new JSONObject();

        try {
            data.put("search_hash", hash);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ServerConnection().requestAsync(ApiEndpoints.apiItemSearchSaveHashPath, "POST", data, callback);
    }

    /**
     * Reads from the search updated-at endpoint and sends no parameters.
     */
    public static void fetchSearchHash(ResponseCallback callback) {
        new ServerConnection().requestAsync(ApiEndpoints.apiItemSearchUpdatedAtPath, "GET", null, callback);
    }

    /**
     * The caller builds the whole move payload.
     */
    public static void moveItems(JSONObject data, ResponseCallback callback) {
        new ServerConnection().requestAsync(ApiEndpoints.apiItemMovePath, "POST", data, callback);
    }
}
