/*
 * About screen: shows a QR code of the app download address and offers four ways to share that
 * address. WeChat friends and Moments use the WeChat SDK, sending a web-page message with the logo
 * as thumbnail. QQ and Weibo use the system share chooser with plain text.
 */
package com.seltara.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.seltara.R;
import com.seltara.util.Constant;
import com.seltara.util.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 关于我们：下载二维码和分享
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created and registered on the first WeChat share, then reused for later ones.
     */
    IWXAPI api;//微信分享需要使用
    String shareText = "示例智慧园区APP下载地址：" + Constant.appDownloadUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutshare);
        TextView leftTv = (TextView) findViewById(R.id.title_leftTv);
        leftTv.setBackgroundResource(R.drawable.back);
        leftTv.setOnClickListener(this);
        ((TextView) findViewById(R.id.title_titleTv)).setText("关于我们");
        findViewById(R.id.aboutShare_qqLayout).setOnClickListener(this);
        findViewById(R.id.aboutShare_wxLayout).setOnClickListener(this);
        findViewById(R.id.aboutShare_wbLayout).setOnClickListener(this);
        findViewById(R.id.aboutShare_friendLayout).setOnClickListener(this);
        ImageView codeIv = (ImageView) findViewById(R.id.aboutShare_codeIv);
        // Draws a 400×400 QR code; createCode returns null if encoding fails, which leaves the
        // ImageView without an image.
        codeIv.setImageBitmap(createCode(Constant.appDownloadUrl, 400));
    }

    //生成下载地址的二维码
    public static Bitmap createCode(String text, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            // Pixels are filled row by row at index y * size + x, black where the matrix bit is
            // set. For example, with size 400, pixel x=3, y=2 is index 803.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_leftTv:
            finish();
            break;
        case R.id.aboutShare_wxLayout://微信好友
            shareToWX(SendMessageToWX.Req.WXSceneSession);
            break;
        case R.id.aboutShare_friendLayout://朋友圈
            shareToWX(SendMessageToWX.Req.WXSceneTimeline);
            break;
        case R.id.aboutShare_qqLayout:
            share("分享到QQ");
            break;
        case R.id.aboutShare_wbLayout:
            share("分享到微博");
            break;
        default:
            break;
        }
    }

    //QQ和微博没有SDK，用系统分享
    private void share(String title) {
        // A plain-text send intent shows a chooser; the title only labels the dialog, and the user
        // still picks the target app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(intent, title));
    }

    private void shareToWX(int scene) {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this, Constant.wx_APPID, true);
            api.registerApp(Constant.wx_APPID);
        }
        // If WeChat is not installed, a toast is shown and nothing is sent.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = Constant.appDownloadUrl;
        WXMediaMessage wxMsg = new WXMediaMessage(webpage);
        wxMsg.title = "示例智慧园区";
        wxMsg.description = shareText;
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logo_898);
        wxMsg.thumbData = Util.bmpToByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time makes each transaction string differ from earlier ones.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = wxMsg;
        // The scene passed in decides whether the message goes to a friend chat or to Moments.
        req.scene = scene;
        api.sendReq(req);
    }

    @Override
    protected void getData(String result, int dataId) {

    }
}
