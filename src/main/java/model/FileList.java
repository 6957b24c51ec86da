/*
 * A list of FileItems that remembers the folder it was loaded from. fromJsonArray and its
 * cancellable twin parse a server listing and point each child at that folder. toJsonArray and
 * fromJsonMap write and read a search index: a one-element array whose object maps each id to that
 * item's toJson record. After loading, resolvePaths rebuilds folder paths from the parent ids
 * found in the list. hashUpdates condenses ids and update stamps into one digest.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import crypto.CryptoUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.views.FileManager;

public class FileList extends ArrayList<FileItem> implements Parcelable {
    public static final Creator<FileList> CREATOR = new Creator<FileList>() {
        @Override
        public FileList createFromParcel(Parcel in) {
            return new FileList(in);
        }

        @Override
        public FileList[] newArray(int size) {
            return new FileList[size];
        }
    };

    private FileItem parent;

    protected FileList(Parcel in) {
        // Reads in writeToParcel's order: the items first, then the parent.
        in.readTypedList(this, FileItem.CREATOR);
        parent = in.readParcelable(FileItem.class.getClassLoader());
    }

    public FileList() {
    }

    public static FileList fromJsonArray(FileItem parent, JSONArray fileList) {
        FileList list = new FileList();
        list.parent = parent;

        try {
            // Each element is read as text and parsed again. A JSONException ends the loop and
            // returns the items parsed so far.
            for (int i = 0; i < fileList.length(); i++) {
                String childItemString = fileList.getString(i);
                JSONObject childItemAttributes = new JSONObject(childItemString);
                FileItem item = FileItem.fromJson(childItemAttributes);
                item.setParent(parent);
                list.add(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    public static FileList fromJsonArrayCancellable(FileItem parent, JSONArray fileList, FileManager.LoadTask task) {
        FileList list = new FileList();
        list.parent = parent;

        try {
            for (int i = 0; i < fileList.length(); i++) {
                // Checked before each element, so a cancel stops at the next item and returns null
                // rather than a partial list.
                if (task.isCancelled()) {
                    return null;
                }
                String childItemString = fileList.getString(i);
                JSONObject childItemAttributes = new JSONObject(childItemString);
                FileItem item = FileItem.fromJson(childItemAttributes);
                item.setParent(parent);
                list.add(item);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    public static FileList fromJsonMap(JSONArray fileList) {
        FileList list = new FileList();

        try {
            // Only the first array element is read, and the items come in that object's key
            // iteration order.
            JSONObject rootItem = fileList.getJSONObject(0);
            Iterator<String> itemIterator = rootItem.keys();

            while (itemIterator.hasNext()) {
                String key = itemIterator.next();
                JSONObject fileObject = rootItem.getJSONObject(key);
                list.add(FileItem.fromSearchJson(fileObject));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        list.resolvePaths();
        return list;
    }

    public JSONArray toJsonArray() {
        JSONArray result = new JSONArray();
        JSONObject root = new JSONObject();

        for (FileItem fileItem : this) {
            try {
                // Keyed by id, so of two items with the same id only the later one is kept.
                root.put(String.valueOf(fileItem.getId()), fileItem.toJson());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        result.put(root);


        return result;
    }

    /**
     * Hashes a JSON array of id and updated_at pairs in list order. Reordering the list, adding or
     * removing an item, or a new update stamp all change the hashed text.
     */
    public String hashUpdates() {
        JSONArray fileList = new JSONArray();

        for (FileItem fileItem : this) {
            JSONObject itemState = new JSONObject();

            try {
                itemState.put("id", fileItem.getId());
                itemState.put("updated_at", fileItem.getUpdatedAt());

            } catch (Exception e) {
                e.printStackTrace();
            }

            fileList.put(itemState);
        }

        return CryptoUtils.sha256Hex(fileList.toString().getBytes());
    }

    public FileItem getParent() {
        return parent;
    }

    /**
     * Returns -1 when the list has no parent, the same no-parent value FileItem uses.
     */
    public int getParentId() {
        if (parent != null) {
            return parent.getId();

        } else {
            return -1;
        }
    }

    public FileItem findById(int id) {
        for (FileItem item : this) {
            if (item.getId() == id) {
                return item;
            }
        }

        return null;
    }

    public int indexOfId(int id) {
        for (FileItem item : this) {
            if (item.getId() == id) {
                return indexOf(item);
            }
        }

        return -1;
    }

    /**
     * For each item, walks up through parents found in this list while the parent id is above 0,
     * putting "/" and the parent's title in front of the path. The walk stops at a parent that is
     * not in the list. Example: an item with path "/" under "b" (id 5), which is under "a" (id 3,
     * parent 0), gets "/b/" and then "/a/b/". If the item is shared, the result is "/shared/a/b/".
     */
    public void resolvePaths() {
        for (FileItem item : this) {
            int parent = item.getParentId();
            while (parent > 0) {
                FileItem parentItem = findById(parent);
                if (parentItem == null) {
                    break;
                }
                String itemPath = item.getPath();
                item.setPath("/" + parentItem.getTitle() + itemPath);
                parent = parentItem.getParentId();
            }

            if (item.isShared()) {
                item.setPath("/" + "shared" + item.getPath());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this);
        dest.writeParcelable(parent, flags);
    }
}
