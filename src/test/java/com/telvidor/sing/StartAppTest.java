/*
 * Starts the test server and opens the launcher, MainActivity, under Robolectric with native
 * graphics on a 360x640 dp xhdpi screen. It checks that the server registration form is shown and
 * saves a PNG of the drawn screen to target/start.png. The server is stopped in finally, so a
 * failed check does not leave it running. The printed address and screenshot path are meant for a
 * person reading the test output.
 */
package com.telvidor.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import stubserver.StubServer;

/**
 * The start: the stand-in server on 127.0.0.1, then the app's launcher under Robolectric (the host here),
 * and a screenshot of the screen it shows. README: mvn -q test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    public void launcherShowsTheServerForm() throws Exception {
        StubServer server = TestApp.start();
        try {
            // The address is also printed without its scheme, which the user adds when typing it
            // into the form.
            System.out.println("stand-in server: " + server.baseUrl() + "  (type its address into the form: "
                    + server.baseUrl().replace("http://", "") + " with http://)");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs the work posted during setup, so the views are laid out before their visibility
            // is checked.
            ShadowLooper.idleMainLooper();

            assertEquals(View.VISIBLE, activity.findViewById(R.id.layout).getVisibility());
            Spinner protocol = activity.findViewById(R.id.reg_push_select);
            // The protocol spinner offers exactly two choices.
            assertEquals(2, protocol.getCount());
            assertTrue(activity.findViewById(R.id.reg_push_url).isShown());
            assertTrue(activity.findViewById(R.id.reg_btn).isShown());

            View decor = activity.getWindow().getDecorView();
            // The decor view was laid out by setup, so its size gives the bitmap's size. PNG is
            // lossless, so the quality value of 100 has no effect.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory. It is made absolute so the printed
            // path can be opened directly.
            File png = new File("target/start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
        } finally {
            server.stop();
        }
    }
}
