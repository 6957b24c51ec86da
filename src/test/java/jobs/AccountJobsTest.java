/*
 * Robolectric tests of the account flows: the start screen, first and later logins online and
 * offline, wrong passwords and PINs, the login timeout, and nickname, email and password changes.
 * Each test creates an account on the test server from JobTest, drives the real screens, and then
 * checks shown text, the latest toast, the Session singleton's preferences and the server's
 * account record. The helpers at the end keep a MainActivity controller, so tests can pause, stop
 * and destroy the screen, and they tap through drawer entries, account-screen preferences and the
 * PIN pad. The static MainActivity.loginTimedOut flag is shared state and is reset after the test
 * that sets it.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.strategeens.geens.R;

import app.Session;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import ui.activities.AppBootstrapActivity;
import ui.activities.LoginActivity;
import ui.activities.LoginTimeOutActivity;
import ui.activities.MainActivity;

public class AccountJobsTest extends JobTest {

    /**
     * With nothing logged in yet, the first screen launched must be the login screen with its
     * email field visible.
     */
    @Test
    public void startShowsLoginScreen() {
        Activity screen = launch();
        assertTrue(screen instanceof LoginActivity);
        assertTrue(screen.findViewById(R.id.etLoginEmail).isShown());
    }

    /**
     * A first login must fill the header with the nickname and show balance and storage. It must
     * also store the default file order settings and register the push token on the server.
     */
    @Test
    public void firstLoginFillsHeaderSettingsAndPushToken() throws Exception {
        server.createAccount("header@example.com", "Secret-Pass-2", "Header");
        MainActivity main = logIn("header@example.com", "Secret-Pass-2");
        TextView name = main.findViewById(R.id.tvUserName);
        waitUntil(() -> "Header".contentEquals(name.getText()));
        TextView balance = main.findViewById(R.id.tvGeeBalance);
        TextView storage = main.findViewById(R.id.tvStorage);
        // The assertions below need the balance, the storage and the file_order preference all in
        // place, so a single wait covers all three.
        waitUntil(() -> balance.getVisibility() == View.VISIBLE && storage.getVisibility() == View.VISIBLE
                && Session.getInstance().getPreferences().get("file_order") != null);
        // A new account's balance is formatted from 0L, a long, matching the format argument the
        // screen uses.
        assertEquals(main.getString(R.string.balance, 0L), balance.getText().toString());
        assertEquals(true, Session.getInstance().getPreferences().get("file_order_direction"));
        // The push token kept locally under fcm_token must be the same one the server recorded for
        // this account.
        assertEquals(Session.getInstance().getPreferences().getString("fcm_token"),
                server.getAccount("header@example.com").getString("push_token"));
    }

    /**
     * Logging out and back in must fetch a fresh access token, keep a password in the key holder
     * and open the main screen with the nickname.
     */
    @Test
    public void laterLoginFetchesNewTokenAndOpensMain() throws Exception {
        server.createAccount("later@example.com", "Secret-Pass-3", "Later");
        logOut(open("later@example.com", "Secret-Pass-3"));
        // The first session's token is captured here, before the second login replaces it.
        String firstToken = Session.getInstance().getAccount().getAccessToken();
        MainActivity main = logIn("later@example.com", "Secret-Pass-3");
        assertNotEquals(firstToken, Session.getInstance().getAccount().getAccessToken());
        assertNotNull(Session.getInstance().getKeyHolder().getPassword());
        assertEquals("Later", ((TextView) main.findViewById(R.id.tvUserName)).getText().toString());
    }

    /**
     * After an earlier successful login, a wrong password must give the invalid_password toast and
     * leave the email field on screen.
     */
    @Test
    public void laterLoginWithWrongPasswordShowsInvalidPassword() throws Exception {
        server.createAccount("wrong@example.com", "Secret-Pass-4", "Wrong");
        logOut(open("wrong@example.com", "Secret-Pass-4"));
        Activity login = submitLogin("wrong@example.com", "Not-The-Pass");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.etLoginEmail).isShown());
    }

    @Test
    public void firstLoginWithWrongPasswordShowsInvalidPassword() throws Exception {
        server.createAccount("first@example.com", "Secret-Pass-7", "First");
        Activity login = submitLogin("first@example.com", "Not-The-Pass");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        // No activity has been started, so a failed first login stays on the login screen.
        assertTrue(shadowOf(login).peekNextStartedActivity() == null);
    }

    /**
     * After an online login and logout, logging in without a network must still succeed with the
     * right password and reach the offline files, which are empty here.
     */
    @Test
    public void offlineLoginChecksStoredHashAndOpensOfflineFiles() throws Exception {
        server.createAccount("offline@example.com", "Secret-Pass-5", "Offline");
        logOut(open("offline@example.com", "Secret-Pass-5"));
        goOffline();
        MainActivity main = logIn("offline@example.com", "Secret-Pass-5");
        assertNotNull(Session.getInstance().getKeyHolder().getPassword());
        drawer(main, R.id.nav_offline_files);
        waitUntil(() -> main.findViewById(R.id.empty_view).isShown());
    }

    @Test
    public void offlineLoginWithWrongPasswordShowsInvalidPassword() throws Exception {
        server.createAccount("offwrong@example.com", "Secret-Pass-6", "Offwrong");
        logOut(open("offwrong@example.com", "Secret-Pass-6"));
        goOffline();
        Activity login = submitLogin("offwrong@example.com", "Not-The-Pass");
        // Only the main looper is idled before asserting, so the offline check must post its toast
        // without waiting for any server answer.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutAndHelpOpenFromDrawer() throws Exception {
        server.createAccount("about@example.com", "Secret-Pass-9", "About");
        MainActivity main = logIn("about@example.com", "Secret-Pass-9");
        drawer(main, R.id.nav_about);
        // The about page must contain the version string formatted from these arguments. The help
        // page must contain the help text.
        assertTrue(visibleTexts(main.findViewById(R.id.content_frame)).contains(main.getString(R.string.app_version, "0.1", 9)));
        drawer(main, R.id.nav_help);
        assertTrue(visibleTexts(main.findViewById(R.id.content_frame)).contains(main.getString(R.string.help_text)));
    }

    /**
     * A PIN set on the account screen must let the next launch log in with the PIN alone, even
     * after the password has changed.
     */
    @Test
    public void pinSetOnAccountScreenUnlocksLoginScreen() throws Exception {
        server.createAccount("pin@example.com", "Secret-Pass-8", "Pinny");
        MainActivity before = logIn("pin@example.com", "Secret-Pass-8");
        setPin(before, "1234");
        // a later password change leaves the PIN unlocking the new password
        AlertDialog dialog = openAccountPreference(before, R.string.pref_password_title);
        type(dialog, R.id.etCurrentPassword, "Secret-Pass-8");
        type(dialog, R.id.etNewPassword, "Granite-Walrus-Horizon-42");
        type(dialog, R.id.etRepeatNewPassword, "Granite-Walrus-Horizon-42");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> before.getString(R.string.user_password_update_success).equals(ShadowToast.getTextOfLatestToast()));
        Activity login = launch();
        // On this launch the flipper must show its second page, which carries the PIN pad and the
        // account's email, not the password form.
        assertEquals(1, ((ViewFlipper) login.findViewById(R.id.flipper)).getDisplayedChild());
        assertEquals("pin@example.com", ((TextView) login.findViewById(R.id.profile_name)).getText().toString());
        typePin(login, "1234");
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The PIN login must reach the main screen with the account's nickname.
        MainActivity main = next(login);
        assertEquals("Pinny", ((TextView) main.findViewById(R.id.tvUserName)).getText().toString());
    }

    /**
     * A wrong PIN must show invalid_pin and start nothing. The right PIN typed on the same pad
     * must then log in, which shows the pad was reset to empty.
     */
    @Test
    public void wrongPinShowsInvalidPinAndResetsPad() throws Exception {
        server.createAccount("badpin@example.com", "Secret-Pass-8", "Badpin");
        setPin(logIn("badpin@example.com", "Secret-Pass-8"), "1234");
        Activity login = launch();
        typePin(login, "4321");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.invalid_pin), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(login).peekNextStartedActivity() == null);
        typePin(login, "1234");
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
    }

    @Test
    public void loginTimeoutSendsBackToStartOnResume() throws Exception {
        server.createAccount("timeout@example.com", "Secret-Pass-11", "Timeout");
        ActivityController<MainActivity> main = open("timeout@example.com", "Secret-Pass-11");
        // A timer value of 1 makes stopping the main screen start the timeout service.
        Session.getInstance().getPreferences().put("forceLoginTimer", 1);
        main.pause().stop();
        // Robolectric records started services without running them, so the recorded intent is
        // taken here and the service is run by hand below.
        Intent timer = shadowOf(main.get()).getNextStartedService();
        Robolectric.buildIntentService(LoginTimeOutActivity.class, timer).create().startCommand(0, 1);
        try {
            waitUntil(() -> MainActivity.loginTimedOut);
            // Coming back after the timeout must finish the main screen and start
            // AppBootstrapActivity.
            main.restart().resume();
            assertTrue(main.get().isFinishing());
            assertEquals(AppBootstrapActivity.class.getName(),
                    shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The flag is static, so it is cleared even on failure to keep it from reaching later
            // tests.
            MainActivity.loginTimedOut = false;
        }
    }

    /**
     * Changing the nickname with the current password must update both the header and the server
     * record.
     */
    @Test
    public void nicknameChangeShowsInHeaderAndOnServer() throws Exception {
        server.createAccount("nick@example.com", "Secret-Pass-10", "Nick");
        MainActivity main = logIn("nick@example.com", "Secret-Pass-10");
        AlertDialog dialog = openAccountPreference(main, R.string.pref_nickname_title);
        type(dialog, R.id.etCurrentPassword, "Secret-Pass-10");
        type(dialog, R.id.etNickname, "Nicky");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView name = main.findViewById(R.id.tvUserName);
        waitUntil(() -> "Nicky".contentEquals(name.getText()));
        assertEquals("Nicky", server.getAccount("nick@example.com").getString("nickname"));
    }

    /**
     * Changing the email must change the stored username. A lookup under the new address must find
     * the same account, still named Mail.
     */
    @Test
    public void emailChangeUpdatesServerAndStoredUsername() throws Exception {
        server.createAccount("mail@example.com", "Secret-Pass-12", "Mail");
        MainActivity main = logIn("mail@example.com", "Secret-Pass-12");
        AlertDialog dialog = openAccountPreference(main, R.string.pref_email_title);
        type(dialog, R.id.etCurrentPassword, "Secret-Pass-12");
        type(dialog, R.id.etEmail, "mail2@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "mail2@example.com".equals(Session.getInstance().getAccount().getUsername()));
        assertEquals("Mail", server.getAccount("mail2@example.com").getString("nickname"));
    }

    /**
     * Moving to an address another account already uses must show error_email_exists and leave the
     * stored username as it was.
     */
    @Test
    public void takenEmailShowsEmailExists() throws Exception {
        server.createAccount("taken@example.com", "Secret-Pass-13", "Taken");
        server.createAccount("mover@example.com", "Secret-Pass-13", "Mover");
        MainActivity main = logIn("mover@example.com", "Secret-Pass-13");
        AlertDialog dialog = openAccountPreference(main, R.string.pref_email_title);
        type(dialog, R.id.etCurrentPassword, "Secret-Pass-13");
        type(dialog, R.id.etEmail, "taken@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.error_email_exists), ShadowToast.getTextOfLatestToast());
        assertEquals("mover@example.com", Session.getInstance().getAccount().getUsername());
    }

    /**
     * The save button stays off while the new password is weak or the two entries differ. It turns
     * on only when a strong password is typed twice.
     */
    @Test
    public void passwordChangeNeedsStrongRepeatedPasswordThenLogsIn() throws Exception {
        server.createAccount("pass@example.com", "Secret-Pass-14", "Pass");
        ActivityController<MainActivity> main = open("pass@example.com", "Secret-Pass-14");
        AlertDialog dialog = openAccountPreference(main.get(), R.string.pref_password_title);
        String strong = "Granite-Walrus-Horizon-42";
        type(dialog, R.id.etCurrentPassword, "Secret-Pass-14");
        type(dialog, R.id.etNewPassword, "abc");
        type(dialog, R.id.etRepeatNewPassword, "abc");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(dialog, R.id.etNewPassword, strong);
        // The repeat field still holds abc here, so a mismatch alone keeps the button off.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(dialog, R.id.etRepeatNewPassword, strong);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> main.get().getString(R.string.user_password_update_success).equals(ShadowToast.getTextOfLatestToast()));
        // Logging in offline with the new password shows that the offline check was updated to the
        // changed password.
        logOut(main);
        goOffline();
        logIn("pass@example.com", strong);
        assertNotNull(Session.getInstance().getKeyHolder().getPassword());
    }

    /** Logs in as JobTest.logIn does, keeping the main screen's controller to drive its lifecycle. */
    static ActivityController<MainActivity> open(String email, String password) {
        // Same login steps as logIn. The difference is that the MainActivity controller is
        // returned, so the caller can drive its lifecycle.
        Activity login = submitLogin(email, password);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        // Builds the main screen from the intent that the login screen started, and runs it
        // through setup to the resumed state.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Logs out through the drawer, lets the finished main screen go, and returns the login screen. */
    static Activity logOut(ActivityController<MainActivity> main) {
        drawer(main.get(), R.id.nav_logout);
        // The logout entry must finish the main screen.
        assertTrue(main.get().isFinishing());
        // The default of true keeps this wait going until pin_enabled has been written as false.
        waitUntil(() -> !Session.getInstance().getPreferences().getBoolean("pin_enabled", true));
        main.pause().stop().destroy();
        // The login screen is two started screens away from the finished main screen.
        return next(next(main.get()));
    }

    static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the connectivity manager reports no network for the whole
        // app under test.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Turns PIN login on in the account screen, typing the PIN into its dialog. */
    static void setPin(MainActivity main, String pin) {
        // The PIN dialog is expected to hold an EditText, and the PIN goes into the first one
        // found in its view tree.
        AlertDialog dialog = openAccountPreference(main, R.string.pref_pin_title);
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The default of false makes a missing pin_enabled preference fail this check.
        assertTrue(Session.getInstance().getPreferences().getBoolean("pin_enabled", false));
    }

    /** Taps the digits on the login screen's PIN pad. */
    static void typePin(Activity login, String pin) {
        // Each character is tapped by its shown text, so the PIN must use only the digits on the
        // pad.
        for (char digit : pin.toCharArray()) {
            clickText(login.findViewById(R.id.pin_lock_view), String.valueOf(digit));
        }
    }

    /** Opens the account screen from the drawer and taps the preference with the given title. */
    static AlertDialog openAccountPreference(MainActivity main, int title) {
        // The latest dialog is returned, so tapping the preference must have opened one. Idling
        // first lets pending main-thread work show it.
        drawer(main, R.id.nav_account);
        clickText(main.findViewById(R.id.content_frame), main.getString(title));
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Sets the text directly. The dialogs' own checks react to this, as the enabled button state
     * in the password test shows.
     */
    static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** Clicks the clickable view around the text shown. */
    static void clickText(View root, String text) {
        View view = find(root, text);
        // Fails the test at once when the text is not found on screen.
        if (view == null) throw new AssertionError("not shown: " + text);
        while (!view.isClickable()) view = (View) view.getParent();
        // Clicks the nearest clickable view at or above the text, for example a row around a
        // label.
        view.performClick();
    }
}
