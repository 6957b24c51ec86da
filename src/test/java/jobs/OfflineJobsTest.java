/*
 * Tests under Robolectric the offline area: local folders, notes and attached files, their copy,
 * rename and delete, backup export and import, and upload to the server. openFromDrawer creates an
 * account with a nanoTime name, logs in and opens a drawer entry. It also sets the email field
 * that held() checks. listed() lays out the whole content frame at a fixed size so the
 * RecyclerView binds its rows, then returns every visible text, path bar and empty view included.
 * row() finds a row by text, and attach() answers the file picker with a file written to the cache
 * folder. Local state is checked through the AttachedFile and Attachment DAOs and the chunk files
 * on disk.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import androidx.test.platform.app.InstrumentationRegistry;
import android.widget.ListView;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import com.strategeens.geens.R;
import app.Session;
import app.database.AttachedFile;
import app.database.Attachment;
import app.storage.FileUtils;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import ui.activities.ListFileActivity;
import ui.activities.MainActivity;
import ui.views.FileManager;

public class OfflineJobsTest extends JobTest {

    private String email;

    /** Logs a fresh account in and opens a drawer entry. */
    private MainActivity openFromDrawer(int item) throws Exception {
        // System.nanoTime makes each call's name distinct without a shared counter.
        String name = "offline" + System.nanoTime();
        email = name + "@example.com";
        server.createAccount(email, "Secret-Pass-1", name);
        MainActivity main = logIn(email, "Secret-Pass-1");
        drawer(main, item);
        return main;
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String listed(MainActivity main) {
        // Waits for the list and its adapter, because the fragment may still be attaching.
        waitUntil(() -> main.findViewById(R.id.lvOfflineData) != null
                && ((RecyclerView) main.findViewById(R.id.lvOfflineData)).getAdapter() != null);
        View frame = main.findViewById(R.id.content_frame);
        // Exact 1000x2000 specs give the RecyclerView room to bind its rows. The text covers the
        // whole frame: path bar "/", folder segments, rows and the "No items" empty view, for
        // example "/\nAlpha\nBeta\nNo items\n".
        frame.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 1000, 2000);
        return visibleTexts(frame);
    }

    /** The row of a list (offline items or path bar) that shows the given text. */
    private static View row(MainActivity main, String text) {
        return row(main, R.id.lvOfflineData, text);
    }

    private static View row(MainActivity main, int listId, String text) {
        // Called for its layout side effect, so the list has child views to search.
        listed(main);
        RecyclerView list = main.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++)
            if (visibleTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError(text + " not listed");
    }

    /** Plus button, attach file: the system picker answers with a file made here. */
    private static File attach(MainActivity main, String name, byte[] bytes) throws Exception {
        // Written to the app's cache folder, and its name is the one the list must show.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        add(main, R.id.ms_attach_file);
        Intent picker = startedForResult(main);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The attach finished only once the name is listed.
        waitUntil(() -> listed(main).contains(name));
        return file;
    }

    /** The intent last started for a result, taken off the started list too. */
    private static Intent startedForResult(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Also pops the intent off the plain started list, so a later getNextStartedActivity
        // returns the next one, such as the viewer.
        shadowOf(activity).getNextStartedActivity();
        return intent;
    }

    @Test
    public void browseFoldersByPathBarAndBackKey() throws Exception {
        MainActivity main = openFromDrawer(R.id.nav_offline_files);
        // A new account's offline list is empty, so the empty view shows.
        waitUntil(() -> main.findViewById(R.id.empty_view) != null && main.findViewById(R.id.empty_view).isShown());
        createFolder(main, "Alpha");
        assertTrue(listed(main).contains("Alpha"));
        row(main, "Alpha").performClick();
        waitUntil(() -> main.findViewById(R.id.empty_view).isShown());
        createFolder(main, "Beta");
        waitUntil(() -> listed(main).contains("Beta"));
        row(main, "Beta").performClick();
        waitUntil(() -> main.findViewById(R.id.empty_view).isShown());
        // The path bar reads / Alpha Beta and the folder is empty.
        assertEquals("/\nAlpha\nBeta\nNo items\n", listed(main));
        // Tapping the Alpha segment jumps up one level, where Beta is the only row.
        row(main, R.id.rvPath, "Alpha").performClick();
        waitUntil(() -> listed(main).equals("/\nAlpha\nBeta\n"));
        // Back from Alpha reaches the top, where only Alpha is listed.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> listed(main).equals("/\nAlpha\n"));
        // Back stayed inside the offline screen instead of leaving it.
        assertTrue(shown(main) instanceof ui.files.OfflineFilesFragment);
    }

    @Test
    public void createFolderAndNoteThenEditNoteBody() throws Exception {
        MainActivity main = openFromDrawer(R.id.nav_offline_files);
        createFolder(main, "Alpha");
        createNote(main, "Todo", "milk");
        assertTrue(listed(main).contains("Alpha"));
        row(main, "Todo.txt").performClick();
        // Advances the looper clock 200 ms so the editor's delayed work runs before the body is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        EditText body = main.findViewById(R.id.etNoteContent);
        assertEquals("milk", body.getText().toString());
        body.setText("milk and eggs");
        main.findViewById(R.id.fab).performClick();
        // The list shows the body as a preview, so the saved text appears there.
        waitUntil(() -> listed(main).contains("milk and eggs"));
    }

    @Test
    public void folderTitleMustBeGivenAndFree() throws Exception {
        MainActivity main = openFromDrawer(R.id.nav_offline_files);
        createFolder(main, "Alpha");
        add(main, R.id.ms_create_folder);
        ((EditText) main.findViewById(R.id.etFolderTitle)).setText("  ");
        main.findViewById(R.id.fab).performClick();
        assertEquals(main.getString(R.string.title_cant_be_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.etFolderTitle)).setText("Alpha");
        main.findViewById(R.id.fab).performClick();
        assertEquals(main.getString(R.string.title_must_be_unique), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameKeepsTitlesUniqueAndDeleteRemovesChunks() throws Exception {
        MainActivity main = openFromDrawer(R.id.nav_offline_files);
        createNote(main, "A", "a");
        createNote(main, "B", "b");
        longPress(main.findViewById(R.id.lvOfflineData), "B.txt", R.id.cmi_edit);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(rename.getWindow().getDecorView(), EditText.class)).setText("A");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The suffix goes before the ending: B renamed to the taken A becomes "A (1).txt".
        waitUntil(() -> listed(main).contains("A (1).txt"));

        attach(main, "data", new byte[] {1, 2, 3}); // a file name without an extension
        longPress(main.findViewById(R.id.lvOfflineData), "data", R.id.cmi_edit);
        rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(rename.getWindow().getDecorView(), EditText.class)).setText("info");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> listed(main).contains("info"));
        List<AttachedFile> chunks = AttachedFile.getDao().queryForAll();
        // The file's bytes live in a chunk file named after the AttachedFile record, inside the
        // fragments folder.
        File chunk = new File(Session.getInstance().getDatabaseManager().getFragmentsPath(true), chunks.get(0).getName());
        assertTrue(chunk.exists());
        longPress(main.findViewById(R.id.lvOfflineData), "info", R.id.cmi_delete);
        // Offline delete asks for no confirmation, so the row is gone right after the long press.
        assertFalse(listed(main).contains("info"));
        assertFalse(chunk.exists());
        // Deleting also removes the chunk file from disk and its record from the database.
        assertTrue(AttachedFile.getDao().queryForAll().isEmpty());
    }

    @Test
    public void copyFolderWithNoteAndFileIntoAnotherFolder() throws Exception {
        MainActivity main = openFromDrawer(R.id.nav_offline_files);
        createFolder(main, "Src");
        row(main, "Src").performClick();
        waitUntil(() -> listed(main).contains("No items"));
        createNote(main, "note", "text");
        attach(main, "data.bin", new byte[] {4, 5, 6});
        // Back to the top folder, where Src's children are no longer listed.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> !listed(main).contains("note.txt"));
        longPress(main.findViewById(R.id.lvOfflineData), "Src", R.id.cmi_copy);
        shadowOf(main).clickMenuItem(R.id.cmi_paste_offline);
        // A copy pasted into the same folder takes a free title, "Src (1)".
        waitUntil(() -> listed(main).contains("Src (1)"));
        longPress(main.findViewById(R.id.lvOfflineData), "Src", R.id.cmi_copy);
        createFolder(main, "Dst");
        row(main, "Dst").performClick();
        waitUntil(() -> listed(main).contains("No items"));
        // The paste entry shows in the target folder once something was copied.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.cmi_paste_offline).isVisible());
        shadowOf(main).clickMenuItem(R.id.cmi_paste_offline);
        waitUntil(() -> listed(main).contains("Src"));
        row(main, "Src").performClick();
        waitUntil(() -> listed(main).contains("note.txt") && listed(main).contains("data.bin"));
        // One record for the original data.bin plus one for each copy, Src (1) and the one in Dst:
        // 3 in all.
        assertEquals(3, AttachedFile.getDao().queryForAll().size());
    }

    private static void importBackup(MainActivity main, String path, String password) {
        EditText location = main.findViewById(R.id.etImportLocation);
        // The location field is given focus before its text is set.
        location.requestFocus();
        location.setText(path);
        main.findViewById(R.id.bImport).performClick();
        // Runs the looper so the password dialog appears. That dialog is the platform AlertDialog,
        // not the support one used for rename.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etEncryptionPassword)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void exportBackupDeleteItemsThenImportThem() throws Exception {
        MainActivity main = openFromDrawer(R.id.nav_offline_files);
        createFolder(main, "Trip");
        row(main, "Trip").performClick();
        waitUntil(() -> listed(main).contains("No items"));
        createNote(main, "plan", "Grüße aus Köln – schöne Straße");
        byte[] clip = new byte[1500000];
        // A fixed seed makes the 1,500,000 bytes the same on every run; the final check compares
        // them byte for byte.
        new java.util.Random(16).nextBytes(clip);
        attach(main, "clip.mp4", clip);
        drawer(main, R.id.nav_backup);

        File folder = new File(Environment.getExternalStorageDirectory(), "Backups");
        // Creates the Backups folder so the folder chooser has an entry to pick.
        folder.mkdirs();
        main.findViewById(R.id.bChangeExportLocation).performClick();
        Intent choose = startedForResult(main);
        // Builds the chooser from the intent the main screen started and hands its result back
        // below.
        ListFileActivity chooser = Robolectric.buildActivity(ListFileActivity.class, choose).setup().get();
        ListView folders = chooser.findViewById(R.id.lvFolders);
        // Picks position 0, which the check on the export location expects to be Backups.
        folders.performItemClick(null, 0, 0);
        chooser.findViewById(R.id.bChooseFolder).performClick();
        shadowOf(main).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        File backup = new File(folder, "Backup.geens");
        // The chooser fills in the Backup.geens file name inside the chosen folder.
        assertEquals(backup.getPath(), ((EditText) main.findViewById(R.id.etExportLocation)).getText().toString());
        main.findViewById(R.id.bExport).performClick();
        waitUntil(() -> main.getString(R.string.action_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backup.length() > 0);

        drawer(main, R.id.nav_offline_files);
        waitUntil(() -> listed(main).contains("Trip"));
        longPress(main.findViewById(R.id.lvOfflineData), "Trip", R.id.cmi_delete);
        // With Trip deleted, the top folder is empty.
        assertEquals("/\nNo items\n", listed(main));
        drawer(main, R.id.nav_backup);
        importBackup(main, backup.getPath(), "Wrong-Pass-2");
        // A wrong password is refused with a toast, and nothing is imported.
        assertEquals(main.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        importBackup(main, backup.getPath(), "Secret-Pass-1");
        // The account password decrypts the backup.
        waitUntil(() -> main.getString(R.string.action_success).equals(ShadowToast.getTextOfLatestToast()));
        drawer(main, R.id.nav_offline_files);
        waitUntil(() -> listed(main).contains("Trip"));
        row(main, "Trip").performClick();
        waitUntil(() -> listed(main).contains("plan.txt") && listed(main).contains("clip.mp4"));
        // Non-ASCII note text survives the export and import round trip.
        assertTrue(listed(main).contains("Grüße aus Köln – schöne Straße"));
        Attachment restored = Attachment.getDao().queryForAll().get(0);
        // Joining the restored chunks gives back exactly the original clip bytes.
        assertArrayEquals(clip, FileUtils.readFile(FileUtils.joinChunks(restored)));

        // the app goes to the background while the password is asked for: its state is parcelled
        drawer(main, R.id.nav_backup);
        ((EditText) main.findViewById(R.id.etImportLocation)).setText(backup.getPath());
        main.findViewById(R.id.bImport).performClick();
        idle();
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        // writeBundle throws if the saved state holds anything that cannot be put in a Parcel, so
        // the test fails in that case.
        Parcel.obtain().writeBundle(state);
    }

    @Test
    public void importOfMissingBackupFileAndExportToMissingFolderAreRefused() throws Exception {
        MainActivity main = openFromDrawer(R.id.nav_backup);
        ((EditText) main.findViewById(R.id.etImportLocation)).setText("/nowhere/Backup.geens");
        main.findViewById(R.id.bImport).performClick();
        // A missing backup file is refused at once with a toast.
        assertEquals(main.getString(R.string.backup_missing), ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.etExportLocation)).setText("/nowhere/Backup.geens");
        main.findViewById(R.id.bExport).performClick();
        // A failed export shows a dialog fragment tagged MessageDialog rather than a toast, so the
        // test polls for it.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("MessageDialog") != null);
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("The backup could not be written"));
    }

    /** The media store has no images here: the camera adds none to the gallery. */
    public static class EmptyMediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return new MatrixCursor(new String[] {"_id"});
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** The file a content address of the app's provider (cache folder) stands for. */
    private static File cached(Activity activity, Uri uri) {
        // Reads the last segment of a content address as a file name in the cache folder.
        return new File(activity.getCacheDir(), uri.getLastPathSegment());
    }

    private static ResolveInfo otherApp() {
        // A minimal ResolveInfo for another package, enough for the capture intent to resolve.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = "other.app";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "other.app";
        return info;
    }

    @Test
    public void attachPickedFileAndCameraPhotoThenOpenInViewer() throws Exception {
        // Registered under the media authority, so the app's media store queries reach the empty
        // provider.
        Robolectric.setupContentProvider(EmptyMediaStore.class, "media");
        MainActivity main = openFromDrawer(R.id.nav_offline_files);
        attach(main, "report.pdf", new byte[] {1, 2, 3, 4});

        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), otherApp());
        add(main, R.id.ms_take_picture);
        Intent camera = startedForResult(main);
        // Plays the camera by writing three bytes to the file behind EXTRA_OUTPUT.
        Files.write(cached(main, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), new byte[] {9, 9, 9});
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        waitUntil(() -> listed(main).contains(".png"));
        // One chunk record each for report.pdf and the photo.
        assertEquals(2, AttachedFile.getDao().queryForAll().size());

        installViewer(main);
        row(main, "report.pdf").performClick();
        // This returns the viewer intent only because startedForResult already drained the picker
        // and camera intents.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The file shared with the viewer holds the original four bytes.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(cached(main, opened.getData()).toPath()));
    }

    @Test
    public void uploadFolderWithNoteToCloud() throws Exception {
        MainActivity main = openFromDrawer(R.id.nav_offline_files);
        createFolder(main, "Up");
        row(main, "Up").performClick();
        waitUntil(() -> listed(main).contains("No items"));
        createNote(main, "n", "hello");
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitUntil(() -> !listed(main).contains("n.txt"));
        longPress(main.findViewById(R.id.lvOfflineData), "Up", R.id.cmi_upload);
        // Two items reach the server: the folder Up and the note n.
        waitUntil(() -> held(email) == 2);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("LoadingDialog") == null);
        JSONArray items = server.getItems(email);
        // The note's parent_id is the folder's id, so the tree structure is kept on the server.
        assertEquals(items.getJSONObject(0).getInt("id"), items.getJSONObject(1).getInt("parent_id"));
        // The note's body was uploaded as one fragment.
        assertEquals(1, server.getFragments(items.getJSONObject(1).getInt("id")).size());
        drawer(main, R.id.nav_online_files);
        waitUntil(() -> main.findViewById(R.id.vFileManager) != null);
        FileManager online = main.findViewById(R.id.vFileManager);
        waitUntil(() -> !online.loading && visibleTexts(online).contains("Up"));
        ((ListView) online.findViewById(R.id.lvFiles)).performItemClick(null, 0, 0);
        waitUntil(() -> !online.loading && visibleTexts(online).contains("n.txt"));
        ((ListView) online.findViewById(R.id.lvFiles)).performItemClick(null, 0, 0);
        waitUntil(() -> visibleTexts(main.findViewById(R.id.content_frame)).contains("hello"));
    }
}
