/*
 * Runs the app's launcher activity under Robolectric, the way a launcher would start it. It finds
 * the activity by resolving the package's MAIN/LAUNCHER intent, then brings it to resumed and runs
 * pending main-looper work. It prints every visible non-empty text, then lays the window out at a
 * fixed 1080 by 1920 and draws it into a PNG. Native graphics mode is what makes the drawing
 * produce real pixels.
 */
package com.ixtetro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (README: mvn -B test -Dtest=StartApp): launches the manifest's
 * launcher activity as the launcher does, prints the texts on screen and saves target/screenshot.png.
 * Not a test (surefire's default run leaves it out by its name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Limited to the app's own package, so only its launcher entries match.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The first match is used; with no launcher activity, get(0) throws.
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, PackageManager.MATCH_ALL).get(0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() carries the activity through create, start and resume, with the intent aimed at
        // the resolved class.
        Activity activity = Robolectric.buildActivity(cls, launcher.setClassName(context, cls.getName())).setup().get();
        // Runs work posted to the main looper during startup, so texts set that way appear in the
        // output.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + cls.getName() + "; texts on screen:");
        printTexts(root);
        // Exact specs force the window to 1080 by 1920 pixels, matching the bitmap it is drawn
        // into.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist, or opening the stream fails.
        File out = new File("target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped along with its whole subtree; texts print
        // depth-first, in child order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
