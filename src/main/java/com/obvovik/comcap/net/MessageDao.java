/*
 * Stores inbox messages in a per-account SQLite table. Every method opens the database file that
 * StoragePaths names for the current AppConfig.userInfo.account and closes it when done, so a
 * change of account switches the file used. insertIfAbsent calls hasMessage first and skips
 * message ids already stored. getMaxMsgId returns the highest stored id, which MessagePoller sends
 * when fetching. The other methods read by type or unread flag, and markRead sets the flag. Each
 * method catches exceptions, logs them with Logger.logCrash, and returns a default: false, 0, an
 * empty list or a blank message.
 */
package com.obvovik.comcap.net;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.obvovik.comcap.config.AppConfig;
import com.obvovik.comcap.model.InboxMessage;
import com.obvovik.util.Logger;
import com.obvovik.util.StoragePaths;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 针对系统消息的数据访问对象，基于SQLite的SQL实现。
 */
public class MessageDao {
	
	/**
	 * Shared by all instances; every constructor call replaces it.
	 */
	private static Context context;

    /**
     * MessageDao的单例
     */
    private static MessageDao instance = null;

    /**
     * 未读消息的总数
     */
    public static int unreadTotal = 0;
	
    /**
     * The first context passed creates the singleton; later calls return it unchanged.
     */
    public static MessageDao getInstance(Context context) {
        if (instance==null){
            instance = new MessageDao(context);
        }
        return instance;
    }

    /**
     * 构造MessageDao，标注下当前应用的context
     * @param c 当前应用的context，由外面传进来
     */
	public MessageDao(Context c) {
		context = c;
	}

