package jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.strategeens.geens.R;

import android.support.v4.content.FileProvider;
import app.Session;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.StubServer;
import ui.activities.AppBootstrapActivity;
import ui.activities.MainActivity;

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
}
