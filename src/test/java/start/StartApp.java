/*
 * Creates an account on the server inherited from JobTest and prints the server address and the
 * login. It then opens the app's first screen, prints that screen's class, title and texts, and
 * saves a drawing of it. Robolectric's native graphics mode makes the drawing real pixels.
 */
package start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import jobs.JobTest;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: the server, an account, and the app's first screen, shown. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends JobTest {

    @Test
    public void start() throws Exception {
        String email = "new.user@example.com", password = "Correct-Horse-42";
        server.createAccount(email, password, "NewUser");
        System.out.println("Server: " + server.getBaseUrl());
        System.out.println("Account: " + email + " / " + password);
        Activity screen = launch();
        idle();
        View root = screen.getWindow().getDecorView();
        // The view tree is measured and laid out by hand with EXACTLY specs, so it has the same
        // 1080×1920 size as the bitmap it is drawn into below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        System.out.print(visibleTexts(root));
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its target folder must already exist,
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }
}
