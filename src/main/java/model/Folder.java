/*
 * A folder's id, decrypted title and shared flag, read from server JSON in which the title is
 * encrypted inside meta_data.
 */
package model;

import crypto.CryptoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Folder {

    private int id;
    private String title;
    private boolean shared;

    public Folder(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public int getId() {
        return this.id;
    }

    public static Folder fromJson(JSONObject jsonObject) {
        Folder folder = null;

        try {
            // access and meta_data are both JSON strings; the password from the parsed ShareAccess
            // decrypts meta_data, whose title names the folder.
            String accessString = jsonObject.getString("access");
            ShareAccess shareAccess = ShareAccess.fromJson(new JSONObject(accessString));
            JSONObject encryptedJson = new JSONObject(jsonObject.getString("meta_data"));
            JSONObject decryptedJson = new JSONObject(CryptoUtils.decryptFromJson(encryptedJson, shareAccess.getPassword()));
            folder = new Folder(jsonObject.getInt("id"), decryptedJson.getString("title"));

            JSONArray accesses = jsonObject.optJSONArray("accesses");
            // A folder counts as shared when its accesses array exists and has at least one entry.
            folder.setShared(accesses != null && accesses.length() > 0);
        } catch (Exception e) {
            // Any failure, such as a wrong password or a missing key, yields the root entry (-1,
            // "/") instead of null.
            folder = new Folder(-1, "/");
        }

        return folder;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }
}
