/*
 * Base for screens that show a title bar over a web page: subclasses call showPage from onCreate
 * to set the layout, title and address. Both the title back button and the device back key step
 * back through the web history first and close the screen only when there is nothing to go back
 * to.
 */
package com.seltara.activity;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.seltara.R;

/**
 * 标题栏加网页的界面：返回先在网页中后退，没有可后退的页面时关闭
 */
public abstract class WebPageActivity extends BaseActivity {
    WebView webview;

    protected void showPage(int layout, int webviewId, String title, String url) {
        setContentView(layout);
        TextView leftTv = (TextView) findViewById(R.id.title_leftTv);
        leftTv.setBackgroundResource(R.drawable.back);
        leftTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webview.canGoBack())
                    webview.goBack();
                else
                    finish();
            }
        });
        ((TextView) findViewById(R.id.title_titleTv)).setText(title);
        webview = (WebView) findViewById(webviewId);
        // JavaScript and DOM storage are enabled for the loaded pages.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Setting a plain WebViewClient keeps link navigation inside this web view.
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // webview is set only in showPage, so subclasses must call it in onCreate before any key
        // event arrives.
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
