/*
 * A list of folders that holds the root entry (-1, "/") first after construction and after clear,
 * with parsed folders added after it.
 */
package model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderPath extends ArrayList<Folder> {

    public FolderPath() {
        this.add(new Folder(-1, "/"));
    }

    @Override
    public void clear() {
        super.clear();

        this.add(new Folder(-1, "/"));
    }

    public static FolderPath fromJsonArray(JSONArray jsonArray) {
        FolderPath folderPath = new FolderPath();

        try {
            // A JSONException stops the loop with the folders parsed so far; an entry that
            // Folder.fromJson cannot read becomes another root entry.
            for (int i = 0; i < jsonArray.length(); i++) {
                folderPath.add(Folder.fromJson(new JSONObject(jsonArray.getString(i))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return folderPath;
    }
}
