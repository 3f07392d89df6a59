package kr.co.garrano.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ReaderTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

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

        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(pdf.toPath()));
        String id = String.format("%064x", new BigInteger(1, sha256));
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
}
