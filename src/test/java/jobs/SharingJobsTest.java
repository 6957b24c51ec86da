/*
 * Robolectric tests of sharing between accounts on the test server. An owner shares notes, folders
 * and picked files by e-mail or display name, and the owner can revoke a recipient. A recipient
 * can open, copy, download or leave what was shared. Timestamps and their certificates are also
 * checked. Each test acts as one user in MainActivity, then logs in as another to check that
 * user's view. The counts returned by held and the server's JSON confirm the effect on the server
 * side. The static helpers listed, browserTitles and share are also used by SearchJobsTest.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;
import com.strategeens.geens.R;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import model.FileItem;
import ui.activities.MainActivity;

public class SharingJobsTest extends JobTest {

    /** The titles the list shows, one a line. */
    static String listed(ListView list) {
        // While the adapter is null the loop never runs and the result is "", so callers that must
        // tell "loaded but empty" from "not loaded" wait for the adapter first.
        StringBuilder out = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // FileItem rows print their title; other rows print through append(Object), which is
            // how the ".." entry of an opened shared folder appears.
            out.append(item instanceof FileItem ? ((FileItem) item).getTitle() : item).append('\n');
        }
        return out.toString();
    }

    static String browserTitles(MainActivity main) {
        return listed(main.findViewById(R.id.lvFiles));
    }

    static AlertDialog dialog(MainActivity main, String tag) {
        // The fragment must already be shown under this tag; otherwise findFragmentByTag gives
        // null and the cast chain throws.
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static void share(MainActivity main, String title, String identity) throws Exception {
        // Long-presses the row with this title and picks the share action from its menu.
        longPress(main.findViewById(R.id.lvFiles), title, R.id.cmi_share);
        AlertDialog share = dialog(main, "ShareDataDialog");
        ((EditText) share.findViewById(R.id.etIdentities)).setText(identity);
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Any toast counts as the answer, so callers that share twice reset the toasts between
        // calls or the second call would not wait.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /** The bytes of the file the app handed the viewer through its FileProvider (in the cache). */
    static byte[] viewed(Activity activity) throws Exception {
        // Waits for the viewer launch, which comes after the file is written to the cache.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("com.strategeens.geens.provider", opened.getData().getAuthority());
        // The file name in the cache is the last segment of the provider URI.
        return Files.readAllBytes(new File(activity.getCacheDir(), opened.getData().getLastPathSegment()).toPath());
    }

    @Test
    public void sharedItemsOpenForTheRecipient() throws Exception {
        server.createAccount("owner1@example.com", "Owner-Pass-1", "Owner1");
        server.createAccount("friend1@example.com", "Friend-Pass-1", "Friend1");
        MainActivity main = logIn("owner1@example.com", "Owner-Pass-1");
        createFolder(main, "Trip");
        createNote(main, "Memo", "Meet at noon");
        tap(main.findViewById(R.id.lvFiles), "Trip");
        createNote(main, "Tickets", "Row 12");
        drawer(main, R.id.nav_online_files);
        waitUntil(() -> main.findViewById(R.id.lvFiles) != null && browserTitles(main).contains("Memo"));
        share(main, "Memo", "friend1@example.com");
        // A successful share answers with the toast "Done".
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // This share names the recipient by display name rather than by e-mail.
        share(main, "Trip", "Friend1");
        // Three items: Memo, plus Trip and the Tickets note inside it, since sharing a folder
        // brings its contents along.
        assertEquals(3, held("friend1@example.com"));

        MainActivity friend = logIn("friend1@example.com", "Friend-Pass-1");
        drawer(friend, R.id.nav_shared_files);
        ListView shared = friend.findViewById(R.id.lvSharedWithMe);
        // Either order is accepted, so the test does not depend on how the list is sorted.
        waitUntil(() -> listed(shared).equals("Memo\nTrip\n") || listed(shared).equals("Trip\nMemo\n"));
        // Each row also shows the owner's e-mail.
        assertTrue(visibleTexts(shared).contains("owner1@example.com"));
        tap(shared, "Memo");
        waitUntil(() -> friend.findViewById(R.id.etNoteContent) != null);
        assertEquals("Meet at noon", ((EditText) friend.findViewById(R.id.etNoteContent)).getText().toString());

        drawer(friend, R.id.nav_shared_files);
        ListView again = friend.findViewById(R.id.lvSharedWithMe);
        waitUntil(() -> listed(again).contains("Trip"));
        tap(again, "Trip");
        // Inside the shared folder the list shows ".." to go back up, then the folder's single
        // note.
        waitUntil(() -> listed(again).equals("..\nTickets\n"));
        tap(again, "Tickets");
        waitUntil(() -> friend.findViewById(R.id.etNoteContent) != null);
        assertEquals("Row 12", ((EditText) friend.findViewById(R.id.etNoteContent)).getText().toString());
    }

    @Test
    public void recipientUploadsAFolderSharedFromInsideAnother() throws Exception {
        server.createAccount("owner8@example.com", "Owner-Pass-8", "Owner8");
        server.createAccount("friend8@example.com", "Friend-Pass-8", "Friend8");
        MainActivity main = logIn("owner8@example.com", "Owner-Pass-8");
        createFolder(main, "Outer");
        tap(main.findViewById(R.id.lvFiles), "Outer");
        createFolder(main, "Inner");
        // The folder is shared from inside Outer, not from the top level.
        share(main, "Inner", "friend8@example.com");

        MainActivity friend = logIn("friend8@example.com", "Friend-Pass-8");
        drawer(friend, R.id.nav_shared_files);
        ListView shared = friend.findViewById(R.id.lvSharedWithMe);
        waitUntil(() -> listed(shared).equals("Inner\n"));
        longPress(shared, "Inner", R.id.cmi_upload);
        // The count must reach 2 and the list must be shown again after the upload.
        waitUntil(() -> held("friend8@example.com") == 2 && shared.isShown());
    }

    @Test
    public void timestampShowsHashAndCertificate() throws Exception {
        server.createAccount("stamper@example.com", "Stamp-Pass-1", "Stamper");
        MainActivity main = logIn("stamper@example.com", "Stamp-Pass-1");
        createNote(main, "Deed", "signed");
        longPress(main.findViewById(R.id.lvFiles), "Deed", R.id.cmi_timestamp);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog stamp = ShadowAlertDialog.getLatestAlertDialog();
        // Expected hash: SHA-256 of the note's content "signed", as lower-case hex, the default of
        // HexFormat.of().
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("signed".getBytes()));
        assertEquals(hash, ((TextView) stamp.findViewById(R.id.tv_hash)).getText().toString());
        stamp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The first timestamp the server keeps for the account must carry the same hash.
        assertEquals(hash, server.getTimestamps("stamper@example.com").getJSONObject(0).getString("hash"));

        drawer(main, R.id.nav_stamps);
        RecyclerView stamps = main.findViewById(R.id.lvTimestamps);
        waitUntil(() -> stamps.getChildCount() == 1);
        String row = visibleTexts(stamps);
        // The row starts with the note's title and shows its time in UTC.
        assertTrue(row, row.startsWith("Deed"));
        assertTrue(row, row.contains("UTC"));
        stamps.getChildAt(0).performClick();
        android.app.AlertDialog certificate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(hash, ((TextView) certificate.findViewById(R.id.tv_hash)).getText().toString());
        // The certificate shows the server's "tx" value for this timestamp.
        assertEquals(server.getTimestamps("stamper@example.com").getJSONObject(0).getString("tx"),
                ((TextView) certificate.findViewById(R.id.tv_tx)).getText().toString());

        // the list is left before its failed load answers
        server.unavailable = true;
        try {
            // Opens the stamps list and at once switches to the about page, so the load's failure
            // arrives after its fragment is gone.
            Menu menu = ((NavigationView) main.findViewById(R.id.f_navigation_drawer)).getMenu();
            menu.performIdentifierAction(R.id.nav_stamps, 0);
            main.getSupportFragmentManager().executePendingTransactions();
            menu.performIdentifierAction(R.id.nav_about, 0);
            main.getSupportFragmentManager().executePendingTransactions();
            // Waits half a second of wall time for the failed answer to come in; the test passes
            // if nothing throws meanwhile.
            long answered = System.currentTimeMillis() + 500;
            waitUntil(() -> System.currentTimeMillis() > answered);
        } finally {
            // Reset in finally so a failure inside the block still leaves the server available.
            server.unavailable = false;
        }
    }

    @Test
    public void ownerRevokesOneRecipient() throws Exception {
        server.createAccount("owner2@example.com", "Owner-Pass-2", "Owner2");
        server.createAccount("friend2@example.com", "Friend-Pass-2", "Friend2");
        server.createAccount("friend3@example.com", "Friend-Pass-3", "Friend3");
        MainActivity main = logIn("owner2@example.com", "Owner-Pass-2");
        createNote(main, "Plan", "p");
        // One share names two recipients, the first by e-mail and the second by display name.
        share(main, "Plan", "friend2@example.com, Friend3");
        assertEquals(1, held("friend3@example.com"));

        drawer(main, R.id.nav_shared_files);
        ListView byMe = main.findViewById(R.id.lvSharedByMe);
        // The row lists the item's title, then each recipient as it was named.
        waitUntil(() -> visibleTexts(byMe).equals("Plan.txt\nfriend2@example.com\nFriend3\n"));
        ViewGroup recipients = byMe.getChildAt(0).findViewById(R.id.list_shared_to);
        // Tapping a recipient asks whether to revoke that access, and the positive button confirms
        // it.
        recipients.getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> held("friend2@example.com") == 0);
        // Revoking one recipient leaves the other's access in place.
        assertEquals(1, held("friend3@example.com"));
        waitUntil(() -> visibleTexts(byMe).equals("Plan.txt\nFriend3\n"));

        MainActivity friend = logIn("friend2@example.com", "Friend-Pass-2");
        drawer(friend, R.id.nav_shared_files);
        idle();
        // Waiting for a non-null adapter means the "" below shows an empty list that was loaded,
        // not one still loading.
        waitUntil(() -> ((ListView) friend.findViewById(R.id.lvSharedWithMe)).getAdapter() != null);
        assertEquals("", listed(friend.findViewById(R.id.lvSharedWithMe)));
    }

    @Test
    public void shareWithUnknownRecipientFails() throws Exception {
        server.createAccount("owner3@example.com", "Owner-Pass-3", "Owner3");
        MainActivity main = logIn("owner3@example.com", "Owner-Pass-3");
        createFolder(main, "Box");
        share(main, "Box", "nobody@example.com");
        // An unknown identity makes the server fail, and the app shows its server error toast.
        assertEquals(main.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
        // The box, the owner's first and only item, must be left with no accesses.
        assertEquals("[]", server.getItems("owner3@example.com").getJSONObject(0).getJSONArray("accesses").toString());
    }

    @Test
    public void recipientLeavesShare() throws Exception {
        server.createAccount("owner4@example.com", "Owner-Pass-4", "Owner4");
        server.createAccount("friend4@example.com", "Friend-Pass-4", "Friend4");
        MainActivity main = logIn("owner4@example.com", "Owner-Pass-4");
        createNote(main, "Notice", "n");
        share(main, "Notice", "Friend4");

        MainActivity friend = logIn("friend4@example.com", "Friend-Pass-4");
        drawer(friend, R.id.nav_shared_files);
        ListView shared = friend.findViewById(R.id.lvSharedWithMe);
        waitUntil(() -> visibleTexts(shared).equals("Notice.txt\nowner4@example.com\n"));
        // Tapping the author on a received row asks to leave the share, and the positive button
        // confirms it.
        shared.getChildAt(0).findViewById(R.id.tv_author).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> held("friend4@example.com") == 0);
        waitUntil(() -> listed(shared).isEmpty());
        // Leaving removes only the recipient's access; the owner still holds the note.
        assertEquals(1, held("owner4@example.com"));
    }

    @Test
    public void recipientCopiesSavesAndLeavesSharedNotes() throws Exception {
        server.createAccount("owner5@example.com", "Owner-Pass-5", "Owner5");
        server.createAccount("friend5@example.com", "Friend-Pass-5", "Friend5");
        MainActivity main = logIn("owner5@example.com", "Owner-Pass-5");
        createNote(main, "Recipe", "two eggs");
        createNote(main, "Menu", "soup");
        share(main, "Recipe", "friend5@example.com");
        share(main, "Menu", "friend5@example.com");

        MainActivity friend = logIn("friend5@example.com", "Friend-Pass-5");
        drawer(friend, R.id.nav_shared_files);
        ListView shared = friend.findViewById(R.id.lvSharedWithMe);
        waitUntil(() -> listed(shared).contains("Recipe") && listed(shared).contains("Menu"));
        // each action acts on the rows picked for it alone, not on those of the one before
        longPress(shared, "Menu", R.id.cmi_download);
        waitUntil(shared::isShown);
        longPress(shared, "Recipe", R.id.cmi_upload);
        // Three items: the two received notes plus the uploaded copy of Recipe.
        waitUntil(() -> held("friend5@example.com") == 3 && shared.isShown());
        ShadowToast.reset();
        longPress(shared, "Menu", R.id.cmi_remove);
        // Removing Menu drops the recipient's count back to 2.
        waitUntil(() -> held("friend5@example.com") == 2);
        waitUntil(() -> listed(shared).equals("Recipe\n"));
        // The removal must not raise any toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        drawer(friend, R.id.nav_online_files);
        waitUntil(() -> friend.findViewById(R.id.lvFiles) != null && !browserTitles(friend).isEmpty());
        // Among the online files only the uploaded copy of Recipe appears, not the downloaded
        // Menu.
        assertEquals("Recipe\n", browserTitles(friend));
        tap(friend.findViewById(R.id.lvFiles), "Recipe");
        waitUntil(() -> friend.findViewById(R.id.etNoteContent) != null);
        assertEquals("two eggs", ((EditText) friend.findViewById(R.id.etNoteContent)).getText().toString());

        drawer(friend, R.id.nav_offline_files);
        RecyclerView offline = friend.findViewById(R.id.lvOfflineData);
        waitUntil(() -> visibleTexts(offline).contains("Menu"));
        // The downloaded note is the only offline row.
        assertEquals(1, offline.getChildCount());
        installViewer(friend);
        offline.getChildAt(0).performClick();
        // Opening the offline note hands the viewer a file holding the note's text.
        assertEquals("soup", new String(viewed(friend)));
    }

    @Test
    public void sharedFileOpensForTheRecipient() throws Exception {
        server.createAccount("owner6@example.com", "Owner-Pass-6", "Owner6");
        server.createAccount("friend6@example.com", "Friend-Pass-6", "Friend6");
        MainActivity main = logIn("owner6@example.com", "Owner-Pass-6");
        File picked = Files.createTempDirectory("picker").resolve("plan.pdf").toFile();
        // Four known bytes let the recipient's viewer check the exact content.
        Files.write(picked.toPath(), new byte[] {5, 6, 7, 8});
        add(main, R.id.ms_attach_file);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).getNextStartedActivity();
        // Answers the file picker with the temporary file's URI, as a picker would.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The browser shows the picked file as "plan", without its extension.
        waitUntil(() -> browserTitles(main).contains("plan"));
        share(main, "plan", "friend6@example.com");

        MainActivity friend = logIn("friend6@example.com", "Friend-Pass-6");
        installViewer(friend);
        drawer(friend, R.id.nav_shared_files);
        ListView shared = friend.findViewById(R.id.lvSharedWithMe);
        waitUntil(() -> listed(shared).equals("plan\n"));
        tap(shared, "plan");
        // The recipient's viewer must receive exactly the bytes the owner picked.
        assertArrayEquals(new byte[] {5, 6, 7, 8}, viewed(friend));
    }

    @Test
    public void revokingAnAccessTwiceShowsServerError() throws Exception {
        server.createAccount("owner7@example.com", "Owner-Pass-7", "Owner7");
        server.createAccount("friend7@example.com", "Friend-Pass-7", "Friend7");
        MainActivity main = logIn("owner7@example.com", "Owner-Pass-7");
        createNote(main, "Draft", "d");
        share(main, "Draft", "Friend7");
        drawer(main, R.id.nav_shared_files);
        ListView byMe = main.findViewById(R.id.lvSharedByMe);
        waitUntil(() -> visibleTexts(byMe).equals("Draft.txt\nFriend7\n"));
        // The same recipient view is tapped both times, while it still shows in the list.
        View recipient = ((ViewGroup) byMe.getChildAt(0).findViewById(R.id.list_shared_to)).getChildAt(0);
        ShadowToast.reset();
        for (int i = 0; i < 2; i++) { // the second tap comes before the first answer
            recipient.performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The second revoke finds no access left, and the server's error shows as the toast.
        assertEquals(main.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
        // The first revoke took effect despite the error.
        assertEquals(0, held("friend7@example.com"));
    }
}
