/*
 * Lists the items shared with the current user, one folder at a time, and lets the user open,
 * download, re-upload or revoke them. onCreateView calls loadItems, which fetches one folder's
 * shared entries. Inside a folder it also fetches the path so it can add a row for the parent
 * folder, then hands the list to showItems. Tapping a row either reloads the list for that folder
 * or previews a file. Long-press selection drives the download, upload and remove actions, and
 * downloads and uploads recurse through sub-folders via downloadItem and uploadItem. The
 * loadingCount counter, raised and lowered around these server calls, decides whether the progress
 * bar or the list is visible.
 */
package ui.files;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.strategeens.geens.R;

import ui.activities.MainActivity;
import ui.filelist.SharedWithMeAdapter;
import model.FileItem;
import model.FileList;
import model.FolderPath;
import model.SharedUser;
import api.ItemApi;
import api.ItemRequests;
import app.database.Attachment;
import app.database.AttachedFile;
import app.database.Catalog;
import app.database.Content;
import app.storage.ApiResponse;
import app.storage.EncodingUtils;
import app.storage.FileUtils;
import app.storage.ResponseCallback;

public class SharedWithMeFragment extends android.support.v4.app.Fragment {

    private ListView listView;
    /**
     * Item to scroll to and check when the list is first shown. While set, it also makes loadItems
     * fetch this item's parent folder. showItems clears it after one use.
     */
    private FileItem scrollTarget;
    /**
     * Replaced by a new adapter on every showItems call. The revoke callback removes rows from
     * whichever adapter is current when the reply arrives.
     */
    SharedWithMeAdapter adapter;
    private LinearLayout progressBar;
    /**
     * Count of setLoading(true) calls not yet matched by setLoading(false). The progress bar is
     * shown while it is above zero.
     */
    private int loadingCount;
    ArrayList<Integer> pendingIds = new ArrayList<>();

    public SharedWithMeFragment() {

    }

