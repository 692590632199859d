/*
 * Service detail page: a web view titled with the name extra loads the service-detail address
 * followed by the serverId extra, which is read through getExtras.
 */
package com.seltara.activity;

import android.os.Bundle;

import com.seltara.R;
import com.seltara.util.Constant;

/**
 * 服务详情
 */
public class ServerDetailActivity extends WebPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPage(R.layout.activity_server_detail, R.id.server_detail_webview, getIntent().getStringExtra("name"), Constant.serverDetailUrl + getIntent().getExtras().get("serverId"));
    }
}
