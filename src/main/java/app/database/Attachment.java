/*
 * Stores an attachment, either a photo or a file, whose contents live in AttachedFile entries, and
 * supplies a RecyclerView holder that draws it in a list. Entries are found through the
 * AttachedFile table by this row's ID. deleteWithFiles removes the row, then each entry's file and
 * row. uploadInChunks reads the joined bytes and hands one JSON payload per chunk to a callback.
 * The holder shows the title, a type icon and the selection background.
 */
package app.database;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.strategeens.geens.R;

import app.storage.EncodingUtils;
import app.storage.FileUtils;
import app.storage.JsonCallback;
import ui.filelist.SelectableListAdapter;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "attachments")
public class Attachment extends BaseModel {
    @DatabaseField(columnName = "title")
    private String title;
    @DatabaseField(columnName = "type")
    private int type;
    @DatabaseField(columnName = "mime_type")
    private String mimeType;

    public Attachment() {

    }

    /**
     * Lets the anonymous ChunkSplitter in uploadInChunks reach this attachment, because inside
     * that class "this" refers to the splitter.
     */
    public Attachment self() {
        return this;
    }

    /*
        Fragment types:
            0 => Photo
            1 => File
    */

    public Attachment(String title, int type, String mimeType) {
        this.title = title;
        this.type = type;
        this.mimeType = mimeType;
    }

    public Attachment(JSONObject json) {
        this.fromJson(json);
    }

    public static com.j256.ormlite.dao.Dao<Attachment, Integer> getDao() {
        com.j256.ormlite.dao.Dao<Attachment, Integer> dao = null;

        try {
            dao = DaoProvider.getDao(Attachment.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }

        return dao;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the AttachedFile rows that point at this ID, highest ID first, or null if the query
     * throws.
     */
    public List<AttachedFile> getEntries() {
        List<AttachedFile> entries = null;
        try {
            entries = AttachedFile.getDao().queryBuilder().orderBy("id", false).where().eq("file_content_id", getId()).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return entries;
    }

    /**
     * The attachment row is deleted first. getEntries still works afterwards because it queries by
     * the ID held in memory, not by the deleted row.
     */
    public void deleteWithFiles(boolean sync) {
        try {
            Attachment.getDao().delete(this);
            for (AttachedFile file : getEntries()) {
                file.delete(sync);
            }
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
     * Always inserts, even with a nonzero localId. Because the ID column allows generated-ID
     * inserts, an ID read from JSON is kept.
     */
    public void create() {
        try {
            getDao().create(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys are read in order, so a missing title also leaves type and mime type unset. The
     * exception is only printed.
     */
    public void fromJson(JSONObject json) {
        super.fromJson(json);

        try {
            title = json.getString("title");
            type = json.getInt("type");
            mimeType = json.getString("mime_type");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void uploadInChunks(JSONObject basePayload, JsonCallback callback) {
        // The chunk count divides the byte length by 1,024,000 and rounds up, so 2,500,000 bytes
        // gives 3.0. It stays a double and is sent that way in every chunk payload.
        double chunks = Math.ceil(readBytes().length / 1.024E06);

        FileUtils.ChunkSplitter splitter = new FileUtils.ChunkSplitter(readBytes()) {

            @Override
            public void onChunk(byte[] chunk, int chunkNumber) {
                try {
                    // Each chunk carries the core fields plus title, type and MIME type, so every
                    // payload stands on its own.
                    JSONObject base64Json = toBaseJson(Attachment.class);
                    base64Json.put("title", self().title);
                    base64Json.put("type", self().type);
                    base64Json.put("mime_type", self().mimeType);
                    base64Json.put("chunk_number", chunkNumber);
                    base64Json.put("chunks", chunks);
                    base64Json.put("base64", EncodingUtils.toBase64(chunk));
                    // The same basePayload object is reused, with its value key replaced for each
                    // chunk. The callback must therefore use or copy it before the next chunk
                    // arrives. A JSONException silently skips that chunk's callback.
                    basePayload.put("value", base64Json);

                    callback.onJson(basePayload);
                }catch (JSONException ignored) { }
            }
        };

        splitter.split();
    }

    /**
     * Returns the bytes of the attachment, joined from its chunks into a file and read back.
     */
    public byte[] readBytes() {
        return FileUtils.readFile(FileUtils.joinChunks(this));
    }

    public String getMimeType() {
        return mimeType;
    }

    public static class AttachmentViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView iconView;
        ImageView thumbnailView;
        Context context;
        SelectableListAdapter selection;

        public AttachmentViewHolder(View view, SelectableListAdapter selection, Context context) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.tv_title);
            iconView = (ImageView) view.findViewById(R.id.ivIcon);
            thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);

            this.selection = selection;
            this.context = context;
        }

        public void bind(Content object) {
            Attachment fragment = object.getFileContent();

            // Splits at the first dot only. ".hidden" gives ["", "hidden"] and "name." gives
            // ["name", ""], so both are shown with their dots removed, as is a title with no dot.
            // "a.b.c" gives ["a", "b.c"] and is shown unchanged.
            String[] strings = fragment.getTitle().split("\\.", 2);
            if (strings.length != 2 || strings[0].equals("") || strings[1].equals("")) {
                titleView.setText(fragment.getTitle().replace(".", ""));
            } else {
                titleView.setText(fragment.getTitle());
            }

            // The thumbnail stays hidden for images and other files alike
            if (fragment.getMimeType() != null && fragment.getMimeType().contains("image")) {
                thumbnailView.setVisibility(View.GONE);
            } else
                thumbnailView.setVisibility(View.GONE);

            // Types other than 0 and 1 leave whatever icon the recycled view showed last.
            switch (fragment.type) {
                case 0: // photo
                    iconView.setImageResource(R.drawable.ic_camera_grey600_24dp);
                    break;
                case 1: // file
                    iconView.setImageResource(R.drawable.ic_attachment_grey600_24dp);
                    break;
            }

            updateBackground();
        }

        /**
         * Reads the selection state by adapter position, so it has to run again whenever the
         * selection changes, not only on bind.
         */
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
