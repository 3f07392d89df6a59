/*
 * Chains Host calls in one test: the activity from start is what pick and window act on, so the
 * screenshot is saved last.
 */
package kr.co.garrano.pdf;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the app as its host: mvn -q test -Dtest=Start [-Dpdf=file.pdf]. Starts MainActivity from the
 * launcher, answers its PDF picker with the given file and writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class Start {
    @Test
    public void run() throws Exception {
        MainActivity activity = Host.start();
        // An unset or empty pdf property skips the picker, so the window is captured just as it
        // launched.
        String pdf = System.getProperty("pdf", "");
        if (!pdf.isEmpty()) Host.pick(activity, new File(pdf));
        Host.save(Host.window(activity), new File("target/screen.png"));
    }
}
