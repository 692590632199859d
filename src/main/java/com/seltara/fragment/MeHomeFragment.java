/*
 * Shows the signed-in user's profile, with avatar, name, gender, position and company, and opens
 * the related screens when entries are tapped. onStart either loads the user from the "user" cache
 * entry or requests it from the server as dataId 1. getData parses the reply on the worker thread,
 * caches it, and posts message 1. The handler then fills the views and loads the avatar through a
 * Volley queue it creates lazily. onDestroy stops that queue.
 */
package com.seltara.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.seltara.R;
import com.seltara.activity.FeedbackActivity;
import com.seltara.activity.MyKeyActivity;
import com.seltara.activity.OrderActivity;
import com.seltara.activity.SettingActivity;
import com.seltara.activity.ShareActivity;
import com.seltara.activity.UserInfoActivity;
import com.seltara.dao.ServerResultDao;
import com.seltara.dao.UserDao;
import com.seltara.util.BitmapCache;
import com.seltara.util.Constant;
import com.seltara.util.DensityUtil;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.MyLog;
import com.seltara.util.Util;

public class MeHomeFragment extends BaseFragment implements View.OnClickListener {
	Context context;
	UserDao user;
	ImageView backImg;
	ImageView avatarIv;
	ImageView genderIv;
	LinearLayout userInfoLayout;
	TextView nameTv;
	TextView positionTv;
	TextView companyTv;
	TextView orderTv;
	TextView mykeyTv;
	TextView settingTv;
	TextView feedbackTv;
	TextView aboutTv;
	ImageLoader mImageLoader = null;
	RequestQueue mQueue = null;
	LinearLayout me_image;
	LinearLayout me_residue;
	LinearLayout me_order_info;
	LinearLayout me_grar_bar;
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflates without a parent, so the layout's root layout params from the XML are not
		// applied. The context is kept once so onStart, getData and the handler can use it later.
		View view = inflater.inflate(R.layout.me_fragment, null);
		if (context == null) {
			context = getActivity();
		}
		
		avatarIv = (ImageView) view.findViewById(R.id.me_avatarIv);
		genderIv = (ImageView) view.findViewById(R.id.me_genderIv);
		userInfoLayout = (LinearLayout) view.findViewById(R.id.me_userInfoLayout);
		userInfoLayout.setOnClickListener(this);
		nameTv = (TextView) view.findViewById(R.id.me_nameTv);
		positionTv = (TextView) view.findViewById(R.id.me_positionTv);
		companyTv = (TextView) view.findViewById(R.id.me_companyTv);
		orderTv = (TextView) view.findViewById(R.id.me_myOrderTv);
		orderTv.setOnClickListener(this);
		mykeyTv = (TextView) view.findViewById(R.id.me_mykeyTv);
		mykeyTv.setOnClickListener(this);
		settingTv = (TextView) view.findViewById(R.id.me_settingTv);
		feedbackTv = (TextView) view.findViewById(R.id.me_feedbackTv);
		aboutTv = (TextView) view.findViewById(R.id.me_aboutTv);
		
		me_image=(LinearLayout) view.findViewById(R.id.me_image);
		me_residue=(LinearLayout) view.findViewById(R.id.me_residue);
		me_order_info=(LinearLayout) view.findViewById(R.id.me_order_info);
		me_grar_bar=(LinearLayout) view.findViewById(R.id.me_grar_bar);
		
