package com.obvovik.comcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obvovik.comcap.View.LoginActivity;
import com.obvovik.comcap.View.MainActivity;
import com.obvovik.util.FileUtils;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

public class StartTest extends AppTestCase {
    private static final File FILES = new File("data/data/com.obvovik.comcap/files");

    private static void waitForWebApp(final String version) throws Exception {
        waitFor("web app " + version, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares the trimmed contents, so a trailing newline in ver.txt does not matter.
                return FileUtils.readFileText(new File(FILES, "ver.txt").getPath()).trim().equals(version);
            }
        });
    }

    @Test
    public void freshStartShowsTheSplashUnpacksTheWebAppThenTheLoginScreen() throws Exception {
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.launchlayerout).getVisibility());
        next(LoginActivity.class);
        waitForWebApp("1.0.0.1");
        assertTrue(new File(FILES, "html/index.html").exists());
        assertTrue(backend.logged("/apk/version ok"));
    }

    @Test
    public void theWebAppIsUnpackedAgainOnlyWhenTheAssetsAreNewer() throws Exception {
        launch();
        waitForWebApp("1.0.0.1");
        File index = new File(FILES, "html/index.html");
        for (String installed : new String[]{"1.0.1.0", "1.0.0.1"}) {
            FileUtils.writeFile(new File(FILES, "ver.txt").getPath(), installed, false);
            FileUtils.writeFile(index.getPath(), "kept", false);
            newProcess();
            launch();
            next(LoginActivity.class);
            assertEquals("kept", FileUtils.readFileText(index.getPath()));
        }
        // An older installed version makes the next start unpack again, replacing the marker with
        // the bundled page and rewriting ver.txt to 1.0.0.1.
        FileUtils.writeFile(new File(FILES, "ver.txt").getPath(), "1.0.0.0", false);
        newProcess();
        launch();
        waitForWebApp("1.0.0.1");
        assertTrue(FileUtils.readFileText(index.getPath()).contains("XYJSBridge"));
    }
}
