package com.bravano.vvportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the program: the stand-in server, then WelcomeActivity (the launcher) under Robolectric,
 * until the home screen shows; prints the screen's text and writes target/home.png.
 * Run with: mvn test -Dtest=StartApp [-Dstub.appType=1..5]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity home = startApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The home page's data comes from the server in real time (page data, then the buy list).
        final long end = System.currentTimeMillis() + 5000;
        waitUntil("the home screen's data", () -> System.currentTimeMillis() > end);
        View root = home.getWindow().getDecorView();
        System.out.println("== " + home.getClass().getSimpleName() + " (app type " + server.appType() + ")");
        System.out.println(visibleText(root));
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File(System.getProperty("screenshot.dir"), "home.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("== screenshot: " + out);
    }
}
