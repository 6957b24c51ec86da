package sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import app.Session;
import app.storage.ApiResponse;
import app.storage.ResponseCallback;
import app.storage.SearchController;

/**
 * Handed to the system by SyncService. A sync keeps the search data current, the same refresh the
 * search screen runs (SearchController.updateSearchData).
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * The refresh answers on the main thread after this returns; a failure is only logged.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Session.init(getContext());
        SearchController.updateSearchData(getContext(), new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.hasError()) {
                    Log.d("SyncAdapter", "Search data not updated: " + response.getError());
                }
            }
        });
    }
}
