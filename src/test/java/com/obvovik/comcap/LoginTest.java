/*
 * Exercises signing in against the backend server: empty fields, wrong password, a stopped server,
 * an unexpected server response, a mismatched signing key, a non-ASCII password, restarts, crash
 * forwarding and the page-driven autologin. Tests search the dialog the app shows, the activities
 * it starts and the lines the backend logs. The data override tailors the backend's data by test
 * name before each backend starts.
 */
package com.obvovik.comcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.obvovik.comcap.View.LoginActivity;
import com.obvovik.comcap.View.MainActivity;
import com.obvovik.comcap.config.AppConfig;
import com.obvovik.comcap.model.LoginInfo;
import com.obvovik.comcap.network.SessionStore;
import com.obvovik.util.Md5Utils;
import com.obvovik.util.StoragePaths;
import com.obvovik.zuijsapi.JsApiConfig;
import com.obvovik.zuijsapi.JsBridge;
import com.obvovik.zuijsapi.WebBrowserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTestCase {
    @Rule
    public TestName test = new TestName();

    @Override
    protected void data(JSONObject data) throws Exception {
        // The server gets a different key, so requests signed with the app's key fail its check.
        if (test.getMethodName().startsWith("aWrongSignature")) {
            data.getJSONObject("keys").put("appKey", "ANOTHER_KEY");
        }
        if (test.getMethodName().startsWith("aChinesePassword")) {
            // The first user's password becomes text with Chinese characters, which the app has to
            // hash and send intact.
            data.getJSONArray("users").getJSONObject(0).put("password", "张三123");
        }
    }

    /**
     * null when no dialog has been shown yet, so an assertion fails with a readable value rather
     * than an exception.
     */
    private static CharSequence dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage();
    }

    private static void waitForDialog(final String title) throws Exception {
        waitFor("the dialog " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // Matching the title avoids accepting an earlier dialog that is still the latest
                // one.
                return dialog != null && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
            }
        });
    }

    @Test
    public void emptyFieldsGiveTheirDialogsAndSendNothing() throws Exception {
        LoginActivity login = loginScreen();
        submit(login, "", "");
        assertEquals("账号密码不能空！", dialogMessage());
        submit(login, "zhangsan", "");
        assertEquals("密码不能空！", dialogMessage());
        submit(login, "", "123456");
        assertEquals("账号不能空！", dialogMessage());
        // Gives any request time to reach the backend before checking that the login path was
        // never logged.
        idle(1000);
        assertFalse(backend.logged("/account/login"));
    }

    @Test
    public void wrongPasswordGivesItsDialog() throws Exception {
        submit(loginScreen(), "zhangsan", "654321");
        waitForDialog("账号密码错误");
        assertEquals("账号密码错误，请重新输入！", dialogMessage());
    }

    @Test
    public void stoppedServerGivesTheLoginErrorWithItsMessage() throws Exception {
        LoginActivity login = loginScreen();
        // The server stops after the login screen is up, so only the login request meets the
        // closed port.
        backend.stop();
        submit(login, "zhangsan", "123456");
        waitForDialog("登录异常");
        assertEquals("无法登录，请检查网络后再试。", dialogMessage());
    }

    @Test
    public void anErrorStatusFromTheServerGivesTheLoginError() throws Exception {
        LoginActivity login = loginScreen();
        // Points the login at another server path, so the answer is not the expected login reply.
        AppConfig.getInstance().accountLoginDetailUrl = AppConfig.serverUrl + "account/signin";
        submit(login, "zhangsan", "123456");
        waitForDialog("登录异常");
        assertEquals("无法登录，请检查网络后再试。", dialogMessage());
    }

    @Test
    public void aChinesePasswordSignsIn() throws Exception {
        submit(loginScreen(), "zhangsan", "张三123");
        next(MainActivity.class);
        // The backend log line shows the server accepted this password for zhangsan.
        assertTrue(backend.logged("/account/login ok zhangsan userid"));
    }

    @Test
    public void crashesAreHandedOnToTheHandlerBeforeTheApps() throws Exception {
        final List<Throwable> crashes = new ArrayList<>();
        // What the system installs: it reports the crash and ends the process.
        xytapplication.defaultHandler = (thread, e) -> crashes.add(e);
        launch();
        crash("主页");
        next(LoginActivity.class);
        crash("登录页");
        // Both crashes must be forwarded in order, one while the main page was up and one after
        // the login page opened.
        assertEquals("[java.lang.IllegalStateException: 主页, java.lang.IllegalStateException: 登录页]", crashes.toString());
    }

    private static void crash(String where) throws InterruptedException {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException(where);
        });
        worker.start();
        // The uncaught-exception handler runs on the worker before it ends, so join returns only
        // after the crash was handed on.
        worker.join();
    }

    @Test
    public void aWrongSignatureIsRefusedAndGivesTheLoginError() throws Exception {
        submit(loginScreen(), "zhangsan", "123456");
        waitForDialog("登录异常");
        // With the signature refused, the app treats the reply as empty and shows that message
        // under the login error title.
        assertEquals("返回数据为空", dialogMessage());
        assertTrue(backend.logged("/account/login refused signature"));
    }

    @Test
    public void accountLoginSavesTheSessionAndOpensTheHomePage() throws Exception {
        signIn();
        assertTrue(backend.logged("/account/login ok"));
        assertEquals(AppConfig.serverUrl + "home/zhangsan", JsApiConfig.getInstance().getHomepage(RuntimeEnvironment.getApplication()));
        assertTrue(AppConfig.settings.isLogin);
        // The newest saved session must be zhangsan with the MD5 of the password, not the password
        // itself.
        List<LoginInfo> sessions = SessionStore.loadSessions(RuntimeEnvironment.getApplication());
        assertEquals("zhangsan", sessions.get(sessions.size() - 1).account);
        assertEquals(Md5Utils.md5("123456"), sessions.get(sessions.size() - 1).password);
        assertTrue(new File(StoragePaths.getInstance(null).getDatabaseFile("zhangsan")).exists());
    }

    @Test
    public void restartSignsTheSavedUserInWithoutTheLoginScreen() throws Exception {
        signIn();
        // Static state is cleared but files stay, as after the app restarts.
        newProcess();
        launch();
        waitFor("the saved user's login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return JsApiConfig.accountSession != null;
            }
        });
        assertEquals("zhangsan", JsApiConfig.accountSession.account);
        // Three seconds with no activity started shows the login screen was never opened for the
        // saved user.
        idle(3000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void registerAndForgottenPasswordOpenTheCheckPage() throws Exception {
        LoginActivity login = loginScreen();
        // Both buttons must open the browser page on the check path.
        for (int id : new int[]{R.id.register, R.id.forget}) {
            login.findViewById(id).performClick();
            Intent intent = nextStarted();
            assertEquals(WebBrowserActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(AppConfig.getInstance().checkPath, intent.getStringExtra("url"));
        }
    }

    @Test
    public void aPagesAutologinMessageFillsAndSubmitsTheForm() throws Exception {
        LoginActivity login = loginScreen();
        login.findViewById(R.id.register).performClick();
        WebBrowserActivity page = next(WebBrowserActivity.class);
        JsBridge bridge = (JsBridge) webOf(page).getJavascriptInterface("XYJSBridgeANDROID");
        // The password arrives as an uppercase MD5 hex digest, and the answer is expected on
        // callback id cb1.
        bridge.callHandler("postmessage", "{\"module\":\"login\",\"event\":\"autologin\",\"object\":"
                + "{\"user\":\"zhangsan\",\"pass\":\"" + Md5Utils.md5("123456").toUpperCase() + "\"}}", "cb1");
        next(MainActivity.class);
        // The page gets "ok" only after the login succeeded and the main screen was started.
        assertEquals("javascript:XYJSBridge.callback(\"cb1\",null,\"ok\")", webOf(page).getLastLoadedUrl());
        assertTrue(backend.logged("/account/login ok"));
    }
}
