/*
 * Posts a form with Source, Token and RequestData to setting.url using Apache HttpClient, blocks
 * the calling thread, and reports the result through ResponseCallback. The outcome is decided in
 * two steps: the HTTP status code first, then the Status field of the JSON body. Any exception,
 * including timeouts and JSON parse errors, ends in onFailure with state -1.
 */
package com.obvovik.comcap.network;

import com.obvovik.comcap.model.HttpSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 按HttpSetting提交Source、Token和RequestData，在调用的线程上等待结果
 */
public class HttpUtils {

    /**
     * Status为200时onSuccess收到ResponseData，其他情况onFailure收到状态和原因
     */
    public interface ResponseCallback {
        void onSuccess(int state, String message);

        void onFailure(int state, String message);
    }

    public static void send(HttpSetting setting, ResponseCallback callback) {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // The connect and read timeouts both come from setting and are applied separately.
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, setting.connectTimeOut);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, setting.soTimeOut);

            HttpPost httpPost = new HttpPost(setting.url);
            for (Map.Entry<String, String> header : setting.requestHeader.entrySet()) {
                httpPost.addHeader(header.getKey(), header.getValue());
            }
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("Source", setting.source));
            params.add(new BasicNameValuePair("Token", setting.token));
            // String.valueOf turns a null requestData into the text "null" instead of throwing.
            params.add(new BasicNameValuePair("RequestData", String.valueOf(setting.requestData)));
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            HttpResponse httpResponse = httpClient.execute(httpPost);
            int code = httpResponse.getStatusLine().getStatusCode();
            String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            // A non-200 HTTP code passes the raw body as the message. For example, a 404 delivers
            // the server's error page text.
            if (code != 200) {
                callback.onFailure(code, result);
                return;
            }
            JSONObject json = new JSONObject(result);
            // optInt yields 0 when Status is missing, so a body without it reaches onFailure with
            // state 0.
            int status = json.optInt("Status");
            if (status == 200) {
                callback.onSuccess(status, json.optString("ResponseData"));
            } else {
                callback.onFailure(status, json.optString("Message"));
            }
        } catch (Exception e) {
            // -1 marks a failure before any usable reply was received; the message is the
            // exception's text.
            callback.onFailure(-1, e.toString());
        }
    }
}
