package kr.co.garrano.pdf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private InkView inkView;
    private TextView title;
    private PdfRenderer renderer;
    private int pageIndex;
    private JSONObject pages = new JSONObject();

    private String docId;
    private String docName;
    private NoteStore.Session noteSession;
    private File sourceFile;
    private boolean notebook, busy;
    private String[] libraryBackupIds;
    private OperationRelay operationRelay = new OperationRelay();
    private SolutionPages solutionPages;
    private JSONObject pageTemplates = new JSONObject();

    // One archive for recovery, separate from PDF export: it keeps the PDF source, ink,
    // page templates, solution-page state and bookmarks together.
    private void exportBackup(Uri uri, boolean existingDestination) {
        if (!existingDestination) {
            // A fresh destination goes through deferUntilSaved as a command, so it can wait for a
            // pending save. The existing-destination path skips this.
            Bundle destinationRequest = command("export_backup");
            destinationRequest.putString("uri", uri.toString());
            destinationRequest.putBoolean("recover_backup", true);
            if (deferUntilSaved(destinationRequest)) return;
        }
        if (busy || docId == null || sourceFile == null) return;
        // Only a fresh destination saves first. When writing into an existing destination,
        // saveCurrent is skipped, savedFirst stays false, and the completion notice warns that the
        // in-app save is still failing.
        final boolean savedFirst = !existingDestination && saveCurrent();
        // Everything the worker needs is captured here on the UI thread, so a later document
        // switch or edit cannot change what this backup writes.
        final OperationRelay relay = operationRelay;
        // The ticket is begun before the try so both the worker and the outer catch can complete
        // it.
        final long ticket = relay.begin("backup_saved", docId);
        try {
            final Context appContext = getApplicationContext();
            final File docs = docsDir();
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            final String id = docId, name = docName;
            final File source = sourceFile;
            final NoteStore.Session session = noteSession;
            final JSONObject savedPages = pages;
            final int visiblePage = pageIndex;
            final JSONArray visibleInk = inkView.getInk();
            final SolutionPages solution = solutionPages;
            JSONObject meta = new JSONObject().put("page", visiblePage)
                    .put("notebook", notebook)
                    .put("pageTemplates", new JSONObject(pageTemplates.toString()));
            // Solution state is written only when storage holds more pages than the source PDF.
            if (solution.storageCount() > solution.sourceCount()) {
                meta.put("solutionAnchors", solution.json()).put("solutionOrder", solution.orderJson());
            }
            meta.put("bookmarks", bookmarkSnapshotForBackup());
            setBusy(true); title.setText(savedFirst ? "현재 문서를 백업하는 중…" : "현재 화면의 필기를 복구용 ZIP에 담는 중…");
            startDocumentTask(() -> {
                try {
                    JSONObject first = session == null ? new JSONObject() : session.materializePages(null);
                    // Without a note session, the in-memory page map is the only source of saved
                    // ink.
                    if (session == null) for (java.util.Iterator<String> it = savedPages.keys(); it.hasNext();) {
                        String key = it.next();
                        first.put(key, savedPages.getJSONArray(key));
                    }
                    // This is put last so the ink on screen replaces the stored copy of that page,
                    // which may lack the newest strokes.
                    first.put(String.valueOf(visiblePage), visibleInk);
                    meta.put("pages", first);
                    // The destination is checked on the worker, before BackupEngine writes to it.
                    ExportDestinationGuard.check(appContext, prefs, docs, uri);
                    BackupEngine.exportDocument(appContext, uri, source, name, meta);
                    LibraryArchive.markDocumentBackup(appContext, id);
                    relay.complete(ticket, uri.toString(), savedFirst ? null : "선택한 위치에 복구용 ZIP을 저장했습니다. 앱 내부 저장은 아직 실패 상태입니다. 저장 공간을 확인하고 상단의 다시 저장을 눌러 주세요.", null);
                } catch (Exception | OutOfMemoryError e) {
                    relay.complete(ticket, uri.toString(), null, errorText(e) + "\n\n다른 이름이나 위치로 다시 시도해 주세요. 저장이 중단됐다면 선택한 파일을 확인해 주세요.");
                }
            }, "beomnote-document-backup");
        } catch (Exception | OutOfMemoryError e) {
            // This is reached when building meta or starting the task fails. The relay still gets
            // a result for the ticket.
            relay.complete(ticket, uri.toString(), null, "백업 실패: " + errorText(e));
        }
    }

    // Restores a single-document backup as a new library entry; existing documents stay unchanged.
    private void restoreBackup(Uri source) {
        Bundle relaySnapshot = command("restore_backup");
        relaySnapshot.putString("uri", source.toString());
        if (deferUntilSaved(relaySnapshot)) return;
        // Restore goes ahead only after the current document saves successfully.
        if (busy || !saveCurrent()) return;
        final Context appContext = getApplicationContext();
        final File docs = docsDir();
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        final OperationRelay relay = operationRelay;
        final long ticket = relay.begin("restored", docId);
        setBusy(true); title.setText("백업을 확인하고 복원하는 중…");
        startDocumentTask(() -> {
            // This stays null if restoreDocument throws, so that failure carries no id. Once set,
            // a later list-registration failure still reports the id of the restored files.
            String restoredId = null;
            try {
                BackupEngine.RestoreResult result = BackupEngine.restoreDocument(appContext, source, docs);
                restoredId = result.id;
                String pdfUri = Uri.fromFile(new File(docs, result.id + ".pdf")).toString();
                // A false return is turned into an exception so it goes through the same failure
                // report.
                if (!DocumentLibrary.remember(prefs, result.id, result.name, pdfUri))
                    throw new IOException("복원 파일은 생성됐지만 자료 목록에 기록하지 못했습니다. 저장 공간을 확인해 주세요.");
                relay.complete(ticket, result.id, "기존 자료를 보존하고 복원본을 추가했습니다.", null);
            } catch (Exception | OutOfMemoryError e) {
                relay.complete(ticket, restoredId, null, errorText(e) + "\n\n기존 자료는 변경되지 않았습니다.");
            }
        }, "beomnote-document-restore");
    }

    private void registerRestored(BackupEngine.RestoreResult result) {
        if (remember(result.id, result.name, Uri.fromFile(docFile(result.id)))) {
            openStored(result.id);
            // openStored may leave another document current. The plain success toast is shown only
            // when the restored id became current.
            if (result.id.equals(docId)) toast(result.collision ? "기존 자료를 보존하고 복원본을 추가했습니다" : "백업을 복원했습니다");
            else toast("복원본이 최근 자료에 추가됐습니다. 저장 상태를 확인해 주세요");
        } else {
            new android.app.AlertDialog.Builder(this).setTitle("복원본 목록 등록 실패")
                    .setMessage("복원 파일은 생성됐지만 최근 자료 목록에 기록하지 못했습니다. 저장 공간을 확인한 뒤 다시 시도해 주세요. 기존 자료는 변경되지 않았습니다.")
                    .setPositiveButton("다시 등록", (d, i) -> registerRestored(result)).setNegativeButton("닫기", null).show();
        }
    }


    private void askExport() {
        if (renderer == null) { toast("먼저 PDF를 열어 주세요"); return; }
        final String exporting = docId;
        String[] choices = {"제출할 쪽만 고르기", "전체 · 원문 검색 유지", "전체 · 원문을 이미지로"};
        new android.app.AlertDialog.Builder(this).setTitle("어떤 PDF를 보낼까요?").setItems(choices, (d, i) -> {
            // The dialog can outlive a document switch, so a choice applies only to the document
            // it was offered for.
            if (!exporting.equals(docId)) { toast("자료가 바뀌었습니다. 다시 선택해 주세요."); return; }
            // Index 0 opens the page picker. Index 1 keeps the PDF text searchable, and index 2
            // flattens the pages to images.
            if (i == 0) showPageNavigator(true);
            else showPdfShareChoice(i == 2, null);
        }).setNegativeButton("취소", null).show();
    }

    void askExportPages(int[] pages) {
        // Selected-page output is always flattened. An IOException from PdfExporter.checked is
        // shown as its message.
        if (renderer == null || docId == null || pages == null || pages.length == 0) return;
        // Route the selected pages through the same direct-share/file-save chooser as the other PDF outputs.
        try { showPdfShareChoice(true, PdfExporter.checked(pages, solutionPages)); }
        catch (java.io.IOException e) { toast(e.getMessage()); }
    }

    // Lets the user either share the PDF directly or save it to a file.
    private void showPdfShareChoice(boolean flatten, int[] pages) {
        if (renderer == null || docId == null) return;
        final String exporting = docId;
        // This is cloned so later changes to the caller's array do not alter what gets exported.
        final int[] selected = pages == null ? null : pages.clone();
        new android.app.AlertDialog.Builder(this)
                .setTitle(selected == null ? "PDF 보내기" : "선택한 " + selected.length + "쪽 보내기")
                .setItems(new String[]{"바로 보내기", "파일로 저장"}, (d, which) -> {
                    if (!exporting.equals(docId)) return;
                    if (which == 0) sharePdfDirect(flatten, selected);
                    else confirmExport(flatten, selected);
                })
                .setNegativeButton("닫기", null)
                .show();
    }

    private void sharePdfDirect(boolean flatten, int[] pages) {
        Bundle relaySnapshot = command("share");
        relaySnapshot.putBoolean("flat", flatten); relaySnapshot.putIntArray("selected", pages);
        if (deferUntilSaved(relaySnapshot)) return;
        if (busy || renderer == null || docId == null || !saveCurrent()) return;
        final OperationRelay relay = operationRelay; final String id = docId; final long ticket = relay.begin("pdf_share", id);
        try {
            final Context appContext = getApplicationContext();
            final File source = sourceFile; final String name = docName; final SolutionPages included = solutionPages;
            final int[] selected = pages == null ? null : PdfExporter.checked(pages.clone(), included);
            // Visible ink is merged only when that page is in the output. Otherwise an unselected
            // page would be added to the map.
            final boolean includeVisible = selected == null || java.util.stream.IntStream.of(selected).anyMatch(p -> p == pageIndex);
            final NoteStore.Session session = noteSession;
            final JSONObject snapshot = this.pages; final JSONObject book = paperSettings(); final int visible = pageIndex; final JSONArray visibleInk = inkView.getInk();
            setBusy(true); title.setText("보낼 PDF 만드는 중…");
            startDocumentTask(() -> {
                try {
                    JSONObject map = session == null ? new JSONObject() : session.materializePages(selected);
                    if (session == null) {
                        // Without a session, only the selected pages that have stored ink are
                        // copied. Pages with no key are skipped.
                        if (selected == null) for (java.util.Iterator<String> it = snapshot.keys(); it.hasNext();) { String k = it.next(); map.put(k, snapshot.getJSONArray(k)); }
                        else for (int p : selected) { String k = String.valueOf(p); if (snapshot.has(k)) map.put(k, snapshot.getJSONArray(k)); }
                    }
                    if (includeVisible) map.put(String.valueOf(visible), visibleInk);
                    java.io.File shareFile = DirectPdfShare.create(appContext, source, map, selected, included, book, name, flatten, (done, total) -> {});
                    relay.complete(ticket, shareFile.toString(), null, null);
                } catch (Exception | OutOfMemoryError e) {
                    relay.complete(ticket, null, null, "보낼 PDF를 만들지 못했습니다: " + errorText(e));
                }
            }, "beomnote-pdf-share");
        } catch (Exception | OutOfMemoryError e) {
            relay.complete(ticket, null, null, "보낼 쪽을 확인해 주세요: " + errorText(e));
        }
    }

    // Checks the selection size, then asks where to save the library backup ZIP.
    private void beginLibraryBackup(String[] documentIds) {
        Bundle relaySnapshot = command("library_backup");
        relaySnapshot.putStringArray("ids", documentIds);
        if (deferUntilSaved(relaySnapshot)) return;
        if (busy || !saveCurrent()) return;
        // null means the whole library and bypasses the 1–100 check.
        if (documentIds != null && (documentIds.length == 0 || documentIds.length > 100)) {
            toast("백업할 자료를 1~100개 선택해 주세요");
            return;
        }
        final String[] selected = documentIds == null ? null : documentIds.clone();
        String last = lastBackupLabel(LibraryArchive.lastBackup(this, null));
        new android.app.AlertDialog.Builder(this)
                .setTitle(selected == null ? "보관함 전체 백업" : "선택한 자료 " + selected.length + "개 백업")
                .setMessage("PDF·필기·그림·양식·과목·고정 상태를 묶어 저장합니다. 한 번에 최대 100개 자료, 백업 파일과 압축을 푼 자료가 각각 2 GiB까지 가능합니다. 휴지통 자료는 따로 복원한 뒤 선택하세요.\n\n마지막 백업: " + last)
                .setNegativeButton("취소", null)
                .setPositiveButton("저장 위치 선택", (d, which) -> {
                    // This is kept in a field until the result for request 108 arrives. It is
                    // cleared when no app can handle the intent.
                    libraryBackupIds = selected;
                    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                            .putExtra(Intent.EXTRA_TITLE, "범노트_자료백업.zip");
                    try { startActivityForResult(create, 108); }
                    catch (ActivityNotFoundException e) { libraryBackupIds = null; toast("파일을 저장할 앱이 없습니다."); }
                }).show();
    }

    private String lastBackupLabel(long time) {
        // Zero or negative means no backup has been recorded yet.
        if (time <= 0) return "아직 없음";
        DateFormat format = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT);
        return format.format(new Date(time));
    }


    private void pickLibraryBackup() {
        if (deferUntilSaved(command("pick_library"))) return;
        if (busy || !saveCurrent()) return;
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        // The chosen file comes back under request code 109.
        try { startActivityForResult(open, 109); }
        catch (ActivityNotFoundException e) { toast("백업을 선택할 앱이 없습니다."); }
    }

    private void exportLibraryTo(Uri destination, String[] documentIds) {
        Bundle relaySnapshot = command("export_library");
        relaySnapshot.putString("uri", destination.toString());
        relaySnapshot.putStringArray("ids", documentIds);
        if (deferUntilSaved(relaySnapshot)) return;
        if (busy || !saveCurrent()) return;
        final Context appContext = getApplicationContext();
        final File docs = docsDir(); final SharedPreferences prefs = getPreferences(MODE_PRIVATE); final SharedPreferences labels = libraryLabelPrefs();
        final String[] selected = documentIds == null ? null : documentIds.clone(); final OperationRelay relay = operationRelay; final long ticket = relay.begin("library_saved", docId);
        setBusy(true); title.setText("자료 백업 준비 중…");
        startDocumentTask(() -> {
            try {
                ExportDestinationGuard.check(appContext, prefs, docs, destination);
                // This is counted before the export. With no selection, it is the size of the
                // listed library.
                int count = selected == null ? DocumentLibrary.list(docs, prefs).size() : selected.length;
                // Progress is ignored. Only the relay result is reported.
                LibraryArchive.export(appContext, destination, docs, prefs, labels, selected, (d, t) -> {});
                relay.complete(ticket, destination.toString(), count + "개 자료를 편집용 백업에 저장했습니다. 여러 자료 백업 ZIP 복원에서 다시 불러올 수 있어요.", null);
            } catch (Exception | OutOfMemoryError e) {
                relay.complete(ticket, destination.toString(), null, "자료 백업 실패: " + errorText(e));
            }
        }, "beomnote-library-backup");
    }

}
