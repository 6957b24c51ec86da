/*
 * Each row links one item into a parent catalog. It holds a type code and a foreign key to one
 * target: a child catalog, a text or an attachment, chosen by the constructor used. The getters
 * reload the referenced rows by ID from their DAOs, so titles, JSON output and sorting read
 * current database values. Deleting a row first deletes its target, which for a catalog cascades
 * through that catalog's own entries. compareWith sets list order: catalogs come before other
 * items, then titles are sorted naturally, ignoring case.
 */
package app.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "db_content")
public class Content extends BaseModel implements Comparable {

    /**
     * The catalog this item sits in. Catalog.delete finds its children through this column.
     */
    @DatabaseField(columnName = "content_id", foreign = true)
    private Catalog parent;
    @DatabaseField(columnName = "type")
    private int type;
    /**
     * Set only when type is 0. The other two target fields stay null in that case.
     */
    @DatabaseField(columnName = "content_catalog_id", foreign = true)
    private Catalog contentCatalog;
    @DatabaseField(columnName = "text_id", foreign = true)
    private Text text;
    @DatabaseField(columnName = "file_content_id", foreign = true)
    private Attachment fileContent;

    // type: 0 => catalog
    // type: 1 => text
    // type: 2 => fragment

    public Content() {

    }

    public Content(Catalog parent, Catalog contentCatalog) {
        this.parent = parent;
        this.contentCatalog = contentCatalog;
        this.type = 0;
    }

    public Content(Catalog parent, Text text) {
        this.text = text;
        this.parent = parent;
        this.type = 1;
    }

    public Content(Catalog parent, Attachment fragment) {
        this.fileContent = fragment;
        this.parent = parent;
        this.type = 2;
    }

    /**
     * fromJson reads only the core fields, so the type and references always come from the
     * arguments, never from the JSON.
     */
    public Content(JSONObject json, Catalog parent, Text text) {
        this.fromJson(json);
        this.text = text;
        this.parent = parent;
        this.type = 1;
    }

    public Content(JSONObject json, Catalog parent, Attachment fragment) {
        this.fromJson(json);
        this.fileContent = fragment;
        this.parent = parent;
        this.type = 2;
    }

    public Content(JSONObject json, Catalog parent, Catalog catalog) {
        this.fromJson(json);
        this.parent = parent;
        this.contentCatalog = catalog;
        this.type = 0;
    }

