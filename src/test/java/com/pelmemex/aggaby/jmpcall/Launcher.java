/*
 * Runs the app's home screen inside Robolectric as a standalone program. It starts the local
 * travel-data and channel servers, and optionally a second call party. Then it builds
 * MainActivity, prints every visible text and saves the rendered window as a PNG. main() runs the
 * class through JUnit, so the Robolectric runner and the NATIVE graphics mode apply, which real
 * bitmap drawing needs.
 */
package com.pelmemex.aggaby.jmpcall;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmemex.aggaby.stubs.ChannelServer;
import com.pelmemex.aggaby.stubs.InterpreterParty;
import com.pelmemex.aggaby.stubs.TravelServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the replacement servers of stubs/, launches MainActivity in its host
 * here, Robolectric, prints the texts on the screen and writes a PNG screenshot of the window under target/.
 * It asserts nothing and drives nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * Running through JUnitCore rather than calling start() directly is what gives the Robolectric
     * runner its sandboxed Android environment. Failures are printed with their stack traces, and
     * the exit code is 1 if anything failed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The working replacements of the outside servers (stubs/): the app's http:// requests go to the
        // travel-data server through the JVM's proxy settings, the SDK's to the channel server.
        System.out.println("Travel-data server on port " + TravelServer.startAsProxy(0));
        System.out.println("Channel server at " + ChannelServer.start(0));
        // Turned on with the JVM system property launcher.interpreter=true; without it no party is
        // started.
        if (Boolean.getBoolean("launcher.interpreter")) {
            // Someone for the call screen to call: a second SDK instance with an ENGLISH channel that accepts calls.
            InterpreterParty party = InterpreterParty.start(RuntimeEnvironment.getApplication());
            // Waits up to 500 rounds of 20 ms (about 10 s). Each round runs due main-looper tasks
            // and also sleeps in real time, so SDK work on other threads can progress. The loop
            // can end with the party still outside its channel; the channel id is printed either
            // way.
            for (int i = 0; i < 500 && !party.inChannel; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            System.out.println("Interpreter party in channel " + party.rtc.getChannelId());
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs any tasks posted during setup so the printed texts and the screenshot show the
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);

        // createBitmap rejects zero width or height, so a window not yet laid out still gets a 1×1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must exist there
        // or the file cannot be opened.
        File file = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /**
     * Walks the view tree depth first, printing non-empty TextView texts in layout order. A view
     * that is INVISIBLE or GONE is skipped together with all its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
