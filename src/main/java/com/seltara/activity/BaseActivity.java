/*
 * Base class for every screen: it keeps a shared static list of live screens plus the most
 * recently created or resumed one, and posts JSON requests off the main thread. Each subclass gets
 * its server replies through getData, except a reply with notifyCode "0003", which closes every
 * screen and opens LoginActivity. The list gains a screen in onCreate and loses it in onDestroy,
 * always under its own lock, and finishAll works from a copy taken under that lock.
 */
package com.seltara.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;
import com.seltara.dao.ServerResultDao;
import com.seltara.util.HttpRequestUtil;
import com.seltara.util.JsonUtil;
import com.seltara.util.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 所有界面的基类：记录打开的界面和当前界面，向服务器发送请求
 */
public abstract class BaseActivity extends FragmentActivity {

    public boolean isUpdateDialogShow = false;

    private static final List<BaseActivity> mActivities = new LinkedList<BaseActivity>();
    private static BaseActivity currentActivity;

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (mActivities) {
            mActivities.add(this);
        }
        currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (mActivities) {
            mActivities.remove(this);
        }
        // Cleared only if it still points here, so a screen destroyed after another one resumed
        // leaves the newer one as current.
        if (currentActivity == this) {
            currentActivity = null;
        }
    }

    /**
     * 在子线程中把 map（JSON）发到 url，结果交给 getData（也在子线程中调用）
     */
    public void sendDataToServer(final Map map, final String url, final int dataId) {
        // When offline it only shows a toast, and getData is never called for this dataId.
        if (!isNetworkConnected()) {
            Util.MyToast(this, "网络不可用");
        } else {
            new Thread() {
                @Override
                public void run() {
                    String resq = null;
                    // A null map leaves the request body null rather than serialising it to the
                    // text "null".
                    if (null != map) {
                        resq = new Gson().toJson(map);
                    }
                    String result = HttpRequestUtil.sendPost(url, resq, BaseActivity.this);
                    System.out.println(BaseActivity.this.getClass().getSimpleName()
                            + " dataId:" + dataId + " result:" + result);
                    // sendPost's "error" text counts as a network failure: a toast is shown and
                    // getData is not called.
                    if (result.equals("error")) {
                        Util.MyToast(BaseActivity.this, "您的网络异常，请检查您的网络！");
                    } else {
                        ServerResultDao dao = JsonUtil.getServerResult(result);
                        // "0003" means the session was replaced on another device, so the user is
                        // logged out instead of the result being delivered.
                        if ("0003".equals(dao.getNotifyCode())) {
                            Util.MyToast(BaseActivity.this, "您的账号已在其他设备上登录");
                            // Finishing and starting screens is done on the main thread, because
                            // this code is running on the worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finishAll();
                                    startActivity(new Intent(BaseActivity.this, LoginActivity.class));
                                    // This screen is already in the list that finishAll closed;
                                    // finishing it again here is harmless.
                                    finish();
                                }
                            });
                        } else {
                            // This runs on the worker thread, so subclasses must move any view
                            // updates to the UI thread themselves.
                            getData(result, dataId);
                        }
                    }
                }
            }.start();
        }
    }

    protected abstract void getData(String result, int dataId);

    /** 关闭所有界面 */
    protected void finishAll() {
        ArrayList<BaseActivity> copy;
        synchronized (mActivities) {
            copy = new ArrayList<BaseActivity>(mActivities);
        }
        for (BaseActivity activity : copy) {
            activity.finish();
        }
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // A network that is still connecting already counts as connected.
        return ni != null && ni.isConnectedOrConnecting();
    }

    /** 退出应用 */
    public void exitApp() {
        finishAll();
        // finish only schedules each screen's destruction, so the process may be killed before
        // their onDestroy runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
