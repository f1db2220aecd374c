/*
 * Opens the app's launcher activity on top of AppTestBase's setup, so the screen talks to
 * StandInServer, then prints every visible non-empty text and saves the drawn window as a PNG. The
 * launcher class comes from the package manager's launch intent, so it follows the manifest. At
 * the end the server is stopped and its field cleared, so a later test in the same run would start
 * a fresh one.
 */
package com.sydera.kash_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (`mvn -B test -Dtest=KashStart`, not part of the test set): starts the
 * stand-in server, launches the manifest's launcher activity as a tap on its icon would, prints
 * the texts on screen and writes a picture of the screen to target/kash-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KashStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // A condition that is always true idles the main looper once, running what the screen
        // posted on creation, and then returns.
        waitFor("the first screen", () -> true);

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + launcher.getSimpleName() + " (server " + server.apiUrl() + ")");
        printTexts(screen);

        // Native graphics mode makes this draw into real pixels; the picture takes the decor
        // view's laid-out size.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/kash-start.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
        server.stop();
        server = null;
    }

    private static void printTexts(View view) {
        // A view that is hidden, or sits under a hidden ancestor, is skipped along with its whole
        // subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
