package kr.co.garrano.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.format.Formatter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private PdfRenderer renderer;
    private String docId, docName;
    private int pageIndex;
    private JSONObject pages = new JSONObject();
    private File sourceFile;
    private SolutionPages solutionPages;
    private InkView inkView;
    private TextView title, status;
    private boolean busy, configurationDetached;
    private OperationRelay operationRelay = new OperationRelay();
    private LibraryBrowser currentLibrary;

    private void importPdf(Uri uri){
        String name=displayName(uri); setBusy(true);
        title.setText("PDF를 불러오는 중…");
        startDocumentTask(() -> {
            File copy=null;
            try{
                copy=File.createTempFile("import-",".tmp",docsDir());
                // The SHA-256 is computed over exactly the bytes written to the copy, so identical
                // content always gets the same id whatever its name or source.
                MessageDigest digest=MessageDigest.getInstance("SHA-256");
                try(InputStream in=getContentResolver().openInputStream(uri); FileOutputStream out=new FileOutputStream(copy)){
                    if(in==null)throw new Exception("파일을 열 수 없습니다");
                    byte[] buffer=new byte[65536]; int n;
                    while((n=in.read(buffer))!=-1){digest.update(buffer,0,n);out.write(buffer,0,n);}
                    // Flushes the copy to storage before it is validated and renamed into place as
                    // the stored document.
                    out.getFD().sync();
                }
                // The renderer is opened only to validate the file. A document with zero pages is
                // rejected like an unreadable one.
                try(ParcelFileDescriptor descriptor=ParcelFileDescriptor.open(copy,ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer ignored=new PdfRenderer(descriptor)){
                    if(ignored.getPageCount()<=0)throw new IOException("페이지가 없는 PDF입니다.");
                }catch(SecurityException exception){throw new IOException("암호나 열람 제한이 있는 PDF입니다. 잠금이 없는 사본을 열어 주세요.",exception);}
                catch(IOException|IllegalArgumentException exception){
                    // Locale.ROOT keeps the ".zip" check independent of the device language.
                    throw new IOException(name.toLowerCase(Locale.ROOT).endsWith(".zip")?
                            "ZIP은 ‘편집용 ZIP 백업·복원 → ZIP에서 복원’으로 열어 주세요.":
                            "PDF 내용을 읽을 수 없습니다. 원본 파일이 다른 뷰어에서 열리는지 확인해 주세요.",exception);
                }
                StringBuilder hex=new StringBuilder();
                // Each byte is masked to 0..255 and written as two lowercase hex digits, so the id
                // is always 64 characters. For example, byte -1 becomes "ff".
                for(byte b:digest.digest())hex.append(String.format(Locale.US,"%02x",b&0xff));
                String id=hex.toString();
                DocumentOperations.prepareImport(docsDir(),id);
                File destination=docFile(id);
                boolean sameNameDifferentContent=false;
                try{
                    for(DocumentLibrary.Entry known:DocumentLibrary.list(docsDir(),getPreferences(MODE_PRIVATE))){
                        if(known.nameKnown&&name.equals(known.name)&&!id.equals(known.id)){
                            sameNameDifferentContent=true;
                            break;
                        }
                    }
                }catch(Exception ignored){/* a failed lookup only skips the same-name notice */}
                // An existing destination means this content is already stored. The new copy is
                // dropped, and the stored file and its notes stay untouched.
                if(destination.exists()){
                    if(!copy.delete())copy.deleteOnExit();
                }else if(!copy.renameTo(destination)){
                    throw new Exception("파일을 저장하지 못했습니다");
                }
                // An effectively final copy so the UI lambda can capture it.
                boolean duplicateName=sameNameDifferentContent;
                runOnUiThread(()->{
                    // Even with no UI to show, the import is still recorded so the stored file
                    // appears in the library.
                    if(isFinishing()||isDestroyed()||configurationDetached){remember(id,name,uri);return;}
                    setBusy(false);
                    if(!remember(id,name,uri)){
                        updateHeader();
                        toast("자료 목록에 기록하지 못했습니다. 저장 공간을 확인한 뒤 다시 열어 주세요");
                        return;
                    }
                    openStored(id);
                    // The notice only appears if openStored actually made this id the current
                    // document.
                    if(duplicateName && id.equals(docId)){
                        new AlertDialog.Builder(this)
                            .setTitle("같은 이름의 다른 PDF")
                            .setMessage("내용이 달라 별도 자료로 열었습니다. 기존 자료와 필기는 그대로 보관됩니다.")
                            .setPositiveButton("확인",null).show();
                    }
                });
            }catch(Exception e){
                // Any failure, including validation, removes the temporary copy.
                if(copy!=null)copy.delete();
                // Captured before posting. A null message falls back to a generic storage and
                // permission hint.
                String message=e.getMessage();
                runOnUiThread(()->{
                    if(isFinishing()||isDestroyed()||configurationDetached)return;
                    setBusy(false); updateHeader();
                    new AlertDialog.Builder(this).setTitle("PDF를 열지 못했어요")
                        .setMessage(name+"\n\n"+(message==null?
                            "파일 접근 권한과 저장 공간을 확인해 주세요.":message))
                        .setNegativeButton("닫기",null).setPositiveButton("다른 PDF 열기",(d,w)->pickPdf()).show();
                });
            }
        });
    }
    /**
     * The library record must succeed first. The recent list is only touched after that, and false
     * means the caller must not open the document.
     */
    private boolean remember(String id,String name,Uri uri){
        boolean recorded;
        try{recorded=DocumentLibrary.remember(getPreferences(MODE_PRIVATE),id,name,uri.toString());}
        catch(Exception e){return false;}
        if(!recorded)return false;
        JSONArray old=recent(), next=new JSONArray();
        JSONObject e=new JSONObject();
        try{e.put("id",id);e.put("name",name);e.put("original",uri.toString());}catch(Exception ignored){}
        next.put(e);
        // The new entry goes first, older entries with the same id are dropped, and the list is
        // capped at 30 entries.
        for(int i=0;i<old.length()&&next.length()<30;i++){
            JSONObject o=old.optJSONObject(i);
            if(o!=null&&!id.equals(o.optString("id")))next.put(o);
        }
        // commit() is synchronous, so its result reflects whether the list was really written.
        return getPreferences(MODE_PRIVATE).edit().putString("recent",next.toString()).commit();
    }
    /**
     * A missing or unparsable "recent" value yields an empty list instead of an error.
     */
    private JSONArray recent(){try{return new JSONArray(getPreferences(MODE_PRIVATE).getString("recent","[]"));}catch(Exception e){return new JSONArray();}}
    private String nameFor(String id){
        try{return DocumentLibrary.nameFor(getPreferences(MODE_PRIVATE),id);}
        catch(Exception e){return "자료.pdf";}
    }
    private void showRecent(){showRecent(null);}
    private void showRecent(Bundle restoreState){
        Bundle command=command("library");
        // The restore state travels inside the command, so a deferred reopen restores the same
        // browser position.
        command.putBundle("state",restoreState);
        if(deferUntilSaved(command))return;
        if(busy)return;
        // The library never opens while the current notes are unsaved. If saving fails, nothing
        // happens.
        if(!saveCurrent())return;
        setBusy(true);
        title.setText("자료 보관함 불러오는 중…");
        startDocumentTask(() -> {
            try{
                ArrayList<DocumentLibrary.Entry> values=DocumentLibrary.list(docsDir(),
                        getPreferences(MODE_PRIVATE));
                runOnUiThread(() -> {
                    if(isFinishing()||isDestroyed()||configurationDetached)return;
                    setBusy(false); updateHeader();
                    // With no stored documents, a prompt replaces the browser, offering to open a
                    // PDF or the trash.
                    if(values.isEmpty()){
                        new AlertDialog.Builder(this).setTitle("아직 보관된 자료가 없어요")
                                .setMessage("PDF를 열면 이곳에서 다시 이어서 공부할 수 있어요.")
                                .setPositiveButton("PDF 열기",(d,w)->pickPdf())
                                .setNegativeButton("닫기",null).setNeutralButton("휴지통",(d,w)->showTrashBin()).show();
                        return;
                    }
                    currentLibrary=new LibraryBrowser(this,values,new LibraryBrowser.Actions(){
                        public void open(String id){openStored(id);}
                        public void pick(){pickPdf();}
                        public void manage(){showTrashBin();}
                        public void rename(String id,String proposed){renameLibraryItem(id,proposed);}
                        public void duplicate(String id,String proposed){duplicateLibraryItem(id,proposed);}
                        public void trash(String id){trashLibraryItem(id);}
                        public void trashBin(){showTrashBin();}
                        public void backup(String[] folderState){beginLibraryBackup(folderState);}
                    },restoreState); currentLibrary.show();
                });
            }catch(Exception e){runOnUiThread(()->{
                if(isFinishing()||isDestroyed()||configurationDetached)return;
                setBusy(false); updateHeader();
                toast("자료 목록을 불러오지 못했습니다. 기존 자료는 보존됩니다.");
            });}
        });
    }
    private SharedPreferences libraryLabelPrefs(){
        return getSharedPreferences("study_library_labels_v1",MODE_PRIVATE);
    }
    private interface LibraryJob{String run()throws Exception;}
    private void renameLibraryItem(String id,String proposed){
        if(busy)return;
        try{
            if(!DocumentLibrary.rename(getPreferences(MODE_PRIVATE),id,proposed)){
                toast("이름을 저장하지 못했습니다.");
                return;
            }
            // Only the open document's header needs the new name. Others show it when the library
            // reopens.
            if(id.equals(docId)){ docName=nameFor(id); updateHeader(); }
            showRecent();
        }catch(Exception e){toast("이름을 바꾸지 못했습니다: "+e.getMessage());}
    }
    private void duplicateLibraryItem(String id,String proposed){
        Bundle command=command("duplicate");
        command.putString("id",id);
        command.putString("name",proposed);
        if(deferUntilSaved(command))return;
        if(busy)return;
        if(!saveCurrent())return;
        runLibraryJob("자료 복제 중…",()->DocumentOperations.duplicate(
                docsDir(),getPreferences(MODE_PRIVATE),libraryLabelPrefs(),id,proposed),true);
    }
    private void runLibraryJob(String message,LibraryJob job,boolean reopenLibrary){
        // The relay is read once, so the job reports to the relay that existed when it started,
        // tagged with the begin token.
        OperationRelay relay=this.operationRelay;
        // "library_open" reopens the browser after the job, and "library_refresh" only refreshes
        // it.
        long begin=relay.begin(reopenLibrary?"library_open":"library_refresh",docId);
        setBusy(true); title.setText(message);
        startDocumentTask(() -> {
            try{
                // The job returns the id to treat as current, or null.
                String currentId=job.run();
                relay.complete(begin,currentId,message,null);
            }catch(Exception|OutOfMemoryError e){
                relay.complete(begin,null,null,errorText(e));
            }
        },"beomnote-library");
    }
    private void clearOpenDocument(){
        // Removing "last" keeps the app from reopening a document that is about to be trashed.
        closeDocument(); docId=null; sourceFile=null; solutionPages=null; pages=new JSONObject(); pageIndex=0;
        inkView.clearHistoryContext(); inkView.setPage(null,new JSONArray());
        status.setText("— / — ▾"); updateHeader();
        getPreferences(MODE_PRIVATE).edit().remove("last").apply();
    }
    private void trashLibraryItem(String id){
        if(busy)return;
        new AlertDialog.Builder(this).setTitle("자료를 휴지통으로 옮길까요?")
                .setMessage("PDF와 필기를 함께 보관합니다. 휴지통에서 다시 복원할 수 있어요.")
                .setNegativeButton("취소",null)
                .setPositiveButton("휴지통으로 이동",(d,w)->{
                    // Notes are saved before anything is cleared. A failed save cancels the move.
                    if(!saveCurrent())return;
                    // The open document is closed before the background job moves its files.
                    if(id.equals(docId))clearOpenDocument();
                    runLibraryJob("휴지통으로 옮기는 중…",()->{
                        DocumentOperations.trash(docsDir(),getPreferences(MODE_PRIVATE),
                                libraryLabelPrefs(),id); return null;},false);
                }).show();
    }
    private void showTrashBin(){
        Bundle command=command("trash_menu");
        if(deferUntilSaved(command))return;
        if(busy)return;
        setBusy(true); startDocumentTask(() -> {
            try{
                // Pending purges are finished before listing, so half-deleted entries do not show
                // up.
                DocumentOperations.finishPurges(docsDir());
                ArrayList<DocumentOperations.TrashEntry> values=DocumentOperations.trashEntries(docsDir());
                runOnUiThread(() -> {
                    if(isFinishing()||isDestroyed()||configurationDetached)return;
                    setBusy(false); updateHeader();
                    if(values.isEmpty()){
                        new AlertDialog.Builder(this).setTitle("휴지통")
                                .setMessage("휴지통이 비어 있어요.").setPositiveButton("확인",null).show();
                        return;
                    }
                    String[] labels=new String[values.size()];
                    for(int i=0;i<labels.length;i++){
                        labels[i]=values.get(i).name+" · "+
                                Formatter.formatShortFileSize(this,values.get(i).bytes);
                    }
                    new AlertDialog.Builder(this).setTitle("휴지통 · 복원할 자료")
                            .setItems(labels,(d,which)->{
                                DocumentOperations.TrashEntry selected=values.get(which);
                                new AlertDialog.Builder(this).setTitle("휴지통 자료")
                                        .setMessage(selected.name+" · "+formatSize(selected.bytes))
                                        .setNeutralButton("영구 삭제",(pd,pw)->confirmPurge(selected))
                                        .setNegativeButton("취소",null)
                                        .setPositiveButton("복원",(rd,rw)->{
                                            // The current notes are saved before a restore, which
                                            // reopens the library.
                                            if(!saveCurrent())return;
                                            runLibraryJob("자료 복원 중…",()->DocumentOperations.restore(docsDir(),
                                                        getPreferences(MODE_PRIVATE),
                                                        libraryLabelPrefs(),selected.token),true);
                                        }).show();
                            }).setNegativeButton("닫기",null).show();
                });
            }catch(Exception e){runOnUiThread(()->{
                if(isFinishing()||isDestroyed()||configurationDetached)return;
                setBusy(false); updateHeader();
                toast("휴지통을 읽지 못했습니다: "+e.getMessage());
            });}
        },"beomnote-trash-list");
    }
}
