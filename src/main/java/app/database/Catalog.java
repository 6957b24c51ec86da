/*
 * Stores a titled catalog that groups Content entries, with JSON conversion and a RecyclerView
 * holder that shows it with a folder icon. Deleting a catalog cascades through the Content entries
 * whose parent is this catalog. Each of those removes its own target first.
 */
package app.database;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.strategeens.geens.R;

import ui.filelist.SelectableListAdapter;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "db_catalog")
public class Catalog extends BaseModel {

    @DatabaseField(columnName = "title")
    private String title;

    public Catalog() {}

    public Catalog(String title) {
        this.title = title;
    }

    public Catalog(JSONObject json) {
        this.fromJson(json);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns null if the lookup throws.
     */
    public static Dao<Catalog, Integer> getDao() {
        Dao<Catalog, Integer> dao = null;

        try {
            dao = DaoProvider.getDao(Catalog.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return dao;
    }

    /**
     * Each child Content deletes its own target first, so nested catalogs are emptied the same
     * way, depth first, before this row is removed. The Content row that links this catalog into
     * its own parent is not touched here. Content.delete removes it after this returns.
     */
    public void delete(boolean sync) {
        // Delete every content entry inside the catalog before the catalog itself

        try {
            // content_id is the parent column of Content, so this finds the items inside this
            // catalog, not the entry that links to it.
            List<Content> contents = Content.getDao().queryForEq("content_id", getId());
            for (Content c : contents) {
                c.delete(sync);
            }

            getDao().delete(this);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    public void save() {
        try {
            // Was ID initialized?
            if (localId == 0) {
                getDao().create(this);
            } else {
                getDao().update(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike save, this always inserts. Because generated-ID inserts are allowed, an ID taken from
     * JSON is kept.
     */
    public void create() {
        try {
            getDao().create(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing title is only printed and leaves the field as it was.
     */
    public void fromJson(JSONObject json) {
        super.fromJson(json);

        try {
            title = json.getString("title");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the title to the core fields. A JSONException leaves the key out without notice.
     */
    public JSONObject toJson() {
        JSONObject list = this.toBaseJson(Catalog.class);
        try {
            list.put("title", title);
        } catch (JSONException e) {
        }
        return list;
    }

    public static class CatalogViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView iconView;
        SelectableListAdapter selection;
        Context context;

        public CatalogViewHolder(View view, SelectableListAdapter selection, Context context) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.tv_title);
            iconView = (ImageView) view.findViewById(R.id.ivIcon);

            this.selection = selection;
            this.context = context;
        }

        public void bind(Content object) {
            // Reloads the catalog from the database on every bind.
            Catalog list = object.getContentCatalog();

            titleView.setText(list.title);
            iconView.setImageResource(R.drawable.ic_folder_grey600_24dp);
            updateBackground();
        }

        public void updateBackground() {
            if (selection.isSelected(getAdapterPosition())) // change background color if the item is selected
            {
                itemView.setBackgroundColor(context.getResources().getColor(R.color.activated_color));
            } else {
                itemView.setBackgroundColor(context.getResources().getColor((R.color.transparent)));
            }
        }

    }

}
