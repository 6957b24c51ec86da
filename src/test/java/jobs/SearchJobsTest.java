/*
 * Robolectric tests that drive MainActivity's toolbar search against the test server and check
 * four things: matching ignores case and accents, a hit opens in its folder or in the
 * shared-with-me list, the search data follows a rename and is cleared on log out, and a sync the
 * system starts adds new items. Each test creates accounts, logs in and creates items through the
 * helpers of JobTest and SharingJobsTest. It then calls search and waits on the returned result
 * list, because the results fill in asynchronously.
 */
package jobs;

import static jobs.SharingJobsTest.browserTitles;
import static jobs.SharingJobsTest.listed;
import static jobs.SharingJobsTest.share;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.accounts.Account;
import android.app.Activity;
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
import org.robolectric.android.controller.ActivityController;
import ui.activities.MainActivity;

public class SearchJobsTest extends JobTest {

    /** Taps the search item of the toolbar, types the query and returns the result list. */
    static RecyclerView search(MainActivity main, String query) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.cmi_search, 0);
        // Runs pending work so the search action view exists before it is read.
        idle();
        SearchView view = (SearchView) main.searchMenuItem.getActionView();
        RecyclerView results = main.findViewById(R.id.rvSearchResults);
        // The query is set only once the "search_data" file exists in the app's files directory,
        // so it never runs against data not yet written.
        waitUntil(() -> main.getApplicationContext().getFileStreamPath("search_data").exists());
        // Passing false changes the text without submitting, so the results come from the text
        // change alone.
        view.setQuery(query, false);
        idle();
        return results;
    }

    @Test
    public void searchFindsByDecryptedTitleAndOpensItsFolder() throws Exception {
        server.createAccount("seeker@example.com", "Seek-Pass-1", "Seeker");
        MainActivity main = logIn("seeker@example.com", "Seek-Pass-1");
        createFolder(main, "Trip");
        // Tapping the folder enters it, and waiting for an empty list confirms the new folder is
        // shown before the notes are created inside it.
        tap(main.findViewById(R.id.lvFiles), "Trip");
        waitUntil(() -> browserTitles(main).isEmpty());
        createNote(main, "Café plans", "espresso");
        createNote(main, "Tea", "green");

        // "CAFE" has no accent and is upper case, yet it must match "Café plans", so the match
        // ignores both.
        RecyclerView results = search(main, "CAFE");
        waitUntil(() -> results.getChildCount() == 1);
        // Result rows show the stored title, which carries ".txt" after the note's name.
        assertEquals("Café plans.txt\n", visibleTexts(results));
        results.getChildAt(0).performClick();
        // Clicking the hit returns to the browser inside Trip, and the found note, first of the
        // two rows, must be the checked one.
        waitUntil(() -> main.findViewById(R.id.lvFiles) != null && browserTitles(main).equals("Café plans\nTea\n"));
        ListView list = main.findViewById(R.id.lvFiles);
        assertTrue(list.isItemChecked(0));
    }

    @Test
    public void searchOpensAnItemReceivedAtTheOwnersTopInSharedForMe() throws Exception {
        server.createAccount("practice@example.com", "Prac-Pass-1", "Practice");
        server.createAccount("nurse@example.com", "Nurse-Pass-1", "Nurse");
        MainActivity main = logIn("practice@example.com", "Prac-Pass-1");
        createNote(main, "Flyer Ärzte", "open all week");
        share(main, "Flyer Ärzte", "nurse@example.com");

        MainActivity nurse = logIn("nurse@example.com", "Nurse-Pass-1");
        drawer(nurse, R.id.nav_shared_files);
        // The nurse never saw this note in her own files, so the hit comes from the item shared
        // with her, found here with a lower-case query.
        RecyclerView results = search(nurse, "ärzte");
        waitUntil(() -> results.getChildCount() == 1);
        results.getChildAt(0).performClick();
        waitUntil(() -> nurse.findViewById(R.id.lvSharedWithMe) != null
                && listed(nurse.findViewById(R.id.lvSharedWithMe)).equals("Flyer Ärzte\n"));
        assertTrue(((ListView) nurse.findViewById(R.id.lvSharedWithMe)).isItemChecked(0));
    }

    @Test
    public void searchDataFollowsRenamedItemsAndLogOutClearsIt() throws Exception {
        server.createAccount("keeper@example.com", "Keep-Pass-1", "Keeper");
        ActivityController<MainActivity> controller = AccountJobsTest.open("keeper@example.com", "Keep-Pass-1");
        MainActivity main = controller.get();
        server.fixedTime = "2030-01-01 00:00:00"; // every change below falls in the same second
        createNote(main, "Alpha", "a");
        RecyclerView results = search(main, "alpha");
        waitUntil(() -> results.getChildCount() == 1);
        // Closes the search so the file list is back for the long press.
        main.onBackPressed();
        idle();

        longPress(main.findViewById(R.id.lvFiles), "Alpha", R.id.cmi_edit);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(rename.getWindow().getDecorView(), EditText.class)).setText("Omega");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> browserTitles(main).contains("Omega"));

        RecyclerView later = search(main, "OMEGA");
        waitUntil(() -> later.getChildCount() == 1);
        assertEquals("Omega.txt\n", visibleTexts(later));
        SearchView view = (SearchView) main.searchMenuItem.getActionView();
        // Searching the old title "alpha" must now find nothing.
        view.setQuery("alpha", false);
        idle();
        // The no-results placeholder text is stripped so that only real item rows can make this
        // fail.
        assertEquals("", visibleTexts(later).replace(main.getString(R.string.no_search_results), ""));
        server.fixedTime = null;

        AccountJobsTest.setPin(main, "1234");
        Activity login = AccountJobsTest.logOut(controller);
        assertTrue(login.findViewById(R.id.etLoginPassword).isShown());
        // Logging out must delete the search data file and store an empty "search_hash_tag"
        // preference.
        assertFalse(main.getFileStreamPath("search_data").exists());
        assertEquals("", Session.getInstance().getPreferences().getString("search_hash_tag"));
    }

    @Test
    public void syncStartedBySystemAddsNewItemsToSearchData() throws Exception {
        server.createAccount("grocer@example.com", "Groc-Pass-1", "Grocer");
        MainActivity main = logIn("grocer@example.com", "Groc-Pass-1");
        createNote(main, "Lime notes", "l");
        // the system binds the service and starts a sync for the authority its sync adapter xml names
        XmlResourceParser xml = main.getPackageManager().getServiceInfo(new ComponentName(main, SyncService.class),
                PackageManager.GET_META_DATA).loadXmlMetaData(main.getPackageManager(), "android.content.SyncAdapter");
        while (xml.next() != XmlResourceParser.START_TAG);
        // Reads android:contentAuthority, the authority the sync is started for.
        String authority = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority");
        IBinder binder = Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the adapter takes syncs from the system only
        // The sync context is null and the account uses the app's account type, as the system
        // would pass it.
        ISyncAdapter.Stub.asInterface(binder).startSync(null, authority,
                new Account("grocer@example.com", "com.strategeens.geens"), new Bundle());
        // Reads the search data straight from storage; the note's stored title carries ".txt".
        waitUntil(() -> SearchController.readSearchData(main).stream()
                .anyMatch(item -> item.getTitle().equals("Lime notes.txt")));
    }
}
