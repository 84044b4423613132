/*
 * Drives the app under Robolectric as a command that prints results and asserts nothing. It opens
 * a start intent through AppHost, lets the main looper run, and reads the window stack from
 * Windows. It then dumps the top window's view tree and renders that window into a PNG. The start
 * method owns this flow, and print walks the tree recursively, sharing nothing with it but
 * standard output.
 */
package global.juscall.android.host;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app as Android would, from its manifest (the
 * Application, then the launcher activity, or the activity named by -Dactivity with the string
 * extras of -Dextras=key=value,key=value), runs its main looper a few seconds, then prints the
 * visible views of the top window and writes a screenshot of it to target/screenshot.png (or
 * -Dscreenshot=<file>).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // An absent or empty -Dactivity property takes the launcher path; any other value is a
        // class name resolved against the app's package by setClassName.
        String activity = System.getProperty("activity", "");
        if (activity.isEmpty()) {
            host.startLauncher();
        } else {
            Intent intent = new Intent().setClassName(host.application(), activity);
            // Each comma-separated pair is split at its first '=', so a value may hold '=' itself:
            // 'a=1,b=x=y' gives a -> "1" and b -> "x=y". Pairs with no '=' or an empty key are
            // skipped, and an unset property splits into one empty string, which is skipped too.
            for (String extra : System.getProperty("extras", "").split(",")) {
                int equals = extra.indexOf('=');
                if (equals > 0) {
                    intent.putExtra(extra.substring(0, equals), extra.substring(equals + 1));
                }
            }
            host.start(intent);
        }
        // The -Dseconds long property sets how long the looper runs, 3 when unset; the returned
        // top activity may be null, hence the "none" branch.
        Activity top = host.run(Duration.ofSeconds(Long.getLong("seconds", 3)));
        System.out.println("Top activity: " + (top == null ? "none" : top.getClass().getName()));

        List<View> windows = Windows.visibleRoots();
        if (windows.isEmpty()) {
            return;
        }
        // visibleRoots lists windows bottom first, so the last entry is the topmost, such as a
        // dialog above its activity.
        View window = windows.get(windows.size() - 1);
        print(window, "");

        // Clamping to 1 keeps createBitmap from rejecting a zero size; visibleRoots drops roots of
        // zero width but not of zero height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
        // The parent directory is not created here, so the default target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = "";
        if (view.getId() != View.NO_ID) {
            // Ids with no resource entry throw NotFoundException; the view then stays unnamed.
            try {
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                name = "";
            }
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // Views with neither a name nor text print nothing, but their children are still visited
        // one indent deeper.
        if (!name.isEmpty() || (text != null && text.length() > 0)) {
            System.out.println(indent + view.getClass().getSimpleName()
                    + (name.isEmpty() ? "" : " #" + name) + (text == null || text.length() == 0 ? "" : " \"" + text + "\""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
