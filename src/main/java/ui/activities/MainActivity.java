/*
 * Main screen after login, shown only when the login screen started it: onCreate puts the session
 * key in place, builds the toolbar, drawer and header, loads account figures in the background and
 * picks the first fragment. Drawer taps and notification extras go through navigateTo, which
 * builds a fragment and hands it to showFragment; showFragment swaps the content frame and resets
 * the shared progress counter. The static loginTimedOut flag links this screen to
 * LoginTimeOutActivity: onPause starts that service, the service sets the flag when its wait ends,
 * and onResume sends the user back to AppBootstrapActivity if it is set. onDestroy clears the key
 * holder, so the decrypted key is held only while this screen lives.
 */
package ui.activities;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.strategeens.geens.R;

import app.Session;
import app.database.DaoProvider;
import app.storage.ApiResponse;
import app.storage.FileUtils;
import app.storage.ResponseCallback;
import app.storage.SearchController;

import api.AccountApi;
import authentication.AccountStore;
import crypto.CryptoUtils;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONObject;

import ui.files.AboutFragment;
import ui.files.AccountFragment;
import ui.files.HelpFragment;
import ui.files.ImportFragment;
import ui.files.OfflineFilesFragment;
import ui.files.SearchFragment;
import ui.files.SharingFragment;
import ui.files.StampsFragment;

