/*
 * A RelativeLayout that shows a remote folder listing in a ListView, with a horizontal breadcrumb
 * RecyclerView, swipe-to-refresh and back-key navigation. openItem fetches a folder's children
 * through ItemApi, parses them in a background LoadTask and installs them through setItemList;
 * loadFolder fetches the breadcrumb path alongside. Documents open in a NoteFragment or an outside
 * viewer. The inner SelectionModeListener runs the multi-choice action mode: delete, rename,
 * timestamp, share, details, local download, and copy or cut into a clipboard that pasteItems
 * later copies or moves. setFragment must be called first, with a fragment hosted by a
 * MainActivity, and setLongClickMenu must run before a selection or swipe refresh.
 */
package ui.views;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.strategeens.geens.R;

import model.Access;
import model.FileItem;
import model.FileList;
import model.FolderPath;

import app.Session;
import app.database.AttachedFile;
import app.database.Attachment;
import app.database.Catalog;
import app.database.Content;
import app.database.Text;
import app.storage.ApiResponse;
import app.storage.EncodingUtils;
import app.storage.FileUtils;
import app.storage.ListUtils;
import app.storage.ResponseCallback;
import app.storage.TaskCounter;
import crypto.CryptoUtils;
import crypto.RsaUtils;
import api.AccountApi;
import api.ItemApi;
import ui.dialogs.IdentityType;
import ui.dialogs.LoadingDialogFragment;
import ui.dialogs.RenameDialogFragment;
import ui.files.BrowserFragment;
import ui.files.NoteFragment;
import ui.filelist.ItemListAdapter;
import ui.filelist.PathNavigationAdapter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.security.PublicKey;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.activities.MainActivity;

