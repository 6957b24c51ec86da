/*
 * Browses and edits a folder tree kept in the local database, where each Content row links a
 * parent Catalog (column content_id, null at top level) to a child folder, note or attached file.
 * Navigation goes through openFolder, whose LoadFoldersTask queries the children off the main
 * thread, moves the opened folder to the end of pathStack and hands the list, stack and current
 * folder id back to refreshPathView and refreshFileList. New items come from a bottom-sheet
 * dialog: a folder, a note, a picked file or a camera photo. Long-pressing items opens an action
 * mode that copies, deletes, renames or uploads the selection. Copied items wait in selectedFiles
 * until paste() duplicates them under the current folder, and uploads walk folders recursively
 * through ItemApi callbacks.
 */
package ui.files;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

import com.strategeens.geens.R;

import api.ItemApi;
import app.Session;
import app.database.AttachedFile;
import app.database.Attachment;
import app.database.Catalog;
import app.database.Content;
import app.database.Text;
import model.FileItem;
import model.Folder;
import model.FolderPath;
import app.storage.ApiResponse;
import app.storage.FileUtils;
import app.storage.ListUtils;
import app.storage.ResponseCallback;
import ui.activities.MainActivity;
import ui.dialogs.LoadingDialogFragment;
import ui.filelist.PathAdapter;
import ui.filelist.SelectableListAdapter;
import ui.views.EmptyRecyclerView;

/**
 * Receives clicks from the add button and the bottom-sheet options through onClick, and taps and
 * long presses on list rows from the adapter through onItemClick and onItemLongClick.
 */
public class OfflineFilesFragment extends android.support.v4.app.Fragment implements View.OnClickListener, SelectableListAdapter.ItemClickListener {
    /**
     * Request codes that tell the results apart in onActivityResult(int, int, Intent).
     */
    private final int REQUEST_PICK_FILE = 1;
    private final int REQUEST_TAKE_PICTURE = 2;

    public EmptyRecyclerView offlineList;

    private FloatingActionButton fab;
    private Dialog pickerDialog;

    /**
     * Items picked by the copy action. paste() duplicates them but does not clear this list, so
     * the same set can be pasted again until the next copy replaces it.
     */
    public ArrayList<Content> selectedFiles = new ArrayList<>();

    /**
     * Id of the folder on screen, -1 at top level. New folders, notes and imports are linked under
     * it, and LoadFoldersTask sets it each time a folder loads.
     */
    private int contentId;
    /**
     * Children of the current folder as loaded and sorted by LoadFoldersTask. Adapter positions
     * index straight into it, and the unique-title helpers check new names against it.
     */
    private List<Content> files;

    /**
     * Non-null only while the selection action mode is active; onItemClick relies on that to
     * decide whether a tap selects.
     */
    private ActionMode actionMode;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();

    /**
     * Folders opened so far, with the one on screen last once LoadFoldersTask has run. The same
     * object is shared with that task, the path bar, paste() and the back-key handler.
     */
    public FolderPath pathStack = new FolderPath();

    private RecyclerView pathView;
    private PathAdapter pathAdapter;
    private SelectableListAdapter fileAdapter;

    /**
     * Newest MediaStore image id seen just before the camera is launched. It is compared after
     * capture to spot an image entry added in the meantime.
     */
    private int lastImageId;

    public static OfflineFilesFragment newInstance() {
        return new OfflineFilesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.f_offline_files, container, false);

        // Starts from the content_id argument, or -1 when that key is absent; LoadFoldersTask
        // replaces it once a folder loads.
        contentId = getArguments().getInt("content_id", -1);

        offlineList = (EmptyRecyclerView) view.findViewById(R.id.lvOfflineData);
        offlineList.setItemAnimator(new DefaultItemAnimator());
        offlineList.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration decoration = new DividerItemDecoration(offlineList.getContext(), ((LinearLayoutManager) offlineList.getLayoutManager()).getOrientation());
        offlineList.addItemDecoration(decoration);
        View emptyView = view.findViewById(R.id.empty_view);
        offlineList.setEmptyView(emptyView);

        pathView = (RecyclerView) view.findViewById(R.id.rvPath);
        pathView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        // The path bar scrolls sideways, one entry per opened folder.
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        pathView.setLayoutManager(llm);

        buildAddDialog();

