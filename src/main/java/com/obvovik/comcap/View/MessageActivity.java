/*
 * Shows the stored inbox messages of one type, chosen by the "type" intent extra, and opens a
 * tapped message's link in the in-app browser. onCreate runs initViews first, which reads
 * messageType; loadMessages then queries MessageDao for that type and copies each InboxMessage
 * into a MessageItem. initAdapter binds that list and marks the first message read, then
 * broadcasts a "messagereaded" string action. The same messages list feeds the adapter and the
 * item click handler, so a clicked position indexes it directly.
 */
package com.obvovik.comcap.View;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.comcap.R;
import com.obvovik.comcap.base.BaseActivity;
import com.obvovik.comcap.config.AppConfig;
import com.obvovik.comcap.model.InboxMessage;
import com.obvovik.comcap.model.MessageItem;
import com.obvovik.comcap.net.MessageDao;
import com.obvovik.zuijsapi.AppState;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表页面
 */
public class MessageActivity extends BaseActivity {
	
	private TextView titleText = null;
	private LinearLayout rightButton = null;
	private LinearLayout backButton = null;
	private ImageView rightIcon = null;
	private ListView messageList = null;
	private MessageListAdapter adapter = null;
	/**
	 * Type code read from the intent; it picks the title, the DAO query, the adapter mode and the
	 * markRead call.
	 */
	private int messageType;
	/**
	 * Built by loadMessages and null until then; initAdapter and the click handler both depend on
	 * it.
	 */
	private List<MessageItem> messages = null;
	private Context context = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_message);
		
		context = this;
		// Order matters: initViews sets messageType before loadMessages queries by it, and
		// loadMessages must fill messages before initAdapter hands the list to the adapter.
		initViews();
		initListeners();
		loadMessages();
		initAdapter();
	}

	protected void initViews() {
		// A missing extra defaults to 0, so the screen then shows and loads type 0.
		messageType = getIntent().getIntExtra("type", 0);
		
		backButton = (LinearLayout)findViewById(R.id.btnBack);
		rightButton = (LinearLayout)findViewById(R.id.btnRight);
		titleText = (TextView)findViewById(R.id.txtTitle);
		rightIcon = (ImageView)findViewById(R.id.rightIcon);
		rightIcon.setImageResource(R.drawable.back_right);
		// The back button is hidden; the right button, with the back_right icon, closes the screen
		// instead.
		backButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.VISIBLE);
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)titleText.getLayoutParams();
		// Left margin is 20 scaled by screen density and height scale, truncated to int; e.g.
		// density 2.0 and heightScale 1.5 give 60 px.
		marginParams.setMargins((int) (20*AppState.density*AppState.heightScale), 0, 0, 0);
		titleText.setLayoutParams(marginParams);
		
		messageList = (ListView)findViewById(R.id.messagelist);
		messageList.setEmptyView(findViewById(android.R.id.empty));
		
		// Types 0 to 4 each get a fixed title; any other value falls through to the generic one.
		if(messageType == 0){
			titleText.setText("蓝海协作小组");
		}else if(messageType == 1){
			titleText.setText("时间服务");
		}else if(messageType == 2){
			//项目
			titleText.setText("项目");
		}else if(messageType == 3){
			//任务
			titleText.setText("任务");
		}else if(messageType == 4){
			//日报
			titleText.setText("日报");
		}else{
			titleText.setText("消息");
		}
	}
	
	protected void initListeners() {
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageActivity.this.finish();
				// Must follow finish(): no enter animation for the screen below, the right-exit
				// animation for this one.
				MessageActivity.this.overridePendingTransition(0, R.anim.activity_right_exit);
			}
		});
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Relies on the adapter showing messages in list order, so position maps to the
				// same item.
				MessageItem message = messages.get(position);
				// Messages without a URL do nothing when tapped.
				if(!TextUtils.isEmpty(message.url)){
					Intent intent = new Intent(MessageActivity.this.context,MyWebBrowserActivity.class);
					try{
						// The stored URL is decoded once as UTF-8 before the app parameters are
						// appended.
						String url = URLDecoder.decode(message.url,"UTF-8");
						if(url.indexOf("?") == -1){
							url = url + "?isapp=true"+"&accountno="+AppConfig.userInfo.account;
						} else {
							url = url + "&isapp=true"+"&accountno="+AppConfig.userInfo.account;
						}
						intent.putExtra("url",url);
						intent.putExtra("backtitle", "");
						MessageActivity.this.context.startActivity(intent);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	protected void loadMessages() {
		List<InboxMessage> result = MessageDao.getInstance(this).queryByType(messageType);
		messages = new ArrayList<MessageItem>();
		for(InboxMessage inbox : result){
			MessageItem item = new MessageItem();
			item.messageId = inbox.messageId;
			item.title = inbox.title;
			item.content = inbox.content;
			item.time = inbox.createTime;
			item.level = inbox.msgLevel;
			item.read = inbox.read;
			item.source = inbox.source;
			item.url = inbox.url;
			// Replaces each CRLF pair with a <br /> tag; a lone \n is left as is.
			item.content = item.content.replaceAll("\r\n","<br />");
			messages.add(item);
		}
	}
	public void initAdapter(){
		adapter = new MessageListAdapter(this,messages,messageType);
		messageList.setAdapter(adapter);
		
		// Runs after the adapter is set.
		markFirstMessageRead();
	}
	public void markFirstMessageRead(){
		
		// An empty list marks nothing and sends no broadcast.
		if(messages.size() > 0){
			int firstId = messages.get(0).messageId ;
			// Passes only the first item's id together with the current type.
			MessageDao.getInstance(context).markRead(firstId, messageType);
			
			Intent intent = new Intent("ZUI_COMMON_STRING_ACTION");
			intent.putExtra("message", "messagereaded");			
			// Only receivers holding AppState.BROADCAST_PERMISSION get this broadcast.
			context.sendBroadcast(intent, AppState.BROADCAST_PERMISSION);
		}
	}
}