public class FileManager extends RelativeLayout implements
        AdapterView.OnItemClickListener {

    /**
     * Replaced by a new adapter on every setItemList call, so any reference to an older adapter
     * goes stale after a reload.
     */
    public ItemListAdapter adapter;
    /**
     * Breadcrumb of the folder shown. loadFolder replaces it whole, the back key pops it, and
     * navigateTo reads its last entry as the current folder id.
     */
    public FolderPath pathStack = new FolderPath();
    /**
     * Items picked by the copy or cut action. They stay until a paste's server request succeeds
     * and empties the list.
     */
    public ArrayList<FileItem> clipboard = new ArrayList<>();
    /**
     * Parent of the listing at the moment of copy or cut. moveItems checks whether it is shared to
     * choose how the move request is built.
     */
    public FileItem clipboardFolder;
    public FileList itemList;
    /**
     * Set by openItem and cleared by LoadTask.onLoaded. While it is true, onItemClick ignores taps
     * so two opens cannot overlap.
     */
    public boolean loading;
    /**
     * Item to scroll to and check after the next listing arrives. setItemList uses it once and
     * then clears it.
     */
    public FileItem pendingItem;
    /**
     * Made by setLongClickMenu. The swipe-refresh listener calls resetSelection on it, so it must
     * exist before the first pull-to-refresh.
     */
    public SelectionModeListener selectionListener;
    private final int pathLimit = 3;
    private ListView listView;
    private PathNavigationAdapter pathAdapter;
    private RecyclerView pathView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Menu of the current action mode, stored by onCreateActionMode. onItemCheckedStateChanged
     * shows and hides entries in it.
     */
    private Menu menu;
    /**
     * False after a copy and true after a cut. pasteItems reads it to choose between an
     * access-copy and a server move.
     */
    private boolean cutMode = false;
    /**
     * Last list position whose checked state changed, written by the selection listener.
     */
    private int selectedPosition;
    /**
     * Most recent LoadTask started by openItem. cancelLoad cancels only this one.
     */
    private LoadTask loadTask;
    /**
     * Items chosen by the share action. shareToUsers starts one descendants fetch per entry.
     */
    private ArrayList<FileItem> sharedItems = new ArrayList<>();
    /**
     * Hosting fragment. getActivity() on it is cast to MainActivity, and SelectionModeListener
     * casts it to BrowserFragment.
     */
    private Fragment fragment;

    /**
     * Each of the three view constructors ends in init, so inflation and listener setup are the
     * same whether the view comes from XML or code.
     */
    public FileManager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    public FileManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public FileManager(Context context) {
        super(context);
        this.init(context);
    }

    public void init(Context context) {

        // Inflates with attachToRoot true, so the layout's children become children of this view
        // and the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.v_file_manager, this, true);

        this.listView = (ListView) this.findViewById(R.id.lvFiles);
        // Modal multiple choice makes a long press start an action mode, driven by the listener
        // that setLongClickMenu installs.
        this.listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        this.listView.setOnItemClickListener(this);

        this.pathView = (RecyclerView) this.findViewById(R.id.rvPath);
        this.pathView.setItemAnimator(new DefaultItemAnimator());

        // A horizontal layout lays the breadcrumb entries out in one scrolling row.
        LinearLayoutManager pathLayout =  new LinearLayoutManager(this.getContext());
        pathLayout.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.pathView.setLayoutManager(pathLayout);

        this.refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipeRefreshLayout);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stored positions are dropped before the reload because the new adapter may put
                // different items at those positions.
                selectionListener.resetSelection();
                refresh();
            }
        });

        // The view must be focusable and hold focus for its key listener to receive the back key.
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        this.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {

                // Only key-down events are handled. Key-up returns false, so a single press is not
                // acted on twice.
                if (event.getAction() != KeyEvent.ACTION_DOWN)

                    return false;

                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    // An open navigation drawer takes the back press first, and the folder stays
                    // where it is.
                    if (((MainActivity)getFragment().getActivity()).closeDrawerIfOpen()) {

                        return true;
                    }
                    else if (pathStack.size() > 1) {

                        // Pops the current folder. With three entries, two remain and refresh
                        // reopens the new last entry. With two entries, one remains, the stack is
                        // cleared below, and refresh opens the top level.
                        pathStack.remove(pathStack.size() - 1);

                        if (pathStack.size() == 1) {

                            pathStack.clear();
                        }

                        refresh();

                        return true;
                    }
                }
                // Other keys, and back at the top level, return false so the activity handles
                // them.
                return false;
            }
        });
    }

    public FileList getItemList() {
        return this.itemList;
    }

    public void setItemList(FileList itemList) {

        // The empty view is attached once, on the first listing, and the ListView shows it
        // whenever the adapter has no items.
        if(this.listView.getEmptyView() == null) {
            this.listView.setEmptyView(findViewById(android.R.id.empty));
        }

        this.itemList = itemList;

        // A fresh adapter is built around the new list instead of updating the old one, which
        // keeps the adapter and itemList pointing at the same FileList.
        this.adapter = new ItemListAdapter(this.getContext(), R.id.lvFiles, this.itemList);
        this.listView.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();

        if(this.pendingItem != null) {

            // indexOfId returns -1 when the pending item is not in this listing. The item is then
            // dropped without scrolling, because it is cleared in either case.
            int position = itemList.indexOfId(pendingItem.getId());

            if (position != -1) {
                this.listView.smoothScrollToPosition(position);
                this.listView.setItemChecked(position, true);
            }
            this.pendingItem = null;
        }
    }

    /**
     * Opens a folder, or the top level when item is null: the children request and the breadcrumb
     * request run side by side. A successful children response is handed to a LoadTask.
     */
    private void openItem(final FileItem item) {

        // Both the host's progress indicator and the local loading flag are raised.
        // LoadTask.onLoaded later stops the refresh spinner and clears the flag.
        this.setLoading(true);
        this.loading = true;

        ItemApi.fetchChildren(item, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {

                if(!response.hasError()) {

                    // LoadTask is only started while getFragment().isAdded() returns true. Otherwise the
                    // loading flag set above stays set.
                    if(getFragment().isAdded()) {

                        loadTask = new LoadTask((MainActivity) getFragment().getActivity(),
                                getFileManager(), item, response);
                        // THREAD_POOL_EXECUTOR runs the parse in parallel with other AsyncTasks
                        // instead of queueing it on the default serial executor.
                        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                else {

                    setLoading(false);
                }
            }
        });

        // Between this clear and the path response in loadFolder, pathStack is empty, so a
        // navigateTo(0) in that window builds no item and opens the top level.
        this.pathStack.clear();

        this.loadFolder(item);
    }

    /**
     * Lets anonymous callbacks pass the outer view, where this would mean the callback itself.
     */
    public FileManager getFileManager() {
        return this;
    }

    public void cancelLoad() {
        if (this.loadTask != null) {
            // cancel(true) may interrupt the worker. LoadTask.doLoad checks isCancelled and also
            // hands the task to the cancellable parser. After a cancel, AsyncTask calls
            // onCancelled instead of onPostExecute, so onLoaded does not run.
            this.loadTask.cancel(true);
        }
    }

    /**
     * Does nothing when getFragment().getActivity() returns null, so it can be called after the hosting
     * screen is gone.
     */
    private void setLoading(boolean loading) {
        if (this.getFragment().getActivity() != null) {
            ((MainActivity) this.getFragment().getActivity()).setLoading(loading);
        }
    }

    /**
     * Shows the breadcrumb for item. A null item or id -1 means the top level and needs no
     * request, while a real folder's path comes from ItemApi.fetchPath.
     */
    private void loadFolder(final FileItem item) {

        if(item == null || item.getId() == -1) {

            // The top level gets a new empty FolderPath, which navigateTo then treats as having no
            // current folder.
            this.pathStack = new FolderPath();
            // The breadcrumb adapter is created on first use in either branch. Later calls only
            // swap its paths and notify it.
            if (this.pathView.getAdapter() == null) {
                this.pathAdapter = new PathNavigationAdapter(this.getContext(),
                        this.pathStack, this.getFileManager());
                this.pathView.setAdapter(this.pathAdapter);
            }

            this.pathAdapter.setPaths(this.pathStack);
            this.pathAdapter.notifyDataSetChanged();
        }
        else {

            ItemApi.fetchPath(item.getId(), new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    if (!response.hasError()) {

                        try {

                            // The path list is the first element of the response array, parsed
                            // into a FolderPath that becomes the new pathStack.
                            JSONArray jsPathList = response.getJsonArray().getJSONArray(0);
                            pathStack = FolderPath.fromJsonArray(jsPathList);
                            if (pathView.getAdapter() == null) {
                                pathAdapter = new PathNavigationAdapter(getContext(),
                                        pathStack, getFileManager());
                                pathView.setAdapter(pathAdapter);
                            }

                            pathAdapter.setPaths(pathStack);
                            pathAdapter.notifyDataSetChanged();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Plain-text documents open inside the app in a NoteFragment. Any other kind is written
     * to a file and handed to an outside viewer.
     */
    private void openDocument(final FileItem item) {

        setLoading(true);

        ItemApi.fetchContent(item, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                // The indicator is cleared before the response is checked, so it also goes off
                // after an error.
                setLoading(false);

                if (!response.hasError()) {
                    String mimeType = item.getMimeType();
                    String title = item.getTitle();

                    // A document counts as plain text when its MIME type is exactly "text/plain"
                    // or its extension is "txt". For example, "notes" with extension "txt" opens
                    // as a note even when its MIME type is something else.
                    if ((mimeType != null && mimeType.compareTo("text/plain") == 0)
                            || item.getExtension().equals("txt")) {
                        Bundle args = new Bundle();
                        args.putInt("item_id", item.getId());
                        args.putString("title", title);
                        // The bytes are decoded with the platform default charset.
                        args.putString("body", new String(response.getBytes()));
                        // The note also receives the titles of every item in the current listing.
                        args.putStringArrayList("allTitles", ListUtils.getTitles(itemList));

                        NoteFragment fragment = NoteFragment.newInstance();
                        fragment.item = item;

                        showFragment(fragment, args);
                    } else {
                        // The file name joins title and extension, so "report" with extension
                        // "pdf" is saved as "report.pdf" and then opened with openFile.
                        File file = FileUtils.saveFile(title + "." + item.getExtension(), response.getBytes());
                        openFile(file, mimeType);
                    }
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Taps made while a listing is still loading are dropped.
        if (this.loading) {

            return;
        }

        FileItem item = ((ItemListAdapter) this.listView.getAdapter()).getItemAt(i);

        // A null entry from the adapter opens the top level.
        if (item == null) {

            this.openItem(null);
        } else if (item != null) {

            // Kinds 0 and 1 open as folder listings and kind 2 as a document. Any other kind does
            // nothing on tap.
            switch (item.getKind()) {

                case 0:
                case 1:
                    this.openItem(item);
                    break;
                case 2:
                    this.openDocument(item);
                    break;
            }
        }
    }

    /**
     * menuItems is the menu resource that onCreateActionMode inflates. Each call replaces the
     * previous selection listener and its tracked positions.
     */
    public void setLongClickMenu(int menuItems) {

        this.selectionListener = new SelectionModeListener(menuItems, this.listView);
        this.listView.setMultiChoiceModeListener(this.selectionListener);
    }

    /**
     * Reopens the current folder, or the top level, by passing 0 to navigateTo.
     */
    public void refresh() {
        this.navigateTo(0);
    }

    /**
     * With folderId 0, the current folder is the last pathStack entry when the stack has more than
     * one entry. Otherwise the top level opens. A positive id opens that folder directly. For
     * example, navigateTo(42) opens id 42, and navigateTo(0) with a three-entry stack reopens the
     * third entry.
     */
    public void navigateTo(int folderId) {

        FileItem item = null;

        if (pathStack.size() > 1 || folderId > 0) {

            // The stub FileItem carries only an id. That is all fetchChildren and fetchPath are
            // given through it here.
            item = new FileItem();
            item.setId((folderId == 0) ?
                    pathStack.get(pathStack.size() - 1).getId() : folderId);
        }

        this.openItem(item);

        // Storage usage is reloaded after every navigation, but only while the fragment is
        // attached to an activity.
        if (this.getFragment().getActivity() != null) {
            ((MainActivity) this.getFragment().getActivity()).loadStorageInfo();
        }
    }

    /**
     * Hands a saved file to another app through a content URI. If no installed app can view it, a
     * short toast is shown instead.
     */
    private void openFile(File file, String mimeType) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the receiving app open the content URI without holding storage
        // permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri fileUri = null;

        try {
            // FileProvider throws IllegalArgumentException when the authority is not a configured
            // provider or the file lies outside its configured paths. fileUri then stays null.
            fileUri = FileProvider.getUriForFile(fragment.getActivity().getApplicationContext(),
                    "com.strategeens.geens.provider", file);
        } catch (IllegalArgumentException e) {
            Log.e("File Selector",
                    "The selected file can't be shared: " + file.getName());
        }

        // The type set on the intent is guessed from the file name.
        intent.setDataAndType(fileUri, EncodingUtils.guessMimeType(file.getName()));

        // resolveActivity returns null when no installed app accepts the intent, and a toast is
        // shown then.
        if (intent.resolveActivity(this.fragment.getActivity().getPackageManager()) != null) {
            this.fragment.startActivity(intent);
        } else {
            Toast.makeText(this.getContext(),
                    R.string.cant_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    public Fragment getFragment() {
        return this.fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    private void showFragment(Fragment fragment, Bundle args) {

        // The new fragment replaces content_frame, is tagged with its class's simple name, and
        // goes on the back stack, so back returns to this listing.
        fragment.setArguments(args);
        this.fragment.getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Copies a remote item into the local database under the local folder parentId, where -1 means
     * the local top level. Kind 1 is copied as a folder tree and kind 2 as a file. Other kinds and
     * null items are skipped after the dialog is set loading.
     */
    private void downloadItem(FileItem item, int parentId,
                              final LoadingDialogFragment loadingDialog) {

        loadingDialog.setLoading(true);

        if (item != null) {

            switch(item.getKind()) {
                case 1:
                    downloadFolder(item, parentId, loadingDialog);
                    break;
                case 2:
                    downloadFile(item, parentId, loadingDialog);
                    break;
            }
        }
    }

    /**
     * Copies one remote folder: it fetches the children, creates a local Catalog with a title
     * unique among the target's siblings, links it under the parent with a Content row, and then
     * calls downloadItem for each child.
     */
    private void downloadFolder(final FileItem item, final int folderId,
                                final LoadingDialogFragment loadingDialog) {

        ItemApi.fetchChildren(item, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (!response.hasError()) {

                    try {
                        String title = item.getTitle();
                        String newTitle;

                        // For -1, the siblings are Content rows whose content_id is null, which is
                        // the local top level. Otherwise they are the rows whose content_id equals
                        // folderId.
                        if (folderId == -1) {
                            List<Content> siblingContent = Content.getDao().queryBuilder()
                                    .where().isNull("content_id").query();

                            newTitle = ListUtils.uniqueFolderTitle(title, siblingContent);
                        } else {
                            List<Content> siblingContent = Content.getDao()
                                    .queryForEq("content_id", folderId);

                            newTitle = ListUtils.uniqueFolderTitle(title, siblingContent);
                        }

                        // When no Catalog has id folderId, catalog is null, the save below is
                        // skipped, and the Content is built with a null parent.
                        Catalog catalog = Catalog.getDao().queryForId(folderId);
                        Catalog newCatalog = new Catalog(newTitle);

                        if (catalog != null){
                            catalog.save();
                        }

                        newCatalog.save();

                        Content content = new Content(catalog, newCatalog);
                        content.save();

                        try {
                            FileList children = FileList.fromJsonArray(item,
                                    response.getJsonArray().getJSONArray(0));

                            // Each child starts its own request with the catalog from
                            // content.getContentCatalog() as its parent. The children's callbacks
                            // may finish in any order.
                            for (int i = 0; i < children.size(); i++) {
                                downloadItem(children.get(i),
                                        content.getContentCatalog().getId(), loadingDialog);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getContext(),
                            R.string.error_server, Toast.LENGTH_SHORT).show();
                }

                loadingDialog.setLoading(false);
            }
        });
    }

        /**
         * Copies one remote file: it fetches the bytes, writes them to a local file under a title
         * unique among the target's siblings, and records the file as a Text row or as an
         * Attachment with chunk files.
         */
        private void downloadFile(final FileItem item, final int folderId,
                              final LoadingDialogFragment loadingDialog) {

        ItemApi.fetchContent(item, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (!response.hasError()) {
                    try {

                        // Sibling clashes are checked on the full name with its extension, for
                        // example "photo.jpg" rather than "photo".
                        String title = item.getTitle() + "." + item.getExtension();
                        String newTitle;

                        if (folderId == -1) {
                            List<Content> siblingContent = Content.getDao().queryBuilder()
                                    .where().isNull("content_id").query();

                            newTitle = ListUtils.uniqueFileTitle(title, siblingContent);
                        } else {
                            List<Content> siblingContent = Content.getDao()
                                    .queryForEq("content_id", folderId);

                            newTitle = ListUtils.uniqueFileTitle(title, siblingContent);
                        }

                        File file = FileUtils.saveFile(newTitle, response.getBytes());
                        String mimeType = FileUtils.getMimeType(file);
                        String fileTitle = file.getName();

                        // A "txt" item is stored as a Text row holding the whole body, decoded
                        // with the default charset.
                        if (item.getExtension().equals("txt")) {
                            Text text = new Text(fileTitle, new String(FileUtils.readFile(file),
                                    Charset.defaultCharset()));
                            text.save();

                            Content content = new Content(Catalog.getDao().queryForId(folderId), text);
                            content.save();
                        } else {
                            // For other files, writeChunks splits the bytes into stored pieces and
                            // returns their paths. Each path is saved as an AttachedFile pointing
                            // at the one Attachment row. If chunking throws IOException, chunks
                            // stays empty and the Attachment is saved with no AttachedFile rows.
                            LinkedList<String> chunks = new LinkedList<>();
                            try {
                                chunks = FileUtils.writeChunks(FileUtils.readFile(file));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            try {
                                Attachment attachment = new Attachment(fileTitle, 1, mimeType);
                                attachment.save();

                                Content content = new Content(Catalog.getDao().queryForId(folderId), attachment);
                                content.save();

                                for (String path : chunks) {
                                    AttachedFile attachedFile = new AttachedFile(path, attachment);
                                    attachedFile.save();
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(getContext(),
                            R.string.error_server, Toast.LENGTH_SHORT).show();
                }

                loadingDialog.setLoading(false);
            }
        });
    }

    /**
     * Parses a children response off the UI thread and installs the result on it. The activity and
     * view are held weakly, so a pending task does not keep a closed screen in memory.
     */
    public static class LoadTask extends AsyncTask<String, Integer, Void> {

        /**
         * Stays null until a parse succeeds. onLoaded keeps the current listing when it is still
         * null.
         */
        FileList itemList;
        private WeakReference<MainActivity> activityRef;
        private WeakReference<FileManager> managerRef;
        private FileItem item;
        private ApiResponse response;

        LoadTask(MainActivity activity, FileManager manager, FileItem item,
                 ApiResponse response) {
            this.activityRef = new WeakReference<>(activity);
            this.managerRef = new WeakReference<>(manager);
            this.item = item;
            this.response = response;
        }

        /**
         * Called from doInBackground on a worker thread. A task cancelled before it starts parses
         * nothing.
         */
        protected Void doLoad(String... urls) {

            if (!this.isCancelled()) {
                try {
                    // The task is passed in so the parser can stop early when isCancelled becomes
                    // true.
                    this.itemList = FileList.fromJsonArrayCancellable(this.item,
                            this.response.getJsonArray().getJSONArray(0), this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A cancelled or failed parse leaves no list, and nothing is passed on.
                if (this.itemList == null) {
                    return null;
                }

                // A null item means the top-level listing. The account's cached entries are
                // rebuilt from the title and extension of each top-level item.
                if (this.item == null) {
                    Session.getInstance().getAccount().clearCache();

                    for (FileItem i : this.itemList) {
                        Session.getInstance().getAccount().addEntry(i.getTitle(), i.getExtension());
                    }
                }

                // Sorted by FileItem's own natural ordering before it is handed to the UI thread.
                Collections.sort(this.itemList);
            }

            return null;
        }

        /**
         * Runs on the UI thread through onPostExecute. Nothing happens if the activity has been
         * collected, and the list is skipped if the view has been collected.
         */
        protected void onLoaded(Void result) {

            MainActivity activity = this.activityRef.get();

            if (activity != null) {

                activity.resetProgress();

                FileManager manager = this.managerRef.get();

                if (manager != null) {

                    try {
                        if (this.itemList != null) {
                            manager.setItemList(this.itemList);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The spinner stops and loading is cleared even when no list was parsed, so
                    // taps are accepted again.
                    manager.refreshLayout.setRefreshing(false);
                    manager.loading = false;
                }
            }
        }

        @Override
        protected Void doInBackground(String... urls) {
            return this.doLoad(urls);
        }

        @Override
        protected void onPostExecute(Void result) {
            this.onLoaded(result);
        }
    }

    /**
     * Tracks the checked positions of the current action mode and carries out each menu action on
     * them. As an inner class it works on the outer view's list, menu, clipboard and fragment.
     */
    public class SelectionModeListener implements AbsListView.MultiChoiceModeListener {

        private int menuResId;
        /**
         * Positions in the order they were checked. onDestroyActionMode and resetSelection empty
         * it.
         */
        private ArrayList<Integer> selectedPositions = new ArrayList<>();
        private ListView listView;
        private ActionMode actionMode;

        public SelectionModeListener(int menuResId, ListView listView) {
            this.menuResId = menuResId;
            this.listView = listView;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode actionMode, int position,
                                              long id, boolean checked) {

            selectedPosition = position;

            if (checked) {
                selectedPositions.add(position);
            } else {
                // indexOf boxes position to find its entry, and the int it returns selects
                // remove(int index), so the checked value is removed rather than the element at
                // index position.
                selectedPositions.remove(selectedPositions.indexOf(position));
            }

            MenuItem edit = menu.findItem(R.id.cmi_edit);
            MenuItem details = menu.findItem(R.id.cmi_details);

            // Edit and details apply to a single item, so they show only while exactly one
            // position is checked.
            if (selectedPositions.size() == 1) {
                edit.setVisible(true);
                details.setVisible(true);
            } else {
                edit.setVisible(false);
                details.setVisible(false);
            }

            MenuItem timestamp = menu.findItem(R.id.cmi_timestamp);

            // Timestamping is offered only for one selected item that is not a folder (kind 1).
            if (selectedPositions.size() == 1
                    && itemList.get(selectedPositions.get(0)).getKind() != 1) {
                timestamp.setVisible(true);
            } else {
                timestamp.setVisible(false);
            }

            // The action bar title is the selection count, for example "3" with three items
            // checked.
            actionMode.setTitle("" + selectedPositions.size());
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            boolean result = false;
            switch (item.getItemId()) {
                // Delete asks for confirmation first. Cancel closes only the dialog and leaves the
                // action mode open.
                case R.id.cmi_delete:

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Are you sure you want to delete these files?");
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            setLoading(true);
                            JSONArray itemsToDelete = new JSONArray();
                            // Sorting positions from high to low keeps the lower positions valid
                            // while items are removed from the adapter. For [1, 4], item 4 goes
                            // first and then item 1.
                            Collections.sort(selectedPositions, new Comparator<Integer>() {
                                @Override
                                public int compare(Integer lhs, Integer rhs) {
                                    return compareDescending(lhs, rhs);
                                }

                                public int compareDescending(Integer lhs, Integer rhs) {
                                    // Positions are non-negative list indices, so the subtraction
                                    // cannot overflow.
                                    return rhs - lhs;
                                }
                            });

                            for (int i = 0; i < selectedPositions.size(); i++) {
                                FileItem tempItem = (FileItem) listView.getAdapter()
                                        .getItem(selectedPositions.get(i));

                                JSONObject tempObject = new JSONObject();

                                try {
                                    tempObject.put("id", tempItem.getId());
                                    itemsToDelete.put(tempObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    setLoading(false);
                                }

                                ((ItemListAdapter) listView.getAdapter()).remove(tempItem);
                            }

                            ItemApi.deleteItems(itemsToDelete, new ResponseCallback() {
                                @Override
                                public void onResponse(ApiResponse response) {
                                    // After a successful delete the listing is redrawn and storage
                                    // usage reloaded.
                                    if (!response.hasError()) {
                                        ((ItemListAdapter) listView.getAdapter()).notifyDataSetChanged();
                                        ((MainActivity) getFragment().getActivity()).loadStorageInfo();
                                    }
                                    setLoading(false);
                                }
                            });
                            // The mode finishes right after the request is sent. Finishing clears
                            // selectedPositions, which are no longer needed at that point.
                            mode.finish();
                        }
                    });

                    builder.show();

                    result = true;
                    break;
                case R.id.cmi_edit:

                    // The first checked position, which is the only one, since edit is visible
                    // only for a single selection.
                    int itemPosition = selectedPositions.get(0);

                    FileItem currentItem = (FileItem) listView.getAdapter().getItem(itemPosition);

                    // The item and its position go to the rename dialog, so the listing entry at
                    // that position can be updated afterwards.
                    RenameDialogFragment.newInstance(currentItem.getTitle(),
                            "Rename", "Cancel", currentItem, itemPosition)
                            .show(fragment.getFragmentManager(), "NewTitleDialog");

                    mode.finish();

                    result = true;
                    break;
                case R.id.cmi_timestamp:
                    // Timestamping downloads the item's content, shows its SHA-256 hex digest, and
                    // on submit sends that digest with the item to createTimestamp.
                    setLoading(true);

                    // Read into a final local before the mode finishes, because finishing empties
                    // selectedPositions while the request is still in flight.
                    final FileItem selected = (FileItem) listView.getAdapter().getItem(
                            selectedPositions.get(0));

                    ItemApi.fetchContent(selected, new ResponseCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            if (!response.hasError()) {

                                final String hash = CryptoUtils.sha256Hex(response.getBytes());

                                AlertDialog.Builder timestampDialog = new AlertDialog.Builder(getContext());
                                timestampDialog.setTitle(R.string.blockchain_timestamping);

                                View timestampDialogView = LayoutInflater.from(getContext())
                                        .inflate(R.layout.d_timestamp_create, null);
                                TextView textView = (TextView) timestampDialogView.findViewById(R.id.tv_hash);
                                textView.setText(hash);

                                timestampDialog.setPositiveButton(R.string.submit,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                setLoading(true);

                                                ItemApi.createTimestamp(selected, hash, new ResponseCallback() {
                                                    @Override
                                                    public void onResponse(ApiResponse response) {
                                                        if (response.hasError()) {
                                                            Toast.makeText(getContext(),
                                                                    R.string.error_server, Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            Toast.makeText(getContext(),
                                                                    R.string.timestamp_success, Toast.LENGTH_SHORT).show();
                                                        }
                                                        setLoading(false);
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        });

                                timestampDialog.setNegativeButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                timestampDialog.setView(timestampDialogView);
                                timestampDialog.show();
                            }
                            // The indicator is cleared once the content response is handled,
                            // whether or not the dialog was shown.
                            setLoading(false);
                        }
                    });
                    mode.finish();
                    result = true;
                    break;
                case R.id.cmi_share:
                    // The share list is rebuilt from the current selection. shareToUsers later
                    // reads it.
                    sharedItems.clear();

                    for (int i = 0; i < selectedPositions.size(); i++) {
                        FileItem selectedItem = (FileItem) listView.getAdapter()
                                .getItem(selectedPositions.get(i));

                        sharedItems.add(selectedItem);
                    }
                    IdentityType type = new IdentityType();
                    type.show(fragment.getFragmentManager(), "ShareDataDialog");
                    mode.finish();
                    result =  true;
                    break;
                case R.id.cmi_copy:

                    // Copy fills the clipboard and records the source folder. cutMode false makes
                    // pasteItems duplicate the items through sendAccessUpdate.
                    clipboard.clear();

                    for (int i = 0; i < selectedPositions.size(); i++) {
                        FileItem selectedItem = (FileItem) listView.getAdapter()
                                .getItem(selectedPositions.get(i));

                        clipboard.add(selectedItem);
                    }

                    clipboardFolder = itemList.getParent();

                    ((MainActivity) fragment.getActivity()).setPasteOnlineVisible(true);

                    Toast.makeText(getContext(), R.string.copied_to_clipboard,
                            Toast.LENGTH_SHORT).show();
                    cutMode = false;
                    mode.finish();
                    result = true;
                    break;
                // Same as copy, including the toast text, except that cutMode true makes
                // pasteItems move the items through moveItems.
                case R.id.cmi_cut:

                    clipboard.clear();

                    for (int i = 0; i < selectedPositions.size(); i++) {
                        FileItem selectedItem = (FileItem) listView.getAdapter()
                                .getItem(selectedPositions.get(i));

                        clipboard.add(selectedItem);
                    }

                    clipboardFolder = itemList.getParent();

                    ((MainActivity) fragment.getActivity()).setPasteOnlineVisible(true);

                    Toast.makeText(getContext(), R.string.copied_to_clipboard,
                            Toast.LENGTH_SHORT).show();
                    cutMode = true;
                    mode.finish();
                    result = true;
                    break;
                case R.id.cmi_details:
                    FileItem dItem = (FileItem) listView.getAdapter().getItem(selectedPositions.get(0));

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle(dItem.getDisplayName());

                    String created;
                    String updated;

                    try {
                        // Stored times are parsed as UTC and formatted again with the same pattern
                        // in the device's zone. For example, 10:00 UTC shows as 12:00 on a device
                        // two hours ahead.
                        SimpleDateFormat formatter = new SimpleDateFormat(getContext().getString(R.string.date_time_format));

                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date createdRaw = formatter.parse(dItem.getCreatedAt());
                        Date updatedRaw = formatter.parse(dItem.getUpdatedAt());

                        formatter.setTimeZone(TimeZone.getDefault());
                        created = formatter.format(createdRaw);
                        updated = formatter.format(updatedRaw);
                    } catch (ParseException e) {
                        created = dItem.getCreatedAt();
                        updated = dItem.getUpdatedAt();
                    }

                    String message;

                    // Folders show their child count and files their formatted size, each value
                    // wrapped in bold tags.
                    if (dItem.getKind() == 1) {

                        message = getContext().getString(R.string.details_message_folder,
                                "<b>" + created + "</b>",
                                "<b>" + updated + "</b>",
                                "<b>" + dItem.getChildCount() + "</b>");
                    }
                    else {
                        message = getContext().getString(R.string.details_message_file,
                                "<b>" + created + "</b>",
                                "<b>" + updated + "</b>",
                                "<b>" + FileUtils.formatSize(dItem.getSize()) + "</b>");
                    }

                    // Html.fromHtml treats plain newlines as whitespace, so they become <br> tags
                    // to keep the message's line breaks.
                    dialog.setMessage(Html.fromHtml(message.replace("\n", "<br>")));

                    dialog.setNegativeButton(R.string.close,
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                    mode.finish();

                    result = true;
                    break;
                case R.id.cmi_download:
                    // Every selected item is downloaded into the local top level (-1), all sharing
                    // one loading dialog.
                    LoadingDialogFragment loadingDialog = LoadingDialogFragment
                            .newInstance(getResources().getString(R.string.downloading));

                    loadingDialog.show(getFragment().getFragmentManager(),
                            "LoadingDialog");

                    for(int i = 0; i < selectedPositions.size(); i++) {

                        FileItem tempItem = (FileItem) listView.getAdapter()
                                .getItem(selectedPositions.get(i));

                        downloadItem(tempItem, -1, loadingDialog);
                    }

                    loadingDialog.setLoading(false);
                    mode.finish();
                    result = true;
                    break;
                default:
                    // An unknown action ends the mode and returns false.
                    mode.finish();
            }

            return result;
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

            // The menu is stored on the outer view because onItemCheckedStateChanged works with it
            // for the rest of the mode.
            FileManager.this.menu = menu;
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(this.menuResId, menu);
            this.actionMode = actionMode;

            ((BrowserFragment) getFragment()).selectionObserver.onSelectionStarted();

            // Returning true starts the action mode.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Positions are cleared so the next action mode starts with an empty selection.
            this.selectedPositions.clear();
            ((BrowserFragment) getFragment()).selectionObserver.onSelectionEnded();
        }

        /**
         * Clears the tracked positions and resets the title to "0" if a mode has been started. The
         * list's own checked states are not changed here.
         */
        public void resetSelection() {
            this.selectedPositions.clear();

			if (this.actionMode != null) {
				this.actionMode.setTitle("" + this.selectedPositions.size());
			}
        }


        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // False tells the framework the menu was not changed.
            return false;
        }

        /**
         * A null destination means the top level and becomes id -1. cutMode set by the last copy
         * or cut chooses between moving and copying.
         */
        public void pasteItems(FileItem destinationFolder, ArrayList<FileItem> items,
                               boolean isNewAccess) {
            int destinationId;

            if (destinationFolder == null) {
                destinationId = -1;
            }
            else {
                destinationId = destinationFolder.getId();
            }

            if (cutMode) {
                moveItems(destinationFolder, items, isNewAccess);
            }
            else {
                sendAccessUpdate(destinationId, items);
            }
        }

        /**
         * Copies the given items into destinationId by fetching their full trees and sending
         * copies whose passwords are encrypted for the destination's owner and accesses.
         */
        private void sendAccessUpdate(final int destinationId,
                                      final ArrayList<FileItem> items) {

            setLoading(true);

            final int[] itemArray = new int[items.size()];
            for (int i = 0; i < items.size(); i++) {
                itemArray[i] = items.get(i).getId();
            }

            //The destination is top level.
            if (destinationId == -1) {

                try {
                    final JSONArray accesses = new JSONArray();
                    final JSONObject destinationOwner = new JSONObject();
                    final JSONObject newUser = new JSONObject();

                    // At the top level the current account is the owner, with its own id and
                    // public key, and there are no other accesses.
                    newUser.put("id", Session.getInstance().getAccount().getUserId());
                    newUser.put("rsa_public", Session.getInstance().getAccount().getRsaPublic());
                    destinationOwner.put("user", newUser);

                    fetchItems(itemArray, new ResponseCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            updateAccessEntries(response, destinationId, accesses,
                                    destinationOwner);
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();

                    setLoading(false);
                }
            }
            // Destination is not top level.
            else {

                ItemApi.fetchItemInfo(destinationId, new ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        if (!response.hasError()) {
                            try {

                                // A folder destination takes its owner and access list from the
                                // first object of the item info response.
                                JSONObject destinationOwner = response.getJsonArray()
                                        .getJSONObject(0).getJSONObject("owner");

                                final JSONArray accesses = response.getJsonArray().getJSONObject(0)
                                        .getJSONArray("accesses");

                                fetchItems(itemArray, new ResponseCallback() {
                                    @Override
                                    public void onResponse(ApiResponse response) {
                                        updateAccessEntries(response, destinationId,
                                                accesses, destinationOwner);
                                    }
                                });
                            }
                            catch (Exception e) {
                                e.printStackTrace();

                                setLoading(false);
                            }
                        }
                    }
                });
            }
        }

        /**
         * response holds one array per copied item, each listing a tree with its root first. Every
         * node gets a unique sanitized title, a re-encrypted password for each access and for the
         * owner, and is collected into folderTrees for one copyItems request.
         */
        private void updateAccessEntries(final ApiResponse response, int destinationId,
                                         final JSONArray accesses, final JSONObject destinationOwner) {

            if (!response.hasError()) {
                try {

                    JSONArray folderTrees = new JSONArray();

                    JSONArray items = response.getJsonArray();

                    //For every item to be copied.
                    for (int i = 0; i < items.length(); i++) {

                        for (int j = 0; j < items.getJSONArray(i).length(); j++) {

                            JSONObject tree = items.getJSONArray(i).getJSONObject(j);
                            FileItem sourceItem = FileItem.fromJson(tree);

                            //Resolve the new title and replace.
                            String newTitle = ListUtils.makeUniqueTitle(sourceItem.getDisplayName(),
                                    itemList);

                            sourceItem.setTitle(ListUtils.sanitizeTitle(newTitle));

                            // Title changes live in the encrypted metadata, so the node's
                            // meta_data is swapped for a freshly encrypted one.
                            JSONObject updatedHash = sourceItem.toEncryptedJson();

                            tree.remove("meta_data");
                            tree.put("meta_data", updatedHash.get("meta_data"));

                            //level = 0 means we are at the tree parent.
                            //The first node of every returned list will be the tree parent
                            if (j == 0) {

                                //replace the parent destination
                                tree.remove("parent_id");
                                if (destinationId == -1) {
                                    // org.json's put removes the key when the value is null, so a
                                    // top-level copy sends its root with no parent_id field.
                                    tree.put("parent_id", null);
                                } else {
                                    tree.put("parent_id", destinationId);
                                }
                            }

                            // The node's key is stored RSA-encrypted for the current account. It
                            // is decrypted once with the private key here, then encrypted again
                            // for each recipient below.
                            String accessPassword = tree.getJSONObject("access").getString("password");

                            String decryptedPassword = RsaUtils.decryptRsa(
                                    Session.getInstance().getAccount().getKeyBundle().getPrivateKey(),
                                    CryptoUtils.base64ToBytes(accessPassword));

                            JSONArray destinationAccesses = new JSONArray();

                            // Each node gets its own copy of the destination's access objects, so
                            // the "password" put for one node does not replace the value set for
                            // the node before.
                            for (int k = 0; k < accesses.length(); k++) {
                                // The string round trip makes a separate JSONObject, the copy the
                                // comment above relies on.
                                JSONObject access = new JSONObject(accesses.getJSONObject(k).toString());

                                PublicKey publicKey = RsaUtils
                                        .parsePublicKey(accesses.getJSONObject(k).getJSONObject("user").getString("rsa_public"));
                                byte[] encryptedBytes = RsaUtils.encryptRsa(publicKey, decryptedPassword.getBytes());
                                String encryptedContent = CryptoUtils.toBase64String(encryptedBytes);

                                access.put("password", encryptedContent);
                                destinationAccesses.put(access);
                            }

                            // The new owner takes the destination owner's user object and the key
                            // encrypted with that user's public key.
                            JSONObject newOwner = new JSONObject();
                            newOwner.put("user", destinationOwner.get("user"));

                            byte[] ownerBytes = RsaUtils
                                    .encryptRsa(RsaUtils
                                            .parsePublicKey(destinationOwner
                                                    .getJSONObject("user").getString("rsa_public")), decryptedPassword.getBytes());

                            String ownerPassword = CryptoUtils.toBase64String(ownerBytes);
                            newOwner.put("password", ownerPassword);
                            tree.put("owner", newOwner);
                            tree.put("accesses", destinationAccesses);
                            folderTrees.put(tree);
                        }
                    }

                    setLoading(true);

                    ItemApi.copyItems(folderTrees, new ResponseCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            setLoading(false);
                            if (!response.hasError()) {
                                // A successful copy reloads the listing and storage usage and
                                // empties the clipboard.
                                refresh();
                                ((MainActivity) getFragment().getActivity()).loadStorageInfo();
                                clipboard.clear();
                            }
                        }
                    });

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            setLoading(false);
            setLoading(false);
        }

        /**
         * Moves the clipped items under newParentFolder. Items stay in "items" for a plain move.
         * When the source folder is shared or isNewAccess is set, they go in "shared_items" with
         * re-encrypted keys. Title clashes are renamed by a separate update request.
         */
        private void moveItems(final FileItem newParentFolder, ArrayList<FileItem> itemList,
                               boolean isNewAccess) {

            final int[] itemArray = new int[itemList.size()];

            for(int i=0; i < itemList.size(); i++) {
                itemArray[i] = itemList.get(i).getId();
            }

            // Like a copy, a move ends by reloading the folder shown and emptying the clipboard.
            final ResponseCallback moved = new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    setLoading(false);
                    if (!response.hasError()) {
                        refresh();
                        clipboard.clear();
                    }
                }
            };

            final JSONObject data = new JSONObject();
            try {
                // A null parent removes the key, since org.json's put drops null values, so a
                // top-level move sends no new_parent_id.
                data.put("new_parent_id", newParentFolder == null ? null : newParentFolder.getId());
                // The first item's parent is used as old_parent_id for the whole batch. An empty
                // list throws here, the catch below swallows it, and nothing is sent.
                data.put("old_parent_id", itemList.get(0).getParentId());
                final JSONArray itemsMoved = new JSONArray();
                final JSONArray itemsCopied = new JSONArray();
                final JSONArray updateHashes = new JSONArray();

                if (isNewAccess || (clipboardFolder != null && clipboardFolder.isShared())) {

                    // The shared path works from the full descendant trees, because every node
                    // needs its own owner and access entries.
                    fetchItems(itemArray, new ResponseCallback() {
                        @Override
                        public void onResponse(ApiResponse response) {
                            if (!response.hasError()) {
                                try {
                                    String newTitle = null;
                                    PublicKey pubKey = RsaUtils.parsePublicKey(
                                            Session.getInstance().getAccount().getRsaPublic());

                                    for(int i = 0; i < response.getJsonArray().length(); i++) {
                                        for (int j = 0; j < response.getJsonArray().getJSONArray(i).length(); j++) {

                                            JSONObject item = response.getJsonArray().getJSONArray(i)
                                                    .getJSONObject(j);
                                            FileItem tempItem = FileItem.fromJson(item);

                                            JSONObject jsItem = new JSONObject();
                                            jsItem.put("id", tempItem.getId());
                                            jsItem.put("parent_id", tempItem.getParentId());

                                            JSONObject jsOwner = new JSONObject();
                                            String password = tempItem.getAccess().getPassword();
                                            // The node's key is encrypted with the current
                                            // account's public key, making that account the owner
                                            // of the moved copy.
                                            byte[] encryptedPassword = RsaUtils.encryptRsa(pubKey, password.getBytes());
                                            jsOwner.put("password",
                                                    CryptoUtils.toBase64String(encryptedPassword));
                                            jsItem.put("owner", jsOwner);

                                            JSONArray accesses = new JSONArray();

                                            if (newParentFolder != null) {
                                                // Each access already shared on the destination is
                                                // repeated for the node, with the key encrypted for
                                                // that access's public key. A top-level destination
                                                // gets no accesses.
                                                for (Access a : newParentFolder.getSharedAccesses()) {
                                                    JSONObject tempAccess = new JSONObject();
                                                    tempAccess.put("accessible_identity", a.getAccessibleIdentity());

                                                    tempAccess.put("shared_from_identity", a.getSharedFromIdentity());

                                                    tempAccess.put("shared_from_user_id", a.getSharedFromUserId());
                                                    tempAccess.put("type", a.getType());

                                                    JSONObject tempUser = new JSONObject();
                                                    tempUser.put("id", a.getAccessibleId());
                                                    tempUser.put("rsa_public", a.getRsaPublic());

                                                    tempAccess.put("user", tempUser);
                                                    byte[] tempPassword = RsaUtils
                                                            .encryptRsa(RsaUtils.parsePublicKey(a.getRsaPublic()),
                                                            password.getBytes());
                                                    String base64TempPassword = CryptoUtils.toBase64String(tempPassword);
                                                    tempAccess.put("password", base64TempPassword);

                                                    accesses.put(tempAccess);
                                                }
                                            }
                                            jsItem.put("accesses", accesses);
                                            itemsCopied.put(jsItem);

                                            // Only the first node of each returned list is checked
                                            // for a name clash with the current listing. Folders
                                            // go through uniqueTitle and files through
                                            // makeUniqueTitle, and a renamed item is sent as an
                                            // update with state 1.
                                            if (j == 0) {

                                                if (tempItem.getKind() == 1) {
                                                    newTitle = ListUtils.uniqueTitle(
                                                            tempItem.getDisplayName(), FileManager.this.itemList);
                                                }
                                                else {
                                                    newTitle = ListUtils.makeUniqueTitle(
                                                            tempItem.getDisplayName(), FileManager.this.itemList);
                                                }

                                                if (!newTitle.equals(tempItem.getDisplayName())) {

                                                    JSONObject updatedObject = new JSONObject();
                                                    updatedObject.put("id", tempItem.getId());
                                                    updatedObject.put("state", 1);

                                                    tempItem.setTitle(ListUtils.sanitizeTitle(newTitle));
                                                    updatedObject.put("meta_data", tempItem.encryptMetaData());

                                                    updateHashes.put(updatedObject);
                                                }
                                            }

                                        }
                                    }

                                    data.put("items", itemsMoved);
                                    data.put("shared_items", itemsCopied);

                                    // The move is sent first. A rename update, if any, follows as
                                    // a separate request with no callback, so neither waits for
                                    // the other.
                                    ItemApi.moveItems(data, moved);

                                    if (updateHashes.length() > 0) {

                                        ItemApi.updateItems(updateHashes, null);
                                    }

                                } catch (JSONException e) {
                                }
                            }
                        }
                    });
                } else {

                    // In the plain path every clipped item, folders included, is checked with
                    // makeUniqueTitle against the listing shown.
                    for (FileItem item : itemList) {
                        JSONObject tempItem = new JSONObject();
                        tempItem.put("id", item.getId());
                        itemsMoved.put(tempItem);

                        String newTitle = ListUtils.makeUniqueTitle(item.getDisplayName(),
                                FileManager.this.itemList);

                        if (!newTitle.equals(item.getDisplayName())) {

                            JSONObject object = new JSONObject();
                            object.put("id", item.getId());
                            object.put("state", 1);
                            item.setTitle(ListUtils.sanitizeTitle(newTitle));

                            object.put("meta_data", item.encryptMetaData());
                            updateHashes.put(object);
                        }
                    }

                    data.put("items", itemsMoved);
                    data.put("shared_items", itemsCopied);
                    // Only this branch raises the indicator itself. The shared branch raises it
                    // through fetchItems.
                    setLoading(true);
                    ItemApi.moveItems(data, moved);

                    if (updateHashes.length() > 0) {

                        ItemApi.updateItems(updateHashes, null);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Raises the loading indicator and passes the descendants response for the ids to callback
         * unchanged, errors included.
         */
        private void fetchItems(int[] itemList,
                                final ResponseCallback callback) {
            setLoading(true);

            ItemApi.fetchDescendants(itemList, new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    callback.onResponse(response);
                }
            });
        }

        /**
         * Starts one fetch per shared item, counted by a TaskCounter sized to sharedItems. The
         * request body is built only when the "all_share_tasks_have_finished" broadcast arrives,
         * so that fileItems and accessEntries are filled first.
         */
        public void shareToUsers(final String[] identities, final int sharedFromIdentity,
                        final int accessType,
                                 final ResponseCallback callback) {

            // One more than the fetches: the lookup counts down once its receiver is registered,
            // so the broadcast cannot come before it.
            final TaskCounter tasks = new TaskCounter(sharedItems.size() + 1, getContext());

            setLoading(true);

            // Filled from several fetch callbacks. For each node, the entry added here lines up by
            // index with its object in fileItems and with its password in each recipient's
            // passwords array.
            final JSONArray accessEntries = new JSONArray();
            final JSONArray fileItems = new JSONArray();

            for (int i = 0; i < sharedItems.size(); i++) {

                ItemApi.fetchDescendants(new int[]{sharedItems.get(i).getId()}, new ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        // A failed fetch still counts down, so the counter can reach zero. The
                        // caller gets a failure response for it.
                        if (response.hasError()) {
                            setLoading(false);
                            callback.onResponse(ApiResponse.failure());
                            tasks.decrement();
                        } else {

                            try {
                                JSONArray array = response.getJsonArray().getJSONArray(0);
                                for (int j = 0; j < array.length(); j++) {
                                    fileItems.put(array.getJSONObject(j));

                                    // Each node gets an entry {"id": id, "access": {"type":
                                    // accessType, "shared_from_identity": sharedFromIdentity}}.
                                    JSONObject accessEntry = buildAccessJson(array.getJSONObject(j).getInt("id"),
                                            sharedFromIdentity, accessType);
                                    accessEntries.put(accessEntry);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                setLoading(false);
                                callback.onResponse(ApiResponse.failure());
                            }

                            tasks.decrement();
                        }
                    }
                });
            }

            AccountApi.lookupIdentities(identities, new ResponseCallback() {
                @Override
                public void onResponse(final ApiResponse response) {
                    if (!response.hasError()) {

                        BroadcastReceiver myReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                JSONArray body = new JSONArray();

                                try {
                                    // The i-th lookup result is paired with identities[i]. That
                                    // result's public key encrypts every node's key for that
                                    // recipient.
                                    for (int i = 0; i < response.getJsonArray().length(); i++) {

                                        String rsaPublic = response.getJsonArray()
                                                .getJSONObject(i).getString("rsa_public");

                                        JSONArray passwords = new JSONArray();

                                        for (int j = 0; j < fileItems.length(); j++) {

                                            byte[] rsaEncryptedBytes = RsaUtils
                                                    .encryptRsa(RsaUtils.parsePublicKey(rsaPublic),
                                                    RsaUtils.decryptRsa(Session.getInstance().getAccount().getKeyBundle().getPrivateKey(),
                                                    CryptoUtils.base64ToBytes(fileItems.getJSONObject(j).getJSONObject("access").getString("password")))
                                                    .getBytes());
                                            String encryptedPassword = CryptoUtils.toBase64String(rsaEncryptedBytes);

                                            passwords.put(encryptedPassword);
                                        }

                                        JSONObject target = new JSONObject();

                                        // An identity containing "@" is sent as a trimmed email,
                                        // and any other as a trimmed nickname, each tagged with
                                        // its identity type.
                                        if (identities[i].contains("@")) {
                                            target.put("email", identities[i].trim());
                                            target.put("identity_type", IdentityType.EMAIL);
                                        } else {
                                            target.put("nickname", identities[i].trim());
                                            target.put("identity_type", IdentityType.NICKNAME);
                                        }

                                        target.put("passwords", passwords);

                                        body.put(target);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    setLoading(false);
                                    callback.onResponse(ApiResponse.failure());
                                    // nothing is posted for a body that could not be built
                                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this);
                                    return;
                                }

                                final BroadcastReceiver receiver = this;

                                ItemApi.shareItems(accessEntries, body,
                                        new ResponseCallback() {
                                    @Override
                                    public void onResponse(ApiResponse response) {
                                        setLoading(false);
                                        // Once the share request answers, the caller's callback
                                        // gets a new ApiResponse and the receiver is unregistered,
                                        // so a later broadcast does not post again.
                                        callback.onResponse(new ApiResponse());

                                        LocalBroadcastManager.getInstance(getContext())
                                                .unregisterReceiver(receiver);
                                    }
                                });
                            }
                        };

                        // The receiver is registered before this final count-down. For two shared
                        // items the counter starts at 3: two fetches plus this one.
                        LocalBroadcastManager.getInstance(getContext()).registerReceiver(myReceiver,
                                new IntentFilter("all_share_tasks_have_finished"));
                        tasks.decrement();
                        }
                    else {

                        // A failed lookup registers no receiver and passes the lookup's own
                        // response to the caller.
                        setLoading(false);
                        callback.onResponse(response);
                    }
                }
            });
        }

        /**
         * Builds {"id": itemId, "access": {"type": accessType, "shared_from_identity":
         * sharedFromIdentity}}. A JSON error is printed and the object is returned with whatever
         * was set before it.
         */
        private JSONObject buildAccessJson(int itemId,
                                          int sharedFromIdentity, int accessType) {

            JSONObject accessEntry = new JSONObject();
            JSONObject access = new JSONObject();

            try {
                accessEntry.put("id", itemId);
                access.put("type", accessType);
                access.put("shared_from_identity", sharedFromIdentity);
                accessEntry.put("access", access);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return accessEntry;
        }

        public void renameItem(final String title, final FileItem item,
                               final int position) {

            String resolvedName;

            // Folders get a title unique in the listing. Other kinds get the extension added
            // first, then made unique and sanitized. For example, "notes" with extension "txt"
            // becomes "notes.txt", or another name if that one is taken.
            switch(item.getKind()) {
                case 1:
                    resolvedName = ListUtils.uniqueTitle(title, getItemList());
                    break;
                default:
                    resolvedName = ListUtils.sanitizeTitle(ListUtils.makeUniqueTitle(title + "." + item.getExtension(),
                            getItemList()));
                    break;
            }

            final String finalName = resolvedName;

            ItemApi.renameItem(resolvedName, item, new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    if (response.hasError()) {
                        Toast.makeText(getContext(),
                                R.string.error_server, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // On success only the entry at position is renamed and redrawn, without
                        // reloading the folder.
                        itemList.get(position).setTitle(finalName);
                        ((ItemListAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
