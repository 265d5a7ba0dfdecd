/*
 * Holds the user's notification switches and login flags, saved per account to a settings file
 * through Java serialization. getInstance builds one shared object on its first call by calling
 * load(). load() deserializes the file whose path StoragePaths gives for the current AppConfig
 * account. It falls back to a fresh default object when the file is missing, ends early, or holds
 * another type, and it deletes the file on any other read error. save() writes the object back.
 * The transient context is excluded from what is written.
 */
package com.obvovik.comcap.model;

import android.content.Context;
import android.util.Log;

import com.obvovik.comcap.config.AppConfig;
import com.obvovik.comcap.config.Switches;
import com.obvovik.util.StoragePaths;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 应用设置的Model类
 */
public class AppSettings implements Serializable {
    /**
     * 当前应用设置的实例
     */
    private static AppSettings instance = null;

    /**
     * 是否接受推送消息，默认是接受
     */
	public Boolean pushEnabled = true;

    /**
     * 是否接受通知声音，默认是接受
     */
	public Boolean soundEnabled = true;

    /**
     * 是否接受通知震动，默认是接受
     */
	public Boolean vibrateEnabled = true;

    /**
     * 是否接受系统消息，默认是接受
     */
	public Boolean messageEnabled = true;

    /**
     * 是否已登录，登录时置为true，退出登录时置为false
     */
	public boolean isLogin = false;

    /**
     * 是否首次使用，首次获取消息时告知服务器后置为false
     */
	public boolean isFirst = true;
	
	// 以下需要序列化、反序列化时排除
	private transient Context context = null;

    /**
     * The first call fixes the shared instance, so a context passed on any later call is not used
     * here.
     */
    public static AppSettings getInstance(Context c) {
        if (instance == null){
            // The temporary AppSettings only provides the context for load(); the object load()
            // returns, whether read from disk or a default, becomes the instance.
            instance = new AppSettings(c).load();
        }
        return instance;
    }

    /**
     * 初始化应用设置，根据context
     * @param c 当前的context，由调用方提供，用于获取StoragePaths对象
     */
	public AppSettings(Context c) {
		super();
		this.context = c;
	}

    /**
     * 保存设置，将当前对象序列化到设置文件中，写入出错时只记录日志
     */
    public void save() throws Exception {
        // This is the same path lookup as in load(), except that the last argument to
        // getDocumentFile is true here.
        String path = StoragePaths.getInstance(this.context).getDocumentFile(
                StoragePaths.getInstance(this.context).settingsFileName,
                AppConfig.getInstance().userInfo.account, true); // 获取设置文件路径
        File file = new File(path);
        // 通过文件流创建一个对象输出流
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            //将对象写入文件中
            out.writeObject(this);
            // A null is written after the object as a trailing entry; load() reads only the first
            // object.
            out.writeObject(null);
        } catch(IOException e) {
        	// Only an IOException is swallowed here; other exceptions leave the method through its
        	// throws clause.
        	if (Switches.enabled) {
				Log.e("xyt", "设置文件保存出错！" + e.toString());
			}
        }
	}

    /**
     * 读取设置，根据context找到序列化的文件反序列化到内存中
     * @return 读取到的用户设置
     */
    public AppSettings load() {
    	// This default is returned unchanged when the file is absent, or when its first object is
    	// not an AppSettings.
    	AppSettings settings = new AppSettings(this.context);
        try {
            String path = StoragePaths.getInstance(this.context).getDocumentFile(
                    StoragePaths.getInstance(this.context).settingsFileName,
                    AppConfig.getInstance().userInfo.account, false);
            Log.i("路径1",""+path);
            File file = new File(path);
            if (file.exists()) {
                Log.i("路径","是否存在");
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    Object o = in.readObject();
                    if(o instanceof AppSettings) {
                    	settings = (AppSettings)o;
                    }
                }
            }
        } catch(FileNotFoundException e) {
			if (Switches.enabled) {
				Log.e(AppConfig.getInstance().appId, "设置文件没有找到！");
			}
        } catch(EOFException e1) {
			if (Switches.enabled) {
				Log.e(AppConfig.getInstance().appId, "读取设置文件数据已经到达末尾！");
			}
    	} catch(Exception e2) {
    		e2.printStackTrace();
    		if (Switches.enabled) {
				Log.e(AppConfig.getInstance().appId, "读取设置文件发生错误：" + e2.toString());
			}
    		// Any other failure, such as a class mismatch while deserializing, deletes the
    		// settings file so that the next load starts from defaults.
    		try {
                String path = StoragePaths.getInstance(this.context).getDocumentFile(
                        StoragePaths.getInstance(this.context).settingsFileName,
                        AppConfig.getInstance().userInfo.account, false);
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
        }
        finally {
        	if(settings == null) {
        		settings = new AppSettings(this.context);
        	}
        	// A deserialized Boolean field can be null; only messageEnabled gets its default
        	// restored here.
        	if (settings.messageEnabled == null) {
				settings.messageEnabled = true;
			}
        }

        return settings;
    }
}
