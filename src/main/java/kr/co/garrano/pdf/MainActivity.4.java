package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private boolean busy;
    private boolean configurationDetached;
    private String docId;
    private int documentGeneration;
    private String imagePickerDocument;
    private InkView inkView;
    private boolean notebook;
    private int pageIndex;
    private PendingImage pendingImage;
    private boolean readOnlyMode;
    private PdfRenderer renderer;
    private SolutionPages solutionPages;
    private TextDraft textDraft;
    private TextView title;
    private OperationRelay operationRelay = new OperationRelay();
    private JSONObject pageTemplates = new JSONObject();
    private int imagePickerPage = -1;
    private int lastResumePage = -1;
    /**
     * Access-ordered map, so iteration runs from least to most recently used page; eviction can
     * take entries from the front.
     */
    private final LinkedHashMap<Integer, Bitmap> pageCache = new LinkedHashMap<>(8, 0.75F, true);
    private final HashSet<Integer> pendingPageRenders = new HashSet<>();
    /**
     * One thread with an unbounded queue, so page renders run one at a time in submission order.
     * applyPaperTemplate clears this queue to drop stale renders.
     */
    private final ThreadPoolExecutor pageRenderWorker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>());

    /// 백그라운드에서 준비한 그림과 그 그림을 넣을 문서·쪽.
    private static final class PendingImage {
        final String document;
        final int page;
        boolean consumed;
        /**
         * Written on the worker thread and read on the UI thread, hence volatile. consumed is only
         * touched on the UI thread.
         */
        volatile JSONObject image;
        volatile Throwable error;

        PendingImage(String document, int page) {
            this.document = document;
            this.page = page;
        }
    }

    /// Samsung 기기에서는 펜 이벤트를 보정한 뒤 전달한다.
    @Override
    public boolean dispatchTouchEvent(MotionEvent incoming) {
        MotionEvent converted = LegacyPenEvent.normalized(
                "samsung".equalsIgnoreCase(Build.MANUFACTURER), incoming);
        if (converted == null) return super.dispatchTouchEvent(incoming);
        try {
            return super.dispatchTouchEvent(converted);
        } finally {
            // converted is a separate event created for this dispatch and recycled here. incoming
            // is left to the caller.
            converted.recycle();
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent incoming) {
        MotionEvent converted = LegacyPenEvent.normalized(
                "samsung".equalsIgnoreCase(Build.MANUFACTURER), incoming);
        if (converted == null) return super.dispatchGenericMotionEvent(incoming);
        try {
            return super.dispatchTouchEvent(converted);
        } finally {
            converted.recycle();
        }
    }

    private void showDocumentMenu() {
        String[] options = {
                "기기에서 PDF 열기", "최근 공부한 자료", "필기가 보이는 PDF로 내보내기",
                "편집용 ZIP 백업·복원", "이 쪽 이미지 보내기 · PNG", "새 노트 만들기",
                "이 쪽 종이 양식", "이 쪽에 그림 넣기",
                "자료 휴지통", "저장 공간 관리", "범노트 정보"};
        new AlertDialog.Builder(this).setTitle("자료 열기 · 보내기")
                .setItems(options, (dialog, which) -> {
            // Indexes follow the options array order; the final else handles index 10.
            if (which == 0) pickPdf();
            else if (which == 1) showRecent();
            else if (which == 2) askExport();
            else if (which == 3) chooseBackupAction();
            else if (which == 4) shareCurrentPageImage();
            else if (which == 5) createNotebookDialog();
            else if (which == 6) choosePaperTemplate();
            else if (which == 7) pickImage();
            else if (which == 8) showTrashBin();
            else if (which == 9) showStorage();
            else showAppInfo();
        }).setNegativeButton("닫기", null).show();
    }

    private void rememberReadingPosition() {
        // lastResumePage changes only after a successful update, so a failed write is retried on
        // the next call.
        if (docId == null || solutionPages == null || lastResumePage == pageIndex) return;
        try {
            if (DocumentLibrary.updateResume(
                    getPreferences(0), docId, pageIndex, solutionPages.label(pageIndex))) {
                lastResumePage = pageIndex;
            }
        } catch (Exception saveFailure) {
            // 읽던 위치 기록에 실패해도 무시한다.
        }
    }

    private String paperTemplate(int page) {
        // Plain textbook pages are always "blank". Only notebooks and solution pages read a stored
        // template.
        if (solutionPages == null || !(notebook || solutionPages.isSolution(page))) return "blank";
        return pageTemplates.optString(String.valueOf(page), "blank");
    }

    /**
     * The string round-trip gives a separate copy. Edits to it at the caller leave the live
     * pageTemplates unchanged until the save succeeds.
     */
    private JSONObject paperSettings() throws Exception {
        return new JSONObject()
                .put("notebook", notebook)
                .put("pageTemplates", new JSONObject(pageTemplates.toString()));
    }

    private void createNotebookDialog() {
        if (busy || textDraft != null) return;
        EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setHint("노트 이름");
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        name.setText("나의 노트");
        name.selectAll();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("새 노트 만들기").setView(name)
                .setPositiveButton("종이 선택", null).setNegativeButton("취소", null).create();
        // The click handler is set once the dialog is shown, which keeps the dialog open when the
        // name is empty.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
            String title = name.getText().toString().trim();
            if (title.isEmpty()) {
                name.setError("노트 이름을 입력하세요");
                return;
            }
            dialog.dismiss();
            // The item order matches the "blank", "ruled", "grid" array below.
            new AlertDialog.Builder(this).setTitle("노트 종이")
                    .setItems(new String[]{"빈 종이", "줄 노트", "격자 노트"},
                            (paperDialog, index) -> createNotebook(title,
                                    new String[]{"blank", "ruled", "grid"}[index]))
                    .setNegativeButton("취소", null).show();
        }));
        dialog.show();
    }

    private void createNotebook(String title, String paper) {
        Bundle deferred = command("create");
        deferred.putString("name", title);
        deferred.putString("template", paper);
        if (deferUntilSaved(deferred)) return;
        if (busy || !saveCurrent()) return;
        // Kept in a local so the background task reports to the relay that began the operation,
        // even if the field is later replaced.
        OperationRelay relay = operationRelay;
        long operation = relay.begin("created", docId);
        setBusy(true);
        this.title.setText("새 노트 만드는 중…");
        startDocumentTask(() -> {
            File generated = null;
            File prepared = null;
            try {
                generated = NotebookFactory.create(getApplicationContext(), title, paper);
                // 생성된 파일의 SHA-256 값으로 문서 ID를 만든다.
                StringBuilder digest = new StringBuilder();
                try (InputStream content = new FileInputStream(generated)) {
                    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                    byte[] buffer = new byte[64 * 1024];
                    for (int read; (read = content.read(buffer)) != -1;) {
                        sha256.update(buffer, 0, read);
                    }
                    for (byte b : sha256.digest()) {
                        digest.append(String.format(Locale.US, "%02x", b & 0xff));
                    }
                }
                String importedId = digest + "-restored-"
                        + UUID.randomUUID().toString().replace("-", "");
                File finalFile = docFile(importedId);
                // The temp file sits in the documents directory so the rename stays in one
                // directory. The copy is synced before the rename, so the final name only ever
                // points at a complete file.
                prepared = File.createTempFile("new-note-", ".tmp", docsDir());
                try (InputStream source = new FileInputStream(generated);
                     FileOutputStream destination = new FileOutputStream(prepared)) {
                    byte[] data = new byte[64 * 1024];
                    for (int read; (read = source.read(data)) != -1;) {
                        destination.write(data, 0, read);
                    }
                    destination.getFD().sync();
                }
                JSONObject template = new JSONObject()
                        .put("0", paper);
                JSONObject settings = new JSONObject()
                        .put("notebook", true)
                        .put("pageTemplates", template);
                // Settings are written before the file appears under its final name. They cover
                // one page, with page "0" using the chosen paper.
                NoteStore.saveSettings(docsDir(), importedId, 1, settings);
                if (!prepared.renameTo(finalFile)) throw new IOException("노트 파일을 저장하지 못했습니다.");
                // Cleared so the finally block does not delete the file that now lives under its
                // final name.
                prepared = null;
                if (!remember(importedId, title, Uri.fromFile(finalFile))) {
                    throw new IOException("노트 이름을 저장하지 못했습니다.");
                }
                relay.complete(operation, importedId, null, null);
            } catch (Exception | OutOfMemoryError error) {
                relay.complete(operation, null, null,
                        "새 노트를 만들지 못했습니다: " + errorText(error));
            } finally {
                // The generated source is always removed; only the copy under the document ID is
                // kept.
                if (generated != null) generated.delete();
                if (prepared != null) prepared.delete();
            }
        }, "beomnote-new");
    }

    private void choosePaperTemplate() {
        if (busy || readOnlyMode || renderer == null
                || textDraft != null || (!notebook && !solutionPages.isSolution(pageIndex))) {
            // The hint is shown only when the page being textbook content is the sole reason for
            // refusing.
            if (!busy && !readOnlyMode && renderer != null && textDraft == null) {
                toast("교재 원문은 그대로 둡니다. 풀이 쪽이나 새 노트에서 종이를 바꿔 주세요.");
            }
            return;
        }
        String current = paperTemplate(pageIndex);
        // Any unrecognised template preselects "빈 종이" (index 0).
        int checked = "ruled".equals(current) ? 1 : "grid".equals(current) ? 2 : 0;
        new AlertDialog.Builder(this).setTitle("이 쪽 종이 양식")
                .setSingleChoiceItems(new String[]{"빈 종이", "줄 노트", "격자 노트"}, checked,
                        (dialog, index) -> {
                    dialog.dismiss();
                    applyPaperTemplate(new String[]{"blank", "ruled", "grid"}[index]);
                })
                .setNegativeButton("닫기", null).show();
    }

    private void applyPaperTemplate(String paper) {
        Bundle deferred = command("paper");
        deferred.putString("template", paper);
        if (deferUntilSaved(deferred)) return;
        if (busy || readOnlyMode || renderer == null || !saveCurrent()) return;
        // Captured on the UI thread so the task saves for the document and page that were current
        // when it started.
        String text = docId;
        int page = pageIndex;
        int count = solutionPages.sourceCount();
        JSONObject next;
        try {
            next = paperSettings();
            next.getJSONObject("pageTemplates").put(String.valueOf(page), paper);
        } catch (Exception preparationFailure) {
            toast("종이 양식을 바꾸지 못했습니다."); return;
        }
        setBusy(true);
        startDocumentTask(() -> {
            try {
                NoteStore.saveSettings(docsDir(), text, count, next);
                runOnUiThread(() -> {
                    // The result is dropped if another document was opened meanwhile.
                    if (isFinishing() || isDestroyed() || !text.equals(docId)) return;
                    pageTemplates = next.optJSONObject("pageTemplates");
                    // Bumping the generation and clearing queued work, pending markers and cache
                    // forces pages to re-render with the new paper.
                    documentGeneration++;
                    pageRenderWorker.getQueue().clear();
                    pendingPageRenders.clear();
                    pageCache.clear();
                    setBusy(false);
                    requestSelectedPage(page, false, 0f, true);
                });
            } catch (Exception | OutOfMemoryError persistenceFailure) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || configurationDetached) return;
                    setBusy(false); updateHeader();
                    toast("양식을 저장하지 못했습니다. 이전 종이는 그대로입니다.");
                });
            }
        }, "beomnote-paper");
    }

    private void pickImage() {
        Bundle deferred = command("pick_image");
        if (deferUntilSaved(deferred)) return;
        if (busy || readOnlyMode || renderer == null || textDraft != null
                || !saveCurrent()) return;
        // The target is recorded at launch so the picker result can be matched to this document
        // and page. It is reset below if no picker exists.
        imagePickerDocument = docId;
        imagePickerPage = pageIndex;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        try {
            startActivityForResult(picker, 107);
        } catch (ActivityNotFoundException error) {
            imagePickerDocument = null;
            imagePickerPage = -1;
            toast("그림을 선택할 앱이 없습니다.");
        }
    }

    private void insertImageFromUri(Uri uri, String document, int page) {
        // Ignored unless the caller's document and page are still the ones on screen.
        if (busy || !document.equals(docId) || page != pageIndex) return;
        // Read on the UI thread before the task starts.
        float aspect = inkView.getPageAspect();
        PendingImage request = new PendingImage(document, page);
        // Held in a field so a result that arrives while the UI is detached can still be applied
        // later.
        pendingImage = request;
        setBusy(true);
        title.setText("그림을 준비하는 중…");
        startDocumentTask(() -> {
            try {
                request.image = ImageNote.fromUri(
                        getApplicationContext(), uri, 0.12f, 0.12f, aspect);
            } catch (Exception | OutOfMemoryError error) {
                request.error = error;
            }
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || configurationDetached) return;
                setBusy(false);
                updateHeader();
                applyPendingImage(request);
            });
        }, "beomnote-image");
    }

    private void applyPendingImage(PendingImage request) {
        // A detached UI leaves the request pending. consumed prevents it from being applied twice.
        if (request == null || request.consumed || configurationDetached) return;
        // The worker has not finished yet.
        if (request.image == null && request.error == null) return;
        // If the document or page changed, the image is discarded rather than placed on the wrong
        // page.
        if (!request.document.equals(docId) || request.page != pageIndex) {
            toast("그림을 넣을 쪽이 바뀌었습니다. 다시 선택해 주세요.");
            request.consumed = true;
            pendingImage = null;
            return;
        }
        request.consumed = true;
        pendingImage = null;
        if (request.error != null) {
            toast("그림을 넣지 못했습니다. 더 작은 JPG·PNG로 다시 시도해 주세요.");
            return;
        }
        // Lasso is selected first so the new image can be moved or resized right away.
        selectTool("lasso");
        if (inkView.addImage(request.image)) {
            toast("그림을 넣었어요 · 올가미로 이동·크기 변경·삭제할 수 있어요");
        } else {
            toast("이 쪽에 그림을 넣을 수 없습니다.");
        }
    }

    private void showAppInfo() {
        // Shown as the version if the package lookup fails.
        String version = "확인할 수 없음";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        new AlertDialog.Builder(this).setTitle(getString(R.string.app_name) + " " + version)
                .setMessage("PDF를 읽고 필기하는 나의 공부 공간\n\n"
                        + "변경 사항은 이 기기에 자동으로 저장됩니다. 다른 기기의 범노트에서 이어 쓰려면 "
                        + "편집용 ZIP으로 백업하세요. 일반 PDF 앱에서 보거나 과제를 제출하려면 PDF로 "
                        + "내보내세요.").setPositiveButton("확인", null).show();
    }

}
