/*
 * Shows the current user's profile card and opens the related screens when its rows are tapped.
 * onStart takes the user JSON cached under "user"; when that is empty it requests it through
 * sendDataToServer tagged dataId 1, and getData's case 1 parses the reply, caches it and posts
 * message 1. When the cache is filled, onStart parses it and posts message 1 itself. Handler
 * message 1 reads the shared user field, creates the Volley queue and image loader on first use,
 * loads the avatar and fills the text views; onDestroy stops that queue.
 */
package com.seltara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.seltara.R;
import com.seltara.dao.ServerResultDao;
import com.seltara.dao.UserDao;
import com.seltara.util.BitmapCache;
import com.seltara.util.Constant;
import com.seltara.util.DensityUtil;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.MyLog;
import com.seltara.util.Util;

/**
 * 我的
 */
public class MeActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Created lazily by handler message 1, so it stays null until a user has been shown; onDestroy
	 * stops it only when it exists.
	 */
	RequestQueue mQueue = null;
	com.android.volley.toolbox.ImageLoader mImageLoader = null;
	/**
	 * Written by onStart from the cache or by getData from the server reply, then read on the main
	 * thread by handler message 1.
	 */
	UserDao user;
	ImageView backImg, avatarIv, genderIv;// 返回
	LinearLayout userInfoLayout;
	TextView nameTv, positionTv, companyTv, orderTv, mykeyTv, settingTv,
			feedbackTv, aboutTv;

	@Override
	protected void onStart() {
		String userStr = Util.getParamFromCache(this, "user");
		if(TextUtils.isEmpty(userStr)){
			// The token is the MD5 of the fixed text "android" encoded as UTF-8; no parameters are
			// sent with this request.
			String userUrl = Constant.userInfoUrl + "?token="
					+ MD5Utils.MD5Encode("android", "UTF-8");
			sendDataToServer(null, userUrl, 1);
		}else{
			userStr = Util.getParamFromCache(this, "user");
			Gson gson = new Gson();
			user = gson.fromJson(userStr, UserDao.class);
			if (user != null && !user.equals("")) {
				// Message 1 is queued rather than run at once, so the views are filled after
				// onStart returns; the parsed user is then written back under the same cache key.
				handler.sendEmptyMessage(1);
				Util.setParamToCache(this, "user", new Gson().toJson(user));
			}
		}
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mQueue != null) {
			mQueue.stop();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.me_backImg) {
			finish();
		} else {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.me_userInfoLayout:
				intent.setClass(MeActivity.this, UserInfoActivity.class);
				startActivity(intent);
				break;
			case R.id.me_myOrderTv:
				intent.setClass(MeActivity.this, OrderActivity.class);
				startActivity(intent);
				break;
			case R.id.me_mykeyTv:
				// 我的门禁
				startActivity(new Intent(this, MyKeyActivity.class));
				break;
			case R.id.me_settingTv:
				intent.setClass(MeActivity.this, SettingActivity.class);
				startActivity(intent);
				break;
			case R.id.me_feedbackTv:
				// 意见反馈
				intent.setClass(MeActivity.this, FeedbackActivity.class);
				startActivity(intent);
				break;
			case R.id.me_aboutTv:
				// 关于我们
				intent.setClass(MeActivity.this, ShareActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// The back key finishes the activity and returns true so the event is consumed; every
		// other key gets the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me);

		backImg = (ImageView) findViewById(R.id.me_backImg);
		backImg.setOnClickListener(this);
		avatarIv = (ImageView) findViewById(R.id.me_avatarIv);
		genderIv = (ImageView) findViewById(R.id.me_genderIv);
		userInfoLayout = (LinearLayout) findViewById(R.id.me_userInfoLayout);
		userInfoLayout.setOnClickListener(this);
		nameTv = (TextView) findViewById(R.id.me_nameTv);
		positionTv = (TextView) findViewById(R.id.me_positionTv);
		companyTv = (TextView) findViewById(R.id.me_companyTv);
		orderTv = (TextView) findViewById(R.id.me_myOrderTv);
		orderTv.setOnClickListener(this);
		mykeyTv = (TextView) findViewById(R.id.me_mykeyTv);
		mykeyTv.setOnClickListener(this);
		settingTv = (TextView) findViewById(R.id.me_settingTv);
		feedbackTv = (TextView) findViewById(R.id.me_feedbackTv);
		aboutTv = (TextView) findViewById(R.id.me_aboutTv);
		settingTv.setOnClickListener(this);
		feedbackTv.setOnClickListener(this);
		aboutTv.setOnClickListener(this);
		MyLog.e(this,DensityUtil.px2sp(this, 30.0F)+"");
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 获取用户信息
				// Built only once, so later redraws of the card reuse the same queue and bitmap
				// cache.
				if (mQueue == null) {
					mQueue = Volley.newRequestQueue(MeActivity.this);
					mImageLoader = new ImageLoader(mQueue, new BitmapCache());
				}
				if (user != null) {
					Util.setUserInfo(MeActivity.this, user);
				}

				if (user.getHeadImgPath() != null
						&& !"".equals(user.getHeadImgPath())) {
					MyLog.e(MeActivity.this,
							"user.getHeadImgPath():" + user.getHeadImgPath());
					// The "&s=150" suffix is appended for both the tag and the request, so the
					// view is tagged with the exact URL it loads; the default avatar shows while
					// loading and on error.
					avatarIv.setTag(user.getHeadImgPath() + "&s=150");
					ImageLoader.ImageListener listener = ImageLoader.getImageListener(
							avatarIv, R.drawable.default_avatar,
							R.drawable.default_avatar);
					mImageLoader.get(user.getHeadImgPath() + "&s=150",
							listener);
				}
				nameTv.setText(user.getNickname());
				// Only gender code 2 selects the female icon; any other value shows the male icon.
				if (user.getGender() == 2) {
					genderIv.setBackgroundResource(R.drawable.female);
				} else {
					genderIv.setBackgroundResource(R.drawable.male);
				}
				positionTv.setText(user.getPosition());
				companyTv.setText(user.getCompany());
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void getData(String result, int dataId) {
		MyLog.e(this, "dataId:" + dataId + ",result:" + result);
		switch (dataId) {
		case 1:// 获取用户信息
			ServerResultDao dao = JsonUtil.getServerResult(result);
			// "0001" is treated as success; any other code shows a toast with the server's notify
			// info appended.
			if (dao.getNotifyCode().equals("0001")) {
				// An empty responseData stops here with a toast, leaving user and the cache
				// unchanged.
				if(TextUtils.isEmpty(dao.getResponseData())){
					Util.MyToast(this, "用户数据为空");
					break;
				}
				Gson gson = new Gson();
				// The user object is read from the "user" member of responseData and cached before
				// message 1 is posted, so a later onStart finds it and skips the request.
				user = gson.fromJson(
						JsonUtil.getStringValue(dao.getResponseData(), "user"),
						UserDao.class);
				if (user != null) {
					Util.setParamToCache(this, "user", gson.toJson(user));
					handler.sendEmptyMessage(1);
				}

			} else {
				// 获取用户信息失败
				Util.MyToast(this, "获取用户数据失败" + dao.getNotifyInfo());
			}
			break;
		default:
			break;
		}
	}
}
