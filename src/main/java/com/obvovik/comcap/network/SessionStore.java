/*
 * Keeps the accounts that have logged in as a JSON array in shared preferences under the key
 * "sessions". saveSession reads the list through loadSessions, drops any entry for the same
 * account and appends the new one. Each account therefore appears once, and the latest login is
 * last. For example, saving B over [A, B, C] stores [A, C, B].
 */
package com.obvovik.comcap.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obvovik.comcap.model.LoginInfo;
import com.obvovik.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存登录过的账号，最近登录的在最后，重启后仍在
 */
public class SessionStore {

    public static void saveSession(Context context, String account, String password, String identify) {
        JSONArray sessions = new JSONArray();
        try {
            for (LoginInfo info : loadSessions(context)) {
                // Accounts match by exact, case-sensitive string; optString in loadSessions
                // guarantees info.account is not null.
                if (!info.account.equals(account)) {
                    sessions.put(toJson(info.account, info.password, info.identify));
                }
            }
            sessions.put(toJson(account, password, identify));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PrefsHelper.putString(PrefsHelper.getPrefs(context), "sessions", sessions.toString());
    }

    public static List<LoginInfo> loadSessions(Context context) {
        List<LoginInfo> result = new ArrayList<LoginInfo>();
        SharedPreferences prefs = PrefsHelper.getPrefs(context);
        String text = PrefsHelper.getString(prefs, "sessions");
        // With nothing saved, the result is an empty list.
        if (TextUtils.isEmpty(text)) {
            return result;
        }
        try {
            JSONArray sessions = new JSONArray(text);
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject json = sessions.getJSONObject(i);
                LoginInfo info = new LoginInfo();
                // optString turns missing fields into empty strings, so older entries without
                // identify still load.
                info.account = json.optString("account");
                info.password = json.optString("password");
                info.identify = json.optString("identify");
                result.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static JSONObject toJson(String account, String password, String identify) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("account", account);
        json.put("password", password);
        json.put("identify", identify);
        return json;
    }
}
