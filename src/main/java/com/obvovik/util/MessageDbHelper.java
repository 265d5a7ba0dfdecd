/*
 * Opens or creates a per-user SQLite file at the path StoragePaths gives for the uid, and creates
 * the system message table in it. Each method closes the database before returning.
 */
package com.obvovik.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/**
 * 消息数据处理帮助类
 *
 */
public class MessageDbHelper extends BaseDbHelper {

    /**
     * 打开或创建数据库文件
     */
    public static void createDatabase(Context context, String uid) {
        //数据库文件路径
        String databaseDirPath = StoragePaths.getInstance(context).getDatabaseFile(uid);
        
        //打开或创建数据库
        SQLiteDatabase database = context.openOrCreateDatabase(databaseDirPath, Context.MODE_PRIVATE, null);
        // The database is closed at once, because this call only makes sure the file exists.
        database.close();
        
    }
    
	/**
	 * 初始化数据库,表结构不存在则自动创建
	 */
	public static void createMessageTable(Context context, String uid) {

		//创建消息数据库表结构
		if (!TextUtils.isEmpty(uid)) {
			
			// 数据库文件路径
			String databaseDirPath = StoragePaths.getInstance(context)
					.getDatabaseFile(uid);

			// 打开或创建数据库
			SQLiteDatabase database = context.openOrCreateDatabase(databaseDirPath,
					Context.MODE_PRIVATE, null);
			
			try {
				// IF NOT EXISTS lets this run on every start without touching stored rows. An
				// empty uid skips the whole step.
				String sql = "CREATE TABLE IF NOT EXISTS [xyt_sysmessage] ( [id] INTEGER PRIMARY KEY AUTOINCREMENT,  [msgid] INTEGER, [createid] INTEGER, [receiveid] INTEGER, [msgtype] INTEGER, [source] TEXT, [title] TEXT, [content] TEXT, [msgurl] TEXT, [time] INTEGER, [isread] INTEGER )";
				database.execSQL(sql);
			} catch (Exception ex) {
				// A failed create is logged to file and to the console, and the database is still
				// closed below.
				Logger.logToFile("xytask", "db create err:" + ex.toString());
				ex.printStackTrace();
			}
			database.close();
		}

	}

}
