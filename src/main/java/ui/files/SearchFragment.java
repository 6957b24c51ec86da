package ui.files;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.strategeens.geens.R;

import app.storage.EncodingUtils;
import app.storage.ItemListCallback;
import app.storage.SearchController;
import model.FileItem;
import model.FileList;
import ui.activities.MainActivity;
import ui.filelist.ItemSelectAdapter;
import ui.views.EmptyRecyclerView;

/**
 * Search results. The query comes from the toolbar's search view through SearchController; the
 * items whose decrypted title contains it, accents and case ignored, are listed from the stored
 * search data. Choosing one opens its folder in the browser, scrolled to it; one received at the
 * top of its owner's tree opens checked in "Shared for me".
 */
public class SearchFragment extends Fragment {

    private EmptyRecyclerView resultList;
    private ItemSelectAdapter adapter;
    private FileList searchData = new FileList();
    private String query = "";

    public SearchFragment() {

    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // the menu is built anew while this screen shows: onCreateOptionsMenu wires it up again
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.f_search, container, false);
        resultList = (EmptyRecyclerView) rootView.findViewById(R.id.rvSearchResults);
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ItemSelectAdapter(new FileList());
        adapter.setItemListener(new ItemListCallback() {
            @Override
            public void onItemSelected(FileItem item) {
                openItem(item);
            }
        });
        resultList.setAdapter(adapter);
        resultList.setEmptyView(rootView.findViewById(R.id.empty_view));

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.hide();
        // back leaves the search screen
        MainActivity.confirmExitOnBack = false;

        reload();
        return rootView;
    }

    /**
     * MainActivity replaces its menu, its search view and its SearchController whenever the menu
     * is rebuilt, which opening this screen does. The search view is opened again here, with the
     * query typed so far, and sends its queries to this screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem searchItem = menu.findItem(R.id.cmi_search);
        if (searchItem == null) {
            return;
        }
        SearchController controller = new SearchController(getContext());
        controller.setListener(this);
        searchItem.setOnActionExpandListener(controller);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(controller);

        // expanding clears the search view's text, and with it the query
        String currentQuery = query;
        searchItem.expandActionView();
        searchView.setQuery(currentQuery, false);
    }

    /**
     * Reads the search data again and repeats the current query on it.
     */
    public void reload() {
        if (!isAdded()) {
            return;
        }
        searchData = SearchController.readSearchData(getContext());
        search(query);
    }

    /**
     * An empty query lists nothing. Queries may arrive before the view exists: they are kept and
     * applied once it does.
     */
    public void search(String query) {
        this.query = query;
        if (adapter == null) {
            return;
        }
        String term = EncodingUtils.stripAccents(query.trim().toLowerCase());
        FileList results = new FileList();
        if (!term.isEmpty()) {
            for (FileItem item : searchData) {
                if (item.getSearchTitle().contains(term)) {
                    results.add(item);
                }
            }
        }
        adapter.setItems(results);
        adapter.notifyDataSetChanged();
    }

    private void openItem(FileItem item) {
        MainActivity activity = (MainActivity) getActivity();
        activity.hideKeyboard();
        activity.searchMenuItem.collapseActionView();
        // the browser or the sharing screen is a top screen again, so leaving it asks first
        MainActivity.confirmExitOnBack = true;
        // an item received at the top of its owner's tree is in none of my folders
        activity.showFragment(item.getReceivedAccesses() != null && item.getParentId() == -1
                ? SharingFragment.createWithItem(item) : BrowserFragment.newInstanceScrollingTo(item), null, true);
    }
}
