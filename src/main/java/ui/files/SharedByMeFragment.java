package ui.files;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.strategeens.geens.R;

import api.ItemRequests;
import app.storage.ApiResponse;
import app.storage.ResponseCallback;
import model.FileList;
import ui.filelist.SharedByMeAdapter;

/**
 * Second tab of SharingFragment: the items the user has shared, each with its recipients. The
 * adapter revokes an access when a recipient is tapped.
 */
public class SharedByMeFragment extends Fragment {

    private ListView listView;
    private View emptyView;
    SharedByMeAdapter adapter;

    public SharedByMeFragment() {

    }

    public static SharedByMeFragment newInstance() {
        return new SharedByMeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_shared_by_me, container, false);
        listView = (ListView) rootView.findViewById(R.id.lvSharedByMe);
        emptyView = rootView.findViewById(R.id.empty_view);
        loadItems();
        return rootView;
    }

    /**
     * Lists the top level (-1). The empty view is attached only once the answer is in, so it does
     * not show while loading.
     */
    private void loadItems() {
        ItemRequests.fetchSharedByMe(-1, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                // the tab may be gone by the time the answer arrives
                if (getActivity() == null) {
                    return;
                }
                if (!response.hasError()) {
                    FileList items = FileList.fromJsonArray(null, response.getJsonArray());
                    adapter = new SharedByMeAdapter(getContext(), listView.getId(), items);
                    listView.setAdapter(adapter);
                } else {
                    Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
                }
                listView.setEmptyView(emptyView);
            }
        });
    }
}