    /**
     * scrollTarget may be null. It is stored under "scroll_to_item", and onCreateView reads it
     * back under the same key.
     */
    public static SharedWithMeFragment newInstance(FileItem scrollTarget) {
        SharedWithMeFragment fragment = new SharedWithMeFragment();

        Bundle args = new Bundle();
        args.putParcelable("scroll_to_item", scrollTarget);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_shared_with_me, container, false);
        listView = (ListView) rootView.findViewById(R.id.lvSharedWithMe);
        progressBar = (LinearLayout) rootView.findViewById(R.id.progressBar);
        // Starts hidden; from here on only setLoading changes which of the progress bar and the
        // list is visible.
        progressBar.setVisibility(View.GONE);
        // Read before loadItems runs, because loadItems uses scrollTarget to choose the folder.
        if(getArguments() != null) {
            scrollTarget = getArguments().getParcelable("scroll_to_item");
        }
        // null means the top-level listing, unless scrollTarget redirects it to that item's
        // parent.
        loadItems(null);
        // A long press starts the action mode handled by MultiChoiceListener, and a plain tap
        // still goes to ItemClickListener.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemClickListener(new ItemClickListener(listView));
        listView.setMultiChoiceModeListener(new MultiChoiceListener(listView));
        return rootView;
    }
    /**
     * -1 stands for the top level. The scroll target's parent takes priority over the given
     * folder: with folder id 5 and a target whose parent is 9, folder 9 is fetched. If either
     * fetch fails, nothing is shown and no toast appears.
     */
    private void loadItems(final FileItem folder) {
        int pendingId = -1;
        if (folder != null) {
            pendingId = folder.getId();
        }
        if(scrollTarget != null){
            pendingId = scrollTarget.getParentId();
        }
        final int parentId = pendingId;
        ItemRequests.fetchSharedForMe(pendingId, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if(!response.hasError()) {
                    // The entries are parented to the folder argument, which is null when the top
                    // level is shown or when scrollTarget chose the folder.
                    final FileList items = FileList.fromJsonArray(folder, response.getJsonArray()); //items es el contenido del directorio
                    // Only inside a folder is the path fetched, so that a parent row can be built.
                    // The top level gets no such row.
                    if (parentId != -1) {
                        ItemApi.fetchPath(parentId, new ResponseCallback() {
                            @Override
                            public void onResponse(ApiResponse response) {
                                if (!response.hasError()) {
                                    try {
                                        // The path is read from the first element of the response
                                        // array.
                                        FolderPath path = FolderPath.fromJsonArray(response.getJsonArray().getJSONArray(0));
                                        // the second-to-last path entry is the parent folder, shown as the first row
                                        final FileItem parentItem = FileItem.createParentEntry(path.get(path.size() - 2).getId());
                                        // Inserted at index 0, so every real entry moves down one
                                        // position. showItems searches for the scroll index after
                                        // this insert, so the index matches the list row.
                                        items.add(0, parentItem);
                                        // If fetching or parsing the path fails, the exception is
                                        // only printed and this folder's list is never shown.
                                        showItems(items);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else {
                        // Top level: the list is shown as fetched, without a parent row.
                        showItems(items);
                    }
                }
            }
        });
    }

    /**
     * Builds a fresh adapter for each list rather than updating the old one.
     */
    private void showItems(FileList items) {
        try {
            adapter = new SharedWithMeAdapter(getContext(), listView.getId(), items);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            if (scrollTarget != null) {
                // Looked up after the parent row was added, so the index is the visible row
                // position, or -1 if the target is not in this folder.
                int scrollIndex = items.indexOfId(scrollTarget.getId());
                if (scrollIndex != -1) {
                    listView.smoothScrollToPosition(scrollIndex);
                    // In CHOICE_MODE_MULTIPLE_MODAL, checking a row starts the selection action
                    // mode with this row selected.
                    listView.setItemChecked(scrollIndex, true);
                }
                // Cleared even when the target was not found, so later folder loads use the tapped
                // folder and do not scroll again.
                scrollTarget = null;
                // getActivity is null once the fragment is detached, which can happen before the
                // reply arrives.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).resetProgress();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The tag is the fragment's simple class name, e.g. "NoteFragment". An IllegalStateException
     * anywhere in the chain is only printed, and the screen stays as it was.
     */
    private void openFragment(android.support.v4.app.Fragment fragment, Bundle arguments) {
        // Arguments are set before the transaction is committed.
        fragment.setArguments(arguments);
        try {
            // Uses the parent fragment's manager, because this fragment is a page inside
            // SharingFragment. The new screen therefore replaces the whole content frame, and Back
            // returns here.
            getParentFragment().getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName())
                    .addToBackStack(null)
                    .commit();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }
    /**
     * Works as a counter rather than a flag. With two downloads running the count is 2; after one
     * finishes it is 1 and the bar stays; after both it is 0 and the list returns. There is no
     * lower bound.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            loadingCount++;
        } else {
            loadingCount--;
        }
        if (loadingCount > 0) {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Kind 1 is uploaded as a folder and kind 2 as a file. Any other kind, such as 0, does
     * nothing. parentId -1 targets the top level.
     */
    private void uploadItem(FileItem item, final int parentId) {
        switch (item.getKind()) {
            case 1:
                uploadFolder(item, parentId);
                break;
            case 2:
                uploadFile(item, parentId);
        }
    }
    /**
     * Same dispatch as uploadItem. catalogId is the local Catalog to store into, -1 for the top
     * level.
     */
    private void downloadItem(FileItem item, final int catalogId) {
        switch (item.getKind()) {
            case 1:
                downloadFolder(item, catalogId);
                break;
            case 2:
                downloadFile(item, catalogId);
        }
    }
    /**
     * Mirrors a shared folder into the local database. It creates a Catalog named after the
     * folder, links it under the parent Catalog with a Content row, then downloads each child into
     * the new Catalog.
     */
    private void downloadFolder(final FileItem folder, final int catalogId) {
        setLoading(true);
        ItemRequests.fetchSharedForMe(folder.getId(), new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (!response.hasError()) {
                    Catalog parent = null;
                    try {
                        // When no row has this id, for example -1 at the top level, parent stays
                        // null and the Content link below is made with a null parent.
                        parent = Catalog.getDao().queryForId(catalogId);
                        final Catalog catalog = new Catalog(folder.getTitle());
                        if (parent != null) {
                            parent.save();
                        }
                        // Saved before the link so that link.getContentCatalog().getId() gives the
                        // id the children are stored under.
                        catalog.save();
                        Content link = new Content(parent, catalog);
                        link.save();
                        final FileList items = FileList.fromJsonArray(folder, response.getJsonArray());
                        for (int i = 0; i < items.size(); i++) {
                            //recursividad aplicada
                            downloadItem(items.get(i), link.getContentCatalog().getId());
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On a server error nothing is written locally. The counter is still lowered
                    // below.
                    Toast.makeText(getContext(), R.string.error_server, Toast.LENGTH_SHORT)
                            .show();
                }
                setLoading(false);
            }
        });
    }
    /**
     * Recreates the folder under parentId through shareItem, and loadFolderEntries then uploads
     * its children into it. When the destination is a folder (parentId not -1), its info is
     * fetched first and passed to shareItem.
     */
    private void uploadFolder(final FileItem item, final int parentId) {
        setLoading(true);
        String title = item.getTitle();
        // The folder to create, placed under parentId. It is -1 when the upload goes to the top
        // level.
        final FileItem folder = new FileItem(parentId, title);
        if (folder.getParentId() != -1) {
            ItemApi.fetchItemInfo(folder.getParentId(), new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    if (!response.hasError()) {
                        // The destination's info array is passed along with the new folder.
                        ItemApi.shareItem(folder, response.getJsonArray(), new ResponseCallback() {
                            @Override
                            public void onResponse(ApiResponse response) {
                                // shareItem's reply describes the created folder, and
                                // loadFolderEntries reads its id to upload the children into it.
                                loadFolderEntries(response, item);
                                setLoading(false);
                            }
                        });
                    } else {
                        // The destination info could not be fetched, so the folder is not created
                        // and its children are not uploaded.
                        Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
                        setLoading(false);
                    }
                }
            });
        } else {
            ItemApi.shareItem(folder, null, new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    loadFolderEntries(response, item);
                    setLoading(false);
                }
            });
        }
    }
    /**
     * response is the reply from creating the copied folder, and parent is the original shared
     * folder. The original's children are fetched and uploaded into the new folder, whose id is
     * the "id" of the first object in the reply. For example, a created id of 42 sends every child
     * to uploadItem with parentId 42.
     */
    public void loadFolderEntries(final ApiResponse response, final FileItem parent) {
        if(!response.hasError()) {
            final JSONArray json = response.getJsonArray();
            // Raised before the caller lowers its own count, so the bar does not drop to zero
            // while the children are fetched.
            setLoading(true);
            ItemRequests.fetchSharedForMe(parent.getId(), new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse apiResponse) {
                    setLoading(false);
                    if (!apiResponse.hasError()) {
                        FileList items = FileList.fromJsonArray(parent, apiResponse.getJsonArray());
                        if (items != null) {
                            try {

                                for (int i = 0; i < items.size(); i++) {
                                    // If the reply lacks that object or id, the JSONException is
                                    // caught below and the remaining children are skipped.
                                    uploadItem(items.get(i), json.getJSONObject(0).getInt("id"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else{
            Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores a shared file locally. It writes the bytes to a file, splits that file with
     * FileUtils.writeChunks, and saves an Attachment linked under the given Catalog. Each chunk id
     * is saved as an AttachedFile row of that attachment.
     */
    private void downloadFile(final FileItem item, final int catalogId) {
        setLoading(true);
        ItemApi.fetchContent(item, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (!response.hasError()) {
                    File storedFile = FileUtils.saveFile(item.getTitle() + "." + item.getExtension(), response.getBytes());
                    String MIMEType = FileUtils.getMimeType(storedFile);
                    String fileName = storedFile.getName();
                    LinkedList<String> parts = new LinkedList<>();
                    try {
                        // If reading or chunking fails, parts stays the empty list, so the
                        // attachment is still saved but with no parts.
                        parts = FileUtils.writeChunks(FileUtils.readFile(storedFile));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        Attachment attachment = new Attachment(fileName, 1, MIMEType);
                        attachment.save();
                        // For catalogId -1, or any id with no row, parent is null and the link is
                        // saved with no parent Catalog.
                        Catalog parent = Catalog.getDao().queryForId(catalogId);
                        Content link = new Content(parent, attachment);
                        link.save();
                        // Each string from writeChunks becomes the id of one stored part, in the
                        // list's order.
                        for (String fileId : parts) {

                            AttachedFile filePart = new AttachedFile(fileId, attachment);
                            filePart.save();
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(getContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
                }
                // Runs on both success and error, so every setLoading(true) here is matched by
                // exactly one decrement.
                setLoading(false);
            }
        });
    }
    /**
     * Copies one shared file into the user's own storage. It downloads the content, saves it to a
     * local file, then uploads that file under parentId.
     */
    private void uploadFile(final FileItem item, final int parentId) {
        setLoading(true);
        ItemApi.fetchContent(item, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (!response.hasError()) {
                    File storedFile = FileUtils.saveFile(item.getTitle() + "." + item.getExtension(), response.getBytes());
                    String MIMEType = FileUtils.getMimeType(storedFile);
                    String fileName = storedFile.getName();
                    // This inner upload does not touch loadingCount; its reply only refreshes the
                    // storage info or shows a toast.
                    ItemApi.uploadFile(FileUtils.readFile(storedFile), fileName, MIMEType, parentId, new ResponseCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            if (!response.hasError()) {
                                // After a successful upload, the activity reloads its storage
                                // information.
                                if (getActivity() != null) {
                                    ((MainActivity) getActivity()).loadStorageInfo();
                                }
                            } else {
                                Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Toast.makeText(getContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
                }
                // Lowered as soon as the upload has been sent, not when the upload finishes.
                setLoading(false);
            }
        });
    }
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        private ListView listView;

        public ItemClickListener(ListView listView) {
            this.listView = listView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the adapter that is current at click time, so a parent row
            // returns the FileItem built for it.
            FileItem item = (FileItem) listView.getAdapter().getItem(position);
            switch (item.getKind()) {
                // Kinds 0 and 1 are both opened as folders by reloading the list with that item.
                case 0:
                case 1:
                    loadItems(item);
                    break;
                // Kind 2 is previewed. Any other kind is ignored.
                case 2:
                    previewItem(item);
            }
        }

        /**
         * The authority must equal that of a FileProvider declared in the manifest, or
         * getUriForFile throws. For a file outside the provider's paths, the error is logged and
         * uri stays null. The type set on the intent is guessed from the file name. startActivity(intent) is
         * reached only when some installed app resolves the intent; otherwise a toast is shown.
         */
        private void openFile(File file, String mimeType) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Lets the app that receives the intent read the content URI without holding storage
            // permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = null;

            try {
                uri = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                        "com.strategeens.geens.provider",
                        file);
            } catch (IllegalArgumentException e) {
                Log.e("File Selector",
                        "The selected file can't be shared: " + file.getName());
            }

            // If getUriForFile failed, uri is null here and the intent carries only a type.
            intent.setDataAndType(uri, EncodingUtils.guessMimeType(file.getName()));
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(getContext(), R.string.cant_open_file, Toast.LENGTH_SHORT)
                        .show();
            }
        }

        /**
         * Downloads the file's content. Text files, identified by MIME type text/plain or
         * extension txt, open in NoteFragment with the text as the body. All other files are saved
         * locally and handed to another app through openFile.
         */
        private void previewItem(final FileItem item) {
            try {
                ItemApi.fetchContent(item, new ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        if (!response.hasError()) {
                            String MIMEType = item.getMimeType();
                            String title = item.getTitle();

                            // Either test is enough: a .txt file with another MIME type still
                            // opens as a note.
                            if (MIMEType.compareTo("text/plain") == 0 || item.getExtension().equals("txt")) {
                                Bundle args = new Bundle();
                                args.putInt("item_id", item.getId());
                                args.putString("title", title);
                                // new String(bytes) decodes the content with the platform's
                                // default charset.
                                args.putString("body", new String(response.getBytes()));
                                NoteFragment fragment = NoteFragment.newInstance();
                                // The item is given to NoteFragment directly, in addition to its
                                // id in the arguments.
                                fragment.item = item;
                                openFragment(fragment, args);
                            } else {
                                File file = FileUtils.saveFile(title + "." + item.getExtension(), response.getBytes());
                                openFile(file, MIMEType);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tracks the selected rows as list positions for the action-mode menu. The positions are read
     * when an action runs and cleared when the mode ends.
     */
    private class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {
        private ArrayList<Integer> selectedPositions = new ArrayList<>();
        private ListView listView;
        private int lastPosition;

        public MultiChoiceListener(ListView listView) {
            this.listView = listView;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            lastPosition = position;
            FileItem item = (FileItem) listView.getAdapter().getItem(lastPosition);
            // Kind-0 rows cannot be selected. Checking one unchecks it at once, which calls this
            // method again with checked false, and that call again takes this branch and does
            // nothing.
            if (item.getKind() == 0) {
                if (checked) {
                    listView.setItemChecked(position, false);
                }
            } else {
                if (checked) {
                    // Positions are added in the order the user checks the rows.
                    selectedPositions.add(position);
                } else {
                    // indexOf returns an int, so the remove(int index) overload runs and deletes
                    // by index rather than by value. For example, with [3, 7] selected, unchecking
                    // 7 gives indexOf 1 and removes index 1, leaving [3].
                    selectedPositions.remove(selectedPositions.indexOf(position));
                }
                // The action bar title shows how many rows are selected.
                mode.setTitle("" + selectedPositions.size());
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.sharing_long_click, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false means the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean dismiss = false;
            switch (item.getItemId()) {
                // Selected items are downloaded into the top level of the local catalogs
                // (catalogId -1).
                case R.id.cmi_download:
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        downloadItem((FileItem) listView.getAdapter().getItem(selectedPositions.get(i)), -1);
                    }
                    // The loop must finish before finish() runs, because ending the mode calls
                    // onDestroyActionMode, which clears selectedPositions.
                    mode.finish();
                    dismiss = true;
                    break;
                case R.id.cmi_upload:
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        // Selected items are copied into the top level of the user's own storage
                        // (parentId -1).
                        uploadItem((FileItem) listView.getAdapter().getItem(selectedPositions.get(i)), -1);
                    }
                    mode.finish();
                    dismiss = true;
                    break;
                case R.id.cmi_remove: {
                    for (int i : selectedPositions) {
                        if (i != -1) {
                            final FileItem le_item = (FileItem) listView.getAdapter().getItem(i);
                            try {
                            JSONObject reqOptions = new JSONObject();
                            JSONArray accesses = new JSONArray();
                            // Builds a request of the form {"accesses": [ids]} from the ids of
                            // every access this item was received through; with accesses 4 and 9
                            // it sends {"accesses":[4,9]}.
                            for (SharedUser su : le_item.getReceivedAccesses()) {
                                accesses.put(su.getId());
                            }
                            reqOptions.put("accesses", accesses);
                            ItemRequests.revokeAccess(reqOptions, new ResponseCallback() {
                                @Override
                                public void onResponse(ApiResponse response) {
                                    if (!response.hasError()) {
                                        // On success the item's accesses are cleared and its row
                                        // is removed from the current adapter. On error the row
                                        // stays and a toast is shown.
                                        le_item.getReceivedAccesses().clear();
                                        adapter.remove(le_item);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText(getContext(), R.string.error_server, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            });
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    }
                    mode.finish();
                    dismiss = true;
                }
                break;
                // Any other menu id only ends the mode and returns false, meaning the click was
                // not handled.
                default:
                    mode.finish();
            }

            // true tells the framework that this method handled the click.
            return dismiss;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs on every exit from the mode, whether by an action or by the user backing out.
            selectedPositions.clear();
        }

    }
}
