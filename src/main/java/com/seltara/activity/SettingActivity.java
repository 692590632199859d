/*
 * Settings screen that sends every click, from the back control, account safety, clear cache and
 * logout, through one onClick switch on the view id. Logout asks for confirmation in a dialog,
 * then sends a logout request with data id 1 and opens the login screen with a jump extra. getData
 * handles the logout reply, and clears the cached session id when the reply reports success.
 */
package com.seltara.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.seltara.R;
import com.seltara.dao.ServerResultDao;
import com.seltara.util.Constant;
import com.seltara.util.DataCleanManagerUtil;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.MyLog;
import com.seltara.util.Util;
import com.seltara.view.UnifyDialog;

import java.io.File;

/**
* 设置界面
*/
public class SettingActivity extends BaseActivity implements View.OnClickListener{
	TextView leftTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		
		leftTv=(TextView)findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(this);
		
		((TextView)findViewById(R.id.title_titleTv)).setText("设置");
		((TextView)findViewById(R.id.setting_accountsafeTv)).setOnClickListener(this);
		((TextView)findViewById(R.id.setting_clearcacheTv)).setOnClickListener(this);
		
		((Button)findViewById(R.id.setting_logoutBtn)).setOnClickListener(this);
	}
	
	
	/**
	 * 获取服务器数据后的回调函数
	 */
	@Override
	protected void getData(String result, int dataId) {
		switch (dataId) {
		case 1:
			ServerResultDao dao=JsonUtil.getServerResult(result);
			// When the reply has notify code "0001" and succeed is true, the login screen is
			// started and the cached session id is set to an empty string; a false flag shows
			// nothing.
			if(dao.getNotifyCode().equals("0001")){
				boolean isSucceed=JsonUtil.getBooleanValue(dao.getResponseData(), "succeed");
				MyLog.e(this, "isSucceed:"+isSucceed);
				if(isSucceed){
					Intent intent=new Intent(this,LoginActivity.class);
					startActivity(intent);
					Util.setParamToCache(SettingActivity.this, "sessionId", "");
					finish();
				}
			}else{
				Util.MyToast(this, "登出失败"+dao.getNotifyInfo());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_leftTv:
			finish();
			break;
		case R.id.setting_accountsafeTv:
			Intent intent=new Intent(this,AccountSafeActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_clearcacheTv:
			// Clearing the cache empties the app's internal cache and deletes two image files at
			// the root of external storage, if they exist. Both paths resolve to that root even
			// though they are built in different ways.
			DataCleanManagerUtil.cleanInternalCache(this);//应用缓存
			
			File f=new File(Environment.getExternalStorageDirectory(),"/avata.jpg");
			if(f.exists()){
				f.delete();
			}
			File f1=new File(Environment.getExternalStorageDirectory()+"/feedback.jpg");
			if(f1.exists()){
				f1.delete();
			}
			Toast.makeText(SettingActivity.this, "缓存已清除", Toast.LENGTH_SHORT).show();
			break;
		case R.id.setting_logoutBtn:
			UnifyDialog.Builder builder=new UnifyDialog.Builder(this);
			builder.setMessage("您确定要退出当前账号吗?");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// With no request body, the token is just the MD5 of "android".
					String reallyUrl=Constant.logoutUrl+"?token="+MD5Utils.MD5Encode("android","UTF-8");
					sendDataToServer(null,reallyUrl,1);
					int jump=1;
					// The login screen opens right after the request is sent, without waiting for
					// getData, and carries a jump extra of 1.
					Intent intent=new Intent(SettingActivity.this,LoginActivity.class);
					intent.putExtra("jump", jump);
					System.out.println("退出时要传递的跳转标识是::"+jump);
					startActivity(intent);
					finish();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	}


}