    /**
     * The foreign field may hold only the ID, so the full catalog is read with queryForId on every
     * call. The result is null if no row has that ID or if the query throws.
     */
    public Catalog getContentCatalog() {
        Catalog contentCatalog = null;
        try {
            contentCatalog = Catalog.getDao().queryForId(this.contentCatalog.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return contentCatalog;
    }

    public Attachment getFileContent() {
        Attachment fileContent = null;
        try {
            fileContent = Attachment.getDao().queryForId(this.fileContent.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return fileContent;
    }

    public Catalog getParent() {
        Catalog parent = null;
        try {
            parent = Catalog.getDao().queryForId(this.parent.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return parent;
    }

    public Text getText() {
        Text text = null;
        try {
            text = Text.getDao().queryForId(this.text.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return text;
    }

    // Returns the title of the item
    public String getValue() {
        // Any type other than 0, 1 or 2 leaves this null.
        String content = null;

        switch (getType()) {
            case 0:
                content = getContentCatalog().getTitle();
                break;
            case 1:
                content = getText().getTitle();
                break;
            case 2:
                content = getFileContent().getTitle();
                break;
        }
        return content;
    }

    public int getType() {
        return type;
    }

    public static com.j256.ormlite.dao.Dao<Content, Integer> getDao() {
        com.j256.ormlite.dao.Dao<Content, Integer> dao = null;

        try {
            dao = DaoProvider.getDao(Content.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return dao;
    }

    /**
     * The null checks cover a target whose row is already gone, since queryForId then returns
     * null.
     */
    private void deleteTarget(boolean sync) {
        switch (type) {
            case 0:
                Catalog catalog = getContentCatalog();
                if (catalog != null) catalog.delete(sync);
                break;
            case 1:
                Text note = getText();
                if (note != null) note.delete(sync);
                break;
            case 2:
                Attachment attachment = getFileContent();
                if (attachment != null) attachment.deleteWithFiles(sync);
                break;
        }
    }

    /**
     * The target is removed before this link row. The target delete methods catch their own
     * SQLExceptions, and a target already gone is skipped, so this row is deleted even if the
     * target delete fails.
     */
    public void delete(boolean sync) {
        try {
            deleteTarget(sync);
            Content.getDao().delete(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * An ID of 0 means the row was not yet inserted. A row built from JSON carries its ID, so it
     * goes to update.
     */
    public void save() {
        try {
            // Was ID initialized?
            if (localId == 0) {

                Content.getDao().create(this);
            } else {
                Content.getDao().update(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void create() {
        try {
            Content.getDao().create(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fromJson(JSONObject json) {
        super.fromJson(json);
    }

    /**
     * Writes the type, the parent ID with the parent's full JSON, and the target ID. The value key
     * holds the target's JSON for catalogs and texts, but attachments get only their ID.
     */
    public JSONObject toJson() {
        JSONObject list = this.toBaseJson(Content.class);
        try {
            list.put("type", type);
            if (parent != null) {
                list.put("parent_id", parent.getId());
                list.put("parent_catalog", getParent().toJson());
            } else {
                list.put("parent_id", -1);
                // In org.json, putting a null value removes the key, so parent_catalog is absent
                // and parent_id -1 marks the missing parent.
                list.put("parent_catalog", null);
            }

            switch (type) {
                case 0:
                    list.put("content_id", contentCatalog.getId());
                    list.put("value", getContentCatalog().toJson());
                    break;
                case 1:
                    list.put("text_id", text.getId());
                    list.put("value", getText().toJson());
                    break;
                case 2:
                    list.put("file_content_id", fileContent.getId());
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    // Catalogs come first, then items are ordered by title with digit runs compared numerically
    @Override
    public int compareTo(Object x) {
        // The cast throws ClassCastException for anything other than a Content.
        return compareWith((Content) x);
    }

    public int compareWith(Content x) {
        // Type 3 sorts after everything else. It is checked before the catalog rule, so it follows
        // catalogs too.
        if (getType() == 3) {
            return 1;
        } else if (x.getType() == 3) {
            return -1;
        }

        // Catalogs come before texts and attachments whatever their titles. Two catalogs, or two
        // non-catalogs, fall through to the title comparison.
        if (getType() == 0 && x.getType() > 0) {
            return -1;
        } else if (getType() > 0 && x.getType() == 0) {
            return 1;
        }

        // Titles are lowercased, so letter case does not affect the order.
        String s1 = "", s2 = "";
        if (getType() == 0)
            s1 = getContentCatalog().getTitle().toLowerCase();
        else if (getType() == 2)
            s1 = getFileContent().getTitle().toLowerCase();
        else if (getType() == 1)
            s1 = getText().getTitle().toLowerCase();

        if (x.getType() == 0)
            s2 = x.getContentCatalog().getTitle().toLowerCase();
        else if (x.getType() == 2)
            s2 = x.getFileContent().getTitle().toLowerCase();
        else if (x.getType() == 1)
            s2 = x.getText().getTitle().toLowerCase();

        if (s1 == null || s2 == null)
            return 0;

        int len1 = s1.length();
        int len2 = s2.length();
        int ret = 0;

        // Walks both titles one run at a time, where a run is a maximal block of digits or of
        // non-digits. For "file2" against "file10", the runs "file" and "file" are equal. The
        // digit runs "2" and "10" then compare by length, 1 - 2 = -1, so file2 sorts first.
        for(int i = 0, j = 0; i < len1 && j < len2; ) {
            String ts1 = readChunk(s1, len1, i);
            i += ts1.length();
            String ts2 = readChunk(s2, len2, j);
            j += ts2.length();

            // Digit runs compare by length first, then digit by digit, so large numbers never have
            // to fit in an int. Leading zeros count toward the length, so "7" sorts before "007".
            if (isDigit(ts1.charAt(0)) && isDigit(ts2.charAt(0))) {
                int len = ts1.length();
                ret = ts1.length() - ts2.length();

                if (ret == 0)
                    for (int n = 0; n < len; n++) {
                        if ((ret = ts1.charAt(n) - ts2.charAt(n)) != 0)
                            break;
                    }
            } else {
                // When only one run is numeric, plain string order decides, and digits sort before
                // letters.
                ret = ts1.compareTo(ts2);
            }
            if (ret != 0)
                break;
        }

        // When every compared run matched, the shorter title comes first. For example, "v2" sorts
        // before "v2b".
        return ret == 0 ? len1 - len2 : ret;
    }

    private final boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Requires idx below len. Returns the run that starts at idx, for example "12" from "ab12c" at
     * index 2. The caller advances by the run's length.
     */
    private final String readChunk(String s, int len, int idx) {
        StringBuilder ret = new StringBuilder();
        char c = s.charAt(idx++);
        ret.append(c);

        if (isDigit(c)) {
            for (; idx < len; idx++) {
                c = s.charAt(idx);
                if (!isDigit(c))
                    break;
                ret.append(c);
            }
        } else {
            for (; idx < len; idx++) {
                c = s.charAt(idx);
                if (isDigit(c))
                    break;
                ret.append(c);
            }
        }

        return ret.toString();
    }

}
