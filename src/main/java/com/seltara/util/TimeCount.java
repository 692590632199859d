/*
 * Drives a countdown on a captcha resend button: each tick disables it and shows the seconds left,
 * and finishing re-enables it with finishText. Nothing runs until start() is called.
 */
package com.seltara.util;

import android.os.CountDownTimer;
import android.widget.Button;

public class TimeCount extends CountDownTimer {
	  Button btn_reget_captcha;
	  String finishText ;
	  public TimeCount(long millisInFuture, long countDownInterval,Button b,String finishText) {
	   super(millisInFuture, countDownInterval);
	   this.btn_reget_captcha=b;
	   this.finishText=finishText;
	  }

	  @Override
	  public void onFinish() {
	   btn_reget_captcha.setText(finishText);
	   btn_reget_captcha.setClickable(true);
	  }

	  @Override
	  public void onTick(long millisUntilFinished) {
	   btn_reget_captcha.setClickable(false);
	   // Integer division truncates, so 59500 ms left shows 59.
	   btn_reget_captcha.setText(millisUntilFinished / 1000 + "秒后可重新发送");
	  }

 }
