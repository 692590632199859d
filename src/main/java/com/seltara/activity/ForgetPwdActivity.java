/*
 * Drives a password-reset screen built on the registration layout: the user enters a phone number,
 * requests a verification code, then submits the code with a new password. Both server calls run
 * on a plain background thread. Each one serializes a map to JSON with Gson, appends an MD5 token
 * of that JSON plus the suffix "android", and posts it through HttpRequestUtil. A reply whose
 * notify code is "0001" counts as success, and any other code shows the server's notify text. A
 * successful code request locks the code button for a 60-second countdown, and a successful reset
 * caches the password and opens LoginActivity.
 */
package com.seltara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {
	TextView leftTv, titleTv;
	EditText phoneEt, authCodeEt, pwdEt;
	Button authBt, registerBt;
	ImageView phoneDeleteImg, authCodeDeleteImg, pwdDeleteImg;
	LinearLayout clauseLayout;
	/**
	 * Created only after a successful code request and cancelled in onDestroy, so its callbacks
	 * stop changing the button once the screen is gone.
	 */
	CountDownTimer timer;
	/**
	 * Set true when the server accepts a code request and false when it rejects one; onFinish
	 * reads it to choose the button label.
	 */
	public boolean isSendSuccessed = false;

	@Override
	public void onClick(View v) {
		// One listener serves the back arrow, the three clear icons, the code button and the
		// confirm button, dispatched by view id.
		switch (v.getId()) {
		// 返回
		case R.id.title_leftTv:
			finish();
			break;

		// 删除手机号
		case R.id.register_phoneDeleteImg:
			phoneEt.setText(null);
			phoneDeleteImg.setVisibility(View.GONE);
			break;

		// 获取验证码
		case R.id.register_authBt:
			// The phone is checked on the UI thread before any thread starts, so a malformed
			// number never reaches the server.
			if (!Util.isPhone(phoneEt.getText().toString()))
				Util.MyToast(ForgetPwdActivity.this, "请输入正确的手机号");
			else {
				// Final so the anonymous thread can read it; the body becomes a one-key JSON
				// object holding the phone as username.
				final Map<String, String> phoneMap = new HashMap<String, String>();
				phoneMap.put("username", phoneEt.getText().toString());
				new Thread() {
					@Override
					public void run() {
						Gson gson = new Gson();
						String param = gson.toJson(phoneMap);
						if (!isNetworkConnected()) {
							Util.MyToast(ForgetPwdActivity.this, "网络不可用");
						} else {
							// The token is the MD5 of the exact JSON body with "android" appended,
							// so the posted body must be the same string that was hashed; changing
							// the map or its serialization changes the token.
							String url = Constant.sendResetPasswordCodeUrl
									+ "?token="
									+ MD5Utils.MD5Encode(param + "android",
											"UTF-8");
							String resultStr = HttpRequestUtil.sendPost(url,
									param, ForgetPwdActivity.this);
							// sendPost reports failure as null or the literal "error"; any other
							// string is parsed as a server result.
							if (resultStr == null || "error".equals(resultStr))
								Util.MyToast(ForgetPwdActivity.this, "获取验证码失败，请重试");
							else {
								ServerResultDao dao = JsonUtil
										.getServerResult(resultStr);
								if (dao.getNotifyCode().equals("0001")) {
									isSendSuccessed = true;
									// This code runs on the worker thread, so button changes go
									// through runOnUiThread; CountDownTimer delivers its callbacks
									// through a Handler, and building it inside this Runnable ties
									// it to the main thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											authBt.setClickable(false);
											authBt.setBackgroundResource(R.drawable.rect_gray);
											// 60 秒倒计时后才能再次获取验证码
											timer = new CountDownTimer(60000,1000) {

												@Override
												public void onTick(
														long millisUntilFinished) {
													// The label is skipped once the activity is
													// finishing; integer division truncates, so a tick
													// at 42,700 ms left shows "42s".
													if(!isFinishing())
														authBt.setText(millisUntilFinished/1000+"s");
												}

												@Override
												public void onFinish() {
													// After a successful send the flag is still true
													// unless a later request was rejected, so the label
													// normally returns to its first text; the button is
													// re-enabled and turned blue in both cases.
													if (isSendSuccessed)
														authBt.setText("获取验证码");
													else
														authBt.setText("重新发送");
													authBt.setClickable(true);
													authBt.setBackgroundResource(R.drawable.rect_blue);
												}
											};
											timer.start();
										}
									});
								} else {
									isSendSuccessed = false;
									Util.MyToast(ForgetPwdActivity.this,
											dao.getNotifyInfo());
								}
							}
						}
					}
				}.start();
			}
			break;

		// 删除验证码
		case R.id.register_authCodeDeleteImg:
			authCodeEt.setText(null);
			authCodeDeleteImg.setVisibility(View.GONE);
			break;

		// 删除密码
		case R.id.register_pwdDeleteImg:
			pwdEt.setText(null);
			pwdDeleteImg.setVisibility(View.GONE);
			break;

		// 重置密码
		case R.id.register_registerBt:
			// Checks run in a fixed order: phone empty, phone format, code empty, code format,
			// password empty, password format; the first failure shows its toast and nothing is
			// sent.
			final String phone = phoneEt.getText().toString();
			if (TextUtils.isEmpty(phone))
				Util.MyToast(ForgetPwdActivity.this, "请输入您的手机号");
			else if (!Util.isPhone(phone))
				Util.MyToast(ForgetPwdActivity.this, "您的手机号不正确");
			else {
				String authCode = authCodeEt.getText().toString();
				if (TextUtils.isEmpty(authCode))
					Util.MyToast(ForgetPwdActivity.this, "请输入您的验证码");
				else if (!Util.isAuthCodeN(authCode))
					Util.MyToast(ForgetPwdActivity.this, "您的验证码不正确");
				else {
					String pwd = pwdEt.getText().toString();
					if (TextUtils.isEmpty(pwd))
						Util.MyToast(ForgetPwdActivity.this, "请输入您的密码");
					else if (!Util.isPassWord(pwd))
						Util.MyToast(ForgetPwdActivity.this, "您的密码不正确");
					else {
						// Keys username, password and code form the reset body; the map is final
						// so the thread below can read it.
						final Map<String, String> map = new HashMap<String, String>();
						map.put("username", phone);
						map.put("password", pwd);
						map.put("code", authCode);
						new Thread() {
							@Override
							public void run() {
								Gson gson = new Gson();
								String param = gson.toJson(map);
								if (!isNetworkConnected()) {
									Util.MyToast(ForgetPwdActivity.this, "网络不可用");
								} else {
									// Same token scheme as the code request: MD5 of this body's
									// JSON plus "android".
									String url = Constant.resetPasswordUrl
											+ "?token="
											+ MD5Utils.MD5Encode(param
													+ "android", "UTF-8");
									String resultStr = HttpRequestUtil
											.sendPost(url, param,
													ForgetPwdActivity.this);
									if (resultStr == null
											|| "error".equals(resultStr))
										Util.MyToast(ForgetPwdActivity.this,
												"网络错误，请重试");
									else {
										ServerResultDao dao = JsonUtil
												.getServerResult(resultStr);
										// A reset completes only when the code is "0001" and the
										// response data also holds a non-empty sessionId; with
										// "0001" but no sessionId the screen stays open without a
										// message.
										if (dao.getNotifyCode().equals("0001")) {
											String sessionId = JsonUtil.getStringValue(
													dao.getResponseData(), "sessionId");
											// Logs only whether a sessionId arrived, not its
											// value.
											MyLog.e(ForgetPwdActivity.this,	"sessionId received:"+!TextUtils.isEmpty(sessionId));
											if(sessionId!=null&&!"".equals(sessionId)){
												// The password is read again from the field and
												// cached under the key "pwd", then LoginActivity is
												// started and this screen finished.
												Util.setParamToCache(
														ForgetPwdActivity.this,
														"pwd", pwdEt.getText()
																.toString());
												Util.MyToast(
														ForgetPwdActivity.this,
														"重置密码成功");
												Intent mainIntent = new Intent(
														ForgetPwdActivity.this,
														LoginActivity.class);
												startActivity(mainIntent);
												finish();
											}
											
										} else {
											Util.MyToast(ForgetPwdActivity.this,
													dao.getNotifyInfo());
										}
									}
								}
							}
						}.start();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared registration layout is adapted here through the title, phone hint, password
		// hint, button text and hidden clause section.
		setContentView(R.layout.register);
		leftTv = (TextView) findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		titleTv = (TextView) findViewById(R.id.title_titleTv);
		titleTv.setText("重置密码");
		leftTv.setOnClickListener(this);

		phoneEt = (EditText) findViewById(R.id.register_phoneEt);
		authCodeEt = (EditText) findViewById(R.id.register_authCodeEt);
		pwdEt = (EditText) findViewById(R.id.register_pwdEt);
		phoneEt.setHint("请输入已注册的手机号码");
		authBt = (Button) findViewById(R.id.register_authBt);
		registerBt = (Button) findViewById(R.id.register_registerBt);
		registerBt.setText("确定");
		authBt.setOnClickListener(this);
		registerBt.setOnClickListener(this);

		phoneDeleteImg = (ImageView) findViewById(R.id.register_phoneDeleteImg);
		phoneDeleteImg.setOnClickListener(this);
		authCodeDeleteImg = (ImageView) findViewById(R.id.register_authCodeDeleteImg);
		authCodeDeleteImg.setOnClickListener(this);
		pwdDeleteImg = (ImageView) findViewById(R.id.register_pwdDeleteImg);
		pwdDeleteImg.setOnClickListener(this);

		// Spans are end-exclusive, so indices 0 to 5, the six-character prompt before the bracket,
		// render at 14 and the bracketed rule from index 6 to the end at 12; the true argument
		// makes both sizes dip.
		SpannableString s = new SpannableString(
				"请输入新密码（6—20位字母数字或者下划线组成）");
		s.setSpan(new AbsoluteSizeSpan(14, true), 0, 6,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new AbsoluteSizeSpan(12, true), 6, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		pwdEt.setHint(s);

		// Each field's watcher shows its clear icon while the field has text and hides it when
		// empty, including after a clear icon empties the field.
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
				if (s.length() > 0) {
					phoneDeleteImg.setVisibility(View.VISIBLE);
				} else {
					phoneDeleteImg.setVisibility(View.GONE);
				}

			}
		});
		phoneDeleteImg.setOnClickListener(this);

		authCodeEt.addTextChangedListener(new TextWatcher() {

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
				if (s.length() > 0) {
					authCodeDeleteImg.setVisibility(View.VISIBLE);
				} else {
					authCodeDeleteImg.setVisibility(View.GONE);
				}

			}
		});
		authCodeDeleteImg.setOnClickListener(this);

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
				if (s.length() > 0) {
					pwdDeleteImg.setVisibility(View.VISIBLE);
				} else {
					pwdDeleteImg.setVisibility(View.GONE);
				}

			}
		});
		pwdDeleteImg.setOnClickListener(this);

		clauseLayout = (LinearLayout) findViewById(R.id.register_clauseLayout);
		// The clause section of the shared layout is hidden on this screen.
		clauseLayout.setVisibility(View.GONE);
	}

	@Override
	protected void getData(String result, int dataId) {
		MyLog.e(this, "dataId:" + dataId + ",result:" + result);
		switch (dataId) {
		case 1:
			ServerResultDao dao = JsonUtil.getServerResult(result);
			if (dao.getNotifyCode().equals("0001")) {
				Util.MyToast(ForgetPwdActivity.this, "发送成功");
			} else
				Util.MyToast(ForgetPwdActivity.this, dao.getNotifyInfo());
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// The timer stays null if no code request ever succeeded; cancelling it stops further
		// onTick and onFinish calls after destruction.
		if(timer != null)
			timer.cancel();
		super.onDestroy();
	}
}
