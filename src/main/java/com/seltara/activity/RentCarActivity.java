/*
 * Car-rental page: a web view titled "租车" loads the rental address, reusing the activity-detail
 * layout.
 */
package com.seltara.activity;

import android.os.Bundle;

import com.seltara.R;
import com.seltara.util.Constant;

/**
 * 租车
 */
public class RentCarActivity extends WebPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(R.layout.action_detail, R.id.action_detail_webview, "租车", Constant.rentCarUrl);
    }
}
