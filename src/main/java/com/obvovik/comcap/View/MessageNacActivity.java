/*
 * Navigation screen with one row per message type, showing that type's unread count and newest
 * message, which opens MessageActivity for the tapped type. refreshList rebuilds the rows and a
 * fresh adapter on every onResume and whenever a "ZUI_MESSAGE_RECEIVED_ACTION" broadcast arrives.
 * The receiver is registered in onCreate with AppState.BROADCAST_PERMISSION and unregistered in
 * onDestroy, so broadcasts also refresh the list while the screen is paused.
 */
package com.obvovik.comcap.View;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovik.comcap.R;
import com.obvovik.comcap.base.BaseActivity;
import com.obvovik.comcap.model.InboxMessage;
import com.obvovik.comcap.model.MessageItem;
import com.obvovik.comcap.net.MessageDao;
import com.obvovik.zuijsapi.AppState;

import java.util.ArrayList;
import java.util.List;

public class MessageNacActivity extends BaseActivity{

	private TextView titleText = null;
	private LinearLayout backButton = null;
	private LinearLayout rightButton = null;
	private ImageView rightIcon = null;
	private ListView navList;
	private MessageNavAdapter adapter;
	private List<MessageItem> items;
	private Context context;
	/**
	 * Row order, type 4 first and type 0 last; each value becomes a row's level and is later sent
	 * as the "type" extra.
	 */
	private int[] navTypes = {4,3,2,1,0};
	
	/**
	 * Registered in onCreate and released in onDestroy.
	 */
	private MessageReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_message_navigation);
		context = this;
		initViews();
		registerMessageReceiver();
	}
	
	private void initViews(){
		backButton = (LinearLayout)findViewById(R.id.btnBack);
		rightButton = (LinearLayout) findViewById(R.id.btnRight);
		titleText = (TextView) findViewById(R.id.txtTitle);
		rightIcon = (ImageView) findViewById(R.id.rightIcon);
		navList = (ListView) findViewById(R.id.msg_nav_list);
		
		titleText.setText("消息");
		rightIcon.setImageResource(R.drawable.back_right);
		backButton.setVisibility(View.GONE);
		rightButton.setVisibility(View.VISIBLE);
		
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)titleText.getLayoutParams();
		marginParams.setMargins((int) (20*AppState.density*AppState.heightScale), 0, 0, 0);
		titleText.setLayoutParams(marginParams);
		rightButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				MessageNacActivity.this.finish();
				MessageNacActivity.this.overridePendingTransition(0, R.anim.activity_right_exit);
			}
		});

		navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Intent intent = new Intent(MessageNacActivity.this,MessageActivity.class);
				// level holds the type code, so tapping row 0 opens MessageActivity with type 4.
				intent.putExtra("type", items.get(position).level);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_left_enter, R.anim.activity_left_exit);
			}
		});
	}
	private void registerMessageReceiver(){
		receiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("ZUI_MESSAGE_RECEIVED_ACTION");
		// Only senders holding the permission reach this receiver; the null handler delivers
		// onReceive on the main thread.
		registerReceiver(receiver, filter, AppState.BROADCAST_PERMISSION, null);
	}
	@Override
	protected void onResume(){
		super.onResume();
		// Reloading here means counts and latest messages are re-read from the DAO each time the
		// screen returns to the front, for example after MessageActivity closes.
		refreshList();
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Guards against a null receiver if onCreate never reached registration.
		if(receiver != null){
			unregisterReceiver(receiver);
		}
	}
	private void refreshList(){
		// A new list and adapter replace the old ones each time; the click handler reads items, so
		// it always sees the current rows.
		items = new ArrayList<MessageItem>();
		loadNavItems();
		adapter = new MessageNavAdapter(this,items);
		navList.setAdapter(adapter);
	}
	private void loadNavItems(){
		for(int level : navTypes){
			MessageItem item = new MessageItem();
			item.level = level;
			// The type field carries this row's unread count, while level carries the type code.
			item.type = MessageDao.getInstance(context).getUnreadCountByType(level);
			// Title and time come from the newest message of this type.
			InboxMessage msg = MessageDao.getInstance(context).getLatestByType(level);
			item.title = msg.title;
			item.time = msg.createTime;
			
			items.add(item);
		}
	}
	
	public class MessageReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			try {
				if("ZUI_MESSAGE_RECEIVED_ACTION".equals(action)){
					// Runs on the main thread; any exception while reloading is only printed.
					refreshList();		
				}

			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
