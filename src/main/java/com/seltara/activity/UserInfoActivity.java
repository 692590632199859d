/*
 * Shows the signed-in user's profile from the cached "user" JSON, lets the user edit it, and saves
 * changes to the server as a chain of requests. On Done, the title back button or the back key,
 * verfy compares each field with the cached UserDao, and an imagePath that differs from the head
 * image path marks the avatar as changed. An avatar change is saved first: a background upload,
 * then a set-head-image request, then the field edit if any fields changed; otherwise only the
 * field edit is sent. Each reply arrives in getData, which posts handler messages to start the
 * next step, and a successful chain ends by refetching the user, caching it and finishing. rightTv
 * is made unclickable during a save started from Done and is re-enabled on the failure paths.
 */
package com.seltara.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.seltara.R;
import com.seltara.dao.ServerResultDao;
import com.seltara.dao.UserDao;
import com.seltara.util.BitmapCache;
import com.seltara.util.Constant;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.MyLog;
import com.seltara.util.UpLoadUtil;
import com.seltara.util.Util;
import com.seltara.view.ArrayWheelAdapter;
import com.seltara.view.OnItemSelectedListener;
import com.seltara.view.UnifyDialog;
import com.seltara.view.WheelView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

/**
 * 个人资料
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	ImageView avatarImg;
	float density;
	TextView emailEt, phoneEt;
	ImageView mailImg, femailImg;
	RelativeLayout avatarLayout;
	LinearLayout locationLayout;
	TextView cityTv, zoonTv, leftTv, rightTv;
	ArrayWheelAdapter<String> provinceAdapter, cityAdapter;

	private PopupWindow popWindow;
	private PopupWindow locationPopWindow;
	WheelView provinceView, cityView;
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them, and both the
	 * camera and gallery results lead on to a crop request with code 3.
	 */
	private static final int PHOTO_REQUEST_CAREMA = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 从相册中选择
	private static final int PHOTO_REQUEST_CUT = 3;// 结果
	private static final String PHOTO_FILE_NAME = "avata.jpeg";
	private File tempFile;
	/**
	 * Starts as the server head image path. After a crop it becomes the local JPEG file path,
	 * which both marks the avatar as changed and is the file that uploadAvata sends.
	 */
	String imagePath;
	/**
	 * Baseline snapshot read from the cache in onCreate. verfy compares against it, and it is not
	 * replaced while the activity lives, because getData case 3 writes the refetched user only to
	 * the cache.
	 */
	UserDao user;
	/**
	 * true maps to gender "1" and false to gender "2", both in verfy and in every edit payload.
	 */
	boolean isMailChoosed = true;
	ArrayList<String> provinceList;
	EditText nameEt, companyEt, positionEt, addressEt, introduceEt;
	DisplayMetrics dm;
	ArrayList<ArrayList<String>> cityList;
	Bitmap uploadBitmap;
	/**
	 * verfy sets isChanged and only handler message 3 clears it. Handler message 4 clears
	 * isAvataChanged once the new head image is accepted.
	 */
	boolean isChanged = false, isAvataChanged = false;
	RequestQueue mQueue = null;
	ImageLoader mImageLoader = null;
	/**
	 * Fixed capture file on external storage, so each photo overwrites the previous one. The same
	 * Uri is given to the camera as EXTRA_OUTPUT and to the crop intent as input.
	 */
	String camaraImagePath = Environment.getExternalStorageDirectory() + File.separator + "camara.jpeg";
	Uri camaraUri = Uri.fromFile(new File(camaraImagePath));

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinfo);
		// The queue and the cached image loader are used only to download the current avatar
		// below.
		mQueue = Volley.newRequestQueue(this);
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());
		// Requires the cache to hold the user JSON, because user is dereferenced on the next line
		// and throughout the activity.
		user = new Gson().fromJson(Util.getParamFromCache(this, "user"), UserDao.class);
		MyLog.e(this, "userDao::" + user.toString());
		leftTv = (TextView) findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(this);
		rightTv = (TextView) findViewById(R.id.title_rightTv);
		rightTv.setBackgroundResource(R.drawable.complete);
		rightTv.setOnClickListener(this);
		((TextView) findViewById(R.id.title_titleTv)).setText("我的资料");
		avatarLayout = (RelativeLayout) findViewById(R.id.muinfo_avatarLayout);
		avatarImg = (ImageView) findViewById(R.id.muinfo_avatarImg);
		avatarLayout.setOnClickListener(this);
		nameEt = (EditText) findViewById(R.id.myinfo_nameEt);
		phoneEt = (TextView) findViewById(R.id.myinfo_phoneEt);
		emailEt = (TextView) findViewById(R.id.myinfo_emailEt);
		companyEt = (EditText) findViewById(R.id.myinfo_companyEt);
		positionEt = (EditText) findViewById(R.id.myinfo_positionEt);
		addressEt = (EditText) findViewById(R.id.myinfo_addressEt);
		introduceEt = (EditText) findViewById(R.id.myinfo_introduceEt);
		locationLayout = (LinearLayout) findViewById(R.id.myinfo_locationLayout);
		locationLayout.setOnClickListener(this);
		mailImg = (ImageView) findViewById(R.id.myinfo_mailImg);
		femailImg = (ImageView) findViewById(R.id.myinfo_femailImg);
		mailImg.setOnClickListener(this);
		femailImg.setOnClickListener(this);
		cityTv = (TextView) findViewById(R.id.myinfo_cityTv);
		zoonTv = (TextView) findViewById(R.id.myinfo_zoonTv);
		imagePath = user.getHeadImgPath();
		if (!TextUtils.isEmpty(imagePath)) {
			// The tag and the request use the same size-suffixed URL. The default avatar is shown
			// both while loading and on error.
			avatarImg.setTag(imagePath + "&s=150");
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(avatarImg, R.drawable.default_avatar,
					R.drawable.default_avatar);
			mImageLoader.get(imagePath + "&s=150", listener);
		}
		nameEt.setText(user.getName());
		nameEt.addTextChangedListener(new TextWatcher() {
			String str;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String strs = nameEt.getText().toString();
				str = stringFilter(strs.toString());
				System.out.println("输入框改变的值是:===" + str.toString());
				if (!strs.equals(str)) {
					nameEt.setText(str);
					// 设置新光标所在的位置
					nameEt.setSelection(str.length());

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Only gender 2 selects female. Any other stored value, including 0, shows male as
		// selected.
		if (user.getGender() == 2) {
			isMailChoosed = false;
			mailImg.setBackgroundResource(R.drawable.unchecked);
			femailImg.setBackgroundResource(R.drawable.checked);
		} else {
			isMailChoosed = true;
			mailImg.setBackgroundResource(R.drawable.checked);
			femailImg.setBackgroundResource(R.drawable.unchecked);
		}
		phoneEt.setText(user.getMobile());
		// When there is no email, the field shows a fixed hint string. verfy and the payload
		// builders test for that string and treat it as no email.
		if (user.getEmail() != null) {
			emailEt.setText(user.getEmail());
		} else {
			emailEt.setText("请登录www.userportal.example修改");
		}
		companyEt.setText(user.getCompany());
		positionEt.setText(user.getPosition());
		cityTv.setText(user.getProvince());
		zoonTv.setText(user.getCity());
		// addressEt shows the nickname. When the nickname is null, the field keeps whatever text
		// it already has.
		if (user.getNickname() == null) {
			if (addressEt.getText() != null) {
				addressEt.setText(addressEt.getText());
			} else {
				addressEt.setText("");
			}
		} else {
			addressEt.setText(user.getNickname());
		}
		introduceEt.setText(user.getDescription());
		// Moves each cursor to the end of its prefilled text.
		nameEt.setSelection(nameEt.getText().length());
		companyEt.setSelection(companyEt.getText().length());
		positionEt.setSelection(positionEt.getText().length());
		addressEt.setSelection(addressEt.getText().length());
		introduceEt.setSelection(introduceEt.getText().length());

	}

	// 只允许字母、汉字和空格，否则返回空串
	public static String stringFilter(String str) throws PatternSyntaxException {
		// Accepts ASCII letters, the CJK unified ideographs range U+4E00 to U+9FA5, and spaces,
		// one or more in total.
		String regEx = "[a-zA-Z\\u4E00-\\u9FA5 ]+";
		if (str != null) {
			if (!str.matches(regEx)) {
				str = "";
			}
		} else {
			str = "";
		}
		return str;
	}

	/**
	 * One listener serves the activity's views and the views of both popups, so the popup item ids
	 * are handled here too.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_leftTv:
			MyLog.e(this, "imagePath::" + imagePath);
			MyLog.e(this, "user.getHeadImgPath()::" + user.getHeadImgPath());
			// imagePath differs from the cached head image path only after a crop has replaced it
			// with a local file path.
			if (!isStringEqual(imagePath, user.getHeadImgPath())) {
				isAvataChanged = true;
			}
			// Called for its side effect of setting isChanged; its return value is ignored.
			verfy();
			if (isChanged || isAvataChanged) {
				UnifyDialog.Builder builder = new UnifyDialog.Builder(this);
				builder.setMessage("您已修改了个人资料，是否保存?");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The avatar is saved first. Its chain (handler 2, getData 2, handler 4)
						// sends the field edit afterwards if isChanged is still set.
						if (isAvataChanged) {
							uploadAvata();
						} else if (isChanged) {
							// Builds the profile payload from the current field values; cityTv
							// holds the province and zoonTv the city.
							Map<String, String> maps = new HashMap<String, String>();
							maps.put("name", nameEt.getText().toString());
							maps.put("gender", isMailChoosed ? "1" : "2");
							maps.put("company", companyEt.getText().toString());
							maps.put("position", positionEt.getText().toString());
							maps.put("description", introduceEt.getText().toString());
							maps.put("province", cityTv.getText().toString());
							maps.put("city", zoonTv.getText().toString());
							// Sends null only when emailEt's text object equals the hint string;
							// otherwise the displayed text is sent.
							if (emailEt.getText().equals("请登录www.userportal.example修改")) {
								maps.put("email", null);
							} else {
								maps.put("email", emailEt.getText().toString());
							}
							maps.put("nickname", addressEt.getText().toString());
							String param = new Gson().toJson(maps);
							// The token is the MD5 of the JSON payload with "android" appended,
							// put in the query string. The map itself is passed on separately.
							String url = Constant.editUserInfoUrl + "?token="
									+ MD5Utils.MD5Encode(param + "android", "UTF-8");
							// Tag 1 routes the reply to getData case 1.
							sendDataToServer(maps, url, 1);
						}
					}
				});
				// Cancel discards the edits and closes the screen without saving.
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						UserInfoActivity.this.finish();
					}
				});
				builder.create().show();
			} else {
				UserInfoActivity.this.finish();

			}
			break;
		case R.id.title_rightTv://完成
			System.out.println(user.toString());
			if (!isStringEqual(imagePath, user.getHeadImgPath())) {
				isAvataChanged = true;
				System.out.println("图片修改了");
			}
			verfy();
			if (isAvataChanged || isChanged) {
				// Blocks repeat taps while the save chain runs. Each failure branch in
				// uploadAvata, getData and the handler turns it back on.
				rightTv.setClickable(false);
				if (isAvataChanged) {
					uploadAvata();
				} else if (isChanged) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("name", nameEt.getText().toString());
					map.put("gender", isMailChoosed ? "1" : "2");
					map.put("company", companyEt.getText().toString());
					map.put("position", positionEt.getText().toString());
					map.put("description", introduceEt.getText().toString());
					map.put("province", cityTv.getText().toString());
					map.put("city", zoonTv.getText().toString());
					if (emailEt.getText().equals("请登录www.userportal.example修改")) {
						map.put("email", null);
					} else {
						map.put("email", emailEt.getText().toString());
					}
					map.put("nickname", addressEt.getText().toString());
					String param = new Gson().toJson(map);
					String url = Constant.editUserInfoUrl + "?token="
							+ MD5Utils.MD5Encode(param + "android", "UTF-8");
					sendDataToServer(map, url, 1);
				}
			} else {
				UserInfoActivity.this.finish();

			}
			break;
		case R.id.muinfo_avatarLayout:
			showPopupWindow(avatarLayout);
			break;
		// Both the area above the menu and the cancel item just close the picture popup.
		case R.id.pictrue_aboveTv:
		case R.id.pictrue_cancleTv:
			popWindow.dismiss();
			break;
		case R.id.pictrue_takePhotoTv:
			// The camera writes its photo to camaraUri, and onActivityResult then crops that file.
			Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// 指定调用相机拍照后照片的储存路径
			intent1.putExtra(MediaStore.EXTRA_OUTPUT, camaraUri);
			startActivityForResult(intent1, PHOTO_REQUEST_CAREMA);
			popWindow.dismiss();
			break;
		case R.id.pictrue_galleryTv:
			// Lets the user pick any image; its content Uri comes back in the result intent's
			// data.
			Intent intent2 = new Intent(Intent.ACTION_PICK);
			intent2.setType("image/*");
			startActivityForResult(intent2, PHOTO_REQUEST_GALLERY);
			popWindow.dismiss();
			break;
		// Both images flip the same flag, so tapping either one switches the gender, even when it
		// is the one already selected.
		case R.id.myinfo_mailImg:
		case R.id.myinfo_femailImg:
			if (isMailChoosed) {
				isMailChoosed = false;
				mailImg.setBackgroundResource(R.drawable.unchecked);
				femailImg.setBackgroundResource(R.drawable.checked);
			} else {
				isMailChoosed = true;
				femailImg.setBackgroundResource(R.drawable.unchecked);
				mailImg.setBackgroundResource(R.drawable.checked);
			}
			break;
		case R.id.myinfo_locationLayout:
			showLocationPopWindow(locationLayout);
			break;
		// Cancel and the background view close the location popup without changing the shown
		// location.
		case R.id.invitetime_cancleTv:
		case R.id.invitetime_view:
			locationPopWindow.dismiss();
			break;
		case R.id.invitetime_sureTv:
			locationPopWindow.dismiss();
			MyLog.e(this, "click zoonName::" + zoonTv.getText().toString());
			MyLog.e(this, "click cityTv::" + cityTv.getText().toString());
			// Looks up names by wheel index. For example, with province item 3 and city item 3,
			// the message carries Constant.provinces[3] and Constant.citys[3][3], and handler case
			// 1 displays them.
			Message msg = new Message();
			msg.what = 1;
			Bundle bundle = new Bundle();
			bundle.putString("province", Constant.provinces[provinceView.getCurrentItem()]);
			bundle.putString("city", Constant.citys[provinceView.getCurrentItem()][cityView.getCurrentItem()]);
			msg.setData(bundle);
			handler.sendMessage(msg);
			break;
		default:
			break;
		}
	}

	/**
	 * Treats null, "" and the literal text "null" as one absent value. Two absent values are
	 * equal, one absent value never equals a present one, and otherwise the strings are compared
	 * exactly. For example, ("", null) gives true, ("null", "a") gives false, and ("a", "a") gives
	 * true.
	 */
	public boolean isStringEqual(String s1, String s2) {
		boolean flag = false;
		MyLog.e(this, "s1:" + s1 + ":s1");
		MyLog.e(this, "s2:" + s2 + ":s2");
		if ((s1 == null || s1.isEmpty() || s1.equals("null")) && (s2 == null || s2.isEmpty() || s2.equals("null"))) {
			flag = true;
		} else if ((s1 == null || s1.isEmpty() || s1.equals("null")) || (s2 == null || s2.isEmpty() || s2.equals("null"))) {
			flag = false;
		} else {
			flag = TextUtils.equals(s1, s2);
		}
		return flag;
	}

	/**
	 * Uploads the file at imagePath on a worker thread so the network call stays off the UI
	 * thread. On success it hands the returned image id to the handler as message 2. With no
	 * network, it only shows a toast and re-enables Done.
	 */
	public void uploadAvata() {
		if (isNetworkConnected()) {
			new Thread() {
				public void run() {
					MyLog.e(UserInfoActivity.this, "imagePath:" + imagePath);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Reads only the image header to get its width and height, without decoding
					// the pixels; those numbers are passed to the upload.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imagePath, options);
					int wight = options.outWidth;
					int height = options.outHeight;
					MyLog.e(UserInfoActivity.this, "wight:" + wight);
					MyLog.e(UserInfoActivity.this, "height:" + height);
					// A null result is taken as a network error and shown on the UI thread through
					// runOnUiThread.
					String result = UpLoadUtil.multiPart(imagePath, UserInfoActivity.this, wight, height);
					MyLog.e(UserInfoActivity.this, "upload result:" + result);
					if (result != null) {
						ServerResultDao serverResultDao = JsonUtil.getServerResult(result);
						// Only the expected notify code continues the chain; any other code
						// reports the server's notify info.
						if (serverResultDao.getNotifyCode().equals("0001")) {
							String imageId = JsonUtil.getStringValue(serverResultDao.getResponseData(), "id");
							MyLog.e(UserInfoActivity.this, "uploadAvata imageId:" + imageId);
							MyLog.e(UserInfoActivity.this, "上传图片成功");
							Message msg = new Message();
							msg.what = 2;
							msg.obj = imageId;
							handler.sendMessage(msg);
						} else {
							rightTv.setClickable(true);
							Util.MyToast(UserInfoActivity.this, "上传头像失败" + serverResultDao.getNotifyInfo());
						}
					} else {
						rightTv.setClickable(true);
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(UserInfoActivity.this, "网络出错，请重试", Toast.LENGTH_SHORT).show();
							}
						});
					}
				};
			}.start();
		} else {
			Toast.makeText(this, "网络不可用", Toast.LENGTH_SHORT).show();
			rightTv.setClickable(true);
		}

	}

	/**
	 * Message codes: 1 shows the chosen location, 2 sets the uploaded image as the head image, 3
	 * reports a saved profile, 4 follows an accepted head image, and 5 refetches the user.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				Bundle bundle = msg.getData();
				cityTv.setText(bundle.getString("province"));
				zoonTv.setText(bundle.getString("city"));
				MyLog.e(UserInfoActivity.this, "handler zoonName::" + zoonTv.getText().toString());
				MyLog.e(UserInfoActivity.this, "handler cityTv::" + cityTv.getText().toString());
				break;
			}
			case 2: {
				// Concatenating with "" turns the image id object into a String, so a null id
				// becomes the text "null".
				String imageId = msg.obj + "";
				Map<String, String> params = new HashMap<String, String>();
				params.put("picId", imageId);
				String param = new Gson().toJson(params);
				// Signed like the edit request: MD5 of the picId JSON with "android" appended. Tag
				// 2 routes the reply to getData case 2.
				String url = Constant.setHeadImgUrl + "?token="
						+ MD5Utils.MD5Encode(param + "android", "UTF-8");
				sendDataToServer(params, url, 2);
				break;
			}
			case 3:
				// Clearing isChanged lets a later verfy start fresh, and message 5 goes on to
				// refetch the user.
				isChanged = false;
				rightTv.setClickable(true);
				Toast.makeText(UserInfoActivity.this, "信息修改成功", Toast.LENGTH_SHORT).show();
				handler.sendEmptyMessage(5);
				break;
			case 4:
				// The head image is now set. If fields also changed, this sends the deferred edit
				// with tag 1; otherwise it reports success and refetches.
				isAvataChanged = false;
				if (isChanged) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("name", nameEt.getText().toString());
					map.put("gender", isMailChoosed ? "1" : "2");
					map.put("company", companyEt.getText().toString());
					map.put("position", positionEt.getText().toString());
					map.put("description", introduceEt.getText().toString());
					map.put("province", cityTv.getText().toString());
					map.put("city", zoonTv.getText().toString());
					if (emailEt.getText().equals("请登录www.userportal.example修改")) {
						map.put("email", null);
					} else {
						map.put("email", emailEt.getText().toString());
					}
					map.put("nickname", addressEt.getText().toString());
					String param = new Gson().toJson(map);
					String url = Constant.editUserInfoUrl + "?token="
							+ MD5Utils.MD5Encode(param + "android", "UTF-8");
					sendDataToServer(map, url, 1);
				} else {
					rightTv.setClickable(true);
					Toast.makeText(UserInfoActivity.this, "信息修改成功", Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessage(5);
				}
				break;
			case 5: {
				// There are no parameters, so the token is the MD5 of "android" alone. Tag 3
				// routes the reply to getData case 3, which caches the user and finishes.
				String url = Constant.userInfoUrl + "?token="
						+ MD5Utils.MD5Encode("android", "UTF-8");
				sendDataToServer(null, url, 3);
				break;
			}
			}
		}
	};

	/**
	 * Inflated once and reused. The listeners are bound only on first creation, while the window
	 * settings are reapplied on each show.
	 */
	private void showPopupWindow(View parent) {
		if (popWindow == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.pictrue, null);
			popWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			((TextView) view.findViewById(R.id.pictrue_aboveTv)).setOnClickListener(this);
			((TextView) view.findViewById(R.id.pictrue_takePhotoTv)).setOnClickListener(this);
			((TextView) view.findViewById(R.id.pictrue_galleryTv)).setOnClickListener(this);
			((TextView) view.findViewById(R.id.pictrue_cancleTv)).setOnClickListener(this);
		}
		popWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(true);
		// A non-null background together with outside-touchable lets a touch outside the popup
		// dismiss it.
		popWindow.setBackgroundDrawable(new BitmapDrawable());
		popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	public void showLocationPopWindow(View parent) {
		// Rebuilt on every call, so the wheels always start from the default selection, not from
		// the last choice.
		View view = LayoutInflater.from(this).inflate(R.layout.invitetime1, null);
		locationPopWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		view.findViewById(R.id.invitetime_view).setOnClickListener(this);
		((TextView) view.findViewById(R.id.invitetime_titleTv)).setText("选择所在地");
		((TextView) view.findViewById(R.id.invitetime_cancleTv)).setOnClickListener(this);
		((TextView) view.findViewById(R.id.invitetime_sureTv)).setOnClickListener(this);
		provinceView = (WheelView) view.findViewById(R.id.invitetime_dateWv);
		cityView = (WheelView) view.findViewById(R.id.invitetime_timeWv);
		provinceList = new ArrayList<String>();
		cityList = new ArrayList<ArrayList<String>>();
		// Copies Constant.provinces and the rows of Constant.citys into lists, keeping their
		// indexes, so cityList.get(i) lists the cities of province i.
		for (int i = 0; i < Constant.provinces.length; i++) {
			provinceList.add(Constant.provinces[i]);
		}
		for (int i = 0; i < Constant.citys.length; i++) {
			ArrayList<String> list = new ArrayList<String>();
			for (int j = 0; j < Constant.citys[i].length; j++) {
				list.add(Constant.citys[i][j]);
			}
			cityList.add(list);
		}
		
		dm = new DisplayMetrics();
		dm = getResources().getDisplayMetrics();
		density = dm.density;
		MyLog.e(this, "density:" + density);
		provinceAdapter = new ArrayWheelAdapter<String>(provinceList, 8);
		// Starts the city wheel with province 3's cities to match the initial province selection
		// of item 3.
		cityAdapter = new ArrayWheelAdapter<String>(cityList.get(3), 8);

		provinceView.setAdapter(provinceAdapter);
		cityView.setAdapter(cityAdapter);
		provinceView.setCurrentItem(3);
		cityView.setCurrentItem(3);
		provinceView.setCyclic(false);
		cityView.setCyclic(false);
		provinceView.setTextSize(16);
		cityView.setTextSize(16);
		provinceView.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(int index) {
				// A province change swaps in that province's city list and moves the city wheel to
				// item 3.
				cityView.setAdapter(new ArrayWheelAdapter<String>(cityList.get(index), 0));
				cityView.setCurrentItem(3);
			}
		});
		locationPopWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
		locationPopWindow.setFocusable(true);
		locationPopWindow.setOutsideTouchable(true);
		locationPopWindow.setBackgroundDrawable(new BitmapDrawable());
		locationPopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		locationPopWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);

	}

	@Override
	protected void getData(String result, int dataId) {
		MyLog.e(this, "result::" + result + ",dataId::" + dataId);
		switch (dataId) {
		case 1:
			if (result == null) {
				rightTv.setClickable(true);
				Util.MyToast(this, "修改资料失败");
			} else {
				ServerResultDao serverResultDao = JsonUtil.getServerResult(result);
				if (serverResultDao.getNotifyCode().equals("0001")) {
					int userId = JsonUtil.getIntValue(serverResultDao.getResponseData(), "userId");
					// A userId of 0 in a reply with the expected code skips the success toast but
					// still refetches, and it re-enables Done.
					if (userId != 0) {
						handler.sendEmptyMessage(3);
					} else {
						handler.sendEmptyMessage(5);
						rightTv.setClickable(true);
					}
				} else {
					rightTv.setClickable(true);
					Util.MyToast(this, "修改资料失败," + serverResultDao.getNotifyInfo());
					// Even after a failed edit, the user is refetched. That leads to getData case
					// 3, which finishes the activity.
					handler.sendEmptyMessage(5);
				}
			}
			break;
		case 2:
			if (result == null) {
				rightTv.setClickable(true);
				Toast.makeText(this, "设置用户头像失败，请重试", Toast.LENGTH_SHORT).show();
			} else {
				ServerResultDao serverResultDao = JsonUtil.getServerResult(result);
				if (serverResultDao.getNotifyCode().equals("0001")) {
					boolean isSucceed = JsonUtil.getBooleanValue(serverResultDao.getResponseData(), "succeed");
					// Only a true "succeed" flag moves on to message 4; a false flag or any other
					// notify code stops the chain here.
					if (isSucceed) {
						handler.sendEmptyMessage(4);
					} else {
						rightTv.setClickable(true);
						Util.MyToast(this, "设置用户头像失败，请重试");
					}
				} else {
					rightTv.setClickable(true);
					Util.MyToast(this, "设置用户头像失败," + serverResultDao.getNotifyInfo());
				}
			}
			break;
		case 3:
			if (result == null) {
				MyLog.e(this, "获取用户数据失败");
				// A null reply empties the cached user.
				Util.setParamToCache(this, "user", "");
			} else {
				ServerResultDao serverResultDao = JsonUtil.getServerResult(result);
				if (serverResultDao.getNotifyCode().equals("0001")) {
					MyLog.e(this,
							"UserInfoActivity  user::" + JsonUtil.getStringValue(serverResultDao.getResponseData(), "user"));
					// This local user shadows the field, so only the cache is updated. A reply
					// with any other notify code leaves the cache as it was.
					UserDao user = new Gson().fromJson(JsonUtil.getStringValue(serverResultDao.getResponseData(), "user"),
							UserDao.class);
					if (user != null) {
						Util.setParamToCache(this, "user", new Gson().toJson(user));
					} else {
						MyLog.e(this, "获取用户数据失败");
						Util.setParamToCache(this, "user", "");
					}
				}
			}
			// The activity finishes whatever the refetch returned.
			finish();
			break;
		}
	}

	/**
	 * Checks name, gender, email, company, position, province, city, nickname and description in
	 * that order, and stops at the first difference. It never sets isChanged to false, so a true
	 * from an earlier call stays until handler message 3 clears it.
	 */
	public boolean verfy() {
		if (!isStringEqual(nameEt.getText().toString(), user.getName())) {
			MyLog.e(this, "nameEt改变了");
			isChanged = true;
			return isChanged;
		} else {
			int genderNo;
			if (isMailChoosed) {
				genderNo = 1;
			} else {
				genderNo = 2;
			}
			// The chosen gender is compared as a number. For example, a stored gender of 0 with
			// male shown gives 1 != 0, which counts as a change.
			if (genderNo != user.getGender()) {
				MyLog.e(this, "genderNo改变了");
				isChanged = true;
				return isChanged;
			} else {
				// 没有邮箱时显示的是提示语
				String email = emailEt.getText().toString();
				// The hint text is mapped to null before comparing, so the hint against a null
				// stored email counts as unchanged.
				if (!isStringEqual(email.equals("请登录www.userportal.example修改") ? null : email, user.getEmail())) {
					MyLog.e(this, "emailEt改变了");
					isChanged = true;
					return isChanged;
				} else {
					if (!isStringEqual(companyEt.getText().toString(), user.getCompany())) {
						MyLog.e(this, "companyEt改变了");
						isChanged = true;
						return isChanged;
					} else {
						if (!isStringEqual(positionEt.getText().toString(), user.getPosition())) {
							MyLog.e(this, "positionEt改变了");
							isChanged = true;
							return isChanged;
						} else {
							if (!isStringEqual(cityTv.getText().toString(), user.getProvince())) {
								MyLog.e(this, "cityTv改变了");
								isChanged = true;
								return isChanged;
							} else {
								if (!isStringEqual(zoonTv.getText().toString(), user.getCity())) {
									MyLog.e(this, "zoonTv：：" + zoonTv.getText().toString());
									MyLog.e(this, "user.getCity()：：" + user.getCity());
									MyLog.e(this, "zoonTv改变了");
									isChanged = true;
									return isChanged;
								} else {
									if (!isStringEqual(addressEt.getText().toString(), user.getNickname())) {
										MyLog.e(this, "addressEt改变了");
										isChanged = true;
										return isChanged;
									} else {
										if (!isStringEqual(introduceEt.getText().toString(), user.getDescription())) {
											MyLog.e(this, "introduceEt改变了");
											isChanged = true;
											return isChanged;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return isChanged;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isTrue = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// This check uses TextUtils.equals, not isStringEqual, so here a null path and an
			// empty path count as different.
			if (!TextUtils.equals(imagePath, user.getHeadImgPath())) {
				isAvataChanged = true;
			}
			verfy();
			if (isChanged || isAvataChanged) {
				UnifyDialog.Builder builder = new UnifyDialog.Builder(this);
				builder.setMessage("您已修改了个人资料，是否保存?");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (isAvataChanged || isChanged) {
							if (isAvataChanged) {
								uploadAvata();
							} else if (isChanged) {
								Map<String, String> maps = new HashMap<String, String>();
								maps.put("name", nameEt.getText().toString());
								maps.put("gender", isMailChoosed ? "1" : "2");
								maps.put("company", companyEt.getText().toString());
								maps.put("position", positionEt.getText().toString());
								maps.put("description", introduceEt.getText().toString());
								maps.put("province", cityTv.getText().toString());
								maps.put("city", zoonTv.getText().toString());
								if (emailEt.getText().equals("请登录www.userportal.example修改")) {
									maps.put("email", null);
								} else {
									maps.put("email", emailEt.getText().toString());
								}
								maps.put("nickname", addressEt.getText().toString());
								String param = new Gson().toJson(maps);
								String url = Constant.editUserInfoUrl + "?token="
										+ MD5Utils.MD5Encode(param + "android", "UTF-8");
								sendDataToServer(maps, url, 1);
							}
						}
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						UserInfoActivity.this.finish();
					}
				});
				builder.create().show();
			} else {
				UserInfoActivity.this.finish();
			}
		} else {
			isTrue = super.onKeyDown(keyCode, event);
		}

		// Returning true for the back key consumes it, so the activity finishes only through the
		// dialog or the save chain.
		return isTrue;
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.e(this, "requestCode:" + requestCode + ";resultCode:" + resultCode + ";data:" + data);
		switch (requestCode) {
		case PHOTO_REQUEST_CAREMA:
			if (resultCode != RESULT_CANCELED) {

				// Uses the crop action with a 1:1 aspect ratio and a 150x150 output. Because
				// return-data is true, the cropped bitmap comes back in the "data" extra and not
				// as a file.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(camaraUri, "image/*");
				intent.putExtra("crop", "true");
				// aspectX:aspectY比例
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				// outputX:outputY裁剪图片宽度高度
				intent.putExtra("outputX", 150);
				intent.putExtra("outputY", 150);
				intent.putExtra("outputFormat", "JPEG");
				intent.putExtra("noFaceDetection", true);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, PHOTO_REQUEST_CUT);
			}
			break;
		case PHOTO_REQUEST_GALLERY:
			if (resultCode != RESULT_CANCELED) {
				// Takes the picked image's Uri from the result; it is read only when the result is
				// not RESULT_CANCELED.
				Uri originalUri = data.getData();
				Log.e("", "originalUri::" + originalUri);
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(originalUri, "image/*");
				intent.putExtra("crop", "true");
				// aspectX:aspectY比例
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				// outputX:outputY裁剪图片宽度高度
				intent.putExtra("outputX", 150);
				intent.putExtra("outputY", 150);
				intent.putExtra("outputFormat", "JPEG");
				intent.putExtra("noFaceDetection", true);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, PHOTO_REQUEST_CUT);
			}
			break;
		case PHOTO_REQUEST_CUT:
			if (data != null) {
				// The cropped bitmap is shown rounded, but the file is written from the unrounded
				// bitmap.
				Bitmap bitmap = data.getParcelableExtra("data");
				avatarImg.setImageBitmap(Util.toRoundBitmap(bitmap));
				try {
					// The JPEG is written at quality 100 to a fixed file on external storage, so
					// each crop overwrites the previous one.
					File file = new File(Environment.getExternalStorageDirectory(), "/" + PHOTO_FILE_NAME);
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
					// imagePath changes only after the write succeeds. If writing fails, the
					// exception is printed and the old path stays, so no avatar change is
					// detected.
					imagePath = file.getAbsolutePath();
					Log.e("", "imagePath::" + imagePath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
