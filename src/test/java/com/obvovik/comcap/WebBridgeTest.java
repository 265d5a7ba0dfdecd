/*
 * Exercises the JavaScript bridge that the app's web pages call. Each test takes the JsBridge a
 * page registered under XYJSBridgeANDROID, calls a handler by name with a JSON argument, and reads
 * the bridge's answer as the last javascript: URL the web view loaded. Pages come from signIn
 * (MainActivity), from WebBrowserActivity instances pushed or opened as modals, or from the
 * register page opened on the login screen. Other tests cover the back and dismiss buttons against
 * page history, the web app files in the app's files directory and their update, and how
 * HomepageResolver places relative URLs.
 */
package com.obvovik.comcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvovik.comcap.View.AboutOurActivity;
import com.obvovik.comcap.View.LoginActivity;
import com.obvovik.comcap.View.MainActivity;
import com.obvovik.comcap.View.MyWebBrowserActivity;
import com.obvovik.comcap.config.AppConfig;
import com.obvovik.util.HomepageResolver;
import com.obvovik.util.Md5Utils;
import com.obvovik.zuijsapi.JsApiConfig;
import com.obvovik.zuijsapi.JsBridge;
import com.obvovik.zuijsapi.WebBrowserActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class WebBridgeTest extends AppTestCase {
    /**
     * A relative path to the app's files directory; fileText reads through it, and HTML is the
     * file URL under which local pages load.
     */
    private static final String FILES = "data/data/com.obvovik.comcap/files/";
    private static final String HTML = "file:///" + FILES + "html/";
    /**
     * Page arguments for goForward and presentModal, written with single quotes that call turns
     * into double ones; mode true loads url from the local html folder and false from serverUrl,
     * as the first two tests show.
     */
    private static final String LOCAL = "{'title':'本地页','url':'index.html','mode':true,'navigationBarButtons':[]}";
    private static final String REMOTE = "{'title':'公司','url':'company','mode':false,'navigationBarButtons':[]}";

    @Rule
    public TestName test = new TestName();

    @Override
    protected void data(JSONObject data) throws Exception {
        if (test.getMethodName().equals("newerWebAppIsDownloadedAndInstalled")) {
            data.getJSONObject("webapp").put("version", "1.0.0.2");
            data.getJSONObject("webapp").getJSONObject("files").put("index.html", "<h1>新版</h1>");
        }
    }

    private static JsBridge bridge(Activity page) {
        return (JsBridge) webOf(page).getJavascriptInterface("XYJSBridgeANDROID");
    }

    /** A page's call, with the handler's name as callback id; returns what the page got last. */
    private static String call(Activity page, String handler, String arg) {
        // The quote swap lets JSON be written with single quotes, which is why the log test calls
        // callHandler itself to keep its apostrophe; the handler name doubles as callback id, and
        // after 100 ms of idling the answer is the last loaded URL.
        bridge(page).callHandler(handler, arg.replace('\'', '"'), handler);
        idle(100);
        return last(page);
    }

    private static String last(Activity page) {
        return webOf(page).getLastLoadedUrl();
    }

    /**
     * For example, answer("dialog", "null,0") gives
     * javascript:XYJSBridge.callback("dialog",null,0): the id, then the error and the result.
     */
    private static String answer(String id, String errorAndResult) {
        return "javascript:XYJSBridge.callback(\"" + id + "\"," + errorAndResult + ")";
    }

    private static void press(View view) {
        view.performClick();
        idle(100);
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static String fileText(String path) throws Exception {
        File file = new File(FILES + path);
        // A missing file reads as empty text, so waitForWebApp keeps polling instead of throwing
        // before ver.txt exists.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8").trim() : "";
    }

    private static void waitForWebApp(final String version) throws Exception {
        waitFor("web app " + version, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return fileText("ver.txt").equals(version);
            }
        });
    }

    /**
     * Clicks register on the login screen and returns the started intent without creating the
     * activity, so callers can build it themselves.
     */
    private static Intent registerPageIntent() throws Exception {
        loginScreen().findViewById(R.id.register).performClick();
        return nextStarted();
    }

    private static WebBrowserActivity registerPage() throws Exception {
        return Robolectric.buildActivity(WebBrowserActivity.class, registerPageIntent()).setup().get();
    }

    /** The web engine moving the page on to url. */
    private static void visit(Activity page, String url) {
        // The container's first child is the smtt WebView, whose underlying android.webkit.WebView
        // is what onPageFinished receives; url enters the shadow's history before the client hears
        // that the page finished.
        View x5 = ((ViewGroup) page.findViewById(R.id.webview_container)).getChildAt(0);
        webOf(page).pushEntryToHistory(url);
        webOf(page).getWebViewClient().onPageFinished((android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) x5).getView(), url);
    }

    @Test
    public void navigationHandlersPushPresentAndClosePagesAndSetTheHomepage() throws Exception {
        MainActivity main = signIn();
        // goForward in local mode pushes a WebBrowserActivity on index.html, which must already be
        // among the app's files.
        call(main, "goForward", LOCAL);
        WebBrowserActivity pushed = next(WebBrowserActivity.class);
        assertEquals(HTML + "index.html", last(pushed));
        assertTrue(fileText("html/index.html").contains("本地页面"));

        call(pushed, "presentModal", LOCAL);
        WebBrowserActivity modal = next(WebBrowserActivity.class);
        // A modal shows its dismiss button, and refresh reloads its web view exactly once.
        assertEquals(View.VISIBLE, modal.findViewById(R.id.btnDismiss).getVisibility());
        call(modal, "refresh", "");
        assertEquals(1, webOf(modal).getReloadInvocations());
        call(modal, "dismissModal", "");
        assertTrue(modal.isFinishing());

        // setHomepage takes a relative path; goBack then finishes the pushed page with a result
        // whose action is refresh.
        call(pushed, "setHomepage", "index.html");
        call(pushed, "goBack", "");
        assertTrue(pushed.isFinishing());
        assertEquals("refresh", shadowOf(pushed).getResultIntent().getStringExtra("action"));

        // In a new process, once a session exists, the main page must load the stored local
        // homepage.
        newProcess();
        final MainActivity restarted = launch();
        waitFor("the local home page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return JsApiConfig.accountSession != null && (HTML + "index.html").equals(last(restarted));
            }
        });
    }

    @Test
    public void backAndDismissButtonsWalkTheHistoryAndClosePages() throws Exception {
        MainActivity main = signIn();
        call(main, "goForward", REMOTE);
        WebBrowserActivity page = next(WebBrowserActivity.class);
        assertEquals(AppConfig.serverUrl + "company", last(page));
        // Two visits give the page a history the back button can step through once.
        visit(page, AppConfig.serverUrl + "company");
        visit(page, AppConfig.serverUrl + "check");

        // The download listener passes the download URL on in an ACTION_VIEW intent.
        webOf(page).getDownloadListener().onDownloadStart(AppConfig.serverUrl + "apk/download", "", "", "application/zip", 9);
        Intent viewer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(AppConfig.serverUrl + "apk/download", viewer.getDataString());

        // The first back press goes back in the web view, keeps the page open and answers main's
        // goForward with back; the second finishes the page.
        press(page.findViewById(R.id.btnBack));
        assertEquals(1, webOf(page).getGoBackInvocations());
        assertFalse(page.isFinishing());
        assertEquals(answer("goForward", "null,\"back\""), last(main));
        press(page.findViewById(R.id.btnBack));
        assertTrue(page.isFinishing());

        // A dismiss pressed in a page opened inside a modal finishes both pages and answers the
        // modal's goForward with dismiss.
        call(main, "presentModal", LOCAL);
        WebBrowserActivity modal = next(WebBrowserActivity.class);
        call(modal, "goForward", LOCAL);
        WebBrowserActivity inModal = next(WebBrowserActivity.class);
        press(inModal.findViewById(R.id.btnDismiss));
        assertTrue(inModal.isFinishing());
        assertTrue(modal.isFinishing());
        assertEquals(answer("goForward", "null,\"dismiss\""), last(modal));

        // Without navigation bar buttons pages still open; a modal left by its back button
        // leaves no dismiss button on the pages opened after it.
        call(main, "presentModal", "{'title':'本地页','url':'index.html','mode':true}");
        // Built through a controller so that it can be destroyed before the next page opens.
        ActivityController<WebBrowserActivity> backed = Robolectric.buildActivity(WebBrowserActivity.class, nextStarted()).setup();
        press(backed.get().findViewById(R.id.btnBack));
        assertTrue(backed.get().isFinishing());
        backed.destroy();
        call(main, "goForward", "{'title':'本地页','url':'index.html','mode':true}");
        assertEquals(View.GONE, next(WebBrowserActivity.class).findViewById(R.id.btnDismiss).getVisibility());
    }

    @Test
    public void myWebBrowserOpensTheCompanyPageWithTheBridge() throws Exception {
        launch();
        // Clicking the company link opens MyWebBrowserActivity on the link's own text, and that
        // page also gets the bridge.
        AboutOurActivity about = Robolectric.buildActivity(AboutOurActivity.class).setup().get();
        about.findViewById(R.id.about_our_company_url).performClick();
        MyWebBrowserActivity page = next(MyWebBrowserActivity.class);
        assertEquals(text(about, R.id.about_our_company_url), last(page));
        assertTrue(webOf(page).getJavascriptInterface("XYJSBridgeANDROID") instanceof JsBridge);
    }

    @Test
    public void titleAndTitleButtonsShowAndTheirClicksReachThePage() throws Exception {
        MainActivity main = signIn();
        // A null first entry in buttons is accepted; the second entry's image add sets the
        // topbar_add drawable, and clicking it answers with the button's id.
        call(main, "setTitleButtons", "{'buttons':[null,{'title':'新建','image':'add','id':'new'}]}");
        ImageView add = (ImageView) main.findViewById(R.id.topbar_add);
        assertEquals(View.VISIBLE, ((View) add.getParent()).getVisibility());
        assertEquals(R.drawable.add, shadowOf(add.getDrawable()).getCreatedFromResId());
        press((View) add.getParent());
        assertEquals(answer("setTitleButtons", "null,\"new\""), last(main));

        call(main, "goForward", LOCAL);
        WebBrowserActivity page = next(WebBrowserActivity.class);
        // setTitle takes plain text, not JSON.
        call(page, "setTitle", "订单");
        assertEquals("订单", text(page, R.id.txtTitle));
        // On a WebBrowserActivity the first button labels the back button and the second the right
        // button; each press answers setTitleButtons with that button's id.
        call(page, "setTitleButtons", "{'buttons':[{'title':'取消','id':'cancel'},{'title':'保存','id':'save'}]}");
        assertEquals("取消", text(page, R.id.backTitle));
        assertEquals("保存", text(page, R.id.rightTitle));
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnRight).getVisibility());
        press(page.findViewById(R.id.btnRight));
        assertEquals(answer("setTitleButtons", "null,\"save\""), last(page));
        press(page.findViewById(R.id.btnBack));
        assertEquals(answer("setTitleButtons", "null,\"cancel\""), last(page));
    }

    @Test
    public void dialogsAnswerThePage() throws Exception {
        WebBrowserActivity page = registerPage();
        // alert answers 0 from its positive button, confirm answers 1 from its negative one, and
        // input answers the typed text as a string.
        call(page, "dialog", "{'type':'alert','title':'提示','message':'已保存'}");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", String.valueOf(shadowOf(alert).getTitle()));
        assertEquals("已保存", String.valueOf(shadowOf(alert).getMessage()));
        press(alert.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(answer("dialog", "null,0"), last(page));

        call(page, "dialog", "{'type':'confirm','title':'删除','message':'确定删除？'}");
        press(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(answer("dialog", "null,1"), last(page));

        call(page, "dialog", "{'type':'input','title':'备注'}");
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialg_input_edit)).setText("明天交");
        press(input.findViewById(R.id.btn_ok));
        assertEquals(answer("dialog", "null,\"明天交\""), last(page));

        // An empty object gets an error alert, and after it is closed the page receives an error
        // message with a null result.
        call(page, "dialog", "{}");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("JSAPI弹出框接口", String.valueOf(shadowOf(error).getTitle()));
        press(error.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(answer("dialog", "\"页面传入的参数不对\",null"), last(page));
    }

    @Test
    public void broadcastPassesFromOnePageToAnother() throws Exception {
        WebBrowserActivity listening = registerPage();
        // Both setup handlers answer ok; params lists the keys of a posted object that reach the
        // listener, so other is dropped.
        assertEquals(answer("setBroadcastModule", "null,\"ok\""), call(listening, "setBroadcastModule", "orders"));
        assertEquals(answer("addBroadcastHandler", "null,\"ok\""),
                call(listening, "addBroadcastHandler", "{'event':'saved','params':['id']}"));
        call(listening, "goForward", LOCAL);
        WebBrowserActivity sending = next(WebBrowserActivity.class);
        assertEquals(answer("postmessage", "null,\"ok\""),
                call(sending, "postmessage", "{'module':'orders','event':'saved','object':{'id':'7','other':'x'}}"));
        // The listener's result arrives as the callback of its earlier addBroadcastHandler call,
        // while the sender only gets ok.
        assertEquals(answer("addBroadcastHandler", "null,{\"id\":\"7\"}"), last(listening));
    }

    @Test
    public void sessionTokenLogAndAppearanceAnswerThePage() throws Exception {
        ActivityController<WebBrowserActivity> controller =
                Robolectric.buildActivity(WebBrowserActivity.class, registerPageIntent()).setup();
        WebBrowserActivity page = controller.get();
        // Without a session, session answers two empty values joined by |, and apptoken answers
        // null, a bar and the MD5 of nullnull plus the app key.
        assertEquals(answer("session", "null,\"|\""), call(page, "session", ""));
        assertEquals(answer("apptoken", "null,\"null|" + Md5Utils.md5("nullnull" + JsApiConfig.getInstance().appKey) + "\""),
                call(page, "apptoken", ""));
        // The log reply escapes the apostrophe and the double quotes both in the text node it adds
        // and in its console.log call.
        bridge(page).callHandler("log", "it's \"ok\"", "log");
        idle(100);
        assertTrue(last(page), last(page).contains("createTextNode(\"[RUNTIME] it\\'s \\\"ok\\\"\")"));
        assertTrue(last(page), last(page).contains("console.log('it\\'s \\\"ok\\\"')"));

        call(page, "setOnAppear", "");
        call(page, "setOnDisappear", "");
        // Pausing and resuming the activity answer setOnDisappear and setOnAppear with an empty
        // string.
        controller.pause();
        idle(100);
        assertEquals(answer("setOnDisappear", "null,\"\""), last(page));
        controller.resume();
        idle(100);
        assertEquals(answer("setOnAppear", "null,\"\""), last(page));
    }

    @Test
    public void newerWebAppIsDownloadedAndInstalled() throws Exception {
        LoginActivity login = loginScreen();
        waitForWebApp("1.0.0.1");
        login.findViewById(R.id.register).performClick();
        next(WebBrowserActivity.class);
        waitForWebApp("1.0.0.2");
        assertEquals("<h1>新版</h1>", fileText("html/index.html"));
        assertTrue(backend.logged("/webapp/download ok 2 files"));
    }

    @Test
    public void homepageResolverKeepsAbsoluteUrlsAndPlacesRelativeOnes() {
        Context app = RuntimeEnvironment.getApplication();
        // Absolute URLs come back unchanged; relative ones go under the local html folder with
        // resolve and under serverUrl with resolveRemoteUrl.
        assertEquals("https://example.com/a?b=1", HomepageResolver.resolve("https://example.com/a?b=1", app));
        assertEquals("http://example.com/", HomepageResolver.resolveRemoteUrl("http://example.com/"));
        assertEquals(HTML + "pages/list.html", HomepageResolver.resolve("pages/list.html", app));
        assertEquals(AppConfig.serverUrl + "home/lisi", HomepageResolver.resolveRemoteUrl("home/lisi"));
    }

    @Test
    public void bridgePassesJsonObjectsOrTextAndAnswersOnceUnlessKept() throws Exception {
        WebBrowserActivity page = registerPage();
        final List<Object> received = new ArrayList<Object>();
        // The handler records each argument: JSON text arrives as a JSONObject and other text as a
        // String.
        bridge(page).registerHandler("probe", new JsBridge.JsHandler() {
            @Override
            public void handle(Object data, JsBridge.JsCallback callback) {
                received.add(data);
                if ("keep".equals(data)) {
                    // send(false) keeps the callback open, so both later sends reach the page and
                    // the second is what last() shows; without it only "first" arrives.
                    callback.send(false);
                }
                callback.send("first");
                callback.send("second");
            }
        });
        assertEquals(answer("probe", "null,\"first\""), call(page, "probe", "{'a':1}"));
        assertEquals(1, ((JSONObject) received.get(0)).getInt("a"));
        assertEquals(answer("probe", "null,\"second\""), call(page, "probe", "keep"));
        assertEquals("keep", received.get(1));
        // An unknown handler answers with an error naming it and a null result.
        assertEquals(answer("nosuch", "\"no handler: nosuch\",null"), call(page, "nosuch", ""));
    }

    @Test
    public void backClosesAtOnceAfterPingPongOrThePassportPage() throws Exception {
        WebBrowserActivity page = registerPage();
        // After four visits alternating between two URLs, back finishes the page at once.
        for (String url : new String[]{"check", "company", "check", "company"}) {
            visit(page, AppConfig.serverUrl + url);
        }
        press(page.findViewById(R.id.btnBack));
        assertTrue(page.isFinishing());
        // A fresh page from the same intent; after the passport page and its callback, back also
        // closes it, and neither page may have called goBack.
        WebBrowserActivity passport = Robolectric.buildActivity(WebBrowserActivity.class, page.getIntent()).setup().get();
        visit(passport, AppConfig.serverUrl + "passport");
        visit(passport, AppConfig.serverUrl + "passport/callback?token=t");
        press(passport.findViewById(R.id.btnBack));
        assertTrue(passport.isFinishing());
        assertEquals(0, webOf(page).getGoBackInvocations() + webOf(passport).getGoBackInvocations());
    }
}
