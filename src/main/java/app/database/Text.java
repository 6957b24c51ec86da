/*
 * fromJson and toJson use the column names text_title and text_body as keys next to BaseModel's
 * core fields. Output from toJson can therefore be read back through the JSON constructor. save
 * and create persist through the DAO from DaoProvider. The holder reloads the note from its
 * Content entry on every bind.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The database class for the table containing all text items
 * saved by the user inside the app.
 */
@DatabaseTable(tableName = "db_text")
public class Text extends BaseModel {

    public Text() {

    }

    public Text(String title, String body) {
        this.title = title;
        this.body = body;
    }

    @DatabaseField(columnName = "text_title")
    private String title;
    @DatabaseField(columnName = "text_body")
    private String body;

    public Text(JSONObject json) {
        this.fromJson(json);
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Removes only this row. The Content entry that links it is removed by Content.delete after
     * this returns.
     */
    public void delete(boolean sync) {
        try {
            Text.getDao().delete(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if the lookup throws.
     */
    public static Dao<Text, Integer> getDao() {
        Dao<Text, Integer> dao = null;

        try {
            dao = DaoProvider.getDao(Text.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return dao;
    }

    /**
     * Follows the same rule as the other models with the branches swapped: a nonzero ID updates,
     * and 0 inserts and lets the ID be generated.
     */
    public void save() {
        try {
            // Was ID initialized?
            if (localId != 0) {
                Text.getDao().update(this);
            } else {
                Text.getDao().create(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always inserts, so an ID read from JSON is kept, because the ID column allows generated-ID
     * inserts.
     */
    public void create() {
        try {
            Text.getDao().create(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing text_title also skips text_body, because both reads share one try block. The error
     * is only printed.
     */
    public void fromJson(JSONObject data) {
        super.fromJson(data);

        try {
            title = data.getString("text_title");
            body = data.getString("text_body");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        JSONObject list = null;
        try {
            // getClass() puts the runtime class name into class_name, so a subclass would report
            // its own name.
            list = this.toBaseJson(getClass());
            list.put("text_title", title);
            list.put("text_body", body);

        } catch (JSONException e) {
            // A JSONException from put makes the whole result null rather than partial.
            list = null;
        }
        return list;
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {

        TextView titleView, bodyView;
        ImageView iconView;
        SelectableListAdapter selection;
        Context context;

        public TextViewHolder(View view, SelectableListAdapter selection, Context context) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.tv_title);
            bodyView = (TextView) view.findViewById(R.id.tv_body);
            iconView = (ImageView) view.findViewById(R.id.ivIcon);

            this.selection = selection;
            this.context = context;
        }

        /**
         * Reloads the note by ID through the Content entry, then sets the title, body and icon
         * before the selection background.
         */
        public void bind(Content object) {
            Text text = object.getText();

            titleView.setText(text.title);
            bodyView.setText(text.body);
            iconView.setImageResource(R.drawable.ic_note_text_grey600_24dp);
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
