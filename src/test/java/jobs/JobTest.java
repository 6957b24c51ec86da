package jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.strategeens.geens.R;

import android.support.v4.content.FileProvider;
import app.Session;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import server.StubServer;
import ui.activities.AppBootstrapActivity;
import ui.activities.MainActivity;
import ui.views.FileManager;

/** Starts the stub server once per test JVM and points the app's server address setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected static StubServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) server = StubServer.start();
        Session.init(RuntimeEnvironment.getApplication());
        Session.getInstance().getPreferences().put("server_address", server.getBaseUrl());
        // FileProvider keeps each authority's roots in a static cache, which would hold the first
        // test's folders: each test has folders of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the main looper until the condition holds: requests and tasks run on real threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity started by " + from);
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app from its launcher, as a person taps its icon. */
    public static Activity launch() {
        AppBootstrapActivity bootstrap = Robolectric.buildActivity(AppBootstrapActivity.class).setup().get();
        return next(bootstrap);
    }

    /** Types email and password into a fresh login screen and taps login. */
    public static Activity submitLogin(String email, String password) {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.etLoginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etLoginPassword)).setText(password);
        login.findViewById(R.id.bLogin).performClick();
        return login;
    }

    /** Logs in through the login screen as a person would, and returns the main screen. */
    public static MainActivity logIn(String email, String password) {
        Activity login = submitLogin(email, password);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login);
    }

    /** Another app that views any file, as a phone has. */
    public static void installViewer(Activity activity) throws Exception {
        IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW);
        viewer.addCategory(Intent.CATEGORY_DEFAULT);
        viewer.addDataType("*/*");
        ComponentName viewerApp = new ComponentName("other.app", "other.app.Viewer");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewerApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewerApp, viewer);
    }

    /** The texts the screen shows, in layout order. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(visibleTexts(group.getChildAt(i)));
        }
        return out.toString();
    }

    /** Taps an entry of the navigation drawer. */
    public static void drawer(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.f_navigation_drawer)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** How many items the account holds an access to on the server. */
    public static int held(String email) {
        try {
            return server.getItems(email).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Plus button, once the list shown (online or offline) has loaded, then an entry of the sheet it shows. */
    public static void add(MainActivity main, int entry) {
        waitUntil(() -> {
            FileManager online = main.findViewById(R.id.vFileManager);
            RecyclerView offline = main.findViewById(R.id.lvOfflineData);
            return online != null ? !online.loading : offline != null && offline.getAdapter() != null;
        });
        main.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    public static void createFolder(MainActivity main, String title) {
        add(main, R.id.ms_create_folder);
        ((EditText) main.findViewById(R.id.etFolderTitle)).setText(title);
        saveAndWaitForRow(main, R.id.etFolderTitle, title);
    }

    public static void createNote(MainActivity main, String title, String body) {
        add(main, R.id.ms_create_note);
        ((EditText) main.findViewById(R.id.etNoteTitle)).setText(title);
        ((EditText) main.findViewById(R.id.etNoteContent)).setText(body);
        saveAndWaitForRow(main, R.id.etNoteTitle, title);
    }

    /** Taps done on the create screen and waits until the list shown again has loaded a row with the title. */
    private static void saveAndWaitForRow(MainActivity main, int titleField, String title) {
        main.findViewById(R.id.fab).performClick();
        waitUntil(() -> {
            FileManager online = main.findViewById(R.id.vFileManager);
            ViewGroup list = main.findViewById(online != null ? R.id.lvFiles : R.id.lvOfflineData);
            return main.findViewById(titleField) == null && list != null && position(list, title) >= 0
                    && (online == null || !online.loading);
        });
    }

    /** The position of the first row of a list (ListView or RecyclerView) whose texts start with the title, or -1. */
    static int position(ViewGroup list, String title) {
        List<View> rows = new ArrayList<>();
        if (list instanceof ListView) {
            Adapter adapter = ((ListView) list).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, list));
        } else {
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 2000);
            for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        }
        for (int i = 0; i < rows.size(); i++) {
            if (visibleTexts(rows.get(i)).startsWith(title)) return i;
        }
        return -1;
    }

    /** Taps the row of the list that shows the title. */
    public static void tap(ListView list, String title) {
        int i = position(list, title);
        if (i < 0) throw new AssertionError(title + " not listed");
        list.performItemClick(list.getChildAt(i), i, i);
        idle();
    }

    /** Long-presses the row of the list that shows the title, then taps the entry of the selection bar. */
    public static void longPress(ViewGroup list, String title, int entry) throws Exception {
        int i = position(list, title);
        if (i < 0) throw new AssertionError(title + " not listed");
        if (list instanceof ListView) {
            ((ListView) list).setItemChecked(i, true);
        } else {
            list.getChildAt(i).performLongClick();
        }
        AppCompatActivity activity = (AppCompatActivity) list.getContext();
        Field mode = activity.getDelegate().getClass().getDeclaredField("mActionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(activity.getDelegate())).getMenu().performIdentifierAction(entry, 0);
        idle();
    }

    /** The first view under the given one that shows the text, or is of the type. */
    public static View find(View view, Object textOrType) {
        if (textOrType instanceof Class ? ((Class<?>) textOrType).isInstance(view)
                : view instanceof TextView && textOrType.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), textOrType);
                if (found != null) return found;
            }
        }
        return null;
    }
}
