/*
 * Shows a FileList in a RecyclerView and reports taps through an ItemListCallback.
 * onCreateViewHolder inflates the row and attaches one click listener per holder. That listener
 * looks up the item at the holder's current adapter position when the tap happens, so it follows
 * the holder to whatever item it is bound to. onBindViewHolder only sets the title and the kind
 * icon. setItems swaps the backing list without any notify call, so the caller has to notify the
 * RecyclerView for the change to show.
 */
package ui.filelist;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.strategeens.geens.R;

import app.storage.ItemListCallback;
import model.FileItem;
import model.FileList;

public class ItemSelectAdapter extends RecyclerView.Adapter<ItemSelectAdapter.ItemSelectViewHolder> {
    private FileList items;
    //Listener notified when an item is selected
    private ItemListCallback listener;

    public ItemSelectAdapter(FileList items) {
        this.items = items;
    }

    public void setItems(FileList items) {
        this.items = items;
    }


    /**
     * Sets the listener to notice when select a item from the adapter
     */
    public void setItemListener(ItemListCallback listener) {
        this.listener = listener;
    }

    @Override
    public ItemSelectAdapter.ItemSelectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_item, parent, false);
        final ItemSelectAdapter.ItemSelectViewHolder holder = new ItemSelectAdapter.ItemSelectViewHolder(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at tap time, so setItemListener also works for
                // holders created earlier. With no listener set, a tap does nothing.
                if (listener != null)
                    listener.onItemSelected(items.get(holder.getAdapterPosition()));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemSelectAdapter.ItemSelectViewHolder holder, int position) {
        FileItem i = items.get(position);
        holder.titleView.setText(i.getDisplayName());
        // Kinds 0 and 1 share the folder icon and kind 2 gets the attachment icon. Other kinds
        // leave the icon from the holder's previous binding.
        switch (i.getKind()) {
            case 0:
                holder.iconView.setImageResource(R.drawable.ic_folder_grey600_24dp);
                break;
            case 1:
                holder.iconView.setImageResource(R.drawable.ic_folder_grey600_24dp);
                break;
            case 2:
                holder.iconView.setImageResource(R.drawable.ic_attachment_grey600_24dp);
                break;
            default:
                break;
        }
    }

    /**
     * Finds the title and icon views once per holder, so each bind only sets their contents.
     */
    public class ItemSelectViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView iconView;
        public ItemSelectViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.tv_title);
            iconView = (ImageView) v.findViewById(R.id.ivIcon);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
