package jobs;

import static jobs.SharingJobsTest.browserTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import app.Session;
import org.robolectric.shadows.ShadowAlertDialog;
import com.strategeens.geens.R;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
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
        createFolder(main, "Trip");
        tap(main.findViewById(R.id.lvFiles), "Trip");
        waitUntil(() -> browserTitles(main).isEmpty());
        createNote(main, "Café plans", "espresso");
        createNote(main, "Tea", "green");

        RecyclerView results = search(main, "CAFE");
        waitUntil(() -> results.getChildCount() == 1);
        assertEquals("Café plans.txt\n", visibleTexts(results));
        results.getChildAt(0).performClick();
        waitUntil(() -> main.findViewById(R.id.lvFiles) != null && browserTitles(main).equals("Café plans\nTea\n"));
        ListView list = main.findViewById(R.id.lvFiles);
        assertTrue(list.isItemChecked(0));
    }

    @Test
    public void searchDataFollowsNewAndRenamedItemsAndLogOutClearsIt() throws Exception {
        server.createAccount("keeper@example.com", "Keep-Pass-1", "Keeper");
        ActivityController<MainActivity> controller = AccountJobsTest.open("keeper@example.com", "Keep-Pass-1");
        MainActivity main = controller.get();
        createNote(main, "Alpha", "a");
        RecyclerView results = search(main, "alpha");
        waitUntil(() -> results.getChildCount() == 1);
        main.onBackPressed();
        idle();

        createNote(main, "Beta", "b");
        longPress(main.findViewById(R.id.lvFiles), "Alpha", R.id.cmi_edit);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(rename.getWindow().getDecorView(), EditText.class)).setText("Omega");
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

        AccountJobsTest.setPin(main, "1234");
        Activity login = AccountJobsTest.logOut(controller);
        assertTrue(login.findViewById(R.id.etLoginPassword).isShown());
        assertFalse(main.getFileStreamPath("search_data").exists());
        assertEquals("", Session.getInstance().getPreferences().getString("search_hash_tag"));
    }
}
