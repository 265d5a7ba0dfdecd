/*
 * Dispatches calls from page script to named handlers and sends their answers back as script. A
 * call to callHandler may arrive off the main thread; it wraps the callback id in a JsCallback,
 * then looks up and runs the handler on the main looper. A JsCallback turns an error and a result
 * into a javascript: URL that calls the page's callback with the same id, and loads it on the main
 * looper, so handlers may answer from any thread.
 */
package com.obvovik.zuijsapi;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 页面通过XYJSBridgeANDROID.callHandler(名称, 参数, 回调id)调用已注册的处理器；
 * 处理器的结果由JsCallback送回页面的XYJSBridge.callback(回调id, 错误, 结果)。
 */
public class JsBridge {

    public interface JsHandler {
        void handle(Object data, JsCallback callback);
    }

    private final WebView webView;
    /**
     * Keyed by handler name; registering a name again replaces the earlier handler.
     */
    private final Map<String, JsHandler> handlers = new HashMap<String, JsHandler>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JsBridge(WebView webView) {
        this.webView = webView;
    }

    public void registerHandler(String name, JsHandler handler) {
        handlers.put(name, handler);
    }

    /**
     * 参数是JSON对象时以JSONObject交给处理器，否则以文本交给处理器；处理器在主线程运行
     */
    @JavascriptInterface
    public void callHandler(final String name, final String data, String callbackId) {
        final JsCallback callback = new JsCallback(callbackId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                JsHandler handler = handlers.get(name);
                // An unknown name is answered with an error and a null result, e.g. name "foo"
                // reaches the page as "no handler: foo", null.
                if (handler == null) {
                    callback.send("no handler: " + name, null);
                    return;
                }
                // Text that parses as a JSON object is handed on as a JSONObject; anything else,
                // such as "" or the array "[1]", stays the original String.
                Object param = data;
                try {
                    param = new JSONObject(data);
                } catch (Exception e) {
                }
                handler.handle(param, callback);
            }
        });
    }

    public class JsCallback {
        private final String callbackId;
        /**
         * By default only the first send reaches the page; later ones are dropped unless
         * send(false) came first.
         */
        private boolean once = true;
        private boolean sent = false;

        JsCallback(String callbackId) {
            this.callbackId = callbackId;
        }

        /**
         * send(false)：保留此回调，之后的每次send都会送回页面
         */
        public void send(boolean once) {
            this.once = once;
        }

        public void send(Object result) {
            send(null, result);
        }

        public void send(Object error, Object result) {
            if (once && sent) {
                return;
            }
            // Marked before the script is queued, so with once set a second call returns early
            // even if the first script has not run yet.
            sent = true;
            final String script = "javascript:XYJSBridge.callback(" + JSONObject.quote(callbackId) + ","
                    + toScript(error) + "," + toScript(result) + ")";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(script);
                }
            });
        }

        /**
         * null, numbers, booleans and JSON values are written as their JSON text; anything else is
         * quoted from its toString(), so send(null, "ok") yields null,"ok".
         */
        private String toScript(Object value) {
            if (value == null || value instanceof Number || value instanceof Boolean
                    || value instanceof JSONObject || value instanceof JSONArray) {
                return String.valueOf(value);
            }
            return JSONObject.quote(value.toString());
        }
    }
}