		settingTv.setOnClickListener(this);
		feedbackTv.setOnClickListener(this);
		aboutTv.setOnClickListener(this);
		me_image.setOnClickListener(this);
		me_residue.setOnClickListener(this);
		me_order_info.setOnClickListener(this);
		me_grar_bar.setOnClickListener(this);
		// Logs the px2sp conversion of 30 pixels for this device's density.
		MyLog.e(context,DensityUtil.px2sp(context, 30.0F)+"");
		return view;
	}

	/**
	 * Created with the no-argument constructor, so it delivers on the looper of the thread that
	 * builds the fragment. That is what moves the view updates off the request thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The queue and image loader are built only on the first message and reused after
				// that. onDestroy stops the queue.
				if (mQueue == null) {
					mQueue = Volley.newRequestQueue(context);
					mImageLoader = new ImageLoader(mQueue, new BitmapCache());
				}
				if(user!=null){
					Util.setUserInfo(context, user);
				}
				if (user.getHeadImgPath() != null
						&& !"".equals(user.getHeadImgPath())) {
					MyLog.e(context, "user.getHeadImgPath():"
							+ user.getHeadImgPath());
					// The tag holds the same URL that is requested: for example, path "p?id=7"
					// becomes "p?id=7&s=150". The default avatar is shown while the image loads
					// and if it fails.
					avatarIv.setTag(user.getHeadImgPath() + "&s=" + 150);
					ImageLoader.ImageListener listener = ImageLoader.getImageListener(
							avatarIv, R.drawable.default_avatar,
							R.drawable.default_avatar);

					mImageLoader.get(user.getHeadImgPath() + "&s=" + 150,
							listener);
				}
				nameTv.setText(user.getNickname());
				// Gender 2 shows the female icon, and every other value, including 0, shows the
				// male one.
				if (user.getGender() == 2) {
					genderIv.setBackgroundResource(R.drawable.female);
				} else {
					genderIv.setBackgroundResource(R.drawable.male);
				}
				positionTv.setText(user.getPosition());
				companyTv.setText(user.getCompany());
				break;
			}
		}
	};

	/**
	 * Called from the base class's worker thread with dataId 1 from onStart. Only a "0001" code
	 * with non-empty response data is parsed. The nested "user" object is cached as JSON before
	 * message 1 is posted.
	 */
	@Override
	protected void getData(String result, int dataId) {
		MyLog.e(context, "dataId:" + dataId + ",result:" + result);
		switch (dataId) {
		case 1:
			ServerResultDao dao = JsonUtil.getServerResult(result);
			if (dao.getNotifyCode().equals("0001")) {
				if(!TextUtils.isEmpty(dao.getResponseData())){
					Gson gson = new Gson();
					System.out.println("user data:"+JsonUtil.getStringValue(dao.getResponseData(), "user"));
					user = gson.fromJson(JsonUtil.getStringValue(
							dao.getResponseData(), "user"), UserDao.class);
					if (user != null) {
						Util.setParamToCache(context, "user", gson.toJson(user));
						handler.sendEmptyMessage(1);
					}
				}else{
					Util.MyToast(context, "用户数据为空");
				}
			} else {
				Util.MyToast(context, "获取用户数据失败");
			}
			break;
		}
	}

	@Override
	public void onStart() {
		// Relies on onCreateView having already set context. An empty or missing cache entry
		// triggers the network request, whose token is the MD5 of "android" in UTF-8.
		if (TextUtils.isEmpty(Util.getParamFromCache(context, "user"))) {
			// 获取用户信息
			String url = Constant.userInfoUrl + "?token="
					+ MD5Utils.MD5Encode("android", "UTF-8");
			sendDataToServer(null, url, 1);
		} else {
			String userStr = Util.getParamFromCache(context, "user");
			// On a cache hit no request is made. The parsed user is shown through the handler and
			// written back to the cache as re-serialized JSON.
			user = new Gson().fromJson(userStr, UserDao.class);
			if (user != null && !user.equals("")) {
				handler.sendEmptyMessage(1);
				Util.setParamToCache(context, "user",
						new Gson().toJson(user));
			}
		}

		// The base onStart is called only after the user data has been loaded or requested.
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mQueue != null) {
			mQueue.stop();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key by returning true, so it has no effect while this fragment handles
		// keys. Other keys fall through to the base class, which returns false.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// 这些条目点击后不跳转
		if(v.getId() == R.id.me_image){
		return;
		}else if(v.getId() == R.id.me_residue){
		   return;
		}else if(v.getId() == R.id.me_order_info){
			return;
		}else if(v.getId() == R.id.me_grar_bar){
			return;
		}
	    Intent intent = new Intent();
	     switch (v.getId()) {
		case R.id.me_userInfoLayout:
			intent.setClass(context, UserInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.me_myOrderTv:
			intent.setClass(context, OrderActivity.class);
			startActivity(intent);
			break;
		case R.id.me_mykeyTv:
			// This case builds a new explicit intent instead of reusing the shared one. The result
			// is the same as calling setClass.
			intent = new Intent(context, MyKeyActivity.class);
			startActivity(intent);
			break;
		case R.id.me_settingTv:
			intent.setClass(context, SettingActivity.class);
			startActivity(intent);
			break;
		case R.id.me_feedbackTv:
			intent.setClass(context, FeedbackActivity.class);
			startActivity(intent);
			break;
		// The "about" entry opens ShareActivity.
		case R.id.me_aboutTv:
			intent.setClass(context, ShareActivity.class);
			startActivity(intent);
			break;
		}
	}
}