    /**
     * 插入系统消息，前提是数据库中没有相应的记录
     * @param item 要插入的系统消息
     * @return 消息已存在时为false，否则为true
     */
	public boolean insertIfAbsent(InboxMessage item) {
		// The duplicate check is a separate query that opens and closes the database on its own.
		if (hasMessage(item)) { // 消息已经接收过了，忽略
			return false;
		}
		
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				StoragePaths.getInstance(context).getDatabaseFile(AppConfig.userInfo.account), 
				null);
			// source、title、content、msgurl通过参数绑定传入
			String sql = "INSERT INTO [xyt_sysmessage] ([id],[msgid],[createid],[receiveid],[source],[title],[content],[msgurl],[time],[msgtype],[isread]) VALUES (NULL,"
					+ item.messageId + ","
					+ item.createId + ","
					+ item.receiveId + ","
					+ "?,"
					+ "?,"
					+ "?,"
					+ "?,"
					// 数据库里存的是系统秒数，不是毫秒数
					+ (item.createTime.getTime()/1000) + ","
					+ item.msgType + ","
					+ "0)";
			// A null or empty source, title or url is stored as ""; content is bound unchanged.
			db.execSQL(sql, new Object[] {
					TextUtils.isEmpty(item.source) ? "" : item.source,
					TextUtils.isEmpty(item.title) ? "" : item.title,
					item.content,
					TextUtils.isEmpty(item.url) ? "" : item.url });
			db.close();
		} catch(Exception e) {
			Logger.logCrash("xytask", e);
			// A failure returns false, the same value as a duplicate.
			return false;
		}
		
		return true;
	}

    /**
     * 根据item中的消息id判断数据库中是否有该条消息
     * @param item 判断的InboxMessage
     * @return 如果数据库中有此消息则为true，否则为false
     */
	public Boolean hasMessage(InboxMessage item) {
		Boolean result = false;
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				StoragePaths.getInstance(context).getDatabaseFile(AppConfig.userInfo.account), 
				null);
			String sql = "SELECT [id] FROM [xyt_sysmessage] WHERE [msgid]=" + item.messageId;
			Cursor cur = db.rawQuery(sql, null);
			// Only the first matching row is checked, and its row id must be positive to count as
			// present.
			if(cur.moveToNext()) {
				int n = cur.getInt(0);
				if(n>0) {
					result = true;
				}
			}
			cur.close();
			db.close();
		} catch(Exception e) {
			Logger.logCrash("xytask", e);
		}
		return result;
	}

    /**
     * 在SQLite数据库中查询最大的消息id并返回
     * @return SQLite数据库中最大的消息id
     */
	public int getMaxMsgId() {
		int result = 0;
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				StoragePaths.getInstance(context).getDatabaseFile(AppConfig.userInfo.account), 
				null);
			// An empty table yields 0, so a new account fetches messages after id 0.
			String sql = "SELECT [msgid] FROM [xyt_sysmessage] ORDER BY [msgid] DESC LIMIT 1";
			Cursor cur = db.rawQuery(sql, null);
			if(cur.moveToNext()) {
				result = cur.getInt(0);
			}
			cur.close();
			db.close();
		} catch(Exception e) {
			Logger.logCrash("xytask", e);
		}
		return result;
	}

    /**
     * 通过消息类型查询对应类型消息的信息
     * @param type 要查询的消息类型
     * @return 相应类型的最近50条消息列表
     */
	public List<InboxMessage> queryByType(int type) {
		List<InboxMessage> result = new ArrayList<InboxMessage>();
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				StoragePaths.getInstance(context).getDatabaseFile(AppConfig.userInfo.account), 
				null);
			// Rows are the newest first by msgid, capped at 50.
			String sql = "SELECT [msgid],[createid],[receiveid],[content],[time],[msgurl],[isread],[source],[title] FROM [xyt_sysmessage] WHERE [msgtype]= "+type+" ORDER BY [msgid] DESC LIMIT 50";
			Cursor cur = db.rawQuery(sql, null);
			while(cur.moveToNext()) {
				InboxMessage message = new InboxMessage();
				message.messageId = cur.getInt(0);
				message.createId = cur.getInt(1);
				message.receiveId = cur.getInt(2);
				message.content = cur.getString(3);
				// Stored seconds are turned back into milliseconds, so 1500000000 becomes
				// 1500000000000.
				message.createTime = new Date(cur.getLong(4) * 1000);
				message.url = cur.getString(5);
				message.read = (cur.getInt(6) > 0);
				message.source = cur.getString(7);
				message.title = cur.getString(8);
				Log.i("xytask","getMessageList:"+cur.getInt(4)+",url="+message.url);
				result.add(message);
			}
			cur.close();
			db.close();
		} catch(Exception e) {
			Logger.logCrash("xytask", e);
		}
		return result;
	}

    /**
     * 查询各个消息未读的数量总和
     * @return 未读的消息总数量
     */
	public int getUnreadCount() {
		int result = 0;
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				StoragePaths.getInstance(context).getDatabaseFile(AppConfig.userInfo.account), 
				null);
			// This counts unread rows across every message type.
			String sql = "SELECT COUNT(0) FROM [xyt_sysmessage] WHERE [isread]=0";
			Cursor cur = db.rawQuery(sql, null);
			if(cur.moveToNext()) {
				result = cur.getInt(0);
			}
			cur.close();
			db.close();
		} catch(Exception e) {
			Logger.logCrash("xytask", e);
		}
		return result;
	}

    /**
     * 根据消息的类型查找特定类型中的未读消息数量
     * @param type 要查找的消息类型
     * @return 特定类型中未读消息的数量
     */
	public int getUnreadCountByType(int type) {
		int result = 0;
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				StoragePaths.getInstance(context).getDatabaseFile(AppConfig.userInfo.account), 
				null);
			String sql = "SELECT COUNT(0) FROM [xyt_sysmessage] WHERE [isread]=0 AND [msgtype]=" + type;
			Cursor cur = db.rawQuery(sql, null);
			if(cur.moveToNext()) {
				result = cur.getInt(0);
			}
			cur.close();
			db.close();
		} catch(Exception e) {
			Logger.logCrash("xytask", e);
		}
		return result;
	}

    /**
     * 根据消息的类型查找数据库中特定最新的消息
     * @param type 要查找的特定类型
     * @return 最新的特定类型的消息，只包含时间和标题
     */
	public InboxMessage getLatestByType(int type) {
		InboxMessage msg = new InboxMessage();
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				StoragePaths.getInstance(context).getDatabaseFile(AppConfig.userInfo.account), 
				null);
			// With no matching row the loop does not run, and the returned message keeps its
			// default fields; LIMIT 1 means it runs at most once.
			String sql = "SELECT [time],[title] FROM [xyt_sysmessage] WHERE [msgtype]= "+type+" ORDER BY [msgid] DESC LIMIT 1";
			Cursor cur = db.rawQuery(sql, null);
			while(cur.moveToNext()) {
				msg.createTime = new Date(cur.getLong(0) * 1000);
				msg.title = cur.getString(1);
			}
			cur.close();
			db.close();
		} catch(Exception e) {
			Logger.logCrash("xytask", e);
		}
		return msg;
	}

    /**
     * 标记消息id小于等于maxMsgId且类型为msgType的消息为已读
     * @param maxMsgId 影响的消息的最大id
     * @param msgType 影响的消息的类型
     * @return 总是返回false
     */
	public boolean markRead(int maxMsgId, int msgType) {
		try {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				StoragePaths.getInstance(context).getDatabaseFile(AppConfig.userInfo.account), 
				null);
			// For example, markRead(120, 3) sets isread to 1 on every type-3 row with msgid up to
			// 120; rows of other types are left alone.
			String sql = "UPDATE [xyt_sysmessage] SET [isread]=1 WHERE [msgid]<=" + maxMsgId + " AND [msgtype]= " + msgType;
			db.execSQL(sql);
			db.close();
		} catch(Exception e) {
			Logger.logCrash("xytask", e);
		}
		return false;
	}
}
