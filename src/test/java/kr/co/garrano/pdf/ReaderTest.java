package kr.co.garrano.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/**
 * The qualifiers fix a 1280×800 dp landscape screen at mdpi, where one dp is one pixel, so view
 * sizes, page fractions and sampled pixels come out the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ReaderTest {
    /**
     * A fresh directory for every test, so fixture names such as "one.pdf" can repeat across tests
     * without clashing.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    // ---------------------------------------------------------------- J1 start

    /** J1: a first start shows the empty-state card with its three ways in, and nothing open. */
    @Test
    public void firstStartShowsEmptyStateCard() throws Exception {
        // Host.start yields an activity with no document picked yet.
        MainActivity activity = Host.start();
        // emptyState is a private field, read by reflection like every other view these tests
        // inspect.
        View card = ReflectionHelpers.getField(activity, "emptyState");
        assertTrue(card.isShown());
        // Labels are compared as written, including the two spaces before the arrow in the third
        // one.
        for (String label : new String[] {"기기에서 PDF 열기", "새 노트 만들기", "최근 공부한 자료  →"}) {
            View shown = Host.find(card, label);
            assertNotNull("the card has no " + label, shown);
            assertTrue(label, shown.isShown() && shown.isClickable());
        }
        // A null document id is how these tests recognise that nothing is open.
        assertNull(Host.docId(activity));
        // With no document, the status chip shows dashes for both the page number and the page
        // count.
        assertEquals("— / — ▾", this.<TextView>field(activity, "status").getText().toString());
    }

    /** J1: "최근 공부한 자료 →" says the library is empty on a first start. */
    @Test
    public void emptyStateRecentSaysLibraryIsEmpty() throws Exception {
        MainActivity activity = Host.start();
        // Only the leading words of the label are passed; the arrow is left off.
        Host.tap(activity, "최근 공부한 자료");
        Host.settle(activity);
        // Robolectric's ShadowAlertDialog keeps the most recently shown AlertDialog, which is how
        // every dialog in these tests is reached.
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("아직 보관된 자료가 없어요", shadowOf(none).getTitle().toString());
        assertTrue(none.isShowing());
    }

    /**
     * J1: with no last document (its "last" pref gone, as after trashing it) a later start shows the
     * card again, and "최근 공부한 자료 →" lists the stored PDF, which opens from there.
     */
    @Test
    public void emptyStateRecentListsStoredPdf() throws Exception {
        // The first activity starts from the launcher intent and picks one file, so the library
        // holds exactly one entry.
        ActivityController<MainActivity> first = Host.launch(Host.launcher());
        Host.pick(first.get(), TestPdfs.make(temp.newFile("one.pdf"), 1));
        String id = Host.docId(first.get());
        // The pref is removed only after close, so anything the closing activity writes has
        // already been written before the key is dropped.
        close(first);
        // Activity.getPreferences stores under the activity's local class name, so this is the
        // same file the activity reads "last" from.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().remove("last").commit();

        // With "last" gone, this second start has nothing to reopen, even though the PDF is still
        // stored.
        MainActivity activity = Host.launch(Host.launcher()).get();
        assertNull(Host.docId(activity));
        assertTrue(this.<View>field(activity, "emptyState").isShown());
        Host.tap(activity, "최근 공부한 자료");
        Host.settle(activity);
        AlertDialog library = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("자료 보관함", shadowOf(library).getTitle().toString());
        assertTrue(library.isShowing());
        // The row is found by the name stored in the library entry, using a containing match,
        // because the row text may hold more than the name.
        TextView name = Host.findContaining(library.getWindow().getDecorView(), entry(activity, id).name);
        assertNotNull(name);
        // The click is sent to the clickable view that holds the name, not to the text view.
        Host.clickable(name).performClick();
        Host.settle(activity);
        assertEquals(id, Host.docId(activity));
        assertFalse(this.<View>field(activity, "emptyState").isShown());
    }

    /** J1: on a later start the last document (the "last" pref) reopens, without the empty state. */
    @Test
    public void laterStartReopensLastDocument() throws Exception {
        ActivityController<MainActivity> first = Host.launch(Host.launcher());
        Host.pick(first.get(), TestPdfs.make(temp.newFile("two.pdf"), 2));
        String id = Host.docId(first.get());
        // The id saved under "last" is what the later start reads to reopen the document.
        assertEquals(id, first.get().getPreferences(Context.MODE_PRIVATE).getString("last", ""));
        close(first);

        ActivityController<MainActivity> later = Host.launch(Host.launcher());
        MainActivity activity = later.get();
        assertEquals(id, Host.docId(activity));
        assertFalse(this.<View>field(activity, "emptyState").isShown());
        // The title shows the name recorded in the library entry.
        assertEquals(entry(activity, id).name, this.<TextView>field(activity, "title").getText().toString());
        Bitmap page = Host.page(activity);
        // Page 1 of a TestPdfs file has a blue lower half, so a pixel at three quarters of the
        // height proves the reopened page was actually rendered.
        assertEquals(TestPdfs.BLUE, page.getPixel(page.getWidth() / 2, page.getHeight() * 3 / 4));
    }

    // ---------------------------------------------------------------- J2 open a PDF

    /** J2: the picker's file is stored under its SHA-256, recorded in the library, and page 1 shown. */
    @Test
    public void opensPickedPdf() throws Exception {
        // A one-page fixture.
        File pdf = TestPdfs.make(temp.newFile("one.pdf"), 1);
        MainActivity activity = Host.start();
        Host.tap(activity, "기기에서 PDF 열기");
        // Delivers the file as the result of the picker the tap started.
        Host.answer(activity, 101, pdf);

        // The id is the SHA-256 of the file's bytes, so the same content always gets the same id
        // and the same stored file name.
        String id = Host.sha256(pdf);
        // The stored copy sits at files/documents/<id>.pdf.
        assertTrue(new File(activity.getFilesDir(), "documents/" + id + ".pdf").isFile());
        boolean recorded = false;
        // The result is ORed across all entries, so the match can be anywhere in the list.
        for (DocumentLibrary.Entry entry : Host.library(activity)) recorded |= entry.id.equals(id);
        assertTrue(recorded);
        Bitmap page = Host.page(activity);
        assertEquals(TestPdfs.BLUE, page.getPixel(page.getWidth() / 2, page.getHeight() * 3 / 4));
        // Near the right edge, in the top tenth, page 1 is opaque white (ARGB 0xffffffff), so the
        // page is not simply blue all over.
        assertEquals(0xffffffff, page.getPixel(page.getWidth() - 5, page.getHeight() / 10));
    }

    /** J2: a file that is no PDF gives the "PDF를 열지 못했어요" dialog. */
    @Test
    public void refusesFileThatIsNoPdf() throws Exception {
        File junk = temp.newFile("junk.pdf");
        // The name ends in .pdf but the bytes are plain text, so only a content check can reject
        // this file.
        Files.write(junk.toPath(), "no pdf here".getBytes());
        MainActivity activity = Host.open(junk);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PDF를 열지 못했어요", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
    }

    /**
     * J2: another app's ACTION_VIEW of a content Uri starts the app on that PDF: the provider's
     * bytes are stored under their SHA-256 with the provider's display name, and page 1 is shown.
     */
    @Test
    public void opensPdfViewedFromAnotherApp() throws Exception {
        File pdf = TestPdfs.make(temp.newFile("shared.pdf"), 2);
        Uri uri = servePdf(pdf, "수학 교재.pdf");
        // The read grant flag matches what a viewing app would attach to the intent.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The activity is launched with the view intent itself, not the launcher intent.
        MainActivity activity = Host.launch(view).get();

        String id = Host.sha256(pdf);
        assertEquals(id, Host.docId(activity));
        assertTrue(new File(activity.getFilesDir(), "documents/" + id + ".pdf").isFile());
        DocumentLibrary.Entry entry = entry(activity, id);
        // The stored name comes from the provider's DISPLAY_NAME column, not from the file name
        // "shared.pdf".
        assertEquals("수학 교재.pdf", entry.name);
        // originalUri keeps the content Uri exactly as its string form.
        assertEquals(uri.toString(), entry.originalUri);
        assertEquals("수학 교재.pdf", this.<TextView>field(activity, "title").getText().toString());
        assertFalse(this.<View>field(activity, "emptyState").isShown());
        Bitmap page = Host.page(activity);
        assertEquals(TestPdfs.BLUE, page.getPixel(page.getWidth() / 2, page.getHeight() * 3 / 4));
    }

    /** J2: a PDF viewed while another is open (onNewIntent) saves the open one's ink, then opens. */
    @Test
    public void viewIntentWhileReadingSwitchesDocument() throws Exception {
        ActivityController<MainActivity> controller = Host.launch(Host.launcher());
        MainActivity activity = controller.get();
        Host.pick(activity, TestPdfs.make(temp.newFile("first.pdf"), 1));
        String first = Host.docId(activity);
        // Ink is put on page 1 of the first document so the switch has unsaved ink to deal with.
        Host.stroke(activity, 0.2f, 0.2f, 0.8f, 0.3f);
        File second = TestPdfs.make(temp.newFile("second.pdf"), 3);
        Uri uri = servePdf(second, "second.pdf");
        // newIntent delivers onNewIntent to the same running instance, so `activity` is still the
        // one to inspect.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"));
        Host.settle(activity);

        assertEquals(Host.sha256(second), Host.docId(activity));
        // The status now counts the three pages of the second document.
        assertEquals("쪽 탐색  1 / 3 ▾", this.<TextView>field(activity, "status").getText().toString());
        // The first document's page-0 file holds the stroke, so that save must finish before the
        // second document replaces it.
        assertEquals(1, pageInk(activity, first, 0).length());
    }

    /** J2: an ACTION_VIEW of something that is no PDF (another type) is ignored: the empty state stays. */
    @Test
    public void viewIntentOfOtherTypeIsIgnored() throws Exception {
        // The provider serves a real PDF here; only the declared MIME type is wrong.
        Uri uri = servePdf(TestPdfs.make(temp.newFile("x.pdf"), 1), "x.pdf");
        // The MIME type image/png is what makes the activity ignore the intent.
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png")).get();
        assertNull(Host.docId(activity));
        assertTrue(this.<View>field(activity, "emptyState").isShown());
    }

    // ---------------------------------------------------------------- J3 read pages

    /** J3: the footer › goes to page 2 and shows its bitmap. */
    @Test
    public void nextPageShowsPageTwo() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("two.pdf"), 2));
        // The copy keeps page 1's pixels for the comparison even if the shown bitmap is redrawn
        // for page 2.
        Bitmap first = Host.page(activity).copy(Bitmap.Config.ARGB_8888, false);
        Host.tap(activity, "다음 페이지");
        Host.settle(activity);
        // pageIndex is zero-based, so 1 means page 2.
        assertEquals(1, Host.pageIndex(activity));
        Bitmap second = Host.page(activity);
        assertFalse(first.sameAs(second));
        // Page 2's upper quarter is red, unlike page 1.
        assertEquals(TestPdfs.RED, second.getPixel(second.getWidth() / 2, second.getHeight() / 4));
    }

    /** J3: ‹ comes back to page 1, and stops there. */
    @Test
    public void previousPageComesBack() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("two.pdf"), 2));
        // On page 1 the previous button is disabled from the start.
        assertFalse(this.<View>field(activity, "previousButton").isEnabled());
        Host.tap(activity, "다음 페이지");
        Host.settle(activity);
        // On the last of two pages, next is disabled, so the stop works in both directions.
        assertFalse(this.<View>field(activity, "nextButton").isEnabled());
        Host.tap(activity, "이전 페이지");
        Host.settle(activity);
        assertEquals(0, Host.pageIndex(activity));
        assertEquals("쪽 탐색  1 / 2 ▾", this.<TextView>field(activity, "status").getText().toString());
        Bitmap page = Host.page(activity);
        assertEquals(TestPdfs.BLUE, page.getPixel(page.getWidth() / 2, page.getHeight() * 3 / 4));
    }

    /** J3: + zooms in and − zooms out; the "보기" chip names the scale. */
    @Test
    public void zoomButtonsChangeScale() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("one.pdf"), 1));
        InkView ink = Host.inkView(activity);
        // Element 1 of the viewport is the scale that the zoom buttons change; element 0 is a mode
        // value, which these tests see as 1 after fit width, 0 after whole page and 2 after a zoom
        // button.
        float start = ink.getReadingViewport()[1];
        // A fresh document opens in fit width.
        assertTrue(fitLabel(activity), fitLabel(activity).startsWith("폭 맞춤"));

        Host.tap(activity, "확대");
        float in = ink.getReadingViewport()[1];
        // One zoom-in multiplies the scale by 1.25.
        assertEquals(start * 1.25f, in, 0.01f);
        assertEquals(2f, ink.getReadingViewport()[0], 0f);
        // The chip shows the scale as a rounded percentage; for example 1.25 becomes "125% ▾".
        assertEquals(Math.round(in * 100) + "% ▾", fitLabel(activity));

        // Each zoom-out multiplies by 0.8, so 1.25 × 0.8 × 0.8 = 0.8 times the start, which is
        // below it.
        Host.tap(activity, "축소");
        Host.tap(activity, "축소");
        float out = ink.getReadingViewport()[1];
        assertEquals(start * 1.25f * 0.8f * 0.8f, out, 0.01f);
        assertTrue(out < start);
    }

    /** J3: "보기 ▾" → fit width and whole page. */
    @Test
    public void viewMenuFitsWidthAndWholePage() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("one.pdf"), 1));
        InkView ink = Host.inkView(activity);
        // The chip's label and the viewport mode both change with the choice.
        chooseView(activity, "페이지 전체 보기");
        float[] whole = ink.getReadingViewport();
        assertEquals(0f, whole[0], 0f);
        assertTrue(fitLabel(activity), fitLabel(activity).startsWith("전체 보기 · "));
        // The whole page fits in the view.
        assertTrue(whole[1] * ink.getWidth() * 4 / 3 <= ink.getHeight() + 2);

        // Fit width gives scale 1 and "100%", so scale 1 means the page width equals the view
        // width.
        chooseView(activity, "폭에 맞추기");
        float[] wide = ink.getReadingViewport();
        assertEquals(1f, wide[0], 0f);
        assertEquals(1f, wide[1], 0.001f);
        assertEquals("폭 맞춤 · 100% ▾", fitLabel(activity));
    }

    /** J3: "보기 ▾" → read-only: the stylus writes nothing, and the choice turns back. */
    @Test
    public void viewMenuReadOnlyKeepsInk() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("one.pdf"), 1));
        chooseView(activity, "읽기 전용으로 보기");
        assertTrue(Host.inkView(activity).isReadOnly());
        // The mode chip also switches to the reading label.
        assertEquals("읽기 중", this.<TextView>field(activity, "modeStateButton").getText().toString());
        Host.stroke(activity, 0.3f, 0.3f, 0.6f, 0.5f);
        // The stroke leaves no ink at all while read-only.
        assertEquals(0, Host.inkView(activity).getInk().length());

        // The same menu offers the item that switches back to writing.
        chooseView(activity, "필기 모드로 바꾸기");
        assertFalse(Host.inkView(activity).isReadOnly());
        Host.stroke(activity, 0.2f, 0.2f, 0.8f, 0.3f);
        assertEquals(1, Host.inkView(activity).getInk().length());
    }

    /** J3: "보기 ▾" → focus hides the tool chrome; zoom lock keeps + and fit from changing the scale. */
    @Test
    public void viewMenuFocusAndZoomLock() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("one.pdf"), 1));
        // Focus hides leftChrome and shows the small focusTools bar in its place.
        chooseView(activity, "도구 접고 넓게 보기");
        assertEquals(View.GONE, this.<View>field(activity, "leftChrome").getVisibility());
        assertEquals(View.VISIBLE, this.<View>field(activity, "focusTools").getVisibility());

        InkView ink = Host.inkView(activity);
        // The lock is taken at the current scale, which is fit width here.
        chooseView(activity, "현재 배율 잠금");
        assertTrue(ink.isZoomLocked());
        assertTrue(fitLabel(activity), fitLabel(activity).startsWith("잠금 · "));
        float[] locked = ink.getReadingViewport();
        // The zoom-in button is also disabled while locked.
        assertFalse(this.<View>field(activity, "zoomInButton").isEnabled());
        // zoomIn is called on InkView directly, going around the disabled button, so the check
        // below shows the lock is held by the view itself.
        ink.zoomIn();
        // A fit choice is also kept from changing the viewport while locked.
        chooseView(activity, "페이지 전체 보기");
        assertArrayEquals(locked, ink.getReadingViewport(), 0.0001f);

        // Unlocking and expanding are separate menu items, each taking its own trip through the
        // menu.
        chooseView(activity, "확대 잠금 해제");
        chooseView(activity, "도구 펼치기");
        assertFalse(ink.isZoomLocked());
        assertEquals(View.VISIBLE, this.<View>field(activity, "leftChrome").getVisibility());
        Host.tap(activity, "확대");
        // Once unlocked, zoom-in changes the scale again.
        assertNotEquals(locked[1], ink.getReadingViewport()[1], 0.01f);
    }

    /** J3: read-only, focus, zoom lock and the page's viewport are kept by ReaderPreferences for a new activity. */
    @Test
    public void viewModesAndViewportSurviveNewActivity() throws Exception {
        ActivityController<MainActivity> first = Host.launch(Host.launcher());
        MainActivity activity = first.get();
        Host.pick(activity, TestPdfs.make(temp.newFile("two.pdf"), 2));
        // Two zoom-ins give 1.25 × 1.25 = 1.5625 times the fit-width scale.
        Host.tap(activity, "확대");
        Host.tap(activity, "확대");
        // The viewport is taken before the lock, and the lock must keep it from then on.
        float[] viewport = Host.inkView(activity).getReadingViewport();
        chooseView(activity, "읽기 전용으로 보기");
        chooseView(activity, "도구 접고 넓게 보기");
        chooseView(activity, "현재 배율 잠금");
        // Closing lets ReaderPreferences write the modes and viewport before the next launch reads
        // them.
        close(first);

        MainActivity later = Host.launch(Host.launcher()).get();
        assertTrue(Host.inkView(later).isReadOnly());
        assertTrue(Host.inkView(later).isZoomLocked());
        assertEquals(View.GONE, this.<View>field(later, "leftChrome").getVisibility());
        // The activity's own readOnlyMode flag is restored too, not only the view's state.
        assertTrue(ReflectionHelpers.<Boolean>getField(later, "readOnlyMode"));
        // The 0.002 tolerance allows for rounding when the viewport is stored and read back.
        assertArrayEquals(viewport, Host.inkView(later).getReadingViewport(), 0.002f);
        assertTrue(fitLabel(later), fitLabel(later).startsWith("잠금 · "));
    }

    /** J3: a zoomed page gets sharper detail tiles from PdfDetailLayer, drawn over the page bitmap. */
    @Test
    public void zoomedPageGetsDetailTiles() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("one.pdf"), 1));
        // A whole-page view keeps the page no larger than its base bitmap, so no tiles are due.
        chooseView(activity, "페이지 전체 보기");
        Host.window(activity);
        // Waiting 200 ms is longer than the 85 ms quiet period, so any tile work would already
        // have run.
        Host.idleFor(activity, 200);
        PdfDetailLayer detail = ReflectionHelpers.getField(activity, "detailLayer");
        assertTrue("no tiles while the page is not enlarged", tiles(detail).isEmpty());

        // Four zoom-ins from whole page multiply the scale by 1.25⁴ ≈ 2.44.
        for (int i = 0; i < 4; i++) Host.tap(activity, "확대");
        Bitmap base = Host.page(activity);
        InkView ink = Host.inkView(activity);
        // Scale times view width is the page's width on screen; it must exceed the base bitmap's
        // width by more than 6% before any tiles are checked.
        assertTrue(ink.getReadingViewport()[1] * ink.getWidth() > base.getWidth() * 1.06f);
        Host.window(activity);
        // Tiles are rendered one at a time, once the frames have stopped changing for 85 ms.
        java.util.Set<DetailTiles.Tile> wanted = ReflectionHelpers.getField(detail, "wanted");
        // Up to 40 rounds of 100 ms of simulated time, stopping once the wanted set is non-empty
        // and every wanted tile is in the cache.
        for (int i = 0; i < 40 && (wanted.isEmpty() || !tiles(detail).keySet().containsAll(wanted)); i++) {
            Host.idleFor(activity, 100);
            Host.window(activity);
        }
        // The cache maps each tile key to its rendered bitmap.
        Map<DetailTiles.Tile, Bitmap> tiles = tiles(detail);
        assertFalse("the zoomed page got no detail tiles", tiles.isEmpty());
        boolean lowerHalf = false;
        for (Map.Entry<DetailTiles.Tile, Bitmap> tile : tiles.entrySet()) {
            DetailTiles.Tile key = tile.getKey();
            // Only page index 0 exists in this document.
            assertEquals(0, key.page);
            // key.width is the width the page was rendered at for the tile, which must be more
            // than 3.5% beyond the base bitmap.
            assertTrue(key.width > base.getWidth() * 1.035);
            Bitmap bitmap = tile.getValue();
            // A tile bitmap covers exactly the key's rectangle, with no margin.
            assertEquals(key.right() - key.left(), bitmap.getWidth());
            assertEquals(key.bottom() - key.top(), bitmap.getHeight());
            // Page 1's lower half is blue and its upper half white: each tile shows its part.
            float middle = (key.top() + key.bottom()) / 2f / key.height;
            // The centre pixel is tested, and middle is that centre as a fraction of the page
            // height.
            int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            // Above 0.55 the tile must be blue and below 0.45 it must not; tiles centred between
            // the two are not checked. For example, top 600, bottom 1000 and height 1200 give a
            // middle of 0.667, so the tile must be blue.
            if (middle > 0.55f) { assertEquals(TestPdfs.BLUE, pixel); lowerHalf = true; }
            if (middle < 0.45f) assertNotEquals(TestPdfs.BLUE, pixel);
        }
        // At least one tile must come from the blue half, so the colour check really ran.
        assertTrue("no tile of the lower half", lowerHalf);
    }

    // ---------------------------------------------------------------- J4 page navigator

    /** J4: the footer "쪽 탐색" opens the navigator with a row and a preview for every page; a tap goes there. */
    @Test
    public void navigatorListsPagesWithPreviewsAndGoes() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("three.pdf"), 3));
        // openNavigator returns the navigator dialog, whose decor view is searched below.
        Dialog navigator = Host.openNavigator(activity);
        View root = navigator.getWindow().getDecorView();
        assertNotNull(Host.find(root, "쪽 탐색"));
        // The all-pages chip carries the page count.
        assertNotNull(Host.find(root, "전체 3"));
        // The current page's row has a suffix marking it as current.
        assertNotNull(Host.find(root, "1쪽  ·  현재 쪽"));
        assertNotNull(Host.find(root, "2쪽"));
        assertNotNull(Host.find(root, "3쪽"));
        // There is one preview per page, even for pages never shown.
        List<ImageView> previews = Host.previews(root);
        assertEquals(3, previews.size());
        for (ImageView preview : previews) {
            assertTrue(preview.getDrawable() instanceof BitmapDrawable);
            Bitmap thumb = ((BitmapDrawable) preview.getDrawable()).getBitmap();
            // Thumbnails are 160 pixels high whatever the page's width.
            assertEquals(160, thumb.getHeight());
        }
        Bitmap firstThumb = ((BitmapDrawable) previews.get(0).getDrawable()).getBitmap();
        // The first thumbnail shows page 1's blue lower half, so it was rendered from the right
        // page.
        assertEquals(TestPdfs.BLUE, firstThumb.getPixel(firstThumb.getWidth() / 2, firstThumb.getHeight() * 3 / 4));

        // tapIn taps within the dialog's view tree, not within the activity's.
        Host.tapIn(root, "3쪽");
        Host.settle(activity);
        // Choosing a row closes the navigator as well as moving to the page.
        assertFalse(navigator.isShowing());
        assertEquals(2, Host.pageIndex(activity));
        assertEquals("쪽 탐색  3 / 3 ▾", this.<TextView>field(activity, "status").getText().toString());
    }

    /** J4: the "필기한 쪽" filter lists only pages with ink. */
    @Test
    public void navigatorFiltersAnnotatedPages() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("three.pdf"), 3));
        Host.tap(activity, "다음 페이지");
        Host.settle(activity);
        // The stroke lands on page index 1, the page now shown.
        Host.stroke(activity, 0.2f, 0.2f, 0.8f, 0.3f);
        Dialog navigator = Host.openNavigator(activity);
        View root = navigator.getWindow().getDecorView();
        // The annotated-pages chip already counts the one inked page.
        View annotated = Host.find(root, "필기한 쪽 1");
        assertNotNull(annotated);
        annotated.performClick();
        // Waiting 300 ms lets the filter's list update run before the adapter is checked.
        Host.idleFor(activity, 300);
        assertEquals(1, Host.first(root, ListView.class).getAdapter().getCount());
        assertNotNull(Host.find(root, "2쪽  ·  현재 쪽"));
        // With the filter on, page 1's row is absent.
        assertNull(Host.find(root, "1쪽"));
        // Rows of inked pages carry the ink marker.
        assertNotNull(Host.find(root, "필기 있음"));

        // Returning to all pages restores the three rows.
        Host.find(root, "전체 3").performClick();
        Host.idleFor(activity, 300);
        assertEquals(3, Host.first(root, ListView.class).getAdapter().getCount());
    }

    /** J4: a filter with no pages ("책갈피 0 ▾") shows its empty message instead of throwing. */
    @Test
    public void navigatorEmptyFilterShowsMessage() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("three.pdf"), 3));
        View root = Host.openNavigator(activity).getWindow().getDecorView();
        // The bookmark chip counts zero bookmarks and still takes a click.
        Host.find(root, "책갈피 0 ▾").performClick();
        Host.idleFor(activity, 300);
        assertEquals(0, Host.first(root, ListView.class).getAdapter().getCount());
        // The empty filter shows a message view instead of rows.
        assertTrue(Host.find(root, "표시할 책갈피가 없어요. 전체 목록에서 별표를 누르세요.").isShown());
    }

    /** J4: a star bookmarks a page into files/documents/<id>.pages/bookmarks.json, and the bookmark filter shows it. */
    @Test
    public void navigatorBookmarksAreSaved() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("three.pdf"), 3));
        String id = Host.docId(activity);
        Dialog navigator = Host.openNavigator(activity);
        View root = navigator.getWindow().getDecorView();
        // The star has no text, so it is found by its content description.
        Host.described(root, "2쪽 책갈피 추가").performClick();
        Host.idle();
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2쪽 책갈피", shadowOf(editor).getTitle().toString());
        // Picks the category in the editor before the memo is typed.
        Host.find(editor.getWindow().getDecorView(), "질문").performClick();
        EditText memo = Host.editText(editor);
        // The memo has spaces at both ends; the saved label has them trimmed.
        memo.setText("  다시 풀기 ");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(activity, 300);
        assertFalse(editor.isShowing());

        // pagesDir is files/documents/<id>.pages for the open document.
        File file = new File(Host.pagesDir(activity), "bookmarks.json");
        assertTrue(file.isFile());
        JSONObject saved = Host.json(file);
        // One bookmark, one key.
        assertEquals(1, saved.length());
        // The key "1" is the zero-based index of page 2, and the category is stored by its English
        // word.
        assertEquals("question", saved.getJSONObject("1").getString("category"));
        assertEquals("다시 풀기", saved.getJSONObject("1").getString("label"));

        // The chip count updates to 1 in the navigator that is still open.
        Host.find(root, "책갈피 1 ▾").performClick();
        Host.idleFor(activity, 300);
        assertEquals(1, Host.first(root, ListView.class).getAdapter().getCount());
        // The row joins the category label and the memo with two spaces.
        assertNotNull(Host.find(root, "질문  다시 풀기"));
        // Once bookmarked, the star's description changes from add to edit.
        assertNotNull(Host.described(root, "2쪽 책갈피 수정"));

        // The bookmarks are read back by a navigator opened later.
        navigator.dismiss();
        // Idling after dismiss lets the dialog fully close before a new one is opened.
        Host.idle();
        View again = Host.openNavigator(activity).getWindow().getDecorView();
        assertNotNull(Host.find(again, "책갈피 1 ▾"));
        assertNotNull(Host.described(again, "2쪽 책갈피 수정"));
    }

    /** J4: the navigator's "쪽 번호로 이동" takes a page number. */
    @Test
    public void navigatorJumpsByNumber() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("three.pdf"), 3));
        Dialog navigator = Host.openNavigator(activity);
        // The jump entry opens its own dialog on top of the navigator.
        Host.find(navigator.getWindow().getDecorView(), "쪽 번호로 이동").performClick();
        Host.idle();
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("쪽 번호로 이동", shadowOf(entry).getTitle().toString());
        EditText number = Host.editText(entry);
        // 9 is outside a three-page document.
        number.setText("9");
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Invalid input leaves the dialog open with an error set on the field, instead of
        // dismissing it.
        assertTrue(entry.isShowing());
        assertNotNull(number.getError());
        // A valid 3 moves to index 2 and closes both dialogs.
        number.setText("3");
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(activity);
        assertFalse(entry.isShowing());
        assertFalse(navigator.isShowing());
        assertEquals(2, Host.pageIndex(activity));
    }

    /** J4: when the navigator can't open (broken bookmarks.json), "쪽 번호로 이동" (jumpPageByNumber) still moves. */
    @Test
    public void brokenNavigatorFallsBackToPageNumber() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("three.pdf"), 3));
        File marks = new File(Host.pagesDir(activity), "bookmarks.json");
        marks.getParentFile().mkdirs();
        // The JSON parses, but its key 7 lies past the last index of a three-page document; the
        // test expects this to stop the navigator from opening.
        Files.write(marks.toPath(), "{\"7\":{\"category\":\"important\",\"label\":\"\"}}".getBytes(StandardCharsets.UTF_8));
        // The first tap on a freshly opened document waits for its save (deferUntilSaved), then opens.
        this.<View>field(activity, "status").performClick();
        // Settling lets the deferred open run to completion.
        Host.settle(activity);
        // pageNavigator stays null after the failed open.
        assertNull(ReflectionHelpers.getField(activity, "pageNavigator"));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("쪽 탐색을 열지 못했어요", shadowOf(failed).getTitle().toString());
        // The failure dialog's neutral button offers the number jump as the way out.
        assertEquals("쪽 번호로 이동", failed.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        failed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle();
        AlertDialog jump = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("쪽 번호로 이동", shadowOf(jump).getTitle().toString());
        EditText number = Host.editText(jump);
        // The field is prefilled with the current page, numbered from 1.
        assertEquals("1", number.getText().toString());
        // 0 is below the range, and the error message names the range 1 to 3.
        number.setText("0");
        jump.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("1부터 3까지 입력하세요.", number.getError().toString());
        // 2 moves to index 1, whose top is red.
        number.setText("2");
        jump.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(activity);
        assertFalse(jump.isShowing());
        assertEquals(1, Host.pageIndex(activity));
        Bitmap page = Host.page(activity);
        assertEquals(TestPdfs.RED, page.getPixel(page.getWidth() / 2, page.getHeight() / 4));
    }

    // ---------------------------------------------------------------- J9 autosave and reopen

    /** J9: a stylus stroke is saved by itself to <id>.pages/page-N.json, and the label says "✓ 저장됨". */
    @Test
    public void inkIsSavedAutomatically() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("two.pdf"), 2));
        String id = Host.docId(activity);
        // Before any ink the label reads the idle autosave text.
        assertEquals("자동 저장", saveLabel(activity));
        Host.stroke(activity, 0.2f, 0.2f, 0.8f, 0.3f);
        // Settling lets the automatic save run without any explicit save action.
        Host.settle(activity);
        assertEquals("✓ 저장됨", saveLabel(activity));

        JSONArray saved = pageInk(activity, id, 0);
        assertEquals(1, saved.length());
        // The saved array equals the in-memory ink exactly, compared as JSON text.
        assertEquals(Host.inkView(activity).getInk().toString(), saved.toString());
        JSONArray points = saved.getJSONObject(0).getJSONArray("points");
        // A stroke keeps at least three sampled points.
        assertTrue(points.length() >= 3);
        // No file is written for the untouched second page.
        assertFalse(new File(Host.pagesDir(activity), "page-1.json").exists());

        // A second stroke replaces the file with both.
        Host.stroke(activity, 0.2f, 0.8f, 0.7f, 0.85f);
        // The second stroke also triggers a new save on its own.
        Host.settle(activity);
        assertEquals("✓ 저장됨", saveLabel(activity));
        // The one file now holds both strokes.
        assertEquals(2, pageInk(activity, id, 0).length());
    }

    /** J9: a new activity reopens the document on the page last written, with the same ink. */
    @Test
    public void newActivityReopensSamePageWithInk() throws Exception {
        ActivityController<MainActivity> first = Host.launch(Host.launcher());
        MainActivity activity = first.get();
        Host.pick(activity, TestPdfs.make(temp.newFile("three.pdf"), 3));
        String id = Host.docId(activity);
        // One stroke on page 1.
        Host.stroke(activity, 0.2f, 0.2f, 0.8f, 0.3f);
        Host.tap(activity, "다음 페이지");
        Host.settle(activity);
        Host.stroke(activity, 0.2f, 0.3f, 0.8f, 0.35f);
        // Two strokes on page 2, which is the last page shown.
        Host.stroke(activity, 0.2f, 0.6f, 0.8f, 0.65f);
        Host.settle(activity);
        // Page 2's ink is taken as text to compare with what the next activity loads.
        String pageTwoInk = Host.inkView(activity).getInk().toString();
        close(first);

        MainActivity later = Host.launch(Host.launcher()).get();
        assertEquals(id, Host.docId(later));
        // The later start reopens on index 1, the page last shown and written.
        assertEquals(1, Host.pageIndex(later));
        assertEquals("쪽 탐색  2 / 3 ▾", this.<TextView>field(later, "status").getText().toString());
        assertEquals(pageTwoInk, Host.inkView(later).getInk().toString());
        assertEquals(2, Host.inkView(later).getInk().length());
        Host.tap(later, "이전 페이지");
        Host.settle(later);
        // Going back loads page 1's single stroke from its own file.
        assertEquals(1, Host.inkView(later).getInk().length());
        // What is shown matches the saved file exactly.
        assertEquals(pageInk(later, id, 0).toString(), Host.inkView(later).getInk().toString());
    }

    // ---------------------------------------------------------------- J21 legacy pen events

    /** J21: on a Samsung device the pen actions 211–214 through the activity draw like a stylus. */
    @Test
    public void legacyPenActionsDrawOnSamsung() throws Exception {
        // The manufacturer value decides whether pen actions 211–214 are converted.
        ShadowBuild.setManufacturer("samsung");
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("one.pdf"), 1));
        String id = Host.docId(activity);
        // false sends the events through dispatchTouchEvent.
        legacyStroke(activity, MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 0.3f, 0.8f, 0.4f, false);
        Host.settle(activity);
        JSONArray ink = Host.inkView(activity).getInk();
        assertEquals(1, ink.length());
        JSONArray points = ink.getJSONObject(0).getJSONArray("points");
        assertTrue(points.length() >= 3);
        JSONArray firstPoint = points.getJSONArray(0);
        // The first point is stored as a page fraction near (0.2, 0.3), so the window coordinates
        // were mapped back onto the page.
        assertEquals(0.2, firstPoint.getDouble(0), 0.02);
        assertEquals(0.3, firstPoint.getDouble(1), 0.02);
        assertEquals("✓ 저장됨", saveLabel(activity));
        // The converted stroke is saved like a normal one.
        assertEquals(1, pageInk(activity, id, 0).length());
    }

    /** J21: pen actions arriving as generic motion events are drawn too. */
    @Test
    public void legacyPenGenericEventsDraw() throws Exception {
        // This test expects the capitalised spelling of the manufacturer to be accepted too.
        ShadowBuild.setManufacturer("Samsung");
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("one.pdf"), 1));
        // true sends the events through dispatchGenericMotionEvent.
        legacyStroke(activity, MotionEvent.TOOL_TYPE_STYLUS, 0.3f, 0.2f, 0.7f, 0.25f, true);
        Host.settle(activity);
        assertEquals(1, Host.inkView(activity).getInk().length());
    }

    /** J21: pen action 214 (cancel) still keeps what the stylus drew, as a stylus cancel does. */
    @Test
    public void legacyPenCancelKeepsStylusInk() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("one.pdf"), 1));
        InkView ink = Host.inkView(activity);
        // All four events share one down time, as a single gesture would.
        long down = SystemClock.uptimeMillis();
        // Down with 211, two moves with 213, then cancel with 214 at the last point.
        activity.dispatchTouchEvent(windowEvent(activity, down, 211, MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 0.2f));
        activity.dispatchTouchEvent(windowEvent(activity, down, 213, MotionEvent.TOOL_TYPE_STYLUS, 0.4f, 0.3f));
        activity.dispatchTouchEvent(windowEvent(activity, down, 213, MotionEvent.TOOL_TYPE_STYLUS, 0.6f, 0.4f));
        activity.dispatchTouchEvent(windowEvent(activity, down, 214, MotionEvent.TOOL_TYPE_STYLUS, 0.6f, 0.4f));
        Host.settle(activity);
        // After the cancel the stroke is still there.
        assertEquals(1, ink.getInk().length());
        // The next stroke starts anew.
        legacyStroke(activity, MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 0.35f, 0.8f, 0.35f, false);
        // The later stroke adds a second entry instead of joining the cancelled one.
        Host.settle(activity);
        assertEquals(2, ink.getInk().length());
    }

    /** J21: the eraser end (TOOL_TYPE_ERASER) with pen actions erases. */
    @Test
    public void legacyEraserActionsErase() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("one.pdf"), 1));
        // A horizontal stroke at y 0.3, which the eraser below crosses.
        legacyStroke(activity, MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 0.3f, 0.8f, 0.3f, false);
        Host.settle(activity);
        assertEquals(1, Host.inkView(activity).getInk().length());
        // The eraser end moves along the same line, from 0.1 to 0.9.
        legacyStroke(activity, MotionEvent.TOOL_TYPE_ERASER, 0.1f, 0.3f, 0.9f, 0.3f, false);
        Host.settle(activity);
        assertEquals(0, Host.inkView(activity).getInk().length());
        // The erase is saved too, leaving an empty ink array in the page file.
        assertEquals(0, pageInk(activity, Host.docId(activity), 0).length());
    }

    /** J21: elsewhere the pen actions are left alone and draw nothing; a finger's 211–214 are not converted. */
    @Test
    public void legacyPenActionsIgnoredElsewhere() throws Exception {
        // A manufacturer that is not enabled for conversion.
        ShadowBuild.setManufacturer("Google");
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("one.pdf"), 1));
        legacyStroke(activity, MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 0.3f, 0.8f, 0.4f, false);
        Host.settle(activity);
        // The unconverted actions draw nothing.
        assertEquals(0, Host.inkView(activity).getInk().length());

        MotionEvent finger = windowEvent(activity, SystemClock.uptimeMillis(), 211, MotionEvent.TOOL_TYPE_FINGER, 0.5f, 0.2f);
        // A finger's 211 gives null even with the first argument true, so only stylus-type tools
        // are converted.
        assertNull(LegacyPenEvent.normalized(true, finger));
        MotionEvent pen = windowEvent(activity, SystemClock.uptimeMillis(), 213, MotionEvent.TOOL_TYPE_STYLUS, 0.5f, 0.2f);
        // With the first argument false, even a stylus 213 gives null.
        assertNull(LegacyPenEvent.normalized(false, pen));
        MotionEvent converted = LegacyPenEvent.normalized(true, pen);
        // 213 becomes ACTION_MOVE with the same coordinates.
        assertEquals(MotionEvent.ACTION_MOVE, converted.getAction());
        assertEquals(pen.getX(), converted.getX(), 0f);
        // The input keeps its raw action, so normalized returns a separate event instead of
        // changing its argument.
        assertEquals(213, pen.getActionMasked());
    }

    // ---------------------------------------------------------------- helpers

    /** Leaves the activity as a person closing the app does: pause, stop, destroy. */
    private static void close(ActivityController<MainActivity> controller) {
        // Settling first lets queued work such as saves finish while the activity is still
        // resumed.
        Host.settle(controller.get());
        // Pause, then stop, then destroy, in lifecycle order.
        controller.pause().stop().destroy();
        // Runs whatever was posted while the activity was being torn down.
        Host.idle();
    }

    /**
     * The type comes from the call site; if the field holds another type, a ClassCastException is
     * thrown where the value is used.
     */
    @SuppressWarnings("unchecked")
    private <T> T field(Object owner, String name) {
        return (T) ReflectionHelpers.getField(owner, name);
    }

    /**
     * fitButton is the "보기" chip, whose text shows the fit mode and scale.
     */
    private static String fitLabel(MainActivity activity) {
        return ReflectionHelpers.<TextView>getField(activity, "fitButton").getText().toString();
    }

    /**
     * The save label changes from the autosave text to the saved text after a save.
     */
    private static String saveLabel(MainActivity activity) {
        return ReflectionHelpers.<TextView>getField(activity, "saveLabel").getText().toString();
    }

    /**
     * Scans the library in order; a missing id fails the test with an AssertionError that names
     * the id.
     */
    private static DocumentLibrary.Entry entry(MainActivity activity, String id) throws Exception {
        for (DocumentLibrary.Entry entry : Host.library(activity)) if (entry.id.equals(id)) return entry;
        throw new AssertionError("not in the library: " + id);
    }

    /** The ink stored for a page: files/documents/<id>.pages/page-N.json. */
    private static JSONArray pageInk(MainActivity activity, String id, int page) throws Exception {
        // savedPage gives null when no file exists, and that is reported with the page and id.
        JSONObject json = Host.savedPage(activity, id, page);
        assertNotNull("no page-" + page + ".json of " + id, json);
        // The file records its own page index, which must equal the requested one, and a positive
        // sequence number.
        assertEquals(page, json.getInt("page"));
        assertTrue(json.getLong("sequence") > 0);
        return json.getJSONArray("ink");
    }

    /** Taps "보기 ▾" and picks the named item of the "페이지 보기" menu. */
    private static void chooseView(MainActivity activity, String item) {
        // Clicking fitButton opens the "페이지 보기" menu.
        ReflectionHelpers.<View>getField(activity, "fitButton").performClick();
        Host.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("페이지 보기", shadowOf(menu).getTitle().toString());
        // Picks the item by its text, then settles so the choice takes effect.
        Host.choose(menu, item);
        Host.settle(activity);
    }

    /** An event at page fraction (x, y) in window coordinates, with a raw action such as 211. */
    private static MotionEvent windowEvent(MainActivity activity, long down, int action, int tool, float x, float y) {
        InkView ink = Host.inkView(activity);
        int[] origin = new int[2];
        // Activity dispatch expects window coordinates, so the view's offset in the window is
        // added below.
        ink.getLocationInWindow(origin);
        // onPage turns a page fraction into view pixels under the current viewport.
        float[] at = Host.onPage(ink, x, y);
        // A point outside the view's bounds would never reach InkView, so it fails here instead of
        // later.
        assertTrue("(" + x + ", " + y + ") is not on the shown part of the page",
                at[0] >= 0 && at[0] < ink.getWidth() && at[1] >= 0 && at[1] < ink.getHeight());
        // The gesture's down time is shared by every event; the event time is the current clock.
        return Host.event(down, SystemClock.uptimeMillis(), action, tool, origin[0] + at[0], origin[1] + at[1]);
    }

    /** A stroke made of pen actions 211 (down), 213 (move) and 212 (up) sent to the activity. */
    private static void legacyStroke(MainActivity activity, int tool, float x0, float y0, float x1, float y1,
            boolean generic) {
        long down = SystemClock.uptimeMillis();
        // With 6 steps the loop runs i = 0…7: a down at the start, moves at t = 1/6…1, and an up
        // at the end point.
        int steps = 6;
        for (int i = 0; i <= steps + 1; i++) {
            // min clamps t to 1 for the final up, so for example i = 7 gives 7/6, which becomes 1;
            // i = 3 gives t = 0.5, the midpoint.
            float t = Math.min(1f, i / (float) steps);
            // The first event is 211, the last 212, and every one in between 213.
            int action = i == 0 ? 211 : i == steps + 1 ? 212 : 213;
            MotionEvent event = windowEvent(activity, down, action, tool, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t);
            if (generic) activity.dispatchGenericMotionEvent(event);
            else activity.dispatchTouchEvent(event);
            // The caller keeps the incoming event: the activity recycles only its own copy.
            assertEquals(action, event.getActionMasked());
            // The test created this event, so the test recycles it.
            event.recycle();
        }
        // Runs anything the events posted before the caller checks.
        Host.idle();
    }

    /**
     * The layer's cache maps tile keys to bitmaps.
     */
    private static Map<DetailTiles.Tile, Bitmap> tiles(PdfDetailLayer detail) {
        return ReflectionHelpers.getField(detail, "cache");
    }

    /** Serves the PDF under a content Uri with a display name, as a file manager's provider does. */
    private static Uri servePdf(File pdf, String displayName) {
        // Every served file goes under this one authority.
        String authority = "kr.co.garrano.pdf.test.files";
        // Registers PdfFiles under the authority each time a file is served; the static maps keep
        // files served earlier.
        Robolectric.setupContentProvider(PdfFiles.class, authority);
        // Files are keyed by name, which is also the Uri's last path segment, so two files with
        // the same name would share one entry.
        PdfFiles.files.put(pdf.getName(), pdf);
        PdfFiles.names.put(pdf.getName(), displayName);
        return new Uri.Builder().scheme("content").authority(authority).appendPath(pdf.getName()).build();
    }

    /** Another app's content provider: OpenableColumns for the name and size, and the file's bytes. */
    public static class PdfFiles extends ContentProvider {
        /**
         * The maps are static so the provider instance that Robolectric creates sees the entries
         * that servePdf put there.
         */
        static final java.util.HashMap<String, File> files = new java.util.HashMap<>();
        static final java.util.HashMap<String, String> names = new java.util.HashMap<>();

        /**
         * Returns true so the provider counts as created.
         */
        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = files.get(uri.getLastPathSegment());
            // An unknown name gives no cursor at all.
            if (file == null) return null;
            // A null projection is answered with both the name and the size columns.
            String[] columns = projection == null
                    ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            // Columns other than the name and the size stay null in the row.
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = names.get(uri.getLastPathSegment());
                else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            }
            // Always a single row, for the one file.
            cursor.addRow(row);
            return cursor;
        }

        /**
         * The file is opened read-only whatever mode is asked for.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = files.get(uri.getLastPathSegment());
            // An unknown name is refused as not found, with the Uri as the message.
            if (file == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Every Uri reports application/pdf, including unknown ones.
         */
        @Override public String getType(Uri uri) { return "application/pdf"; }
        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