        // The root view must be focusable and focused to receive the back key in the OnKeyListener
        // below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // An open navigation drawer takes the back press first and is closed
                        // instead of navigating.
                        if (((MainActivity) getActivity()).closeDrawerIfOpen()) {
                            return true;
                        } else if (pathStack.size() > 1) {
                            pathStack.remove(pathStack.size() - 1);

                            if (pathStack.size() == 1) {
                                pathStack.clear();
                                openFolder(null);
                                return true;
                            }

                            openFolder(pathStack.remove(pathStack.size() - 1));
                            return true;
                        }
                    }
                }

                // Other keys, key-up events and a stack of one entry or none are left to the
                // default handling.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshPathView();

        // The top level is shown when the stack holds one entry or none; on a first start the
        // stack is still empty.
        if (pathStack.size() <= 1)
            openFolder(null);
        else {
            // Show the last opened folder. It is appended again by LoadFoldersTask once it loads,
            // so its current entry is taken off first.
            openFolder(pathStack.remove(pathStack.size() - 1));
        }

        // The add button lives in the activity layout, so it is looked up there and pointed at
        // this fragment each time the activity is created.
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(this);
        fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_plus_white_24dp));
        fab.show();
    }

    /**
     * Adapter positions map one to one onto indices in files.
     */
    private int toFileIndex(int adapterPos) {
        return adapterPos;
    }

    @Override
    public void onResume() {
        // Hides the activity's paste-online option while this offline list is showing.
        super.onResume();
        ((MainActivity) getActivity()).setPasteOnlineVisible(false);
    }

    public void openFolder(Folder folder) {
        // The task keeps only weak references to the activity and this fragment; a null folder
        // loads the top level.
        new LoadFoldersTask(((MainActivity) getActivity()), this).execute(folder);
    }

    // Updates the file list adapter with the loaded items
    private void refreshFileList() {
        // The adapter is built once. Later loads pass it the new list through setItems, because
        // LoadFoldersTask replaces the list object rather than filling the old one.
        if (fileAdapter == null) {
            fileAdapter = new SelectableListAdapter(getContext(), files, this, this);
            offlineList.setAdapter(fileAdapter);
        } else {
            fileAdapter.setItems(files);
            // Reattaches the adapter when the list has none, as when the view was recreated while
            // the adapter field stayed set.
            if (offlineList.getAdapter() == null)
                offlineList.setAdapter(fileAdapter);

            fileAdapter.notifyDataSetChanged();
        }
    }

    public boolean isUsable() {
        // True only while the fragment is attached to an activity and not being detached or
        // removed. It guards view work that can reach the fragment late from LoadFoldersTask.
        return isAdded() && !isDetached() && !isRemoving();
    }

    // Keeps the FolderPath view up-to-date
    private void refreshPathView() {
        if (isUsable()) {
            // The path adapter is created lazily on the first call that finds the fragment usable.
            if (pathView.getAdapter() == null) {
                pathAdapter = new PathAdapter(getContext(), pathStack, this);
                pathView.setAdapter(pathAdapter);
            }

            // Refreshed on every call, because the stack changes each time a folder opens or the
            // back key pops it.
            pathAdapter.setPaths(pathStack);
            pathAdapter.notifyDataSetChanged();
        }
    }

    // Creates 'Add new items' dialog
    private void buildAddDialog() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the Dialog supplies its own window.
        View sheetView = inflater.inflate(R.layout.ms_data_browser, null);

        pickerDialog = new Dialog(getContext(), R.style.MaterialDialogSheet);
        pickerDialog.setContentView(sheetView);
        pickerDialog.setCancelable(true);
        // Full width and anchored to the bottom, so the dialog shows as a sheet.
        pickerDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        pickerDialog.getWindow().setGravity(Gravity.BOTTOM);

        TextView createFolder = (TextView) sheetView.findViewById(R.id.ms_create_folder);
        TextView createNote = (TextView) sheetView.findViewById(R.id.ms_create_note);
        TextView attachFile = (TextView) sheetView.findViewById(R.id.ms_attach_file);
        TextView takePicture = (TextView) sheetView.findViewById(R.id.ms_take_picture);

        // All four options route to onClick, which switches on the view id.
        createFolder.setOnClickListener(this);
        createNote.setOnClickListener(this);
        attachFile.setOnClickListener(this);
        takePicture.setOnClickListener(this);
    }

    public void openFragment(android.support.v4.app.Fragment f, Bundle args) {
        // Replaces the content frame and adds the transaction to the back stack, so the back key
        // returns here. The fragment's class name serves as its tag.
        f.setArguments(args);
        getFragmentManager().beginTransaction()
            .replace(R.id.content_frame, f, f.getClass().getSimpleName())
            .addToBackStack(null)
            .commit();
    }

    public void paste() {
        // The target is the last stack entry, the folder opened most recently, or -1 when the
        // stack is empty.
        int folderId;
        if (pathStack.size() > 0)
            folderId = pathStack.get(pathStack.size() - 1).getId();
        else
            folderId = -1;

        pasteItems(selectedFiles, folderId);
    }

    // Recursively pastes any type of item
    public void pasteItems(final ArrayList<Content> data, int folderId) {
        ((MainActivity) getActivity()).setLoading(true);
        // Each item is checked against every folder in pathStack first, and the inner loop stops
        // at a match. Example: with stack [A(id 3), B(id 7)] and a copied folder whose catalog id
        // is 3, j stops at 0, below the size 2, so that folder is skipped. Notes, files and
        // unmatched folders leave j equal to the size and are pasted.
        for (int i = 0; i < data.size(); i++) {
            int j;
            for (j = 0; j < pathStack.size(); j++)
                if (data.get(i).getType() == 0 && pathStack.get(j).getId() == data.get(i).getContentCatalog().getId())
                    break;

            // Avoid pasting a folder into itself or one of its subfolders
            if (j == pathStack.size()) {
                // Failures are caught per item, so a failing item is printed and the loop moves on
                // to the next one.
                try {
                    switch (data.get(i).getType()) {
                        case 0: // Folder
                            Catalog destinationFolder = Catalog.getDao().queryForId(folderId);
                            // Titles are made unique against files, the list on screen, in nested
                            // calls as well.
                            String title = ListUtils.uniqueFolderTitle(data.get(i).getContentCatalog().getTitle(), files);
                            Catalog pastedFolder = new Catalog(title);
                            if (destinationFolder != null)
                                destinationFolder.save();
                            // The new catalog is saved before the link row is written and before
                            // its id is read for the recursion below.
                            pastedFolder.save();
                            new Content(destinationFolder, pastedFolder).save();

                            // Copies the source folder's children, the rows whose content_id is
                            // the source catalog id, into the new catalog. Each nested call also
                            // reopens the current folder and switches the loading state on its way
                            // out.
                            pasteItems((ArrayList<Content>) Content.getDao().queryForEq("content_id", data.get(i).getContentCatalog().getId()),
                                    pastedFolder.getId());
                            break;
                        case 1: // Note
                            destinationFolder = Catalog.getDao().queryForId(folderId);
                            title = ListUtils.uniqueFileTitle(data.get(i).getText().getTitle(), files);
                            // Notes are copied by value: a new Text with the same body under a
                            // unique title.
                            Text pastedNote = new Text(title, data.get(i).getText().getBody());
                            if (destinationFolder != null)
                                destinationFolder.save();
                            pastedNote.save();
                            new Content(destinationFolder, pastedNote).save();
                            break;
                        case 2: // File
                            // The source chunks are joined into one file, read and written out as
                            // new chunks, so the copy gets its own chunk files instead of sharing
                            // the original's.
                            File file = FileUtils.joinChunks(data.get(i).getFileContent());
                            LinkedList<String> chunkPaths = FileUtils.writeChunks(FileUtils.readFile(file));

                            destinationFolder = Catalog.getDao().queryForId(folderId);
                            if (destinationFolder != null)
                                destinationFolder.save();
                            title = ListUtils.uniqueFileTitle(data.get(i).getFileContent().getTitle(), files);
                            Attachment pastedAttachment = new Attachment(title, 1, data.get(i).getFileContent().getMimeType());
                            pastedAttachment.save();
                            new Content(destinationFolder, pastedAttachment).save();
                            // One AttachedFile row per chunk path links that chunk to the new
                            // attachment, in the order writeChunks returned them.
                            for (String path : chunkPaths)
                                new AttachedFile(path, pastedAttachment).save();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Reopens the folder on screen, or the top level when only the root entry is left, so
        // pasted items show up.
        if (pathStack.size() > 1)
            openFolder(pathStack.get(pathStack.size() - 1));
        else
            openFolder(null);

        ((MainActivity) getActivity()).setLoading(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results can arrive after the fragment has left its activity. Nothing is imported then,
        // nor after the login has timed out.
        if (getActivity() == null)
            return;

        if (MainActivity.loginTimedOut)
            return;

        // Canceled picks and captures are ignored.
        if(resultCode == Activity.RESULT_OK)
        switch (requestCode) {
            case REQUEST_PICK_FILE: // Attached file case
                importFromIntent(data);
                break;
            case REQUEST_TAKE_PICTURE: // Captured image case
                importCachedPhoto();
                break;
        }
    }

    private void importFromIntent(Intent data) {
        String mimeType, title;
        byte[] bytes;
        LinkedList<String> chunkPaths = new LinkedList<>();

        try {
            // First path: ask the content resolver for the display name and size, then read that
            // many bytes from the stream. Any exception here, such as a missing cursor or column,
            // falls through to the path handling in the catch block.
            Uri uri = data.getData();
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            cursor.moveToFirst();

            mimeType = getContext().getContentResolver().getType(uri);
            title = ListUtils.uniqueFileTitle(cursor.getString(nameIndex), files);
            long fileSize = cursor.getLong(sizeIndex);
            cursor.close();

            // The size from the cursor, cast to int, sets how many bytes readStream reads.
            bytes = FileUtils.readStream(getActivity().getContentResolver().openInputStream(uri), (int) fileSize);
            chunkPaths = FileUtils.writeChunks(bytes);
        } catch (Exception e) {
            // Fallback: treat the URI's path as a file on disk, read it directly and take the MIME
            // type from the file.
            Uri uri = Uri.parse(data.getData().toString());
            File file = new File(uri.getPath());

            mimeType = FileUtils.getMimeType(file);
            title = ListUtils.uniqueFileTitle(file.getName(), files);

            bytes = FileUtils.readFile(file);

            try {
                chunkPaths = FileUtils.writeChunks(bytes);
            } catch (IOException e2) {
                e2.printStackTrace();
                // no file is listed without its data
                Toast.makeText(getActivity(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        try {
            Content content;
            // A picked .txt file becomes an editable note whose body is the bytes decoded with the
            // platform default charset. Any other file becomes an attachment with one row per
            // chunk.
            if (FileUtils.getExtension(title).equals("txt")) {
                Text text = new Text(title, new String(bytes, Charset.defaultCharset()));
                text.save();

                content = new Content(Catalog.getDao().queryForId(contentId), text);
                content.save();
            } else {
                Attachment attachment = new Attachment(title, 1, mimeType);
                attachment.save();

                content = new Content(Catalog.getDao().queryForId(contentId), attachment);
                content.save();

                // The attachment is saved before its chunk rows so each AttachedFile can refer to
                // it.
                for (String path : chunkPaths)
                    new AttachedFile(path, attachment).save();
            }

            // The new row is appended at the end, not sorted in; the sorted order returns on the
            // next folder load.
            files.add(content);
            fileAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Imports last captured photo
    private void importCachedPhoto() {
        // The photo is read from the path stored under cached_file in the session preferences.
        String path = Session.getInstance().getPreferences().get("cached_file", null);
        File file = new File(path);

        String title = ListUtils.uniqueFileTitle(file.getName(), files);
        LinkedList<String> chunkPaths;

        try {
            // Read and chunk image
            byte[] bytes = FileUtils.readFile(file);
            chunkPaths = FileUtils.writeChunks(bytes);

            Attachment content = new Attachment(title, 0, FileUtils.getMimeType(file));
            content.save();

            for (String entry : chunkPaths)
                new AttachedFile(entry, content).save();

            Content contentItem = new Content(Catalog.getDao().queryForId(contentId), content);
            contentItem.save();
            files.add(contentItem);
            fileAdapter.notifyDataSetChanged();
        } catch (IOException | SQLException e2) {
            e2.printStackTrace();
        } finally {
            // Runs whether or not the import succeeded. Example: lastImageId was 120 before
            // capture and the newest image is now 121, so the newest MediaStore entry is deleted.
            // The cached file is deleted in every case.
            if (lastImageId < getLastImageId())
                deleteLastImage();
            file.delete();
        }
    }

    @Override
    public void onClick(View v) {
        // The bundle is filled only by the create-folder and create-note cases.
        Bundle args = new Bundle();

        switch (v.getId()) {
            case R.id.fab: // Add new item
                pickerDialog.show();
                break;
            case R.id.ms_take_picture: // Capture new photo
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Proceeds only when some app can handle the capture intent; otherwise the dialog
                // stays open and nothing happens.
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File imageFile = null;
                    pickerDialog.dismiss();

                    try {
                        imageFile = FileUtils.createTempPngFile();
                        Log.d("Image dir", imageFile.getAbsolutePath());
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    // Continue only if the File was successfully created
                    if (imageFile != null) {
                        // Recorded before the camera starts, so importCachedPhoto can tell whether
                        // the MediaStore gained an image during capture.
                        lastImageId = getLastImageId();
                        // The camera writes to the temp file through a FileProvider URI, and this
                        // authority string must match the provider declared in the app manifest.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(getContext(),
                                        "com.strategeens.geens.provider",
                                        imageFile));
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PICTURE);
                    }
                }

                break;
            case R.id.ms_attach_file: // Import attached file
                // Any MIME type can be picked, and the chooser result comes back under
                // REQUEST_PICK_FILE.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "Select file"), REQUEST_PICK_FILE);
                pickerDialog.dismiss();
                break;
            case R.id.ms_create_folder: // Create new folder
                fab.setImageDrawable(ContextCompat.getDrawable(getContext().getApplicationContext(), R.drawable.ic_plus_white_24dp));
                args.putInt("content_id", contentId);
                // The folder-creation fragment receives the parent id and the titles already used
                // here.
                args.putStringArrayList("allTitles", ListUtils.getTitles(files));

                openFragment(OfflineFolderCreateFragment.newInstance(), args);
                pickerDialog.dismiss();
                break;
            case R.id.ms_create_note: // Create new text file
                args.putInt("content_id", contentId);
                args.putStringArrayList("allTitles", ListUtils.getTitles(files));
                // Notes are created through TextViewerFragment with the same arguments as a new
                // folder.
                openFragment(new TextViewerFragment(), args);

                pickerDialog.dismiss();
                break;
        }
    }

    // Returns the id of the newest image in the MediaStore
    private int getLastImageId() {
        final String[] imageColumns = {MediaStore.Images.Media._ID};
        // Sorting by _ID descending puts the highest id in the first row; with no images the
        // method returns 0.
        final String imageOrderBy = MediaStore.Images.Media._ID+" DESC";
        Cursor imageCursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns,
                null, null, imageOrderBy);

        if(imageCursor.moveToFirst()){
            int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
            imageCursor.close();

            return id;
        }
        imageCursor.close();
        return 0;
    }

    // Deletes the last image entry from the MediaStore, the one with the highest id
    public void deleteLastImage(){
        Uri CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String PROJECTION[] = { MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, BaseColumns._ID };
        Cursor cursor = null;

        if (CONTENT_URI != null)
            cursor = getActivity().getContentResolver().query(CONTENT_URI, PROJECTION, null, null, BaseColumns._ID);
        try {
            // The query sorts ascending by _ID, so moveToLast lands on the highest id.
            if (cursor != null && cursor.moveToLast()) {
                int columnnumber=cursor.getColumnIndex(BaseColumns._ID);
                // Deletes by a where clause built from that row's id; the returned count of
                // removed rows is logged below.
                int deletedcolumn=getActivity().getContentResolver().delete(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        BaseColumns._ID+"="+cursor.getString(columnnumber), null);

                Log.v("tag", "Number of column deleted : "+deletedcolumn);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    private void uploadItem(final Content content, int folderId, final LoadingDialogFragment dialog) {
        // Loading is switched on here for every item, and each upload switches it off again in its
        // response callback.
        dialog.setLoading(true);

        switch (content.getType()) {
            case 0: // Folder
                uploadFolder(content, folderId, dialog);
                break;
            case 1: // Note
                uploadNote(content, folderId, dialog);
                break;
            case 2: // File
                uploadFile(content, folderId, dialog);
                break;
        }
    }

    // Uploads a folder and, recursively, its children
    private void uploadFolder(final Content content, final int folderId, final LoadingDialogFragment dialog) {
        // The remote title is built from the local title and the account key.
        String title = ListUtils.remoteFolderTitle(content.getContentCatalog().getTitle(), Session.getInstance().getAccount().getKey());
        // The FileItem carries the target remote folder id as its parent, which is -1 for items
        // uploaded straight from the selection.
        final FileItem item = new FileItem(folderId, title);

        // If the item has a parent, fetch the parent's info first
        if (item.getParentId() != -1) {
            // With a real parent, the parent's info is fetched first and passed as JSON to
            // shareItem. Only a successful fetch leads to the share, and the loading state is
            // cleared in either case.
            ItemApi.fetchItemInfo(item.getParentId(), new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    if (!response.hasError()) {
                        dialog.setLoading(true);
                        ItemApi.shareItem(item, response.getJsonArray(), new ResponseCallback() {
                            @Override
                            public void onResponse(ApiResponse response) {
                                onFolderUploaded(response, content, dialog);
                                dialog.setLoading(false);
                            }
                        });
                    }

                    dialog.setLoading(false);
                }
            });
        }
        else {
            // Top-level folders are shared with no parent info.
            ItemApi.shareItem(item, null, new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    onFolderUploaded(response, content, dialog);
                    dialog.setLoading(false);
                }
            });
        }
    }

    public void onFolderUploaded(ApiResponse response, Content content, LoadingDialogFragment dialog) {
        if (!response.hasError()) {
            // The id of the first object in the response is the new remote folder's id. Every
            // local child is uploaded into it, which recurses for nested folders.
            JSONArray serverResponse = response.getJsonArray();
            try {
                // Children are the rows whose content_id is this folder's catalog id.
                List<Content> children = Content.getDao().queryForEq("content_id", content.getContentCatalog().getId());
                if (children != null) {
                    // Upload parent folder's children
                    for (int i = 0; i < children.size(); i++) {
                        uploadItem(children.get(i), serverResponse.getJSONObject(0).getInt("id"), dialog);
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a response without an id, ends the loop, so the remaining
                // children are not sent.
                e.printStackTrace();
            }
        } else
            Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT)
                    .show();
    }

    private void uploadFile(final Content content, final int folderId, final LoadingDialogFragment dialog) {
        // The local chunks are joined into one file that is read whole. The remote name comes from
        // that joined file's name, not from the attachment title.
        File file = FileUtils.joinChunks(content.getFileContent());

        String mimeType = FileUtils.getMimeType(file);
        String title = ListUtils.remoteFileTitle(file.getName(), Session.getInstance().getAccount().getKey());

        byte[] array = FileUtils.readFile(file);
        ItemApi.uploadFile(array, title, mimeType, folderId, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                // A successful upload refreshes the activity's storage figures.
                if (!response.hasError())
                    ((MainActivity) getActivity()).loadStorageInfo();
                else {
                    Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT)
                            .show();
                }

                dialog.setLoading(false);
            }
        });
    }

    private void uploadNote(final Content note, final int folderId, final LoadingDialogFragment dialog) {
        String title = note.getText().getTitle();
        String body = note.getText().getBody();
        String fileName = ListUtils.remoteFileTitle(title, Session.getInstance().getAccount().getKey());

        // The note body is sent as text/plain, encoded in the platform default charset.
        byte[] array = body.getBytes();
        ItemApi.uploadFile(array, fileName, "text/plain", folderId, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (!response.hasError())
                    ((MainActivity) getActivity()).loadStorageInfo();
                else
                    Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT)
                            .show();

                dialog.setLoading(false);
            }
        });
    }

    /**
     * Taps change the selection only while the action mode is active.
     */
    @Override
    public void onItemClick(RecyclerView.ViewHolder viewHolder, int position) {
        if (actionMode != null)
            toggleItemSelection(viewHolder, position);
    }

    /**
     * The first long press starts the action mode; later ones only toggle the pressed item.
     */
    @Override
    public boolean onItemLongClick(RecyclerView.ViewHolder viewHolder, int position) {
        if (actionMode == null)
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);

        toggleItemSelection(viewHolder, position);
        return true;
    }

    private void toggleItemSelection(RecyclerView.ViewHolder viewHolder, int position) {
        fileAdapter.toggleSelection(viewHolder, position);
        int count = fileAdapter.getSelectedCount();
        // Editing is offered only when exactly one item is selected.
        if (count == 1)
            actionMode.getMenu().findItem(R.id.cmi_edit).setVisible(true);
        else
            actionMode.getMenu().findItem(R.id.cmi_edit).setVisible(false);

        // Deselecting the last item ends the action mode, and onDestroyActionMode then clears the
        // selection.
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            // invalidate calls onPrepareActionMode, which returns false, so the menu stays as set
            // above.
            actionMode.invalidate();
        }
    }

    // Implements actions performed onLongClick over any item
    private class ActionModeCallback implements ActionMode.Callback {
        private final String tag = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.data_browser_long_click_offline, menu);
            // The add button stays hidden while items are selected and comes back in
            // onDestroyActionMode.
            fab.hide();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean result = false;
            switch (item.getItemId()) {
                // Copies selected items into selectedFiles
                case R.id.cmi_copy:
                    // Replaces the previous copy set. Entries whose selection value is false are
                    // skipped.
                    selectedFiles.clear();
                    // Walks getSelectedCount entries of the selection in key order.
                    for (int i = 0; i < fileAdapter.getSelectedCount(); ++i) {
                        int key = fileAdapter.getSelection().keyAt(i);
                        if (fileAdapter.getSelection().valueAt(i)) {
                            Content content = files.get(toFileIndex(key));
                            selectedFiles.add(content);
                        }
                    }

                    ((MainActivity) getActivity()).setPasteOfflineVisible(true);

                    mode.finish();
                    result = true;
                    break;
                // Deletes selected items
                case R.id.cmi_delete:
                    ((MainActivity) getActivity()).setLoading(true);

                    Snackbar snackbar = Snackbar
                            .make((CoordinatorLayout) getActivity().findViewById(R.id.coordinator), R.string.deleted, Snackbar.LENGTH_LONG);
                    snackbar.setActionTextColor(getResources().getColor(R.color.accent_color));

                    // Walks from the highest key down, so removing an item never shifts the index
                    // of one still to be read. Example: with keys 1 and 4, item 4 goes first and
                    // item 1 stays at index 1. Each item is deleted with delete(true) and then
                    // removed from files by object.
                    for (int i = fileAdapter.getSelectedCount() - 1; i >= 0; --i) {
                        int key = fileAdapter.getSelection().keyAt(i);
                        if (fileAdapter.getSelection().valueAt(i)) {
                            Content selected = files.get(toFileIndex(key));
                            selected.delete(true);
                            files.remove(selected);
                        }
                    }

                    fileAdapter.setItems(files);
                    fileAdapter.notifyDataSetChanged();
                    // The snackbar only reports the deletion; it has no action.
                    snackbar.show();

                    ((MainActivity) getActivity()).setLoading(false);
                    mode.finish();
                    result = true;
                    break;
                // Edits selected file or folder title
                case R.id.cmi_edit:
                    // The edit item is visible only with exactly one item selected, and then entry
                    // 0 of the selection is that item.
                    int pos = fileAdapter.getSelection().keyAt(0);
                    if (fileAdapter.getSelection().valueAt(0)) {
                        final Content contentToEdit = files.get(toFileIndex(pos));

                        AlertDialog.Builder editAlert = new AlertDialog.Builder(getContext());
                        editAlert.setTitle(getResources().getString(R.string.change_title));
                        final EditText changeTitle = new EditText(getContext());
                        changeTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));
                        changeTitle.setSingleLine();
                        changeTitle.setSelection(changeTitle.getText().length());
                        changeTitle.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        editAlert.setView(changeTitle);

                        editAlert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });

                        // Each type fills the field and sets a positive button that renames in
                        // place. Notes and files hide their extension while editing and add it
                        // back on save.
                        switch (contentToEdit.getType()) {
                            case 0: // Folder
                                final Catalog catalog = contentToEdit.getContentCatalog();
                                changeTitle.setText(catalog.getTitle());
                                editAlert.setPositiveButton(getResources().getString(R.string.change),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                String proposedTitle = changeTitle.getText().toString();
                                                if (!proposedTitle.equals("")) {
                                                    // Only make the title unique if it was changed
                                                    if (!proposedTitle.equals(catalog.getTitle()))
                                                        proposedTitle = ListUtils.uniqueFolderTitle(proposedTitle, files);
                                                    catalog.setTitle(proposedTitle);
                                                    catalog.save();

                                                    fileAdapter.notifyDataSetChanged();
                                                } else {
                                                    Snackbar snackbar = Snackbar
                                                            .make((CoordinatorLayout) getActivity().findViewById(R.id.coordinator),
                                                                    R.string.title_cant_be_empty, Snackbar.LENGTH_LONG);
                                                    snackbar.setActionTextColor(getResources().getColor(R.color.accent_color));
                                                    snackbar.show();

                                                    changeTitle.setText(catalog.getTitle());
                                                }
                                            }
                                        });
                                break;
                            case 1: // Note
                                final Text text = contentToEdit.getText();
                                // Do not show the file extension for convenience
                                changeTitle.setText(text.getTitle().substring(0, text.getTitle().lastIndexOf(".")));

                                // Example: a note titled plan.txt shows plan, and typing draft
                                // saves draft.txt. The stored title has to contain a dot for these
                                // substring calls.
                                editAlert.setPositiveButton(getResources().getString(R.string.change),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Re-append the file extension
                                                String proposedTitle = changeTitle.getText().toString() + text.getTitle()
                                                        .substring(text.getTitle().lastIndexOf("."), text.getTitle().length());
                                                // The re-appended extension means this string is
                                                // never empty here; an empty field is instead
                                                // blocked by the disabled change button.
                                                if (!proposedTitle.equals("")) {
                                                    // Only make the title unique if it was changed
                                                    if (!proposedTitle.equals(text.getTitle()))
                                                        proposedTitle = ListUtils
                                                                .uniqueFileTitle(proposedTitle, files);
                                                    text.setTitle(proposedTitle);
                                                    text.save();

                                                    fileAdapter.notifyDataSetChanged();
                                                } else {
                                                    Snackbar snackbar = Snackbar
                                                            .make((CoordinatorLayout) getActivity().findViewById(R.id.coordinator),
                                                                    R.string.title_cant_be_empty, Snackbar.LENGTH_LONG);
                                                    snackbar.setActionTextColor(getResources().getColor(R.color.accent_color));
                                                    snackbar.show();

                                                    changeTitle.setText(text.getTitle());
                                                }
                                            }
                                        });
                                break;
                            case 2: // File
                                final Attachment content = contentToEdit.getFileContent();
                                // Do not show the file extension for convenience
                                changeTitle.setText(FileUtils.stripExtension(content.getTitle()));

                                // The suffix is whatever follows the stripped name in the stored
                                // title, so the original extension is kept as stripExtension
                                // splits it.
                                editAlert.setPositiveButton(getResources().getString(R.string.change),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Re-append the file extension
                                                String proposedTitle = changeTitle.getText().toString() + content.getTitle()
                                                        .substring(FileUtils.stripExtension(content.getTitle()).length());
                                                if (!proposedTitle.equals("")) {
                                                    // Only make the title unique if it was changed
                                                    if (!proposedTitle.equals(content.getTitle()))
                                                        proposedTitle = ListUtils
                                                                .uniqueFileTitle(proposedTitle, files);
                                                    content.setTitle(proposedTitle);
                                                    content.save();

                                                    fileAdapter.notifyDataSetChanged();
                                                } else {
                                                    Snackbar snackbar = Snackbar
                                                            .make((CoordinatorLayout) getActivity().findViewById(R.id.coordinator),
                                                                    R.string.title_cant_be_empty, Snackbar.LENGTH_LONG);
                                                    snackbar.setActionTextColor(getResources().getColor(R.color.accent_color));
                                                    snackbar.show();

                                                    changeTitle.setText(FileUtils.stripExtension(content.getTitle()));
                                                }
                                            }
                                        });
                                break;
                        }

                        // The dialog is created before its listeners are set, so the TextWatcher
                        // can reach its button.
                        final AlertDialog updateAlert = editAlert.create();
                        // The field is filled before the TextWatcher is attached, so the starting
                        // text is checked only here. Text that is empty or longer than 255
                        // characters disables the change button when the dialog opens.
                        updateAlert.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                if (changeTitle.getText().toString().length() == 0 ||
                                        changeTitle.getText().toString().length() > 255)
                                    ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE)
                                            .setEnabled(false);
                            }
                        });

                        changeTitle.addTextChangedListener(new TextWatcher() {
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                // Empty
                            }

                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Empty
                            }

                            // Every edit re-checks the same range of 1 to 255 characters and
                            // enables or disables the change button.
                            public void afterTextChanged(Editable s) {
                                if (s.toString().length() == 0 || s.toString().length() > 255)
                                    updateAlert.getButton(DialogInterface.BUTTON_POSITIVE)
                                            .setEnabled(false);
                                else
                                    updateAlert.getButton(DialogInterface.BUTTON_POSITIVE)
                                            .setEnabled(true);
                            }
                        });

                        updateAlert.show();
                    }

                    // The action mode ends at once, while the dialog keeps its own references to
                    // the item being renamed.
                    mode.finish();
                    result = true;
                    break;
                // Uploads selected items
                case R.id.cmi_upload:
                    final LoadingDialogFragment dialog =
                            LoadingDialogFragment.newInstance(getResources().getString(R.string.uploading));
                    dialog.show(getFragmentManager(), "LoadingDialog");

                    // Each selected item is uploaded to the remote top level, with folder id -1.
                    for (int i = fileAdapter.getSelectedCount() - 1; i >= 0; --i) {
                        int key = fileAdapter.getSelection().keyAt(i);
                        if (fileAdapter.getSelection().valueAt(i)) {
                            Content content = files.get(toFileIndex(key));
                            uploadItem(content, -1, dialog);
                        }
                    }

                    // The loop above only starts the uploads, so this runs before any response
                    // arrives; each response switches the dialog's loading state again later.
                    dialog.setLoading(false);
                    mode.finish();
                    result = true;
                    break;
            }

            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection, forgets the mode so the next long press starts a new one, and
            // shows the add button again.
            fileAdapter.clearSelection();
            actionMode = null;
            fab.show();
        }
    }

    // Loads items into path and file views as an asynchronous task
    private static class LoadFoldersTask extends AsyncTask<Folder, Void, Void> {
        /**
         * Weak references let the activity and fragment be collected while a query is running.
         */
        WeakReference<OfflineFilesFragment> fragmentRef;
        WeakReference<MainActivity> activityRef;
        FolderPath pathStack;
        List<Content> folders;
        int currentFolderId;

        LoadFoldersTask(MainActivity activity, OfflineFilesFragment fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
            // Holds the fragment's own FolderPath object, so changes made in doInBackground reach
            // the fragment even before onPostExecute assigns it back.
            pathStack = fragment.pathStack;
        }

        protected void onPreExecute() {
            MainActivity activity = activityRef.get();
            if (activity != null) // Show progress bar
                activity.setLoading(true);
        }

        @Override
        protected Void doInBackground(Folder... params) {

            try {
                // Show parentless items when folder is null, otherwise show folder content
                if (params[0] == null) {
                    // Top level: rows with no parent catalog.
                    folders = Content.getDao().queryBuilder()
                            .where().isNull("content_id")
                            .query();

                    currentFolderId = -1;
                } else {
                    folders = Content.getDao()
                            .queryForEq("content_id", params[0].getId());

                    // Moves the opened folder to the end. An earlier entry with the same id is
                    // removed and the loop stops at once, so iteration never continues over the
                    // changed stack. Entries after it stay, so opening B in [A, B, C] gives [A, C,
                    // B].
                    for (Folder folder : pathStack) {
                        if (params[0].getId() == folder.getId()) {
                            pathStack.remove(folder);
                            break;
                        }
                    }

                    pathStack.add(params[0]);
                    currentFolderId = params[0].getId();
                }

                // Sorted by the natural order of Content.
                Collections.sort(folders);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onProgressUpdate(Void... progress) {
            // Empty
        }

        protected void onPostExecute(Void result) {
            MainActivity activity = activityRef.get();
            // Results are applied only when both the activity and the fragment are still
            // reachable.
            if (activity != null) {

                final OfflineFilesFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    // Init views with loaded information
                    fragment.files = folders;
                    fragment.pathStack = pathStack;
                    fragment.contentId = currentFolderId;

                    // Path bar first, then the list, each reading the fields set just above.
                    fragment.refreshPathView();
                    fragment.refreshFileList();

                    activity.setLoading(false);
                }
            }
        }
    }
}
