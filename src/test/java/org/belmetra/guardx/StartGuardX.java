/*
 * Launches GuardX the way the launcher does, draws its whole window into a bitmap and saves it as
 * a PNG, printing the file's path. Native graphics mode lets the drawing produce real pixels
 * rather than empty shadows.
 */
package org.belmetra.guardx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts GuardX as the launcher does and draws its main screen to target/guardx.png (README: start). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGuardX {

    @Test
    public void start() throws Exception {
        // The decor view covers the full window, and setup has already laid it out, so its size is
        // known.
        View screen = Steps.launch().getWindow().getDecorView();
        // ARGB_8888 gives four bytes per pixel, enough to keep full color and transparency.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory the tests run in.
        File png = new File("target/guardx.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("GuardX main screen: " + png);
    }
}
