/*
 * Polls the server for new inbox messages on a java.util.Timer every 6 seconds. On each tick, if
 * AppConfig.mainActivity and AppConfig.settings are both set, it signs with the account, the
 * session password digest and the app token. It then reads the highest stored id from MessageDao
 * and starts a NetworkTasks.MessageFetchThread with that id and the static handler. If either is
 * unset, the tick cancels the timer. The handler parses the response into InboxMessage objects and
 * broadcasts them under a permission. The constructor sets the static context, which both the tick
 * and the handler use.
 */
package com.obvovik.comcap.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obvovik.comcap.config.AppConfig;
import com.obvovik.comcap.config.Switches;
import com.obvovik.comcap.model.InboxMessage;
import com.obvovik.util.Md5Utils;
import com.obvovik.zuijsapi.AppState;
import com.obvovik.zuijsapi.JsApiConfig;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于读取系统消息的线程管理对象，用于开启一个timer来每隔一定时间获取消息。
 */
public class MessagePoller {
	
	private static MessagePoller instance = null;
	private static Context context = null;
	private Timer timer;// 轮询timer
	public static  int pollCount = 0;

    /**
     * 初始化MessagePoller
     * @param c 用于发送消息广播的context
     */
	public MessagePoller(Context c){
		context = c;
	}

    /**
     * 开启系统消息的timer
     */
	public void start() {
		// This guard stops repeated start() calls from scheduling a second timer; the field goes
		// back to null when polling stops.
		if (timer==null) {
			timer = new Timer();
			schedulePolling();
		}
	}

    /**
     * 设定计时器，间隔6秒获取系统消息
     */
    private void schedulePolling() {
        // The first run happens at once (delay 0), and later runs follow at a fixed 6000 ms delay
        // after each one.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
					if (Switches.enabled) {
						Log.i("tt", "TimerTask: mainview" + AppConfig.mainActivity + ", settings:" + AppConfig.settings);
					}
					if (AppConfig.mainActivity != null && AppConfig.settings != null) {
						String appToken = AppConfig.getInstance().appToken;
						// Signature is "account|md5(account + passwordMd5 + appToken)". It is
						// computed again on every tick, so the current user and token values are
						// used.
						String signKey = Md5Utils.md5(AppConfig.userInfo.account + JsApiConfig.accountSession.password + appToken);
						String apiKey = AppConfig.userInfo.account + "|" + signKey;
						Log.i("xytask","curUser:"+AppConfig.userInfo.account+",jsapiUser:"+JsApiConfig.accountSession.password);
						// lastId is 0 when the table is empty or the query fails.
						int lastId = MessageDao.getInstance(context).getMaxMsgId();
						NetworkTasks.MessageFetchThread thread = new NetworkTasks.MessageFetchThread(
								handler, lastId, apiKey);
						thread.start();
					} else {
						// Cancelling both the Timer and this task, then clearing the field, lets a
						// later start() build a new Timer.
						timer.cancel();
						cancel();
						timer = null;
					}
					
                } catch(Exception e) {
                	e.printStackTrace();
                }
            }
        }, 0, 6000);
    }

    /**
     * 应用内通讯的Handler
     */
    public static Handler handler = new Handler() {
        /**
         * 解析收到的消息并广播
         *
         * @param msg 接收到的消息
         */
        @Override
        public void handleMessage(Message msg) {
            // 处理消息
            switch (msg.what) {
                // Only what == 0 is handled, and obj holds the raw response text.
                case 0:
                    List messages = parseMessages(msg.obj.toString());
                    // An empty list is still broadcast; only a null result suppresses the
                    // broadcast.
                    if (messages != null) {
                        Intent intent = new Intent("ZUI_MESSAGE_RECEIVED_ACTION");
                        // Object[] is Serializable, so this call resolves to putExtra(String,
                        // Serializable).
                        intent.putExtra("list", messages.toArray());
                        // Only receivers that hold AppState.BROADCAST_PERMISSION receive the list.
                        context.sendBroadcast(intent, AppState.BROADCAST_PERMISSION);
                    }
                    break;
            }
        }
    };

    /**
     * 将响应的消息解析到List<InboxMessage>对象中
     * @param result 要解析的内容
     * @return 解析到的InboxMessage列表，如果出错返回null
     */
    private static List<InboxMessage> parseMessages(String result) {
        try {
            // Blank or null text returns null, so the handler sends no broadcast.
            if (result == null || result.trim().equals("")) {
                return null;
            }
            JSONObject jo = null;
            try {
                // Text that is not JSON leaves jo null, and the method returns an empty list.
                jo = new JSONObject(result);
            } catch (Exception e) {
            }

            List<InboxMessage> messages = new ArrayList<InboxMessage>();
            if (jo != null) {
				// Status must equal 200 for messages to be read.
				if (jo.optInt("Status") == HttpURLConnection.HTTP_OK) {
					JSONArray list = null;
					String data = jo.optString("ResponseData");

					try {
						// ResponseData may be an array or a single object; a single object is
						// wrapped into a one-element array. A missing field gives "", which fails
						// both parses.
						list = new JSONArray(data);
					} catch (Exception e) {
                        try {
                            JSONObject obj = new JSONObject(data);
                            list = new JSONArray();
                            list.put(obj);
                        } catch (Exception e1) {
                            list = null;
                        }
                    }

					// list为null时抛出异常，最终返回null
					for(int i=0; i<list.length(); i++) {
						try {
							// Each element is parsed on its own, so a bad element is logged and
							// skipped while the rest are kept.
							JSONObject obj = (JSONObject)list.get(i);
							InboxMessage msg = new InboxMessage();
							msg.messageId = obj.optInt("id");
							msg.createId = obj.optInt("createid");
							msg.receiveId = obj.optInt("receiveid");
							// The isNull checks turn a JSON null into a Java null rather than the
							// text "null".
							msg.title = obj.isNull("title") ? null : obj.getString("title");
							msg.url = obj.isNull("msgurl") ? null : obj.getString("msgurl");
							msg.msgType = obj.optInt("msgtype");
							msg.msgGroup = obj.optInt("msggroup");
							// createtime is in seconds; a missing value gives 0, which is the
							// epoch.
							msg.createTime = new Date(obj.optLong("createtime") * 1000);
							msg.msgLevel = obj.optInt("msglevel");
							msg.content = obj.optString("content");
							msg.source = obj.isNull("source") ? null : obj.getString("source");
							if (Switches.enabled) {
								Log.i("service", "解析消息内容：" + msg.messageId + " " + msg.content + "==" +msg.createTime);
							}
							messages.add(msg);
						} catch(Exception ex) {
							Log.i("service","消息解析异常："+ex.toString());
						}
					}

				} else {
					// A non-200 status returns an empty list.
					if (Switches.enabled) {
						Log.i("service", "返回异常：" + jo.optString("Message"));
					}
				}
			}

            return messages;
        } catch (Exception e) {
			e.printStackTrace();
		}
        return null;
    }
}
