// Stands in for libcore.io.Linux, which android.system.Os calls through Libcore.os: its native
// link() does nothing under Robolectric. Here Os.link makes a real hard link; everything else is
// Robolectric's own ShadowLinux.
package kr.co.garrano.pdf.host;

import android.system.ErrnoException;
import android.system.OsConstants;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class ShadowHardLink extends ShadowLinux {
    @Implementation
    protected void link(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (FileAlreadyExistsException e) {
            throw new ErrnoException("link", OsConstants.EEXIST);
        } catch (NoSuchFileException e) {
            throw new ErrnoException("link", OsConstants.ENOENT);
        } catch (IOException | UnsupportedOperationException | SecurityException e) {
            throw new ErrnoException("link", OsConstants.EIO);
        }
    }
}
