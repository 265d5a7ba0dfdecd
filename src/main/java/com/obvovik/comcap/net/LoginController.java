/*
 * Runs a login for one activity. setCredentials fills a LoginInfo with the account, the MD5
 * password, a device label and the Android id, and it must run before login(), or the empty
 * defaults are sent. login() builds a JSON body and an account-signed apiKey, then starts a
 * NetworkTasks.TokenLoginThread. The thread's callback posts one of three codes to the handler. On
 * success, the handler calls LoginActivity.onLoginSuccess, or MainActivity.okLogin when the
 * activity is not a LoginActivity. A wrong password or an error clears LoginActivity.savedPassword
 * and shows a dialog. The handler uses the Looper of the thread that constructed this controller.
 */
package com.obvovik.comcap.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obvovik.comcap.View.LoginActivity;
import com.obvovik.comcap.View.MainActivity;
import com.obvovik.comcap.model.LoginInfo;
import com.obvovik.util.Md5Utils;
import com.obvovik.zuijsapi.JsApiConfig;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理登录相关操作的类
 */
public class LoginController {
    /**
     * 表示登录成功的信息
     */
	private final int MSG_SUCCESS = 0;

    /**
     * 表示帐号密码错误
     */
    private final int MSG_WRONG_PASSWORD = 1;

    /**
     * 表示登录异常
     */
    private final int MSG_ERROR = 2;

    /**
     * 用户登录信息
     */
    private LoginInfo info = new LoginInfo();

    /**
     * 当前调用登录操作的activity
     */
    private Activity activity = null;

    /**
     * 应用内通讯的Handler
     */
    private Handler handler = new Handler() {
        // The progress dismissal sits in its own try, so an activity that is not a LoginActivity
        // just skips it.
        @Override
        public void handleMessage(Message msg) {
            try {
                ((LoginActivity) activity).dismissProgress();
            } catch (Exception e) {

            }
            // 处理请求操作的结果
            switch (msg.what) {
                case MSG_SUCCESS:
                    // If the cast to LoginActivity fails, or onLoginSuccess throws, the raw
                    // response is passed to MainActivity.okLogin instead. A failing MainActivity
                    // cast is not caught here.
                    try {
                        ((LoginActivity) activity).onLoginSuccess(msg.obj.toString());
                    } catch (Exception e) {
                        try {
                            // 不是LoginActivity时交给MainActivity处理
                            ((MainActivity) activity).okLogin(msg.obj.toString());
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    break;
                case MSG_WRONG_PASSWORD:
                    // The remembered password is cleared so it is not reused; the dialog's single
                    // button has a null listener and only closes it.
                    LoginActivity.savedPassword = "";
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("账号密码错误").setMessage("账号密码错误，请重新输入！").setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", null);
                    builder.show();
                    break;
                case MSG_ERROR:
                    LoginActivity.savedPassword = "";
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
                    // msg.obj here is the error text that the thread passed to onError.
                    builder1.setTitle("登录异常").setMessage(msg.obj.toString()).setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", null);
                    builder1.show();
                    break;
            }
        }
    };

    /**
     * 在相应的activity中创建登录处理对象
     * @param activity 调用该登录处理对象的activity
     */
    public LoginController(Activity activity) {
        this.activity = activity;
    }

    /**
     * 生成要提供的登录Info
     * @param account 登录的帐号
     * @param pwd 登录用到的密码，不是32位时会先计算MD5
     * @param androidId 手机Android设备的识别码
     * @throws NoSuchAlgorithmException 无法计算MD5时抛出
     */
    public void setCredentials(String account, String pwd, String androidId)
            throws NoSuchAlgorithmException {
        info.account = account;
        // A 32-character input is taken as an MD5 digest already and stored as is; any other
        // length, such as a 6-character "abc123", is hashed first.
        if (pwd.length() != 32) {
            info.password = Md5Utils.md5(pwd);
        } else {
            info.password = pwd;
        }
        // A device whose manufacturer string is X is reported as "android-X".
        info.device = "android-" + Build.MANUFACTURER;
        info.identify = androidId;
    }

    /**
     * 获取现有的登录信息
     * @return 登录用到的信息
     */
    public LoginInfo getInfo() {
        return info;
    }

    /**
     * 处理登录请求
     */
    public void login() {
        JSONObject requestData = new JSONObject();
        String apiKey = null;
        try {
            // 使用帐号密码登录
            requestData.put("account", this.info.account);
            requestData.put("password", this.info.password);
            requestData.put("identify", this.info.identify);
            // 计算每次登录要用到的apiKey
            String appkey = JsApiConfig.getInstance().appKey;
            // apiKey is "account|md5(account + passwordMd5 + appKey)". If hashing fails, apiKey
            // stays null and the request is still sent.
            String signKey = Md5Utils.md5(this.info.account + this.info.password + appkey);
            // For account "u1" the key takes the form "u1|<digest>", where the digest is taken
            // over the account, the password digest and the app key joined together.
            apiKey = this.info.account + "|" + signKey;
            Log.i("xytask","in doLogin, user:"+this.info.account);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Whatever fields were added to requestData before any exception are serialized and sent.
        final String requestParams = requestData.toString();
        NetworkTasks.TokenLoginThread tokenLoginThread = new NetworkTasks.TokenLoginThread(
                new NetworkTasks.ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, String responseData) {
                        // A body of exactly "0" means the credentials were rejected; any other
                        // body counts as success and is passed on as the message object.
                        if (responseData.equals("0")) {
                            Message message = new Message();
                            message.what = MSG_WRONG_PASSWORD;
                            handler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = MSG_SUCCESS;
                            message.obj = responseData;
                            handler.sendMessage(message);
                        }
                    }
                    @Override
                    public void onError(int error, String msg) {
                        Log.i("失败","原因："+msg);
                        // The UI work for each outcome runs on the handler's thread, not on the
                        // caller of this callback.
                        Message message = new Message();
                        message.what = MSG_ERROR;
                        message.obj = msg;
                        handler.sendMessage(message);
                    }
                }, requestParams, apiKey);
        tokenLoginThread.start();
    }
}
