package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;
import com.strategeens.geens.R;
import org.junit.Test;
import ui.activities.LoginActivity;
import ui.activities.MainActivity;

public class LoginJobsTest extends JobTest {

    @Test
    public void startShowsLoginScreen() {
        Activity screen = launch();
        assertTrue(screen instanceof LoginActivity);
        assertTrue(screen.findViewById(R.id.etLoginEmail).isShown());
    }

    @Test
    public void firstLoginOpensMainWithAccountInHeader() throws Exception {
        server.createAccount("first@example.com", "Secret-Pass-1", "Firsty");
        MainActivity main = logIn("first@example.com", "Secret-Pass-1");
        TextView name = main.findViewById(R.id.tvUserName);
        waitUntil(() -> "Firsty".contentEquals(name.getText()));
    }
}
