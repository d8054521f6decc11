/*
 * Starts the app's launcher activity under Robolectric, lets the main looper run its posted work,
 * then walks the view tree to print every visible text and draws the window into a PNG. The
 * launcher is found by resolving the MAIN/LAUNCHER intent within the app's package and keeping an
 * enabled match. Native graphics mode makes the drawing produce real pixels.
 */
package de.prinevan.count_it;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, not a test: runs the launcher activity of the merged manifest under Robolectric,
 * prints the texts on screen and saves the window to target/screen.png.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // If no enabled launcher is found the name stays null, and Class.forName fails on it
        // below.
        String launcherName = null;
        // the merged manifest also holds LeakCanary's launcher activity, which is disabled
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
            // When several enabled activities match, the last one in the resolve list wins.
            if (info.activityInfo.enabled) {
                launcherName = info.activityInfo.name;
            }
        }
        Class<? extends Activity> launcher = Class.forName(launcherName).asSubclass(Activity.class);
        // Setting the class name makes the intent explicit, so the built activity receives the
        // same launch intent the chosen class would get.
        launch.setClassName(app, launcherName);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + launcher.getName() + " ==");
        printTexts(root);

        // The bitmap takes the decor view's size after layout; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is closed by try-with-resources; the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png");
    }

    /**
     * Walks the tree depth first; a view that is not VISIBLE is skipped with its whole subtree.
     * Any TextView subclass, such as a button or an edit field, is printed with its class name,
     * and its hint is added only when one is set.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getClass().getSimpleName() + ": \"" + text.getText() + "\""
                    + (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
