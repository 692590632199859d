/*
 * Registration screen: the phone, code and password are checked locally before anything is sent to
 * ConnectToServer. Requesting a code sends the phone number and starts a 60-second TimeCount on
 * the code button, which onDestroy cancels. Each input shows its clear icon only while it holds
 * text.
 */
package com.seltara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltara.R;
import com.seltara.util.ConnectToServer;
import com.seltara.util.TimeCount;
import com.seltara.util.Util;

/**
 * 注册页面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    EditText phoneEt, authCodeEt, pwdEt;
    Button authBt, registerBt;
    ImageView phoneDeleteImg, authCodeDeleteImg, pwdDeleteImg;
    /**
     * A new TimeCount is created on each accepted code request; onDestroy cancels the one held
     * here.
     */
    TimeCount timeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        TextView leftTv = (TextView) findViewById(R.id.title_leftTv);
        leftTv.setBackgroundResource(R.drawable.back);
        leftTv.setOnClickListener(this);
        ((TextView) findViewById(R.id.title_titleTv)).setText("注册");

        phoneEt = (EditText) findViewById(R.id.register_phoneEt);
        authCodeEt = (EditText) findViewById(R.id.register_authCodeEt);
        pwdEt = (EditText) findViewById(R.id.register_pwdEt);
        authBt = (Button) findViewById(R.id.register_authBt);
        registerBt = (Button) findViewById(R.id.register_registerBt);
        phoneDeleteImg = (ImageView) findViewById(R.id.register_phoneDeleteImg);
        authCodeDeleteImg = (ImageView) findViewById(R.id.register_authCodeDeleteImg);
        pwdDeleteImg = (ImageView) findViewById(R.id.register_pwdDeleteImg);
        authBt.setOnClickListener(this);
        registerBt.setOnClickListener(this);
        phoneDeleteImg.setOnClickListener(this);
        authCodeDeleteImg.setOnClickListener(this);
        pwdDeleteImg.setOnClickListener(this);
        findViewById(R.id.register_clauseLayout).setOnClickListener(this);

        // 输入内容时显示删除图标
        showDeleteImg(phoneEt, phoneDeleteImg);
        showDeleteImg(authCodeEt, authCodeDeleteImg);
        showDeleteImg(pwdEt, pwdDeleteImg);
    }

    /**
     * The watcher runs after every edit, so emptying a field by any means, including its clear
     * icon, hides that icon again.
     */
    private void showDeleteImg(EditText et, final ImageView img) {
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                img.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_leftTv:
            finish();
            break;
        case R.id.register_phoneDeleteImg:
            // setText(null) empties the field, which fires the watcher and hides the clear icon.
            phoneEt.setText(null);
            break;
        case R.id.register_authCodeDeleteImg:
            authCodeEt.setText(null);
            break;
        case R.id.register_pwdDeleteImg:
            pwdEt.setText(null);
            break;
        // 获取验证码
        case R.id.register_authBt:
            // An invalid number shows a toast and starts nothing; a valid one requests a code and
            // starts a countdown of 60000 ms with a 1000 ms interval on the button, whose idle
            // text is "获取验证码".
            if (!Util.isPhone(phoneEt.getText().toString())) {
                Util.MyToast(this, "请输入正确的手机号");
            } else {
                ConnectToServer.getAuthCode(phoneEt.getText().toString(), this);
                timeCount = new TimeCount(60000, 1000, authBt, "获取验证码");
                timeCount.start();
            }
            break;
        // 注册
        case R.id.register_registerBt:
            String phone = phoneEt.getText().toString();
            String authCode = authCodeEt.getText().toString();
            String pwd = pwdEt.getText().toString();
            // The checks run in order and stop at the first failure, so only one toast appears:
            // empty phone, bad phone, empty code, bad code, empty password, bad password. For
            // example, a valid phone with an empty code shows "请输入您的验证码" even if the password is
            // empty too.
            if (TextUtils.isEmpty(phone))
                Util.MyToast(this, "请输入您的手机号");
            else if (!Util.isPhone(phone))
                Util.MyToast(this, "您的手机号不正确");
            else if (TextUtils.isEmpty(authCode))
                Util.MyToast(this, "请输入您的验证码");
            else if (!Util.isAuthCodeN(authCode))
                Util.MyToast(this, "您的验证码不正确");
            else if (TextUtils.isEmpty(pwd))
                Util.MyToast(this, "请输入您的密码");
            else if (!Util.isPassWord(pwd))
                Util.MyToast(this, "密码为6—20位字母数字或者下划线");
            else
                new ConnectToServer().register(phone, pwd, authCode, this);
            break;
        // 注册协议
        case R.id.register_clauseLayout:
            startActivity(new Intent(this, ClauseActivity.class));
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling before super.onDestroy stops further countdown ticks on the button of a
        // closing screen.
        if (timeCount != null)
            timeCount.cancel();
        super.onDestroy();
    }

    /**
     * Both requests go through ConnectToServer, and nothing in this screen reads a reply here, so
     * this stays empty.
     */
    @Override
    protected void getData(String result, int dataId) {

    }
}
