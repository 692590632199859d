/*
 * Account-security screen: the title-bar back button closes it and the set-password entry opens
 * SetPwdActivity. It sends no requests, so getData has nothing to handle.
 */
package com.seltara.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.seltara.R;

/**
 * 账号安全
 */
public class AccountSafeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountsafe);
        TextView leftTv = (TextView) findViewById(R.id.title_leftTv);
        leftTv.setBackgroundResource(R.drawable.back);
        leftTv.setOnClickListener(this);
        ((TextView) findViewById(R.id.title_titleTv)).setText("账号安全");
        findViewById(R.id.accountsafe_setpwdTv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both listeners set in onCreate arrive here and are told apart by view id; any other id
        // is ignored.
        switch (v.getId()) {
        case R.id.title_leftTv:
            finish();
            break;
        case R.id.accountsafe_setpwdTv:
            startActivity(new Intent(this, SetPwdActivity.class));
            break;
        default:
            break;
        }
    }

    /**
     * Required by BaseActivity, but nothing in this screen calls sendDataToServer, so no reply
     * ever reaches it.
     */
    @Override
    protected void getData(String result, int dataId) {

    }
}
