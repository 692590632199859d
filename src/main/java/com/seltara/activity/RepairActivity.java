/*
 * Shows the repair form from Constant.repairApplyUrl in a WebView, but only while
 * isNetworkConnected() is true; otherwise it shows a no-network toast and loads nothing. After
 * each page finishes, pages on the form's origin get the cached sessionId through the page
 * function setSessionId. Following a link turns the right title view into a text button, and
 * reaching the success page swaps the back listener. Page upload requests park their callback in
 * mUploadMessage and start a picker, and onActivityResult answers that callback once.
 */
package com.seltara.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.seltara.R;
import com.seltara.util.Constant;
import com.seltara.util.Util;

import java.io.File;

/**
 * 物业报修主页面
 * Shows the repair form in a WebView, passes the cached sessionId into its pages, and answers
 * the page's file-upload requests.
 */

public class RepairActivity extends BaseActivity implements OnClickListener{
	private PopupWindow popWindow;
	TextView leftTv;
	TextView rightTv;
	TextView titleTv;
	Toast toast;
	WebView webview;
	String urlApply;
	String urlList;
	int i;
	String sessionId;
	int color;
	/**
	 * Pending page upload callback: set when a picker starts, consumed and cleared by
	 * onActivityResult; null means no request waits, so a stray result is ignored.
	 */
	private ValueCallback mUploadMessage;
	private final static int FILECHOOSER_RESULTCODE = 1;
	String mCameraFilePath = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repair);

		sessionId = Util.getParamFromCache(this, "sessionId");
		//返回
		leftTv = (TextView) findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(this);

		//右上角报修记录
		rightTv = (TextView)findViewById(R.id.title_rightTv);
		rightTv.setBackgroundResource(R.drawable.invitationrecord);
		rightTv.setOnClickListener(this);

		//头部title
		titleTv = (TextView) findViewById(R.id.title_titleTv);
		titleTv.setText("物业报修");

		//初始化控件
		webview = (WebView) findViewById(R.id.main_repair_webview);
		//WebView加载web资源
		webview.getSettings().setDomStorageEnabled(true);
		//支持js
		webview.getSettings().setJavaScriptEnabled(true);//支持对JS的调用
		//调用的url地址
		urlApply = Constant.repairApplyUrl;
		//完成字样的颜色
		color = Color.parseColor("#00a5FF");
		//显示报修首页
		setWebviewShow();
	}
	private void setWebviewShow() {
		//在联网状态下
		if(isNetworkConnected()){
			webview.setWebViewClient(new WebViewClient(){
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					//将客户端的sessionId传递到网页的一个隐藏字段内
					if (isSameOrigin(url, urlApply)) {
						webview.loadUrl("javascript:setSessionId('" + sessionId + "', 'android')");
					}
					String s = webview.getOriginalUrl();
					System.out.println("点击提交时当前页面的url是::" + s);
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Runs on every followed link, so from then on the right view is a white text
					// button in the blue color, while its click still opens the record list.
					rightTv.setText("完成");
					rightTv.setTextColor(color);
					rightTv.setBackgroundColor(Color.WHITE);
						// On the success page leftTv's listener is replaced: back steps back in
						// history and restores the title and record icon, or finishes without
						// reopening the main screen.
						if(url.contains("repair_success.html")){
							i = 0;
							leftTv.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if(webview.canGoBack()){
										webview.goBack();
										titleTv.setText("物业报修");
										rightTv.setText("");
										rightTv.setBackgroundResource(R.drawable.invitationrecord);
									}else{
										finish();
									}
								}
							});
						}
						// false lets the WebView load the URL itself, after the listener swap
						// above.
						return false;
				}
			});
			//加载地址
			webview.loadUrl(urlApply);
			//添加图片
			webview.setWebChromeClient(new WebChromeClient(){
				// Each overload stores the callback before starting the picker; a second request
				// before a result overwrites the first.
				public void openFileChooser(ValueCallback<Uri> uploadMsg){
					mUploadMessage = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					startActivityForResult( Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
				}

				public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ){
					mUploadMessage = uploadMsg;
					Intent i = new Intent( Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("*/*");
					startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
				}

				public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
					mUploadMessage = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
				}

				@Override
				public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> callback, FileChooserParams params) {
					openFileChooser(new ValueCallback<Uri>() {
						public void onReceiveValue(Uri uri) {
							callback.onReceiveValue(uri == null ? null : new Uri[] { uri });
						}
					});
					return true;
				}
			});
		}else{
		//在没有网络的情况下
			if (toast == null) {
				toast = Toast.makeText(this, "当前无网络", Toast.LENGTH_SHORT); //小时长
			} else { //优化处理
				toast.cancel();
				toast = Toast.makeText(this, "当前无网络", Toast.LENGTH_SHORT); //小时长
			}
			toast.show();//显示
		}
	}

	private static boolean isSameOrigin(String url, String base) {
		if (url == null || base == null) {
			return false;
		}
		Uri target = Uri.parse(url);
		Uri origin = Uri.parse(base);
		return target.getScheme() != null && target.getScheme().equalsIgnoreCase(origin.getScheme())
				&& target.getHost() != null && target.getHost().equalsIgnoreCase(origin.getHost())
				&& target.getPort() == origin.getPort();
	}

	@Override
	protected void getData(String result, int dataId) {
	
	}
	
	@Override
	public void onClick(View arg0) {
		Intent intent;
		switch (arg0.getId()) {
			case R.id.title_leftTv:
				// Used until the success page replaces this listener: step back if history exists,
				// else finish and start MainFragmentActivity.
				if(webview.canGoBack()){
					webview.goBack();
					titleTv.setText("物业报修");
				}else{
				finish();
				//跳转回首页
				intent = new Intent(this, MainFragmentActivity.class);
				startActivity(intent);
			}
			break;
			case R.id.title_rightTv:
				//跳转到报修记录
				intent = new Intent(this, RepairListActivity.class);
				startActivity(intent);
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE){
			if (null == mUploadMessage)
				return;
			Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
					: intent.getData();
			// OK with no intent counts as a camera capture: an existing file at mCameraFilePath
			// becomes the result and is announced to the media scanner.
			if (result == null && intent == null
					&& resultCode == Activity.RESULT_OK) {
				File cameraFile = new File(mCameraFilePath);
				if (cameraFile.exists()) {
					result = Uri.fromFile(cameraFile);
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
				}
			}
			// Answered even with null so the page learns the pick ended, then cleared so it runs
			// once.
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}
}
