/*
 * Shared helpers that show toasts from any thread, read and write string values in the "userInfo"
 * preferences file, check network state and input formats, build a 30-day date list with Chinese
 * month and weekday labels, and crop or shrink bitmaps. Values written with setParamToCache are
 * read back by getParamFromCache from the same file, which other classes also read directly.
 */
package com.seltara.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.gson.Gson;
import com.seltara.dao.DateDao;
import com.seltara.dao.UserDao;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 常用工具：提示、缓存（SharedPreferences "userInfo"）、校验、日期、图片
 */
public class Util {

    private static final String FILE = "userInfo";
    /**
     * Index i holds the label for Calendar month i, so index 0 is January.
     */
    private static final String[] MONTHS = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十",
            "十一", "十二" };
    /**
     * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK minus one.
     */
    private static final String[] WEEKS = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

    /** 显示提示，可在子线程中调用 */
    public static void MyToast(final Context context, final String msg) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        };
        // On the main thread the toast is shown at once; from other threads it is posted to the
        // main thread, through the activity when the context is one.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(show);
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    public static void setParamToCache(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // commit writes synchronously; its success result is ignored.
        sp.edit().putString(key, value).commit();
    }

    public static String getParamFromCache(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Missing keys read as "".
        return sp.getString(key, "");
    }

    /** 把用户信息以 JSON 存到 "user" */
    public static void setUserInfo(Context context, UserDao user) {
        setParamToCache(context, "user", new Gson().toJson(user));
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Also true while a connection is still being set up.
        return ni != null && ni.isConnectedOrConnecting();
    }

    public static boolean isNull(String str) {
        // Whitespace-only strings count as null, e.g. "  " returns true.
        return str == null || str.trim().length() == 0;
    }

    /** 手机号 */
    public static boolean isPhone(String str) {
        // Accepts exactly 11 digits, starting with 1, whose second digit is 3 to 9.
        return str != null && str.matches("^1[3-9]\\d{9}$");
    }

    /** 验证码：4-6 位数字 */
    public static boolean isAuthCodeN(String str) {
        return str != null && str.matches("^\\d{4,6}$");
    }

    /** 密码：6-20 位字母数字或者下划线 */
    public static boolean isPassWord(String str) {
        return str != null && str.matches("^[A-Za-z0-9_]{6,20}$");
    }

    /** 从今天起 30 天的日期 */
    public static List<DateDao> getDateList() {
        List<DateDao> list = new ArrayList<DateDao>();
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < 30; i++) {
            DateDao dao = new DateDao();
            dao.year = String.valueOf(c.get(Calendar.YEAR));
            // Calendar.MONTH is zero-based, so it indexes MONTHS directly.
            dao.mouth = MONTHS[c.get(Calendar.MONTH)];
            dao.day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            dao.week = WEEKS[c.get(Calendar.DAY_OF_WEEK) - 1];
            list.add(dao);
            // Adding one day rolls over month and year ends, so the list can run into the next
            // month or year.
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return list;
    }

    /** 汉字月份转数字，"一" 为 1，"十二" 为 12，无法识别时为 0 */
    public static int HanziToNumber(String str) {
        // Inverse of the MONTHS lookup in getDateList, turning a DateDao month label back into a
        // number.
        for (int i = 0; i < MONTHS.length; i++) {
            if (MONTHS[i].equals(str)) {
                return i + 1;
            }
        }
        return 0;
    }

    /** 圆形图片 */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The result is a circle with the shorter side as its diameter, cut from the centre: a
        // 200×100 bitmap gives size 100 and source rect (50,0,150,100).
        int size = Math.min(w, h);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the bitmap's pixels only where the opaque circle was drawn, leaving the
        // corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect src = new Rect((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
        canvas.drawBitmap(bitmap, src, new Rect(0, 0, size, size), paint);
        return output;
    }

    /** 图片转字节（缩到 120 像素以内，用作微信缩略图） */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        // The longer side is shrunk to at most 120 px, and smaller images keep scale 1: 480×240
        // gives scale 0.25 and 120×60.
        float scale = Math.min(1f, 120f / Math.max(bmp.getWidth(), bmp.getHeight()));
        // Math.max(1, …) keeps very thin images valid; e.g. 1000×5 would otherwise scale to a
        // height of 0.
        Bitmap small = Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (bmp.getWidth() * scale)),
                Math.max(1, (int) (bmp.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, 85, out);
        // createScaledBitmap can return the source itself when no scaling is needed, so only a new
        // bitmap is recycled here.
        if (small != bmp) {
            small.recycle();
        }
        // Callers that still use the bitmap pass false; after true, the source must not be used
        // again.
        if (needRecycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }
}
