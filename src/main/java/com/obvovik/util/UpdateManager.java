/*
 * Drives an app update. showUpdateDialog asks the user, download streams the APK into the download
 * directory on a background thread, and progressHandler on the main looper updates the bar and
 * then installs the file or reports failure. The worker thread talks to the UI only through
 * messages: 1 carries the percent in arg1, 2 means done and 3 means failed. The caller's handler
 * receives 4 and 5 as described above.
 */
package com.obvovik.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obvovik.res.ResourceIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 应用更新：询问用户（强制更新时不能拒绝），下载安装包并显示进度，下载完交给系统安装。
 * 用户拒绝时向handler发4，下载失败时发5。
 */
public class UpdateManager {
    private Context context;
    private String url;
    private Handler handler;
    /**
     * progressBar and downloadDialog are created in download before the thread starts, so messages
     * 1 to 3 find them set.
     */
    private ProgressBar progressBar = null;
    private Dialog downloadDialog = null;
    private File apkFile = null;

    /**
     * Bound to the main looper, so messages posted from the worker thread run their UI code on the
     * main thread.
     */
    private Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressBar.setProgress(msg.arg1);
                    break;
                case 2:
                    downloadDialog.dismiss();
                    install();
                    break;
                case 3:
                    downloadDialog.dismiss();
                    Toast.makeText(context, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    handler.sendEmptyMessage(5);
                    break;
            }
        }
    };

    public UpdateManager(Context context, String url, Handler handler) {
        this.context = context;
        this.url = url;
        this.handler = handler;
    }

    public void promptUpdate(String version) {
        showUpdateDialog(version, false);
    }

    public void forceUpdate(String version) {
        showUpdateDialog(version, true);
    }

    private void showUpdateDialog(String version, boolean force) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("发现新版本" + version);
        builder.setMessage(force ? "此版本已停用，请更新后继续使用" : "是否下载并安装新版本？");
        // The dialog cannot be cancelled, so back does not close it. In forced mode, "立即更新" is the
        // only way out.
        builder.setCancelable(false);
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                download();
            }
        });
        // Forced updates get no negative button, so the caller never receives 4 in that mode.
        if (!force) {
            builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.sendEmptyMessage(4);
                }
            });
        }
        builder.show();
    }

    private void download() {
        View view = LayoutInflater.from(context).inflate(ResourceIds.DialogIds.dialog_autoupdate, null);
        progressBar = (ProgressBar) view.findViewById(ResourceIds.ProgressIds.update_progress);
        // The progress dialog also cannot be cancelled; it stays until message 2 or 3 dismisses
        // it.
        downloadDialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).show();
        new Thread() {
            @Override
            public void run() {
                try {
                    // The file name is fixed, so each download overwrites the previous APK.
                    apkFile = new File(StoragePaths.getInstance(context).getDownloadDir(), "comcap.apk");
                    apkFile.getParentFile().mkdirs();
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    // getContentLength gives -1 when the server sends no length. In that case no
                    // progress is posted and the bar stays at its start.
                    long length = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(apkFile);
                    byte[] buffer = new byte[8192];
                    long total = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        total += read;
                        if (length > 0) {
                            // The math is done in long so that total*100 cannot overflow. For
                            // example, 2,500,000 of 10,000,000 bytes gives 25.
                            progressHandler.obtainMessage(1, (int) (total * 100 / length), 0).sendToTarget();
                        }
                    }
                    out.close();
                    in.close();
                    progressHandler.sendEmptyMessage(2);
                } catch (Exception e) {
                    // Any failure, whether network or file, ends in message 3.
                    Log.e("xytask", "download apk failed:" + e.toString());
                    progressHandler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    private void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file URI for the downloaded APK, typed as a package archive so the system installer
        // opens it.
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