/**
 * Registered as the drawer's item listener in onCreate, so each drawer tap reaches
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Time of the last back press that reached the exit check. It is static, so it survives
     * recreation of the screen; its start value of 0 means the first press always falls outside
     * the 2000 ms window and shows the toast.
     */
    private static long lastBackPressTime = 0;
    /**
     * Written by the LoginTimeOutActivity worker when its wait ends, cleared by startLoginTimeout
     * and read by redirectIfTimedOut.
     */
    public static boolean loginTimedOut = false;
    /**
     * When true, leaving by back needs two presses within 2000 ms; navigateTo and onResume set it
     * back to true.
     */
    public static boolean confirmExitOnBack = true;

    // intent extra holding the type of the notification that launched the activity
    public static String NOTIFICATION_TYPE_EXTRA = "notification_type";

    /**
     * Hidden on every screen except the online and offline file lists.
     */
    private FloatingActionButton fab;
    /**
     * Set in onCreateOptionsMenu; setPasteOnlineVisible and setPasteOfflineVisible read it, so
     * they need the menu to exist first.
     */
    private Menu optionsMenu;
    // what setPasteOnlineVisible and setPasteOfflineVisible last set, kept across menu rebuilds
    private boolean pasteOnlineVisible;
    private boolean pasteOfflineVisible;
    private MaterialProgressBar progressBar;
    /**
     * Count of loads reported by setLoading(true) and not yet ended; the progress bar shows while
     * it is above zero, and it is never left below zero.
     */
    private int pendingLoads;
    Toolbar toolbar;
    /**
     * Built anew on each menu rebuild; it gets the search item's click, expand and query events,
     * and onOptionsItemSelected gives it the SearchFragment as listener.
     */
    SearchController searchController;
    public MenuItem searchMenuItem;
    /**
     * Set only on the login-screen path of onCreate.
     */
    private Session appSession;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private View navHeaderView;
    private TextView userNameView;
    private TextView balanceView;
    private TextView storageView;

    /**
     * Last fragment built by navigateTo. showFragment alone does not change it, so the search item
     * check in onCreateOptionsMenu goes by the last drawer choice, and after recreation it stays
     * null until the next navigation.
     */
    Fragment currentFragment = null;
    /**
     * Lets setBackArrowEnabled install the arrow's click listener once per switch from the drawer
     * icon to the arrow.
     */
    private boolean backArrowShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The caller is named by a plain string extra; any other value, or none, ends the screen
        // at once in the else branch.
        String callerClass = this.getIntent().getStringExtra("callerClass");

        // only continue when the activity was started from the login screen
        if (callerClass != null && callerClass.equals("ui.activities.LoginActivity"))
        {
            // Session.init must run before getInstance. The key is then decrypted from the stored
            // encrypted password using the account password.
            Session.init(getApplicationContext());
            appSession = Session.getInstance();
            try
            {
                AccountStore account = appSession.getAccount();
                // The account's stored encrypted password is parsed as JSON and decrypted with the
                // account password; the result becomes the session key. Any failure, such as bad
                // JSON or a wrong password, is only printed and setup goes on without a key.
                appSession.getKeyHolder().setKey(CryptoUtils.decryptFromJson(new JSONObject(account.getEncPassword()), account.getPassword()));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // initialize the view
            setContentView(R.layout.a_main);
            // initialize DatabaseHelper
            DaoProvider dbHelper = new DaoProvider(getApplicationContext());
            // setup toolbar
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(getResources().getString(R.string.app_name));
            setSupportActionBar(toolbar);

            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            // Drawer button
            drawerToggle = new ActionBarDrawerToggle(
                    this,
                    drawerLayout,
                    toolbar,
                    R.string.drawer_open,
                    R.string.drawer_close)
            {
                // Rebuilding the menu on close runs onCreateOptionsMenu again, so search and paste
                // visibility match the screen now shown.
                @Override
                public void onDrawerClosed(View drawerView)
                {
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView)
                {
                    // The keyboard is hidden first so it does not stay over the opened drawer.
                    hideKeyboard();
                    invalidateOptionsMenu();
                }
            };
            // The toggle must listen to the drawer to animate its icon; onPostCreate syncs its
            // state.
            drawerLayout.addDrawerListener(drawerToggle);

            progressBar = (MaterialProgressBar) findViewById(R.id.progressBar);

            // setup navigation view
            navigationView = (NavigationView) findViewById(R.id.f_navigation_drawer);
            navigationView.setNavigationItemSelectedListener(this);
            navHeaderView = navigationView.getHeaderView(0);
            userNameView = (TextView) navHeaderView.findViewById(R.id.tvUserName);
            balanceView = (TextView) navHeaderView.findViewById(R.id.tvGeeBalance);
            storageView = (TextView) navHeaderView.findViewById(R.id.tvStorage);
            // Runs after the header views are found, because its callbacks write into them.
            loadAccountInfo();

            // setup floating action button
            fab = (FloatingActionButton) findViewById(R.id.fab);
            fab.hide();
            fab.show();

            // A launch from a notification picks the screen by its type: "SHARING" opens shared
            // files and any other value opens the account screen. Without the extra, a fresh start
            // opens online files, while a recreated screen leaves the restored fragment in place.
            if (getIntent().hasExtra(NOTIFICATION_TYPE_EXTRA))
            {
                if (getIntent().getStringExtra(NOTIFICATION_TYPE_EXTRA).equals("SHARING"))
                {
                    navigateTo(R.id.nav_shared_files);
                }
                else
                {
                    navigateTo(R.id.nav_account);
                }
            }
            else
            {
                // restore state and display correct fragment
                if (savedInstanceState == null)
                {
                    // load the default fragment
                    navigateTo(R.id.nav_online_files);
                }
            }
        }
        else
        {
            this.finish();
        }
    }

    public void loadAccountInfo()
    {
        // The nickname is shown unless it is empty or the literal text "null"; in both those cases
        // the app name is shown instead.
        userNameView.setText((!appSession.getAccount().getNickname().equals("") && !appSession.getAccount().getNickname().equals("null")) ? appSession.getAccount().getNickname() : this.getString(R.string.app_name));

        // display user's balance
        AccountApi.fetchGeecoinsBalance(new ResponseCallback()
        {
            @Override
            public void onResponse(ApiResponse response)
            {
                // On an error the balance view is left as it was.
                if (!response.hasError())
                {
                    try
                    {
                        JSONObject result = response.getJson();
                        // The balance is read as a long and fed to the format string.
                        balanceView.setText(MainActivity.this.getString(R.string.balance, result.getLong("balance")));
                        balanceView.setVisibility(View.VISIBLE);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        // display user's storage
        loadStorageInfo();
    }

    /**
     * Public so the storage line can be refreshed without fetching the balance again.
     */
    public void loadStorageInfo()
    {
        AccountApi.fetchStorageStats(new ResponseCallback()
        {
            @Override
            public void onResponse(ApiResponse response)
            {
                if (!response.hasError())
                {
                    try
                    {
                        JSONObject result = response.getJson();
                        // Used and total disk figures are both read as longs and formatted
                        // together into one line.
                        storageView.setText(FileUtils.formatStorageStats(result.getLong("user_disk_used"), result.getLong("user_disk_size"),
                            MainActivity.this.getApplicationContext()));
                        storageView.setVisibility(View.VISIBLE);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Drops the session key when the screen is destroyed. If onCreate ended early this
            // screen never called Session.init; any exception is only printed.
            Session.getInstance().getKeyHolder().clear();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Drops every pending count: setLoading(false) takes the counter from 0 to -1, clamps it back
     * to 0 and hides the bar.
     */
    public void resetProgress()
    {
        pendingLoads = 0;
        setLoading(false);
    }

    /**
     * Example: true, true, false gives counts 1, 2, 1 and the bar stays shown; one more false
     * gives 0 and hides it; a false at 0 gives -1, which is clamped to 0.
     */
    public void setLoading(boolean loading)
    {
        if (loading)
        {
            pendingLoads++;
        }
        else
        {
            pendingLoads--;
        }
        if (pendingLoads > 0)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            pendingLoads = 0;
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Change the visible fragment by navigating to a MenuItem
     *
     * @param navigationItemId id of the selected navigation item
     */
    private void navigateTo(int navigationItemId)
    {
        // prepare bundled data to be sent to fragment
        Bundle data = new Bundle();

        // Only the offline files fragment gets a tag, "F_Offline_Files"; the others are added with
        // a null tag.
        String cFragTag = null;
        // reset the confirm exit before showing the new fragment
        this.confirmExitOnBack = true;
        // the new screen starts with an empty clipboard
        pasteOnlineVisible = pasteOfflineVisible = false;

        // Switch from current to new fragment
        cancelFragmentLoads();
        // An unknown id leaves currentFragment as it was.
        switch (navigationItemId)
        {
            case R.id.nav_online_files:
                currentFragment = ui.files.BrowserFragment.newInstance();
                fab.show();
                break;
            case R.id.nav_offline_files:
                currentFragment = OfflineFilesFragment.newInstance();
                cFragTag = "F_Offline_Files";
                fab.show();
                break;
            case R.id.nav_shared_files:
                currentFragment = SharingFragment.newInstance();
                fab.hide();
                break;
            case R.id.nav_backup:
                currentFragment = ImportFragment.newInstance();
                fab.hide();
                break;
            case R.id.nav_stamps:
                currentFragment = StampsFragment.newInstance();
                fab.hide();
                break;
            case R.id.nav_account:
                currentFragment = AccountFragment.newInstance();
                fab.hide();
                break;
            case R.id.nav_help:
                currentFragment = HelpFragment.newInstance();
                fab.hide();
                break;
            case R.id.nav_about:
                currentFragment = AboutFragment.newInstance();
                fab.hide();
                break;
            // Logout clears the stored search data on a background task, hides the keyboard,
            // starts AppBootstrapActivity and ends this screen.
            case R.id.nav_logout:
                // clear search data async
                new SearchDataClearTask().execute();
                this.hideKeyboard();
                Intent bootIntent = new Intent(this, AppBootstrapActivity.class);
                startActivity(bootIntent);
                this.finish();
                // the finishing screen shows no fragment again
                return;
            default:
                break;
        }

        if (currentFragment != null)
        {
            // hide drawer
            drawerLayout.closeDrawers();
            // put new data into current fragment
            currentFragment.setArguments(data);
            // reset pending loads and ui
            this.pendingLoads = 0;
            // With the counter at 0, setLoading(false) goes to -1, is clamped to 0 and hides the
            // bar; showFragment resets it once more.
            this.setLoading(false);
            // show the new fragment
            showFragment(currentFragment, cFragTag, true);
        }
    }

    /**
     * Same as the four-argument form, without a back stack entry.
     */
    public void showFragment(Fragment _newFrag, String _cFragTag, boolean clearStack)
    {
        showFragment(_newFrag, _cFragTag, clearStack, false);
    }

    /**
     * Progress is reset before each swap. With clearStack, every back stack entry is popped first
     * so the new fragment becomes the root; with addToBackStack, back returns to the fragment it
     * replaced, as the search screen uses.
     */
    public void showFragment(Fragment _newFrag, String _cFragTag, boolean clearStack, boolean addToBackStack)
    {
        resetProgress();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (clearStack)
        {
            popAllBackStack(fragmentManager);
        }
        FragmentTransaction newTransaction = fragmentManager.beginTransaction().replace(R.id.content_frame, _newFrag, _cFragTag);
        if (addToBackStack)
        {
            newTransaction.addToBackStack(null);
        }
        // commit schedules the swap; it is carried out later on the main thread, not within this
        // call.
        newTransaction.commit();
    }

    /**
     * Called before a drawer switch so a load still running in the shown browser fragment's
     * fileManager is cancelled.
     */
    private void cancelFragmentLoads()
    {
        // Only BrowserFragment has a file manager loading, so other fragments have nothing to cancel.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ui.files.BrowserFragment)
        {
            ((ui.files.BrowserFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame)).fileManager.cancelLoad();
        }
    }

    /**
     * Each time the screen leaves the foreground a new login timer is started.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // start login timeout
        startLoginTimeout(this);
    }

    /**
     * popBackStack only queues a pop, so the entry count does not drop during the loop; a stack of
     * n entries gets n pop requests.
     */
    public void popAllBackStack(FragmentManager fManager)
    {
        for (int i = 0; i < fManager.getBackStackEntryCount(); i++)
        {
            fManager.popBackStack();
        }
    }

    /**
     * Returns true when it closed the drawer, so a caller can treat the event as used.
     */
    public boolean closeDrawerIfOpen()
    {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawers();
            return true;
        }
        return false;
    }

    /**
     * The drawer is closed first; when confirmExitOnBack is false, back goes through at once.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawers();
        }
        else
        {
            // apply confirmExitOnBack
            if (!this.confirmExitOnBack)
            {
                super.onBackPressed();
                return;
            }

            // Example: a press at 10000 ms shows the toast and stores 10000; a press at 11500
            // passes because 12000 > 11500; a press at 12500 would show the toast again.
            if (lastBackPressTime + 2000 > System.currentTimeMillis())
            {
                super.onBackPressed();
            }
            else
            {
                Toast.makeText(getBaseContext(), R.string.exit_message, Toast.LENGTH_SHORT).show();
            }
            // Stored on every press past the drawer check, including one that went through.
            lastBackPressTime = System.currentTimeMillis();

        }
    }

    /**
     * Runs on every invalidateOptionsMenu, so the menu is inflated again and all visibility is
     * recomputed from the fields.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The paste items show only over the screen whose clipboard they paste.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A paste item needs both its flag and its own screen in the content frame.
        menu.findItem(R.id.cmi_paste_online).setVisible(pasteOnlineVisible && shown instanceof ui.files.BrowserFragment);
        menu.findItem(R.id.cmi_paste_offline).setVisible(pasteOfflineVisible && shown instanceof OfflineFilesFragment);

        // setup search data controller
        searchController = new SearchController(getApplicationContext());

        // access search menu item
        searchMenuItem = menu.findItem(R.id.cmi_search);
        // show the search menu option only for the browser and sharing fragments
        if (searchMenuItem != null && (currentFragment instanceof ui.files.BrowserFragment || currentFragment instanceof SharingFragment))
        {
            // Search shows only when the last drawer choice was online files or sharing.
            searchMenuItem.setVisible(true);
        }
        else if (searchMenuItem != null)
        {
            searchMenuItem.setVisible(false);
        }

        // access search view
        SearchView searchView = null;
        // setup search options
        if (searchMenuItem != null)
        {
            searchMenuItem.setOnMenuItemClickListener(searchController);
            searchMenuItem.setOnActionExpandListener(searchController);

            // The SearchView is the item's action view; it stays null when no item was found.
            searchView = (SearchView) searchMenuItem.getActionView();
        }

        // enable animations for search
        if (searchView != null)
        {
            // set query listener
            searchView.setOnQueryTextListener(searchController);

            // enable animations in the layout container
            View searchSuggestbar = searchView.findViewById(R.id.search_bar);
            // The container inside the SearchView gets a LayoutTransition, so its children animate
            // when shown or hidden.
            if (searchSuggestbar != null && searchSuggestbar instanceof LinearLayout)
            {
                LinearLayout vSearchBarContainer = (LinearLayout) searchSuggestbar;
                LayoutTransition layoutTransition = new LayoutTransition();
                vSearchBarContainer.setLayoutTransition(layoutTransition);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the base behaviour; all visibility is set in onCreateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent myIntent)
    {
        super.onActivityResult(requestCode, resultCode, myIntent);
    }

    /**
     * The drawer toggle sees the home button first and consumes it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        switch (item.getItemId())
        {
            case R.id.cmi_search:
                SearchFragment searchFragment = SearchFragment.newInstance();
                // attach search func to the fragment container
                showFragment(searchFragment, null, false, true);
                this.searchController.setListener(searchFragment);
                return true;
            // Pastes through the shown browser fragment, then hides the item and clears its flag.
            case R.id.cmi_paste_online:
                ((ui.files.BrowserFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.content_frame)).paste();
                setPasteOnlineVisible(false);
                return true;
            case R.id.cmi_paste_offline:
                ((OfflineFilesFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.content_frame)).paste();
                setPasteOfflineVisible(false);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // Syncing here, after restore, matches the icon to whether the drawer is open.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The toggle is told of the new configuration so it can update its icon.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Start the login timer
     *
     * @param activity Activity to start login timer
     */
    public void startLoginTimeout(Activity activity)
    {
        // Starts LoginTimeOutActivity, which waits forceLoginTimer seconds, default 60, times 1000
        // ms, then sets loginTimedOut. As an IntentService it handles its intents one at a time,
        // so each pause queues another full wait.
        Intent intent = new Intent(activity.getBaseContext(), LoginTimeOutActivity.class);
        activity.startService(intent);
        // The flag is cleared here and set again only when a timer run by the service ends.
        loginTimedOut = false;
    }

    /**
     * Redirect the user to the login screen if the application has timed out otherwise do not.
     * NB: this method does not finish the current activity.
     *
     * @param context the context that is trying to relaunch
     * @return true if redirected or false otherwise
     */
    public boolean redirectIfTimedOut(Context context)
    {
        // Does not clear the flag; the bootstrap screen is started with ACTION_VIEW and the caller
        // decides whether to finish.
        if (loginTimedOut)
        {
            Intent intent = new Intent(context, AppBootstrapActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Set the visibility of the paste online button
     *
     * @param enabled Whether to show/enable the button or not
     */
    public void setPasteOnlineVisible(boolean enabled)
    {
        // The flag is stored so a later menu rebuild keeps the choice.
        pasteOnlineVisible = enabled;
        MenuItem pasteButton = this.optionsMenu.findItem(R.id.cmi_paste_online);
        pasteButton.setVisible(enabled);
    }

    /**
     * Set the visibility of the paste offline button
     *
     * @param enabled Whether to show/enable the button or not
     */
    public void setPasteOfflineVisible(boolean enabled)
    {
        // Same as the online variant, for the offline paste item.
        pasteOfflineVisible = enabled;
        MenuItem pasteButton = this.optionsMenu.findItem(R.id.cmi_paste_offline);
        pasteButton.setVisible(enabled);
    }

    @Override
    protected void onResume()
    {
        // Example: with a 60 s timer and the app away for 90 s, the flag is set by now, so the
        // user goes back to the bootstrap screen and this screen ends.
        super.onResume();

        // make sure the app can exit properly
        this.confirmExitOnBack = true;
        // check for timeout when app is resumed
        if (redirectIfTimedOut(this))
        {
            this.finish();
        }
    }

    /**
     * Handles side navigation
     *
     * @param menuItem the selected navigation item
     * @return always true
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem)
    {
        // navigateTo may already have ended the screen on logout; the drawer is still closed
        // afterwards.
        navigateTo(menuItem.getItemId());
        // close drawer when item is tapped
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Uses the window token of the focused view; with no focused view it does nothing.
     */
    public void hideKeyboard()
    {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True swaps the drawer icon for an up arrow whose click runs onBackPressed, so the
     * double-press rule applies to it too; false puts the drawer icon and its own handling back.
     */
    public void setBackArrowEnabled(boolean show)
    {
        if (show)
        {
            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The listener is installed only when the arrow was not already shown.
            if (!backArrowShown)
            {
                drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onBackPressed();
                    }
                });
                backArrowShown = true;
            }
        }
        else
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
            // Removing the listener lets toolbar navigation clicks go back to the toggle.
            drawerToggle.setToolbarNavigationClickListener(null);
            backArrowShown = false;
        }
    }

    //region Data Clear Async Task

    /*
     *  clear search data async task
     */
    public class SearchDataClearTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Runs on a worker thread after logout has ended the screen; it uses the application
         * context, not this screen.
         */
        @Override
        protected Void doInBackground(Void... arg0)
        {
            // Empties the stored search tag and deletes the internal "search_data" file.
            Session.getInstance().getPreferences().put("search_hash_tag", "");
            FileUtils.deleteInternalFile(MainActivity.this.getApplicationContext(), "search_data");
            //  remove pin if exists
            Session.getInstance().getAccount().setPassword(null);
            // With the stored account password set to null, the PIN option is turned off as well.
            Session.getInstance().getPreferences().put("pin_enabled", false);
            return null;
        }
    }
    //endregion Data Clear Async Task
}
