/*
 * Runs one launch with native graphics on a 360x640 dp xxhdpi screen, so the saved PNG is really
 * drawn at a phone's size. It also reports which web app version was unpacked and which files sit
 * under html. print lists only visible texts and uses an empty EditText's hint in brackets.
 */
package com.obvovik.comcap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obvovik.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the backend stand-in, then the launcher activity as a phone would run it, through the
 * splash to the screen that follows; prints that screen's texts and writes its screenshot.
 * Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        launch();
        System.out.println("splash shown");
        Activity screen = next(com.obvovik.comcap.View.LoginActivity.class);
        // The app's files directory, relative to the working directory the tests run in.
        File files = new File("data/data/com.obvovik.comcap/files");
        System.out.println("web app " + FileUtils.readFileText(new File(files, "ver.txt").getPath()).trim()
                + " unpacked into " + new File(files, "html").getAbsolutePath() + ": " + String.join(", ", new File(files, "html").list()));
        idle(500);
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView());
        File shot = new File("screenshot-" + screen.getClass().getSimpleName() + ".png");
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size and is written as PNG, where the quality
        // of 100 has no effect because PNG is lossless.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over hint. A plain TextView with no text, or an EditText with neither text
            // nor hint, prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : view instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
