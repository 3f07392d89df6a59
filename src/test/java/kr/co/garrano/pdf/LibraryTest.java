/*
 * Robolectric tests drive MainActivity through the document menu, its dialogs and the library
 * browser, then check the files, ZIP entries and preferences the app leaves behind. Each test
 * builds PDFs with TestPdfs in a temporary folder and opens or picks them through Host. File
 * pickers are answered by request code with files from the same folder. The helpers at the bottom
 * read the latest AlertDialog's title and message, unpack ZIPs into ordered maps, compare ink
 * stroke by stroke, and reach LibraryBrowser's private dialog, list, count and query fields by
 * reflection. Steps must run in order, since each one reads the dialog the previous step just
 * opened.
 */
package kr.co.garrano.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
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

/** J16–J20: document ZIP backup, the library browser and trash, library archives, storage, app info. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LibraryTest {
    /**
     * A fresh folder for each test. It holds the source PDFs, the ZIPs the pickers answer with and
     * the hashed notes file, and it is removed after the test.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    // ---------------------------------------------------------------- J16 document backup

    /** J16: backup (104) writes document.pdf, annotations.json and manifest.json; restore (103) opens a copy with the same ink. */
    @Test
    public void documentBackupRestoresCopyWithSameInk() throws Exception {
        // A one-page PDF. Its SHA-256 is the id the app files it under, so the copy is found at
        // documents/<id>.pdf.
        File pdf = TestPdfs.make(temp.newFile("one.pdf"), 1);
        String id = Host.sha256(pdf);
        MainActivity activity = Host.open(pdf);
        // One stroke, given in fractions of the page. The check below requires exactly one stroke,
        // which the backup and the restore must then carry unchanged.
        Host.stroke(activity, 0.3f, 0.4f, 0.62f, 0.56f);
        JSONArray ink = Host.inkView(activity).getInk();
        assertEquals(1, ink.length());

        // Backup: menu → "현재 자료 ZIP 백업" → "백업 파일 저장" → the create-document picker.
        Host.documentMenu(activity, "편집용 ZIP 백업·복원");
        // The first dialog lists the backup and restore choices. Each later step assumes the
        // dialog it just opened is the latest one.
        AlertDialog choice = latestDialog();
        assertEquals("편집용 ZIP 백업·복원", title(choice));
        Host.choose(choice, "현재 자료 ZIP 백업");
        AlertDialog confirm = latestDialog();
        assertEquals("다시 편집할 수 있는 ZIP", title(confirm));
        Host.press(confirm, DialogInterface.BUTTON_POSITIVE);
        File zip = temp.newFile("backup.zip"); // the picker creates the (empty) document
        // Answers request 104 with the empty file, which the app then fills. The returned record
        // shows which intent was sent: a create-document request typed application/zip.
        IntentForResult create = Host.answer(activity, 104, zip);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("application/zip", create.intent.getType());
        assertEquals("편집용 ZIP을 저장했어요", title(latestDialog()));

        // unzip keeps entry order, so the list comparison also checks that the PDF comes first and
        // the manifest last.
        Map<String, byte[]> entries = unzip(zip);
        assertEquals(List.of("document.pdf", "annotations.json", "manifest.json"), new ArrayList<>(entries.keySet()));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), entries.get("document.pdf"));
        JSONObject manifest = new JSONObject(new String(entries.get("manifest.json"), StandardCharsets.UTF_8));
        assertEquals("beomgongpdf-document-backup", manifest.getString("type"));
        // The manifest ties the backup to its PDF by hash. The hash must equal the id computed
        // from the source file.
        assertEquals(id, manifest.getString("pdfSha256"));
        assertEquals(1, manifest.getInt("pageCount"));
        JSONObject notes = new JSONObject(new String(entries.get("annotations.json"), StandardCharsets.UTF_8));
        // The notes keep page index 0 under the string key "0" in their pages object.
        assertSameInk(ink, notes.getJSONObject("pages").getJSONArray("0"));

        // Restore: menu → "현재 자료 ZIP 복원" → "파일 선택" → the open-document picker.
        Host.press(latestDialog(), DialogInterface.BUTTON_NEGATIVE); // 닫기
        Host.documentMenu(activity, "편집용 ZIP 백업·복원");
        Host.choose(latestDialog(), "현재 자료 ZIP 복원");
        AlertDialog restore = latestDialog();
        assertEquals("백업 파일 복원", title(restore));
        Host.press(restore, DialogInterface.BUTTON_POSITIVE);
        // Request 103 answers the open-document picker with the same ZIP. Restoring opens a new
        // copy instead of replacing the open document.
        IntentForResult open = Host.answer(activity, 103, zip);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());

        // docId is null when nothing opened. In that case the failure message carries the latest
        // dialog's title, which explains why.
        String restoredId = Host.docId(activity);
        assertNotNull("no restored copy opened: " + title(latestDialog()), restoredId);
        // A restored copy gets the source id followed by "-restored-" and a suffix, so it can sit
        // beside the original.
        assertTrue(restoredId, restoredId.startsWith(id + "-restored-"));
        File docs = documents(activity);
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(new File(docs, restoredId + ".pdf").toPath()));
        assertTrue(new File(docs, id + ".pdf").isFile()); // the original stays
        assertSameInk(ink, Host.inkView(activity).getInk());
        // Both id lists are sorted before comparing, because this test checks which documents
        // exist, not the library's order.
        assertEquals(List.of(id, restoredId).stream().sorted().toList(), ids(activity).stream().sorted().toList());
    }

    /** J16: a split backup (here with a solution page) whose header has no active page restores, at page 1. */
    @Test
    public void splitBackupWithoutActivePageRestores() throws Exception {
        File pdf = TestPdfs.make(temp.newFile("one.pdf"), 1);
        MainActivity activity = Host.open(pdf);
        // Adding a solution page and confirming it spreads the notes over more than one page. The
        // backup then stores them as pages/N.json entries.
        Host.tap(activity, "+ 풀이 쪽");
        Host.press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Host.settle(activity);
        // The stroke goes onto the page now shown. The last check expects it on page 1 of the
        // restored copy.
        Host.stroke(activity, 0.3f, 0.4f, 0.62f, 0.56f);
        Host.documentMenu(activity, "편집용 ZIP 백업·복원");
        Host.choose(latestDialog(), "현재 자료 ZIP 백업");
        Host.press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        File zip = temp.newFile("split.zip");
        Host.answer(activity, 104, zip);
        Host.press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);

        // The header as an older copy of the notes wrote it: no "page", which validation allows.
        Map<String, byte[]> entries = unzip(zip);
        JSONObject manifest = new JSONObject(new String(entries.get("manifest.json"), StandardCharsets.UTF_8));
        // Version 4 together with a pages/1.json entry marks the split layout the edit below
        // relies on.
        assertEquals(4, manifest.getInt("version"));
        assertTrue(entries.containsKey("pages/1.json"));
        JSONObject header = new JSONObject(new String(entries.get("annotations.json"), StandardCharsets.UTF_8));
        // remove returns the old value, so a non-null result proves the header had a page field
        // before it was dropped.
        assertNotNull(header.remove("page"));
        byte[] bytes = header.toString().getBytes(StandardCharsets.UTF_8);
        // The edited header is written to a file only so Host.sha256 can hash it. The manifest's
        // notesSha256 is then set to match the new bytes, keeping archive and manifest consistent.
        File notes = temp.newFile("annotations.json");
        Files.write(notes.toPath(), bytes);
        entries.put("annotations.json", bytes);
        entries.put("manifest.json", manifest.put("notesSha256", Host.sha256(notes)).toString().getBytes(StandardCharsets.UTF_8));
        // Rewrites the ZIP the picker will return, keeping the entry order that unzip read.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }

        Host.documentMenu(activity, "편집용 ZIP 백업·복원");
        Host.choose(latestDialog(), "현재 자료 ZIP 복원");
        Host.press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Host.answer(activity, 103, zip);
        // String.valueOf turns a null id into "null". The startsWith check then fails with the
        // dialog title instead of throwing.
        String restoredId = String.valueOf(Host.docId(activity));
        assertTrue("no restored copy opened: " + title(latestDialog()), restoredId.startsWith(Host.sha256(pdf) + "-restored-"));
        // With no active page in the header, the restored copy opens at page index 0.
        assertEquals(0, Host.pageIndex(activity));
        // The stroke is still on page 1, read from the restored copy's saved notes.
        assertEquals(1, Host.savedPage(activity, restoredId, 1).getJSONArray("ink").length());
    }

    // ---------------------------------------------------------------- J17 library

    /**
     * J17: "최근 공부한 자료" lists the documents newest first with covers from page 1; rename, search,
     * sort, ☆ pin, 과목, open, duplicate and trash change the list and the files; "자료 휴지통"
     * restores one entry and "영구 삭제" removes the other.
     */
    @Test
    public void libraryManagesDocumentsAndTrash() throws Exception {
        // Starts with no document open. Both PDFs are picked one second apart, so they get
        // distinct recent times.
        MainActivity activity = Host.start();
        File one = TestPdfs.make(temp.newFile("one.pdf"), 1), two = TestPdfs.make(temp.newFile("two.pdf"), 2);
        String first = Host.sha256(one), second = Host.sha256(two);
        File docs = documents(activity);
        pickInTurn(activity, one, two);

        LibraryBrowser browser = openLibrary(activity);
        // two.pdf was picked last, so its id heads the recent-first list.
        assertEquals(List.of(second, first), shownIds(browser));
        // The count line begins with shown / total, here "2 / 2개".
        assertTrue(countText(browser), countText(browser).startsWith("2 / 2개"));
        for (int row = 0; row < 2; row++) {
            Bitmap cover = cover(browser, row);
            // Page 1 of either PDF: blue lower half, white top (page 2 of two.pdf is red on top).
            assertEquals(TestPdfs.BLUE, cover.getPixel(cover.getWidth() / 2, cover.getHeight() * 3 / 4));
            assertEquals(0xffffffff, cover.getPixel(cover.getWidth() * 7 / 8, cover.getHeight() / 8));
        }

        // Rename both: the names are kept in the library record, recent order stays.
        rename(activity, browser, 0, "나 국어 교재.pdf");
        rename(activity, browser(activity), 1, "가 문제집.pdf");
        browser = browser(activity);
        assertEquals(List.of("나 국어 교재.pdf", "가 문제집.pdf"), shownNames(browser));
        // The name is kept in the activity's private preferences under the document id and read
        // back through DocumentLibrary.nameFor.
        assertEquals("가 문제집.pdf", DocumentLibrary.nameFor(activity.getPreferences(Context.MODE_PRIVATE), first));

        // Search matches inside names. "국어" keeps only 나; a query that matches nothing empties the
        // list and changes the count line; the empty query brings both back.
        search(browser, "국어");
        assertEquals(List.of("나 국어 교재.pdf"), shownNames(browser));
        search(browser, "없는 제목");
        assertEquals(List.of(), shownNames(browser));
        assertTrue(countText(browser).startsWith("맞는 자료가 없어요"));
        search(browser, "");

        // The sort chip opens the sort dialog. Name order puts 가 before 나, the reverse of recent
        // order.
        Host.tapIn(dialogView(browser), "최근 순 ▾");
        AlertDialog sort = latestDialog();
        assertEquals("자료 정렬 · 고정 자료 우선", title(sort));
        Host.choose(sort, "이름 순");
        assertEquals(List.of("가 문제집.pdf", "나 국어 교재.pdf"), shownNames(browser));

        // ☆ pins 나 above 가 even in name order; "☆ 고정만" shows only it.
        Host.tapIn(row(browser, 1), "나 국어 교재.pdf, 위에 고정");
        assertEquals(List.of("나 국어 교재.pdf", "가 문제집.pdf"), shownNames(browser));
        assertEquals("1", labels(activity).getString("pin:" + second, ""));
        // The pin filter chip toggles. While on, its label reads "✓ 고정만", and tapping that label
        // turns it off again.
        Host.tapIn(dialogView(browser), "☆ 고정만");
        assertEquals(List.of("나 국어 교재.pdf"), shownNames(browser));
        Host.tapIn(dialogView(browser), "✓ 고정만");

        // 과목: the chip filters, and search finds the subject too.
        Host.tapIn(row(browser, 1), "가 문제집.pdf, 과목 분류");
        AlertDialog subject = latestDialog();
        assertEquals("과목 분류", title(subject));
        // The typed subject is stored under subject:<id>. A chip named after it then filters the
        // list, and "전체 자료 보기" clears that filter.
        Host.editText(subject).setText("수학");
        Host.press(subject, DialogInterface.BUTTON_POSITIVE);
        assertEquals("수학", labels(activity).getString("subject:" + first, ""));
        Host.tapIn(dialogView(browser), "수학 자료 보기");
        assertEquals(List.of("가 문제집.pdf"), shownNames(browser));
        Host.tapIn(dialogView(browser), "전체 자료 보기");
        search(browser, "수학");
        assertEquals(List.of("가 문제집.pdf"), shownNames(browser));
        search(browser, "");

        // Open 가 from its row and write on it.
        Host.tapIn(row(browser, 1), descriptionEndingWith(row(browser, 1), ", 열기"));
        Host.settle(activity);
        // Opening closes the browser and loads the first PDF.
        assertFalse(browser.showing());
        assertEquals(first, Host.docId(activity));
        Host.stroke(activity, 0.3f, 0.4f, 0.62f, 0.56f);
        JSONArray ink = Host.inkView(activity).getInk();

        // "필기까지 별도 복제": an independent copy with the ink opens.
        browser = openLibrary(activity);
        // Row 1 is still 가. The copy dialog proposes the name with " 사본" inserted before the
        // extension.
        manage(browser, 1, "필기까지 별도 복제");
        AlertDialog names = latestDialog();
        assertEquals("독립된 사본 만들기", title(names));
        assertEquals("가 문제집 사본.pdf", Host.editText(names).getText().toString());
        Host.press(names, DialogInterface.BUTTON_POSITIVE);
        Host.settle(activity);
        // The copy opens at once. It has a restored-form id, the same PDF bytes and the same ink,
        // and it makes a third library entry.
        String copy = Host.docId(activity);
        assertTrue(copy, copy.startsWith(first + "-restored-"));
        assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(new File(docs, copy + ".pdf").toPath()));
        assertSameInk(ink, Host.inkView(activity).getInk());
        assertEquals(3, ids(activity).size());

        // Trash the open copy, then 나: files move under .trash and the list shrinks.
        browser = openLibrary(activity);
        // The copy's row is looked up by id, since the list now holds three entries. Trashing the
        // open document leaves nothing open.
        trash(activity, browser, shownIds(browser).indexOf(copy));
        assertNull(Host.docId(activity));
        assertFalse(new File(docs, copy + ".pdf").exists());
        // The trashed copy's PDF is gone from documents/, and a file named by its id appears under
        // .trash/hidden/.
        assertTrue(new File(docs, ".trash/hidden/" + copy).isFile());
        browser = browser(activity);
        assertEquals(List.of(second, first), shownIds(browser));
        // Row 0 is now 나 (second). After it goes, only first is still listed and second's PDF has
        // left documents/.
        trash(activity, browser, 0);
        assertEquals(List.of(first), ids(activity));
        assertFalse(new File(docs, second + ".pdf").exists());
        // Closes the browser by pressing the negative button of its private dialog.
        Host.press(ReflectionHelpers.getField(browser(activity), "dialog"), DialogInterface.BUTTON_NEGATIVE);

        // 자료 휴지통: the newest entry (나) comes back as a restored copy that opens.
        Host.documentMenu(activity, "자료 휴지통");
        AlertDialog bin = latestDialog();
        assertEquals("휴지통 · 복원할 자료", title(bin));
        // Both trashed documents are listed, newest first. Each item begins with the document name
        // and " · ".
        assertEquals(2, shadowOf(bin).getItems().length);
        assertTrue(shadowOf(bin).getItems()[0].toString().startsWith("나 국어 교재.pdf · "));
        // Clicking an item and idling opens its detail dialog, whose positive button restores the
        // document.
        shadowOf(bin).clickOnItem(0);
        Host.idle();
        assertEquals("휴지통 자료", title(latestDialog()));
        Host.press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Host.settle(activity);
        String restored = Host.docId(activity);
        // A document restored from the trash gets a fresh restored id. It leads the list, ahead of
        // first.
        assertTrue(restored, restored.startsWith(second + "-restored-"));
        assertArrayEquals(Files.readAllBytes(two.toPath()), Files.readAllBytes(new File(docs, restored + ".pdf").toPath()));
        assertEquals(List.of(restored, first), ids(activity));

        // 자료 휴지통: the copy left there is deleted for good.
        Host.documentMenu(activity, "자료 휴지통");
        // Only the copy is left, now as item 0. Its detail dialog's neutral button asks for
        // permanent deletion.
        assertTrue(shadowOf(latestDialog()).getItems()[0].toString().startsWith("가 문제집 사본.pdf · "));
        shadowOf(latestDialog()).clickOnItem(0);
        Host.idle();
        Host.press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog purge = latestDialog();
        assertEquals("이 자료를 영구 삭제할까요?", title(purge));
        Host.press(purge, DialogInterface.BUTTON_POSITIVE);
        Host.settle(activity);
        // trashFiles counts files only, so an empty folder left under .trash does not fail this
        // check.
        assertEquals(List.of(), trashFiles(docs));
        assertFalse(new File(docs, copy + ".pdf").exists());
        assertEquals(List.of(restored, first), ids(activity));
        Host.documentMenu(activity, "자료 휴지통");
        // With nothing left, the trash dialog shows a message instead of a list of items.
        assertEquals("휴지통이 비어 있어요.", shadowOf(latestDialog()).getMessage().toString());
    }

    // ---------------------------------------------------------------- J18 library archive

    /**
     * J18: "보관함 전체 백업" (108) writes one ZIP of both documents, a selection in the library one of
     * the chosen document; "여러 자료 백업 ZIP 복원" (109) adds copies of both, ink included.
     */
    @Test
    public void libraryArchiveBacksUpAndRestoresCopies() throws Exception {
        MainActivity activity = Host.start();
        File one = TestPdfs.make(temp.newFile("one.pdf"), 1), two = TestPdfs.make(temp.newFile("two.pdf"), 2);
        String first = Host.sha256(one), second = Host.sha256(two);
        pickInTurn(activity, one, two);
        // The stroke lands on two.pdf, the document opened last.
        Host.stroke(activity, 0.3f, 0.4f, 0.62f, 0.56f);
        JSONArray ink = Host.inkView(activity).getInk();

        Host.documentMenu(activity, "편집용 ZIP 백업·복원");
        Host.choose(latestDialog(), "보관함 전체 백업");
        AlertDialog confirm = latestDialog();
        assertEquals("보관함 전체 백업", title(confirm));
        Host.press(confirm, DialogInterface.BUTTON_POSITIVE);
        File zip = temp.newFile("library.zip"); // the picker creates the (empty) document
        // Request 108 saves the library archive to the empty file.
        IntentForResult create = Host.answer(activity, 108, zip);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("작업 완료", title(latestDialog()));
        // The message starts with the number of documents saved, here 2.
        assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("2개 자료를 편집용 백업에 저장했습니다."));

        Map<String, byte[]> entries = unzip(zip);
        // Each document becomes a nested ZIP under documents/, numbered from 000, and the manifest
        // comes last.
        assertEquals(List.of("documents/000.zip", "documents/001.zip", "manifest.json"), new ArrayList<>(entries.keySet()));
        JSONObject manifest = new JSONObject(new String(entries.get("manifest.json"), StandardCharsets.UTF_8));
        assertEquals("beomnote-library-backup", manifest.getString("type"));
        JSONArray documents = manifest.getJSONArray("documents");
        assertEquals(2, documents.length());
        List<String> sources = new ArrayList<>();
        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.getJSONObject(i);
            sources.add(document.getString("sourceId"));
            // Each manifest record names its nested entry. The entry unzips through the byte-array
            // overload and holds the same three files as a single-document backup.
            Map<String, byte[]> part = unzip(entries.get(document.getString("entry")));
            assertTrue(part.keySet().containsAll(List.of("document.pdf", "annotations.json", "manifest.json")));
            // sourceId tells which source PDF the nested part must match byte for byte.
            File source = document.getString("sourceId").equals(first) ? one : two;
            assertArrayEquals(Files.readAllBytes(source.toPath()), part.get("document.pdf"));
        }
        // Sorted on both sides, because only which documents are included is checked, not their
        // order.
        assertEquals(List.of(first, second).stream().sorted().toList(), sources.stream().sorted().toList());
        Host.press(latestDialog(), DialogInterface.BUTTON_POSITIVE); // 확인

        // Selected backup: "자료 선택", tick the older document, "1개 자료 백업".
        LibraryBrowser browser = openLibrary(activity);
        // Turns on selection mode. Row 1 is the older document, first. After its tick the count
        // line ends with "선택 1개".
        Host.tapIn(dialogView(browser), "자료 선택");
        Host.tapIn(row(browser, 1), "자료.pdf, 백업 자료 선택");
        assertTrue(countText(browser), countText(browser).endsWith("선택 1개"));
        Host.tapIn(dialogView(browser), "1개 자료 백업");
        assertEquals("선택한 자료 1개 백업", title(latestDialog()));
        Host.press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        File selected = temp.newFile("selected.zip");
        // The selected backup reuses request 108. Its manifest lists only first.
        Host.answer(activity, 108, selected);
        JSONArray chosen = new JSONObject(new String(unzip(selected).get("manifest.json"), StandardCharsets.UTF_8))
                .getJSONArray("documents");
        assertEquals(1, chosen.length());
        assertEquals(first, chosen.getJSONObject(0).getString("sourceId"));
        assertEquals("작업 완료", title(latestDialog()));
        Host.press(latestDialog(), DialogInterface.BUTTON_POSITIVE); // 확인

        // Restore the whole-library ZIP: two restored copies join the two originals.
        Host.documentMenu(activity, "편집용 ZIP 백업·복원");
        Host.choose(latestDialog(), "여러 자료 백업 ZIP 복원");
        // Request 109 goes straight to the open-document picker, with no confirm dialog before it.
        IntentForResult open = Host.answer(activity, 109, zip);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        AlertDialog done = latestDialog();
        assertEquals("자료 복원 완료", title(done));
        assertEquals("2개 자료를 별도 사본으로 복원했습니다. 기존 자료는 그대로입니다.", shadowOf(done).getMessage().toString());
        // The library now holds both originals plus one restored copy of each.
        List<String> after = ids(activity);
        assertEquals(4, after.size());
        assertTrue(after.containsAll(List.of(first, second)));
        File docs = documents(activity);
        String restoredSecond = null;
        for (String id : after) {
            if (id.equals(first) || id.equals(second)) continue;
            assertTrue(id, id.startsWith(first + "-restored-") || id.startsWith(second + "-restored-"));
            // Both ids are SHA-256 strings of the same length from different files, so
            // startsWith(first) can only match copies of one.pdf.
            File source = id.startsWith(first) ? one : two;
            assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(docs, id + ".pdf").toPath()));
            if (source == two) restoredSecond = id;
        }
        assertNotNull(restoredSecond);

        // "보관함 보기", open the restored copy of two.pdf: its ink came along.
        Host.press(done, DialogInterface.BUTTON_POSITIVE);
        browser = browser(activity);
        int row = shownIds(browser).indexOf(restoredSecond);
        Host.tapIn(row(browser, row), descriptionEndingWith(row(browser, row), ", 열기"));
        Host.settle(activity);
        assertEquals(restoredSecond, Host.docId(activity));
        // The stroke drawn on two.pdf before the archive came back with its restored copy.
        assertSameInk(ink, Host.inkView(activity).getInk());
    }

    // ---------------------------------------------------------------- J19 storage

    /** J19: "저장 공간 관리" shows the document count and the PDF, ink and trash sizes found on disk. */
    @Test
    public void storageDialogShowsSizesAndCount() throws Exception {
        MainActivity activity = Host.start();
        File one = TestPdfs.make(temp.newFile("one.pdf"), 1), two = TestPdfs.make(temp.newFile("two.pdf"), 2);
        String first = Host.sha256(one), second = Host.sha256(two);
        pickInTurn(activity, one, two);
        Host.stroke(activity, 0.3f, 0.4f, 0.62f, 0.56f);
        trash(activity, openLibrary(activity), 1); // the first document goes to the trash
        Host.press(ReflectionHelpers.getField(browser(activity), "dialog"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(second), ids(activity));

        // The storage title carries the number of documents still listed, here 1.
        Host.documentMenu(activity, "저장 공간 관리");
        AlertDialog storage = latestDialog();
        assertEquals("저장 공간 · 자료 1개", title(storage));
        File docs = documents(activity);
        long pdf = two.length();
        // The ink size is the sum of the remaining document's .json notes, its .json.bak and its
        // .pages tree. A missing part counts as 0.
        long ink = size(new File(docs, second + ".json")) + size(new File(docs, second + ".json.bak"))
                + size(new File(docs, second + ".pages"));
        // The trash size is the whole .trash tree, so it is at least the size of the moved first
        // PDF.
        long trash = size(new File(docs, ".trash"));
        assertTrue("ink on disk", ink > 0);
        assertTrue("trash on disk", trash >= one.length());
        String message = shadowOf(storage).getMessage().toString();
        // Each size must appear on its own line, formatted with Formatter.formatShortFileSize for
        // the activity. The dialog has to format sizes the same way.
        assertTrue(message, message.contains("\nPDF " + Formatter.formatShortFileSize(activity, pdf) + "\n"));
        assertTrue(message, message.contains("\n필기·그림 " + Formatter.formatShortFileSize(activity, ink) + "\n"));
        assertTrue(message, message.contains("\n휴지통 " + Formatter.formatShortFileSize(activity, trash) + "\n"));
        // LibraryStorage.measure counts only listed documents and their PDF bytes. The trashed
        // first PDF is left out.
        assertEquals(1, LibraryStorage.measure(docs).documents);
        assertEquals(pdf, LibraryStorage.measure(docs).pdfBytes);
    }

    // ---------------------------------------------------------------- J20 app info

    /** J20: "범노트 정보" is titled with the app name and the manifest's versionName. */
    @Test
    public void appInfoShowsNameAndVersion() throws Exception {
        MainActivity activity = Host.open(TestPdfs.make(temp.newFile("one.pdf"), 1));
        Host.documentMenu(activity, "범노트 정보");
        AlertDialog info = latestDialog();
        // The title is the app name followed by the versionName, here 1.0.
        assertEquals("범노트 1.0", title(info));
        assertTrue(info.isShowing());
        assertTrue(shadowOf(info).getMessage().toString().startsWith("PDF를 읽고 필기하는 나의 공부 공간"));
    }

    // ---------------------------------------------------------------- helpers

    /** Opens one, then two a second later, so two is recorded as the more recent. */
    private static void pickInTurn(MainActivity activity, File one, File two) {
        // idleFor moves time ahead one second between the picks, so two gets the later recent
        // time.
        Host.pick(activity, one);
        Host.idleFor(activity, 1000);
        Host.pick(activity, two);
    }

    /**
     * The app's document store inside its private files directory. The PDFs, notes and .trash all
     * live here.
     */
    private static File documents(Activity activity) { return new File(activity.getFilesDir(), "documents"); }

    /** Ids the library lists, most recent first. */
    private static List<String> ids(MainActivity activity) throws IOException {
        // Order follows Host.library, which the tests treat as most recent first.
        List<String> result = new ArrayList<>();
        for (DocumentLibrary.Entry entry : Host.library(activity)) result.add(entry.id);
        return result;
    }

    /**
     * Counts bytes recursively: 0 for a missing path, the length for a file, the sum of the
     * children for a folder.
     */
    private static long size(File file) {
        if (!file.exists()) return 0;
        if (file.isFile()) return file.length();
        long total = 0;
        for (File child : file.listFiles()) total += size(child);
        return total;
    }

    private static List<File> trashFiles(File docs) {
        List<File> files = new ArrayList<>();
        // Gathers every file under .trash, however deeply nested.
        collect(new File(docs, ".trash"), files);
        return files;
    }

    private static void collect(File file, List<File> into) {
        // Adds files and descends into folders. listFiles returns null for a file or a missing
        // path, so the null check ends the recursion.
        if (file.isFile()) into.add(file);
        File[] children = file.listFiles();
        if (children != null) for (File child : children) collect(child, into);
    }

    // Dialogs

    private static AlertDialog latestDialog() {
        // The most recent AlertDialog that Robolectric recorded. Each step must read it right
        // after the action that opens the dialog it expects.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /**
     * String.valueOf gives "null" for a dialog without a title, so a mismatch fails the comparison
     * instead of throwing.
     */
    private static String title(AlertDialog dialog) { return String.valueOf(shadowOf(dialog).getTitle()); }

    // ZIPs

    private static Map<String, byte[]> unzip(File zip) throws IOException {
        // Opens the file and delegates to the stream overload, which closes the stream when done.
        try (InputStream in = new FileInputStream(zip)) { return unzip(in); }
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        return unzip(new java.io.ByteArrayInputStream(zip));
    }

    private static Map<String, byte[]> unzip(InputStream in) throws IOException {
        // LinkedHashMap keeps the archive's entry order, which several assertions compare. A
        // repeated entry name would overwrite the earlier bytes.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // ZipInputStream stops at the end of the current entry, so transferTo copies only
                // this entry's bytes.
                zip.transferTo(bytes);
                entries.put(entry.getName(), bytes.toByteArray());
            }
        }
        return entries;
    }

    // Ink

    /** The same strokes: same count, colors, widths and points (to float precision). */
    private static void assertSameInk(JSONArray expected, JSONArray actual) throws Exception {
        // The actual ink is the failure message. Points are [x, y] pairs compared within 1e-6, and
        // each expected stroke needs at least two points, so an empty stroke cannot pass.
        assertEquals(actual.toString(), expected.length(), actual.length());
        for (int i = 0; i < expected.length(); i++) {
            JSONObject want = expected.getJSONObject(i), got = actual.getJSONObject(i);
            assertEquals(want.getInt("color"), got.getInt("color"));
            assertEquals(want.getDouble("width"), got.getDouble("width"), 1e-6);
            JSONArray wantPoints = want.getJSONArray("points"), gotPoints = got.getJSONArray("points");
            assertTrue(wantPoints.length() > 1);
            assertEquals(wantPoints.length(), gotPoints.length());
            for (int p = 0; p < wantPoints.length(); p++) {
                assertEquals(wantPoints.getJSONArray(p).getDouble(0), gotPoints.getJSONArray(p).getDouble(0), 1e-6);
                assertEquals(wantPoints.getJSONArray(p).getDouble(1), gotPoints.getJSONArray(p).getDouble(1), 1e-6);
            }
        }
    }

    // Library browser

    /** "최근 공부한 자료" from the document menu, then waits for the list and its covers. */
    private static LibraryBrowser openLibrary(MainActivity activity) {
        // The menu item opens the browser, and browser() waits until its rows and covers are
        // drawn.
        Host.documentMenu(activity, "최근 공부한 자료");
        return browser(activity);
    }

    /** The showing library browser, laid out with its covers drawn; null when none shows. */
    private static LibraryBrowser browser(MainActivity activity) {
        Host.settle(activity);
        // The activity holds the browser in its private currentLibrary field. Three rounds of idle
        // and settle give the list and its covers time to draw.
        LibraryBrowser browser = ReflectionHelpers.getField(activity, "currentLibrary");
        if (browser == null || !browser.showing()) return null;
        for (int i = 0; i < 3; i++) { Host.idle(); Host.settle(activity); }
        return browser;
    }

    private static View dialogView(LibraryBrowser browser) {
        // The decor view is the browser dialog's whole window, so tapIn can find chips and buttons
        // anywhere in it.
        AlertDialog dialog = ReflectionHelpers.getField(browser, "dialog");
        return dialog.getWindow().getDecorView();
    }

    private static ListView list(LibraryBrowser browser) { return ReflectionHelpers.getField(browser, "list"); }

    private static List<LibraryLabels.Item> shownItems(LibraryBrowser browser) {
        ListView list = list(browser);
        List<LibraryLabels.Item> items = new ArrayList<>();
        // Reads every adapter item in order, including rows that are not laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add((LibraryLabels.Item) list.getAdapter().getItem(i));
        return items;
    }

    private static List<String> shownIds(LibraryBrowser browser) {
        List<String> ids = new ArrayList<>();
        for (LibraryLabels.Item item : shownItems(browser)) ids.add(item.entry.id);
        return ids;
    }

    /** Row titles as drawn, checked against the adapter's order. */
    private static List<String> shownNames(LibraryBrowser browser) {
        Host.idle();
        List<String> names = new ArrayList<>();
        for (LibraryLabels.Item item : shownItems(browser)) names.add(item.entry.name);
        for (int i = 0; i < names.size(); i++) {
            // Each row's tag is a holder whose title TextView must show the adapter's name at that
            // position. This ties the drawn rows to the data.
            TextView title = ReflectionHelpers.getField(row(browser, i).getTag(), "title");
            assertEquals(names.get(i), title.getText().toString());
        }
        return names;
    }

    private static String countText(LibraryBrowser browser) {
        // The count line is read from the browser's private count field.
        return ((TextView) ReflectionHelpers.getField(browser, "count")).getText().toString();
    }

    /** The laid-out row view at the position. */
    private static View row(LibraryBrowser browser, int position) {
        ListView list = list(browser);
        Host.idle();
        // getChildAt is relative to the first visible row, so a position that is not laid out
        // gives null and fails the assertion.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("no row " + position, row);
        return row;
    }

    private static Bitmap cover(LibraryBrowser browser, int position) {
        // The cover is read from the row holder's image. Once drawn it must be a BitmapDrawable.
        ImageView image = ReflectionHelpers.getField(row(browser, position).getTag(), "image");
        Drawable drawable = image.getDrawable();
        assertTrue("cover drawn", drawable instanceof BitmapDrawable);
        return ((BitmapDrawable) drawable).getBitmap();
    }

    private static SharedPreferences labels(Activity activity) {
        // The preferences file named by LibraryLabels.STORE, which holds the pin: and subject:
        // keys.
        return activity.getSharedPreferences(LibraryLabels.STORE, Context.MODE_PRIVATE);
    }

    /** Types into the search field. */
    private static void search(LibraryBrowser browser, String text) {
        ((EditText) ReflectionHelpers.getField(browser, "query")).setText(text);
        // Idling runs queued work, so the list reflects the query before it is read.
        Host.idle();
    }

    /** The row's ⋮ menu, then the item. */
    private static void manage(LibraryBrowser browser, int position, String item) {
        // The ⋮ button is found by the ending of its description. The chosen item then opens its
        // own dialog.
        View row = row(browser, position);
        Host.tapIn(row, descriptionEndingWith(row, ", 이름 변경, 복제, 휴지통"));
        Host.choose(latestDialog(), item);
    }

    private static void rename(MainActivity activity, LibraryBrowser browser, int position, String name) {
        manage(browser, position, "이름 변경");
        AlertDialog names = latestDialog();
        assertEquals("자료 이름 변경", title(names));
        // The rename dialog's single text field is replaced with the new name. The positive button
        // applies it, and settling lets the list refresh.
        Host.editText(names).setText(name);
        Host.press(names, DialogInterface.BUTTON_POSITIVE);
        Host.settle(activity);
    }

    private static void trash(MainActivity activity, LibraryBrowser browser, int position) {
        manage(browser, position, "휴지통으로 이동");
        AlertDialog confirm = latestDialog();
        // Trashing asks for confirmation first. Settling afterwards lets the browser and the open
        // document update.
        assertEquals("자료를 휴지통으로 옮길까요?", title(confirm));
        Host.press(confirm, DialogInterface.BUTTON_POSITIVE);
        Host.settle(activity);
    }

    /** The first shown content description under view that ends with the suffix. */
    private static String descriptionEndingWith(View view, String suffix) {
        // String.valueOf turns a missing description into "null", so a view without one never
        // matches a suffix like ", 열기". The method returns null when nothing matches.
        View found = Host.find(view, candidate -> String.valueOf(candidate.getContentDescription()).endsWith(suffix));
        return found == null ? null : found.getContentDescription().toString();
    }
}
