/*
 * Builds, and creates where needed, the app's storage paths: external folders under the storage
 * root plus packageName, and internal folders under data/data/<package>/files. A single shared
 * instance comes from getInstance, and only an instance built with a Context can resolve internal
 * paths, because resolveInternalPath throws without one. createUserDirectories builds a user's
 * whole tree up front. The get* methods compose paths through resolveInternalPath or
 * resolveExternalPath and, in most cases, create only the last folder level when it is missing.
 */
package com.obvovik.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class StoragePaths{

    /**
     * Set on the first getInstance call and never replaced afterwards.
     */
    private static StoragePaths instance = null;

	/**
	 * This is the default external app folder name. It is replaced by the real package name when a
	 * Context is given, or by setPackageName.
	 */
	private String packageName = "cnzuiapp";
	private String downloadDirName = "download";
	private String cacheDirName = "cache";
	private String documentsDirName = "documents";
	private String htmlDirName = "html";
	private String loginFileName = "login.dat";
	private String userFileName = "user.dat";
	private String userIconFileName = "usericon.png";
	private String idCardPhotoFileName = "idcardphoto.jpg";
	private String cloudPhotoFileName = "cloudphoto.jpg";
	private Context context = null;

	//settings
    public String settingsFileName = "settings.dat";
    //moudle version file
    public String versionFileName = "ver.txt";
    public String webAppZipName = "webapp.zip";
    public String activitiesFileName = "activitys.dat";
    
	/**
	 * This makes an instance without a context, whose internal-path methods throw.
	 */
	public StoragePaths(){
	}

	private StoragePaths(Context context) {
		this.context = context;
		if (this.context != null) {
            packageName = context.getPackageName();
            Log.i("文件路径", ""+packageName);
        }
	}
	
	/**
	 * The context matters only on the first call. A null context then leaves the shared instance
	 * without one, and contexts passed later are ignored.
	 */
	public static StoragePaths getInstance(Context context) {
        if(null == instance) {
        		if (context == null) {
        			instance = new StoragePaths();
        		}else {
        			instance = new StoragePaths(context);
        		}
        }
        return instance;
    }

    /**
     * Changes only the external folder name; internal paths read context.getPackageName()
     * directly.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Creates each directory level with mkdir, which makes one level only, so parents have to be
     * made before children; the user's cache folder is made with its parent by mkdirs. Any
     * failure is logged to file and swallowed.
     */
    public void createUserDirectories(String username) {
		try {
			// 获取系统外部存储根目录,创建应用程序根目录
			String sdRoot = null;
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				sdRoot = Environment.getExternalStorageDirectory().toString();
			}
			String extRoot = sdRoot + File.separator + packageName
					+ File.separator;
			File extRootFile = new File(extRoot);
			if (!extRootFile.exists()) {
				extRootFile.mkdir();
			}

			// 下载目录
			String downloadDir = extRoot + File.separator + downloadDirName
					+ File.separator;
			File downloadDirFile = new File(downloadDir);
			if (!downloadDirFile.exists()) {
				downloadDirFile.mkdir();
			}

			// 生成外部存储文件cache用户目录
			String dirCacheStr = extRoot + cacheDirName + File.separator
					+ username + File.separator;
			File cachefile = new File(dirCacheStr);
			if (!cachefile.exists()) {
				cachefile.mkdirs();
			}

			// 文档主目录
			String docRoot = extRoot + documentsDirName + File.separator;
			File docRootFile = new File(docRoot);
			if (!docRootFile.exists()) {
				docRootFile.mkdir();
			}

			// 生成内部存储目录
			String innerDir = getInternalDir();
			String dirCache = innerDir + cacheDirName + File.separator;
			File innerCacheDir = new File(dirCache);
			if (!innerCacheDir.exists()) {
				innerCacheDir.mkdir();
			}

			// 生成缓存用户cache
			String dirUserCacheStr = innerDir + cacheDirName
					+ File.separator + username + File.separator;
			File cachefileuser = new File(dirUserCacheStr);
			if (!cachefileuser.exists()) {
				cachefileuser.mkdir();
			}
			// 生成文档主目录"documents"
			String docDirStr = innerDir + documentsDirName
					+ File.separator;
			File documentsDir = new File(docDirStr);
			if (!documentsDir.exists()) {
				documentsDir.mkdir();
			}
			// 生成内存文件夹目录
			String docDirStrUser = innerDir + documentsDirName
					+ File.separator + username + File.separator;
			File documentsDirUser = new File(docDirStrUser);
			if (!documentsDirUser.exists()) {
				documentsDirUser.mkdir();
			}

			// 生成html目录
			String htmldir = innerDir + htmlDirName + File.separator;
			File htmlfile = new File(htmldir);
			if (!htmlfile.exists()) {
				htmlfile.mkdir();
			}
		} catch (Exception e) {
			Logger.logToFile("cnzui", "生成初始目录时出错:" + e.toString());
		}
	}

	// 系统下载文件目录
	public String getDownloadDir() {
		String download = "";
		try {
			download = getExternalStorageRoot() + File.separator
					+ downloadDirName + File.separator;
		} catch (Exception e) {
			Logger.logToFile("cnzui", "获取系统下载目录时出错:" + e.toString());
		}
		return download;
	}
	
	/**
	 * Returns data/data/<package>/files/ with a trailing separator, creating the files folder if
	 * it is missing.
	 */
	public String getInternalDir() throws Exception {
		return resolveInternalPath("", null, null, true);
	}
	
	

	public String getInternalFile(String fileName) throws Exception{
		return resolveInternalPath(fileName, null, null, true);
    }

    /**
     * Builds root/packageName/documents/<user>/fileName. Only the user folder is made if missing,
     * so documents itself must already exist.
     */
    public String getDocumentPath(String fileName, String user) {
		return resolveExternalPath(fileName, documentsDirName, user, true);
    }

    public String getExternalFile(String fileName) {
        return resolveExternalPath(fileName, null, null, true);
    }
    
    /**
     * Splits the whole fstab text on single spaces and takes the token two places after each one
     * containing "dev_mount" as a mount path, keeping only paths that exist. For "dev_mount sdcard
     * /mnt/sdcard auto ..." that token is /mnt/sdcard. A read failure, or a dev_mount token too
     * near the end, is logged and the paths found so far are returned.
     */
    private ArrayList<String> listDevMountPoints() {
        ArrayList<String> pathList= new ArrayList<String>();

        try {
            String vold = FileUtils.readFileText("/etc/vold.fstab");

            String devmount = "dev_mount";

            String delims = " ";
            String[] tokens = vold.split(delims);
            
            for(int i = 0; i < tokens.length; i++) {
            	String token = tokens[i];
            	
            	if (token.contains(devmount)) {
					//下下个存路径
					String volPath = tokens[i + 2];
					
					File file = new File(volPath);
					if (file.exists()) {
						pathList.add(volPath);
					}
				}
            	
            }
            
        } catch (Exception e) {
            Log.e("zuiutils", "getDevMountList failed:" + e.toString());
        }
        return pathList;
    }

	/**
	 * Primary external storage is used when mounted. Otherwise each mount point that is a writable
	 * directory is probed by creating and deleting a test folder. The last mount point that passes
	 * is kept, a failed probe restores the previous pick, and null is returned when none qualify.
	 */
	public String getExternalStorageRoot() {
		String outRoot = null;
		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_MOUNTED)) {
			outRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			ArrayList<String> devMountList = listDevMountPoints();

			Iterator<String> iterator = devMountList.iterator();

			String devMountUrl = null;

			while (iterator.hasNext()) {
				String url = iterator.next();

				File file = new File(url);

				if (file.isDirectory() && file.canWrite()) {
					String previousMountUrl = devMountUrl;
					devMountUrl = file.getAbsolutePath();

					// The timestamp keeps the probe name from matching an existing folder, so
					// mkdirs returning true means this call created it.
					String timestamp = new SimpleDateFormat("ddMMyyyy_HHmmss")
							.format(new Date());
					String childDirName = "test_" + timestamp;
					File testFile = new File(devMountUrl, childDirName);
					boolean isMake = testFile.mkdirs();
					if (isMake) {
						testFile.delete();
						testFile = null;
					} else {
						devMountUrl = previousMountUrl;
					}
				}
			}
			if (devMountUrl != null) {
				File file = new File(devMountUrl);
				outRoot = file.getAbsolutePath();
			}
		}
		return outRoot;
	}
	
	/**
	 * Builds data/data/<package>/files/[moduleId/][username/]fileName, and a null or empty
	 * moduleId or username drops that level. Example: "a.png", "cache", "u1" gives
	 * data/data/<package>/files/cache/u1/a.png.
	 */
	private String resolveInternalPath(String fileName,
			String moduleId,
			String username,
			boolean createFolder) throws Exception{
		if (context == null) {
			throw (new Exception(",获取不到应用包名"));
		}
		String parentFolderPath = "data/data/" + context.getPackageName() + "/files";
		parentFolderPath += File.separator;
		
		if(!TextUtils.isEmpty(moduleId)) {
			parentFolderPath += moduleId;
			parentFolderPath += File.separator;
		}
		if(!TextUtils.isEmpty(username)) {
			parentFolderPath += username;
			parentFolderPath += File.separator;
		}
		
		File file = new File(parentFolderPath);
		if (!file.exists()) {
			// With createFolder false, the path is returned without creating the folder. Only
			// the deepest folder is made with mkdir, so it fails if moduleId's folder is missing.
			if(createFolder == false) {
				return parentFolderPath + fileName;
			}
			file.mkdir();
		}
		
		return parentFolderPath + fileName;
	}
	
	/**
	 * The external counterpart of resolveInternalPath, rooted at the storage root plus
	 * packageName; it needs no context. It also makes only the deepest missing folder.
	 */
	private String resolveExternalPath(String fileName,
			String moduleId,
			String username,
			boolean createFolder){
		String parentFolderPath = this.getExternalStorageRoot() + File.separator + this.packageName +File.separator;
		if(!TextUtils.isEmpty(moduleId)) {
			parentFolderPath += moduleId;
			parentFolderPath += File.separator;
		}
		if(!TextUtils.isEmpty(username)) {
			parentFolderPath += username;
			parentFolderPath += File.separator;
		}
		
		File file = new File(parentFolderPath);
		if (!file.exists()) {
			if(createFolder == false) {
				return parentFolderPath + fileName;
			}
			file.mkdir();
		}
		
		return parentFolderPath + fileName;
	}
	
	/**
	 * @param fileName file name inside the user's cache directory; an empty string yields the directory itself
	 * @param username
	 * @return full path
	 * @throws Exception if no context is set
	 */
	public String getCacheFile(String fileName, String username) throws Exception{
        return resolveInternalPath(fileName, cacheDirName, username, true);
    }
    
    /**
     * The only getter that passes createFolder through; with false, the user's documents folder is
     * not created.
     */
    public String getDocumentFile(String fileName, String username, boolean createFolder) throws Exception{
        return resolveInternalPath(fileName, documentsDirName, username, createFolder);
    }
    
	/**
	 * Composes the html path without checking or creating the folder, whereas getHtmlFile creates
	 * html when it is missing.
	 */
	public String getHtmlDir() throws Exception {
        return getInternalDir() + htmlDirName + File.separator;
    }
 
    public String getHtmlFile(String fileName) throws Exception{
        return resolveInternalPath(fileName ,"html",null, true);
    }

    /**
     * The version file sits directly in files/, with no module or user level.
     */
    public String getVersionFile() throws Exception{
        return getInternalFile(versionFileName);
    }

    /**
     * The database sits externally under documents/<user>/data.db, not in internal storage.
     */
    public String getDatabaseFile(String username){
        return getDocumentPath("data.db", username);
    }

    public String getCacheImagePath(String key) throws Exception{
        // An empty username makes the file sit directly under cache/, named after the key.
        return getCacheFile("cache_" + key + ".png", "");
    }
    
    public String getHtmlBaseUrl() {
    	String path = "";
    	String htmlDir = "";
    	try {
    		htmlDir = this.getHtmlDir();
    		path = "file://" + File.separator + htmlDir;
    	}catch (Exception ex) {
    		Log.i("cnzui", "获取路径出错:" + ex.toString());
    	}
    	
        return path;
    }
    
    /**
     * Only appends fileName, so after a failure the result is the bare file name.
     */
    public String getHtmlUrl(String fileName) {
        return getHtmlBaseUrl() + fileName;
    }
}
