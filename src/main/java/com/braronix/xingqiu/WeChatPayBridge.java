/*
 * Connects page JavaScript to the WeChat OpenSDK. init stores the WebView and application context.
 * pay parses the JSON parameters on the main thread, recreates and registers the IWXAPI when the
 * appid changes, and sends a PayReq. Failures detected there are reported at once through
 * notifyResult. The final outcome comes later via onPayResult, which answers the reqId saved in
 * pendingReqId through window.__WXAPP_PAY_CB__.
 */
package com.braronix.xingqiu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * 微信 App 支付 JSBridge — Android 端
 *
 * 供 H5 调用:
 *   WxAppPay.pay(signParams, reqId)
 *
 * signParams: JSON 字符串：
 *   { appid, partnerid, prepayid, package, noncestr, timestamp, sign, extData }
 *
 * 通过微信 OpenSDK 拉起微信完成支付，并通过 window.__WXAPP_PAY_CB__ 回调 H5。
 * appid 取自 signParams，变化时重新创建并注册 IWXAPI。
 */
public class WeChatPayBridge {
    private static final String TAG = "WeChatPayBridge";

    private static WebView webView;
    private static Context appContext;
    /**
     * Holds only the latest request id; a second pay before the first result arrives makes
     * onPayResult report to the newer id.
     */
    private static String pendingReqId;
    private static IWXAPI wxApi;
    private static Handler mainHandler;
    /**
     * The appid that wxApi is currently registered with, compared on each pay.
     */
    public static String activeAppId = BuildConfig.WX_APP_ID;

    public static final String APP_ID = BuildConfig.WX_APP_ID;

    public static void init(WebView wv, Context ctx) {
        webView = wv;
        // The application context is stored, so the static field does not keep a passed Activity
        // alive.
        appContext = ctx.getApplicationContext();
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
    }

    @JavascriptInterface
    public void pay(final String json, final String reqId) {
        pendingReqId = reqId;
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());

        // Parsing and the SDK call run on the main looper thread, not the JavaScript binder
        // thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject p = new JSONObject(json);
                    String appid = p.optString("appid", "");
                    // optString with a default never returns null here, so a missing or empty
                    // appid yields code -3.
                    if (appid == null || appid.isEmpty()) {
                        notifyResult(reqId, -3, "微信App支付未配置(appid为空)");
                        return;
                    }

                    // With appid "A" on the first call, an API is created and registered; a later
                    // "A" reuses it, while "B" creates and registers a new one.
                    if (wxApi == null || !activeAppId.equals(appid)) {
                        wxApi = WXAPIFactory.createWXAPI(appContext, appid, true);
                        wxApi.registerApp(appid);
                        activeAppId = appid;
                    }

                    PayReq req = new PayReq();
                    req.appId = appid;
                    req.partnerId = p.optString("partnerid");
                    req.prepayId = p.optString("prepayid");
                    // A missing package falls back to "Sign=WXPay"; the other fields default to
                    // optString's empty string.
                    req.packageValue = p.optString("package", "Sign=WXPay");
                    req.nonceStr = p.optString("noncestr");
                    req.timeStamp = p.optString("timestamp");
                    req.sign = p.optString("sign");
                    req.extData = p.optString("extData");

                    // A false return is reported immediately as -2; a true return sends nothing
                    // here and waits for onPayResult.
                    boolean ok = wxApi.sendReq(req);
                    if (!ok) {
                        notifyResult(reqId, -2, "微信唤起失败，请确认已安装微信");
                    }
                } catch (Exception e) {
                    // Malformed JSON or any other exception above is reported as -1 with the
                    // exception text.
                    notifyResult(reqId, -1, "支付参数错误: " + e.getMessage());
                }
            }
        });
    }

    /** 将支付结果回调给最近一次支付请求 */
    public static void onPayResult(int resultCode, String message) {
        // Uses the id saved by the most recent pay; if none was ever set, nothing is sent.
        notifyResult(pendingReqId, resultCode, message);
    }

    private static void notifyResult(final String reqId, int code, String message) {
        if (reqId == null || reqId.isEmpty()) return;
        final String safe = escapeJs(message);
        final String safeReqId = escapeJs(reqId);
        // Same script shape as the Alipay bridge, but it looks up the callback under
        // __WXAPP_PAY_CB__.
        final String js = "try{var f=window.__WXAPP_PAY_CB__;if(f&&f['" + safeReqId + "']){"
                + "f['" + safeReqId + "'](" + code + ",'" + safe + "');"
                + "}}catch(e){}";
        if (webView != null) {
            if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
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
     * Backslashes are doubled before quotes are escaped, and line breaks become spaces so the
     * single-quoted literal stays on one line.
     */
    private static String escapeJs(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", " ")
                .replace("\r", " ");
    }
}
