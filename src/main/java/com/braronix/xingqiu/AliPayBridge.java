/*
 * Connects page JavaScript to the Alipay SDK. init stores the WebView and Activity in static
 * fields, so every instance uses the most recent ones. pay runs PayTask.payV2 on a new thread and
 * maps its resultStatus to a numeric code. notifyResult then posts a script to the main thread
 * that calls the page function stored at window.__ALIAPP_PAY_CB__[reqId]. If init has not supplied
 * an Activity, pay reports code -1 at once.
 */
package com.braronix.xingqiu;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 支付宝 App 支付 JSBridge — Android 端
 *
 * 供 H5 调用:
 *   AliAppPay.pay(orderInfo, reqId)
 *
 * 通过支付宝 SDK 拉起支付宝收银台完成支付，并通过 window.__ALIAPP_PAY_CB__ 回调 H5。
 */
public class AliPayBridge {
    private static final String TAG = "AliPayBridge";

    private static WebView webView;
    private static Activity activity;
    private static String pendingReqId;
    /**
     * Main-looper handler; init, pay and notifyResult each create it when it is still null, so
     * whichever runs first sets it.
     */
    private static Handler mainHandler;

    public static void init(WebView wv, Activity act) {
        webView = wv;
        activity = act;
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    @JavascriptInterface
    public void pay(final String orderInfo, final String reqId) {
        pendingReqId = reqId;
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());

        // The SDK call runs on its own thread, and its outcome reaches the page only through
        // notifyResult.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity == null) {
                        notifyResult(reqId, -1, "支付宝未初始化");
                        return;
                    }
                    PayTask alipay = new PayTask(activity);
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    // A null result map gives an empty status, which falls through to the generic
                    // failure branch with code -1.
                    String resultStatus = result != null ? result.get("resultStatus") : "";
                    int code;
                    String message;
                    // "9000" maps to 0 with an empty message and "6001" to -2. Any other status
                    // maps to -1 with the memo appended, e.g. memo "x" and status "4000" give "x
                    // (resultStatus=4000)".
                    if ("9000".equals(resultStatus)) {
                        code = 0;
                        message = "";
                    } else if ("6001".equals(resultStatus)) {
                        code = -2;
                        message = "用户取消";
                    } else {
                        code = -1;
                        String memo = result != null ? result.get("memo") : "";
                        message = (memo != null ? memo : "") + " (resultStatus=" + resultStatus + ")";
                    }
                    notifyResult(reqId, code, message);
                } catch (Exception e) {
                    notifyResult(reqId, -1, "支付宝调用异常: " + e.getMessage());
                }
            }
        }).start();
    }

    private static void notifyResult(final String reqId, int code, String message) {
        // The page keys its callbacks by reqId, so without one there is nothing to call and the
        // result is dropped.
        if (reqId == null || reqId.isEmpty()) return;
        final String safe = escapeJs(message);
        final String safeReqId = escapeJs(reqId);
        // For reqId "r1", code 0 and an empty message this builds try{var
        // f=window.__ALIAPP_PAY_CB__;if(f&&f['r1']){f['r1'](0,'');}}catch(e){}. A missing or
        // throwing callback therefore raises nothing in the page.
        final String js = "try{var f=window.__ALIAPP_PAY_CB__;if(f&&f['" + safeReqId + "']){"
                + "f['" + safeReqId + "'](" + code + ",'" + safe + "');"
                + "}}catch(e){}";
        if (webView != null) {
            if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
            // WebView methods must be called on the UI thread, so the script is posted there from
            // the worker thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        webView.evaluateJavascript(js, null);
                    } catch (Exception e) {
                        Log.e(TAG, "evaluateJavascript fail", e);
                    }
                }
            });
        }
    }

    /**
     * Backslashes are doubled first, so the backslashes added before quotes are not doubled again;
     * line breaks become spaces because they would end the single-quoted literal.
     */
    private static String escapeJs(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", " ")
                .replace("\r", " ");
    }
}
