package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private String docId, docName; private File sourceFile;
    private int pageIndex;
    private JSONObject pages=new JSONObject();
    private InkView inkView; private AlertDialog toolOptionsDialog; private TextView title;
    private boolean busy;
    private boolean configurationDetached;
    private SaveCoordinator saveCoordinator;
    private DeferredSave deferredSave;
    private NoteStore.Session noteSession;
    private boolean notebook;
    private SolutionPages solutionPages;
    private LibraryBrowser currentLibrary;
    private InlineTextEditor inlineTextEditor;
    private ReaderPreferences readerPreferences;
    private PendingImage pendingImage;
    private long operationOwner;
    private String exportPickerDocument; private int[] exportPickerPages; private int exportPickerRequest=-1;
    private OperationRelay operationRelay=new OperationRelay();
    /**
     * One thread with an unbounded queue runs page renders one at a time, in submission order.
     */
    private final ThreadPoolExecutor pageRenderWorker=new ThreadPoolExecutor(1,1,0,
            TimeUnit.MILLISECONDS,new LinkedBlockingQueue<>());
    /**
     * A synchronized set, because tasks may be added and removed from other threads.
     */
    private final Set<Thread> documentTasks=Collections.synchronizedSet(new HashSet<>());
    private final ArrayList<Thread> inheritedTasks=new ArrayList<>();

    private void restoreLibraryFrom(Uri archive){
        Bundle command=command("restore_library"); command.putString("uri",archive.toString());
        // The command is packed first so deferUntilSaved can hold it while a save is pending. The
        // busy and save checks run only when it was not deferred.
        if(deferUntilSaved(command))return;
        if(busy||!saveCurrent())return;
        // The context, directory and preferences are taken on the UI thread. The background task
        // never reads activity fields.
        Context app=getApplicationContext(); File dir=docsDir();
        SharedPreferences prefs=getPreferences(MODE_PRIVATE);
        SharedPreferences labels=libraryLabelPrefs();
        // The relay is captured locally, so the result reaches the relay that began the operation.
        OperationRelay relay=operationRelay; long operation=relay.begin("library_restored",docId);
        setBusy(true);title.setText("자료 백업 확인 중…");
        startDocumentTask(()->{try{String message=LibraryArchive.restore(app,
                    archive,dir,prefs,labels,(position,total)->{}).documents.size()
                    +"개 자료를 별도 사본으로 복원했습니다. 기존 자료는 그대로입니다.";
                relay.complete(operation,null,message,null);
            }catch(Exception|OutOfMemoryError error){relay.complete(operation,null,null,"자료 복원 실패: "+errorText(error));}
        },"beomnote-library-restore");
    }

    // 저장 공간 측정은 백그라운드 작업에서 하고, 결과 다이얼로그만 UI 스레드에서 띄운다.
    private void showStorage(){
        if(busy)return;
        setBusy(true);
        startDocumentTask(()->{try{
            DocumentOperations.finishPurges(docsDir());
            LibraryStorage.Snapshot snapshot=LibraryStorage.measure(docsDir());
                // The storage result goes straight to this instance, not through the relay. After
                // a configuration detach or finish it is dropped, and busy is not cleared here.
                runOnUiThread(()->{if(isFinishing()||isDestroyed()||configurationDetached)return;
                    setBusy(false);updateHeader();
                    new AlertDialog.Builder(this)
                        .setTitle("저장 공간 · 자료 "+snapshot.documents+"개")
                        .setMessage("자료 합계 "+formatSize(snapshot.totalBytes)+"\n"
                                +"PDF "+formatSize(snapshot.pdfBytes)+"\n"
                                +"필기·그림 "+formatSize(snapshot.inkBytes)+"\n"
                                +"휴지통 "+formatSize(snapshot.trashBytes)+"\n"
                                +"기타 "+formatSize(snapshot.otherBytes)
                                +"\n\n마지막 자료 백업: "
                                +lastBackupLabel(LibraryArchive.lastBackup(this,null)))
                        .setPositiveButton("휴지통 정리",(d,w)->showTrashBin())
                        .setNeutralButton("자료 백업",(d,w)->beginLibraryBackup(null))
                        .setNegativeButton("닫기",null).show();});
            }catch(Exception error){runOnUiThread(()->{if(!isFinishing()&&!isDestroyed()&&!configurationDetached){
                setBusy(false);updateHeader();toast("저장 공간을 확인하지 못했습니다.");}
            });}
        },"beomnote-storage");
    }

    private String formatSize(long bytes){return Formatter.formatShortFileSize(this,bytes);}

    // 삭제 전에 자료 이름과 크기를 보여 주고, 확인되면 그 토큰의 휴지통 항목만 지운다.
    private void confirmPurge(DocumentOperations.TrashEntry entry){
        new AlertDialog.Builder(this).setTitle("이 자료를 영구 삭제할까요?")
                .setMessage(entry.name+" · "+formatSize(entry.bytes)
                        +"\n\n휴지통의 PDF와 필기를 지웁니다. 이 동작은 되돌릴 수 없습니다.")
                .setNegativeButton("취소",null)
                .setPositiveButton("영구 삭제",(d,w)-> {
                    // Busy and save are checked again on confirm, because state can change while
                    // the dialog is open.
                    if(busy||!saveCurrent())return;
                    runLibraryJob("휴지통 자료 지우는 중…",()->{
                        // The purge works by token, and the cover is forgotten by the entry's id.
                        DocumentOperations.purge(docsDir(),entry.token);
                        LibraryCovers.forget(getApplicationContext(),entry.id);
                        return null;
                    },false);
                })
                .show();
    }

    private void confirmExport(boolean flat,int[] selectedSlotsOrNull){
        String selectedDoc=docId;
        String message=flat
                ?"교재 원문은 이미지로, 직접 쓴 답안은 확대해도 선명한 선으로 담습니다. 원문 글자 검색과 원래 전자서명은 유지되지 않습니다."
                :"기존 원문을 보존하고 필기를 선명한 선으로 더합니다. 검색·복사는 원본에서 가능한 경우에 유지됩니다. 암호화·전자서명 PDF와 필기한 페이지에 기존 PDF 주석이 있는 경우에는 사용할 수 없습니다.";
        String pageChoice;
        if(selectedSlotsOrNull==null){
            // Example: sourceCount 20 and count 23 give "교재 20쪽 + 풀이 3쪽". The extra part is shown
            // only when count exceeds sourceCount.
            pageChoice=notebook?("노트 "+solutionPages.count()+"쪽"):("교재 "+solutionPages.sourceCount()+"쪽"
                +(solutionPages.count()>solutionPages.sourceCount()?" + 풀이 "+(solutionPages.count()-solutionPages.sourceCount())+"쪽":""));
        }else{
            StringBuilder selectedLabels=new StringBuilder();
            // At most 8 labels are listed, but the count shows the full length. Ten slots give
            // eight labels, " …", then "선택 10쪽".
            for(int i=0;i<Math.min(8,selectedSlotsOrNull.length);i++){
                if(i!=0)selectedLabels.append(", ");
                selectedLabels.append(solutionPages.label(selectedSlotsOrNull[i]));
            }
            if(selectedSlotsOrNull.length>8)selectedLabels.append(" …");
            pageChoice=selectedLabels+" · 선택 "+selectedSlotsOrNull.length+"쪽";
        }
        new AlertDialog.Builder(this)
                .setTitle(selectedSlotsOrNull==null?"전체 PDF 내보내기":"선택한 쪽만 제출")
                .setMessage(pageChoice+"\n\n"+message
                        +"\n\n일반 PDF 뷰어에서 볼 수 있는 제출본입니다. 필기를 계속 편집하려면 ZIP으로 백업하세요.")
                .setPositiveButton("저장 위치 선택",(d,w)->{
                    // The document may change while the dialog is open. A picker opened now would
                    // export the wrong document.
                    if(!selectedDoc.equals(docId)){toast("자료가 바뀌었습니다. 다시 선택해 주세요.");return;}
                    Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("application/pdf");
                    String suffix=selectedSlotsOrNull!=null?"_제출_"+selectedSlotsOrNull.length+"쪽.pdf"
                            :(flat?"_필기_이미지.pdf":"_필기.pdf");
                    // A trailing ".pdf" in any case is dropped before the suffix. For example,
                    // "Math.PDF" with flat becomes "Math_필기_이미지.pdf".
                    i.putExtra(Intent.EXTRA_TITLE,docName.replaceAll("(?i)\\.pdf$","")+suffix);
                    // Request codes: 106 for selected pages, 105 for a flat full export, 102 for a
                    // non-flat full export.
                    startExportPicker(i,selectedSlotsOrNull!=null?106:(flat?105:102),selectedSlotsOrNull);
                })
                .setNegativeButton("취소",null).show();
    }

    private void exportTo(Uri out,boolean flat,int[] selectedSlotsOrNull){
        Bundle command=command("export");
        command.putString("uri",out.toString()); command.putBoolean("flat",flat);
        command.putIntArray("selected",selectedSlotsOrNull);
        if(deferUntilSaved(command))return;
        if(busy||docId==null||sourceFile==null||!saveCurrent())return;
        String doc=docId; OperationRelay relay=operationRelay; long operation=relay.begin("pdf_saved",doc);
        Context app; SharedPreferences prefs; File dir; Uri source; SolutionPages pages;
        JSONObject paper; int[] selected;
        NoteStore.Session exportSession; JSONObject exportPages; int current; JSONArray ink;
        try{app=getApplicationContext(); prefs=getPreferences(MODE_PRIVATE); dir=docsDir();
            source=Uri.fromFile(sourceFile); pages=solutionPages; paper=paperSettings();
            // PdfExporter.checked gets a copy, so the caller's array stays as given.
            selected=selectedSlotsOrNull==null?null:PdfExporter.checked(selectedSlotsOrNull.clone(),pages);
            // Session, page map, index and ink are read on the UI thread before the task starts.
            // The task uses only these captured values.
            exportSession=noteSession; exportPages=this.pages; current=pageIndex;
            ink=inkView.getInk();
            setBusy(true);title.setText("PDF를 내보내는 중…");
            startDocumentTask(()->{try{
                // 노트 세션이 없으면 저장된 페이지 필기를 모으고, 현재 쪽은 화면의 필기로 채운다.
                JSONObject saved=exportSession==null?new JSONObject():exportSession.materializePages(selected);
                if(exportSession==null){
                    if(selected==null){
                        Iterator<String> it=exportPages.keys();
                        while(it.hasNext()){String k=it.next(); saved.put(k,exportPages.getJSONArray(k));}
                    }else for(int slot:selected){
                        String k=String.valueOf(slot); if(exportPages.has(k))saved.put(k,exportPages.getJSONArray(k));
                    }
                }
                // Screen ink replaces the current page only for a full export or when the current
                // slot was selected. Otherwise an unselected page would enter the export.
                boolean wrote=selected==null; if(selected!=null)for(int slot:selected)if(slot==current)wrote=true;
                if(wrote)saved.put(String.valueOf(current),ink);
                ExportDestinationGuard.check(app,prefs,dir,out);
                PdfExporter.Progress progress=(done,totalPages)->{};
                if(flat)PdfExporter.exportSelected(app,source,out,saved,selected,pages,paper,progress);
                else PdfExporter.export(app,source,out,saved,pages,paper,progress);
                relay.complete(operation,out.toString(),null,null);
            }catch(Exception|OutOfMemoryError error){
                relay.complete(operation,out.toString(),null,errorText(error)+"\n\n저장이 중단됐다면 선택한 파일을 확인하고 다른 이름이나 위치로 다시 시도해 주세요.");
            }},"beomnote-pdf-save");
        }catch(Exception|OutOfMemoryError error){
            relay.complete(operation,out.toString(),null,"내보내기 실패: "+errorText(error));
        }
    }

    private void startExportPicker(Intent i,int requestCode){startExportPicker(i,requestCode,null);}

    private void startExportPicker(Intent i,int requestCode,int[] selectedSlotsOrNull){
        // 요청 상태를 먼저 기록하고, 선택기를 열지 못하면 되돌린다.
        exportPickerPages=selectedSlotsOrNull==null?null:selectedSlotsOrNull.clone();
        exportPickerDocument=docId;
        exportPickerRequest=requestCode;
        try{startActivityForResult(i,requestCode);}
        catch(ActivityNotFoundException e){exportPickerDocument=null;exportPickerRequest=-1;exportPickerPages=null;
            toast("파일을 저장할 앱을 찾을 수 없습니다.");}
    }

    private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}

    // 저장한 파일을 다른 앱으로 보낼지 묻는다.
    private void showShareResult(Uri savedPdf,boolean complete){
        new AlertDialog.Builder(this)
                .setTitle(complete?"편집용 ZIP을 저장했어요":"필기가 보이는 PDF를 저장했어요")
                .setMessage(complete
                        ?"다른 기기의 "+getString(R.string.app_name)+"에서 ‘ZIP에서 복원’을 선택하면 필기를 이어 쓸 수 있어요."
                        :"상대방은 일반 PDF 뷰어에서 원문과 필기를 함께 볼 수 있어요.")
                .setNegativeButton("닫기",null)
                .setPositiveButton(complete?"ZIP 보내기":"PDF 보내기",(d,w)->{
                    Intent share=new Intent(Intent.ACTION_SEND).setType(complete?"application/zip":"application/pdf");
                    share.putExtra(Intent.EXTRA_STREAM,savedPdf);
                    // ClipData plus the read grant let the chosen app read the URI through the
                    // chooser.
                    share.setClipData(ClipData.newRawUri(complete?"편집용 ZIP":"필기 PDF",savedPdf));
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try{startActivity(Intent.createChooser(share,complete?"편집용 ZIP 보내기":"필기 PDF 보내기"));
                    }catch(ActivityNotFoundException|SecurityException error){
                        toast("공유 창을 열지 못했어요. 내 파일에서 저장한 파일을 보내 주세요.");}
                }).show();
    }

    // 저장 작성기를 떼어 내 백그라운드에서 닫고, 보류된 저장이 없을 때만 닫기 오류를 알린다.
    private void retireWriter(){
        // The field is cleared before closing, so nothing here reuses a writer that is being
        // closed.
        SaveCoordinator writerToClose=saveCoordinator; saveCoordinator=null;
        if(writerToClose==null)return;
        OperationRelay relay=operationRelay; String doc=docId; boolean hadDeferredUiSave=deferredSave!=null;
        startDocumentTask(()->{try{writerToClose.close();}
            catch(IOException error){
                // When a deferred UI save existed, a close error is not reported here.
                if(!hadDeferredUiSave){
                    // A one-shot operation is begun and completed at once, so the error travels
                    // through the relay like any other result.
                    relay.complete(relay.begin("save_error",doc),null,null,errorText(error));
                }
            }
        },"beomnote-close-writer");
    }

    /**
     * This holds what a configuration change carries to the next instance: edit history, tasks,
     * pending image, relay and deferred save.
     */
    private static final class ReaderRetained{
        final InkView.HistoryState history; final PendingImage image;
        final ArrayList<Thread> tasks; final OperationRelay operations;
        final DeferredSave saving;
        ReaderRetained(InkView.HistoryState history,ArrayList<Thread> tasks,
                       PendingImage image,OperationRelay operations,DeferredSave saving){
            this.history=history;this.tasks=tasks;this.image=image;
            this.operations=operations;this.saving=saving;
        }
    }

    @Override public Object onRetainNonConfigurationInstance(){
        InkView.HistoryState history=null;
        // If history capture runs out of memory, history stays null and the rest is still handed
        // on.
        try{if(inkView!=null)history=inkView.captureHistory();
        }catch(OutOfMemoryError memory){
            // 편집 기록을 담지 못하면 기록 없이 넘긴다.
        }
        // Order matters. The relay owner is detached and the flag set before the writer is
        // retired, so background callbacks stop touching this instance's UI.
        operationRelay.detach(operationOwner);
        configurationDetached=true;
        retireWriter();
        // 이어받은 작업과 진행 중인 문서 작업을 중복 없이 함께 넘긴다.
        ArrayList<Thread> retainedTaskOrder=new ArrayList<>(inheritedTasks);
        // Iterating a synchronized set still needs its lock. Without it, a task adding or removing
        // itself could break the loop.
        synchronized(documentTasks){
            for(Thread task:documentTasks)if(!retainedTaskOrder.contains(task))retainedTaskOrder.add(task);
        }
        return new ReaderRetained(history,retainedTaskOrder,pendingImage,operationRelay,deferredSave);
    }

    @Override protected void onPause(){
        // Input ends before the save is prepared, so the save sees a finished input state.
        inkView.endInputSession();
        prepareCurrentSave();
        if(readerPreferences!=null){
            try{readerPreferences.flush();}catch(IOException error)
            {toast("읽던 위치를 저장하지 못했습니다");}
        }
        super.onPause();
    }

    @Override public void onBackPressed(){
        if(deferUntilSaved(command("exit")))return;
        if(busy){toast("작업이 끝날 때까지 기다려 주세요");return;}
        // Back proceeds only after a successful save. Otherwise the dialog keeps the screen open.
        if(saveCurrent()){super.onBackPressed();return;}
        new AlertDialog.Builder(this)
            .setTitle("필기를 저장하지 못했습니다")
            .setMessage("앱을 닫기 전에 저장 공간을 확인하고 다시 저장해 주세요. 저장에 성공할 때까지 현재 화면을 유지합니다.")
            .setPositiveButton("다시 저장",(d,w)->retrySave())
            .setNegativeButton("계속 편집",null).show();
    }

    @Override protected void onDestroy(){
        operationRelay.detach(operationOwner);
        if(toolOptionsDialog!=null)toolOptionsDialog.dismiss();
        if(currentLibrary!=null)currentLibrary.dismiss();
        if(inlineTextEditor!=null)inlineTextEditor.close();
        // shutdownNow drops queued renders and interrupts the running one.
        closeDocument();pageRenderWorker.shutdownNow();
        if(readerPreferences!=null)try{readerPreferences.close();}catch(IOException ignored){}
        super.onDestroy();
    }

}
