/*
 * Collects a feedback text and an optional picture and posts them to the feedback URL. The send
 * button is disabled on tap. Without a picture the text goes out at once with an empty picId;
 * otherwise sendPicToServer uploads the picture on a worker thread, and the handler's message 2
 * sends the text with the returned id. Pictures come from the camera or gallery via a popup and
 * are re-encoded into feedback.jpeg, whose path in imagePath marks a picture as attached; getData
 * reports the result and closes the screen on success.
 */
package com.seltara.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltara.R;
import com.seltara.dao.ServerResultDao;
import com.seltara.util.Constant;
import com.seltara.util.JsonUtil;
import com.seltara.util.MD5Utils;
import com.seltara.util.MyLog;
import com.seltara.util.UpLoadUtil;
import com.seltara.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener{
	TextView leftTv;
	TextView contentNoTv;
	ImageView chooseImg;
	EditText contentEt;
	TextView rightTv;
	ImageView deleteImg;
	
	private PopupWindow popWindow;
	Bitmap bitmap=null;
	/**
	 * Fixed file the camera app writes into through EXTRA_OUTPUT; request 1 in onActivityResult
	 * decodes the photo from here rather than from the result intent.
	 */
	String camaraImagePath= Environment.getExternalStorageDirectory() + File.separator + "camara.jpeg";
	Uri camaraUri = Uri.fromFile(new File(camaraImagePath));
	/**
	 * Null means no picture is attached; it is set only after feedback.jpeg has been written and
	 * is cleared again by the delete button.
	 */
	String imagePath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		leftTv=(TextView)findViewById(R.id.title_leftTv);
		leftTv.setBackgroundResource(R.drawable.back);
		leftTv.setOnClickListener(this);
		TextView titleTv=(TextView)findViewById(R.id.title_titleTv);
		titleTv.setText("意见反馈");
		rightTv=(TextView)findViewById(R.id.title_rightTv);
		rightTv.setText("发送");
		rightTv.setOnClickListener(this);
		
		contentNoTv=(TextView)findViewById(R.id.feedback_contentNoTv);
		contentEt=(EditText)findViewById(R.id.feedback_contentEt);
		contentEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Lengths up to 200 go to the handler as message 0 for the counter; past 200 only
				// a toast is shown and the text is not cut, so the counter keeps its last value
				// while the user types on.
				if(s.length()<=200){
					Message msg=new Message();
					msg.what=0;
					msg.obj=s.length();
					handler.sendMessage(msg);
				}else{
					Util.MyToast(FeedbackActivity.this, "最多输入200字");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		chooseImg=(ImageView)findViewById(R.id.feedback_chooseImg);
		deleteImg=(ImageView)findViewById(R.id.feedback_deleteImg);
		chooseImg.setOnClickListener(this);
		deleteImg.setOnClickListener(this);
		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_leftTv:
			finish();
			break;
		case R.id.title_rightTv:
			//防止多次点击发送按钮
			rightTv.setClickable(false);
			// Empty content re-enables the button at once, because no request will follow to do
			// it.
			if(Util.isNull(contentEt.getText().toString())){
				Toast.makeText(FeedbackActivity.this, "请输入您对我们的意见和建议", Toast.LENGTH_SHORT).show();
				rightTv.setClickable(true);

				return;
			}else{
				//如果用户没有选择图片直接把信息发送即可
				if(imagePath==null){
					Map<String, String> postParamsMap=new HashMap<String, String>();
					postParamsMap.put("content",contentEt.getText().toString());
					postParamsMap.put("picId", "");
					Gson gson=new Gson();
					String json=gson.toJson(postParamsMap);
					// Same token scheme as the handler's message 2: MD5 over UTF-8 of the map's
					// JSON plus "android".
					String url=Constant.feedbackUrl+"?token="+MD5Utils.MD5Encode(json+"android", "UTF-8");
					sendDataToServer(postParamsMap, url, 1);
				}else{
				//如果用户选择了图片，那么先把图片信息发送到另一个服务
					sendPicToServer();
				}
			}
			
			break;
		case R.id.feedback_chooseImg:
			showPopupWindow(chooseImg);
			break;
		case R.id.feedback_deleteImg:
			chooseImg.setImageResource(R.drawable.upload);
			deleteImg.setVisibility(View.GONE);
			imagePath=null;
			break;
//以下是popWindow里面的按钮点击，拍照或者从相册选择
		case R.id.pictrue_takePhotoTv:
			// Request code 1 matches the camera branch of onActivityResult.
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");  
			//下面这句指定调用相机拍照后的照片存储的路径
			intent.putExtra(MediaStore.EXTRA_OUTPUT, camaraUri); 
			startActivityForResult(intent, 1);  
			popWindow.dismiss();
			break;
		case R.id.pictrue_galleryTv:
			Intent intent2 = new Intent(Intent.ACTION_PICK,null);  
			intent2.setType("image/*");  
			startActivityForResult(intent2, 2);  
			popWindow.dismiss();
			break;
		case R.id.pictrue_cancleTv:
			popWindow.dismiss();
			break;
		// Tapping the area above the popup's buttons closes it just like the cancel entry.
		case R.id.pictrue_aboveTv:
			popWindow.dismiss();
			break;
		}
	}
	 /**
	  * Runs only with a network connection; otherwise it re-enables the send button and toasts.
	  * The worker thread uploads the file at imagePath and, on notify code "0001", passes the
	  * returned picture id to the handler as message 2. A null upload result or any other code
	  * re-enables the button and shows an error.
	  */
	 public void sendPicToServer() {
		 if(isNetworkConnected()){
				new Thread() {
					public void run() {
						//获取图片的宽高
			            BitmapFactory.Options options = new BitmapFactory.Options();
			            // 设置为true,decodeFile先不创建内存，只获取一些解码边界信息即图像大小信息
			            options.inJustDecodeBounds = true;
			            // With inJustDecodeBounds set, decodeFile allocates no pixels and only
			            // fills outWidth and outHeight, which are -1 if the file cannot be
			            // decoded; these sizes are passed to the upload call.
			            BitmapFactory.decodeFile(imagePath,options);
			            int wight=options.outWidth;
			            int height=options.outHeight;
			            MyLog.e(FeedbackActivity.this, "wight:"+wight);
			            MyLog.e(FeedbackActivity.this, "height:"+height);
						String result=UpLoadUtil.multiPart(imagePath, FeedbackActivity.this, wight, height);
						MyLog.e(FeedbackActivity.this, "upload result:"+result);
						if(result==null){
							Util.MyToast(FeedbackActivity.this, "网络出错，请重试");
							rightTv.setClickable(true);
						}else{
							ServerResultDao dao=JsonUtil.getServerResult(result);
							if (dao.getNotifyCode().equals("0001")) {
								//获取图片的ID
								String imageId=JsonUtil.getStringValue(dao.getResponseData(), "id");
								Message msg=new Message();
								msg.what=2;
								msg.obj=imageId;
								handler.sendMessage(msg);
							}else{
								rightTv.setClickable(true);

								Util.MyToast(FeedbackActivity.this, "上传图片失败");
							}
						}
						
					};
				}.start();
			}else{
				//当网络不可用，防止出现点击了发送，却没有任何反应
				rightTv.setClickable(true);
				Toast.makeText(FeedbackActivity.this, "网络不可用", Toast.LENGTH_SHORT).show();
			}	
	}

	/**
	 * Bound to the main thread, so the counter update and the second request run there; message 0
	 * carries the text length, message 2 the uploaded picture id.
	 */
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				contentNoTv.setText(""+msg.obj);
				break;
			case 2:
				String imageId=""+msg.obj;
				Map<String, String> postParamsMap=new HashMap<String, String>();
				postParamsMap.put("content",contentEt.getText().toString());
				postParamsMap.put("picId", imageId);
				Gson gson=new Gson();
				String json=gson.toJson(postParamsMap);
				String url=Constant.feedbackUrl+"?token="+MD5Utils.MD5Encode(json+"android", "UTF-8");
				sendDataToServer(postParamsMap, url, 1);
				break;
			case 3:
				finish();
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * 显示选择图片的popwindow
	 * 
	 * @param parent
	 *            显示的根布局，相对此布局的位置
	 */
	private void showPopupWindow(View parent) {

		// The popup is inflated once and reused; its four buttons use this activity as listener,
		// so their taps arrive in onClick.
		if (popWindow == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.pictrue,	null);
			popWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
			TextView aboveTv=(TextView)view.findViewById(R.id.pictrue_aboveTv);
			aboveTv.setOnClickListener(this);
			TextView takePhotoTv=(TextView)view.findViewById(R.id.pictrue_takePhotoTv);
			takePhotoTv.setOnClickListener(this);
			TextView galleryTv=(TextView)view.findViewById(R.id.pictrue_galleryTv);
			galleryTv.setOnClickListener(this);
			TextView cancleTv=(TextView)view.findViewById(R.id.pictrue_cancleTv);
			cancleTv.setOnClickListener(this);
		}
		
		popWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(true);

		// On older platform versions a PopupWindow without a background ignores outside touches
		// and the back key, so setOutsideTouchable alone would not dismiss it.
		popWindow.setBackgroundDrawable(new BitmapDrawable());// 背景必须设置
		popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}
	
	
    /**
     * 图片缩放,newWidth、newHeight为缩放的目标宽度和高度
     */
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth,  
            double newHeight) {  
        // 获取这个图片的宽和高  
        float width = bgimage.getWidth();  
        float height = bgimage.getHeight();  
        // 创建操作图片用的matrix对象  
        Matrix matrix = new Matrix();  
        // 计算宽高缩放率  
        float scaleWidth = ((float) newWidth) / width;  
        // Example: an 800×600 bitmap zoomed to 400×300 gets scale factors 0.5 and 0.5; width and
        // height stay the source size and the matrix does the resizing.
        float scaleHeight = ((float) newHeight) / height;  
        // 缩放图片动作  
        matrix.postScale(scaleWidth, scaleHeight);  
        // createBitmap draws the whole source area through the matrix with filtering on, so the
        // result has the target size.
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,(int)height, matrix, true);  
        return bitmap;  
    } 
	/**
	 * Handles the reply to the feedback post for both paths; each branch re-enables the send
	 * button, and only a "0001" reply with non-empty data whose succeed flag is true closes the
	 * screen.
	 */
	@Override
	protected void getData(String result, int dataId) {
		switch (dataId) {
		case 1:
			ServerResultDao dao=JsonUtil.getServerResult(result);
			if(dao.getNotifyCode().equals("0001")){
				// An empty response body counts as a failure even with notify code "0001".
				if(!TextUtils.isEmpty(dao.getResponseData())){
					boolean isSucceed=JsonUtil.getBooleanValue(dao.getResponseData(), "succeed");
					if(isSucceed){
						Util.MyToast(FeedbackActivity.this, "意见反馈成功！");
						rightTv.setClickable(true);
						
						finish();
					}else{
						Util.MyToast(FeedbackActivity.this, "意见反馈失败");
						rightTv.setClickable(true);
					}
				}else{
					Util.MyToast(FeedbackActivity.this, "意见反馈失败");
					rightTv.setClickable(true);
				}
			}else{
				Util.MyToast(FeedbackActivity.this, "意见反馈失败"+dao.getNotifyInfo());
				rightTv.setClickable(true);

			}
			break;
		default:
			break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("", "requestCode::"+requestCode+";resultCode::"+resultCode+",data::"+data);
		switch (requestCode) {
		case 1:
			if (resultCode != RESULT_CANCELED) {
				// The photo is read back from the camera's output file, shown, and re-encoded at
				// JPEG quality 100 into feedback.jpeg; imagePath is set only after the write
				// finishes, and a write error goes through onClick(deleteImg) to clear the preview
				// and the path.
				bitmap = BitmapFactory.decodeFile(camaraImagePath);
				chooseImg.setImageBitmap(bitmap);
				deleteImg.setVisibility(View.VISIBLE);
				// Both branches write the same feedback.jpeg, so a new pick replaces the previous
				// picture.
				File file = new File(Environment.getExternalStorageDirectory(), "/feedback.jpeg");
				try {
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
					imagePath=file.getAbsolutePath();
					Log.e("", "imagePath::"+imagePath);
				} catch (FileNotFoundException e) {
					onClick(deleteImg);// 图片没存下来，撤销选择
				} catch (IOException e) {
					onClick(deleteImg);
				}
			}
			break;
		case 2:
			if (resultCode != RESULT_CANCELED) {
				try {
					ContentResolver resolver = getContentResolver();
					// Any exception in this block, including one from a missing result intent,
					// resets the selection through onClick(deleteImg).
					Uri originalUri = data.getData();
					Log.e("", "originalUri::"+originalUri);
					Bitmap bm = MediaStore.Images.Media.getBitmap(resolver, originalUri);
					chooseImg.setImageBitmap(bm);
					deleteImg.setVisibility(View.VISIBLE);
					File file = new File(Environment.getExternalStorageDirectory(), "/feedback.jpeg");
					FileOutputStream out = new FileOutputStream(file);
					bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
					imagePath=file.getAbsolutePath();
					Log.e("", "imagePath::"+imagePath);
				} catch (Exception e) {
					onClick(deleteImg);// 图片没存下来，撤销选择
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
