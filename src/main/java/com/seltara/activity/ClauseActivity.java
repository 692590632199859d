/*
 * Shows the registration agreement by reusing the action_detail layout, loading Constant.clauseUrl
 * into its WebView with JavaScript enabled, and letting the title bar's back button close the
 * screen.
 */
package com.seltara.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.seltara.R;
import com.seltara.util.Constant;

public class ClauseActivity extends BaseActivity {
	TextView leftTv;
	WebView webview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_detail);
		leftTv=(TextView)findViewById(R.id.title_leftTv);
		leftTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		leftTv.setBackgroundResource(R.drawable.back);
		TextView titleTv=(TextView)findViewById(R.id.title_titleTv);
		titleTv.setText("注册协议");
		webview=(WebView)findViewById(R.id.action_detail_webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(Constant.clauseUrl);
	}
	/**
	 * Empty because this screen sends no requests through sendDataToServer.
	 */
	@Override
	protected void getData(String result, int dataId) {
		
	}

}
