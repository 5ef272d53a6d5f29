/*
 * Starts the app as a launcher would, prints the texts a user can see, accepts the first-run page
 * if it shows, and saves the drawn window as a PNG. Texts come from a depth-first walk of the
 * decor view (visibleTexts into collectTexts), once before the ACCEPT click and, only if ACCEPT
 * was found, once after it.
 */
package org.bravidor.moneyiq;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start, as the launcher does it: Robolectric creates the manifest's application
 * (ApplicationIQ), the manifest's providers are installed, the activity of the MAIN/LAUNCHER intent starts
 * and the main thread runs; on a first run the user accepts the welcome page. It prints the screen's
 * visible texts and writes target/start-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        AppHost.installProviders();
        Activity activity = AppHost.launch(null).get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":\n" + visibleTexts(root));
        View accept = AppHost.findByText(root, "ACCEPT");
        if (accept != null) {
            accept.performClick();
            AppHost.idle();
            System.out.println("After ACCEPT:\n" + visibleTexts(root));
        }

        // createBitmap throws on a width or height of 0, so a root that is not laid out (0 by 0)
        // still gives a 1 by 1 bitmap instead of failing.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // The drawing gives real pixels only because the class runs in Robolectric's NATIVE
        // graphics mode.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist,
        // or FileOutputStream throws FileNotFoundException.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static String visibleTexts(View view) {
        StringBuilder texts = new StringBuilder();
        collectTexts(view, texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a hidden subtree is
        // skipped whole, children included.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, and so are views with no area on screen, such as ones clipped
        // or scrolled out of view.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
