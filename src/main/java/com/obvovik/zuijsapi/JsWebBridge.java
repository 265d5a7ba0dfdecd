/*
 * Supplies a WebViewClient that first lets the registered UrlCallback claim a link, and otherwise
 * lets the page load it only while loadingEnabled is true. When the context is a
 * WebBrowserActivity, each finished page is added to its history and the page's full HTML is read
 * by script and handed back to that activity with the URL.
 */
package com.obvovik.zuijsapi;

import android.content.Context;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONArray;

/**
 * 网页的WebViewClient：先问回调是否处理链接；在浏览页面中记录历史，并把加载完的页面源码交给页面。
 */
public class JsWebBridge {

    public interface UrlCallback {
        boolean handleUrl(WebView webView, String url);
    }

    private Context context;
    private UrlCallback callback = null;

    /**
     * 回调不处理的链接是否由网页自己打开
     */
    public boolean loadingEnabled = true;

    public JsWebBridge(Context context, WebView webView) {
        this.context = context;
    }

    public void setCallback(UrlCallback callback) {
        this.callback = callback;
    }

    public WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the web view from loading the link; with no callback or an
            // unclaimed link, loading depends on loadingEnabled alone.
            if (callback != null && callback.handleUrl(view, url)) {
                return true;
            }
            return !loadingEnabled;
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // Other contexts get neither history entries nor the source.
            if (context instanceof WebBrowserActivity) {
                final WebBrowserActivity browser = (WebBrowserActivity) context;
                browser.addHistory(url, view.getTitle());
                view.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        try {
                            // The script result arrives as a JSON string literal; wrapping it in
                            // brackets and reading element 0 turns it back into the plain HTML
                            // text, with its escapes removed.
                            browser.onSourceLoaded(new JSONArray("[" + value + "]").getString(0), url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };
}
