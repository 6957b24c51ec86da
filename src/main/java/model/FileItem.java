/*
 * Represents a file or folder entry. Its title, extension and mime type travel encrypted under the
 * item's own ShareAccess password, while id, parent, state, dates, size and sharing lists travel
 * as plain JSON. fromJson decodes server records, and toEncryptedJson and encryptMetaData build
 * the encrypted form. toJson and fromSearchJson round-trip a flat record for FileList's search
 * index. The mime type sets the kind, and compareTo sorts by kind first, then by a key chosen in
 * the preferences.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import app.Session;
import app.storage.EncodingUtils;
import crypto.CryptoUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileItem implements Parcelable, Comparable {
    public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };

    /**
     * Read once when the class initializes: true, the default, gives 1 and false gives -1. Later
     * changes to the preference do not reach this field.
     */
    private static final int sortDirection = Session.getInstance().getPreferences().get("file_order_direction", true) ? 1 : -1;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private int id;
    private int parentId;
    /**
     * 0 marks the ".." entry from createParentEntry, 1 a directory and 2 any other item; lower
     * kinds sort first.
     */
    private int kind;
    private int state;
    private FileItem parent;

    private String extension;
    private String mimeType;
    private String title;
    private String searchTitle;

    private String createdAt;
    private String updatedAt;
    private long size;

    private String path;

    private String hash;
    private String name;

    private String transactionId;

    /**
     * Holds the password that encrypts the title, extension and mime type. It stays null for items
     * made with the no-argument constructor until it is set.
     */
    private ShareAccess access;
    private AccessList sharedAccesses;
    /**
     * A non-null value marks a received item, even when the list is empty.
     */
    private SharedUserList receivedAccesses;
    private int childCount;

    /**
     * fromJson sets this when either access list is present; resolvePaths puts "/shared" in front
     * of the path of such items.
     */
    private boolean shared;

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value.
     */
    protected FileItem(Parcel in) {
        setId(in.readInt());
        setParentId(in.readInt());
        // setMimeType recomputes kind from the mime type, so the kind read here is set after it.
        int kind = in.readInt();
        setExtension(in.readString());
        setMimeType(in.readString());
        setKind(kind);
        setTitle(in.readString());
        setUpdatedAt(in.readString());
        setState(in.readInt());
        access = in.readParcelable(ShareAccess.class.getClassLoader());
        sharedAccesses = in.readParcelable(AccessList.class.getClassLoader());
        receivedAccesses = in.readParcelable(SharedUserList.class.getClassLoader());
        // The parent is itself parcelled, so unparcelling rebuilds the whole ancestor chain.
        parent = in.readParcelable(FileItem.class.getClassLoader());
        setCreatedAt(in.readString());
        setSize(in.readLong());
        setChildCount(in.readInt());
        setHash(in.readString());
        setTransactionId(in.readString());
        setName(in.readString());
        setShared(in.readByte() != 0);
        setPath(in.readString());
        setSearchTitle(in.readString());
    }

    /**
     * Parses a server record. The first try block stops at the first failing field and keeps what
     * it set before that. The second block reads size, name, hash and tx the same way,
     * independently of the first. No exception escapes, so a partly filled item can be returned.
     */
    public static FileItem fromJson(JSONObject json) {
        FileItem fileItem = new FileItem();

        try {
            fileItem.setId(json.getInt("id"));
            fileItem.setCreatedAt(json.optString("created_at"));
            fileItem.setUpdatedAt(json.optString("updated_at"));
            fileItem.setState(json.optInt("state"));
            fileItem.setParentId(json.optInt("parent_id", -1));

            fileItem.setChildCount(json.optInt("children"));

            // The access is required: without it the catch ends the first block before the
            // metadata is decrypted.
            String accessString = json.getString("access");
            ShareAccess shareAccess = ShareAccess.fromJson(new JSONObject(accessString));
            fileItem.setAccess(shareAccess);

            // optString gives an empty string for a missing key, so the isEmpty test skips absent
            // lists.
            String sharedAccessesString = json.optString("shared_accesses");
            if (sharedAccessesString != null && !sharedAccessesString.isEmpty()) {
                fileItem.setSharedAccesses(AccessList.fromJsonArray(new JSONArray(sharedAccessesString)));
                fileItem.setShared(true);
            }

            String receivedAccessesString = json.optString("received_accesses");
            if (receivedAccessesString != null && !receivedAccessesString.isEmpty()) {
                fileItem.setReceivedAccesses(SharedUserList.fromJson(new JSONArray(receivedAccessesString)));
                fileItem.setShared(true);
            }

            String itemMeta = json.getString("meta_data");
            JSONObject metaObject = new JSONObject(itemMeta);
            // The password from the item's own access decrypts the metadata. If decryption throws,
            // title, extension and mime type stay unset.
            String accessItemMeta = CryptoUtils.decryptFromJson(metaObject, shareAccess.getPassword());
            JSONObject itemMetaFields = new JSONObject(accessItemMeta);
            fileItem.setExtension(itemMetaFields.optString("extension"));
            fileItem.setTitle(itemMetaFields.optString("title"));

            // This runs before setMimeType, so kind is still 0 and the title and extension are
            // joined with a dot when both are non-empty: "notes" and "txt" give "notes.txt".
            fileItem.setSearchTitle(EncodingUtils.stripAccents(fileItem.getDisplayName().toLowerCase()));

            // This is last in the block, so a missing mime_type leaves every field above already
            // set.
            fileItem.setMimeType(itemMetaFields.getString("mime_type"));

        } catch (JSONException e) {
            // Only the missing mime_type case is repaired: setting null gives kind 2. Any other
            // JSON error leaves mime type and kind as they were.
            if (e.getMessage().equals("No value for mime_type")) {
                fileItem.setMimeType(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            fileItem.setSize(json.getLong("size"));
            fileItem.setName(json.getString("name"));
            fileItem.setHash(json.getString("hash"));
            fileItem.setTransactionId(json.getString("tx"));

        } catch (Exception ignored) {
        }
        return fileItem;
    }

    /**
     * Reverses toJson for the search index. toJson stores the display name as the title and no
     * extension, so "report" with "pdf" comes back as title "report.pdf" with an empty extension.
     * The access is built new, carrying only the type, so its password is the one its constructor
     * generates.
     */
    public static FileItem fromSearchJson(JSONObject json) {
        FileItem fileItem = new FileItem();

        try
        {
            fileItem.setId(json.getInt("id"));
            fileItem.setParentId(json.getInt("parent_id"));
            fileItem.setTitle(json.getString("title"));
            fileItem.setSearchTitle(json.getString("searchTitle"));
            fileItem.setMimeType(json.getString("mime_type"));
            fileItem.setUpdatedAt(json.getString("updated_at"));
            fileItem.setAccess(new ShareAccess());
            fileItem.getAccess().setType(json.getInt("type"));
            fileItem.setShared(json.getBoolean("shared"));
            fileItem.setPath(json.getString("path"));
            // Only whether the item was received from another account is kept: an empty list.
            fileItem.setReceivedAccesses(json.optBoolean("received") ? new SharedUserList() : null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileItem;
    }


    /**
     * Builds the record sent to the server: plain parent_id, state and id, next to meta_data,
     * which is the encrypted JSON text of extension, mime type and title. On any failure the trace
     * is printed and the partly built object is returned.
     */
    public JSONObject toEncryptedJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONObject payload = new JSONObject();

            payload.put("extension", getExtension());
            payload.put("mime_type", getMimeType());
            payload.put("title", getTitle());

            JSONObject encryptedPayload = CryptoUtils.encryptToJson(payload.toString().getBytes(), getAccess().getPassword());

            // -1 is the no-parent value (fromJson's default), so a null value is put instead of
            // the number -1.
            if (getParentId() != -1) {
                jsonObject.put("parent_id", getParentId());
            } else {
                jsonObject.put("parent_id", null);
            }
            jsonObject.put("meta_data", encryptedPayload.toString());
            jsonObject.put("state", getState());
            jsonObject.put("id", getId());


        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Gives the same encrypted meta_data text as toEncryptedJson, or null when anything fails,
     * including a missing access.
     */
    public String encryptMetaData() {
        try {
            JSONObject payload = new JSONObject();

            payload.put("extension", getExtension());
            payload.put("mime_type", getMimeType());
            payload.put("title", getTitle());

            JSONObject encryptedPayload = CryptoUtils.encryptToJson(payload.toString().getBytes(), getAccess().getPassword());
            return encryptedPayload.toString();

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the flat record that fromSearchJson reads back; received only records whether a
     * received list exists. Without an access the getType call fails, and the object keeps only
     * the keys put before it.
     */
    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("id", getId());
            jsonObject.put("parent_id", getParentId());
            jsonObject.put("title", getDisplayName());
            jsonObject.put("searchTitle", getSearchTitle());
            jsonObject.put("mime_type", getMimeType());
            jsonObject.put("updated_at", getUpdatedAt());
            jsonObject.put("type", getAccess().getType());
            jsonObject.put("shared", isShared());
            jsonObject.put("path", getPath());
            jsonObject.put("received", getReceivedAccesses() != null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Makes a new folder: empty extension, the directory mime type so the kind becomes 1, and
     * state 1.
     */
    public FileItem(int parentId, String title) {
        this(parentId, "", "inode/directory", title, 1);
    }

    /**
     * Every item built here gets a new ShareAccess, so its metadata is encrypted under a newly
     * generated password.
     */
    public FileItem(int parentId, String extension, String mimeType, String title, int state) {
        setParentId(parentId);
        setExtension(extension);
        setMimeType(mimeType);
        setTitle(title);
        setState(state);
        setAccess(new ShareAccess());
    }

    public FileItem() {
    }

    /**
     * Builds the ".." row for navigating up. It carries the parent's id as its own id and kind 0,
     * so it sorts before all folders and files in either direction.
     */
    public static FileItem createParentEntry(int parentId) {
        FileItem parentEntry = new FileItem();
        parentEntry.setId(parentId);
        parentEntry.setKind(0);
        parentEntry.setTitle("..");
        parentEntry.setExtension("");
        return parentEntry;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /**
     * Never returns null, even for an item that was never given an extension.
     */
    public String getExtension() {
        return this.extension != null ? this.extension : "";
    }

    public void setExtension(String extension) {
        this.extension = extension != null ? extension : "";
    }

    public String getMimeType() {
        return this.mimeType;
    }

    /**
     * Sets kind as a side effect and overwrites any earlier setKind. A caller that needs a
     * specific kind must set it afterwards, as the parcel constructor does.
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;

        if (mimeType == null) {
            this.setKind(2);
            return;
        }

        switch (mimeType) {
            case "inode/directory":
                this.setKind(1);
                return;

            default:
                this.setKind(2);
        }
    }

    public String getTitle() {
        return this.title != null ? this.title : "";
    }

    /**
     * Directories show the bare title. Otherwise a dot is added only when both parts are
     * non-empty: "notes"+"txt" gives "notes.txt", "notes"+"" gives "notes", and ""+"txt" gives
     * "txt".
     */
    public String getDisplayName() {
        if (getKind() == 1) {
            return getTitle();
        }

        return !getTitle().equals("") && !getExtension().equals("") ? getTitle() + "." + getExtension() : getTitle() + getExtension();
    }

    public void setTitle(String title) {
        this.title = title != null ? title : "";
    }

    public String getUpdatedAt() {
        return this.updatedAt == null ? "" : this.updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public ShareAccess getAccess() {
        return this.access;
    }

    public void setAccess(ShareAccess access) {
        this.access = access;
    }

    public AccessList getSharedAccesses() {
        return this.sharedAccesses;
    }

    public void setSharedAccesses(AccessList sharedAccesses) {
        this.sharedAccesses = sharedAccesses;
    }

    public SharedUserList getReceivedAccesses() {
        return this.receivedAccesses;
    }

    public void setReceivedAccesses(SharedUserList receivedAccesses) {
        this.receivedAccesses = receivedAccesses;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }


    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public FileItem getParent() {
        return parent;
    }

    public void setParent(FileItem parent) {
        this.parent = parent;
    }

    /**
     * Kind decides first and ignores sortDirection, so ".." and folders stay on top. Within one
     * kind, the file_order preference is read on every call to choose the key: 0 name, 1 creation
     * date, 2 size, and any other value name. The result is then multiplied by sortDirection.
     */
    public int compareWithItem(FileItem item) {

        if (this.getKind() < item.getKind()) {
            return -1;

        } else if (item.getKind() < getKind()) {
            return 1;

        } else {
            int result;

            switch (Session.getInstance().getPreferences().get("file_order", 0)) {
                case 0:
                    result = this.compareByName(item);
                    break;

                case 1:
                    result = this.compareByDate(item);
                    break;

                case 2:
                    result = this.compareBySize(item);
                    break;

                default:
                    result = this.compareByName(item);
                    break;
            }

            return result * sortDirection;
        }
    }

    /**
     * An unparsable or missing date makes the items compare as equal.
     */
    private int compareByDate(FileItem item) {

        int result = 0;

        if (getCreatedAt() == null || item.getCreatedAt() == null) {
            return result;
        }

        try {
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(dateFormat.parse(getCreatedAt()));

            Calendar lastDate = Calendar.getInstance();
            lastDate.setTime(dateFormat.parse(item.getCreatedAt()));

            result = currentDate.compareTo(lastDate);

            // Equal timestamps fall back to name order, so ties still get a defined order.
            if (result == 0) {
                result = compareByName(item);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    private int compareBySize(FileItem item) {
        // The long difference is clamped before the int cast because only its sign matters.
        // 5,368,709,120 minus 0 exceeds Integer.MAX_VALUE and becomes 1, where a plain cast could
        // give the wrong sign.
        long result = this.getSize() - item.getSize();

        if (result > Integer.MAX_VALUE) {
            result = 1L;

        } else if (result < Integer.MIN_VALUE) {
            result = -1L;
        }

        if (result == 0L) {
            result = compareByName(item);
        }

        return (int) result;
    }

    /**
     * Natural order on the lower-cased title and extension, joined without a dot. Both names are
     * split into alternating runs of digits and non-digits and compared run by run. Two digit runs
     * compare by length, then digit by digit, so "file2" comes before "file10": runs "2" and "10"
     * give 1 minus 2. Other pairs use String.compareTo.
     */
    private int compareByName(FileItem item) {

        String fileName = (this.getTitle() + this.getExtension()).toLowerCase();
        String itemFileName = (item.getTitle() + item.getExtension()).toLowerCase();

        if (fileName != null && itemFileName != null) {
            int index1 = 0;
            int length1 = fileName.length();
            int index2 = 0;
            int length2 = itemFileName.length();

            while (index1 < length1 && index2 < length2) {
                String chunk1 = readChunk(fileName, length1, index1);
                index1 += chunk1.length();

                String chunk2 = readChunk(itemFileName, length2, index2);
                index2 += chunk2.length();

                int result;

                if (isDigit(chunk1.charAt(0)) && isDigit(chunk2.charAt(0))) {
                    int thisChunkLength = chunk1.length();
                    // Leading zeros count toward the length, so "007" ranks after "10".
                    result = thisChunkLength - chunk2.length();

                    if (result == 0) {
                        for (int i = 0; i < thisChunkLength; ++i) {
                            result = chunk1.charAt(i) - chunk2.charAt(i);
                            if (result != 0) {
                                return result;
                            }
                        }
                    }

                } else {
                    result = chunk1.compareTo(chunk2);
                }

                if (result != 0) {
                    return result;
                }
            }

            // Reached when every run compared so far matched, e.g. "file" against "file1" gives 4
            // minus 5, so the shorter name comes first.
            return length1 - length2;

        } else {
            return 0;
        }
    }

    private final boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    /**
     * Returns the longest run starting at index whose characters are all digits or all non-digits,
     * matching the first one. Index must be below length. From "ab12c", index 0 gives "ab" and
     * index 2 gives "12".
     */
    private final String readChunk(String s, int length, int index) {
        StringBuilder result = new StringBuilder();

        char ch = s.charAt(index);
        result.append(ch);

        ++index;
        if (isDigit(ch)) {
            while (index < length) {
                ch = s.charAt(index);
                if (!isDigit(ch)) {
                    break;
                }

                result.append(ch);
                ++index;
            }
        } else {
            while (index < length) {
                ch = s.charAt(index);
                if (isDigit(ch)) {
                    break;
                }

                result.append(ch);
                ++index;
            }
        }

        return result.toString();
    }

    /**
     * An argument that is not a FileItem throws ClassCastException at the cast.
     */
    @Override
    public int compareTo(Object another) {
        return this.compareWithItem((FileItem) another);
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor; the parent is written as a nested parcelable,
     * so its ancestors go with it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getId());
        dest.writeInt(getParentId());
        dest.writeInt(getKind());
        dest.writeString(getExtension());
        dest.writeString(getMimeType());
        dest.writeString(getTitle());
        dest.writeString(getUpdatedAt());
        dest.writeInt(getState());
        dest.writeParcelable(getAccess(), flags);
        dest.writeParcelable(getSharedAccesses(), flags);
        dest.writeParcelable(getReceivedAccesses(), flags);
        dest.writeParcelable(getParent(), flags);
        dest.writeString(getCreatedAt());
        dest.writeLong(getSize());
        dest.writeInt(getChildCount());
        dest.writeString(getHash());
        dest.writeString(getTransactionId());
        dest.writeString(getName());
        dest.writeByte((byte) (isShared() ? 1 : 0));
        dest.writeString(getPath());
        dest.writeString(getSearchTitle());
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Never null: "/" stands for the root when no path was set.
     */
    public String getPath() {
        return path != null ? path : "/";
    }

    public void setPath(String path) {
        this.path = path;
        if (this.path == null) {
            this.path = "/";
        }
    }

    public String getSearchTitle() {
        if (searchTitle == null) {
            searchTitle = "";
        }
        return searchTitle;
    }

    public void setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isShared() {
        return this.shared;
    }
}
