/*
 * Shows a login screen over a randomly chosen background scaled to the display, with the user name
 * and password fields prefilled from the cache. Text watchers on both fields show or hide the
 * clear buttons and the password reveal toggle, and onClick handles those buttons, navigation and
 * login. Login checks the phone and password locally, then posts them as JSON on a background
 * thread with an MD5 token. On notify code "0001" it caches the session id and credentials, opens
 * MainFragmentActivity with the jump flag read in onStart, and finishes. getData repeats that
 * handling for results delivered with data id 1.
 */
package com.seltara.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seltara.R;
import com.seltara.dao.ServerResultDao;
import com.seltara.util.Constant;
import com.seltara.util.HttpRequestUtil;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.MyLog;
import com.seltara.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * 登陆页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Whether the password is shown as plain text; the reveal toggle flips it, and both ways of
     * emptying the field set it back to false.
     */
    boolean isVisible = false;
    EditText phoneEt, pwdEt;
    TextView forgetPwdTv;
    Button loginBt, registerBt;
    ImageView pwdSeeImg, pwdDeleteImg, phoneDeleteImg;
    /**
     * Read from the launching intent in onStart (0 when absent) and passed on unchanged to
     * MainFragmentActivity after login.
     */
    private int jump;
    ImageView bgImg;
    /**
     * Five candidate backgrounds; onCreate indexes this with nextInt(5), which yields 0 to 4, so
     * the index always falls inside the array.
     */
    int[] bgs = {R.drawable.b1, R.drawable.b2, R.drawable.b3, R.drawable.b4,
            R.drawable.b5};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        bgImg = (ImageView)findViewById(R.id.login_img);
        Random rand = new Random();
        // Picks one of the five backgrounds, so the image can differ on each launch.
        int munber = rand.nextInt(5);
        
        // The display's width and height are the target size for the background, so the decoded
        // drawable is stretched to fill the screen rather than shown at its own size.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
       
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), bgs[munber]);
        MyLog.e(this, "width:"+width);
        MyLog.e(this, "height:"+height);
        // FeedbackActivity.zoomImage is given the decoded bitmap and the display size; on a 1080
        // by 1920 screen both values are logged first and then passed as the target.
        Bitmap tempbmp = FeedbackActivity.zoomImage(bmp, width, height);
        bgImg.setImageBitmap(tempbmp);
        
        phoneEt = (EditText) findViewById(R.id.login_phoneEt);
        pwdEt = (EditText) findViewById(R.id.login_pwdEt);
        forgetPwdTv = (TextView) findViewById(R.id.login_forgetPwdTv);
        loginBt = (Button) findViewById(R.id.login_loginBt);
        registerBt = (Button) findViewById(R.id.login_registerBt);
        // The activity is the one click listener for every button and icon here, and onClick tells
        // them apart by view id.
        forgetPwdTv.setOnClickListener(this);
        loginBt.setOnClickListener(this);
        registerBt.setOnClickListener(this);
        phoneDeleteImg = (ImageView) findViewById(R.id.login_deletePhoneImg);
        pwdSeeImg = (ImageView) findViewById(R.id.login_seePwdImg);
        pwdDeleteImg = (ImageView) findViewById(R.id.login_deletePwdImg);

        // 密码设置隐藏显示
        pwdEt.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // 手机号设置监听状态
        phoneEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The phone clear icon is visible only while the field has text; putting the
                // cursor at the end after each change means a prefilled or edited number is
                // continued from its last digit.
                if (s.length() > 0) {
                    phoneDeleteImg.setVisibility(View.VISIBLE);
                    // 手动设置光标
                    phoneEt.setSelection(s.length());
                } else {
                    phoneDeleteImg.setVisibility(View.GONE);
                }
            }
        });
        phoneDeleteImg.setOnClickListener(this);

        // 监听密码输入状态
        pwdEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text shows both the reveal toggle and the clear icon; emptying the
                // field hides both and resets isVisible and the toggle icon.
                if (s.length() > 0) {
                    if (pwdSeeImg.getVisibility() == View.GONE) {
                        pwdSeeImg.setVisibility(View.VISIBLE);
                    }
                    if (pwdDeleteImg.getVisibility() == View.GONE) {
                        pwdDeleteImg.setVisibility(View.VISIBLE);
                    }
                    // 手动设置光标
                    pwdEt.setSelection(s.length());
                } else {
                    isVisible = false;
                    pwdSeeImg.setVisibility(View.GONE);
                    pwdSeeImg.setBackgroundResource(R.drawable.unvisible);
                    pwdDeleteImg.setVisibility(View.GONE);
                }

            }
        });

        pwdSeeImg.setOnClickListener(this);
        pwdDeleteImg.setOnClickListener(this);

        // The watchers are attached before this prefill, so their afterTextChanged runs and shows
        // the clear and reveal icons whenever cached values exist.
        phoneEt.setText(Util.getParamFromCache(this, "userName"));
        pwdEt.setText(Util.getParamFromCache(this, "pwd"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start rather than once in onCreate, so it is refreshed each time the
        // screen comes back to the front.
        jump = getIntent().getIntExtra("jump", 0);
        System.out.println("登录页接收到的跳转标识是::" + jump);
    }

    @Override
    protected void getData(String result, int dataId) {
        // Only data id 1 is handled; it follows the same notify-code branch as the login thread,
        // and also puts the session id into the intent for MainFragmentActivity.
        switch (dataId) {
        case 1:
            // 得到登录信息
            ServerResultDao dao = JsonUtil.getServerResult(result);
            System.out.println("登录得到的信息是::" + dao.toString());
            // Only code "0001" stores the session and moves on; any other code shows a toast with
            // the server's notify info.
            if (dao.getNotifyCode().equals("0001")) {
                String sessionId = JsonUtil.getStringValue(
                        dao.getResponseData(), "sessionId");
                Util.setParamToCache(this, "sessionId", sessionId);
                // 将登陆使用的用户名密码保存到xml中
                Util.setParamToCache(this, "userName", phoneEt.getText()
                        .toString());
                Util.setParamToCache(this, "pwd", pwdEt.getText().toString());
                Intent mainIntent = new Intent(LoginActivity.this,
                        MainFragmentActivity.class);
                mainIntent.putExtra("sessionId", sessionId);
                mainIntent.putExtra("jump", jump);
                System.out.println("点击登录要传递的跳转标识是::" + jump);
                startActivity(mainIntent);
                // Finishing takes the login screen off the back stack, so pressing back on the
                // main screen does not bring it back.
                finish();
            } else {
                Util.MyToast(this, "登录失败" + dao.getNotifyInfo());
            }

            break;

        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.login_deletePhoneImg:
            phoneEt.setText(null);
            phoneDeleteImg.setVisibility(View.GONE);
            break;
        case R.id.login_seePwdImg:
            // When the password is shown, this restores the masked text type and hidden icon;
            // otherwise it switches to the visible-password variation and the visible icon.
            if (isVisible) {
                pwdEt.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                pwdSeeImg.setBackgroundResource(R.drawable.unvisible);
                isVisible = false;
            } else {
                pwdEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                pwdSeeImg.setBackgroundResource(R.drawable.visible);
                isVisible = true;
            }
            break;
        case R.id.login_deletePwdImg:
            // Setting null text runs the password watcher's empty branch first; the lines after it
            // then hide the clear icon and the toggle and leave isVisible false.
            pwdEt.setText(null);
            pwdDeleteImg.setVisibility(View.GONE);
            pwdSeeImg.setBackgroundResource(R.drawable.visible);
            pwdSeeImg.setVisibility(View.GONE);
            isVisible = false;
            break;

        case R.id.login_forgetPwdTv:
            Intent forgetIntent = new Intent(this, ForgetPwdActivity.class);
            startActivity(forgetIntent);
            break;
        case R.id.login_loginBt:
            // 验证手机号
            String phone = phoneEt.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                Util.MyToast(this, "请输入您的手机号");
                break;
            }
            if (!Util.isPhone(phone)) {
                Util.MyToast(this, "您的手机号不正确");
                break;
            }
            // 验证密码
            String pwd = pwdEt.getText().toString();
            if (TextUtils.isEmpty(pwd)) {
                Util.MyToast(this, "请输入您的密码");
                break;
            }

            // 验证密码合法性
            if (!Util.isPassWord(pwd)) {
                Util.MyToast(this, "您的密码非法(应由6—16位数字字母或下划线组成)");
                break;
            }
            // 登录 login code
            final Map<String, String> map = new HashMap<String, String>();
            map.put("username", phoneEt.getText().toString());
            map.put("password", pwdEt.getText().toString());
            map.put("code", "");
            // The request runs off the main thread because Android does not allow network calls on
            // it.
            new Thread() {
                @Override
                public void run() {
                    String param = new Gson().toJson(map);
                    if (isNetworkConnected()) {
                        // The token is the MD5 of the JSON body with "android" appended, so a body
                        // {"username":"…"} is hashed as {"username":"…"}android and sent as the
                        // token query parameter.
                        String url = Constant.loginUrl
                                + "?token="
                                + MD5Utils.MD5Encode(param + "android",
                                        "UTF-8");
                        String result = HttpRequestUtil.sendPost(url, param,
                                LoginActivity.this);
                        System.out.println("登录得到的信息是::" + result);
                        // A null result or the literal "error" from sendPost is treated as a
                        // network error and shown as a toast.
                        if (result != null && !"error".equals(result)) {
                            ServerResultDao dao = JsonUtil
                                    .getServerResult(result);
                            // Same success path as getData, except no sessionId extra is added to
                            // the intent here.
                            if (dao.getNotifyCode().equals("0001")) {
                                String sessionId = JsonUtil.getStringValue(
                                        dao.getResponseData(), "sessionId");
                                Util.setParamToCache(LoginActivity.this,
                                        "sessionId", sessionId);
                                // 将登陆使用的用户名密码保存到xml中
                                Util.setParamToCache(LoginActivity.this,
                                        "userName", phoneEt.getText()
                                                .toString());
                                Util.setParamToCache(LoginActivity.this, "pwd",
                                        pwdEt.getText().toString());
                                Intent mainIntent = new Intent(
                                        LoginActivity.this,
                                        MainFragmentActivity.class);
                                mainIntent.putExtra("jump", jump);
                                startActivity(mainIntent);
                                finish();
                            } else {
                                Util.MyToast(LoginActivity.this,
                                        dao.getNotifyInfo());
                            }

                        } else {
                            Util.MyToast(LoginActivity.this, "网络错误，请重试");
                        }
                    } else {
                        // Reached when isNetworkConnected reports no connection, so no request is
                        // sent.
                        Util.MyToast(LoginActivity.this, "网络不可用");
                    }
                }
            }.start();
            break;
        case R.id.login_registerBt:
            // Last case, so it needs no break.
            Intent registerIntent = new Intent(this, RegisterActivity.class);
            startActivity(registerIntent);
        }
    }

    /**
     * 监听返回--是否退出程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key calls exitApp and still passes the event to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitApp();
        }
        return super.onKeyDown(keyCode, event);
    }

}
