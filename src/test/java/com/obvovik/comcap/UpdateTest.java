/*
 * Checks the app update flow against the backend's apk entry, which data() sets from the running
 * test's name. Tests whose names start with "installed" keep the shipped version, those starting
 * with "forced" get a forced 1.2.0, and the rest an optional 1.2.0. After launch, a test waits for
 * the prompt and either accepts it and follows the download to the install intent, or checks that
 * the prompt cannot be dismissed. The last test calls the version comparison directly.
 */
package com.obvovik.comcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.obvovik.comcap.View.LoginActivity;
import com.obvovik.util.DeviceUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateTest extends AppTestCase {
    @Rule
    public TestName name = new TestName();

    @Override
    protected void data(JSONObject data) throws Exception {
        // The choice follows the method name, so renaming a test changes what the backend offers
        // it.
        if (!name.getMethodName().startsWith("installed")) {
            data.getJSONObject("apk").put("version", "1.2.0").put("force", name.getMethodName().startsWith("forced"));
        }
    }

    /**
     * Waits until any AlertDialog has been shown, then requires the latest one to be titled with
     * version 1.2.0.
     */
    private static AlertDialog prompt() throws Exception {
        waitFor("the update prompt", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本1.2.0", String.valueOf(shadowOf(dialog).getTitle()));
        return dialog;
    }

    @Test
    public void newerVersionIsDownloadedAndInstalledWhenAccepted() throws Exception {
        launch();
        AlertDialog dialog = prompt();
        // An optional update keeps its negative button visible.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install;
        // Other activities may be started first, so started intents are skipped until one with
        // ACTION_VIEW comes.
        do {
            install = nextStarted();
        } while (!Intent.ACTION_VIEW.equals(install.getAction()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installed file must be the same size as the non-empty file target/app.ap_ under
        // Backend.BASEDIR.
        byte[] apk = Files.readAllBytes(new File(Backend.BASEDIR, "target/app.ap_").toPath());
        assertTrue(apk.length > 0);
        assertEquals(apk.length, new File(install.getData().getPath()).length());
        // The latest dialog is now the download dialog; it must show full progress and be closed.
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.update_progress)).getProgress());
        assertFalse(download.isShowing());
    }

    @Test
    public void forcedUpdateCannotBeDismissed() throws Exception {
        launch();
        AlertDialog dialog = prompt();
        assertEquals("此版本已停用，请更新后继续使用", String.valueOf(shadowOf(dialog).getMessage()));
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Pressing back on a forced prompt leaves it showing.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void installedVersionBringsNothing() throws Exception {
        launch();
        next(LoginActivity.class);
        // The backend answers the installed 1.0.0, and no alert dialog of any kind may appear.
        assertTrue(backend.logged("/apk/version ok 1.0.0"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Version parts compare as numbers, not text, so 1.10 is newer than 1.9; 1.0 to 1.0.1
        // needs an update, while 1.0.0 to 1.0 and equal versions need none.
        assertTrue(DeviceUtils.isUpdateNeeded("1.9", "1.10"));
        assertFalse(DeviceUtils.isUpdateNeeded("1.10", "1.9"));
        assertTrue(DeviceUtils.isUpdateNeeded("1.0", "1.0.1"));
        assertFalse(DeviceUtils.isUpdateNeeded("1.0.1", "1.0"));
        assertFalse(DeviceUtils.isUpdateNeeded("1.0.0", "1.0"));
        assertFalse(DeviceUtils.isUpdateNeeded("1.2.0", "1.2.0"));
    }
}
