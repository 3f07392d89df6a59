/*
 * Robolectric tests that open a one-page PDF in MainActivity through Host and exercise the
 * reader's writing tools. They cover pen, highlighter, eraser, shapes, finger writing, favourites,
 * lasso edits, text boxes and inserted images, using taps on labelled controls and stylus strokes
 * in page fractions. Every check reads ink through ink(), which settles the activity and asserts
 * that InkView's ink and the saved page-N.json agree, so each assertion also covers saving.
 * Coordinates are compared within EPS, colours as ARGB ints and widths as the fractions stored in
 * the item JSON. All tests run in a landscape 1280 × 800 dp mdpi configuration.
 */
package kr.co.garrano.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J5–J8: ink, lasso, text boxes and images, drawn with stylus events on the InkView. Every check
 * reads the page's ink as InkView holds it and as page-N.json holds it, which must agree.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class InkTest {
    private static final int STYLUS = MotionEvent.TOOL_TYPE_STYLUS, FINGER = MotionEvent.TOOL_TYPE_FINGER;
    /**
     * The ARGB values the stored items are expected to carry for each palette colour.
     */
    private static final int BLACK = 0xFF212D41, RED = 0xFFD84B4B, BLUE = 0xFF356DCF, GREEN = 0xFF258466,
            YELLOW = 0xFFFFDB42;
    /**
     * Float fractions such as .2f differ slightly from their double values, so every coordinate
     * and width check uses this tolerance.
     */
    private static final double EPS = 1e-4;

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** The lasso clipboard is static and would outlive the test. */
    @After
    public void clearClipboard() {
        InkView.clearSessionClipboard();
    }

    /** J5: pen colour from the dialog and the quick palette, 필기 굵기, ↶ ↷ and "이 쪽 필기 지우기". */
    @Test
    public void penColourWidthUndoRedoAndClear() throws Exception {
        MainActivity activity = open();
        Host.tap(activity, "펜 ▾");
        Host.tapIn(ShadowAlertDialog.getLatestAlertDialog(), "빨강");
        // 굵게 gives the 0.008 width checked below, twice the 0.004 of the unchanged black pen in
        // the other tests.
        Host.tap(activity, "필기 굵기 · 보통");
        Host.choose("굵게");
        Host.draw(activity, STYLUS, .2f, .2f, .4f, .25f, .6f, .3f);
        JSONArray ink = ink(activity);
        assertEquals(1, ink.length());
        // Every sampled point is kept, so three events give three stored points.
        assertLine(ink.getJSONObject(0), RED, .008, .2f, .2f, .4f, .25f, .6f, .3f);
        assertFalse(ink.getJSONObject(0).getBoolean("highlighter"));

        // The quick palette changes only the colour; the width stays at 0.008.
        Host.tap(activity, "펜 파랑 색으로 변경");
        Host.draw(activity, STYLUS, .2f, .4f, .6f, .4f);
        ink = ink(activity);
        assertEquals(2, ink.length());
        assertLine(ink.getJSONObject(1), BLUE, .008, .2f, .4f, .6f, .4f);

        Host.tap(activity, "되돌리기");
        assertEquals(1, ink(activity).length());
        Host.tap(activity, "다시 실행");
        // Redo must bring back the exact JSON, point for point.
        assertEquals(ink.toString(), ink(activity).toString());

        Host.tap(activity, "이 쪽 필기 지우기");
        // The confirmation dialog's button has the same label as the toolbar control that opened
        // it.
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), "이 쪽 필기 지우기");
        assertEquals(0, ink(activity).length());
        Host.tap(activity, "되돌리기");
        // Clearing the page is itself one undo step, and undoing it restores both strokes.
        assertEquals(ink.toString(), ink(activity).toString());
    }

    /** J5: 형광펜 with its 농도, the partial eraser, the stroke eraser for highlights only, eraser size. */
    @Test
    public void highlighterOpacityAndEraserModes() throws Exception {
        MainActivity activity = open();
        Host.tap(activity, "형광펜");
        Host.tap(activity, "형광펜 ▾");
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), "농도 31%");
        Host.choose("진하게 · 56%");
        Host.draw(activity, STYLUS, .1f, .3f, .3f, .3f, .5f, .3f, .7f, .3f);
        Host.tap(activity, "펜");
        Host.draw(activity, STYLUS, .1f, .4f, .3f, .4f, .5f, .4f, .7f, .4f);
        JSONArray ink = ink(activity);
        assertEquals(2, ink.length());
        JSONObject marker = ink.getJSONObject(0);
        assertTrue(marker.getBoolean("highlighter"));
        assertEquals(144, marker.getInt("opacity"));
        // The highlighter's width is 0.012, three times the pen's 0.004.
        assertLine(marker, YELLOW, .012, .1f, .3f, .3f, .3f, .5f, .3f, .7f, .3f);
        assertLine(ink.getJSONObject(1), BLACK, .004, .1f, .4f, .3f, .4f, .5f, .4f, .7f, .4f);

        // Partial erasing (the default) across both lines at x = 0.4 cuts each in two.
        Host.tap(activity, "지우개");
        Host.draw(activity, STYLUS, .4f, .25f, .4f, .35f, .4f, .45f);
        ink = ink(activity);
        // Each line is cut once, giving four pieces in the order of their lines: both highlight
        // pieces first, then both pen pieces, each left before right.
        assertEquals(4, ink.length());
        for (int i = 0; i < 4; i++) {
            JSONObject piece = ink.getJSONObject(i);
            assertEquals(i < 2, piece.getBoolean("highlighter"));
            // side gives ±1 only when the whole piece lies 0.01 clear of the cut, so a piece still
            // touching x = 0.4 gives 0 and fails.
            assertEquals("piece " + i + ", left or right of x = 0.4", i % 2 == 0 ? -1 : 1, side(piece, .4));
        }

        // "획 지우기 · 형광펜만" takes the left highlight piece whole and leaves the pen alone.
        Host.tap(activity, "부분 지우개 ▾");
        Host.choose("획 지우기 · 형광펜만");
        // The stroke at x = 0.2 crosses both left pieces, but in highlighter-only stroke mode only
        // the highlight piece is removed.
        Host.draw(activity, STYLUS, .2f, .25f, .2f, .35f, .2f, .45f);
        JSONArray afterStroke = ink(activity);
        assertEquals(3, afterStroke.length());
        // The three remaining items each move down one place and are otherwise unchanged.
        assertEquals(ink.getJSONObject(1).toString(), afterStroke.getJSONObject(0).toString());
        assertEquals(ink.getJSONObject(2).toString(), afterStroke.getJSONObject(1).toString());
        assertEquals(ink.getJSONObject(3).toString(), afterStroke.getJSONObject(2).toString());

        // Back to partial erasing with the large eraser: a tap on the right pen piece leaves a wide gap.
        Host.tap(activity, "형광펜만 지우기 ▾");
        Host.choose("부분 지우기 · 펜과 형광펜");
        Host.tap(activity, "부분 지우개 ▾");
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), "크기");
        Host.choose("크게 · 넓은 필기");
        // DOWN and UP at the same point act as a tap.
        Host.draw(activity, STYLUS, .55f, .4f, .55f, .4f);
        ink = ink(activity);
        // Cutting the right pen piece in two adds one item, making four in all.
        assertEquals(4, ink.length());
        // The large eraser's radius is 0.027 of the page width, plus half the pen's width.
        for (int i = 2; i < 4; i++) assertTrue(gap(ink.getJSONObject(i), .55) >= .027 + .004 / 2 - EPS);
    }

    /** J5: 도형 ▾ line, arrow and rectangle from start to end of a drag. */
    @Test
    public void shapesFromTheShapeMenu() throws Exception {
        MainActivity activity = open();
        Host.tap(activity, "도형 ▾");
        Host.choose("직선");
        // Three events are sent for the line, but only the first and last are stored; the middle
        // point is dropped.
        Host.draw(activity, STYLUS, .1f, .1f, .3f, .2f, .5f, .1f);
        Host.tap(activity, "직선 ▾");
        Host.choose("화살표");
        Host.draw(activity, STYLUS, .1f, .2f, .5f, .2f);
        Host.tap(activity, "화살표 ▾");
        Host.choose("사각형");
        Host.draw(activity, STYLUS, .1f, .3f, .4f, .4f);
        JSONArray ink = ink(activity);
        assertEquals(3, ink.length());
        assertLine(ink.getJSONObject(0), BLACK, .004, .1f, .1f, .5f, .1f);
        JSONArray arrow = ink.getJSONObject(1).getJSONArray("points");
        // Five points: start, tip, a barb below-left, the tip again and a barb above-left, so the
        // head is one polyline through the tip.
        assertEquals(5, arrow.length());
        assertPoint(arrow.getJSONArray(1), .5f, .2f);
        assertPoint(arrow.getJSONArray(3), .5f, .2f);
        assertTrue(arrow.getJSONArray(2).getDouble(0) < .5 && arrow.getJSONArray(2).getDouble(1) > .2);
        assertTrue(arrow.getJSONArray(4).getDouble(0) < .5 && arrow.getJSONArray(4).getDouble(1) < .2);
        // The rectangle is a closed five-point path that starts and ends at the drag's first
        // corner.
        assertLine(ink.getJSONObject(2), BLACK, .004, .1f, .3f, .4f, .3f, .4f, .4f, .1f, .4f, .1f, .3f);
    }

    /** J5: a finger pans until 손가락 필기 is on; 내 펜 favourites apply and can be edited. */
    @Test
    public void fingerWritingAndPenFavourites() throws Exception {
        MainActivity activity = open();
        Host.draw(activity, FINGER, .2f, .2f, .3f, .3f, .4f, .35f);
        // By default a finger moves the view, so nothing is drawn.
        assertEquals(0, ink(activity).length());
        Host.tap(activity, "손가락 필기 · 끔");
        Host.draw(activity, FINGER, .2f, .2f, .3f, .3f, .4f, .35f);
        JSONArray ink = ink(activity);
        assertEquals(1, ink.length());
        assertLine(ink.getJSONObject(0), BLACK, .004, .2f, .2f, .3f, .3f, .4f, .35f);

        // Favourite 3 is the thick yellow highlighter at 31%, the default opacity, left out of the JSON.
        Host.described(activity.getWindow().getDecorView(), "3번 즐겨찾기").performClick();
        Host.draw(activity, STYLUS, .2f, .4f, .6f, .4f);
        JSONObject marker = ink(activity).getJSONObject(1);
        assertTrue(marker.getBoolean("highlighter"));
        assertFalse(marker.has("opacity"));
        // Favourite 3's width is 0.024, twice the highlighter's 0.012 seen earlier.
        assertLine(marker, YELLOW, .024, .2f, .4f, .6f, .4f);

        // Favourite 1 edited to a thin green pen, saved and used.
        Host.described(activity.getWindow().getDecorView(), "1번 즐겨찾기").performLongClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("내 펜 1 설정", shadowOf(edit).getTitle().toString());
        ((Spinner) Host.described(edit.getWindow().getDecorView(), "색")).setSelection(3);
        Host.press(edit, "저장하고 사용");
        Host.draw(activity, STYLUS, .2f, .45f, .6f, .45f);
        JSONObject pen = ink(activity).getJSONObject(2);
        assertFalse(pen.getBoolean("highlighter"));
        // The edited favourite draws at 0.002, half the default pen width.
        assertLine(pen, GREEN, .002, .2f, .45f, .6f, .45f);
    }

    /** J6: lasso a stroke, move it, then duplicate, scale, recolour, copy, paste and delete. */
    @Test
    public void lassoSelectionEdits() throws Exception {
        MainActivity activity = open();
        Host.draw(activity, STYLUS, .2f, .2f, .3f, .25f);
        Host.draw(activity, STYLUS, .6f, .2f, .7f, .25f);
        Host.tap(activity, "올가미");
        // A closed loop around the first stroke only; the second stroke, at x 0.6 to 0.7, lies
        // outside it.
        Host.draw(activity, STYLUS, .15f, .15f, .25f, .15f, .35f, .15f, .35f, .22f, .35f, .3f, .25f, .3f,
                .15f, .3f, .15f, .22f, .15f, .16f);
        InkView view = Host.inkView(activity);
        assertEquals(1, view.lassoSelectionSize());

        // Dragging inside the selection moves it down by 0.1.
        Host.draw(activity, STYLUS, .25f, .22f, .25f, .27f, .25f, .32f);
        // The drag from y 0.22 to 0.32 moves only the selected stroke down by 0.1, and the
        // unselected stroke keeps its points.
        JSONArray ink = ink(activity);
        assertLine(ink.getJSONObject(0), BLACK, .004, .2f, .3f, .3f, .35f);
        assertLine(ink.getJSONObject(1), BLACK, .004, .6f, .2f, .7f, .25f);

        // 같은 쪽에 복제: a copy 0.022 of the page width to the right and down.
        float aspect = view.getPageAspect();
        Host.tap(activity, "선택 편집 · 1 ▾");
        Host.choose("같은 쪽에 복제");
        ink = ink(activity);
        assertEquals(3, ink.length());
        // For example, x goes from 0.2 to 0.2 + 0.022 = 0.222 and from 0.3 to 0.322, while y
        // shifts by 0.022 / aspect.
        assertLine(ink.getJSONObject(2), BLACK, .004, .222f, .3f + .022f / aspect, .322f, .35f + .022f / aspect);

        // 크기 변경 · 두 배로 doubles the copy about its centre; 색 바꾸기 makes it red.
        Host.tap(activity, "선택 편집 · 1 ▾");
        Host.choose("크기 변경");
        Host.choose("두 배로 · 200%");
        Host.tap(activity, "선택 편집 · 1 ▾");
        Host.choose("색 바꾸기");
        Host.choose("빨강");
        JSONObject big = ink(activity).getJSONObject(2);
        assertEquals(RED, big.getInt("color"));
        assertEquals(.008, big.getDouble("width"), EPS);
        JSONArray points = big.getJSONArray("points");
        // Before scaling, the copy spanned 0.1 across and 0.05 down; doubling about its centre
        // gives 0.2 and 0.1, and the width grows from 0.004 to 0.008.
        assertEquals(.2, points.getJSONArray(1).getDouble(0) - points.getJSONArray(0).getDouble(0), EPS);
        assertEquals(.1, points.getJSONArray(1).getDouble(1) - points.getJSONArray(0).getDouble(1), EPS);

        // The floating bar copies; a tap clears the selection; its 붙여넣기 pastes at the view's centre.
        View bar = ReflectionHelpers.getField(activity, "floatingSelectionBar");
        Host.tapIn(bar, "복사");
        // A tap away from the selection clears it without adding ink, since the lasso tool is
        // still active.
        Host.draw(activity, STYLUS, .9f, .1f, .9f, .1f);
        assertEquals(0, view.lassoSelectionSize());
        Host.tapIn(bar, "붙여넣기");
        ink = ink(activity);
        // Paste adds one item and selects it, so the selection size is 1 again.
        assertEquals(4, ink.length());
        JSONObject pasted = ink.getJSONObject(3);
        assertEquals(RED, pasted.getInt("color"));
        assertEquals(big.getJSONArray("points").length(), pasted.getJSONArray("points").length());
        assertEquals(1, view.lassoSelectionSize());

        // The floating 삭제 and the menu's 선택한 필기 삭제 each remove the selection.
        Host.tapIn(bar, "삭제");
        // Deleting the pasted copy leaves the enlarged red copy at index 2 unchanged.
        assertEquals(big.toString(), ink(activity).getJSONObject(2).toString());
        assertEquals(3, ink(activity).length());
        // A new lasso from x 0.55 to 0.75 encloses only the second stroke, so the menu delete
        // removes it.
        Host.draw(activity, STYLUS, .55f, .15f, .75f, .15f, .75f, .3f, .55f, .3f, .55f, .16f);
        Host.tap(activity, "선택 편집 · 1 ▾");
        Host.choose("선택한 필기 삭제");
        ink = ink(activity);
        assertEquals(2, ink.length());
        // With the second stroke gone, the enlarged copy moves up to index 1.
        assertEquals(big.toString(), ink.getJSONObject(1).toString());
    }

    /** J7: 텍스트, a tap opens the inline editor; 완료 saves the text, a second tap edits it, 글 삭제 removes it. */
    @Test
    public void textBoxWrittenEditedAndDeleted() throws Exception {
        MainActivity activity = open();
        Host.tap(activity, "텍스트");
        // A tap with the text tool opens the inline editor at that point.
        Host.draw(activity, STYLUS, .2f, .3f, .2f, .3f);
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor.isShowing());
        ((EditText) Host.find(editor.getWindow().getDecorView(), "이 위치에 텍스트 입력")).setText("첫 메모");
        Host.tapIn(editor, "완료");
        assertFalse(editor.isShowing());
        JSONArray ink = ink(activity);
        assertEquals(1, ink.length());
        JSONObject text = ink.getJSONObject(0);
        assertEquals("첫 메모", text.getString("text"));
        // A new text box stores size 0.035 and the pen's black colour.
        assertEquals(.035, text.getDouble("textSize"), EPS);
        assertEquals(BLACK, text.getInt("color"));
        assertPoint(text.getJSONArray("points").getJSONArray(0), .2f, .3f);

        // A tap at (0.21, 0.31), inside the existing box, reopens that box for editing instead of
        // creating a new one.
        Host.draw(activity, STYLUS, .21f, .31f, .21f, .31f);
        editor = ShadowDialog.getLatestDialog();
        EditText field = (EditText) Host.find(editor.getWindow().getDecorView(), "선택한 텍스트 수정");
        assertEquals("첫 메모", field.getText().toString());
        field.setText("고친 메모");
        Host.tapIn(editor, "완료");
        ink = ink(activity);
        assertEquals(1, ink.length());
        assertEquals("고친 메모", ink.getJSONObject(0).getString("text"));
        // Editing keeps the box at its original corner.
        assertPoint(ink.getJSONObject(0).getJSONArray("points").getJSONArray(0), .2f, .3f);

        Host.draw(activity, STYLUS, .21f, .31f, .21f, .31f);
        editor = ShadowDialog.getLatestDialog();
        // 글 삭제 is reached under 서식, and its confirmation dialog must also be accepted.
        Host.tapIn(editor, "서식");
        Host.tapIn(editor, "글 삭제");
        Host.press(ShadowAlertDialog.getLatestAlertDialog(), "글 삭제");
        assertFalse(editor.isShowing());
        assertEquals(0, ink(activity).length());
    }

    /** J8: "이 쪽에 그림 넣기" answered with a PNG: the image item is saved, drawn, and there after reopening. */
    @Test
    public void insertedImageIsSavedDrawnAndReopened() throws Exception {
        MainActivity activity = open();
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff00aa00);
        Canvas canvas = new Canvas(picture);
        canvas.clipRect(100, 0, 200, 100);
        // The clip confines the second colour to the right half, so points sampled in each half
        // can tell the halves apart.
        canvas.drawColor(0xffaa00aa);
        File png = temp.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Taken before insertion, so the same points can be shown to hold neither colour yet.
        Bitmap before = drawn(activity);
        pickImage(activity, png);
        assertEquals("그림을 넣었어요 · 올가미로 이동·크기 변경·삭제할 수 있어요", ShadowToast.getTextOfLatestToast());

        JSONArray ink = ink(activity);
        assertEquals(1, ink.length());
        JSONObject image = ink.getJSONObject(0);
        float aspect = Host.inkView(activity).getPageAspect();
        // The image is placed with its corner at (0.12, 0.12), spanning 0.55 of the page width.
        assertPoint(image.getJSONArray("points").getJSONArray(0), .12f, .12f);
        assertEquals(.55, image.getDouble("imageW"), EPS);
        // The height keeps the picture's 100 : 200 ratio, converted to a height fraction through
        // the aspect: 0.55 × 100 / 200 / aspect.
        assertEquals(.55 * 100 / 200 / aspect, image.getDouble("imageH"), EPS);
        assertEquals(200, image.getInt("imagePixelsW"));
        assertEquals(100, image.getInt("imagePixelsH"));
        // The stored item must pass validateItem as saved.
        EmbeddedImage.validateItem(image);
        byte[] stored = EmbeddedImage.decode(image.getString("image"));
        Bitmap decoded = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // PNG is lossless, so the decoded bitmap must equal the original pixel for pixel.
        assertTrue(picture.sameAs(decoded));

        // Drawn where the item says (with the pen taken up, the lasso's tint is gone), not there before.
        float left = .12f + .55f / 4, right = .12f + .55f * 3 / 4, middle = .12f + (float) image.getDouble("imageH") / 2;
        assertNotEquals(0xff00aa00, pixel(activity, before, left, middle));
        assertNotEquals(0xffaa00aa, pixel(activity, before, right, middle));
        Host.tap(activity, "펜");
        Bitmap shown = drawn(activity);
        assertEquals(0xff00aa00, pixel(activity, shown, left, middle));
        assertEquals(0xffaa00aa, pixel(activity, shown, right, middle));

        // A new start reopens the document with the image, and draws it again.
        MainActivity reopened = Host.start();
        assertEquals(ink.toString(), ink(reopened).toString());
        // The reopened page must draw the same pixels as before the restart.
        assertTrue(shown.sameAs(drawn(reopened)));
    }

    /** J8: a file that is no image is refused with applyPendingImage's own toast and leaves the ink alone. */
    @Test
    public void refusesFileThatIsNoImage() throws Exception {
        MainActivity activity = open();
        File junk = temp.newFile("junk.png");
        Files.write(junk.toPath(), "no image here".getBytes(StandardCharsets.UTF_8));
        pickImage(activity, junk);
        assertEquals("그림을 넣지 못했습니다. 더 작은 JPG·PNG로 다시 시도해 주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ink(activity).length());
    }

    /** EmbeddedImage.validateItem refuses bad data, sizes, positions and pixel counts, each with its reason. */
    @Test
    public void validateItemRefusesBadItems() throws Exception {
        Bitmap dot = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        dot.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // A valid 2 × 2 PNG item that passes every check. Each refusal below changes one key in a
        // fresh copy of it.
        String good = new JSONObject().put("image", EmbeddedImage.encode(bytes.toByteArray()))
                .put("imageW", .5).put("imageH", .5)
                .put("points", new JSONArray().put(new JSONArray().put(.5).put(.5)))
                .put("imagePixelsW", 2).put("imagePixelsH", 2).toString();
        EmbeddedImage.validateItem(new JSONObject(good));
        // Real PNG bytes padded to 524,289, one byte over the 524,288 limit, so only the size
        // check can refuse it.
        byte[] large = Arrays.copyOf(bytes.toByteArray(), 524_289);
        String data = "그림 데이터가 올바르지 않습니다.", size = "그림 크기가 올바르지 않습니다.",
                place = "그림 위치가 쪽을 벗어났습니다.", pixels = "그림 픽셀 크기가 올바르지 않습니다.";
        // Each row holds the key, the bad value and the expected message. For example, four bytes
        // are too short for the signature, x 0.6 with width 0.5 overruns the page, and an empty
        // points array has no corner.
        Object[][] refused = {
                {"image", "not base64 !", data}, {"image", EmbeddedImage.encode(new byte[4]), data},
                {"image", EmbeddedImage.encode("GIF89a...".getBytes()), "그림 데이터가 PNG가 아닙니다."},
                {"image", EmbeddedImage.encode(large), "그림이 너무 큽니다. 512 KiB 이하로 넣어 주세요."},
                {"imageW", 0, size}, {"imageH", 1.5, size}, {"imageW", "wide", size},
                {"points", new JSONArray().put(new JSONArray().put(.6).put(0)), place},
                {"points", new JSONArray().put(new JSONArray().put(-.1).put(0)), place},
                {"points", new JSONArray(), place},
                {"imagePixelsW", 0, pixels}, {"imagePixelsH", 2.5, pixels}, {"imagePixelsW", "2", pixels}};
        for (Object[] change : refused) {
            try {
                EmbeddedImage.validateItem(new JSONObject(good).put((String) change[0], change[1]));
                fail("accepted " + change[0] + " = " + change[1]);
            } catch (IOException refusal) {
                // The key and value name the failing row, and the exact message shows which check
                // refused it.
                assertEquals(change[0] + " = " + change[1], change[2], refusal.getMessage());
            }
        }
    }

    // --- the host's part ---------------------------------------------------------------------

    private MainActivity open() throws IOException {
        // Each test gets a new one-page PDF made by TestPdfs in its own temporary folder.
        return Host.open(TestPdfs.make(temp.newFile("ink.pdf"), 1));
    }

    /** The page's ink as InkView holds it, after checking that page-N.json holds the same. */
    private static JSONArray ink(MainActivity activity) throws Exception {
        // Settling first lets a pending save reach page-N.json before the file is read.
        Host.settle(activity);
        JSONArray held = Host.inkView(activity).getInk();
        JSONObject page = Host.savedPage(activity, Host.docId(activity), Host.pageIndex(activity));
        // A page that was never saved counts as an empty ink array.
        JSONArray saved = page == null ? new JSONArray() : page.getJSONArray("ink");
        assertEquals("saved ink", held.toString(), saved.toString());
        return held;
    }

    private static Bitmap drawn(MainActivity activity) {
        InkView view = Host.inkView(activity);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int pixel(MainActivity activity, Bitmap shown, float x, float y) {
        float[] at = Host.onPage(Host.inkView(activity), x, y);
        // The page point is rounded to the nearest pixel of the InkView-sized bitmap.
        return shown.getPixel(Math.round(at[0]), Math.round(at[1]));
    }

    /** Document menu → "이 쪽에 그림 넣기" → the picker (request 107) answered with the file. */
    private static void pickImage(MainActivity activity, File file) {
        Host.documentMenu(activity, "이 쪽에 그림 넣기");
        // 107 is the image picker's request code; answer drops any other intents started before
        // it.
        IntentForResult picker = Host.answer(activity, 107, file);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    }

    // --- checks ------------------------------------------------------------------------------

    private static void assertLine(JSONObject item, int color, double width, float... points) throws Exception {
        assertEquals(color, item.getInt("color"));
        assertEquals(width, item.getDouble("width"), EPS);
        JSONArray stored = item.getJSONArray("points");
        // Point counts must match exactly, and the item's JSON becomes the failure message.
        assertEquals(item.toString(), points.length / 2, stored.length());
        for (int i = 0; i < stored.length(); i++) assertPoint(stored.getJSONArray(i), points[2 * i], points[2 * i + 1]);
    }

    private static void assertPoint(JSONArray point, float x, float y) throws Exception {
        assertEquals(x, point.getDouble(0), EPS);
        assertEquals(y, point.getDouble(1), EPS);
    }

    /** -1 when every point of the item lies left of x - 0.01, 1 when right of x + 0.01, else 0. */
    private static int side(JSONObject item, double x) throws Exception {
        JSONArray points = item.getJSONArray("points");
        // min starts at 1 and max at 0, the bounds of page fractions, so the first point sets
        // both.
        double min = 1, max = 0;
        for (int i = 0; i < points.length(); i++) {
            min = Math.min(min, points.getJSONArray(i).getDouble(0));
            max = Math.max(max, points.getJSONArray(i).getDouble(0));
        }
        // For example, with x = 0.4, a piece whose points all lie below 0.39 gives -1 and one
        // whose points all lie above 0.41 gives 1.
        return max < x - .01 ? -1 : min > x + .01 ? 1 : 0;
    }

    /** The horizontal distance from x to the nearest point of the item. */
    private static double gap(JSONObject item, double x) throws Exception {
        JSONArray points = item.getJSONArray("points");
        // Starts at 1, the largest gap possible between two page fractions.
        double nearest = 1;
        for (int i = 0; i < points.length(); i++) nearest = Math.min(nearest, Math.abs(points.getJSONArray(i).getDouble(0) - x));
        return nearest;
    }
}
