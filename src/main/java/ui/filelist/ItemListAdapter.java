/*
 * Binds a FileList to ListView rows, showing each item's display name and an icon chosen by its
 * kind. getCount and getItem are overridden to read the held FileList directly, and getItem goes
 * through getItemAt so both return the same FileItem for a position. getView reuses a passed view
 * when there is one and inflates item_list_item otherwise.
 */
package ui.filelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.strategeens.geens.R;

import model.FileItem;
import model.FileList;

public class ItemListAdapter extends ArrayAdapter {

    private Context context;
    private FileList items;

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    public ItemListAdapter(Context context, int textViewResourceId, FileList items) {
        super(context, textViewResourceId, items);

        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public FileItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        FileItem item = getItemAt(position);
        // recycle views
        if (view == null) {
            view = inflater.inflate(R.layout.item_list_item, null);
        }

        // Any exception while filling the row is printed and swallowed, so a view is still
        // returned even if it was only partly filled.
        try {
            TextView title = (TextView) view.findViewById(R.id.tv_title);
            title.setText(item.getDisplayName());

            ImageView iconView = (ImageView) view.findViewById(R.id.ivIcon);

            if (item == null)
                iconView.setImageResource(R.drawable.ic_folder_grey600_24dp);
            else {
                // Kinds 0 and 1 both get the folder icon and kind 2 the attachment icon. Any other
                // kind sets nothing, so a reused row keeps whatever icon it showed before.
                switch (item.getKind()) {
                    case 0:
                        iconView.setImageResource(R.drawable.ic_folder_grey600_24dp);
                        break;
                    case 1:
                        iconView.setImageResource(R.drawable.ic_folder_grey600_24dp);
                        break;
                    case 2:
                        iconView.setImageResource(R.drawable.ic_attachment_grey600_24dp);
                        break;
                    default:
                        break;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
