/*
 * Hosts three tabs in the home_switch container, each a fragment kept under its own tag
 * ("homefirst", "homeserver", "homeme") so a fragment the FragmentManager already holds is reused
 * instead of recreated. onCreate shows the first tab; onClick swaps in the tab for the tapped
 * radio button and makes only that button unclickable. Every onStart fetches the logged-in user on
 * a background thread into the static user field and caches it as JSON. Back needs two presses
 * within 2000 ms, after which the process is killed.
 */
package com.seltara.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltara.R;
import com.seltara.dao.ServerResultDao;
import com.seltara.dao.UserDao;
import com.seltara.fragment.FirstHomeFragment;
import com.seltara.fragment.MeHomeFragment;
import com.seltara.fragment.ServerHomeFragment;
import com.seltara.util.Constant;
import com.seltara.util.HttpRequestUtil;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.MyLog;
import com.seltara.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页
 */
public class MainFragmentActivity extends BaseActivity implements
        View.OnClickListener {

    RadioGroup radio_group;
    FrameLayout home_switch;
    private FragmentManager manager;
    private RadioButton first_radiobutton, server_radiobutton, me_radiobutton;
    private List<RadioButton> radioButtonList;
    /**
     * Static so other screens can read it through the class; it stays null until getUserData
     * parses a "0001" response with non-empty response data.
     */
    public static UserDao user = null;
    /**
     * Defaults to 1 when the launching intent carries no jump extra.
     */
    int jump;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        jump = getIntent().getIntExtra("jump", 1);
        System.out.println("首页接收到的跳转标识是::" + jump);
        home_switch = (FrameLayout) findViewById(R.id.home_switch);
        radio_group = (RadioGroup) findViewById(R.id.radio_group);
        first_radiobutton = (RadioButton) findViewById(R.id.first_radiobutton);
        server_radiobutton = (RadioButton) findViewById(R.id.server_radiobutton);
        me_radiobutton = (RadioButton) findViewById(R.id.me_radiobutton);
        radioButtonList = new ArrayList<RadioButton>();
        radioButtonList.add(first_radiobutton);
        radioButtonList.add(server_radiobutton);
        radioButtonList.add(me_radiobutton);
        // One shared listener serves all three tabs; onClick tells them apart by view id.
        for (RadioButton radioButton : radioButtonList) {
            radioButton.setOnClickListener(this);
        }
        manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // A fragment already registered under "homefirst", as after the activity is recreated, is
        // reused instead of building a second one.
        if (manager != null
                && manager.findFragmentByTag("homefirst") != null) {
            transaction.replace(R.id.home_switch,
                    manager.findFragmentByTag("homefirst"));
        } else {
            transaction.replace(R.id.home_switch, new FirstHomeFragment(),
                    "homefirst");
        }
        // The shown tab's button is made unclickable so tapping it again does not rebuild the same
        // fragment; onClick moves this state whenever the tab changes.
        first_radiobutton.setClickable(false);
        server_radiobutton.setClickable(true);
        me_radiobutton.setClickable(true);
        transaction.commit();
    }

    @Override
    protected void getData(String result, int dataId) {
    }

    /**
     * Runs on every start, so the user data is fetched again each time the screen returns to the
     * front, not only on first creation.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // 获取登录用户信息
        getUserData();
    }

    // 请求用户信息
    public void getUserData() {
        new Thread() {
            @Override
            public void run() {
                // No body is sent, so the token is the MD5 of "android" alone, unlike login, which
                // hashes the body plus "android".
                String url = Constant.userInfoUrl + "?token="
                        + MD5Utils.MD5Encode("android", "UTF-8");
                String result = HttpRequestUtil.sendPost(url, null,
                        MainFragmentActivity.this);
                MyLog.e(MainFragmentActivity.this,
                        "用户result::" + result);
                // A result of "error" is skipped; code "0003" is ignored, and only "0001" with
                // non-empty response data updates user.
                if (!result.equals("error")) {
                    ServerResultDao dao = JsonUtil.getServerResult(result);
                    if (!dao.getNotifyCode().equals("0003")) {
                        if (dao.getNotifyCode().equals("0001")) {
                            if (TextUtils.isEmpty(dao.getResponseData())) {
                                Util.MyToast(MainFragmentActivity.this, "用户数据为空");
                            } else {
                                Gson gson = new Gson();
                                // The user object is read from the "user" key of the response
                                // data, then serialised back to JSON and stored under the "user"
                                // cache key.
                                user = gson.fromJson(JsonUtil.getStringValue(
                                        dao.getResponseData(), "user"),
                                        UserDao.class);
                                Util.setParamToCache(MainFragmentActivity.this,
                                        "user", new Gson().toJson(user));

                            }
                        }
                    }
                }
            };
        }.start();
    }

    @Override
    public void onClick(View v) {
        // A transaction is begun for every click and committed at the end; for an unknown id it is
        // committed with no operations.
        FragmentTransaction transaction = manager.beginTransaction();
        switch (v.getId()) {
        case R.id.first_radiobutton:
            if (manager != null
                    && manager.findFragmentByTag("homefirst") != null) {
                transaction.replace(R.id.home_switch,
                        manager.findFragmentByTag("homefirst"));
            } else {
                transaction.replace(R.id.home_switch, new FirstHomeFragment(),
                        "homefirst");
            }
            first_radiobutton.setClickable(false);
            server_radiobutton.setClickable(true);
            me_radiobutton.setClickable(true);
            break;
        // Same reuse-by-tag rule as the first tab, here for "homeserver"; only this button becomes
        // unclickable.
        case R.id.server_radiobutton:
            if (manager != null
                    && manager.findFragmentByTag("homeserver") != null) {
                transaction.replace(R.id.home_switch,
                        manager.findFragmentByTag("homeserver"));
            } else {
                transaction.replace(R.id.home_switch, new ServerHomeFragment(),
                        "homeserver");
            }
            first_radiobutton.setClickable(true);
            server_radiobutton.setClickable(false);
            me_radiobutton.setClickable(true);
            break;
        case R.id.me_radiobutton:
            // Same reuse-by-tag rule for "homeme"; only the me button is disabled until another
            // tab is chosen.
            if (manager != null
                    && manager.findFragmentByTag("homeme") != null) {
                transaction.replace(R.id.home_switch,
                        manager.findFragmentByTag("homeme"));
            } else {
                transaction.replace(R.id.home_switch, new MeHomeFragment(),
                        "homeme");
            }
            first_radiobutton.setClickable(true);
            server_radiobutton.setClickable(true);
            me_radiobutton.setClickable(false);
            break;
        default:
            break;
        }
        transaction.commit();
    }

    /**
     * Adds a new, untagged fragment for the given tag using add rather than replace, so fragments
     * already in home_switch stay beneath it; an unknown tag commits an empty transaction.
     */
    public void switchfragment(String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        boolean isAdded = false;
        Fragment f1;
        if ("homefirst".equals(tag)) {
            if (!isAdded) {
                f1 = new FirstHomeFragment();
                transaction.add(R.id.home_switch, f1);
            }
        } else if ("homeserver".equals(tag)) {
            if (!isAdded) {
                f1 = new ServerHomeFragment();
                transaction.add(R.id.home_switch, f1);
            }
        } else if ("homeme".equals(tag)) {
            if (!isAdded) {
                f1 = new MeHomeFragment();
                transaction.add(R.id.home_switch, f1);
            }
        }
        transaction.commit();
    }

    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always shows the toast.
     */
    private long mExitTime;

    /**
     * 当点击返回键时的操作
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the first key-down counts, not repeats from a held key, so holding back cannot
            // count as the second press.
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {

                // With a first press at time t, a second at t+1500 kills the process, while one at
                // t+2500 shows the toast again and resets the time.
                if ((System.currentTimeMillis() - mExitTime) > 2000) {// 如果两次按键时间间隔大于2000毫秒，则不退出
                    Toast.makeText(this, "再按一次,退出应用", Toast.LENGTH_SHORT).show();
                    mExitTime = System.currentTimeMillis();// 更新mExitTime
                } else {
                    int pid = android.os.Process.myPid();
                    android.os.Process.killProcess(pid);
                }
            }
            // Returning true consumes every back event, so the default back handling never
            // finishes the activity.
            return true;
        } else // 不是退出键
        {
            // 由父类来调用确定系统怎样处理按键事件
            return super.onKeyDown(keyCode, event);
        }
    }

    Toast toast;
}
