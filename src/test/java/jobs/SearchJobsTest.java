package jobs;

import static jobs.SharingJobsTest.browserTitles;
import static jobs.SharingJobsTest.create;
import static jobs.SharingJobsTest.idle;
import static jobs.SharingJobsTest.listed;
import static jobs.SharingJobsTest.share;
import static jobs.SharingJobsTest.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import app.Session;
import app.storage.SearchController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import sync.SyncService;
import org.robolectric.shadows.ShadowAlertDialog;
import com.strategeens.geens.R;
import org.junit.Test;
import ui.activities.MainActivity;

public class SearchJobsTest extends JobTest {

    /** Taps the search item of the toolbar, types the query and returns the result list. */
    static RecyclerView search(MainActivity main, String query) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.cmi_search, 0);
        idle();
        SearchView view = (SearchView) main.searchMenuItem.getActionView();
        RecyclerView results = main.findViewById(R.id.rvSearchResults);
        waitUntil(() -> main.getApplicationContext().getFileStreamPath("search_data").exists());
        view.setQuery(query, false);
        idle();
        return results;
    }

    @Test
    public void searchFindsByDecryptedTitleAndOpensItsFolder() throws Exception {
        server.createAccount("seeker@example.com", "Seek-Pass-1", "Seeker");
        MainActivity main = logIn("seeker@example.com", "Seek-Pass-1");
        create(main, R.id.ms_create_folder, "Trip", null);
        SharingJobsTest.tap(main.findViewById(R.id.lvFiles), "Trip");
        waitUntil(() -> browserTitles(main).isEmpty());
        create(main, R.id.ms_create_note, "Café plans", "espresso");
        create(main, R.id.ms_create_note, "Tea", "green");

        RecyclerView results = search(main, "CAFE");
        waitUntil(() -> results.getChildCount() == 1);
        assertEquals("Café plans.txt\n", visibleTexts(results));
        results.getChildAt(0).performClick();
        waitUntil(() -> main.findViewById(R.id.lvFiles) != null && browserTitles(main).equals("Café plans\nTea\n"));
        ListView list = main.findViewById(R.id.lvFiles);
        assertTrue(list.isItemChecked(0));
    }

    @Test
    public void searchOpensAnItemReceivedAtTheOwnersTopInSharedForMe() throws Exception {
        server.createAccount("practice@example.com", "Prac-Pass-1", "Practice");
        server.createAccount("nurse@example.com", "Nurse-Pass-1", "Nurse");
        MainActivity main = logIn("practice@example.com", "Prac-Pass-1");
        create(main, R.id.ms_create_note, "Flyer Ärzte", "open all week");
        share(main, "Flyer Ärzte", "nurse@example.com");

        MainActivity nurse = logIn("nurse@example.com", "Nurse-Pass-1");
        drawer(nurse, R.id.nav_shared_files);
        RecyclerView results = search(nurse, "ärzte");
        waitUntil(() -> results.getChildCount() == 1);
        results.getChildAt(0).performClick();
        waitUntil(() -> nurse.findViewById(R.id.lvSharedWithMe) != null
                && listed(nurse.findViewById(R.id.lvSharedWithMe)).equals("Flyer Ärzte\n"));
        assertTrue(((ListView) nurse.findViewById(R.id.lvSharedWithMe)).isItemChecked(0));
    }

    static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void searchDataFollowsNewAndRenamedItemsAndLogOutClearsIt() throws Exception {
        server.createAccount("keeper@example.com", "Keep-Pass-1", "Keeper");
        MainActivity main = logIn("keeper@example.com", "Keep-Pass-1");
        create(main, R.id.ms_create_note, "Alpha", "a");
        RecyclerView results = search(main, "alpha");
        waitUntil(() -> results.getChildCount() == 1);
        main.onBackPressed();
        idle();

        create(main, R.id.ms_create_note, "Beta", "b");
        SharingJobsTest.longPress(main.findViewById(R.id.lvFiles), "Alpha", R.id.cmi_edit);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        firstEditText(rename.getWindow().getDecorView()).setText("Omega");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> browserTitles(main).contains("Omega"));

        RecyclerView later = search(main, "OMEGA");
        waitUntil(() -> later.getChildCount() == 1);
        assertEquals("Omega.txt\n", visibleTexts(later));
        SearchView view = (SearchView) main.searchMenuItem.getActionView();
        view.setQuery("beta", false);
        idle();
        assertEquals("Beta.txt\n", visibleTexts(later));
        view.setQuery("alpha", false);
        idle();
        assertEquals("", visibleTexts(later).replace(main.getString(R.string.no_search_results), ""));

        SharingJobsTest.drawer(main, R.id.nav_logout);
        waitUntil(() -> !main.getFileStreamPath("search_data").exists());
        assertEquals("", Session.getInstance().getPreferences().getString("search_hash_tag"));
    }

    @Test
    public void searchDataFollowsARenameInTheSameSecondAndTheSyncService() throws Exception {
        server.createAccount("grocer@example.com", "Groc-Pass-1", "Grocer");
        MainActivity main = logIn("grocer@example.com", "Groc-Pass-1");
        server.fixedTime = "2030-01-01 00:00:00"; // every change below falls in the same second
        try {
            create(main, R.id.ms_create_note, "Kiwi notes", "k");
            RecyclerView results = search(main, "kiwi");
            waitUntil(() -> results.getChildCount() == 1);
            main.onBackPressed();
            idle();
            SharingJobsTest.longPress(main.findViewById(R.id.lvFiles), "Kiwi notes", R.id.cmi_edit);
            AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
            firstEditText(rename.getWindow().getDecorView()).setText("Mango notes");
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> browserTitles(main).contains("Mango"));
            RecyclerView later = search(main, "mango");
            waitUntil(() -> later.getChildCount() == 1);
        } finally {
            server.fixedTime = null;
        }

        // the system binds the service and starts a sync for the authority its sync adapter xml names
        main.onBackPressed();
        idle();
        create(main, R.id.ms_create_note, "Lime notes", "l");
        XmlResourceParser xml = main.getPackageManager().getServiceInfo(new ComponentName(main, SyncService.class),
                PackageManager.GET_META_DATA).loadXmlMetaData(main.getPackageManager(), "android.content.SyncAdapter");
        while (xml.next() != XmlResourceParser.START_TAG);
        String authority = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority");
        IBinder binder = Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the adapter takes syncs from the system only
        ISyncAdapter.Stub.asInterface(binder).startSync(null, authority,
                new Account("grocer@example.com", "com.strategeens.geens"), new Bundle());
        waitUntil(() -> SearchController.readSearchData(main).stream()
                .anyMatch(item -> item.getTitle().equals("Lime notes.txt")));
    }
}
