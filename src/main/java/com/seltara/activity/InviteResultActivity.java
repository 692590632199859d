/*
 * Shows the details of one visitor invitation and lets the user share an access link by WeChat,
 * SMS or clipboard. onCreate fills name, phone, time and the URL holder from intent extras, read
 * either as separate extras (index "1") or from an InvitationResultDao (index "2"). The share
 * button must be tapped first: it builds times, msg and sendMsg and opens the popup, and the
 * popup's share options then read those fields. The title back arrow returns to
 * MainFragmentActivity, while the hardware back key goes to InviteRecordActivity.
 */
package com.seltara.activity;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.seltara.R;
import com.seltara.dao.InitiateInvitationDao;
import com.seltara.dao.InvitationResultDao;
import com.seltara.util.Constant;
import com.seltara.util.MyLog;
import com.seltara.util.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

//发起邀约
public class InviteResultActivity extends BaseActivity implements View.OnClickListener{
	TextView leftTv;
	TextView userNameTv,inviteNameTv,phoneTv,timeTv;
	Button shareBtn;
	String time;
	/**
	 * Dash-separated parts of time; index 1 is shown as the month and index 2 as the day, so time
	 * needs at least three dash-separated parts.
	 */
	String []times;
    String name;
    String phone;
    /**
     * sendMsg is the shareable link and msg is the SMS text placed before it; both are set only
     * when the share button is tapped.
     */
    String sendMsg;
    String msg;
    PopupWindow popWin;
    InitiateInvitationDao initiateInvitationDao;//URL使用
    IWXAPI api;//微信发送需要使用
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitesuccess);
		// index selects which extras carry the invitation; with any other value the fields stay
		// unset.
		String index=getIntent().getStringExtra("index");
		if (index.equals("1")) {
			initiateInvitationDao=(InitiateInvitationDao) getIntent().getSerializableExtra("initiateInvitationDao");
			name=getIntent().getStringExtra("name");
			phone=getIntent().getStringExtra("phone");
			time=getIntent().getStringExtra("time");
		}else if (index.equals("2")) {
			InvitationResultDao invitationResultDao =(InvitationResultDao) getIntent().getSerializableExtra("InvitationResultDao");
			// The record is wrapped in an InitiateInvitationDao so the share code reads the URL
			// the same way for both sources.
			initiateInvitationDao=new InitiateInvitationDao(invitationResultDao.getId(), invitationResultDao.getUrl(), invitationResultDao.getVisiteTime());
			name=invitationResultDao.getVisitorName();
			phone=invitationResultDao.getVisitorMobile();
			time=invitationResultDao.getVisiteTime();
		}
		leftTv=(TextView) findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(this);
		TextView titleTv=(TextView) findViewById(R.id.title_titleTv);
		titleTv.setText("访客邀约");
		userNameTv=(TextView) findViewById(R.id.invitesuccess_usernameTv);
		inviteNameTv=(TextView) findViewById(R.id.invitesucess_nameTv);
		phoneTv=(TextView) findViewById(R.id.invitesucess_phoneTv);
		timeTv=(TextView) findViewById(R.id.invitesucess_dateTv);
		shareBtn=(Button) findViewById(R.id.invitesucess_shareBtn);
		shareBtn.setOnClickListener(this);
		// Shows the logged-in user's name, taken from MainFragmentActivity's static user.
		userNameTv.setText(MainFragmentActivity.user.getName());
		inviteNameTv.setText(name);
		phoneTv.setText(phone);
		timeTv.setText(time);
	}
	@Override
	protected void getData(String result, int dataId) {
		
	}
	
	    /**
	     * Appends the current milliseconds to type, giving "webpage" followed by the timestamp
	     * digits; a null type yields the timestamp alone.
	     */
	    private String buildTransaction(final String type) {
	    	return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
					+ System.currentTimeMillis();
		}
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_leftTv:
			Intent intent=new Intent(InviteResultActivity.this, MainFragmentActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.invitesucess_shareBtn:
			// Split here rather than in onCreate, so the month and day text is built on each share
			// tap.
			times=time.split("-");
			msg="示例智慧园区通行证"+"\n"+MainFragmentActivity.user.getName()+"邀请你到示例公司。"+
			MainFragmentActivity.user.getName()+"已为您开通门禁权限, 有效期为"+times[1]+"月"+times[2]+"日整天，你可以点击链接获取门禁权限 "+"\n";
			// Keeps the invitation URL from its first "?" up to, but not including, its last "&",
			// which drops the final parameter; "x?id=5&k=a&t=9" yields "?id=5&k=a", and that is
			// appended to Constant.shareAddressUrl.
			sendMsg=(Constant.shareAddressUrl+initiateInvitationDao.getUrl().substring(initiateInvitationDao.getUrl().indexOf("?"), initiateInvitationDao.getUrl().lastIndexOf("&")));
			MyLog.e(InviteResultActivity.this, "sendMsg:"+sendMsg);
			showPopWindow(shareBtn);
			break;
		case R.id.inviteshare_wxLayout://微信分享
			popWin.dismiss();
			// The API object is created only once: first with the check flag set and the app id
			// registered, then replaced by an instance without the flag, which later clicks reuse.
			if (api == null) {
				api = WXAPIFactory.createWXAPI(InviteResultActivity.this, Constant.wx_APPID, true);
				api.registerApp(Constant.wx_APPID);
				api = WXAPIFactory.createWXAPI(InviteResultActivity.this, Constant.wx_APPID);
			}
			// The popup is already dismissed, so without WeChat the user only sees the toast.
			if (!api.isWXAppInstalled()) {
				Toast.makeText(InviteResultActivity.this, "请先安装微信", Toast.LENGTH_SHORT).show();
				return;
			}
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = sendMsg;
			WXMediaMessage wxMsg = new WXMediaMessage(webpage);
			wxMsg.title = "示例智慧园区通行证";
	        wxMsg.description = "示例智慧园区通行证 "+"我们邀请你到示例公司。"+
	        MainFragmentActivity.user.getName()+"已为您开通门禁权限, 有效期为"+times[1]+"月"+times[2]+"日整天，你可以点击链接获取门禁权限";
	        // The logo is compressed into bytes to serve as the shared card's thumbnail.
	        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logo_898);
			wxMsg.thumbData = Util.bmpToByteArray(thumb, true);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = wxMsg;
			// WXSceneSession sends the card to a chat conversation.
			req.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
			break;
		case R.id.inviteshare_msLayout://短信分享
			popWin.dismiss();
			// Opens the SMS app addressed to the visitor's phone, with msg followed by the link as
			// the body.
			Uri uri = Uri.parse("smsto:" + phone);
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
			sendIntent.putExtra("sms_body",msg+sendMsg);
			startActivity(sendIntent);
			break;
		case R.id.inviteshare_copyLayout://复制连接
			popWin.dismiss();
			// Only the link is copied, not the invitation text.
			ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			cmb.setText(sendMsg);
			break;
		case R.id.inviteshare_cancleTv://分享取消按钮
		// inviteshare_view is the popup's backdrop, so tapping it outside the options dismisses
		// the popup just as cancel does.
		case R.id.inviteshare_view:
			popWin.dismiss();
			break;
		default:
			break;
		}
	}
	//分享PopWindow
	public void showPopWindow(View parent) {  
	        // The popup is inflated once and reused; all its clickable parts route back to onClick
	        // on this activity.
	        if(popWin==null){
	    		View view = LayoutInflater.from(this).inflate(R.layout.inviteshare, null);  
	            popWin=new PopupWindow(view,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,true);
	            LinearLayout wxLayout=(LinearLayout) view.findViewById(R.id.inviteshare_wxLayout);
	            wxLayout.setOnClickListener(this);
	            LinearLayout msLayout=(LinearLayout) view.findViewById(R.id.inviteshare_msLayout);
	            msLayout.setOnClickListener(this);
	            LinearLayout copyLayout=(LinearLayout) view.findViewById(R.id.inviteshare_copyLayout);
	            copyLayout.setOnClickListener(this);
	            TextView cancleTv=(TextView) view.findViewById(R.id.inviteshare_cancleTv);
	            cancleTv.setOnClickListener(this);
	            view.findViewById(R.id.inviteshare_view).setOnClickListener(this);
	        }
	    	// These settings are reapplied on every show, including when the popup is reused.
	    	popWin.setAnimationStyle(android.R.style.Animation_InputMethod);
	        popWin.setFocusable(true);  
	        popWin.setOutsideTouchable(true);  
	        // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景  
	        popWin.setBackgroundDrawable(new BitmapDrawable());
	        popWin.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	        popWin.showAtLocation(parent, Gravity.CENTER, 0, 0);  
	    }  
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	boolean handled=false;
			// Tests the event's key code, not the keyCode argument; back finishes this screen and
			// opens InviteRecordActivity.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				Intent intent=new Intent(InviteResultActivity.this, InviteRecordActivity.class);
				startActivity(intent);
				finish();
				handled=true;
			}else{
				handled=super.onKeyDown(keyCode, event);
			}
			return handled;
		}
}
