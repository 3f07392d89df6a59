/*
 * Drives MainActivity under Robolectric through its own buttons, dialogs, navigator and pickers,
 * then inspects what the activity writes. The features covered are solution pages, notebooks, text
 * search, PDF export and sharing. Each test builds a PDF with TestPdfs and opens it via Host. It
 * then reads the JSON files under Host.pagesDir, or reopens the exported or shared PDF with
 * pdfbox-android to check page count, text layer, page labels and pixels. Dialog helpers rely on
 * call order: each takes ShadowAlertDialog.getLatestAlertDialog(), so the tap that opens a dialog
 * must come just before it is read. Pixel checks go through inkPixels, imagePixel and paperLines.
 */
package kr.co.garrano.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * J10 solution pages, J11 notebooks, J12 text search, J13 PDF export, J14 direct PDF share and
 * J15 page image share, driven through MainActivity's own views, dialogs and pickers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PagesExportTest {
    /**
     * A fresh folder for every test, so tests can reuse file names such as "two.pdf" without
     * clashing.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** J10: "+ 풀이 쪽" on page 2 adds a blank page between pages 2 and 3, stored in solutions.json. */
    @Test
    public void addsSolutionPageAfterCurrent() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("three.pdf"), 3));
        Host.tap(activity, "다음 페이지");
        Host.settle(activity);
        Host.tap(activity, "+ 풀이 쪽");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2쪽 뒤에 풀이 쪽을 추가할까요?", shadowOf(confirm).getTitle().toString());
        Host.press(confirm, AlertDialog.BUTTON_POSITIVE);
        Host.settle(activity);

        SolutionPages layout = layout(activity);
        // Host.pageIndex gives a page id, not a screen position: source pages keep ids 0 to 2 and
        // the new solution page gets id 3. position(3) is its zero-based place in reading order,
        // 2, right after page 2. count is 3 source pages plus 1 solution page.
        int page = Host.pageIndex(activity);
        assertTrue(layout.isSolution(page));
        assertEquals(2, layout.position(page));
        assertEquals(4, layout.count());
        assertEquals("2쪽 풀이 1", layout.label(page));
        Bitmap blank = Host.page(activity);
        // Five points down the centre column must be opaque white, so the solution page shows no
        // source content.
        for (float y : new float[]{0.1f, 0.25f, 0.5f, 0.75f, 0.9f})
            assertEquals(0xffffffff, blank.getPixel(blank.getWidth() / 2, Math.round(blank.getHeight() * y)));
        JSONObject saved = Host.json(new File(Host.pagesDir(activity), "solutions.json"));
        assertEquals(3, saved.getInt("sourceCount"));
        // Anchors hold zero-based source indices, so page 2 is stored as 1.
        assertEquals("[1]", saved.getJSONArray("solutionAnchors").toString());

        // The next page after the solution page is page 3.
        Host.tap(activity, "다음 페이지");
        Host.settle(activity);
        // Id 2 is source page 3, so next-page follows reading order from id 3 rather than id
        // order.
        assertEquals(2, Host.pageIndex(activity));
    }

    /** J10: the navigator's ⋮ moves a solution page up and down, sends it to the trash and restores it. */
    @Test
    public void navigatorMovesDeletesAndRestoresSolutionPages() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("two.pdf"), 2));
        // Both taps happen on page 1, so both solutions anchor to source index 0, giving [0,0].
        for (int i = 0; i < 2; i++) {
            Host.tap(activity, "+ 풀이 쪽");
            Host.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
            Host.settle(activity);
        }
        File solutions = new File(Host.pagesDir(activity), "solutions.json");
        assertEquals("[0,0]", Host.json(solutions).getJSONArray("solutionAnchors").toString());
        // Ids 2 and 3 are "1쪽 풀이 1" and "1쪽 풀이 2", both after page 1.

        manage(activity, "1쪽 풀이 2", "같은 교재의 이전 풀이 앞으로");
        // Moving id 3 ahead gives reading order page 1, id 3, id 2, page 2, so id 3 sits at
        // position 1.
        assertEquals("[3,2]", Host.json(solutions).getJSONArray("solutionOrder").toString());
        assertEquals(1, layout(activity).position(3));

        manage(activity, "1쪽 풀이 2", "같은 교재의 다음 풀이 뒤로");
        assertEquals("[2,3]", Host.json(solutions).getJSONArray("solutionOrder").toString());

        manage(activity, "1쪽 풀이 1", "풀이 휴지통으로");
        AlertDialog trash = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("이 풀이 쪽을 휴지통으로 옮길까요?", shadowOf(trash).getTitle().toString());
        Host.press(trash, AlertDialog.BUTTON_POSITIVE);
        Host.settle(activity);
        // Trashing id 2 removes it from solutionOrder and the layout, leaving 2 source pages plus
        // 1 solution.
        assertEquals("[3]", Host.json(solutions).getJSONArray("solutionOrder").toString());
        assertFalse(layout(activity).contains(2));
        assertEquals(3, layout(activity).count());

        Dialog navigator = Host.openNavigator(activity);
        // The trash entry shows one page; choosing it brings up a restore confirmation.
        Host.tapIn(navigator, "풀이 휴지통 1");
        Host.choose(ShadowAlertDialog.getLatestAlertDialog(), "1쪽 풀이 1");
        AlertDialog restore = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1쪽 풀이 1을 복구할까요?", shadowOf(restore).getTitle().toString());
        Host.press(restore, AlertDialog.BUTTON_POSITIVE);
        Host.settle(activity);
        assertTrue(layout(activity).contains(2));
        assertEquals(4, layout(activity).count());
        // Only the length is checked, so where the restored id lands in the order is left open;
        // both anchors must still be source index 0.
        JSONArray order = Host.json(solutions).getJSONArray("solutionOrder");
        assertEquals(2, order.length());
        assertEquals("[0,0]", Host.json(solutions).getJSONArray("solutionAnchors").toString());
    }

    /** J11: a ruled notebook opens with its paper; "+ 노트 쪽" keeps the paper; "이 쪽 종이 양식" makes it grid. */
    @Test
    public void notebookPagesAndPaperTemplate() throws Exception {
        MainActivity activity = Host.start();
        newNotebook(activity, "수학 노트", "줄 노트");

        // Private fields are read by name through reflection; renaming them in MainActivity breaks
        // this test at run time, not at compile time.
        assertTrue(ReflectionHelpers.<Boolean>getField(activity, "notebook"));
        assertEquals("수학 노트", ReflectionHelpers.getField(activity, "docName"));
        File source = ReflectionHelpers.getField(activity, "sourceFile");
        assertTrue(source.isFile());
        assertEquals(1, layout(activity).sourceCount());
        // lines[0] counts horizontal rulings and lines[1] vertical ones; ruled paper must give
        // many rows and no columns.
        int[] lines = paperLines(Host.page(activity));
        assertTrue("ruled lines " + lines[0], lines[0] > 20);
        assertEquals(0, lines[1]);
        JSONObject settings = Host.json(new File(Host.pagesDir(activity), "settings.json")).getJSONObject("settings");
        assertTrue(settings.getBoolean("notebook"));
        // pageTemplates keys are page ids written as strings, so id 0 is "0".
        assertEquals("ruled", settings.getJSONObject("pageTemplates").getString("0"));

        Host.tap(activity, "+ 노트 쪽");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("노트 쪽을 추가할까요?", shadowOf(confirm).getTitle().toString());
        Host.press(confirm, AlertDialog.BUTTON_POSITIVE);
        Host.settle(activity);
        int page = Host.pageIndex(activity);
        // The added notebook page gets id 1, and its template entry "1" must be ruled like the
        // first page.
        assertEquals(1, page);
        assertEquals("노트 2쪽", layout(activity).label(page));
        assertTrue(paperLines(Host.page(activity))[0] > 20);
        settings = Host.json(new File(Host.pagesDir(activity), "settings.json")).getJSONObject("settings");
        assertEquals("ruled", settings.getJSONObject("pageTemplates").getString("1"));
        // A notebook also writes solutions.json once a page is added.
        assertTrue(new File(Host.pagesDir(activity), "solutions.json").isFile());

        Host.documentMenu(activity, "이 쪽 종이 양식");
        AlertDialog paper = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("이 쪽 종이 양식", shadowOf(paper).getTitle().toString());
        Host.choose(paper, "격자 노트");
        Host.settle(activity);
        settings = Host.json(new File(Host.pagesDir(activity), "settings.json")).getJSONObject("settings");
        assertEquals("grid", settings.getJSONObject("pageTemplates").getString("1"));
        // Only id 1 changed while id 0 stayed ruled, so templates are stored per page.
        assertEquals("ruled", settings.getJSONObject("pageTemplates").getString("0"));
        lines = paperLines(Host.page(activity));
        assertTrue(lines[0] > 20);
        // Grid paper adds vertical rulings, so both counts must be high.
        assertTrue("grid columns " + lines[1], lines[1] > 15);
    }

    /** J11: a blank notebook from the empty state, then a grid one from the document menu. */
    @Test
    public void notebookBlankAndGridPaper() throws Exception {
        MainActivity activity = Host.start();
        newNotebook(activity, "빈 노트", "빈 종이");
        // Kept to prove that the notebook made from the document menu is a new document with its
        // own id.
        String blankId = Host.docId(activity);
        int[] lines = paperLines(Host.page(activity));
        // Blank paper leaves the sampled column and row fully white, so both counts are zero.
        assertEquals(0, lines[0]);
        assertEquals(0, lines[1]);
        assertEquals("blank", Host.json(new File(Host.pagesDir(activity), "settings.json"))
                .getJSONObject("settings").getJSONObject("pageTemplates").getString("0"));

        Host.documentMenu(activity, "새 노트 만들기");
        nameNotebook(activity, "격자 노트", "격자 노트");
        assertFalse(blankId.equals(Host.docId(activity)));
        lines = paperLines(Host.page(activity));
        assertTrue(lines[0] > 20);
        assertTrue(lines[1] > 15);
        assertEquals("grid", Host.json(new File(Host.pagesDir(activity), "settings.json"))
                .getJSONObject("settings").getJSONObject("pageTemplates").getString("0"));
    }

    /** J12: navigator "본문 검색" lists the pages holding a word; a tap jumps there; no hit says so. */
    @Test
    public void searchesTextAndJumpsToHit() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("three.pdf"), 3));

        AlertDialog search = openSearch(activity);
        assertEquals("교재 본문 검색", shadowOf(search).getTitle().toString());
        // search returns only after the dialog's progress texts are gone; this query is expected
        // to match all three pages.
        ListView results = search(activity, search, "page");
        assertEquals(3, results.getAdapter().getCount());
        for (int i = 0; i < 3; i++)
            assertTrue(String.valueOf(results.getAdapter().getItem(i)).startsWith((i + 1) + "쪽   "));
        assertNotNull(Host.find(search.getWindow().getDecorView(), "찾은 쪽 3개 · 눌러서 이동"));

        results = search(activity, search, "Page 3");
        assertEquals(1, results.getAdapter().getCount());
        String hit = String.valueOf(results.getAdapter().getItem(0));
        assertTrue(hit, hit.startsWith("3쪽   ") && hit.contains("Page 3"));
        // The click should close the dialog and jump to id 2, the third page.
        shadowOf(results).performItemClick(0);
        Host.settle(activity);
        assertFalse(search.isShowing());
        assertEquals(2, Host.pageIndex(activity));
        Bitmap third = Host.page(activity);
        // Page 3 is expected white at three quarters of its height and TestPdfs.RED at a quarter,
        // which tells it apart from page 1.
        assertEquals(0xffffffff, third.getPixel(third.getWidth() / 2, third.getHeight() * 3 / 4));
        assertEquals(TestPdfs.RED, third.getPixel(third.getWidth() / 2, third.getHeight() / 4));

        // The jump closed the dialog, so a new one is opened for the no-hit query.
        search = openSearch(activity);
        results = search(activity, search, "photosynthesis");
        assertEquals(0, results.getAdapter().getCount());
        assertNotNull(Host.find(search.getWindow().getDecorView(), "일치하는 원문이 없어요."));
    }

    /**
     * J13, request 102: the searchable export keeps the source pages (their text still found by
     * PDFTextStripper), adds the solution page after page 1, and draws the ink on both.
     */
    @Test
    public void exportsSearchablePdfWithInkAndSolutionPage() throws Exception {
        MainActivity activity = inkedWithSolution();
        Host.tap(activity, "다음 페이지");
        Host.settle(activity);
        // From the solution page, next-page lands on source page 2, id 1.
        assertEquals(1, Host.pageIndex(activity));
        // A third stroke, at 30% height, so each exported page carries ink at its own height.
        Host.stroke(activity, 0.2f, 0.3f, 0.8f, 0.3f);
        File out = temp.newFile("searchable.pdf");
        // 102 is the request code of the save picker for the searchable kind, as returned by
        // exportToFile.
        assertEquals(102, exportToFile(activity, "전체 · 원문 검색 유지", out));
        Host.settle(activity);
        assertEquals("필기가 보이는 PDF를 저장했어요",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // text takes one-based page numbers while render takes zero-based indices, so text(pdf, 2)
        // and render(pdf, 1) are both the solution page.
        try (PDDocument pdf = PDDocument.load(out)) {
            assertEquals(3, pdf.getNumberOfPages());
            assertTrue(text(pdf, 1).contains("Page 1"));
            // The inserted solution page has no text layer, so its extracted text is blank.
            assertEquals("", text(pdf, 2).trim());
            assertTrue(text(pdf, 3).contains("Page 2"));
            // Source pages keep their numbers as labels while the solution page carries the app's
            // label.
            assertEquals("[1, 1쪽 풀이 1, 2]", java.util.Arrays.toString(
                    pdf.getDocumentCatalog().getPageLabels().getLabelsByPageIndices()));
            Bitmap first = render(pdf, 0);
            assertTrue(inkPixels(first, 0.4f) > first.getWidth() / 3);
            assertEquals(TestPdfs.BLUE, first.getPixel(first.getWidth() / 2, first.getHeight() * 3 / 4));
            Bitmap solution = render(pdf, 1);
            assertTrue(inkPixels(solution, 0.5f) > solution.getWidth() / 3);
            // Zero counts at the other strokes' heights show each stroke only on its own page;
            // page 1's 40% stroke must not appear on the solution page, for example.
            assertEquals(0, inkPixels(solution, 0.25f));
            assertEquals(0, inkPixels(first, 0.3f));
            Bitmap second = render(pdf, 2);
            assertTrue(inkPixels(second, 0.3f) > second.getWidth() / 3);
            assertEquals(0, inkPixels(second, 0.4f));
            assertEquals(TestPdfs.RED, second.getPixel(second.getWidth() / 2, second.getHeight() / 4));
        }
    }

    /** J13, request 105: every page as an image, ink drawn, no text layer left. */
    @Test
    public void exportsFlattenedPdf() throws Exception {
        MainActivity activity = inkedWithSolution();
        File out = temp.newFile("images.pdf");
        // Request code 105 belongs to the flattened kind.
        assertEquals(105, exportToFile(activity, "전체 · 원문을 이미지로", out));
        Host.settle(activity);
        try (PDDocument pdf = PDDocument.load(out)) {
            assertEquals(3, pdf.getNumberOfPages());
            // Every page is only an image now, so the stripper finds no "Page" text on page 1.
            assertFalse(text(pdf, 1).contains("Page"));
            Bitmap first = render(pdf, 0);
            assertTrue(inkPixels(first, 0.4f) > first.getWidth() / 3);
            // Colour is read from the image samples, not the render, for the reason given on
            // imagePixel.
            assertTrue(isBlue(imagePixel(pdf, 0, 0.5f, 0.75f)));
            Bitmap solution = render(pdf, 1);
            assertTrue(inkPixels(solution, 0.5f) > solution.getWidth() / 3);
        }
    }

    /** J13, request 106: the pages ticked in the navigator, and only those. */
    @Test
    public void exportsSelectedPages() throws Exception {
        MainActivity activity = inkedWithSolution();
        Dialog navigator = Host.openNavigator(activity);
        Host.tapIn(navigator, "제출할 쪽 선택");
        // Only source pages 1 and 2 are ticked; the solution page between them is left out.
        Host.tapIn(navigator, "1쪽");
        Host.tapIn(navigator, "2쪽");
        Host.tapIn(navigator, "2쪽 제출");
        Host.settle(activity);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("선택한 2쪽 보내기", shadowOf(choice).getTitle().toString());
        Host.choose(choice, "파일로 저장");
        File out = temp.newFile("selected.pdf");
        // 106 is the request code for a selected-pages save.
        assertEquals(106, answerSavePicker(activity, out));
        Host.settle(activity);
        try (PDDocument pdf = PDDocument.load(out)) {
            assertEquals(2, pdf.getNumberOfPages());
            Bitmap first = render(pdf, 0);
            assertTrue(inkPixels(first, 0.4f) > first.getWidth() / 3);
            Bitmap second = render(pdf, 1);
            // The second output page must be source page 2: red at a quarter height in its image
            // data and no ink at 50%, where only the unticked solution page had a stroke.
            assertTrue(isRed(imagePixel(pdf, 1, 0.5f, 0.25f)));
            assertEquals(0, inkPixels(second, 0.5f));
        }
    }

    /** J13: the picked original and the stored source are both refused as targets and stay whole. */
    @Test
    public void refusesSourceAsExportTarget() throws Exception {
        File original = TestPdfs.make(temp.newFile("two.pdf"), 2);
        // Snapshot of the picked file, compared byte for byte after each refused export.
        byte[] before = Files.readAllBytes(original.toPath());
        MainActivity activity = Host.open(original);
        Host.stroke(activity, 0.2f, 0.4f, 0.8f, 0.4f);
        File stored = ReflectionHelpers.getField(activity, "sourceFile");

        // The stored copy is compared with the same snapshot, so it must hold exactly the picked
        // file's bytes.
        for (File target : new File[]{original, stored}) {
            // The picker still opens and returns 102; the refusal only shows afterwards as the
            // failure dialog.
            assertEquals(102, exportToFile(activity, "전체 · 원문 검색 유지", target));
            Host.settle(activity);
            AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("작업을 완료하지 못했어요", shadowOf(failed).getTitle().toString());
            assertTrue(String.valueOf(shadowOf(failed).getMessage()).contains("원본"));
            // Dismissed so the next round does not read this dialog as its latest.
            failed.dismiss();
            assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(target.toPath())));
        }
    }

    /** J14: "바로 보내기" gives a chooser whose sharedpdf Uri serves the PDF, searchable or flattened. */
    @Test
    public void sharesPdfDirectly() throws Exception {
        MainActivity activity = inkedWithSolution();
        // false exports the searchable kind and true the flattened one, both through the same
        // chooser path.
        for (boolean flat : new boolean[]{false, true}) {
            Host.documentMenu(activity, "필기가 보이는 PDF로 내보내기");
            Host.choose(ShadowAlertDialog.getLatestAlertDialog(), flat ? "전체 · 원문을 이미지로" : "전체 · 원문 검색 유지");
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("PDF 보내기", shadowOf(choice).getTitle().toString());
            Host.choose(choice, "바로 보내기");
            Host.settle(activity);

            Uri uri = chooserStream(activity, "application/pdf");
            assertEquals("content", uri.getScheme());
            assertEquals("kr.co.garrano.pdf.sharedpdf", uri.getAuthority());
            // A file:// pick has no display name, so the document is called "자료.pdf".
            assertEquals(base(activity) + "_필기.pdf", displayName(activity, uri));
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 PDDocument pdf = PDDocument.load(in)) {
                assertEquals(3, pdf.getNumberOfPages());
                // Text on page 1 survives only in the searchable kind.
                assertEquals(!flat, text(pdf, 1).contains("Page 1"));
                Bitmap first = render(pdf, 0);
                assertTrue(inkPixels(first, 0.4f) > first.getWidth() / 3);
                // Index 1 is the solution page, checked for its 50% stroke.
                assertTrue(inkPixels(render(pdf, 1), 0.5f) > first.getWidth() / 3);
            }
        }
    }

    /** J15: "이 쪽 이미지 보내기 · PNG" gives a chooser whose pageimages Uri serves the page with its ink. */
    @Test
    public void sharesCurrentPageAsPng() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("two.pdf"), 2));
        // One stroke across page 1 at 40% height, the only ink in the document.
        Host.stroke(activity, 0.2f, 0.4f, 0.8f, 0.4f);
        Host.documentMenu(activity, "이 쪽 이미지 보내기 · PNG");

        Uri uri = chooserStream(activity, "image/png");
        assertEquals("kr.co.garrano.pdf.pageimages", uri.getAuthority());
        // The name is the base name plus the one-based page number, "_1쪽.png" for the first page.
        assertEquals(base(activity) + "_1쪽.png", displayName(activity, uri));
        Bitmap png;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            png = BitmapFactory.decodeStream(in);
        }
        assertNotNull(png);
        // Width over height must be 0.75 within 0.01; 600 by 800 gives exactly 0.75.
        assertEquals(3f / 4f, png.getWidth() / (float) png.getHeight(), 0.01f);
        assertTrue(inkPixels(png, 0.4f) > png.getWidth() / 3);
        // No ink near the top, so the stroke stays at its own height.
        assertEquals(0, inkPixels(png, 0.1f));
        // The PNG is decoded straight into a bitmap, with no red and blue swap, so isBlue can read
        // getPixel directly.
        assertTrue(isBlue(png.getPixel(png.getWidth() / 2, png.getHeight() * 3 / 4)));
        // Five pixels in from the right edge at a tenth of the height must be plain white page.
        assertEquals(0xffffffff, png.getPixel(png.getWidth() - 5, png.getHeight() / 10));
    }

    // ---- helpers ----

    /** two.pdf open, a stroke across page 1 at 40% height, a solution page after it with a stroke at 50%. */
    MainActivity inkedWithSolution() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("two.pdf"), 2));
        Host.stroke(activity, 0.2f, 0.4f, 0.8f, 0.4f);
        // One stroke after drawing on page 1, and again one after drawing on the solution page, so
        // getInk reports the current page's strokes only.
        assertEquals(1, Host.inkView(activity).getInk().length());
        Host.tap(activity, "+ 풀이 쪽");
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Host.settle(activity);
        // Drawn on the new solution page, which is now showing.
        Host.stroke(activity, 0.2f, 0.5f, 0.8f, 0.5f);
        assertEquals(1, Host.inkView(activity).getInk().length());
        return activity;
    }

    /** Document menu → "필기가 보이는 PDF로 내보내기" → the choice → "파일로 저장" → "저장 위치 선택" → the picker. */
    static int exportToFile(MainActivity activity, String choice, File target) {
        Host.documentMenu(activity, "필기가 보이는 PDF로 내보내기");
        // Each dialog is taken right after the choice that opened it; another dialog shown in
        // between would be taken instead.
        AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("어떤 PDF를 보낼까요?", shadowOf(kinds).getTitle().toString());
        Host.choose(kinds, choice);
        AlertDialog send = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PDF 보내기", shadowOf(send).getTitle().toString());
        Host.choose(send, "파일로 저장");
        // The save picker's request code tells which export kind the activity started.
        return answerSavePicker(activity, target);
    }

    /** Confirms the export dialog and answers its ACTION_CREATE_DOCUMENT picker with the file. */
    static int answerSavePicker(MainActivity activity, File target) {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the positive button is what must start the ACTION_CREATE_DOCUMENT picker
        // checked next.
        Host.press(confirm, AlertDialog.BUTTON_POSITIVE);
        // getNextStartedActivityForResult consumes the queued start; null means no picker was
        // launched.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picker);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("application/pdf", picker.intent.getType());
        // The target file is handed back to the activity as the picker's result.
        Host.answer(activity, picker, target);
        return picker.requestCode;
    }

    /** The stream of the share chooser the activity started last. */
    static Uri chooserStream(MainActivity activity, String type) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no chooser", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The read grant on the chooser lets the receiving app open the content Uri.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(uri);
        assertEquals("content", uri.getScheme());
        return uri;
    }

    /** The document's name without ".pdf", as the shared files are named. */
    static String base(MainActivity activity) {
        // Case-insensitive and anchored at the end, so "자료.PDF" becomes "자료" and a name without
        // the suffix is unchanged.
        return ReflectionHelpers.<String>getField(activity, "docName").replaceFirst("(?i)\\.pdf$", "");
    }

    static String displayName(MainActivity activity, Uri uri) {
        // A query with no projection; getColumnIndexOrThrow fails the test if the provider gives
        // no DISPLAY_NAME column.
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
        }
    }

    static String text(PDDocument pdf, int page) throws Exception {
        PDFTextStripper stripper = new PDFTextStripper();
        // PDFTextStripper pages are one-based and inclusive, so equal start and end extract that
        // single page.
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        return stripper.getText(pdf);
    }

    static Bitmap render(PDDocument pdf, int page) throws Exception {
        // Zero-based page index at scale 2, two pixels per PDF unit.
        return new PDFRenderer(pdf).renderImage(page, 2f);
    }

    /** Dark (ink) pixels in the band of rows at 3% either side of the height fraction. */
    static int inkPixels(Bitmap page, float y) {
        int count = 0;
        // For a height of 1000 and y = 0.4 the band runs from row 370 to row 430 inclusive.
        int from = Math.round(page.getHeight() * (y - 0.03f)), to = Math.round(page.getHeight() * (y + 0.03f));
        for (int x = 0; x < page.getWidth(); x++) {
            for (int row = from; row <= to; row++) {
                int pixel = page.getPixel(x, row);
                // The break counts each column at most once, so the result is the number of
                // columns with a dark pixel (all channels below 90) in the band. It can reach the
                // width at most, and the tests' width / 3 threshold needs a stroke across more
                // than a third of the page.
                if (Color.red(pixel) < 90 && Color.green(pixel) < 90 && Color.blue(pixel) < 90) { count++; break; }
            }
        }
        return count;
    }

    /**
     * A pixel of the page's one image, read from the image data the PDF holds (as 0xffRRGGBB).
     * Flattened pages are checked this way: pdfbox-android decodes images with
     * copyPixelsFromBuffer in RGBA order, which the host's native bitmaps (BGRA) show with red
     * and blue swapped.
     */
    static int imagePixel(PDDocument pdf, int page, float x, float y) throws Exception {
        PDResources resources = pdf.getPage(page).getResources();
        PDImageXObject image = null;
        // Keeps the last XObject listed; the asserts below require an 8-bit, three-component
        // image.
        for (COSName name : resources.getXObjectNames()) image = (PDImageXObject) resources.getXObject(name);
        assertNotNull("no image on page " + page, image);
        assertEquals(8, image.getBitsPerComponent());
        assertEquals(3, image.getColorSpace().getNumberOfComponents());
        byte[] data;
        // createInputStream gives the stream's decoded bytes, read here as three bytes per pixel,
        // row after row.
        try (InputStream in = image.getStream().createInputStream()) {
            data = IOUtils.toByteArray(in);
        }
        // For a 100 by 200 image at x = 0.5, y = 0.75: row 150, column 50, offset (150 * 100 + 50)
        // * 3 = 45150.
        int at = (Math.round(image.getHeight() * y) * image.getWidth() + Math.round(image.getWidth() * x)) * 3;
        // & 0xff turns Java's signed bytes into 0 to 255 before building the colour.
        return Color.rgb(data[at] & 0xff, data[at + 1] & 0xff, data[at + 2] & 0xff);
    }

    static boolean isBlue(int pixel) {
        // One channel above 200 and the other two below 60 leaves room for colours that are not
        // exact.
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60 && Color.green(pixel) < 60;
    }

    static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60 && Color.green(pixel) < 60;
    }

    static AlertDialog openSearch(MainActivity activity) {
        // The navigator entry opens the search dialog, which is then the latest dialog.
        Host.tapIn(Host.openNavigator(activity), "본문 검색");
        Host.settle(activity);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the query into the search dialog, taps "찾기", waits, and gives the result list. */
    static ListView search(MainActivity activity, AlertDialog dialog, String query) {
        View root = dialog.getWindow().getDecorView();
        Host.editText(dialog).setText(query);
        Host.tapIn(dialog, "찾기");
        // The search runs on its own thread and reports in batches: wait for the closing status.
        long deadline = System.currentTimeMillis() + 30_000;
        do {
            Host.settle(activity);
            if (System.currentTimeMillis() > deadline) throw new AssertionError("search did not finish");
        } while (Host.find(root, "원문을 확인하는 중…") != null || Host.findContaining(root, "쪽 검색 중") != null);
        // The first ListView in the dialog's view tree is taken as the result list.
        return Host.first(root, ListView.class);
    }

    /** Empty state "새 노트 만들기" → name → "종이 선택" → the paper. */
    static void newNotebook(MainActivity activity, String name, String paper) {
        Host.tap(activity, "새 노트 만들기");
        // nameNotebook is shared with the document-menu path, which opens the same naming dialog.
        nameNotebook(activity, name, paper);
    }

    static void nameNotebook(MainActivity activity, String name, String paper) {
        AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("새 노트 만들기", shadowOf(naming).getTitle().toString());
        Host.editText(naming).setText(name);
        // Confirming the name must open the paper dialog, read next as the latest one.
        Host.press(naming, AlertDialog.BUTTON_POSITIVE);
        AlertDialog papers = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("노트 종이", shadowOf(papers).getTitle().toString());
        Host.choose(papers, paper);
        Host.settle(activity);
    }

    /**
     * Counts paper rulings: horizontal lines met going down a column, and vertical lines met going
     * across a row, both taken half a ruling in from the edge (rulings are 4% of the width apart).
     */
    static int[] paperLines(Bitmap page) {
        // For a width of 1000 the offset is 20 pixels, half of a 40-pixel gap.
        int offset = Math.round(page.getWidth() * 0.02f);
        int rows = 0, columns = 0;
        boolean inLine = false;
        for (int y = 0; y < page.getHeight(); y++) {
            boolean ruled = page.getPixel(offset, y) != 0xffffffff;
            if (ruled && !inLine) rows++;
            // A run of consecutive non-white pixels counts once, on its first pixel, so a line
            // several pixels thick is one line; any other non-white mark on the path counts as
            // well.
            inLine = ruled;
        }
        inLine = false;
        for (int x = 0; x < page.getWidth(); x++) {
            boolean ruled = page.getPixel(x, offset) != 0xffffffff;
            if (ruled && !inLine) columns++;
            inLine = ruled;
        }
        return new int[]{rows, columns};
    }

    static SolutionPages layout(MainActivity activity) {
        // Callers fetch the field afresh after each step rather than keeping one reference.
        return ReflectionHelpers.getField(activity, "solutionPages");
    }

    /** Navigator → the page's ⋮ → the named action of its management sheet. */
    static void manage(MainActivity activity, String page, String action) {
        // The page's ⋮ button is found by its text, the page label followed by " 순서·삭제 관리".
        Host.tapIn(Host.openNavigator(activity), page + " 순서·삭제 관리");
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page + " 관리", shadowOf(sheet).getTitle().toString());
        Host.choose(sheet, action);
        Host.settle(activity);
    }
}
