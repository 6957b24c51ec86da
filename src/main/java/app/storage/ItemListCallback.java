package app.storage;

import model.FileItem;

/**
 * Receives the item picked from a list.
 */
public interface ItemListCallback {
    void onItemSelected(FileItem item);
}
