/*
 * Starts the launcher activity the way a home screen would, by resolving the manifest's launch
 * intent, then renders its window at a fixed 480x800 size and saves the result as a PNG in
 * target/. The single test method makes no assertions; its output is the image file and a printed
 * line naming the activity and the file's absolute path.
 */
package se.caltazo.mahcoursecal.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command (mvn test -Dtest=LaunchApp), not part of the test run: starts the
 * manifest's launcher activity as the host does and writes its screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager returns the intent of the activity that the manifest marks as
        // launcher, so this follows the manifest rather than naming a class.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, and visible() attaches the window, so the decor
        // view has content to draw.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().visible().get();

        View screen = activity.getWindow().getDecorView();
        // No screen lays this window out, so measure and layout are done here with EXACTLY specs;
        // without them the view keeps a zero size and the bitmap stays blank.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        // The bitmap matches the layout size, and the class's native graphics mode makes draw()
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launched " + launcher.getSimpleName() + ", screen written to " + png.getAbsolutePath());
    }
}
