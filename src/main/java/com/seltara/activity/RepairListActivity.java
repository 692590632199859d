/*
 * Shows the repair record list from Constant.repairListUrl in a WebView; the load starts before
 * the network check, which only decides between installing a WebViewClient and showing a
 * no-network toast. The client injects the cached sessionId into pages from the list or form
 * origin and loads each followed link itself. For each link it retitles the header by page kind
 * and replaces leftTv's listener. The int extra "i" (default -1) decides whether back from the
 * list page reopens RepairActivity.
 */
package com.seltara.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.seltara.R;
import com.seltara.util.Constant;
import com.seltara.util.Util;

/**
 * 物业报修的报修记录
 */

public class RepairListActivity extends BaseActivity implements OnClickListener{
	TextView leftTv;
	TextView titleTv;
	TextView rightTv;
	Toast toast;
	WebView repair_list_webview;
	String urlList;
	String urlApply;
	String urlSuccess;
	int i;
	String sessionId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repair_list);

		//得到传递过来的报修成功的intent整型的值
		Intent intent = getIntent();
		i = intent.getIntExtra("i", -1);
		System.out.println("传递过来的整型的值是::" + i);
		sessionId = Util.getParamFromCache(this, "sessionId");
		//返回
		leftTv = (TextView) findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(this);

		//头部title
		titleTv = (TextView) findViewById(R.id.title_titleTv);
		titleTv.setText("报修记录");

		//右上角
		rightTv = (TextView) findViewById(R.id.title_rightTv);
		rightTv.setVisibility(View.GONE);

		//初始化控件
		repair_list_webview = (WebView) findViewById(R.id.repair_list_webview);
		repair_list_webview.getSettings().setDomStorageEnabled(true);//WebView加载web资源
		repair_list_webview.getSettings().setJavaScriptEnabled(true);//支持对JS的调用
		//报修记录列表页
		urlList = Constant.repairListUrl;
		//提交成功详情页
		urlSuccess = Constant.repairApplyUrl + "sessionId=" + sessionId + "&source=android";
		//显示报修记录首页
		repair_list_webview.loadUrl(urlList);

		if(isNetworkConnected()){
			//设置点击之后仍要以webview	的形式跳转到下一个网页(本应用内)
			repair_list_webview.setWebViewClient(new WebViewClient(){
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					//将客户端的sessionId传递到网页的一个隐藏字段内
					if (isSameOrigin(url, urlList) || isSameOrigin(url, Constant.repairApplyUrl)) {
						repair_list_webview.loadUrl("javascript:setSessionId('" + sessionId + "', 'android')");
					}
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					System.out.println("点击返回时将要展示的页面的url是::" + url);
					if(url.contains("repair/repair_list")){//报修列表页
						titleTv.setText("报修记录");
						leftTv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								//由物业报修发起时的情况
								if(url.contains("repair/repair_list") && i == 0){
									//返回物业报修页
									Intent intent = new Intent(RepairListActivity.this, RepairActivity.class);
									startActivity(intent);
									titleTv.setText("报修记录");
								}else{
									finish();
								}
							}
						});
						view.loadUrl(url);
					}else if(url.contains("repair_detail.html")){//报修的详情页
						titleTv.setText("报修详情");
						//点击左上角的返回时的监听时间
						leftTv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								//当前页面为报修成功的详情页
								if(repair_list_webview.getOriginalUrl().contains("repair_detail.html")){
									if(repair_list_webview.canGoBack()){
										repair_list_webview.goBack();
										titleTv.setText("报修记录");
									}
								//当前页面为报修记录列表页
								}else if(repair_list_webview.getOriginalUrl().contains("repair/repair_list")){
									Intent intent = new Intent(RepairListActivity.this, RepairActivity.class);
									startActivity(intent);
									titleTv.setText("报修记录");
								}
								repair_list_webview.getOriginalUrl();
							}
						});
						view.loadUrl(url);
					}else{
						view.loadUrl(url);
					}
					// true because every branch has already called view.loadUrl, so the WebView
					// must not load the URL again.
					return true;
				}
			});
		}else{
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
				// Until the first followed link replaces leftTv's listener, back opens
				// RepairActivity without finishing this one.
				intent = new Intent(this, RepairActivity.class);
				startActivity(intent);
				break;
		}
	}
}
