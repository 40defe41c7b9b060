/*
 * Launches MainActivity under Robolectric with native graphics on a 360 by 640 dp xhdpi screen,
 * while a TrackingServer with no records is running. It then writes the drawn window to a PNG
 * file. The server is stopped in finally, so a failure while drawing or writing does not leave it
 * running.
 */
package com.belteren.postil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belteren.postil.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import israelpost.TrackingServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, under Robolectric, with the tracking stand-in running, and
 * saves a picture of the window to target/app-start.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        TrackingServer server = new TrackingServer(new HashMap<String, String>(), "");
        server.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            // Runs the posted main-thread work so that the first layout and refresh settle before
            // the window is measured and drawn.
            shadowOf(getMainLooper()).idle();
            View window = activity.getWindow().getDecorView();
            // The bitmap matches the decor view's laid-out size; at xhdpi, 2 pixels per dp, that
            // is up to 720 by 1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/app-start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("The app's window: " + png);
        } finally {
            server.stop();
        }
    }
}
