/*
 * Shows the home screen: a native top bar with a message button and unread badge above a WebView
 * that loads a home page and exchanges calls with it through a JavaScript bridge. onCreateView
 * builds everything once, resolves homeUrl and starts a MessagePoller. A worker thread waits 300
 * ms before uiHandler configures the WebView and loads the page. refresh(Object) takes outside
 * events: string commands, arrays of InboxMessage to store and announce, and title-button JSON for
 * the right top button. refresh, setRightButton and updateMessageBadge use views that onCreateView
 * stores in fields, so they must run after it.
 */
package com.obvovik.comcap.View;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.obvovik.BaseControl.NavBar;
import com.obvovik.comcap.R;
import com.obvovik.comcap.base.Refreshable;
import com.obvovik.comcap.config.AppConfig;
import com.obvovik.comcap.net.MessageDao;
import com.obvovik.comcap.net.MessagePoller;
import com.obvovik.comcap.model.InboxMessage;
import com.obvovik.util.HomepageResolver;
import com.obvovik.util.NotificationHelper;
import com.obvovik.zuijsapi.JsApi;
import com.obvovik.zuijsapi.JsApiConfig;
import com.obvovik.zuijsapi.JsBridge;
import com.obvovik.zuijsapi.JsWebBridge;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class HomeFragment extends Fragment implements Refreshable{

    private final int defaultIndex = 0;
    private final int invalidIndex = -1;
    private LinearLayout webviewContainer = null;
    private WebView webView = null;
    private ProgressBar progressBar = null;

    /**
     * Page to load. It starts as the constructor argument, is replaced in onCreateView by a
     * non-empty stored homepage and then by HomepageResolver's result; uiHandler and
     * refresh("refresh") both load it.
     */
    private String homeUrl="";

    /**
     * Cached root view. Once it is set, later onCreateView calls return it unchanged, so the setup
     * below, including starting a MessagePoller, happens once per fragment instance.
     */
    private View rootView = null;

    private RelativeLayout topMessageButton;
    private TextView topMessageBadge;

    private Context context;


    public HomeFragment(){
         this(AppConfig.getInstance().indexPath);
    }

    @SuppressLint("ValidFragment")
    public HomeFragment(String homeUrl){
         this.homeUrl=homeUrl;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
            context = rootView.getContext();
            LinearLayout btnSetting = (LinearLayout) rootView.findViewById(R.id.btnSetting);
            if (btnSetting != null) {
                btnSetting.setVisibility(View.GONE);
            }

            // A non-empty homepage saved through JsApiConfig takes priority over the constructor's
            // URL; an empty or null one keeps it.
            String homepage=JsApiConfig.getInstance().getHomepage(context);
            if (!TextUtils.isEmpty(homepage)){
                 homeUrl =homepage;
            }
            Log.i("jsapi","in getHomepage"+homeUrl);


            topMessageButton = (RelativeLayout) rootView.findViewById(R.id.btnTopMessage);
            topMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(HomeFragment.this.context, MessageNacActivity.class);
                    HomeFragment.this.startActivity(intent);
                    // Casts the view's context to MainActivity to set the slide transition; any
                    // other host context would throw ClassCastException here.
                    MainActivity.class.cast(context)
                            .overridePendingTransition(R.anim.activity_left_enter, R.anim.activity_left_exit);
                }
            });

            topMessageBadge = (TextView) rootView.findViewById(R.id.top_message_badge);

            homeUrl = HomepageResolver.resolve(homeUrl,context);
            setHomeUrl(homeUrl);
            initViews(rootView);

            // Each start begins a separate poller; refresh("dojob") starts another one on request.
            new MessagePoller(context).start();
        }
        return rootView;
    }

    private void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    /**
     * Sets up the static top bars, hides the progress bar and adds a WebView built in code to the
     * container, but defers WebView setup and the first load to uiHandler.
     */
    private void initViews(View rootView) {
        View topbar = rootView.findViewById(R.id.topbar);
        if (topbar != null) {
            topbar.setVisibility(View.VISIBLE);
            TextView title = (TextView) rootView.findViewById(R.id.topTitle);
            if (title != null) {
                title.setText("咖咖执行力");
            }
        }

        View webtopbar = rootView.findViewById(R.id.webtopbar);
        if (webtopbar != null) {
            webtopbar.setVisibility(View.INVISIBLE);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        webviewContainer = (LinearLayout) rootView.findViewById(R.id.webview_container);
        webView = new WebView(rootView.getContext());
        webviewContainer.addView(webView);

        // Set up the web view and load the page on the UI thread after a short delay
        new Thread(){
            @Override
            public void run() {
                try {
                    sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Message 0 wakes uiHandler; handleMessage ignores the message code, so any
                // message would trigger setup and a load.
                uiHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * fragment and runs handleMessage there, where the WebView calls happen. Each message
     * configures the WebView again and reloads homeUrl.
     */
    public Handler uiHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            initWebView();
            webView.loadUrl(homeUrl);
        }
    };

    /**
     * Wires the WebView to the native side. JsWebBridge supplies the WebViewClient, JsBridge is
     * exposed to page scripts as XYJSBridgeANDROID, and JsApi registers its handlers on that
     * bridge, so JsApi must be built after the bridge it receives.
     */
    private void initWebView() {
        final JsWebBridge jsWebBridge = new JsWebBridge(context, webView);
        jsWebBridge.loadingEnabled = false;
        // Returns true for every URL without inspecting it.
        jsWebBridge.setCallback( new JsWebBridge.UrlCallback(){

            @Override
            public boolean handleUrl(WebView webview, String url) {

                        return true;
            }

        });

        webView.setWebViewClient(jsWebBridge.webViewClient);

        jsBridge = new JsBridge(webView);
        webView.addJavascriptInterface(jsBridge, "XYJSBridgeANDROID");

        jsApi = new JsApi(context, jsBridge);
        jsApi.registerHandlers();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes, an 8 MiB application cache limit.
        settings.setAppCacheMaxSize(8 * 1024 * 1024L);
        String ua = settings.getUserAgentString();
        // Replaces every occurrence of Android in the user agent, so for example "Linux; Android
        // 9" becomes "Linux; XYAPP Android 9".
        settings.setUserAgentString(ua.replace("Android", "XYAPP Android"));
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebChromeClient(new WebChromeClient() {


            @Override
            public void onReceivedTitle(WebView webview, String title) {
                super.onReceivedTitle(webview, title);
            }

            @Override
            public void onProgressChanged(WebView webview, int newProgress) {
                super.onProgressChanged(webview, newProgress);
            }
        });
    }

    /**
     * Reads the unread count from MessageDao and shows it as text, so 3 becomes "3"; zero or a
     * negative count hides the badge. Needs topMessageBadge from onCreateView.
     */
    public void updateMessageBadge() {
        int count = MessageDao.getInstance(this.context).getUnreadCount();
        Log.i("xytask", "in countmessage:" + count);
        if (count > 0) {
            this.topMessageBadge.setVisibility(View.VISIBLE);
            this.topMessageBadge.setText("" + count);
        } else {
            this.topMessageBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only for buttons not on the LEFT side. A non-empty id shows the btnSetting container
     * with an icon picked from the image name, stores the id as the container's tag and attaches
     * rightClickListener. An empty id resets the icon, removes the listener and makes the
     * container INVISIBLE, which keeps its space.
     */
    public void setRightButton(NavBar.NavButtonItem rightButton){
              if (rightButton.side!= NavBar.ButtonSide.LEFT){
                 LinearLayout rightTopDiv=(LinearLayout) rootView.findViewById(R.id.btnSetting);
                 ImageView btnImg=(ImageView)rootView.findViewById(R.id.topbar_add);
                 if (!TextUtils.isEmpty(rightButton.id)){
                     btnImg.setVisibility(View.VISIBLE);
                     // An empty image hides only the icon; the container below is still shown and
                     // clickable.
                     if (TextUtils.isEmpty(rightButton.image)) {
                         btnImg.setVisibility(View.GONE);
                     }
                     else if (rightButton.image.equals("back")){
                         btnImg.setImageResource(R.drawable.back);
                     }else if (rightButton.image.equals("close")){
                         btnImg.setImageResource(R.drawable.close);
                     }else if (rightButton.image.equals("navmore")){
                         btnImg.setImageResource(R.drawable.navmore_sel);
                     }else if (rightButton.image.equals("home")){
                         btnImg.setImageResource(R.drawable.home);
                     }else if (rightButton.image.equals("add")){
                         btnImg.setImageResource(R.drawable.add);
                     }else if (rightButton.image.equals("exchange")){
                         btnImg.setImageResource(R.drawable.exchange);
                     }else if (!TextUtils.isEmpty(rightButton.image)){
                         btnImg.setImageResource(R.drawable.navmore_sel);
                     }else{
                         btnImg.setVisibility(View.GONE);
                     }
                  rightTopDiv.setTag(rightButton.id);
                  rightTopDiv.setOnClickListener(rightClickListener);
                  rightTopDiv.setVisibility(View.VISIBLE);
                 }else{
                     btnImg.setImageResource(R.drawable.navmore_sel);
                     rightTopDiv.setOnClickListener(null);
                     rightTopDiv.setVisibility(View.INVISIBLE);
                 }

              }
    }

    public void setRightClickCallback(JsBridge.JsCallback callback){
          rightClickCallback=callback;
    }

    /**
     * Page callback for right-button clicks, replaced each time title-button data arrives through
     * refresh; null until then.
     */
    private JsBridge.JsCallback rightClickCallback = null;
    JsBridge jsBridge = null;
    JsApi jsApi=null;

    /**
     * Sends the clicked view's tag, which is the button id, to rightClickCallback. A view without
     * a tag, or a click before any callback is set, does nothing.
     */
    private View.OnClickListener rightClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object object = view.getTag();
            if (object != null) {
                String clickUrl = object.toString();
                Log.i("xytask","on Right Click:"+clickUrl+",callback:"+rightClickCallback);
                if (rightClickCallback!=null){
                    rightClickCallback.send(clickUrl);
                }
            }
        }
    };

    /**
     * Dispatches on the runtime type of data. Strings are commands: "refresh" reloads homeUrl,
     * "dojob" starts a new MessagePoller and "messagereaded" refreshes the badge, while other
     * strings are ignored. Object arrays carry messages, and TitleButtonData sets the right
     * button.
     */
    @Override
    public void refresh(Object data) {
        if (data instanceof String) {
              // "refresh" reloads the current homeUrl.
              if (data.toString().equals("refresh")) {
                  webView.loadUrl(homeUrl);
                  Log.e("aaa",homeUrl);
              } else if (data.toString().equals("dojob")) {
                  new MessagePoller(context).start();
              }else if (data.toString().equals("messagereaded")){
                  this.updateMessageBadge();
              }
        }else if (data.getClass().isArray()){
            // The cast needs an array of references; each InboxMessage element is stored, and
            // other elements are skipped.
            Object[] list = (Object[])data;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Log.i("SaveMessage:", "" + System.currentTimeMillis());
            boolean showNotification = false;
            boolean anyChanged = false;
            String contentText = null;
            for (Object object : list) {
                Log.i("SaveMessage:", "list.length:" + list.length);
                if (object instanceof InboxMessage) {
                    InboxMessage message = (InboxMessage) object;

                    Log.i("xytask", "收到消息：" + message.content + ",msgid:" + message.messageId + ",time:" + message.createTime.getTime());

                    // insertIfAbsent returns true only for a message it newly stored. contentText
                    // keeps the last new message's content, so for [A new, B stored before, C new]
                    // the notification shows C's text. anyChanged is set for every InboxMessage,
                    // so the badge refresh runs whenever the array holds at least one.
                    boolean changed = MessageDao.getInstance(this.context).insertIfAbsent(message);
                    if (changed) {
                        contentText = message.content;
                        anyChanged = true;
                        showNotification = true;
                    } else {
                        anyChanged = true;
                    }
                }

            }
            Log.i("SaveMessage:", "" + System.currentTimeMillis());
            // At most one notification per batch, with a fixed title and the logo icons; the last
            // argument names the activity class as a string.
            if (showNotification && contentText != null) {
                NotificationHelper.showNotification(context, notificationManager, "咖咖执行力", contentText,
                        R.mipmap.logo_48x48, R.mipmap.logo_120x120, "com.obvovik.comcap.View.MainActivity");
            }
            if (anyChanged) {
                this.updateMessageBadge();
            }
        } else if (data instanceof com.obvovik.comcap.View.MainActivity.TitleButtonData){
            // The buttons array is read by index: entry 1 describes the right button, and entry 0
            // is not used here.
            com.obvovik.comcap.View.MainActivity.TitleButtonData titleData= (com.obvovik.comcap.View.MainActivity.TitleButtonData) data;
            JSONObject toptitlebuttons=titleData.json;
            JSONArray titlebuttons;
            try{
                // Runs before JSON parsing, so the right button's clicks reach the page's callback
                // even if parsing later fails.
                setRightClickCallback(titleData.button);
                titlebuttons= toptitlebuttons.optJSONArray("buttons");
                if (titlebuttons !=null) {
                    if ((titlebuttons.length()>=2)) {
                      // A JSON null entry stringifies as "null" and is skipped, which leaves the
                      // current right button unchanged.
                      if (!(titlebuttons.get(1).toString().equals("null"))) {

                          // The entry is parsed again from its string form. optString returns ""
                          // for missing keys, so an entry without an id hides the button through
                          // setRightButton.
                          JSONObject jsonobj = new JSONObject(titlebuttons.get(1).toString());
                          if (jsonobj != null) {
                              String btntitle = jsonobj.optString("title");
                              String btnimage = jsonobj.optString("image");
                              String btnId = jsonobj.optString("id");
                              NavBar.NavButtonItem btnitem=new NavBar.NavButtonItem();
                              btnitem.title=btntitle;
                              btnitem.image=btnimage;
                              btnitem.id=btnId;
                              btnitem.side=NavBar.ButtonSide.RIGHT;
                              setRightButton(btnitem);
                          }
                      }
                 }
             }

             }catch(Exception e){
                  // Any failure, such as an entry that is not a JSON object, is only printed; the
                  // callback set above stays in place.
                  e.printStackTrace();
             }
        }else if (data instanceof Intent){
            Intent intent= (Intent) data;
            String module=intent.getStringExtra("module");
            String evt=intent.getStringExtra("evt");
            if (module.equals("project")) {
                if (evt.equals("exchange")) {
                    String params = intent.getStringExtra("obj");
                    if (!TextUtils.isEmpty(params)) {

                    }
                }
            }
        }
    }
}
