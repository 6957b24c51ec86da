/*
 * Shows the contents of one remote folder through the FileManager view and lets the user add to
 * it. The floating add button, which belongs to the activity, opens a bottom sheet with four
 * entries. Two of them swap in create screens through replaceFragment. The other two start a
 * picker or the camera, and onActivityResult then routes the chosen bytes to ItemApi.uploadFile,
 * targeting the folder shown now. A camera upload can be followed by an optional timestamp
 * request, and then the gallery copy and the cached picture are cleaned up. The loading flag of
 * MainActivity is raised before each upload and cleared in the upload callback.
 */
package ui.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.strategeens.geens.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.Session;
import api.ItemApi;
import app.storage.ApiResponse;
import app.storage.FileUtils;
import app.storage.ListUtils;
import app.storage.ResponseCallback;
import crypto.CryptoUtils;
import model.FileItem;
import ui.activities.MainActivity;
import ui.views.FileManager;

public class BrowserFragment extends android.support.v4.app.Fragment implements View.OnClickListener{

    /**
     * Created once from the inflated layout and kept across view rebuilds, so the folder being
     * browsed survives a trip to a create screen and back.
     */
    public FileManager fileManager;
    /**
     * Inflated only on the first onCreateView. Later calls return the same view, so the
     * FileManager state inside it is kept.
     */
    View rootView;

    /**
     * Rebuilt on every onCreateView by buildAddSheet. onClick shows it from the add button and
     * dismisses it when an entry is chosen.
     */
    private Dialog addSheet;

    /**
     * Request codes that onActivityResult uses to tell a picked file from a camera capture.
     */
    private final int attachFileRequestCode = 1;
    private final int takePictureRequestCode = 2;

    private boolean initialized;

    /**
     * Highest gallery image _ID read just before the camera starts. uploadCachedFile compares it
     * with the value read afterwards.
     */
    int latestImageId;

    public FloatingActionButton addButton;

    public static BrowserFragment newInstance() {
        return new BrowserFragment();
    }

