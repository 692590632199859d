/*
 * Shows the outcome of a scanned visitor invitation passed in as the serializable extra
 * "invitation". getIsAvailable() == 1 takes precedence; otherwise state 0 shows the failure
 * screen, 2 the invalid screen and 1 the success screen, while any other state leaves the layout
 * as inflated. success() fills the two result lines, coloring the inviter, time and visitor name.
 */
package com.seltara.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltara.R;
import com.seltara.dao.InvitationDao;
import com.seltara.util.MyLog;

/**
 * 扫码结果
 */
public class ScanResultActivity extends BaseActivity{
	
	TextView leftTv;
	TextView resultTv;
	TextView resultTv1;
	TextView resultTv2;
	ImageView resultImg;
	InvitationDao dao;

	/**
	 * Needs dao and every result view assigned, so it may run only after onCreate has found them.
	 */
	public void success(){
		
		resultImg.setBackgroundResource(R.drawable.scansuccess);
		resultTv.setText(getString(R.string.scansuccess));
		StringBuilder builder = new StringBuilder();
		builder.append(dao.getInviter()).append("于").append(dao.getVisiteTime()).append("邀请访客");
		SpannableStringBuilder builder1 = new SpannableStringBuilder(builder.toString());
		// The first span covers the inviter; the second starts one char later to skip the one-char
		// joining word and ends four chars before the end to leave off the fixed tail, so it
		// covers just the time. Example: a 2-char inviter and 5-char time give length 12, spans
		// [0,2) and [3,8).
		builder1.setSpan(new ForegroundColorSpan(Color.parseColor("#00AAFF")), 0, dao.getInviter().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder1.setSpan(new ForegroundColorSpan(Color.parseColor("#00AAFF")), dao.getInviter().length()+1, builder1.length()-4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		resultTv1.setText(builder1);
		SpannableStringBuilder builder2 = new SpannableStringBuilder(dao.getVisitorName()+"入园，请放行!");
		builder2.setSpan(new ForegroundColorSpan(Color.parseColor("#00AAFF")), 0, dao.getVisitorName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		resultTv2.setText(builder2);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanresult);
		
		dao = (InvitationDao) getIntent().getSerializableExtra("invitation");
		MyLog.e(this, "InvitationDao:"+dao.toString());
		
		leftTv = (TextView) findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		TextView titleTv = (TextView) findViewById(R.id.title_titleTv); //设置头标题
		titleTv.setText("扫描结果");
		
		resultImg = (ImageView) findViewById(R.id.scanresult_img);//扫码结果
		resultTv = (TextView) findViewById(R.id.scanresult_tv);//扫码失败无效提示
		resultTv1 = (TextView) findViewById(R.id.scanresult_strTv1);//具体结果
		resultTv2 = (TextView) findViewById(R.id.scanresult_strTv2);

		if(dao.getIsAvailable() == 1){//访客到园
			success();
		}else if(dao.getState() == 0){//失败
			resultImg.setBackgroundResource(R.drawable.scanfail);
			resultTv.setText(getString(R.string.scanfail));
			resultTv1.setText(getString(R.string.scanfailString));
			// null clears the second line, which only the success screen fills.
			resultTv2.setText(null);
		}else if(dao.getState() == 2){//无效
			resultImg.setBackgroundResource(R.drawable.scaninvalid);
			resultTv.setText(getString(R.string.scaninvalid));
			resultTv1.setText(getString(R.string.scaninvalidString));
			resultTv2.setText(null);
		}else if(dao.getState()==1){
			success();
		}
	}

	@Override
	protected void getData(String result, int dataId) {
		
	}

}
