/*
 * Checks two manifest settings under Robolectric: which activity answers the launcher intent, and
 * the content URI that the FileProvider gives a file in the cache directory.
 */
package elrevo.gemmorg;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import androidx.core.content.FileProvider;
import elrevo.gemmorg.lite.R;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppManifestTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherIsTheMapList() {
        // setPackage keeps the query to this app, so get(0) is its own launcher activity; with no
        // match, get(0) throws rather than failing the assertion.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals("elrevo.gemmorg.MapManageActivity",
                app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name);
    }

    @Test
    public void cacheFilesAreSharedThroughTheFileProvider() {
        String authority = app.getString(R.string.file_provider_authority);
        // The expected URI shows that the cache directory is published under the "cache" path of
        // that authority.
        Uri uri = FileProvider.getUriForFile(app, authority, new File(app.getCacheDir(), "GeMMorgBackupFile.zip"));
        assertEquals("content://" + authority + "/cache/GeMMorgBackupFile.zip", uri.toString());
    }
}
