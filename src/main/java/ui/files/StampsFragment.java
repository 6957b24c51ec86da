/*
 * Shows the user's timestamps in a recycler view with an empty-state view and pull-to-refresh.
 * loadStamps turns on the activity's loading state and fetches the list from the server. A
 * successful reply is parsed off the main thread by LoadStampsTask. If the activity and the
 * fragment still exist, the task shows the result and turns both loading indicators off.
 */
package ui.files;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import com.strategeens.geens.R;

import ui.activities.MainActivity;
import ui.filelist.StampsAdapter;
import ui.views.EmptyRecyclerView;
import model.FileList;
import api.ItemApi;
import app.database.Content;
import app.storage.ApiResponse;
import app.storage.ResponseCallback;

public class StampsFragment extends android.support.v4.app.Fragment {

    private EmptyRecyclerView recyclerView;
    /**
     * The refresh spinner is stopped after every load, either here on error or by LoadStampsTask.
     */
    SwipeRefreshLayout swipeRefresh;
    private StampsAdapter adapter;

    public static StampsFragment newInstance() {
        return new StampsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_stamps, container, false);

        recyclerView = (EmptyRecyclerView) rootView.findViewById(R.id.lvTimestamps);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The divider follows the layout manager's orientation, which is the LinearLayoutManager
        // default (vertical).
        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation());
        recyclerView.addItemDecoration(divider);

        View emptyView = rootView.findViewById(R.id.empty_view);
        // The recycler view receives this view as its empty-state view.
        recyclerView.setEmptyView(emptyView);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadStamps();
            }
        });

        // The first load goes through the same path as a pull-to-refresh.
        loadStamps();

        return rootView;
    }

    /**
     * Every path ends with setLoading(false) on the activity and the refresh spinner off. A
     * failure does this here, unless the screen was left; otherwise LoadStampsTask does it after
     * parsing.
     */
    private void loadStamps() {
        ((MainActivity) getActivity()).setLoading(true);
        ItemApi.fetchTimestamps(new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if(!response.hasError()) {
                    // asFragment() is needed because this inside the anonymous callback is the
                    // callback. THREAD_POOL_EXECUTOR lets the parse run in parallel instead of
                    // waiting behind other AsyncTasks on the default serial executor. The empty
                    // Content array is not read by the task.
                    new LoadStampsTask((MainActivity) getActivity(), asFragment(), response)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Content[]{});
                } else if (getActivity() != null) {
                    ((MainActivity) getActivity()).setLoading(false);
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Returns this fragment, for code inside anonymous classes where this means something else.
     */
    private StampsFragment asFragment() {
        return this;
    }

    /**
     * Creates the adapter once and reuses it for later refreshes with the new list.
     */
    private void showStamps(FileList files) {
        if (adapter == null) {
            adapter = new StampsAdapter(getContext(), files);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setStamps(files);
            // After the view is recreated, the new recycler view has no adapter while the field
            // still holds the old one, so the adapter is attached again.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Static, and holds only weak references, so a parse still running does not keep a closed
     * screen or activity in memory.
     */
    private static class LoadStampsTask extends AsyncTask<Content, Void, FileList> {
        private WeakReference<MainActivity> activityRef;
        private WeakReference<StampsFragment> fragmentRef;
        private ApiResponse response;

        LoadStampsTask(MainActivity activity, StampsFragment fragment, ApiResponse response) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
            this.response = response;

        }

        @Override
        protected FileList doInBackground(Content... contents) {
            // If parsing fails, null is returned and handed to showStamps.
            FileList stamps = null;
            try {
                stamps = FileList.fromJsonArray(null, response.getJsonArray());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return stamps;
        }

        @Override
        protected void onPostExecute(final FileList stamps) {

            updateUi(stamps);

        }

        /**
         * If the activity or the fragment has been collected, nothing is updated, including the
         * loading state and the spinner.
         */
        protected void updateUi(final FileList stamps) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            StampsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            fragment.showStamps(stamps);
            fragment.swipeRefresh.setRefreshing(false);
            activity.setLoading(false);
        }


    }
}
