package com.tallenex.tarikkhooneh;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.tallenex.tarikkhooneh.view.HomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the shop server stand-in, launches HomeActivity under
 * Robolectric, waits for the home page and prints what the screen shows; with -Dpng=FILE it
 * also writes a PNG of the screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        System.out.println("Shop server stand-in at " + server.url());
        HomeActivity activity = startApp();
        final View screen = activity.getWindow().getDecorView();
        waitFor("the home page", () -> !screen.findViewById(R.id.linear_layout_loading).isShown());
        // the rows' images arrive a moment later: Picasso hands them over after a delay on its own
        // thread, and draws them fading in, both timed by Robolectric's clock, so it moves on too
        long settled = System.currentTimeMillis() + 2000;
        waitFor("the images", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return System.currentTimeMillis() > settled;
        });
        System.out.println("The screen shows:");
        for (String text : shownTexts(screen)) {
            System.out.println("  " + text);
        }
        String png = System.getProperty("png", "");
        if (!png.isEmpty()) {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new android.graphics.Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote " + png);
        }
    }
}
