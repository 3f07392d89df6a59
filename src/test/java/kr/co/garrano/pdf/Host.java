package kr.co.garrano.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: start MainActivity as the launcher does, answer its pickers, wait, touch its
 * views and dialogs, draw with a stylus, read what it shows and saves, take a picture.
 */
final class Host {
    private Host() {}

    static MainActivity start() {
        // Returns the activity only after setup and settle, so it is resumed and its launch work
        // has finished.
        return launch(launcher()).get();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Starts a MainActivity with the intent, as the system would, and waits for it. */
    static ActivityController<MainActivity> launch(Intent intent) {
        // setup() takes the activity through create, start and resume and makes its window
        // visible, so views are laid out before settle waits for loading.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    /** Starts the app and opens the PDF through its document picker. */
    static MainActivity open(File pdf) {
        // start comes first because the picker answer is delivered to a running activity.
        MainActivity activity = start();
        pick(activity, pdf);
        return activity;
    }

    /** Answers the document picker (request 101) with the file, as the system would. */
    static void pick(MainActivity activity, File pdf) {
        Intent answer = new Intent().setData(Uri.fromFile(pdf.getAbsoluteFile()));
        // The result goes straight into onActivityResult with no picker intent needed first. The
        // code 101 must equal MainActivity's request code for opening a PDF.
        shadowOf(activity).callOnActivityResult(101, Activity.RESULT_OK, answer);
        settle(activity);
    }

    /** The next activity started for a result with the request code (others are skipped), answered with the file. */
    static IntentForResult answer(MainActivity activity, int request, File file) {
        // This loop consumes the queue of activities started for a result. Entries with other
        // request codes are dropped here and cannot be answered later.
        for (IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (started.requestCode == request) {
                answer(activity, started, file);
                return started;
            }
        }
        throw new AssertionError("no picker for request " + request);
    }

    /** Answers the picker with the file's file:// Uri, as the system would, and waits for the work. */
    static void answer(MainActivity activity, IntentForResult picker, File file) {
        // receiveResult matches the result to the recorded intent, so the request code comes from
        // that record rather than being passed in.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file.getAbsoluteFile())));
        settle(activity);
    }

    // ---------------------------------------------------------------- waiting

    /** Runs the main looper until the activity is no longer busy and its background work has ended. */
    static void settle(MainActivity activity) {
        // A one-minute limit applies to the whole wait and is checked on every pass.
        long deadline = System.currentTimeMillis() + 60_000;
        // quiet counts idle passes in a row, and any busy pass resets it to 0. So settle returns
        // only after three quiet passes, at least 75 ms of sleep, which also catches work that a
        // finishing task posts anew.
        for (int quiet = 0; quiet < 3; ) {
            idle();
            // Each term is a separate source of pending work: the busy flag, queued document
            // tasks, the page render pool, raw app threads, and messages still waiting on the main
            // looper after idle().
            boolean busy = ReflectionHelpers.<Boolean>getField(activity, "busy")
                    || !ReflectionHelpers.<Collection<?>>getField(activity, "documentTasks").isEmpty()
                    || working(ReflectionHelpers.getField(activity, "pageRenderWorker"))
                    || appThreadRunning()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("background work did not settle");
            // Sleeping gives background threads time to run and post their results before the next
            // idle().
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static boolean working(ThreadPoolExecutor pool) {
        // A pool counts as working while any task runs or any task waits in its queue.
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** The app names its worker threads "beomnote-…", "beom-…" and "PDF …"; idle pool threads wait. */
    private static boolean appThreadRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String name = t.getName();
            // Only RUNNABLE threads count. A pooled thread waiting for work is in a waiting state,
            // so an idle pool never keeps settle looping.
            if ((name.startsWith("beom") || name.startsWith("PDF ")) && t.getState() == Thread.State.RUNNABLE) return true;
        }
        return false;
    }

    static void idle() {
        // Runs only the messages already due; delayed posts wait for idleFor to move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on (delayed posts: previews, detail tiles), then settles. */
    static void idleFor(MainActivity activity, long millis) {
        // Advances the looper clock by millis, running every post delayed up to that time, and
        // then does a full settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle(activity);
    }

    // ---------------------------------------------------------------- views

    /** Taps the first shown view whose text or content description is the label. */
    static void tap(Activity activity, String label) {
        tapIn(activity.getWindow().getDecorView(), label);
    }

    static void tapIn(Dialog dialog, String label) {
        tapIn(dialog.getWindow().getDecorView(), label);
    }

    /** Taps the first shown view under root whose text or content description is the label. */
    static void tapIn(View root, String label) {
        View view = find(root, label);
        if (view == null) throw new AssertionError("no view " + label);
        // The click goes to the nearest clickable ancestor, because the matched view may be a
        // label inside a clickable container.
        clickable(view).performClick();
        // Only idle() runs here, not settle; callers whose tap starts background work settle
        // afterwards.
        idle();
    }

    /** The view, or the nearest parent that takes clicks. */
    static View clickable(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        // The loop walks up through parents until it reaches a view that takes clicks.
        return view;
    }

    /** The first shown view under root whose text or content description is the label; null when none. */
    static View find(View root, String label) {
        // Matches either the content description exactly or a TextView's exact text; contentEquals
        // compares with the CharSequence directly.
        return find(root, view -> label.equals(description(view))
                || view instanceof TextView && label.contentEquals(((TextView) view).getText()));
    }

    /** The first shown TextView under root whose text contains the part; null when none. */
    static TextView findContaining(View root, String part) {
        return (TextView) find(root, view -> view instanceof TextView && ((TextView) view).getText().toString().contains(part));
    }

    /** The first shown view under root whose content description starts with the prefix. */
    static View described(View root, String prefix) {
        View view = find(root, candidate -> description(candidate).startsWith(prefix));
        if (view == null) throw new AssertionError("no view described " + prefix);
        return view;
    }

    private static String description(View view) {
        return view.getContentDescription() == null ? "" : view.getContentDescription().toString();
    }

    /** The first shown view under root, depth first, that matches; null when none. */
    static View find(View view, Predicate<View> match) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree
        // returns null without its children being searched.
        if (!view.isShown()) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T first(View root, Class<T> type) {
        // isInstance serves as the predicate, giving the first shown view of the type in
        // depth-first order. A null result passes through type.cast unchanged.
        return type.cast(find(root, type::isInstance));
    }

    /** Every shown view of the type under root, depth first. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A hidden view ends its branch, so views under it are never added, as in find.
        if (!view.isShown()) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    // ---------------------------------------------------------------- dialogs

    /** Picks the item of the latest AlertDialog's list whose text is the label. */
    static void choose(String item) {
        // Takes the most recent AlertDialog, so the menu must be the dialog opened last.
        choose(ShadowAlertDialog.getLatestAlertDialog(), item);
    }

    /** Picks the item of the dialog's list whose text is the label. */
    static void choose(AlertDialog dialog, String item) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is compared by its String.valueOf text, so items of any type match
            // by what they show.
            if (item.equals(String.valueOf(adapter.getItem(i)))) {
                // clickOnItem calls the dialog's item listener as a tap on that row would.
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item + " in " + shadowOf(dialog).getTitle());
    }

    /** Presses the dialog's shown button (AlertDialog.BUTTON_POSITIVE, _NEUTRAL or _NEGATIVE). */
    static void press(AlertDialog dialog, int which) {
        // Fails when the button is not shown, so a test cannot press a button the user could not
        // see.
        assertTrue(dialog.getButton(which).isShown());
        dialog.getButton(which).performClick();
        idle();
    }

    /** Presses the dialog's button whose text is the label. */
    static void press(AlertDialog dialog, String label) {
        // Tries positive, neutral and negative in that order, and the first button with the label
        // is pressed.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && label.contentEquals(button.getText())) {
                press(dialog, which);
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The dialog's (first shown) text field. */
    static EditText editText(Dialog dialog) {
        EditText found = first(dialog.getWindow().getDecorView(), EditText.class);
        // Fails the test when the dialog has no shown EditText.
        assertNotNull("no text field", found);
        return found;
    }

    /** The rail's document menu ("자료·공유 ▾") and one of its items; waits for the work. */
    static void documentMenu(MainActivity activity, String item) {
        tap(activity, "자료·공유 ▾");
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the latest dialog is the menu just opened, not an earlier one
        // left showing.
        assertEquals("자료 열기 · 보내기", String.valueOf(shadowOf(menu).getTitle()));
        choose(menu, item);
        settle(activity);
    }

    /** Taps the footer's page chip ("쪽 탐색 N / M ▾") and waits for the navigator and its previews. */
    static Dialog openNavigator(MainActivity activity) {
        // The chip's description names the current page, so it is taken by field.
        ReflectionHelpers.<View>getField(activity, "status").performClick();
        // 300 ms of looper time lets the navigator's delayed posts run before its field is read.
        idleFor(activity, 300);
        NavigatorDialog navigator = ReflectionHelpers.getField(activity, "pageNavigator");
        assertNotNull("the navigator did not open", navigator);
        Dialog dialog = ReflectionHelpers.getField(navigator, "dialog");
        assertTrue(dialog.isShowing());
        // Confirms that no other dialog has opened on top of the navigator.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        // Waits up to 40 more 300 ms steps, 12 s of looper time, for every preview to get a
        // drawable. The dialog is returned either way, so callers check the previews themselves.
        for (int i = 0; i < 40 && !previewsReady(dialog.getWindow().getDecorView()); i++) idleFor(activity, 300);
        return dialog;
    }

    private static boolean previewsReady(View root) {
        List<ImageView> previews = previews(root);
        // An empty list counts as not ready, so the wait also covers a list that has not been
        // filled yet.
        if (previews.isEmpty()) return false;
        for (ImageView preview : previews) if (preview.getDrawable() == null) return false;
        return true;
    }

    /** The page previews in the navigator's list. */
    static List<ImageView> previews(View root) {
        ListView list = first(root, ListView.class);
        assertNotNull(list);
        return all(list, ImageView.class);
    }

    // ---------------------------------------------------------------- the activity's state

    static InkView inkView(MainActivity activity) {
        // InkView is private state of MainActivity and is reached by field name.
        return ReflectionHelpers.getField(activity, "inkView");
    }

    static String docId(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "docId");
    }

    static int pageIndex(MainActivity activity) {
        return ReflectionHelpers.<Integer>getField(activity, "pageIndex");
    }

    /** The library's records, most recent first. */
    static List<DocumentLibrary.Entry> library(Activity activity) throws IOException {
        // Passes the documents directory under the app's files directory and the activity's
        // private preferences to DocumentLibrary.list.
        return DocumentLibrary.list(new File(activity.getFilesDir(), "documents"), activity.getPreferences(Context.MODE_PRIVATE));
    }

    /** files/documents/<id>.pages of the open document: its page ink, bookmarks, settings. */
    static File pagesDir(MainActivity activity) {
        // The path is built from docId alone, so it is correct even before any page has been
        // saved.
        return new File(activity.getFilesDir(), "documents/" + docId(activity) + ".pages");
    }

    /** The saved page-N.json of a document (its "ink", "page", "sequence"), or null when there is none. */
    static JSONObject savedPage(Activity activity, String id, int page) throws Exception {
        File file = new File(activity.getFilesDir(), "documents/" + id + ".pages/page-" + page + ".json");
        // Returns null when the page was never saved; ink() below treats that as an empty ink
        // array.
        return file.isFile() ? json(file) : null;
    }

    static JSONObject json(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    static String sha256(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
        // %064x pads the unsigned BigInteger to 64 hex digits, so a digest with leading zero bytes
        // keeps its full width.
        return String.format("%064x", new BigInteger(1, digest));
    }

    // ---------------------------------------------------------------- stylus and finger

    /** The page's left, top, width and height on the InkView. */
    static float[] pageRect(InkView view) {
        // The four values come from InkView's private methods and are in view pixels.
        return new float[] {ReflectionHelpers.<Float>callInstanceMethod(view, "left"),
                ReflectionHelpers.<Float>callInstanceMethod(view, "top"),
                ReflectionHelpers.<Float>callInstanceMethod(view, "pageW"),
                ReflectionHelpers.<Float>callInstanceMethod(view, "pageH")};
    }

    /** Page fractions to InkView coordinates of the page shown. */
    static float[] onPage(InkView view, float x, float y) {
        float[] page = pageRect(view);
        // For example, with the page at left 100 and width 800, x 0.25 lands at 100 + 0.25 × 800 =
        // 300.
        return new float[] {page[0] + x * page[2], page[1] + y * page[3]};
    }

    /** A one-pointer event of the tool (a stylus, its eraser end, or a finger on the touchscreen). */
    static MotionEvent event(long down, long time, int action, int tool, float x, float y) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = tool;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = 1f;
        coords.size = 1f;
        // The input source must match the tool: finger events come from the touchscreen, and every
        // other tool is marked as a stylus.
        int source = tool == MotionEvent.TOOL_TYPE_FINGER ? InputDevice.SOURCE_TOUCHSCREEN : InputDevice.SOURCE_STYLUS;
        // The event has one pointer, no meta or button state, precision 1 on both axes, device 0
        // and no edge flags.
        return MotionEvent.obtain(down, time, action, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 0, 0, source, 0);
    }

    /**
     * One contact on the InkView through page fractions x0, y0, x1, y1, …: DOWN at the first, MOVE
     * through the middle ones, UP at the last; then waits for the save.
     */
    static void draw(MainActivity activity, int tool, float... fractions) {
        InkView view = inkView(activity);
        float[] page = pageRect(view);
        // A page with no laid-out size would map every fraction to the same spot.
        assertTrue(page[2] > 0 && page[3] > 0);
        long down = SystemClock.uptimeMillis();
        // An odd trailing number is ignored. Two fractions give DOWN then UP with no MOVE, which
        // the tests use as a tap.
        int count = fractions.length / 2;
        for (int i = 0; i < count; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == count - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 16 ms apart and all share the DOWN time, as one continuous contact.
            MotionEvent event = event(down, down + 16L * i, action, tool,
                    page[0] + fractions[2 * i] * page[2], page[1] + fractions[2 * i + 1] * page[3]);
            view.dispatchTouchEvent(event);
            // obtain takes the event from a pool, so it is returned once dispatch is done.
            event.recycle();
        }
        settle(activity);
    }

    /** A straight stylus stroke from page fraction (x0, y0) to (x1, y1) in twelve moves. */
    static void stroke(MainActivity activity, float x0, float y0, float x1, float y1) {
        int steps = 12;
        float[] points = new float[2 * (steps + 1)];
        for (int i = 0; i <= steps; i++) {
            // Thirteen evenly spaced points from start to end inclusive become DOWN, eleven MOVEs
            // and UP.
            points[2 * i] = x0 + (x1 - x0) * i / steps;
            points[2 * i + 1] = y0 + (y1 - y0) * i / steps;
        }
        draw(activity, MotionEvent.TOOL_TYPE_STYLUS, points);
    }

    // ---------------------------------------------------------------- pictures

    /** The page bitmap the reader shows (InkView's background). */
    static Bitmap page(MainActivity activity) {
        return ReflectionHelpers.getField(inkView(activity), "bitmap");
    }

    /** The window as drawn: the decor view into a bitmap of its laid-out size. */
    static Bitmap window(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because its width and height size the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void save(Bitmap bitmap, File png) throws IOException {
        // Missing parent directories are created first, so the PNG can go into a new folder.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
