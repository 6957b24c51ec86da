/*
 * Drives the online file browser end to end under Robolectric against the stub server. Each test
 * first calls start(), which creates a fresh account, logs in through the real screens and waits
 * for the first listing. The test then taps, long-presses, presses back and clicks menu entries,
 * and checks both the rows and path bar on screen and what the server stores. Because requests run
 * on real threads, most steps poll until the FileManager's loading flag drops. The private helpers
 * read the email and main fields, so they only work after start().
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import org.robolectric.shadows.ShadowActivity;
import java.lang.reflect.Field;
import android.os.Looper;
import java.time.Duration;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import com.strategeens.geens.R;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import ui.activities.MainActivity;
import ui.files.BrowserFragment;
import ui.views.FileManager;

public class BrowserJobsTest extends JobTest {
    private static int accounts;
    private String email;
    private MainActivity main;

    private MainActivity start() throws Exception {
        email = "browser" + (++accounts) + "@example.com";
        server.createAccount(email, "Secret-Pass-1", "Browser" + accounts);
        main = logIn(email, "Secret-Pass-1");
        // browser() is null until the fragment is attached, and the && stops manager() from being
        // called on null.
        waitUntil(() -> browser() != null && !manager().loading);
        return main;
    }

    private BrowserFragment browser() {
        // content_frame holds whatever screen is shown. Anything other than the browser, such as
        // an open note editor, yields null.
        Object f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return f instanceof BrowserFragment ? (BrowserFragment) f : null;
    }

    private FileManager manager() {
        return browser().fileManager;
    }

    /**
     * Builds each row through the adapter instead of reading the ListView's laid-out children, so
     * rows count even without a layout pass. One note gives "Keep.txt\n". Before the adapter is
     * set, the result is "".
     */
    private String listed() {
        ListView list = main.findViewById(R.id.lvFiles);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.append(visibleTexts(list.getAdapter().getView(i, null, list)));
        }
        return rows.toString();
    }

    private String pathBar() {
        return visibleTexts(main.findViewById(R.id.rvPath));
    }


    /**
     * The path bar itself. Its child 0 is tapped to jump back to the top folder.
     */
    private android.support.v7.widget.RecyclerView bar() {
        return main.findViewById(R.id.rvPath);
    }

    /** Opens a note and returns its editor's body field. */
    private EditText openNote(String title) {
        tap(main.findViewById(R.id.lvFiles), title);
        waitUntil(() -> main.findViewById(R.id.etNoteContent) != null);
        // Advances the main looper clock by 200 ms so work posted with a delay runs before the
        // body field is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return main.findViewById(R.id.etNoteContent);
    }

    /**
     * Works only while the latest dialog is an AlertDialog, so it must directly follow the step
     * that opened one.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** What the pull gesture calls. */
    private void pullToRefresh() throws Exception {
        // The pull gesture is skipped: the SwipeRefreshLayout's private listener is fetched by
        // reflection and called directly, which depends on the field keeping the name mListener.
        Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }

    /** The decrypted titles are not on the server: only the encrypted meta data. */
    private void assertServerHidesTitle(String title) throws Exception {
        JSONArray items = server.getItems(email);
        // Without at least one item the contains check below would pass with nothing uploaded.
        assertTrue(items.length() > 0);
        assertFalse(items.toString().contains(title));
    }

    @Test
    public void listAndOpenFolders() throws Exception {
        start();
        createFolder(main, "Projects");
        assertServerHidesTitle("Projects");
        tap(main.findViewById(R.id.lvFiles), "Projects");
        waitUntil(() -> !manager().loading && pathBar().contains("Projects"));
        createFolder(main, "Inner");
        // Inside Projects only Inner is listed, so the parent's own row must be gone.
        assertFalse(listed().contains("Projects"));
        tap(main.findViewById(R.id.lvFiles), "Inner");
        waitUntil(() -> !manager().loading && pathBar().contains("Inner"));
        // One back press climbs one level: the path bar keeps Projects and drops Inner.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> !manager().loading && listed().contains("Inner") && pathBar().contains("Projects") && !pathBar().contains("Inner"));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> !manager().loading && listed().contains("Projects"));
        // At the top folder, back shows the exit toast and leaves the activity open.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        longPress(main.findViewById(R.id.lvFiles), "Projects", R.id.cmi_details);
        String details = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // Projects holds exactly one child, Inner. "Created: 20" matches a year written with four
        // digits that starts with 20.
        assertTrue(details, details.contains("Items: 1") && details.contains("Created: 20"));
    }

    @Test
    public void createFolderRefusesEmptyAndTakenTitles() throws Exception {
        start();
        createFolder(main, "Photos");
        add(main, R.id.ms_create_folder);
        // The title field is still empty here, so save is refused before any request.
        main.findViewById(R.id.fab).performClick();
        assertEquals(main.getString(R.string.title_cant_be_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.etFolderTitle)).setText("Photos");
        main.findViewById(R.id.fab).performClick();
        assertEquals(main.getString(R.string.title_must_be_unique), ShadowToast.getTextOfLatestToast());
        // Only the first Photos folder reached the server.
        assertEquals(1, server.getItems(email).length());
    }

    @Test
    public void createEditAndReopenNote() throws Exception {
        start();
        createNote(main, "Memo", "first words");
        assertServerHidesTitle("Memo");
        // A second note with a taken title is refused just like a folder. The list shows the note
        // as "Memo.txt".
        add(main, R.id.ms_create_note);
        ((EditText) main.findViewById(R.id.etNoteTitle)).setText("Memo");
        main.findViewById(R.id.fab).performClick();
        assertEquals(main.getString(R.string.title_must_be_unique), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        waitUntil(() -> browser() != null && !manager().loading);
        EditText body = openNote("Memo.txt");
        assertEquals("first words", body.getText().toString());
        body.setText("second words");
        main.findViewById(R.id.fab).performClick();
        waitUntil(() -> browser() != null && !manager().loading);
        // The stored fragment of the note must not hold the new words in plain text.
        assertFalse(new String(server.getFragments(server.getItems(email).getJSONObject(0).getInt("id")).get(0)).contains("second"));
        // Reopening loads the fragment again and shows the saved body.
        assertEquals("second words", openNote("Memo.txt").getText().toString());
    }

    @Test
    public void renameMakesTakenTitlesUnique() throws Exception {
        start();
        createFolder(main, "Alpha");
        createFolder(main, "Beta");
        longPress(main.findViewById(R.id.lvFiles), "Beta", R.id.cmi_edit);
        EditText field = (EditText) ShadowDialog.getLatestDialog().getCurrentFocus();
        field.setText("Alpha");
        // Renaming Beta to the taken Alpha makes the app add the suffix, giving "Alpha (1)".
        confirm();
        waitUntil(() -> listed().contains("Alpha (1)"));
        // A refresh lists again from the server, so the suffix must have been stored and not just
        // drawn.
        pullToRefresh();
        waitUntil(() -> !manager().loading && listed().contains("Alpha (1)"));
        assertServerHidesTitle("Alpha");
    }

    @Test
    public void deleteRemovesFromListAndServer() throws Exception {
        start();
        createFolder(main, "Old");
        createNote(main, "Keep", "x");
        longPress(main.findViewById(R.id.lvFiles), "Old", R.id.cmi_delete);
        confirm();
        // Only the note's access remains on the server once the folder is gone.
        waitUntil(() -> !listed().contains("Old") && held(email) == 1);
        pullToRefresh();
        // An exact match, so nothing but the note's single row may be left.
        waitUntil(() -> !manager().loading && listed().equals("Keep.txt\n"));
    }

    @Test
    public void copyAndCutThenPasteIntoAnotherFolder() throws Exception {
        start();
        createNote(main, "Copied", "copy body");
        createNote(main, "Moved", "move body");
        longPress(main.findViewById(R.id.lvFiles), "Copied.txt", R.id.cmi_copy);
        android.support.v4.widget.DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is opened and closed without animation between copy and paste; the copied
        // item must survive this.
        drawer.openDrawer(android.support.v4.view.GravityCompat.START, false);
        drawer.closeDrawer(android.support.v4.view.GravityCompat.START, false);
        idle();
        createFolder(main, "Dest");
        tap(main.findViewById(R.id.lvFiles), "Dest");
        waitUntil(() -> !manager().loading && pathBar().contains("Dest"));
        // The paste entry shows in the target folder once something was copied.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.cmi_paste_online).isVisible());
        shadowOf(main).clickMenuItem(R.id.cmi_paste_online);
        waitUntil(() -> !manager().loading && listed().contains("Copied.txt"));
        assertEquals("copy body", openNote("Copied.txt").getText().toString());
        main.onBackPressed();
        waitUntil(() -> browser() != null && !manager().loading);
        // Back at the top folder through the path bar's first segment, to cut the second note from
        // there.
        bar().getChildAt(0).performClick();
        waitUntil(() -> !manager().loading && listed().contains("Moved.txt"));
        longPress(main.findViewById(R.id.lvFiles), "Moved.txt", R.id.cmi_cut);
        tap(main.findViewById(R.id.lvFiles), "Dest");
        waitUntil(() -> !manager().loading && pathBar().contains("Dest"));
        shadowOf(main).clickMenuItem(R.id.cmi_paste_online);
        waitUntil(() -> !manager().loading && listed().contains("Moved.txt"));
        assertEquals("move body", openNote("Moved.txt").getText().toString());
        main.onBackPressed();
        waitUntil(() -> browser() != null && !manager().loading);
        bar().getChildAt(0).performClick();
        // A copy leaves its source in place, while a cut takes it away.
        waitUntil(() -> !manager().loading && listed().contains("Copied.txt") && !listed().contains("Moved.txt"));
    }

    @Test
    public void uploadPickedFileThenOpenAndShowDetails() throws Exception {
        start();
        File picked = File.createTempFile("report", ".pdf");
        // 3000 zero bytes, so the details below can show a size starting with 3.
        Files.write(picked.toPath(), new byte[3000]);
        add(main, R.id.ms_attach_file);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Also drains the picker from the started list, so the peek at the viewer intent later
        // does not return it.
        shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String name = picked.getName();
        waitUntil(() -> !manager().loading && listed().contains(name));
        longPress(main.findViewById(R.id.lvFiles), name, R.id.cmi_details);
        String details = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(details, details.contains("Size: 3"));
        // Registers an app that views any type, so the ACTION_VIEW intent resolves.
        installViewer(main);
        tap(main.findViewById(R.id.lvFiles), name);
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Uri shared = shadowOf(main).getNextStartedActivity().getData();
        // The file is handed over as a content address, not a file path.
        assertEquals("content", shared.getScheme());
        // All 3000 bytes can be read back through that address.
        assertEquals(3000, main.getContentResolver().openInputStream(shared).readAllBytes().length);
    }

    @Test
    public void failedServerCallShowsError() throws Exception {
        start();
        add(main, R.id.ms_create_folder);
        ((EditText) main.findViewById(R.id.etFolderTitle)).setText("Lost");
        // The server field is static and shared by every test, so finally must clear the flag
        // whatever happens.
        server.unavailable = true;
        try {
            main.findViewById(R.id.fab).performClick();
            waitUntil(() -> main.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.unavailable = false;
        }
        // The refused create left nothing on the server.
        assertEquals(0, held(email));

        // an upload whose item can't be created says so, and the screen stops loading
        main.onBackPressed();
        waitUntil(() -> browser() != null && !manager().loading);
        // Clears the earlier error toast so it cannot satisfy the next wait.
        ShadowToast.reset();
        File picked = File.createTempFile("lost", ".pdf");
        add(main, R.id.ms_attach_file);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        server.unavailable = true;
        try {
            shadowOf(main).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            waitUntil(() -> main.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.unavailable = false;
        }
        // The spinner must be hidden again after the failed upload.
        assertEquals(android.view.View.INVISIBLE, main.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void downloadNoteToOfflineFiles() throws Exception {
        start();
        createNote(main, "Offline", "kept locally");
        longPress(main.findViewById(R.id.lvFiles), "Offline.txt", R.id.cmi_download);
        waitUntil(() -> {
            try {
                // Counts rows in the local Text table; the SQLException is wrapped because the
                // lambda cannot throw checked exceptions.
                return app.database.Text.getDao().countOf() == 1;
            } catch (java.sql.SQLException e) {
                throw new AssertionError(e);
            }
        });
        drawer(main, R.id.nav_offline_files);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        android.support.v7.widget.RecyclerView offline = main.findViewById(R.id.lvOfflineData);
        waitUntil(() -> offline.getAdapter() != null && offline.getAdapter().getItemCount() == 1);
        // Zero specs are UNSPECIFIED. Without measure and layout the RecyclerView creates no child
        // rows and visibleTexts returns "".
        offline.measure(0, 0);
        offline.layout(0, 0, 1000, 1000);
        // The offline row shows the title with its .txt ending, followed by the body.
        assertEquals("Offline.txt\nkept locally\n", visibleTexts(offline));
        offline.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The opened note shows the title without the ending.
        assertEquals("Offline\nkept locally\n", visibleTexts(main.findViewById(R.id.content_frame)));
    }

    @Test
    public void takePictureUploadsAndOffersTimestamp() throws Exception {
        start();
        // Goes through the account preference titled auto timestamp, then returns to online files.
        AccountJobsTest.openAccountPreference(main, R.string.pref_auto_timestamp_title);
        drawer(main, R.id.nav_online_files);
        waitUntil(() -> browser() != null && !manager().loading);
        // A fake camera activity with a filter for ACTION_IMAGE_CAPTURE lets the capture intent
        // resolve.
        android.content.ComponentName camera = new android.content.ComponentName("camera.app", "camera.app.Shoot");
        IntentFilter filter = new IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, filter);
        add(main, R.id.ms_take_picture);
        ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(shot.intent.hasExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        // The camera writes the picture to the file behind that content uri.
        File output = new File((String) app.Session.getInstance().getPreferences().get("cached_file", null));
        // Bytes that start like a PNG file, standing for the picture.
        Files.write(output.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // No result data, because the camera wrote to the output address instead.
        shadowOf(main).receiveResult(shot.intent, android.app.Activity.RESULT_OK, null);
        // Waits for the offered dialog and for the upload to reach the server.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && held(email) == 1);
        confirm();
        waitUntil(() -> main.getString(R.string.timestamp_success).equals(ShadowToast.getTextOfLatestToast()));
        // Confirming the dialog made the server record exactly one timestamp.
        assertEquals(1, server.getTimestamps(email).length());
    }
}
