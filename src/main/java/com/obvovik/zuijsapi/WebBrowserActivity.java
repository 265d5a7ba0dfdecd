/*
 * Shows one hybrid web page in a WebView inside an Activity, configured from the launch Intent
 * extras url, title, disp, mode and type. Each creation also starts a background version check
 * unless an update is already running: the main-thread Handler compares the reply with a version
 * file on storage and with the bundled asset version, downloads a zip on a worker thread, then
 * unzips it into the HTML directory back on the main thread. Page JavaScript reaches native code
 * through JsBridge and JsApi, which call this Activity's public methods to set titles, nav
 * buttons, history and broadcast handlers. Pages exchange close and custom events through
 * broadcasts carrying module, evt and obj extras. The static modalModules list is shared by every
 * instance and drives module names and whether the dismiss button is shown.
 */
package com.obvovik.zuijsapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.obvovik.BaseControl.NavBar;
import com.obvovik.photo.ActivityResultHelper;
import com.obvovik.res.ResourceIds;
import com.obvovik.util.FileUtils;
import com.obvovik.util.HomepageResolver;
import com.obvovik.util.Logger;
import com.obvovik.util.StatusBarHelper;
import com.obvovik.util.StoragePaths;
import com.obvovik.util.StringUtils;
import com.obvovik.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class WebBrowserActivity extends Activity {
    private LinearLayout dismissButton = null;
    private LinearLayout webviewContainer = null;

    public WebView webView = null;
    private ProgressBar progressBar = null;

    private String url = "";
    private String webTitle = "";
    private TextView titleView = null;
    private LinearLayout backButton;
    private TextView backTitleView = null;

    /**
     * Set from the version reply in message 1100 and written to the version file only after
     * message 10 unzips successfully; both run on the main thread.
     */
    private String serverVersion;
    private Context context = null;

    /**
     * Consumed and cleared in onActivityResult for request code 1, together with uploadFilePath.
     */
    private ValueCallback<Uri> fileChooserCallback;
    private String uploadFilePath;

    /**
     * The three lists below are parallel: index i of broadcastEvents, broadcastParams and
     * broadcastHandlers describes one registration, and JsBroadcastReceiver reads them by that
     * shared index.
     */
    private JsBroadcastReceiver jsReceiver = null;
    private String broadcastModule = null;
    private List<String> broadcastEvents = null;
    private List<String[]> broadcastParams = null;
    private List<JsBridge.JsCallback> broadcastHandlers = null;

    /**
     * Request code for child web pages; onActivityResult reads their "action" extra to refresh or
     * close this page.
     */
    public static int requestCodeWeb = 999;

    /**
     * Built with no Looper argument, so it is bound to the thread that constructs the Activity,
     * the main thread. The version thread and the download thread report back through it, so
     * unzipping and the version-file write run on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10://webapp api压缩包下载完成
                    String zipFilePath = null;
                    try {
                        // Same cache path that downloadWebApp wrote the zip to.
                        zipFilePath = StoragePaths.getInstance(context).getCacheFile(StoragePaths.getInstance(context).webAppZipName, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    File zipfile = new File(zipFilePath);
                    boolean unzipped = true;
                    try {
                        ZipUtil.unzip(zipfile, StoragePaths.getInstance(context).getHtmlDir());
                    } catch (ZipException e) {
                        Log.i("zuijsapi", "解压异常ZipException=" + e.toString());
                        unzipped = false;
                    } catch (IOException e) {
                        Log.i("zuijsapi", "解压异常IOException=" + e.toString());
                        unzipped = false;
                    } catch (Exception e) {
                        Log.i("zuijsapi", "解压异常=" + e.toString());
                        unzipped = false;
                    }
                    // The updating flag is cleared and the new version is recorded only when the
                    // unzip succeeded. While the flag stays true, checkWebAppVersion starts no new
                    // check.
                    if (unzipped) {
                        AppState.webAppUpdating = false;
                        try {
                            FileUtils.writeFile(StoragePaths.getInstance(context).getVersionFile(), serverVersion, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1100:
                    String returnStr = msg.obj.toString();
                    String[] returnArray = returnStr.split(",");

                    serverVersion = returnArray[0];

                    String sdCardVer = null;
                    try {
                        sdCardVer = FileUtils.readFileText(StoragePaths.getInstance(context).getVersionFile());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Logger.logToFile("zuijsapi", "mServerVersion:" + serverVersion + ",sdcardVer:" + sdCardVer);

                    // Two gates must both pass: the stored version must be older than the
                    // server's, and the server version must pass the bundled-asset rule. The
                    // download then runs on its own thread so that network I/O stays off the main
                    // thread.
                    boolean updateLocal = isSdCardVersionOlder(sdCardVer, serverVersion);

                    if (updateLocal) {
                        updateLocal = isServerVersionNewerThanAssets(serverVersion);

                        if (updateLocal) {
                            new Thread() {
                                @Override
                                public void run() {
                                    // The flag is raised before the download starts, so any page
                                    // created meanwhile skips its own version check.
                                    AppState.webAppUpdating = true;

                                    downloadWebApp();
                                }
                            }.start();
                        }
                    }

                    break;
            }
        }
    };

    /**
     * One visited page, recorded by addHistory with the page type and load mode current at that
     * time. goBack compares the url fields, and onReceivedTitle fills in the title later.
     */
    public class HistoryItem {
        LoadMode loadMode = LoadMode.Remote;
        PageType pageType = PageType.WebHref;
        String url = "";
        String title = "";
    }

    public enum LoadMode {
        Local,
        Remote
    }

    /**
     * onCreate assigns only WebHref, WebPush or WebModal, taken from the "disp" extra.
     */
    public enum PageType {
        Unknown,
        WebHref,
        WebPush,
        WebPop,
        WebModal,
        WebModalFull,
        WebDismiss,
        External
    }

    /**
     * A module name is this prefix plus a count taken from modalModules.
     */
    public static String moduleGroupPrefix = "MoudleGroup";
    /**
     * Static, so every page in the process shares it. Only modal pages add their name, and they
     * remove it in closeWebPage or onDestroy.
     */
    public static List<String> modalModules = new ArrayList<String>();
    private JsBridge.JsCallback eventHandler = null;
    /**
     * Shared by the nav buttons that setNavButton configures with an id. It sends the clicked
     * view's tag, which is the button id, to the JavaScript event handler, and does nothing when
     * the tag or the handler is null.
     */
    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();

            if (tag != null) {
                String tagValue = tag.toString();

                if (eventHandler != null) {
                    eventHandler.send(tagValue);
                }
            }
        }
    };
    AlertDialog dialog = null;
    List<HistoryItem> history = null;
    public PageType pageType = PageType.WebHref;
    public LoadMode loadType = LoadMode.Local;
    JsBridge jsBridge = null;
    JsApi jsApi = null;
    /**
     * Cleared by onSourceLoaded when it injects a countdown script, and set again when no script
     * is found.
     */
    public boolean pageVisible = true;

    public String moduleName = "";

    @Override
    protected void onDestroy() {
        // Loading is stopped and child views removed before destroy(). The field is then nulled so
        // nothing calls into the destroyed view.
        super.onDestroy();

        if (webView != null) {
            webView.removeAllViews();

            webView.stopLoading();
            webView.clearCache(true);

            webView.destroy();
            webView = null;

            Log.i("zuijsapi", "WebView Destroyed!!");
        }

        // Unregisters the receiver that onCreate registered. Modal pages also drop their name
        // here, in case closeWebPage did not run. Removing a name that is not in the list is a
        // no-op.
        if (jsReceiver != null) {
            unregisterReceiver(jsReceiver);
        }
        if (pageType == PageType.WebModal) {
            modalModules.remove(moduleName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Notifies the page that it became visible again. This only happens when a JsApi exists,
        // that is in local mode or after reloadLocal or onSourceLoaded created one.
        if (jsApi != null && jsApi.appearCallback != null) {
            jsApi.appearCallback.send(null, "");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirror of onResume: the page's disappear callback runs each time the Activity is paused.
        if (jsApi != null && jsApi.disappearCallback != null) {
            jsApi.disappearCallback.send(null, "");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds.LayoutIds.activity_webbrowser);

        context = this;
        // Created before any listener can call goBack or addHistory, both of which read it.
        history = new ArrayList<HistoryItem>();
        backButton = (LinearLayout) findViewById(ResourceIds.WidgetIds.btnBack);
        dismissButton = (LinearLayout) findViewById(ResourceIds.WidgetIds.btnDismiss);

        // goBack always runs first. A registered AppState listener then also receives "back",
        // after navigation has already happened.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsBridge.JsCallback callback = AppState.getListener();

                if (callback == null) {
                    goBack();
                } else {
                	 goBack();
                    callback.send("back");
                }
            }
        });

        titleView = (TextView) findViewById(ResourceIds.WidgetIds.txtTitle);
        backTitleView = (TextView) findViewById(ResourceIds.WidgetIds.backTitle);
        // Above KITKAT the status bar is tinted from an idle handler, so the decor view has laid
        // out and the framework status bar view can be found. Returning false removes the idle
        // handler after one run, and the layout listener re-applies the tint on every later layout
        // change.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    if (shouldApplyStatusBar()) {
                        applyStatusBarColor();

                        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                applyStatusBarColor();
                            }
                        });
                    }
                    return false;
                }
            });
        } else {
            StatusBarHelper.setStatusBarColor(this, 0xFF14B3F5);
        }

        if (dismissButton != null) {
            dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsBridge.JsCallback callback = AppState.getListener();

                    if (callback == null) {
                        closeWebPage();
                    } else {
                    	 closeWebPage();
                        callback.send("dismiss");
                    }
                }
            });
        }

        // Runs on every creation unless an update is in progress, before the page itself loads.
        checkWebAppVersion();

        Intent intent = getIntent();

        if (intent != null) {
            String urlToLoad = intent.getStringExtra("url");
            String title = intent.getStringExtra("title");
            String disp = intent.getStringExtra("disp");
            // A missing "mode" extra defaults to true, which means local loading.
            boolean mode = intent.getBooleanExtra("mode", true);

            // Example with two modal pages already open, named MoudleGroup1 and MoudleGroup2. A
            // push or href page gets MoudleGroup2, the same name as the top modal. A new modal
            // gets MoudleGroup3 and is appended. Because names can match, a close broadcast for
            // that module also finishes pages pushed over the modal.
            if (disp != null) {
                if (disp.toLowerCase().equals("push")) {
                    pageType = PageType.WebPush;
                    moduleName = moduleGroupPrefix + String.valueOf(modalModules.size());
                } else if (disp.toLowerCase().equals("modal")) {
                    pageType = PageType.WebModal;
                    moduleName = moduleGroupPrefix + String.valueOf(modalModules.size() + 1);
                    modalModules.add(moduleName);
                } else {
                    pageType = PageType.WebHref;
                    moduleName = moduleGroupPrefix + String.valueOf(modalModules.size());
                }
            } else {
                // Without a "disp" extra pageType keeps its default, WebHref. If the Intent is
                // null, moduleName stays "".
                moduleName = moduleGroupPrefix + String.valueOf(modalModules.size());
            }

            if (mode) {
                loadType = LoadMode.Local;
            } else {
                loadType = LoadMode.Remote;
            }

            url = urlToLoad;
            int type = intent.getIntExtra("type", 0);

            // typeTitleBar is 0 and the "type" extra defaults to 0, so the title bar shows unless
            // a caller passes another value.
            if (type == typeTitleBar) {
                titleView.setText(title);
                String backtitle = intent.getStringExtra("backtitle");

                if (!TextUtils.isEmpty(backtitle)) {
                    int msgNums = intent.getIntExtra("msgnums", 0);
                    String backTitleText;
                    // Appends an unread count in parentheses. For example, back title "Inbox" with
                    // msgnums 3 shows "Inbox(3)". A count of 0 or below shows the plain text.
                    if (msgNums > 0) {
                        backTitleText = backtitle + "(" + msgNums + ")";
                    } else {
                        backTitleText = backtitle;
                    }
                    backTitleView.setText(backTitleText);
                }
            } else {
                View titleBarView = findViewById(ResourceIds.WidgetIds.webtopbar);
                if (titleBarView != null) {
                    titleBarView.setVisibility(View.GONE);
                }
            }
        }

        if (dismissButton != null) {
            dismissButton.setVisibility(View.GONE);

            // The dismiss button appears when any modal page is open anywhere in the process, or
            // when this page is itself modal.
            if (modalModules.size() > 0 || pageType == PageType.WebModal) {
                dismissButton.setVisibility(View.VISIBLE);
            }
        }

        webviewContainer = (LinearLayout) findViewById(ResourceIds.WidgetIds.webview_container);
        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webviewContainer.addView(webView);

        // JsWebBridge supplies the WebViewClient. The JsBridge object is exposed to page
        // JavaScript under the interface name given on the next lines.
        JsWebBridge jsWebBridge = new JsWebBridge(context, webView);

        webView.setWebViewClient(jsWebBridge.webViewClient);
        jsBridge = new JsBridge(webView);
        webView.addJavascriptInterface(jsBridge, "XYJSBridgeANDROID");
        webView.setDownloadListener(new FileDownloadListener());
        // Only local pages get a JsApi with its handlers registered. Remote pages have the bridge
        // but not these handlers, unless reloadLocal or onSourceLoaded adds them later.
        if (loadType == LoadMode.Local) {
            jsApi = new JsApi(this, jsBridge);
            jsApi.registerHandlers();
        }

        WebSettings setting = webView.getSettings();

        setting.setJavaScriptEnabled(true);

        setting.setAppCacheEnabled(true);

        // The app cache is capped at 8 * 1024 * 1024 bytes, which is 8 MB.
        setting.setAppCacheMaxSize(8 * 1024 * 1024L);
        // String.replace changes every occurrence, so each "Android" in the default user agent
        // becomes "ZUIAPP Android".
        setting.setUserAgentString(setting.getUserAgentString().replace("Android","ZUIAPP Android"));

        setting.setDomStorageEnabled(true);
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Remote debugging of page content is enabled only when logging is on and the API level
        // allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DebugFlags.logEnabled) {
             WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.setWebChromeClient(new ChromeClient());
        String urlToLoad = url;

        if (loadType == LoadMode.Local) {

            // Local mode resolves the given url against the app's local HTML with the Context.
            // Remote mode below resolves it without one.
            String fileUrl = HomepageResolver.resolveLocalUrl(urlToLoad,context);
            webView.loadUrl(fileUrl);

            Log.i("fileurl", "WebView loadlocal url: " + fileUrl);

            if (DebugFlags.logEnabled) {
                Log.i("zuijsapi", "WebView loadlocal url: " + fileUrl);
            }
        } else {
            String fullUrl = HomepageResolver.resolveRemoteUrl(urlToLoad);

            Log.i("turl", "WebView loadlocal url: " + fullUrl);

            webView.loadUrl(fullUrl);

            if (DebugFlags.logEnabled) {
                Log.i("zuijsapi", "WebView load url: " + fullUrl);
            }
        }

        progressBar = (ProgressBar) findViewById(ResourceIds.WidgetIds.progressbar);
        progressBar.setVisibility(View.INVISIBLE);

        // Registered last and removed in onDestroy, so it lives exactly as long as this Activity.
        registerJsReceiver();
    }

    private void checkWebAppVersion() {
        // Skips the check while a download or unzip is pending, so two updates never overlap.
        if (!AppState.webAppUpdating) {
            WebAppVersionThread versionThread = new WebAppVersionThread(handler);
            versionThread.start();
        }
    }

    /**
     * Static, so it holds no reference to the Activity. It reports only through the Handler: what
     * 1100 with the response body on HTTP 200, and what 3 on any other status or any exception.
     */
    public static class WebAppVersionThread extends Thread {
        private Handler handler = null;

        public WebAppVersionThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            HttpResponse httpResponse = null;

            try {
                HttpClient client = new DefaultHttpClient();

                // Connect and read timeouts are both 5000 ms, so a dead server ends the check
                // after at most about 5 s per phase.
                client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
                client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
                HttpGet get = new HttpGet(JsApiConfig.getInstance().webAppVersionUrl);

                get.addHeader("User-Agent", "TTShangtan/Android app 1.0");
                get.setURI(new URI(JsApiConfig.getInstance().webAppVersionUrl));
                httpResponse = client.execute(get);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                    Message message = new Message();

                    // Sent even when the body is empty. The Handler then splits an empty string
                    // and compares with an empty version.
                    message.what = 1100;
                    message.obj = strResult;

                    handler.sendMessage(message);

                    if (!TextUtils.isEmpty(strResult)) {
                        Log.i("zuijsapi", "DownWebAppVersionThread:" + strResult);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = 3;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = 3;
                handler.sendMessage(msg);
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares dot-separated versions part by part, left to right, after stripping whitespace, for
     * as many parts as the local version has. The first server part that is larger gives true, and
     * the first one that is smaller gives false. Examples: local "1.2.3" and server "1.2.4" give
     * true at i=2, while local "1.3.0" and server "1.2.9" stop at i=1 and give false. Equal
     * versions give false. Any exception gives false, for example a null local version when the
     * file could not be read, or a server version with fewer parts.
     */
    private boolean isSdCardVersionOlder(String sdCardVer, String serverVer) {
        boolean result = false;

        try {
            sdCardVer = sdCardVer.trim().replaceAll("\\s+", "");
            serverVer = serverVer.trim().replaceAll("\\s+", "");

            Log.i("zuijsapi", "serverVer=" + serverVer + ",serverVerStr:" + serverVer);

            String[] local = sdCardVer.split("\\.");
            String[] server = serverVer.split("\\.");

            Log.i("zuijsapi", "serverVer=" + server[0] + server.length);

            for (int i = 0; i < local.length; i++) {
                if (Integer.parseInt(server[i].trim()) > Integer.parseInt(local[i].trim())) {
                    result = true;
                    break;
                } else if (Integer.parseInt(server[i].trim()) == Integer.parseInt(local[i].trim())) {
                    continue;
                } else {
                    break;
                }
            }

        } catch (Exception e) {
            Log.e("zuijsapi", "compareVersionSD2Server:" + e.toString());
        }

        return result;
    }

    // 仅当前两位版本号不高于assets中的版本、后两位更高时才更新
    private boolean isServerVersionNewerThanAssets(String serverVer) {
        boolean result = false;

        try {
            String localVersionStr = FileUtils.readAssetText(context, StoragePaths.getInstance(context).versionFileName).replaceAll("\\s+", "");
            String[] local = localVersionStr.split("\\.");
            String[] server = serverVer.split("\\.");

            if (Integer.parseInt(server[0]) > Integer.parseInt(local[0])) {
                result = false;
            } else if (Integer.parseInt(server[1]) > Integer.parseInt(local[1])) {
                result = false;
            } else {
                if (Integer.parseInt(server[2]) > Integer.parseInt(local[2])) {
                    result = true;
                } else if (Integer.parseInt(server[2]) == Integer.parseInt(local[2])) {
                    if (Integer.parseInt(server[3]) > Integer.parseInt(local[3])) {
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("zuijsapi", "compareVersionAssets2Server failed:" + e.toString());
        }

        return result;
    }

    /**
     * Runs on the worker thread started in the Handler. It streams the download URL into the cache
     * zip through a 1 MB buffer, overwriting any earlier file. On success it posts message 10,
     * which triggers the unzip. On failure it closes whatever streams were opened and posts
     * message 20.
     */
    private void downloadWebApp() {
        InputStream is = null;
        OutputStream fos = null;

        try {
            URL url = new URL(JsApiConfig.getInstance().webAppDownloadUrl);
            URLConnection conn = url.openConnection();

            is = conn.getInputStream();
            conn.getContentLength();

            String zipfile = StoragePaths.getInstance(context).getCacheFile(StoragePaths.getInstance(context).webAppZipName, null);
            byte buf[] = new byte[1024 * 1024];
            int read = 0;
            fos = new FileOutputStream(zipfile);

            // read returns -1 only at end of stream. Each chunk writes exactly the bytes read, so
            // the final partial buffer is not padded.
            do {
                read = is.read(buf);

                if (read == -1) {
                    break;
                }

                fos.write(buf, 0, read);
            } while (true);

            fos.close();
            is.close();

            if (DebugFlags.logEnabled) {
                Log.i("zuijsapi", "webapp升级包下载完成");
            }

            Message message = new Message();
            message.what = 10;

            handler.sendMessage(message);
        } catch (Exception e) {
            Log.i("zuijsapi", "webapp升级包下载异常：" + e.toString());
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception closeException) {
            }

            Message message = new Message();
            message.what = 20;

            handler.sendMessage(message);
        }
    }

    /**
     * Listens for both app actions at high priority. Passing AppState.BROADCAST_PERMISSION means
     * only senders holding that permission are delivered here.
     */
    private void registerJsReceiver() {
        jsReceiver = new JsBroadcastReceiver();

        IntentFilter filter = new IntentFilter();

        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED");
        filter.addAction("com.obvovik.tt.COMMON_STRING_ACTION");
        registerReceiver(jsReceiver, filter, AppState.BROADCAST_PERMISSION, null);
    }

    /**
     * Appends an entry unless the url equals the last entry's url, so a reload or repeated report
     * of the same page adds nothing. For example, loading A, A, B records [A, B]. Each entry takes
     * the current pageType and loadType.
     */
    public void addHistory(String hisurl, String title) {
        int histSize = history.size();
        boolean addHistory = true;

        if (histSize > 0) {
            HistoryItem hisitem = history.get(histSize - 1);

            if (hisitem.url.equals(hisurl)) {
                addHistory = false;
            }
        }

        if (addHistory) {
            HistoryItem item = new HistoryItem();

            item.pageType = pageType;
            item.loadMode = loadType;
            item.title = title;
            item.url = hisurl;
            history.add(item);
        }
    }

    /**
     * Switches this page to local mode, then builds a new JsApi on the existing bridge and
     * registers its handlers.
     */
    public void reloadLocal() {
        loadType = LoadMode.Local;

        if (loadType == LoadMode.Local) {
            jsApi = new JsApi(this, jsBridge);
            jsApi.registerHandlers();
        }
    }

    /**
     * Returns the url from the launch Intent, not the page currently shown in the WebView.
     */
    public String getUrl() {
        return url;
    }

    /**
     * ChromeClient.onReceivedTitle also writes titleView, so whichever call comes last decides the
     * text shown.
     */
    public void setWebTitle(String title) {
        Log.i("JSAPI", "in SetWebTitle" + title);
        webTitle = title;
        titleView.setText(webTitle);
    }

    /**
     * INVISIBLE keeps the button's space in the layout, so the title does not shift.
     */
    public void hideRightButton() {
        LinearLayout btnRightButton  = (LinearLayout) findViewById(ResourceIds.WidgetIds.btnRight);
        btnRightButton.setVisibility(View.INVISIBLE);
    }

    /**
     * LEFT configures the back slot, and any other side configures the right slot. With an id, the
     * image keyword picks a drawable; an unknown keyword falls back to back on the left and
     * navmore_sel on the right. The click is then routed to tagClickListener, which sends the id
     * to JavaScript. Without an id, the slot is restored to its default behaviour.
     */
    public void setNavButton(NavBar.NavButtonItem item) {
        if (item.side == NavBar.ButtonSide.LEFT) {
            ImageView iconBack = (ImageView) findViewById(ResourceIds.WidgetIds.topIcon);
            TextView textBack = (TextView) findViewById(ResourceIds.WidgetIds.backTitle);

            if (!TextUtils.isEmpty(item.id)) {
                // On the left, an empty image only sets the text and leaves the current icon in
                // place.
                if (item.image == null || TextUtils.isEmpty(item.image)) {
                    // 显示文本
                    textBack.setText(item.title);
                } else if (item.image.equals("back")) {
                    // 显示返回图标
                    iconBack.setImageResource(ResourceIds.DrawableIds.back);
                } else if (item.image.equals("close")) {
                    iconBack.setImageResource(ResourceIds.DrawableIds.close);
                } else if (item.image.equals("navmore")) {
                    iconBack.setImageResource(ResourceIds.DrawableIds.navmore_sel);
                } else if (item.image.equals("home")) {
                    iconBack.setImageResource(ResourceIds.DrawableIds.home);
                } else if (item.image.equals("setting")) {
                    iconBack.setImageResource(ResourceIds.DrawableIds.minesetting);
                } else if (item.image.equals("add")) {
                    iconBack.setImageResource(ResourceIds.DrawableIds.add);
                } else if (item.image.equals("exchange")) {
                    iconBack.setImageResource(ResourceIds.DrawableIds.exchange);
                } else {
                    iconBack.setImageResource(ResourceIds.DrawableIds.back);
                }

                // The id is stored as the view tag, and tagClickListener reads it back on click.
                backButton.setTag(item.id);
                backButton.setOnClickListener(tagClickListener);
            } else {
                // 显示返回图标
                iconBack.setImageResource(ResourceIds.DrawableIds.back);
                textBack.setText("");

                // Restores the same back behaviour that onCreate installs, undoing an earlier
                // id-based listener.
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JsBridge.JsCallback callback = AppState.getListener();

                        if (callback == null) {
                        	 goBack();
                        } else {
                        	 goBack();
                            callback.send("back");
                        }
                    }
                });
            }
        } else {
            LinearLayout buttonRight = (LinearLayout) findViewById(ResourceIds.WidgetIds.btnRight);
            ImageView iconRight = (ImageView) findViewById(ResourceIds.WidgetIds.rightIcon);
            TextView textRight = (TextView) findViewById(ResourceIds.WidgetIds.rightTitle);

            if (!TextUtils.isEmpty(item.id)) {

				  // On the right, a null or empty image hides the icon and shows the title text
				  // instead.
				  if (TextUtils.isEmpty(item.image)) {
					  // 显示文本
                   	iconRight.setVisibility(View.GONE);
					  textRight.setText(item.title);
				  } else if (item.image.equals("back")) {
					  // 显示返回图标
					  iconRight.setImageResource(ResourceIds.DrawableIds.back);
				  } else if (item.image.equals("close")) {
					  iconRight.setImageResource(ResourceIds.DrawableIds.close);
				  } else if (item.image.equals("navmore")) {
					  iconRight.setImageResource(ResourceIds.DrawableIds.navmore_sel);
				  } else if (item.image.equals("home")) {
					  iconRight.setImageResource(ResourceIds.DrawableIds.home);
				  } else if (item.image.equals("add")) {
					  iconRight.setImageResource(ResourceIds.DrawableIds.add);
				  } else if (item.image.equals("exchange")) {
					  iconRight.setImageResource(ResourceIds.DrawableIds.exchange);
				  } else if(!TextUtils.isEmpty(item.image)) {
					  iconRight.setImageResource(ResourceIds.DrawableIds.navmore_sel);
				  } else {
					  iconRight.setVisibility(View.GONE);
				  }

				  buttonRight.setTag(item.id);
				  buttonRight.setOnClickListener(tagClickListener);
				  // Made visible here because the no-id branch and hideRightButton leave the
				  // button INVISIBLE.
				  buttonRight.setVisibility(View.VISIBLE);
			  } else {
				  textRight.setText("");
				  iconRight.setImageResource(ResourceIds.DrawableIds.navmore_sel);

				  // Clearing the listener and hiding the button means a stale id is never sent.
				  buttonRight.setOnClickListener(null);
				  buttonRight.setVisibility(View.INVISIBLE);
			  }
        }
    }

    /**
     * Receives the ids of nav buttons clicked through tagClickListener. It is replaced on each
     * call.
     */
    public void setEventHandler(JsBridge.JsCallback callback) {
        eventHandler = callback;
    }

    /**
     * Looks in the page source for a countDown call and, when found, rebuilds it as a script to
     * run locally. For pages whose url starts with loadPrefix, a found script switches the page to
     * local mode, rebuilds JsApi, injects the script and marks the page hidden. Otherwise the
     * WebView is shown.
     */
    public void onSourceLoaded(String html, String url) {
        if (DebugFlags.logEnabled) {
            Log.i("JSAPI", "onGetSource in url:" + url + ",html is:" + html);
        }

        String script = "";
        // Matches "countDown(", then exactly one character that is a digit or '+', then ",'", then
        // text up to the first ')' or quote. For example, countDown(5,'/next?a=1') yields
        // "countDown(5,'/next?a=1", without the closing quote and parenthesis.
        Pattern p = Pattern.compile("countDown[(][\\d+](,')[^)']*");
        Matcher m = p.matcher(html);

        if (m.find()) {
            script =  StringUtils.unescapeHtml(m.group());
            p = Pattern.compile("<section\\s*class=\"whitebg\"[^>]*>\\s*<i class=\"[\\s\\S]*\"></i>([\\s\\S]*?)</section>");
            m = p.matcher(html);

            if (m.find()) {

                String msgpage = m.group(1).trim();	//message html

                // Tabs and carriage returns are dropped and newlines become '|', so the message
                // fits inside the single-quoted JavaScript argument. The appended "')" closes the
                // countDown call: for example ...a=1&ttretmsg=Done|OK').
                msgpage = msgpage.replace("\t","").replace("\r", "").replace("\n", "|");
                script += "&ttretmsg=" + msgpage + "')";
            }
        }

        if (DebugFlags.logEnabled) {
            Log.i("JSAPI", "onGetSource script:" + script);
        }

        if (url.startsWith(JsApiConfig.getInstance().loadPrefix)) {
            if (!TextUtils.isEmpty(script)) {
                loadType = LoadMode.Local;

                if (loadType == LoadMode.Local) {
                    jsApi = new JsApi(this, jsBridge);
                    jsApi.registerHandlers();
                }

                final String scriptCopy = script;

                // post queues the javascript: load on the WebView's UI thread instead of running
                // it inside the current call.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + scriptCopy);
                    }
                });
                pageVisible = false;
            } else {
                pageVisible = true;
                webView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 刷新
     */
    public void refreshWebView() {
        // Reloads the current page. onActivityResult calls this when a child page returns the
        // action "refresh".
        webView.reload();
    }

    /**
     * Both start methods use requestCodeWeb, so every child page's result goes through the same
     * branch of onActivityResult.
     */
    public void startWebPage(Intent intent) {
        startActivityForResult(intent, requestCodeWeb);
    }

    public void startWebPageForResult(Intent intent) {
        startActivityForResult(intent, requestCodeWeb);
    }

    /**
     * Closes this page and tells related pages to close. A push page returns the action "close",
     * so a parent reaching onActivityResult closes itself too, cascading up the stack. The close
     * broadcast finishes every receiver whose moduleName matches, and the name is dropped from
     * modalModules before this page finishes.
     */
    public void closeWebPage() {
        Log.i("JSAPI", "in goWebClose" + pageType);

        if (pageType == PageType.WebPush) {
            Intent intent = new Intent();
            intent.putExtra("action", "close");
            setResult(Activity.RESULT_OK, intent);
        }

        String moduleNameParam = moduleName;
        Intent intent = new Intent("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED");

        intent.putExtra("module", moduleNameParam);
        intent.putExtra("evt", "close");

        context.sendBroadcast(intent, AppState.BROADCAST_PERMISSION);

        modalModules.remove(moduleNameParam);
        finish();
    }

    /**
     * When the WebView has history, the last four recorded urls are checked first. A pattern of A,
     * B, A, B means the user is bouncing between two pages, so the Activity finishes. With two or
     * three entries, the page finishes if the previous url starts with closeOnBackPrefix;
     * otherwise the WebView steps back. With no WebView history, a push page returns "refresh" so
     * its parent reloads, and then the page finishes.
     */
    public void goBack() {
        if (DebugFlags.logEnabled) {
            Log.i("JSAPI", "in goBackWeb url:" + url + "," + history.size());
        }

        if (webView.canGoBack()) {
            int histSize = history.size();

            if (histSize >= 2) {
                // The second-to-last entry is the page that a WebView back step would return to.
                HistoryItem item = history.get(history.size() - 2);

                if (DebugFlags.logEnabled) {
                    Log.i("JSAPI", "in goBackWeb prevItem url:" + item.url);
                }

                if (histSize >= 4) {
                    HistoryItem item1 = history.get(history.size() - 4);
                    HistoryItem item2 = history.get(history.size() - 3);
                    HistoryItem item3 = history.get(history.size() - 2);
                    HistoryItem item4 = history.get(history.size() - 1);

                    if (DebugFlags.logEnabled) {
                        Log.i("JSAPI", "in goBackWeb 前四\ufffd? url1:" + item1.url);
                        Log.i("JSAPI", "in goBackWeb 前四\ufffd? url2:" + item2.url);
                        Log.i("JSAPI", "in goBackWeb 前四\ufffd? url3:" + item3.url);
                        Log.i("JSAPI", "in goBackWeb 前四\ufffd? url4:" + item4.url);
                    }

                    // 最近四页为两页间来回跳转时直接关闭
                    if ((item1.url.equals(item3.url)) && (item2.url.equals(item4.url))) {
                        finish();
                    } else {
                        webView.goBack();
                    }
                } else if (item.url.startsWith(JsApiConfig.getInstance().closeOnBackPrefix)) {
                    finish();
                } else {
                    webView.goBack();
                }
            } else {
                webView.goBack();
            }
        } else {
            if (pageType == PageType.WebPush) {
                Intent intent = new Intent();
                intent.putExtra("action", "refresh");
                setResult(Activity.RESULT_OK, intent);
            }

            finish();
        }
    }

    /**
     * Loads a url as given, without the local or remote resolution that onCreate applies.
     */
    public void loadUrl(String urltoLoad) {
        webView.loadUrl(urltoLoad);
    }

    /**
     * Alerts and prompts use the default behaviour. Progress is shown only for non-local pages,
     * and titles update both the title bar and the latest history entry.
     */
    public final class ChromeClient extends WebChromeClient {
    	@Override
    	public boolean onJsAlert(WebView view, String url, String message, JsResult result){
    		return super.onJsAlert(view, url,message,result);
    	}

    	@Override
    	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result){
    		return super.onJsPrompt(view, url,message,defaultValue,result);
    	}

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Local pages never show the bar. For remote pages, any value below 100 makes the bar
            // visible and sets its progress, and 100 hides it.
            if (loadType != LoadMode.Local) {
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    if (View.INVISIBLE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    progressBar.setProgress(newProgress);
                }

                super.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            Log.i("JSAPI", "onReceivedTitle:" + title);
            titleView.setText(title);

            int histSize = history.size();

            // The title is stored only if the last history entry is the page the WebView is now
            // on. This avoids labelling an older entry with a newer page's title.
            if (histSize > 0) {
                HistoryItem item = history.get(histSize - 1);

                if (item.url.equals(view.getUrl())) {
                    item.title = title;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // File chooser result. A picked content Uri is used first, but an existing file at
        // uploadFilePath replaces it and is announced to the media scanner. A cancel with no file
        // passes null, and the callback is cleared so that it fires only once.
        if (requestCode == 1) {
            if (fileChooserCallback == null) {
                return;
            }

            Uri result = null;

            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }

            File file = new File(uploadFilePath);

            if (file.exists()) {
                result = Uri.fromFile(file);

                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);

                sendBroadcast(scanIntent);
            }

            fileChooserCallback.onReceiveValue(result);
            fileChooserCallback = null;
        }

        // Photo pick and camera results are handed to ActivityResultHelper unchanged.
        if (requestCode == ActivityResultHelper.REQUEST_SELECT_PHOTO || requestCode == ActivityResultHelper.REQUEST_SINGLE_SHOT || requestCode == ActivityResultHelper.REQUEST_TAKE_PHOTO) {
            ActivityResultHelper.getInstance(context).dispatchResult(requestCode, resultCode, intent);
        }
        // Results from child pages started with requestCodeWeb: "refresh" reloads this page and
        // "close" closes it as well.
        if (requestCode == requestCodeWeb && intent != null) {
            String action = intent.getStringExtra("action");

            if (action.equals("refresh")) {
                refreshWebView();
            } else if (action.equals("close")) {
                closeWebPage();
            }
        }
    }

    //javascript manage methods
    public boolean setBroadcastModule(String module) {
        // Only broadcasts whose module extra equals this value reach the registered handlers. Each
        // call replaces the previous value, and the method always returns true.
        broadcastModule = module;
        Log.i("JSAPI", "in setBroadcastModule : " + module);
        return true;
    }

    /**
     * Appends one registration at the same index of the three parallel lists, creating them on
     * first use. An empty parameter list is stored as null, which makes the receiver send
     * "okHandler" instead of a JSON object. The method returns false only when an exception is
     * thrown. If an event name is registered twice, the receiver uses the first matching index.
     */
    public boolean addBroadcastHandler(String eventName, JSONArray paramList, JsBridge.JsCallback handler) {
        boolean addresult = false;

        try {
            if (broadcastEvents == null) {
                broadcastEvents = new ArrayList<String>();
            }

            broadcastEvents.add(eventName);
            if (DebugFlags.logEnabled) {
                Logger.logToFile("JSAPI", "in webbrowser addBroadcastHandler : " + eventName);
            }
            if (broadcastParams == null) {
                broadcastParams = new ArrayList<String[]>();
            }

            if (paramList.length() > 0) {
                String[] plist = new String[paramList.length()];

                for (int i = 0; i < plist.length; i++) {
                    // optString gives "" for an entry that is missing or null, so every slot holds
                    // a string.
                    plist[i] = paramList.optString(i);
                }

                broadcastParams.add(plist);
            } else {
                broadcastParams.add(null);
            }

            if (broadcastHandlers == null) {
                broadcastHandlers = new ArrayList<JsBridge.JsCallback>();
            }

            broadcastHandlers.add(handler);
            addresult = true;
        } catch (Exception e) {
            e.printStackTrace();
            if (DebugFlags.logEnabled) {
                Logger.logToFile("JSAPI", "error in webbrowser addBroadcastHandler : " + eventName + ",err:" + e.toString());
            }
        }

        return addresult;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed to goBack and reported as unhandled. super.onKeyDown is not
        // called for it, so the Activity's default back handling does not start from this event.
        // Exceptions from goBack are caught and printed.
        boolean continueToDefaultBehavior = (keyCode != KeyEvent.KEYCODE_BACK);

        if (!continueToDefaultBehavior) {
        	try{
        		  goBack();
        	}catch(Exception e){
        		e.printStackTrace();
        	}

        }

        return continueToDefaultBehavior ? super.onKeyDown(keyCode, event) : continueToDefaultBehavior;
    }

    /*------------------------------------------------------------------
    * 下载操作
    *--------------------------------------------------------------------
    */
   private class FileDownloadListener implements DownloadListener
   {
		/**
		 * Download links are not saved by this page. After logging the request, the url is handed
		 * to whatever app handles ACTION_VIEW, started in a new task.
		 */
		@Override
		public void onDownloadStart(String url, String userAgent,
		                    String contentDisposition, String mimetype,
		                    long contentLength) {
			Logger.logInfo("zuijsapi", "url=" + url);
			Logger.logInfo("zuijsapi", "userAgent=" + userAgent);
			Logger.logInfo("zuijsapi", "contentDisposition="	+ contentDisposition);
			Logger.logInfo("zuijsapi", "mimetype=" + mimetype);
			Logger.logInfo("zuijsapi", "contentLength=" + contentLength);

			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
   }

    /*------------------------------------------------------------------
     * 广播操作
     *--------------------------------------------------------------------
     */
    public class JsBroadcastReceiver extends BroadcastReceiver {
        /**
         * A "close" event for this page's module finishes the Activity. Otherwise, events for
         * broadcastModule are matched to the first registered event of that name. When the
         * registration listed parameter names, those keys are read from the "obj" JSON and sent as
         * a flat object. Example: with params ["id","name"] and obj {"id":7}, the handler receives
         * {"id":"7","name":""}.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvovik.tt.HYBIRD_MESSAGE_RECEIVED".equals(action)) {
                String module = intent.getStringExtra("module");
                String evt = intent.getStringExtra("evt");
                String jsonParam = intent.getStringExtra("obj");
                JSONObject json = null;

                try {
                    // A missing or unparsable obj leaves json null, so every requested value is
                    // sent as "".
                    if (!TextUtils.isEmpty(jsonParam)) {
                        json = new JSONObject(jsonParam);
                    }
                } catch (JSONException e) {
                    if (DebugFlags.logEnabled) {
                        Logger.logToFile("JSAPI", "in JSBroadcastReceiver JSONException: " + e.toString());
                    }
                } catch (Exception e) {
                    if (DebugFlags.logEnabled) {
                        Logger.logToFile("JSAPI", "in JSBroadcastReceiver allother: " + e.toString());
                    }
                }

                if (module.equals(moduleName) && evt.equals("close")) {
                    finish();
                } else if (module.equals(broadcastModule) && broadcastEvents != null) {
                    int evtIndex = -1;

                    for (int i = 0; i < broadcastEvents.size(); i++) {
                        if (evt.equals(broadcastEvents.get(i))) {
                            evtIndex = i;
                            break;
                        }
                    }

                    // The index must also be within the handler list before the parallel lists are
                    // read.
                    if (evtIndex >= 0 && (evtIndex < broadcastHandlers.size())) {
                        String[] plist = broadcastParams.get(evtIndex);
                        JsBridge.JsCallback callback = broadcastHandlers.get(evtIndex);

                        if (DebugFlags.logEnabled) {
                            Logger.logToFile("JSAPI", "in JSBroadcastReceiver:mEventHandlers[" + evtIndex + "]=" + callback);
                            Logger.logToFile("JSAPI", "in JSBroadcastReceiver:plist=" + plist);
                        }

                        if (plist != null) {
                            String jsonstr = "{";

                            for (int i = 0; i < plist.length; i++) {
                                // JSONObject.quote escapes each key and value, so the assembled
                                // text always parses back into a JSON object.
                                jsonstr += JSONObject.quote(plist[i]) + ": ";
                                jsonstr += JSONObject.quote(json != null ? json.optString(plist[i]) : "");

                                if (i < plist.length - 1) {
                                    jsonstr += ",";
                                }
                            }

                            jsonstr += "}";

                            try {
                                JSONObject retJSONObject = new JSONObject(jsonstr);

                                callback.send(null, retJSONObject);

                                if (DebugFlags.logEnabled) {
                                    Logger.logToFile("JSAPI", "in JSBroadcastReceiver:callback:" + retJSONObject);
                                }
                            } catch (JSONException e) {
                                if (DebugFlags.logEnabled) {
                                    Logger.logToFile("JSAPI", "in JSBroadcastReceiver:jsonstr callback failed JSONException:" + e.toString());
                                }
                            } catch (Exception e) {
                                if (DebugFlags.logEnabled) {
                                    Logger.logToFile("JSAPI", "in JSBroadcastReceiver:jsonstr callback failed:" + e.toString());
                                }
                            }
                        } else {
                            callback.send("okHandler");
                        }
                    }
                }
            } else if ("com.obvovik.tt.COMMON_STRING_ACTION".equals(action)) {
            }
        }
    }

  	/**
  	 * Values for the "type" extra. onCreate compares only against typeTitleBar, and any other
  	 * value hides the title bar.
  	 */
  	public static int typeTitleBar = 0;
  	public static int typeFullBar = 1;

  	/**
  	 * Finds the framework view named "statusBarBackground" by resource name and caches it. The
  	 * lookup is retried on each call until it succeeds. When the view exists, its background is
  	 * set to the toolbar drawable; this runs on every layout change.
  	 */
  	public void applyStatusBarColor() {
  		if (statusBarView == null) {
  			int statusBarId = getResources().getIdentifier("statusBarBackground", "id", "android");
  			statusBarView = getWindow().findViewById(statusBarId);
  		}

  		if (statusBarView != null) {
  			statusBarView.setBackgroundResource(ResourceIds.DrawableIds.toolbar_bg);
  		}
  	}

  	private View statusBarView;

  	/**
  	 * Override point for subclasses. Returning false skips tinting the status bar from the idle
  	 * handler and the layout listener in onCreate.
  	 */
  	protected boolean shouldApplyStatusBar() {
  		return true;
  	}
}
