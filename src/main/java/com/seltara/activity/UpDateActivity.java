/*
 * Update screen: reads the version, change notes and APK address from the JSON in the queryStr
 * extra and lists the notes one per line. On "update now" it downloads the APK on a worker thread,
 * which reports through the handler: what 1 is progress, 2 is done and 3 is failed. On 2 it opens
 * the package installer and closes; on 3 it hides the dialog and shows a toast.
 */
package com.seltara.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltara.R;
import com.seltara.util.JsonUtil;
import com.seltara.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：显示更新内容，下载并安装新版本
 */
public class UpDateActivity extends BaseActivity implements View.OnClickListener {
    String apkUrl;
    File apkFile;
    Dialog loadingDialog;
    ProgressBar progressBar;
    TextView progressTv;

    /**
     * The handler is created with the activity on the UI thread, so the download thread changes
     * views only by sending it messages.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1://下载进度
                // arg1 carries the percentage, from 0 to 100.
                progressBar.setProgress(msg.arg1);
                progressTv.setText("正在下载 " + msg.arg1 + "%");
                break;
            case 2://下载完成，安装
                loadingDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the downloaded file through a file Uri with the APK MIME type, then closes
                // this screen.
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            case 3://下载失败
                loadingDialog.dismiss();
                Util.MyToast(UpDateActivity.this, "下载失败，请重试");
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updatedialog);
        String queryStr = getIntent().getStringExtra("queryStr");
        apkUrl = JsonUtil.getStringValue(queryStr, "apkUrl");
        String version = JsonUtil.getStringValue(queryStr, "version");
        String content = JsonUtil.getStringValue(queryStr, "content");
        ((TextView) findViewById(R.id.update_versionTv)).setText("最新版本：" + (version == null ? "" : version));
        ((TextView) findViewById(R.id.update_updateInfoTV)).setText("更新内容：");
        // Missing or empty notes give an empty list; otherwise each line of the content becomes
        // one row.
        String[] lines = TextUtils.isEmpty(content) ? new String[0] : content.split("\n");
        ListView listview = (ListView) findViewById(R.id.update_listview);
        listview.setAdapter(new ArrayAdapter<String>(this, R.layout.uodate_item, R.id.update_itemTv, lines));
        findViewById(R.id.update_button).setOnClickListener(this);
        findViewById(R.id.view).setOnClickListener(this);

        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.update_loading);
        loadingDialog.setCancelable(false);
        progressBar = (ProgressBar) loadingDialog.findViewById(R.id.uploding);
        progressTv = (TextView) loadingDialog.findViewById(R.id.up_text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.view://关闭
            finish();
            break;
        case R.id.update_button://立即更新
            // The dialog is shown first and cannot be cancelled, so the screen waits until message
            // 2 or 3 dismisses it.
            loadingDialog.show();
            download();
            break;
        default:
            break;
        }
    }

    //在子线程中下载apk，下载到应用的外部文件目录
    private void download() {
        File dir = getExternalFilesDir(null);
        // Falls back to the internal cache directory when there is no external files directory.
        // The file name is fixed, so each download overwrites the previous one.
        apkFile = new File(dir != null ? dir : getCacheDir(), "seltara.apk");
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // getContentLength gives -1 when the server sends no length; then no progress
                    // messages are sent, and the bar stays put until the download ends.
                    int total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(apkFile);
                    byte[] buf = new byte[8192];
                    int len, done = 0;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        done += len;
                        if (total > 0)
                            handler.obtainMessage(1, (int) (done * 100L / total), 0).sendToTarget();
                    }
                    out.close();
                    in.close();
                    // Sent only after the output stream is closed, so the installer sees the whole
                    // file.
                    handler.sendEmptyMessage(2);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including a malformed apkUrl or a failed connection, ends in
                    // the failure message.
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    @Override
    protected void getData(String result, int dataId) {

    }
}
