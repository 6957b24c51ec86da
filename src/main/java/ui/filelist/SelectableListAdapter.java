/*
 * Shows a mixed list of Content in a RecyclerView, with one layout and holder class per content
 * type, and keeps a multi-selection of adapter positions. While any position is selected, taps go
 * to the ItemClickListener passed in. Otherwise they go to this adapter's own onItemClick, which
 * opens a folder or a text viewer on the OfflineFilesFragment, or hands an attachment file to
 * another app. Long clicks go to the ItemClickListener whenever one is set. The selection lives in
 * a SparseBooleanArray keyed by position, and clearSelection redraws the affected rows through the
 * fragment's offlineList.
 */
package ui.filelist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.strategeens.geens.R;

import app.database.Attachment;
import app.database.Catalog;
import app.database.Content;
import app.database.Text;
import app.storage.EncodingUtils;
import app.storage.FileUtils;
import app.storage.ListUtils;
import model.Folder;
import ui.files.OfflineFilesFragment;
import ui.files.TextViewerFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements OnItemClickListener {

    //Current List
    private List<Content> items;
    //Context passed to the view holders and used to open files
    private Context context;
    //Fragment that opens folders and texts
    private OfflineFilesFragment navigator;
    //Handles clicks and long clicks while items are selected
    private ItemClickListener selectionListener;
    //Click Listener
    private OnItemClickListener listener;
    //Holds selected positions
    private SparseBooleanArray selected;

    /**
     * Create new Selectable List Adapter
     */
    public SelectableListAdapter(Context context, List<Content> items, OfflineFilesFragment navigator,
                                 ItemClickListener selectionListener) {
        this.items = items;
        this.context = context;
        this.navigator = navigator;
        selected = new SparseBooleanArray();
        this.selectionListener = selectionListener;
        // The adapter registers itself as the plain click listener, so taps made outside selection
        // mode reach its own onItemClick.
        setClickListener(this);
    }

    public void setItems(List<Content> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // The view type comes from getItemViewType, which is the Content's own type. Type 0
        // inflates the catalog row, 1 the note row and 2 the attachment row. Any other type breaks
        // out of the switch and reaches the final return of null.
        switch (i) {
            case 0:
                //Generate a view for catalogs
                View catalogItem = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.lv_item_catalog, viewGroup, false);
                //Create view holder
                final Catalog.CatalogViewHolder viewHolder = new Catalog.CatalogViewHolder(catalogItem, this, context);
                //Handle click
                catalogItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Selection mode is on whenever at least one position is selected. The tap
                        // then goes to the selection listener with the holder and its current
                        // adapter position, instead of opening the item.
                        if (getSelectedCount() > 0) {
                            if (selectionListener != null)
                            //failsafe
                                selectionListener.onItemClick(viewHolder, viewHolder.getAdapterPosition());
                        } else {
                            if (listener != null)
                                listener.onItemClick(view, viewHolder.getAdapterPosition());
                        }
                    }
                });
                catalogItem.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // With no selection listener, returning true still reports the long press
                        // as consumed, so Android does not also fire a normal click for it.
                        if (selectionListener != null)
                            return selectionListener.onItemLongClick(viewHolder, viewHolder.getAdapterPosition());
                        return true;
                    }
                });
                //Return the holder
                return viewHolder;

            case 1:
                //Generate a view for texts
                View textItem = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.lv_item_note, viewGroup, false);
                //Create view holder
                final Text.TextViewHolder textViewHolder = new Text.TextViewHolder(textItem, this, context);
                //Handle click
                textItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same routing as for catalog rows: the selection listener while anything
                        // is selected, the plain listener otherwise.
                        if (getSelectedCount() > 0) {
                            if (selectionListener != null)
                            //failsafe
                                selectionListener.onItemClick(textViewHolder, textViewHolder.getAdapterPosition());
                        } else {
                            if (listener != null)
                                listener.onItemClick(view, textViewHolder.getAdapterPosition());
                        }
                    }
                });
                textItem.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // As for catalog rows, the selection listener's result decides whether the
                        // long press counts as consumed.
                        if (selectionListener != null)
                            return selectionListener.onItemLongClick(textViewHolder, textViewHolder.getAdapterPosition());
                        return true;
                    }
                });
                //Return the holder
                return textViewHolder;

            case 2:
                //Generate a view for attachments
                View attachmentItem = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.lv_item_attachment, viewGroup, false);
                //Create view holder
                final Attachment.AttachmentViewHolder attachmentViewHolder = new Attachment.AttachmentViewHolder(attachmentItem, this, context);
                //Handle click
                attachmentItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Attachment rows route taps the same way. Outside selection mode the
                        // plain listener leads to sharing the file.
                        if (getSelectedCount() > 0) {
                            if (selectionListener != null)
                            //failsafe
                                selectionListener.onItemClick(attachmentViewHolder, attachmentViewHolder.getAdapterPosition());
                        } else {
                            if (listener != null)
                                listener.onItemClick(view, attachmentViewHolder.getAdapterPosition());
                        }
                    }
                });
                attachmentItem.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (selectionListener != null)
                            return selectionListener.onItemLongClick(attachmentViewHolder, attachmentViewHolder.getAdapterPosition());
                        return true;
                    }
                });
                //Return the holder
                return attachmentViewHolder;

            default:
                break;
        }
        // Reached only for view types other than 0, 1 and 2.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Each cast relies on onCreateViewHolder having built the matching holder class for the
        // same view type, so both switches must keep the same mapping from type to holder.
        Content thisContent = items.get(position);
        switch (getItemViewType(position)) {
            case 0:
                ((Catalog.CatalogViewHolder) viewHolder).bind(thisContent);
                break;
            case 1:
                ((Text.TextViewHolder) viewHolder).bind(thisContent);
                break;
            case 2:
                ((Attachment.AttachmentViewHolder) viewHolder).bind(thisContent);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Holder creation and binding both depend on this number, so the item list must not change
        // between the two for the same position.
        return items.get(position).getType();
    }

    /**
     * Checks to see if itemPosition is selected
     */
    public boolean isSelected(int itemPosition) {
        // Builds the full list of selected keys and then scans it, so each call takes time in
        // proportion to the number of selected items.
        return getSelectedPositions().contains(itemPosition);
    }

    /**
     * Clears the selection of all selected items
     */
    public void clearSelection() {
        // The positions are copied before clear() so that the previously selected rows can still
        // be redrawn afterwards.
        List<Integer> selectedItems = getSelectedPositions();
        selected.clear();
        for (Integer i : selectedItems) {
            // Make sure we aren't getting null views
            if (navigator.offlineList.findViewHolderForAdapterPosition(i) == null) {
                notifyItemChanged(i);
            } else {
                switch (getItemViewType(i)) {
                    case 0:
                        ((Catalog.CatalogViewHolder) navigator.offlineList.findViewHolderForAdapterPosition(i)).updateBackground();
                        break;
                    case 1:
                        ((Text.TextViewHolder) navigator.offlineList.findViewHolderForAdapterPosition(i)).updateBackground();
                        break;
                    case 2:
                        ((Attachment.AttachmentViewHolder) navigator.offlineList.findViewHolderForAdapterPosition(i)).updateBackground();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Count the currently selected items
     */
    public int getSelectedCount() {
        // Within this class, toggleSelection only stores true and deletes keys on deselect, so the
        // array's size equals the number of selected positions.
        return selected.size();
    }

    /**
     * Get a list of the selected positions
     */
    public List<Integer> getSelectedPositions() {
        // SparseBooleanArray keeps its keys in ascending order, so the returned list is sorted by
        // position.
        List<Integer> selectedItems = new ArrayList<>(selected.size());
        for (int i = 0; i < selected.size(); i++) {
            selectedItems.add(selected.keyAt(i));
        }
        return selectedItems;
    }

    /**
     * Get the selected positions in a SparseBooleanArray
     */
    public SparseBooleanArray getSelection() {
        // Returns the live array, not a copy, so a caller that changes it changes this adapter's
        // selection.
        return selected;
    }

    /**
     * Toggles the selection of the item at index itemPosition
     */
    public void toggleSelection(RecyclerView.ViewHolder viewHolder, int itemPosition) {
        // get with a default of false treats a missing key as unselected. Example: toggling
        // position 3 puts 3 as true, and toggling it again deletes key 3, so the count goes from 0
        // to 1 and back to 0.
        if (selected.get(itemPosition, false)) {
            selected.delete(itemPosition);
        } else {
            selected.put(itemPosition, true);
        }
        // Only the holder passed in is redrawn, by its concrete class. A holder of any other class
        // is left unchanged.
        if (viewHolder instanceof Attachment.AttachmentViewHolder)
            ((Attachment.AttachmentViewHolder) viewHolder).updateBackground();
        else if (viewHolder instanceof Text.TextViewHolder)
            ((Text.TextViewHolder) viewHolder).updateBackground();
        else if (viewHolder instanceof Catalog.CatalogViewHolder)
            ((Catalog.CatalogViewHolder) viewHolder).updateBackground();
    }

    // Click Listener
    @Override
    public void onItemClick(View v, int position) {
        // Handle the open of a content
        Bundle extras = new Bundle();
        // Type 0 opens a Folder built from the content's catalog id and its value. Type 1 opens a
        // TextViewerFragment whose extras carry the text id and the titles of the whole current
        // list. Type 2 rebuilds the file from its chunks and offers it to a viewer app.
        switch (items.get(position).getType()) {
            case 0:
                navigator.openFolder(new Folder(items.get(position).getContentCatalog().getId(),
                        items.get(position).getValue()));
                break;
            case 1:
                extras.putInt("text_id", items.get(position).getText().getId());
                extras.putStringArrayList("allTitles", ListUtils.getTitles(items));
                navigator.openFragment(new TextViewerFragment(), extras);
                break;
            case 2:
                Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                // joinChunks runs before the try block, so an exception it throws is not handled
                // by the catch clauses below.
                File fileToShare = FileUtils.joinChunks(items.get(position).getFileContent());
                // The read grant lets the receiving app open the content URI that the FileProvider
                // issues for this file.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    // getUriForFile throws IllegalArgumentException when the file lies outside the
                    // paths configured for this provider authority. That case is logged with the
                    // file name and nothing is opened.
                    Uri uri = FileProvider.getUriForFile(
                            context.getApplicationContext(), "com.strategeens.geens.provider", fileToShare);
                    String mime = EncodingUtils.guessMimeType(fileToShare.getName());
                    shareIntent.setDataAndType(uri, mime);
                    // resolveActivity returns null when no installed app can view this URI and
                    // MIME type. A toast is shown in that case instead of calling startActivity,
                    // which would otherwise throw.
                    if (shareIntent.resolveActivity(navigator
                            .getActivity().getPackageManager()) != null){
                        context.startActivity(shareIntent); //Open the file
                    } else {
                        Toast.makeText(context, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
                    }
                } catch (IllegalArgumentException e) {
                    Log.e(
                            "File Selector",
                            "The selected file can't be shared: " + fileToShare.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set the click listener
     */
    private void setClickListener(OnItemClickListener itemClickListener) {
        // Called only from the constructor, with the adapter itself.
        listener = itemClickListener;
    }

    /**
     * Implemented by whatever manages selection mode. When set, it receives taps while anything is
     * selected and every long click, each with the holder and its adapter position.
     * onItemLongClick's result is passed back to Android as the long-click result.
     */
    public interface ItemClickListener {
        void onItemClick(RecyclerView.ViewHolder viewHolder, int pos);
        boolean onItemLongClick(RecyclerView.ViewHolder viewHolder, int pos);
    }

}
