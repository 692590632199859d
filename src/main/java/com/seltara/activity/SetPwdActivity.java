/*
 * Change-password screen: the back control closes it, and the save control runs input checks
 * before sending the old, new and confirmation passwords to the server. Each failed check shows
 * one toast and stops there, so only the first problem is reported. A passing form becomes JSON,
 * is hashed into a token query parameter and is sent with data id 1. getData handles the reply,
 * caching the new password and closing the screen only on a reported success.
 */
package com.seltara.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltara.R;
import com.seltara.dao.ServerResultDao;
import com.seltara.util.Constant;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码界面
 */
public class SetPwdActivity extends BaseActivity{
	EditText oldpwdEt;
	EditText newpwdEt;
	EditText affirmpwdEt;
	TextView leftTv;
	TextView rightTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setpwd);
		
		((TextView)findViewById(R.id.title_titleTv)).setText("密码设定");
		leftTv=(TextView)findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SetPwdActivity.this.finish();
			}
		});
		rightTv=(TextView)findViewById(R.id.title_rightTv);
		rightTv.setText("保存");
		rightTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in order and stop at the first failure. The old password is checked
				// only for being empty and for the 6-character minimum. The new and confirmation
				// passwords must each be 6 to 20 characters long. For example, a 21-character new
				// password gets the over-20 toast, and only a matching pair of valid lengths
				// reaches the request.
				if(Util.isNull(oldpwdEt.getText().toString())){
					Toast.makeText(SetPwdActivity.this, "请输入您的旧密码", Toast.LENGTH_SHORT).show();
				}else if(oldpwdEt.getText().toString().length()<6){
					Toast.makeText(SetPwdActivity.this, "密码最小为6位", Toast.LENGTH_SHORT).show();
				}else if(Util.isNull(newpwdEt.getText().toString())){
					Toast.makeText(SetPwdActivity.this, "请输入您的新密码", Toast.LENGTH_SHORT).show();
				}else if(newpwdEt.getText().toString().length()>20){
					Toast.makeText(SetPwdActivity.this, "新密码字数超过20位", Toast.LENGTH_SHORT).show();
				}else if(newpwdEt.getText().toString().length()<6){
					Toast.makeText(SetPwdActivity.this, "新密码字数小于6位", Toast.LENGTH_SHORT).show();
				}else if(Util.isNull(affirmpwdEt.getText().toString())){
					Toast.makeText(SetPwdActivity.this, "请输入您的确认密码", Toast.LENGTH_SHORT).show();
				}else if(affirmpwdEt.getText().toString().length()>20){
					Toast.makeText(SetPwdActivity.this, "确认密码字数超过20位", Toast.LENGTH_SHORT).show();
				}else if(affirmpwdEt.getText().toString().length()<6){
					Toast.makeText(SetPwdActivity.this, "确认密码字数小于6位", Toast.LENGTH_SHORT).show();
				}else if(!newpwdEt.getText().toString().equals(affirmpwdEt.getText().toString())){
					Toast.makeText(SetPwdActivity.this, "确认密码和新密码不一致", Toast.LENGTH_SHORT).show();
				}else{
					// The same map is sent as the request body and is also turned into JSON for
					// the token, so any key added here changes the token too.
					Map<String,String> orbjectMap=new HashMap<String,String>();
					orbjectMap.put("oldPassword", oldpwdEt.getText().toString());
					orbjectMap.put("password", newpwdEt.getText().toString());
					orbjectMap.put("passwordConfirmed", affirmpwdEt.getText().toString());
					Gson gson=new Gson();
					String jsonStr=gson.toJson(orbjectMap);
					// The token is the MD5 of the JSON text followed by "android", appended to the
					// URL as a query parameter.
					String reallyUrl=Constant.changePasswordUrl+"?token="+MD5Utils.MD5Encode(jsonStr+"android","UTF-8");
					// The 1 is the data id that getData switches on to handle this reply.
					sendDataToServer(orbjectMap,reallyUrl,1);
					
				}
			}
		});
		
		// These views are looked up after the listeners are attached; this works because clicks
		// only arrive after onCreate returns.
		oldpwdEt=(EditText)findViewById(R.id.setpwd_oldpwdEt);
		newpwdEt=(EditText)findViewById(R.id.setpwd_newpwdEt);
		affirmpwdEt=(EditText)findViewById(R.id.setpwd_affirmpwdEt);
		
	}
	
	/**
	 * 获取服务器数据后的回调函数
	 */
	@Override
	protected void getData(String result, int dataId) {
		switch (dataId) {
		case 1:
			ServerResultDao dao=JsonUtil.getServerResult(result);
			System.out.println("修改密码返回的数据::"+dao.toString());
			// Only notify code "0001" leads to reading the succeed flag; any other code shows the
			// server's notify info instead.
			if(dao.getNotifyCode().equals("0001")){
				boolean isSucceed=JsonUtil.getBooleanValue(dao.getResponseData(), "succeed");
				if(isSucceed){
					Util.MyToast(this, "密码修改成功");
					// The cached password is replaced only after the server confirms the change,
					// using the value still in the new-password field.
					Util.setParamToCache(this, "pwd", newpwdEt.getText().toString());
					finish();
				}else{
					Util.MyToast(this, "密码修改失败");
				}
			}else{
				Util.MyToast(this, dao.getNotifyInfo());
			}
			break;
		default:
			break;
		}
	}
	

}
