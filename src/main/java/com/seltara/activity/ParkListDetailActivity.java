/*
 * Park detail page: a web view titled with the name extra loads the park-detail address followed
 * by the id extra.
 */
package com.seltara.activity;

import android.os.Bundle;

import com.seltara.R;
import com.seltara.util.Constant;

/**
 * 园区详情
 */
public class ParkListDetailActivity extends WebPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(R.layout.activity_park_list_detail, R.id.main_repair_webview, getIntent().getStringExtra("name"), Constant.parkDetailUrl + getIntent().getStringExtra("id"));
    }
}
