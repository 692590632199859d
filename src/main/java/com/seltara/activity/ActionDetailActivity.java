/*
 * Detail page for a home banner or a hot activity, shown in a web view through
 * WebPageActivity.showPage. The title and address come from the intent extras, and an extra close
 * button leaves the page at once instead of stepping back through the web history.
 */
package com.seltara.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.seltara.R;
import com.seltara.dao.HotActionDao;
import com.seltara.util.Constant;

/**
 * 首页banner和热门活动的详情页
 */
public class ActionDetailActivity extends WebPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // banner传title，热门活动传action
        String title = getIntent().getStringExtra("title");
        HotActionDao action = (HotActionDao) getIntent().getSerializableExtra("action");
        // A non-empty title extra wins; the action's title is used only when the title is empty
        // and an action was passed.
        if (TextUtils.isEmpty(title) && action != null)
            title = action.getTitle();
        String url = getIntent().getStringExtra("url");
        // Without a url extra, the address is the activity-detail base address followed by the id
        // extra.
        if (TextUtils.isEmpty(url))
            url = Constant.actionDetailUrl + getIntent().getStringExtra("id");
        showPage(R.layout.action_detail, R.id.action_detail_webview, TextUtils.isEmpty(title) ? "活动详情" : title, url);
        // The close view exists only after showPage has set the layout, so it is looked up here,
        // after that call.
        View shutTv = findViewById(R.id.shut_html);
        shutTv.setVisibility(View.VISIBLE);
        shutTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
