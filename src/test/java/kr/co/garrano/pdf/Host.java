package kr.co.garrano.pdf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The host's part: start MainActivity as the launcher does, answer its picker, wait, take a picture. */
final class Host {
    private Host() {}

    static MainActivity start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        settle(activity);
        return activity;
    }

    /** Answers the document picker (request 101) with the file, as the system would. */
    static void pick(MainActivity activity, File pdf) {
        Intent answer = new Intent().setData(Uri.fromFile(pdf.getAbsoluteFile()));
        shadowOf(activity).callOnActivityResult(101, Activity.RESULT_OK, answer);
        settle(activity);
    }

    /** Runs the main looper until the activity is no longer busy and its background work has ended. */
    static void settle(MainActivity activity) {
        long deadline = System.currentTimeMillis() + 60_000;
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = ReflectionHelpers.<Boolean>getField(activity, "busy")
                    || !ReflectionHelpers.<Collection<?>>getField(activity, "documentTasks").isEmpty()
                    || working(ReflectionHelpers.getField(activity, "pageRenderWorker"))
                    || appThreadRunning()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("background work did not settle");
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static boolean working(ThreadPoolExecutor pool) {
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** The app names its worker threads "beomnote-…", "beom-…" and "PDF …"; idle pool threads wait. */
    private static boolean appThreadRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String name = t.getName();
            if ((name.startsWith("beom") || name.startsWith("PDF ")) && t.getState() == Thread.State.RUNNABLE) return true;
        }
        return false;
    }

    /** Taps the first shown view whose text or content description is the label. */
    static void tap(Activity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        if (view == null) throw new AssertionError("no view " + label);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String label) {
        if (!view.isShown()) return null;
        if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                || view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The page bitmap the reader shows (InkView's background). */
    static Bitmap page(MainActivity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "inkView"), "bitmap");
    }

    /** The window as drawn: the decor view into a bitmap of its laid-out size. */
    static Bitmap window(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void save(Bitmap bitmap, File png) throws IOException {
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
