package app.storage;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ItemApi;
import app.Session;
import crypto.CryptoUtils;
import model.FileItem;
import model.FileList;
import ui.files.SearchFragment;

/**
 * Listens to the search menu item and its search view, and hands the typed queries to the search
 * screen set with setListener. It also keeps the search data, the internal file "search_data",
 * current: see updateSearchData.
 */
public class SearchController implements MenuItem.OnMenuItemClickListener, MenuItem.OnActionExpandListener,
        SearchView.OnQueryTextListener {

    private static final String SEARCH_DATA_FILE = "search_data";

    private Context context;
    private SearchFragment listener;

    public SearchController(Context context) {
        this.context = context;
    }

    public void setListener(SearchFragment listener) {
        this.listener = listener;
    }

    /**
     * Brings the search data up to date while the search screen opens, and has the screen read it
     * again when that is done. Returns false so the activity still opens the search screen.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        updateSearchData(context, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (listener != null) {
                    listener.reload();
                }
            }
        });
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    /**
     * Leaving the search view keeps the search screen: back then pops it.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (listener != null) {
            listener.search(query);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (listener != null) {
            listener.search(newText);
        }
        return true;
    }

    /**
     * The stored search data with its paths resolved. Missing or unreadable data gives an empty
     * list.
     */
    public static FileList readSearchData(Context context) {
        File file = context.getFileStreamPath(SEARCH_DATA_FILE);
        if (!file.exists()) {
            return new FileList();
        }
        try {
            return FileList.fromJsonMap(new JSONArray(new String(FileUtils.readFile(file))));
        } catch (Exception e) {
            e.printStackTrace();
            return new FileList();
        }
    }

    /**
     * The server lists every item the account can read (fetchAllItems). The hash of their ids and
     * updated_at, built by FileList.hashUpdates, and of their encrypted meta data, which holds
     * the titles (updated_at is given to the second, the meta data changes with each rename), is
     * compared with the "search_hash_tag" preference: when they match and the file exists, the
     * data is current. Otherwise the items are decrypted and written to the file in the form
     * FileList.fromJsonMap reads; the hash then becomes the tag and is saved on the server
     * (saveSearchHash). Always calls back; the response has an error when the data could not be
     * brought up to date.
     */
    public static void updateSearchData(final Context context, final ResponseCallback callback) {
        ItemApi.fetchAllItems(new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.hasError()) {
                    callback.onResponse(response);
                    return;
                }

                final String hash;
                try {
                    FileList updates = new FileList();
                    StringBuilder metaData = new StringBuilder();
                    JSONArray states = response.getJsonArray();
                    for (int i = 0; i < states.length(); i++) {
                        JSONObject state = states.getJSONObject(i);
                        FileItem item = new FileItem();
                        item.setId(state.getInt("id"));
                        item.setUpdatedAt(state.getString("updated_at"));
                        updates.add(item);
                        metaData.append(state.getString("meta_data"));
                    }
                    hash = CryptoUtils.sha256Hex((updates.hashUpdates() + metaData).getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResponse(ApiResponse.failure());
                    return;
                }

                if (hash.equals(Session.getInstance().getPreferences().getString("search_hash_tag"))
                        && context.getFileStreamPath(SEARCH_DATA_FILE).exists()) {
                    callback.onResponse(new ApiResponse());
                    return;
                }

                FileList items = FileList.fromJsonArray(null, response.getJsonArray());
                try {
                    FileOutputStream output = context.openFileOutput(SEARCH_DATA_FILE, Context.MODE_PRIVATE);
                    output.write(items.toJsonArray().toString().getBytes());
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResponse(ApiResponse.failure());
                    return;
                }

                Session.getInstance().getPreferences().put("search_hash_tag", hash);
                ItemApi.saveSearchHash(hash, callback);
            }
        });
    }
}
