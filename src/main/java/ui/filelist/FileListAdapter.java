/*
 * Shows FileItem entries, each a name and a folder flag, as ListView rows with a text label and an
 * icon to its left. getView inflates a row only when no recycled view is passed. It keeps a
 * FileViewHolder in the view's tag so the TextView lookup happens once per row view. The same list
 * is passed to ArrayAdapter and kept here, so the superclass counts the list that getView indexes.
 */
package ui.filelist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.strategeens.geens.R;

import java.util.List;

public class FileListAdapter extends ArrayAdapter<FileListAdapter.FileItem> {

    private Context context;
    private List<FileItem> items;

    public FileListAdapter(Context context, int textViewResourceId, List<FileItem> items) {
        super(context, textViewResourceId, items);

        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        FileViewHolder holder;
        Drawable icon;
        // A null convertView means there is no row to reuse. The inflate call passes attachToRoot
        // false because the ListView adds the row itself.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            holder = new FileViewHolder();
            v = inflater.inflate(R.layout.lv_file_list_item, parent, false);
            holder.title = (TextView) v.findViewById(R.id.tvFileListItem);
            v.setTag(holder);
        } else {
            holder = (FileViewHolder)v.getTag();
        }

        FileItem item = items.get(position);
        // The icon is chosen on every bind, not only on inflate, so a recycled row never keeps the
        // previous item's icon.
        if (item.isFolder())
            icon = context.getResources().getDrawable(R.drawable.ic_context_book);
        else
            icon = context.getResources().getDrawable(R.drawable.ic_context_record);

        holder.title.setText(items.get(position).getName());
        holder.title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        return v;
    }

    private static class FileViewHolder {
        TextView title;
    }

    public static class FileItem {

        private String name;
        private boolean folder;

        public FileItem(String name, boolean folder) {
            this.name = name;
            this.folder = folder;
        }

        public boolean isFolder() { return folder; }

        public String getName() { return name; }
    }
}
