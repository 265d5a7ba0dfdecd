package com.obvovik.comcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obvovik.comcap.View.LoginActivity;
import com.obvovik.comcap.View.MainActivity;
import com.obvovik.comcap.config.AppConfig;
import com.obvovik.util.NotificationHelper;
import com.obvovik.zuijsapi.AppState;
import com.obvovik.zuijsapi.JsApiConfig;
import com.obvovik.zuijsapi.WebBrowserActivity;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * A fresh install on a phone with mounted storage, the backend stand-in running with the shipped
 * data unless a test changes it (data(), before the first launch).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Backend backend;

    /** A test may change the backend's data here. */
    protected void data(JSONObject data) throws Exception {
    }

    /**
     * Order matters. Statics are cleared before old files are removed. The test's data() edits
     * come before the backend starts, because the backend reads its data file only at start.
     */
    @Before
    public void freshInstall() throws Exception {
        newProcess();
        // Deletes the files an earlier test left in the working directory's data folder. This
        // makes each test a fresh install.
        deleteTree(new File("data"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JSONObject data = Backend.shippedData();
        data(data);
        backend = Backend.start(data);
    }

    /** What a new app process starts from: the app's static state cleared, its files kept. */
    protected static void newProcess() throws Exception {
        // These singletons are reset to null, so the next getInstance builds a new one, as in a
        // new process.
        for (String[] field : new String[][]{{"com.obvovik.util.StoragePaths", "instance"},
                {"com.obvovik.comcap.net.MessageDao", "instance"}, {"com.obvovik.comcap.model.AppSettings", "instance"},
                {"com.obvovik.photo.ActivityResultHelper", "instance"}, {"com.obvovik.zuijsapi.JsApiConfig", "instance"},
                {"com.obvovik.zuijsapi.AppState", "listener"}, {"com.obvovik.comcap.config.AppConfig", "instance"}}) {
            ReflectionHelpers.setStaticField(Class.forName(field[0]), field[1], null);
        }
        AppConfig.userInfo = null;
        AppConfig.settings = null;
        AppConfig.mainActivity = null;
        JsApiConfig.accountSession = null;
        AppState.webAppUpdating = false;
        NotificationHelper.notifyCounts.clear();
        WebBrowserActivity.modalModules.clear();
        LoginActivity.identify = "";
    }

    @After
    public void stopBackend() throws Exception {
        AppConfig.mainActivity = null;
        // Removes any default uncaught-exception handler set during the test, so it does not reach
        // the next test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Stopping the backend frees its port for the next test's backend.
        backend.stop();
    }

    /**
     * Children are deleted first, because File.delete fails on a non-empty directory. Failed
     * deletes are ignored.
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Runs the main looper, letting its clock and the app's threads go on, until the condition holds. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The limit is 20 s of real time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Each round moves the looper clock on 50 ms and then sleeps 10 ms of real time, so
            // the app's background threads and the backend can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the launcher icon. */
    protected static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume, as a launcher tap would.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Waits for the next activity intent the app starts, leaving out permission requests. */
    protected static Intent nextStarted() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor("an activity to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // Permission request intents are dropped and the wait goes on, so callers only see
                // the app's own screens.
                if (started[0] != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started[0].getAction())) {
                    started[0] = null;
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Waits for the next activity the app starts, checks its class and brings it up. */
    protected static <T extends Activity> T next(Class<T> type) throws Exception {
        Intent intent = nextStarted();
        // The component prints as ComponentInfo{package/full.ClassName}. Removing up to the slash
        // and the braces leaves the class name to compare.
        assertEquals(type.getName(), String.valueOf(intent.getComponent()).replaceAll(".*/", "").replaceAll("[{}]", ""));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static LoginActivity loginScreen() throws Exception {
        launch();
        return next(LoginActivity.class);
    }

    /** Fills the login form and taps 登录. */
    protected static void submit(Activity login, String account, String password) {
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
    }

    /** Signs zhangsan in from a fresh start and waits for the tabs with the home page loaded. */
    protected MainActivity signIn() throws Exception {
        submit(loginScreen(), "zhangsan", "123456");
        final MainActivity main = next(MainActivity.class);
        waitFor("the home page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String url = webOf(main).getLastLoadedUrl();
                // Only the last loaded URL counts. An earlier load of the home page is missed if
                // something else loaded after it.
                return url != null && url.endsWith("home/zhangsan");
            }
        });
        return main;
    }

    /** The system web view under the X5 web view that the activity's webview_container holds. */
    protected static ShadowWebView webOf(Activity activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.webview_container);
        View x5 = container.getChildAt(0);
        // The X5 view is the container's first child. Its getView() is cast to the system WebView
        // so Robolectric's shadow can report loads and JavaScript interfaces.
        return shadowOf((android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) x5).getView());
    }
}
