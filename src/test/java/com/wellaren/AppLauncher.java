package com.wellaren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.wellaren.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test: its name keeps it out of the test run). Starts the forum
 * board stand-in and MainActivity, lets the first screen load and writes what the user sees to
 * target/main-activity.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends ForumTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        waitForText(activity, "Crypto");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/main-activity.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