    /**
     * The item travels as a parcelable argument. onCreateView opens the item's parent folder and
     * hands the item to FileManager as pendingItem.
     */
    public static BrowserFragment newInstanceScrollingTo(FileItem item) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putParcelable("scroll_to_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any folder load still running, so it cannot report back to a destroyed fragment.
        fileManager.cancelLoad();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The options menu is enabled on every view build, including rebuilds after the back stack
        // returns here.
        setHasOptionsMenu(true);

        if(rootView == null) {
            rootView = inflater.inflate(R.layout.f_files, container, false);
        }

        if(fileManager == null) {
            // Wiring happens only once because fileManager is kept. A rebuilt view reuses the same
            // FileManager without navigating again.
            fileManager = rootView.findViewById(R.id.vFileManager);

            fileManager.setFragment(this);
            fileManager.setLongClickMenu(R.menu.data_browser_long_click_online);

            //scroll to a pending item
            int id = 0;
            if(getArguments() != null) {
                fileManager.pendingItem = getArguments().getParcelable("scroll_to_item");
                if(fileManager.pendingItem != null) {
                    id = fileManager.pendingItem.getParentId();
                }
            }
            // When there are no arguments or no pending item, id stays 0. Otherwise the parent of
            // the pending item is opened.
            fileManager.navigateTo(id);
        }
        buildAddSheet();
        // The first build has just opened the folder; every later build (back from a create
        // screen, for example) reloads it. initialized becomes true only when there is no saved
        // state.
        if (initialized) {
            fileManager.refresh();
        }

        if (savedInstanceState == null && !initialized) {
            initialized = true;
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The floating button is shared with the create screens, which replace its listener and
        // icon. Taking it back here restores the plus icon and routes taps to this fragment's
        // onClick.
        addButton = getActivity().findViewById(R.id.fab);
        addButton.setOnClickListener(this);
        addButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getActivity(), R.drawable.ic_plus_white_24dp));
        addButton.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setBackArrowEnabled(false);
        // Back from a create screen: the back key goes to the folder list again, and leaving the
        // top folder asks first.
        MainActivity.confirmExitOnBack = true;
        // Gives focus back to the file list after returning from another screen.
        fileManager.requestFocus();
    }

    public void shareToUsers(String[] identities, int sharedFromIdentity, int accessType, ResponseCallback callback) {
        // Delegates to the FileManager's selection listener, which holds the selected items.
        fileManager.selectionListener.shareToUsers(identities, sharedFromIdentity, accessType, callback);
    }

    public void renameItem(String title, FileItem item, int position) {
        fileManager.selectionListener.renameItem(title, item, position);
    }

    /**
     * Pastes the clipboard into the folder shown now. A shared destination gives the items new
     * accesses.
     */
    public void paste() {
        // The parent of the current item list is the folder on screen. If it is null, the shared
        // flag passed on is false.
        FileItem destination = fileManager.getItemList().getParent();
        fileManager.selectionListener.pasteItems(destination, fileManager.clipboard,
                destination != null && destination.isShared());
    }

    /**
     * The add button is hidden while items are selected.
     */
    public interface SelectionObserver {
        void onSelectionStarted();
        void onSelectionEnded();
    }

    /**
     * addButton is only assigned in onActivityCreated, so selection callbacks must not arrive
     * before the activity is created.
     */
    public SelectionObserver selectionObserver = new SelectionObserver() {
        @Override
        public void onSelectionStarted() {
            addButton.hide();
        }

        @Override
        public void onSelectionEnded() {
            addButton.show();
        }
    };

    private void buildAddSheet() {
        View sheetView = getLayoutInflater().inflate(R.layout.ms_data_browser, null);
        addSheet = new Dialog(getContext(), R.style.MaterialDialogSheet);
        addSheet.setContentView(sheetView);
        addSheet.setCancelable(true);
        // Full width, wrap-content height and bottom gravity make the dialog sit at the bottom of
        // the screen like a sheet.
        addSheet.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addSheet.getWindow().setGravity(Gravity.BOTTOM);

        TextView create_folder = (TextView)sheetView.findViewById(R.id.ms_create_folder);
        TextView create_note = (TextView)sheetView.findViewById(R.id.ms_create_note);
        TextView attach_file = (TextView)sheetView.findViewById(R.id.ms_attach_file);
        TextView take_picture = (TextView)sheetView.findViewById(R.id.ms_take_picture);

        // Every entry reports to this fragment's onClick, which tells them apart by view id.
        create_folder.setOnClickListener(this);
        create_note.setOnClickListener(this);
        attach_file.setOnClickListener(this);
        take_picture.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        //prevent opening any new fragments while the data manager is in use
        if(fileManager.loading) {
            return;
        }

        // Taps on the add button and on the sheet entries all arrive here, and the switch tells
        // them apart by view id.
        Intent intent;
        Bundle data = new Bundle();

        switch(v.getId()) {
            case R.id.fab:
                addSheet.show();
                break;
            case R.id.ms_create_folder:
                addButton.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(getContext().getApplicationContext(), R.drawable.ic_plus_white_24dp));
                // The create folder screen reads its parent from "item_id". The current titles go
                // along so that it can refuse a duplicate name.
                data.putInt("item_id", fileManager.getItemList().getParentId());
                data.putStringArrayList("allTitles", ListUtils.getTitles(fileManager.itemList));
                replaceFragment(FolderCreateFragment.newInstance(), data);
                addSheet.dismiss();
                break;
            case R.id.ms_create_note:
                // The note screen receives the parent under a different key, "item_parent_id",
                // plus the same title list.
                data.putInt("item_parent_id", fileManager.getItemList().getParentId());
                data.putStringArrayList("allTitles", ListUtils.getTitles(fileManager.itemList));
                replaceFragment(NoteFragment.newInstance(), data);
                addSheet.dismiss();
                break;
            case R.id.ms_attach_file:
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Any MIME type is accepted. The picked Uri comes back in onActivityResult under
                // attachFileRequestCode.
                intent.setType("*/*");
                startActivityForResult(Intent.createChooser(intent, "Select file"), attachFileRequestCode);
                addSheet.dismiss();
                break;
            case R.id.ms_take_picture:
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera branch runs only when some activity can handle the capture intent.
                // Otherwise the tap does nothing and the sheet stays open.
                if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    addSheet.dismiss();
                    // Create the File where the photo should go
                    File pictureFile = null;
                    try {
                        pictureFile = FileUtils.createTempPngFile();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // If the temp file could not be created, the sheet has already been dismissed
                    // but no camera is started.
                    if (pictureFile != null) {
                        //get the Id of the last image to check if it has changed
                        latestImageId = getLatestImageId();
                        // The camera writes the full picture into the temp file through this
                        // content Uri given as EXTRA_OUTPUT, so the result intent carries no image
                        // data.
                        Uri photoURI = FileProvider.getUriForFile(getContext(), "com.strategeens.geens.provider", pictureFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(intent, takePictureRequestCode);
                    }
                }
                break;
        }
    }

    private void replaceFragment(android.support.v4.app.Fragment fragment, Bundle data) {
        fragment.setArguments(data);
        // The fragment's simple class name is used as the tag. Adding the change to the back stack
        // means Back returns here, which rebuilds the view and triggers a refresh.
        getFragmentManager()
            .beginTransaction()
            .replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName())
            .addToBackStack(null)
            .commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        //ignore results once the login has timed out
        if(getActivity() == null || MainActivity.loginTimedOut) {
            return;
        }

        // A cancelled picker or camera leaves the loading state untouched. Each upload path clears
        // loading in its own callback, and the default case clears it at once.
        if (resultCode == Activity.RESULT_OK) {
            ((MainActivity) getActivity()).setLoading(true);

            switch(requestCode) {
                case attachFileRequestCode:
                    importPickedFile(returnIntent);
                    break;
                case takePictureRequestCode:
                    uploadCachedFile();
                    break;
                default:
                    ((MainActivity) getActivity()).setLoading(false);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void importPickedFile(Intent returnIntent) {
        byte[] decrypted_bytes;
        String filename;
        String type;

        try {
            //open the file
            Uri uri = returnIntent.getData();
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);

            // The provider's display name and size columns give the title and the exact number of
            // bytes to read.
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            cursor.moveToFirst();
            type = getContext().getContentResolver().getType(uri);

            // makeUniqueTitle checks the name against the items of the current folder, so the
            // upload does not clash with an existing title.
            filename = ListUtils.makeUniqueTitle(cursor.getString(nameIndex), fileManager.itemList);
            long file_size = cursor.getLong(sizeIndex);
            cursor.close();

            InputStream input = getActivity().getContentResolver().openInputStream(uri);
            // The size is cast to int before reading, so the whole file is read in one buffer of
            // that length.
            decrypted_bytes = FileUtils.readStream(input, (int) file_size);
        } catch (Exception e) {
            //fall back to reading the uri as a file path
            Uri uri = Uri.parse(returnIntent.getData().toString());
            File file = new File(uri.getPath());
            // Files that resolve into this app's private data directory are refused with a toast,
            // and loading is cleared before returning.
            if (isInAppDataDir(file)) {
                Toast.makeText(getActivity(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).setLoading(false);
                return;
            }
            type = FileUtils.getMimeType(file);
            filename = ListUtils.makeUniqueTitle(file.getName(), fileManager.itemList);
            decrypted_bytes = FileUtils.readFile(file);
        }

        // The upload goes to the folder on screen. On success the list and the storage figures on
        // the main screen are reloaded. Loading is cleared whether or not the server reports an
        // error.
        ItemApi.uploadFile(decrypted_bytes, filename, type, fileManager.getItemList().getParentId(),
            new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    if (!response.hasError()) {
                        fileManager.refresh();
                        refreshMainScreen();
                    } else {
                        Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
                    }
                    ((MainActivity) getActivity()).setLoading(false);
                }
            }
        );
    }

    private void uploadCachedFile() {
        // Reads the path stored under "cached_file", which is where the captured picture is
        // expected to be.
        String path = Session.getInstance()
            .getPreferences()
            .get("cached_file", null);

        File cached_file = new File(path);
        String type = FileUtils.getMimeType(cached_file);
        final String filename = ListUtils.makeUniqueTitle(cached_file.getName(), fileManager.itemList);
        final byte[] decrypted_bytes = FileUtils.readFile(cached_file);

        ItemApi.uploadFile(decrypted_bytes, filename, type, fileManager.getItemList().getParentId(), new ResponseCallback()
            {
                @Override
                public void onResponse(ApiResponse response)
                {
                    if (!response.hasError())
                    {
                        // With auto-timestamp on, the list refresh waits until the dialog is
                        // answered. Both buttons refresh it.
                        refreshMainScreen();
                        SharedPreferences sharedPref = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getContext());

                        // The preference defaults to false, so without a stored setting the list
                        // is simply refreshed.
                        Boolean enable_auto_timestamp = sharedPref.getBoolean("pref_enable_auto_timestamp", false);
                        if(enable_auto_timestamp)
                        {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.timestamp);
                            builder.setMessage(R.string.want_to_timestamp_now);

                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    fileManager.refresh();
                                    dialog.dismiss();
                                }
                            });

                            builder
                                .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(final DialogInterface dialog, int id)
                                        {
                                            FileItem item = new FileItem();
                                            try
                                            {
                                                // The new item's id is taken from the first JSON
                                                // object of the upload response. Title and extension
                                                // are split from the unique filename, so
                                                // "photo_1.png" gives title "photo_1" and extension
                                                // "png".
                                                item.setId(response.getJsonArray().getJSONObject(0).getInt("id"));
                                                item.setTitle(FileUtils.stripExtension(filename));
                                                item.setExtension(FileUtils.getExtension(filename));

                                                // The timestamp is requested with the SHA-256 hex
                                                // digest of the same bytes that were uploaded.
                                                ItemApi.createTimestamp(item, CryptoUtils.sha256Hex(decrypted_bytes), new ResponseCallback()
                                                {
                                                    @Override
                                                    public void onResponse(ApiResponse response)
                                                    {
                                                        if (response.hasError())
                                                        {
                                                            Toast.makeText(getContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
                                                        } else
                                                        {
                                                            Toast.makeText(getContext(), R.string.timestamp_success, Toast.LENGTH_SHORT).show();
                                                        }
                                                        fileManager.refresh();
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                            catch(Exception e)
                                            {
                                                // A missing or malformed id in the response ends
                                                // here, and the dialog closes without a timestamp
                                                // request.
                                                e.printStackTrace();
                                                Toast.makeText(getContext(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                            builder.show();
                        }

                        else
                        {
                            fileManager.refresh();
                        }
                    }
                    else
                    {
                        Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
                    }
                    ((MainActivity) getActivity()).setLoading(false);

                    // If the newest gallery _ID grew during capture, the camera also saved its own
                    // copy. For example, 120 before and 121 after means row 121 is removed.
                    if(latestImageId < getLatestImageId())
                    {
                        deleteLatestImage();
                    }

                    // The cached picture is deleted after every upload response, whether it
                    // succeeded or failed.
                    cached_file.delete();
                }
            }
        );
    }


    private boolean isInAppDataDir(File file) {
        try {
            // Canonical paths resolve symbolic links and ".." segments before the comparison, so a
            // path cannot reach the data directory through either.
            String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            // Adding the separator keeps a neighbour from matching. With a data directory of
            // /data/data/pkg, the path /data/data/pkg2/f does not start with "/data/data/pkg/", so
            // it is outside.
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the file counts as inside, and importPickedFile
            // refuses it.
            return true;
        }
    }

    private void refreshMainScreen() {
        // Upload callbacks can arrive after the fragment has been detached. In that case there is
        // no activity to update.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).loadStorageInfo();
        }
    }

    private int getLatestImageId() {
        // Stays 0 when the gallery has no images.
        int latest = 0;

        String[] largestIdProj = { MediaStore.Images.Media._ID };
        final Cursor imageCursor = getActivity().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, largestIdProj, null, null, MediaStore.MediaColumns._ID + " DESC");

        if (imageCursor.moveToFirst()) {
            latest = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.MediaColumns._ID));
        }
        imageCursor.close();
        return latest;
    }

    /**
     * Deletes the image whose _ID is in the last row of a query of external images sorted by _ID,
     * that is the newest one.
     */
    public void deleteLatestImage() {

        String[] projection = {
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID
        };
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            //get the latest cursor
            if (uri != null) {
                cursor = getActivity().getContentResolver().query(uri, projection, null, null, MediaStore.MediaColumns._ID);
            }
            //delete latest image
            if (cursor != null && cursor.moveToLast()) {
                getActivity().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" +
                        cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID)), null);
            }
        } finally {
            // The cursor is closed in finally even if the delete throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
