package com.seltara.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.seltara.R;
import com.seltara.dao.HotActionDao;
import com.seltara.util.Constant;

/**
 * 首页banner和热门活动的详情页
 */
public class ActionDetailActivity extends BaseActivity implements View.OnClickListener {
    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.action_detail);
        TextView leftTv = (TextView) findViewById(R.id.title_leftTv);
        leftTv.setBackgroundResource(R.drawable.back);
        leftTv.setOnClickListener(this);
        View shutTv = findViewById(R.id.shut_html);
        shutTv.setVisibility(View.VISIBLE);
        shutTv.setOnClickListener(this);

        // banner传title，热门活动传action
        String title = getIntent().getStringExtra("title");
        HotActionDao action = (HotActionDao) getIntent().getSerializableExtra("action");
        if (TextUtils.isEmpty(title) && action != null)
            title = action.getTitle();
        ((TextView) findViewById(R.id.title_titleTv)).setText(TextUtils.isEmpty(title) ? "活动详情" : title);

        String url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url))
            url = Constant.actionDetailUrl + getIntent().getStringExtra("id");
        webview = (WebView) findViewById(R.id.action_detail_webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_leftTv:
            if (webview.canGoBack())
                webview.goBack();
            else
                finish();
            break;
        case R.id.shut_html:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void getData(String result, int dataId) {

    }
}
