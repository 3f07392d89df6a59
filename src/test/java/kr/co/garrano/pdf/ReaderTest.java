package kr.co.garrano.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ReaderTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    // ---------------------------------------------------------------- J1 start

    /** J1: a first start shows the empty-state card with its three ways in, and nothing open. */
    @Test
    public void firstStartShowsEmptyStateCard() throws Exception {
        MainActivity activity = Host.start();
        View card = ReflectionHelpers.getField(activity, "emptyState");
        assertTrue(card.isShown());
        for (String label : new String[] {"기기에서 PDF 열기", "새 노트 만들기", "최근 공부한 자료  →"}) {
            View shown = findText(card, label);
            assertNotNull("the card has no " + label, shown);
            assertTrue(label, shown.isShown() && shown.isClickable());
        }
        assertNull(docId(activity));
        assertEquals("— / — ▾", this.<TextView>field(activity, "status").getText().toString());
    }

    /** J1: the card's "새 노트 만들기" asks for the note's name. */
    @Test
    public void emptyStateNewNoteAsksForName() throws Exception {
        MainActivity activity = Host.start();
        Host.tap(activity, "새 노트 만들기");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("새 노트 만들기", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog paper = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("노트 종이", shadowOf(paper).getTitle().toString());
    }

    /** J1: "최근 공부한 자료 →" says the library is empty on a first start. */
    @Test
    public void emptyStateRecentSaysLibraryIsEmpty() throws Exception {
        MainActivity activity = Host.start();
        Host.tap(activity, "최근 공부한 자료");
        Host.settle(activity);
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
        ActivityController<MainActivity> first = launch(launcher());
        Host.pick(first.get(), TestPdfs.make(temp.newFile("one.pdf"), 1));
        String id = docId(first.get());
        close(first);
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().remove("last").commit();

        MainActivity activity = launch(launcher()).get();
        assertNull(docId(activity));
        assertTrue(this.<View>field(activity, "emptyState").isShown());
        Host.tap(activity, "최근 공부한 자료");
        Host.settle(activity);
        AlertDialog library = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("자료 보관함", shadowOf(library).getTitle().toString());
        assertTrue(library.isShowing());
        TextView name = findText(library.getWindow().getDecorView(), entry(activity, id).name, true);
        assertNotNull(name);
        View row = name;
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        Host.settle(activity);
        assertEquals(id, docId(activity));
        assertFalse(this.<View>field(activity, "emptyState").isShown());
    }

    /** J1: on a later start the last document (the "last" pref) reopens, without the empty state. */
    @Test
    public void laterStartReopensLastDocument() throws Exception {
        ActivityController<MainActivity> first = launch(launcher());
        Host.pick(first.get(), TestPdfs.make(temp.newFile("two.pdf"), 2));
        String id = docId(first.get());
        assertEquals(id, first.get().getPreferences(Context.MODE_PRIVATE).getString("last", ""));
        close(first);

        ActivityController<MainActivity> later = launch(launcher());
        MainActivity activity = later.get();
        assertEquals(id, docId(activity));
        assertFalse(this.<View>field(activity, "emptyState").isShown());
        assertEquals(entry(activity, id).name, this.<TextView>field(activity, "title").getText().toString());
        Bitmap page = Host.page(activity);
        assertEquals(TestPdfs.BLUE, page.getPixel(page.getWidth() / 2, page.getHeight() * 3 / 4));
    }

    // ---------------------------------------------------------------- J2 open a PDF

    /** J2: the picker's file is stored under its SHA-256, recorded in the library, and page 1 shown. */
    @Test
    public void opensPickedPdf() throws Exception {
        File pdf = TestPdfs.make(temp.newFile("one.pdf"), 1);
        MainActivity activity = Host.start();
        Host.tap(activity, "기기에서 PDF 열기");
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        Host.settle(activity);

        String id = sha256(pdf);
        assertTrue(new File(activity.getFilesDir(), "documents/" + id + ".pdf").isFile());
        boolean recorded = false;
        for (DocumentLibrary.Entry entry : DocumentLibrary.list(new File(activity.getFilesDir(), "documents"),
                activity.getPreferences(Context.MODE_PRIVATE))) recorded |= entry.id.equals(id);
        assertTrue(recorded);
        Bitmap page = Host.page(activity);
        assertEquals(TestPdfs.BLUE, page.getPixel(page.getWidth() / 2, page.getHeight() * 3 / 4));
        assertEquals(0xffffffff, page.getPixel(page.getWidth() - 5, page.getHeight() / 10));
    }

    /** J2: a file that is no PDF gives the "PDF를 열지 못했어요" dialog. */
    @Test
    public void refusesFileThatIsNoPdf() throws Exception {
        File junk = temp.newFile("junk.pdf");
        Files.write(junk.toPath(), "no pdf here".getBytes());
        MainActivity activity = Host.start();
        Host.pick(activity, junk);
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
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MainActivity activity = launch(view).get();

        String id = sha256(pdf);
        assertEquals(id, docId(activity));
        assertTrue(new File(activity.getFilesDir(), "documents/" + id + ".pdf").isFile());
        DocumentLibrary.Entry entry = entry(activity, id);
        assertEquals("수학 교재.pdf", entry.name);
        assertEquals(uri.toString(), entry.originalUri);
        assertEquals("수학 교재.pdf", this.<TextView>field(activity, "title").getText().toString());
        assertFalse(this.<View>field(activity, "emptyState").isShown());
        Bitmap page = Host.page(activity);
        assertEquals(TestPdfs.BLUE, page.getPixel(page.getWidth() / 2, page.getHeight() * 3 / 4));
    }

    /** J2: a PDF viewed while another is open (onNewIntent) saves the open one's ink, then opens. */
    @Test
    public void viewIntentWhileReadingSwitchesDocument() throws Exception {
        ActivityController<MainActivity> controller = launch(launcher());
        MainActivity activity = controller.get();
        Host.pick(activity, TestPdfs.make(temp.newFile("first.pdf"), 1));
        String first = docId(activity);
        drawStroke(activity);
        File second = TestPdfs.make(temp.newFile("second.pdf"), 3);
        Uri uri = servePdf(second, "second.pdf");
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"));
        Host.settle(activity);

        assertEquals(sha256(second), docId(activity));
        assertEquals("쪽 탐색  1 / 3 ▾", this.<TextView>field(activity, "status").getText().toString());
        assertEquals(1, pageInk(activity, first, 0).length());
    }

    /** J2: an ACTION_VIEW of something that is no PDF (another type) is ignored: the empty state stays. */
    @Test
    public void viewIntentOfOtherTypeIsIgnored() throws Exception {
        Uri uri = servePdf(TestPdfs.make(temp.newFile("x.pdf"), 1), "x.pdf");
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png")).get();
        assertNull(docId(activity));
        assertTrue(this.<View>field(activity, "emptyState").isShown());
    }

    // ---------------------------------------------------------------- J3 read pages

    /** J3: the footer › goes to page 2 and shows its bitmap. */
    @Test
    public void nextPageShowsPageTwo() throws Exception {
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("two.pdf"), 2));
        Bitmap first = Host.page(activity).copy(Bitmap.Config.ARGB_8888, false);
        Host.tap(activity, "다음 페이지");
        Host.settle(activity);
        assertEquals(1, (int) ReflectionHelpers.<Integer>getField(activity, "pageIndex"));
        Bitmap second = Host.page(activity);
        assertFalse(first.sameAs(second));
        assertEquals(TestPdfs.RED, second.getPixel(second.getWidth() / 2, second.getHeight() / 4));
    }

    /** J3: ‹ comes back to page 1, and stops there. */
    @Test
    public void previousPageComesBack() throws Exception {
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("two.pdf"), 2));
        assertFalse(this.<View>field(activity, "previousButton").isEnabled());
        Host.tap(activity, "다음 페이지");
        Host.settle(activity);
        assertFalse(this.<View>field(activity, "nextButton").isEnabled());
        Host.tap(activity, "이전 페이지");
        Host.settle(activity);
        assertEquals(0, pageIndex(activity));
        assertEquals("쪽 탐색  1 / 2 ▾", this.<TextView>field(activity, "status").getText().toString());
        Bitmap page = Host.page(activity);
        assertEquals(TestPdfs.BLUE, page.getPixel(page.getWidth() / 2, page.getHeight() * 3 / 4));
    }

    /** J3: + zooms in and − zooms out; the "보기" chip names the scale. */
    @Test
    public void zoomButtonsChangeScale() throws Exception {
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("one.pdf"), 1));
        InkView ink = inkView(activity);
        float start = ink.getReadingViewport()[1];
        assertTrue(fitLabel(activity), fitLabel(activity).startsWith("폭 맞춤"));

        Host.tap(activity, "확대");
        float in = ink.getReadingViewport()[1];
        assertEquals(start * 1.25f, in, 0.01f);
        assertEquals(2f, ink.getReadingViewport()[0], 0f);
        assertEquals(Math.round(in * 100) + "% ▾", fitLabel(activity));

        Host.tap(activity, "축소");
        Host.tap(activity, "축소");
        float out = ink.getReadingViewport()[1];
        assertEquals(start * 1.25f * 0.8f * 0.8f, out, 0.01f);
        assertTrue(out < start);
    }

    /** J3: "보기 ▾" → fit width and whole page. */
    @Test
    public void viewMenuFitsWidthAndWholePage() throws Exception {
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("one.pdf"), 1));
        InkView ink = inkView(activity);
        chooseView(activity, "페이지 전체 보기");
        float[] whole = ink.getReadingViewport();
        assertEquals(0f, whole[0], 0f);
        assertTrue(fitLabel(activity), fitLabel(activity).startsWith("전체 보기 · "));
        // The whole page fits in the view.
        assertTrue(whole[1] * ink.getWidth() * 4 / 3 <= ink.getHeight() + 2);

        chooseView(activity, "폭에 맞추기");
        float[] wide = ink.getReadingViewport();
        assertEquals(1f, wide[0], 0f);
        assertEquals(1f, wide[1], 0.001f);
        assertEquals("폭 맞춤 · 100% ▾", fitLabel(activity));
    }

    /** J3: "보기 ▾" → read-only: the stylus writes nothing, and the choice turns back. */
    @Test
    public void viewMenuReadOnlyKeepsInk() throws Exception {
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("one.pdf"), 1));
        chooseView(activity, "읽기 전용으로 보기");
        assertTrue(inkView(activity).isReadOnly());
        assertEquals("읽기 중", this.<TextView>field(activity, "modeStateButton").getText().toString());
        stroke(inkView(activity), MotionEvent.TOOL_TYPE_STYLUS, 0.3f, 0.3f, 0.6f, 0.5f);
        assertEquals(0, inkView(activity).getInk().length());

        chooseView(activity, "필기 모드로 바꾸기");
        assertFalse(inkView(activity).isReadOnly());
        drawStroke(activity);
        assertEquals(1, inkView(activity).getInk().length());
    }

    /** J3: "보기 ▾" → focus hides the tool chrome; zoom lock keeps + and fit from changing the scale. */
    @Test
    public void viewMenuFocusAndZoomLock() throws Exception {
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("one.pdf"), 1));
        chooseView(activity, "도구 접고 넓게 보기");
        assertEquals(View.GONE, this.<View>field(activity, "leftChrome").getVisibility());
        assertEquals(View.VISIBLE, this.<View>field(activity, "focusTools").getVisibility());

        InkView ink = inkView(activity);
        chooseView(activity, "현재 배율 잠금");
        assertTrue(ink.isZoomLocked());
        assertTrue(fitLabel(activity), fitLabel(activity).startsWith("잠금 · "));
        float[] locked = ink.getReadingViewport();
        assertFalse(this.<View>field(activity, "zoomInButton").isEnabled());
        ink.zoomIn();
        chooseView(activity, "페이지 전체 보기");
        assertArrayEquals(locked, ink.getReadingViewport(), 0.0001f);

        chooseView(activity, "확대 잠금 해제");
        chooseView(activity, "도구 펼치기");
        assertFalse(ink.isZoomLocked());
        assertEquals(View.VISIBLE, this.<View>field(activity, "leftChrome").getVisibility());
        Host.tap(activity, "확대");
        assertNotEquals(locked[1], ink.getReadingViewport()[1], 0.01f);
    }

    /** J3: read-only, focus, zoom lock and the page's viewport are kept by ReaderPreferences for a new activity. */
    @Test
    public void viewModesAndViewportSurviveNewActivity() throws Exception {
        ActivityController<MainActivity> first = launch(launcher());
        MainActivity activity = first.get();
        Host.pick(activity, TestPdfs.make(temp.newFile("two.pdf"), 2));
        Host.tap(activity, "확대");
        Host.tap(activity, "확대");
        float[] viewport = inkView(activity).getReadingViewport();
        chooseView(activity, "읽기 전용으로 보기");
        chooseView(activity, "도구 접고 넓게 보기");
        chooseView(activity, "현재 배율 잠금");
        close(first);

        MainActivity later = launch(launcher()).get();
        assertTrue(inkView(later).isReadOnly());
        assertTrue(inkView(later).isZoomLocked());
        assertEquals(View.GONE, this.<View>field(later, "leftChrome").getVisibility());
        assertTrue(ReflectionHelpers.<Boolean>getField(later, "readOnlyMode"));
        assertArrayEquals(viewport, inkView(later).getReadingViewport(), 0.002f);
        assertTrue(fitLabel(later), fitLabel(later).startsWith("잠금 · "));
    }

    /** J3: a zoomed page gets sharper detail tiles from PdfDetailLayer, drawn over the page bitmap. */
    @Test
    public void zoomedPageGetsDetailTiles() throws Exception {
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("one.pdf"), 1));
        chooseView(activity, "페이지 전체 보기");
        Host.window(activity);
        idleFor(activity, 200);
        PdfDetailLayer detail = ReflectionHelpers.getField(activity, "detailLayer");
        assertTrue("no tiles while the page is not enlarged", tiles(detail).isEmpty());

        for (int i = 0; i < 4; i++) Host.tap(activity, "확대");
        Bitmap base = Host.page(activity);
        InkView ink = inkView(activity);
        assertTrue(ink.getReadingViewport()[1] * ink.getWidth() > base.getWidth() * 1.06f);
        Host.window(activity);
        // Tiles are rendered one at a time, once the frames have stopped changing for 85 ms.
        java.util.Set<DetailTiles.Tile> wanted = ReflectionHelpers.getField(detail, "wanted");
        for (int i = 0; i < 40 && (wanted.isEmpty() || !tiles(detail).keySet().containsAll(wanted)); i++) {
            idleFor(activity, 100);
            Host.window(activity);
        }
        Map<DetailTiles.Tile, Bitmap> tiles = tiles(detail);
        assertFalse("the zoomed page got no detail tiles", tiles.isEmpty());
        boolean lowerHalf = false;
        for (Map.Entry<DetailTiles.Tile, Bitmap> tile : tiles.entrySet()) {
            DetailTiles.Tile key = tile.getKey();
            assertEquals(0, key.page);
            assertTrue(key.width > base.getWidth() * 1.035);
            Bitmap bitmap = tile.getValue();
            assertEquals(key.right() - key.left(), bitmap.getWidth());
            assertEquals(key.bottom() - key.top(), bitmap.getHeight());
            // Page 1's lower half is blue and its upper half white: each tile shows its part.
            float middle = (key.top() + key.bottom()) / 2f / key.height;
            int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            if (middle > 0.55f) { assertEquals(TestPdfs.BLUE, pixel); lowerHalf = true; }
            if (middle < 0.45f) assertNotEquals(TestPdfs.BLUE, pixel);
        }
        assertTrue("no tile of the lower half", lowerHalf);
    }

    // ---------------------------------------------------------------- J4 page navigator

    /** J4: the footer "쪽 탐색" opens the navigator with a row and a preview for every page; a tap goes there. */
    @Test
    public void navigatorListsPagesWithPreviewsAndGoes() throws Exception {
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("three.pdf"), 3));
        Dialog navigator = openNavigator(activity);
        View root = navigator.getWindow().getDecorView();
        assertNotNull(findText(root, "쪽 탐색"));
        assertNotNull(findText(root, "전체 3"));
        assertNotNull(findText(root, "1쪽  ·  현재 쪽"));
        assertNotNull(findText(root, "2쪽"));
        assertNotNull(findText(root, "3쪽"));
        List<ImageView> previews = previews(root);
        assertEquals(3, previews.size());
        for (ImageView preview : previews) {
            assertTrue(preview.getDrawable() instanceof BitmapDrawable);
            Bitmap thumb = ((BitmapDrawable) preview.getDrawable()).getBitmap();
            assertEquals(160, thumb.getHeight());
        }
        Bitmap firstThumb = ((BitmapDrawable) previews.get(0).getDrawable()).getBitmap();
        assertEquals(TestPdfs.BLUE, firstThumb.getPixel(firstThumb.getWidth() / 2, firstThumb.getHeight() * 3 / 4));

        clickable(findText(root, "3쪽")).performClick();
        Host.settle(activity);
        assertFalse(navigator.isShowing());
        assertEquals(2, pageIndex(activity));
        assertEquals("쪽 탐색  3 / 3 ▾", this.<TextView>field(activity, "status").getText().toString());
    }

    /** J4: the "필기한 쪽" filter lists only pages with ink. */
    @Test
    public void navigatorFiltersAnnotatedPages() throws Exception {
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("three.pdf"), 3));
        Host.tap(activity, "다음 페이지");
        Host.settle(activity);
        drawStroke(activity);
        Dialog navigator = openNavigator(activity);
        View root = navigator.getWindow().getDecorView();
        TextView annotated = findText(root, "필기한 쪽 1");
        assertNotNull(annotated);
        annotated.performClick();
        settleDialog(activity);
        assertEquals(1, list(root).getAdapter().getCount());
        assertNotNull(findText(root, "2쪽  ·  현재 쪽"));
        assertNull(findText(root, "1쪽"));
        assertNotNull(findText(root, "필기 있음"));

        findText(root, "전체 3").performClick();
        settleDialog(activity);
        assertEquals(3, list(root).getAdapter().getCount());
    }

    /** J4: a star bookmarks a page into files/documents/<id>.pages/bookmarks.json, and the bookmark filter shows it. */
    @Test
    public void navigatorBookmarksAreSaved() throws Exception {
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("three.pdf"), 3));
        String id = docId(activity);
        Dialog navigator = openNavigator(activity);
        View root = navigator.getWindow().getDecorView();
        findDescribed(root, "2쪽 책갈피 추가").performClick();
        idle();
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2쪽 책갈피", shadowOf(editor).getTitle().toString());
        findText(editor.getWindow().getDecorView(), "질문").performClick();
        EditText memo = firstOf(editor.getWindow().getDecorView(), EditText.class);
        memo.setText("  다시 풀기 ");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settleDialog(activity);
        assertFalse(editor.isShowing());

        File file = new File(activity.getFilesDir(), "documents/" + id + ".pages/bookmarks.json");
        assertTrue(file.isFile());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, saved.length());
        assertEquals("question", saved.getJSONObject("1").getString("category"));
        assertEquals("다시 풀기", saved.getJSONObject("1").getString("label"));

        findText(root, "책갈피 1 ▾").performClick();
        settleDialog(activity);
        assertEquals(1, list(root).getAdapter().getCount());
        assertNotNull(findText(root, "질문  다시 풀기"));
        assertNotNull(findDescribed(root, "2쪽 책갈피 수정"));

        // The bookmarks are read back by a navigator opened later.
        navigator.dismiss();
        idle();
        View again = openNavigator(activity).getWindow().getDecorView();
        assertNotNull(findText(again, "책갈피 1 ▾"));
        assertNotNull(findDescribed(again, "2쪽 책갈피 수정"));
    }

    /** J4: the navigator's "쪽 번호로 이동" takes a page number. */
    @Test
    public void navigatorJumpsByNumber() throws Exception {
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("three.pdf"), 3));
        Dialog navigator = openNavigator(activity);
        findText(navigator.getWindow().getDecorView(), "쪽 번호로 이동").performClick();
        idle();
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("쪽 번호로 이동", shadowOf(entry).getTitle().toString());
        EditText number = firstOf(entry.getWindow().getDecorView(), EditText.class);
        number.setText("9");
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(entry.isShowing());
        assertNotNull(number.getError());
        number.setText("3");
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(activity);
        assertFalse(entry.isShowing());
        assertFalse(navigator.isShowing());
        assertEquals(2, pageIndex(activity));
    }

    /** J4: when the navigator can't open (broken bookmarks.json), "쪽 번호로 이동" (jumpPageByNumber) still moves. */
    @Test
    public void brokenNavigatorFallsBackToPageNumber() throws Exception {
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("three.pdf"), 3));
        File marks = new File(activity.getFilesDir(), "documents/" + docId(activity) + ".pages/bookmarks.json");
        marks.getParentFile().mkdirs();
        Files.write(marks.toPath(), "{\"7\":{\"category\":\"important\",\"label\":\"\"}}".getBytes(StandardCharsets.UTF_8));
        // The first tap on a freshly opened document waits for its save (deferUntilSaved), then opens.
        this.<View>field(activity, "status").performClick();
        Host.settle(activity);
        assertNull(ReflectionHelpers.getField(activity, "pageNavigator"));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("쪽 탐색을 열지 못했어요", shadowOf(failed).getTitle().toString());
        assertEquals("쪽 번호로 이동", failed.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        failed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        AlertDialog jump = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("쪽 번호로 이동", shadowOf(jump).getTitle().toString());
        EditText number = firstOf(jump.getWindow().getDecorView(), EditText.class);
        assertEquals("1", number.getText().toString());
        number.setText("0");
        jump.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1부터 3까지 입력하세요.", number.getError().toString());
        number.setText("2");
        jump.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(activity);
        assertFalse(jump.isShowing());
        assertEquals(1, pageIndex(activity));
        Bitmap page = Host.page(activity);
        assertEquals(TestPdfs.RED, page.getPixel(page.getWidth() / 2, page.getHeight() / 4));
    }

    // ---------------------------------------------------------------- J9 autosave and reopen

    /** J9: a stylus stroke is saved by itself to <id>.pages/page-N.json, and the label says "✓ 저장됨". */
    @Test
    public void inkIsSavedAutomatically() throws Exception {
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("two.pdf"), 2));
        String id = docId(activity);
        assertEquals("자동 저장", saveLabel(activity));
        drawStroke(activity);
        Host.settle(activity);
        assertEquals("✓ 저장됨", saveLabel(activity));

        JSONArray saved = pageInk(activity, id, 0);
        assertEquals(1, saved.length());
        assertEquals(inkView(activity).getInk().toString(), saved.toString());
        JSONArray points = saved.getJSONObject(0).getJSONArray("points");
        assertTrue(points.length() >= 3);
        assertFalse(new File(activity.getFilesDir(), "documents/" + id + ".pages/page-1.json").exists());

        // A second stroke replaces the file with both.
        stroke(inkView(activity), MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 0.8f, 0.7f, 0.85f);
        Host.settle(activity);
        assertEquals("✓ 저장됨", saveLabel(activity));
        assertEquals(2, pageInk(activity, id, 0).length());
    }

    /** J9: undo is an ink change too, and is saved. */
    @Test
    public void undoIsSaved() throws Exception {
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("one.pdf"), 1));
        String id = docId(activity);
        drawStroke(activity);
        stroke(inkView(activity), MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 0.8f, 0.7f, 0.85f);
        Host.settle(activity);
        assertEquals(2, pageInk(activity, id, 0).length());
        inkView(activity).undo();
        Host.settle(activity);
        assertEquals("✓ 저장됨", saveLabel(activity));
        assertEquals(1, pageInk(activity, id, 0).length());
    }

    /** J9: a new activity reopens the document on the page last written, with the same ink. */
    @Test
    public void newActivityReopensSamePageWithInk() throws Exception {
        ActivityController<MainActivity> first = launch(launcher());
        MainActivity activity = first.get();
        Host.pick(activity, TestPdfs.make(temp.newFile("three.pdf"), 3));
        String id = docId(activity);
        drawStroke(activity);
        Host.tap(activity, "다음 페이지");
        Host.settle(activity);
        stroke(inkView(activity), MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 0.3f, 0.8f, 0.35f);
        stroke(inkView(activity), MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 0.6f, 0.8f, 0.65f);
        Host.settle(activity);
        String pageTwoInk = inkView(activity).getInk().toString();
        close(first);

        MainActivity later = launch(launcher()).get();
        assertEquals(id, docId(later));
        assertEquals(1, pageIndex(later));
        assertEquals("쪽 탐색  2 / 3 ▾", this.<TextView>field(later, "status").getText().toString());
        assertEquals(pageTwoInk, inkView(later).getInk().toString());
        assertEquals(2, inkView(later).getInk().length());
        Host.tap(later, "이전 페이지");
        Host.settle(later);
        assertEquals(1, inkView(later).getInk().length());
        assertEquals(pageInk(later, id, 0).toString(), inkView(later).getInk().toString());
    }

    /** J9: the ink is drawn on the page where the pen went. */
    @Test
    public void strokeIsDrawnOnThePage() throws Exception {
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("one.pdf"), 1));
        InkView ink = inkView(activity);
        float[] spot = onScreen(ink, 0.5f, 0.25f);
        int before = pixel(Host.window(activity), ink, spot);
        assertEquals(0xffffffff, before);
        stroke(ink, MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 0.25f, 0.8f, 0.25f);
        int after = pixel(Host.window(activity), ink, spot);
        assertNotEquals(0xffffffff, after);
    }

    // ---------------------------------------------------------------- J21 legacy pen events

    /** J21: on a Samsung device the pen actions 211–214 through the activity draw like a stylus. */
    @Test
    public void legacyPenActionsDrawOnSamsung() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("one.pdf"), 1));
        String id = docId(activity);
        legacyStroke(activity, MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 0.3f, 0.8f, 0.4f, false);
        Host.settle(activity);
        JSONArray ink = inkView(activity).getInk();
        assertEquals(1, ink.length());
        JSONArray points = ink.getJSONObject(0).getJSONArray("points");
        assertTrue(points.length() >= 3);
        JSONArray firstPoint = points.getJSONArray(0);
        assertEquals(0.2, firstPoint.getDouble(0), 0.02);
        assertEquals(0.3, firstPoint.getDouble(1), 0.02);
        assertEquals("✓ 저장됨", saveLabel(activity));
        assertEquals(1, pageInk(activity, id, 0).length());
    }

    /** J21: pen actions arriving as generic motion events are drawn too. */
    @Test
    public void legacyPenGenericEventsDraw() throws Exception {
        ShadowBuild.setManufacturer("Samsung");
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("one.pdf"), 1));
        legacyStroke(activity, MotionEvent.TOOL_TYPE_STYLUS, 0.3f, 0.2f, 0.7f, 0.25f, true);
        Host.settle(activity);
        assertEquals(1, inkView(activity).getInk().length());
    }

    /** J21: pen action 214 (cancel) still keeps what the stylus drew, as a stylus cancel does. */
    @Test
    public void legacyPenCancelKeepsStylusInk() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("one.pdf"), 1));
        InkView ink = inkView(activity);
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(windowEvent(activity, down, 211, MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 0.2f));
        activity.dispatchTouchEvent(windowEvent(activity, down, 213, MotionEvent.TOOL_TYPE_STYLUS, 0.4f, 0.3f));
        activity.dispatchTouchEvent(windowEvent(activity, down, 213, MotionEvent.TOOL_TYPE_STYLUS, 0.6f, 0.4f));
        activity.dispatchTouchEvent(windowEvent(activity, down, 214, MotionEvent.TOOL_TYPE_STYLUS, 0.6f, 0.4f));
        Host.settle(activity);
        assertEquals(1, ink.getInk().length());
        // The next stroke starts anew.
        legacyStroke(activity, MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 0.35f, 0.8f, 0.35f, false);
        Host.settle(activity);
        assertEquals(2, ink.getInk().length());
    }

    /** J21: the eraser end (TOOL_TYPE_ERASER) with pen actions erases. */
    @Test
    public void legacyEraserActionsErase() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("one.pdf"), 1));
        legacyStroke(activity, MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 0.3f, 0.8f, 0.3f, false);
        Host.settle(activity);
        assertEquals(1, inkView(activity).getInk().length());
        legacyStroke(activity, MotionEvent.TOOL_TYPE_ERASER, 0.1f, 0.3f, 0.9f, 0.3f, false);
        Host.settle(activity);
        assertEquals(0, inkView(activity).getInk().length());
        assertEquals(0, pageInk(activity, docId(activity), 0).length());
    }

    /** J21: elsewhere the pen actions are left alone and draw nothing; a finger's 211–214 are not converted. */
    @Test
    public void legacyPenActionsIgnoredElsewhere() throws Exception {
        ShadowBuild.setManufacturer("Google");
        MainActivity activity = Host.start();
        Host.pick(activity, TestPdfs.make(temp.newFile("one.pdf"), 1));
        legacyStroke(activity, MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 0.3f, 0.8f, 0.4f, false);
        Host.settle(activity);
        assertEquals(0, inkView(activity).getInk().length());

        MotionEvent finger = windowEvent(activity, SystemClock.uptimeMillis(), 211, MotionEvent.TOOL_TYPE_FINGER, 0.5f, 0.2f);
        assertNull(LegacyPenEvent.normalized(true, finger));
        MotionEvent pen = windowEvent(activity, SystemClock.uptimeMillis(), 213, MotionEvent.TOOL_TYPE_STYLUS, 0.5f, 0.2f);
        assertNull(LegacyPenEvent.normalized(false, pen));
        MotionEvent converted = LegacyPenEvent.normalized(true, pen);
        assertEquals(MotionEvent.ACTION_MOVE, converted.getAction());
        assertEquals(pen.getX(), converted.getX(), 0f);
        assertEquals(213, pen.getActionMasked());
    }

    // ---------------------------------------------------------------- helpers

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Starts a MainActivity with the intent, as the system would, and waits for it. */
    private static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Host.settle(controller.get());
        return controller;
    }

    /** Leaves the activity as a person closing the app does: pause, stop, destroy. */
    private static void close(ActivityController<MainActivity> controller) {
        Host.settle(controller.get());
        controller.pause().stop().destroy();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on (delayed posts: previews, detail tiles), then settles. */
    private static void idleFor(MainActivity activity, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle(activity);
    }

    private static void settleDialog(MainActivity activity) {
        idleFor(activity, 300);
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object owner, String name) {
        return (T) ReflectionHelpers.getField(owner, name);
    }

    private static String docId(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "docId");
    }

    private static int pageIndex(MainActivity activity) {
        return ReflectionHelpers.<Integer>getField(activity, "pageIndex");
    }

    private static InkView inkView(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "inkView");
    }

    private static String fitLabel(MainActivity activity) {
        return ReflectionHelpers.<TextView>getField(activity, "fitButton").getText().toString();
    }

    private static String saveLabel(MainActivity activity) {
        return ReflectionHelpers.<TextView>getField(activity, "saveLabel").getText().toString();
    }

    private static String sha256(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
        return String.format("%064x", new BigInteger(1, digest));
    }

    private static DocumentLibrary.Entry entry(MainActivity activity, String id) throws Exception {
        for (DocumentLibrary.Entry entry : DocumentLibrary.list(new File(activity.getFilesDir(), "documents"),
                activity.getPreferences(Context.MODE_PRIVATE))) if (entry.id.equals(id)) return entry;
        throw new AssertionError("not in the library: " + id);
    }

    /** The ink stored for a page: files/documents/<id>.pages/page-N.json. */
    private static JSONArray pageInk(MainActivity activity, String id, int page) throws Exception {
        File file = new File(activity.getFilesDir(), "documents/" + id + ".pages/page-" + page + ".json");
        assertTrue("no " + file, file.isFile());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(page, json.getInt("page"));
        assertTrue(json.getLong("sequence") > 0);
        return json.getJSONArray("ink");
    }

    /** Taps "보기 ▾" and picks the named item of the "페이지 보기" menu. */
    private static void chooseView(MainActivity activity, String item) {
        ReflectionHelpers.<View>getField(activity, "fitButton").performClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("페이지 보기", shadowOf(menu).getTitle().toString());
        ListView items = menu.getListView();
        int index = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) index = i;
        }
        assertTrue("no item " + item, index >= 0);
        shadowOf(menu).clickOnItem(index);
        Host.settle(activity);
    }

    /** Page fractions to InkView coordinates of the page shown. */
    private static float[] onScreen(InkView ink, float x, float y) {
        float[] view = ink.getReadingViewport();
        float pageW = view[1] * ink.getWidth();
        float pageH = pageW * Host.page((MainActivity) ink.getContext()).getHeight()
                / Host.page((MainActivity) ink.getContext()).getWidth();
        float left = ink.getWidth() * .5f - view[2] * pageW;
        float top = ink.getHeight() * .5f - view[3] * pageH;
        return new float[] {left + x * pageW, top + y * pageH};
    }

    private static MotionEvent event(long down, int action, int tool, float x, float y, int source) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = tool;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = 1f;
        coords.size = 1f;
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 0, 0, source, 0);
    }

    /** A straight stroke from page fraction (x0, y0) to (x1, y1), dispatched to the InkView. */
    private static void stroke(InkView ink, int tool, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        int steps = 6;
        for (int i = 0; i <= steps + 1; i++) {
            float t = Math.min(1f, i / (float) steps);
            float[] at = onScreen(ink, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == steps + 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = event(down, action, tool, at[0], at[1], InputDevice.SOURCE_STYLUS);
            ink.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    private static void drawStroke(MainActivity activity) {
        stroke(inkView(activity), MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 0.2f, 0.8f, 0.3f);
    }

    /** An event at page fraction (x, y) in window coordinates, with a raw action such as 211. */
    private static MotionEvent windowEvent(MainActivity activity, long down, int action, int tool, float x, float y) {
        InkView ink = inkView(activity);
        int[] origin = new int[2];
        ink.getLocationInWindow(origin);
        float[] at = onScreen(ink, x, y);
        assertTrue("(" + x + ", " + y + ") is not on the shown part of the page",
                at[0] >= 0 && at[0] < ink.getWidth() && at[1] >= 0 && at[1] < ink.getHeight());
        return event(down, action, tool, origin[0] + at[0], origin[1] + at[1], InputDevice.SOURCE_STYLUS);
    }

    /** A stroke made of pen actions 211 (down), 213 (move) and 212 (up) sent to the activity. */
    private static void legacyStroke(MainActivity activity, int tool, float x0, float y0, float x1, float y1,
            boolean generic) {
        long down = SystemClock.uptimeMillis();
        int steps = 6;
        for (int i = 0; i <= steps + 1; i++) {
            float t = Math.min(1f, i / (float) steps);
            int action = i == 0 ? 211 : i == steps + 1 ? 212 : 213;
            MotionEvent event = windowEvent(activity, down, action, tool, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t);
            if (generic) activity.dispatchGenericMotionEvent(event);
            else activity.dispatchTouchEvent(event);
            // The caller keeps the incoming event: the activity recycles only its own copy.
            assertEquals(action, event.getActionMasked());
            event.recycle();
        }
        idle();
    }

    private static int pixel(Bitmap window, InkView ink, float[] at) {
        int[] origin = new int[2];
        ink.getLocationInWindow(origin);
        return window.getPixel(Math.round(origin[0] + at[0]), Math.round(origin[1] + at[1]));
    }

    private static Map<DetailTiles.Tile, Bitmap> tiles(PdfDetailLayer detail) {
        return ReflectionHelpers.getField(detail, "cache");
    }

    /** Taps the footer's page chip ("쪽 탐색 N / M ▾") and waits for the navigator and its previews. */
    private Dialog openNavigator(MainActivity activity) {
        this.<View>field(activity, "status").performClick();
        settleDialog(activity);
        NavigatorDialog navigator = ReflectionHelpers.getField(activity, "pageNavigator");
        assertNotNull("the navigator did not open", navigator);
        Dialog dialog = ReflectionHelpers.getField(navigator, "dialog");
        assertTrue(dialog.isShowing());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        for (int i = 0; i < 40 && !previewsReady(dialog.getWindow().getDecorView()); i++) settleDialog(activity);
        return dialog;
    }

    private static boolean previewsReady(View root) {
        List<ImageView> previews = previews(root);
        if (previews.isEmpty()) return false;
        for (ImageView preview : previews) if (preview.getDrawable() == null) return false;
        return true;
    }

    private static List<ImageView> previews(View root) {
        List<ImageView> found = new ArrayList<>();
        collect(list(root), ImageView.class, found);
        return found;
    }

    private static ListView list(View root) {
        ListView list = firstOf(root, ListView.class);
        assertNotNull(list);
        return list;
    }

    private static <T extends View> T firstOf(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
        }
    }

    private static View clickable(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        return view;
    }

    private static TextView findText(View root, String text) {
        return findText(root, text, false);
    }

    /** The first visible TextView whose text is (or, with partial, contains) the text. */
    private static TextView findText(View root, String text, boolean partial) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (TextView view : views) {
            String shown = view.getText().toString();
            if (partial ? shown.contains(text) : shown.equals(text)) return view;
        }
        return null;
    }

    private static View findDescribed(View root, String description) {
        List<View> views = new ArrayList<>();
        collect(root, View.class, views);
        for (View view : views) {
            if (view.getContentDescription() != null && description.contentEquals(view.getContentDescription())) return view;
        }
        throw new AssertionError("no view described " + description);
    }

    /** Serves the PDF under a content Uri with a display name, as a file manager's provider does. */
    private static Uri servePdf(File pdf, String displayName) {
        String authority = "kr.co.garrano.pdf.test.files";
        Robolectric.setupContentProvider(PdfFiles.class, authority);
        PdfFiles.files.put(pdf.getName(), pdf);
        PdfFiles.names.put(pdf.getName(), displayName);
        return new Uri.Builder().scheme("content").authority(authority).appendPath(pdf.getName()).build();
    }

    /** Another app's content provider: OpenableColumns for the name and size, and the file's bytes. */
    public static class PdfFiles extends ContentProvider {
        static final java.util.HashMap<String, File> files = new java.util.HashMap<>();
        static final java.util.HashMap<String, String> names = new java.util.HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = files.get(uri.getLastPathSegment());
            if (file == null) return null;
            String[] columns = projection == null
                    ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = names.get(uri.getLastPathSegment());
                else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = files.get(uri.getLastPathSegment());
            if (file == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
