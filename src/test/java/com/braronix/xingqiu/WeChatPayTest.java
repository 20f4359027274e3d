/*
 * Runs a WeChat payment end to end: the bridge sends a PayReq for the appid in the order JSON,
 * WXAPIFactory answers by starting WXPayEntryActivity, the test builds that activity from the
 * intent, and its onResp passes errCode to WeChatPayBridge.onPayResult, which evaluates the
 * callback script in the WebView. Two statics carry state between tests, so both are reset:
 * WeChatPayBridge.activeAppId before each test and WXAPIFactory.payErrCode after it. The default
 * errCode -2 becomes -2 in the callback, and 0 marks a paid order.
 */
package com.braronix.xingqiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.braronix.xingqiu.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeChatPayTest {
    /**
     * Order JSON with the appid left as %s; each call fills it in through String.format.
     */
    private static final String PARAMS = "{\"appid\":\"%s\",\"partnerid\":\"1900000109\",\"prepayid\":\"wx201410272009395522657a690389285100\","
            + "\"noncestr\":\"5K8264ILTKCH16CQ2502SI8ZNMTM67VS\",\"timestamp\":\"1412000000\",\"sign\":\"C380BEC2BFD727A4B6845133519F3AD6\"}";

    private WebView wv;
    private WeChatPayBridge wx;

    @Before
    public void startApp() {
        // Each test stands for a new process: no API is registered yet.
        WeChatPayBridge.activeAppId = BuildConfig.WX_APP_ID;
        wv = Phone.webView(Phone.start());
        wx = (WeChatPayBridge) shadowOf(wv).getJavascriptInterface("WxAppPay");
    }

    @After
    public void unpaid() {
        // Other tests expect the unpaid -2 unless they set a code themselves.
        WXAPIFactory.payErrCode = -2;
    }

    /** Pays, lets "WeChat" start the answer activity as Android would, and returns what reached the H5. */
    private String payThroughWeChat(String appid, String reqId, String before) throws Exception {
        wx.pay(String.format(PARAMS, appid), reqId);
        // Runs pending main-looper work so that, before the test reads it, the pay has reached
        // sendReq and the answer activity has started.
        shadowOf(Looper.getMainLooper()).idle();
        // Null here would fail on getComponent, meaning the request was never accepted.
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        // onCreate handles the intent and finishes at once, which must leave the activity
        // finishing.
        assertTrue(entry.isFinishing());
        return Phone.awaitJs(wv, before);
    }

    @Test
    public void payAnswersTheH5ThroughTheResultActivity() throws Exception {
        String js = payThroughWeChat("wx_app_a", "w1", null);
        assertTrue(js, js.contains("window.__WXAPP_PAY_CB__") && js.contains("f['w1'](-2,"));
        WXAPIFactory.payErrCode = 0;
        // Passing the first script makes the wait skip it.
        js = payThroughWeChat("wx_app_a", "w2", js);
        assertTrue(js, js.contains("f['w2'](0,"));
    }

    @Test
    public void anotherAppidRegistersANewApi() throws Exception {
        payThroughWeChat("wx_app_a", "w1", null);
        WXAPIFactory.payErrCode = 0;
        // sendReq accepts only a PayReq whose appid equals the registered one, so a paid answer
        // for wx_app_b shows the bridge registered a new API.
        String js = payThroughWeChat("wx_app_b", "w2", shadowOf(wv).getLastEvaluatedJavascript());
        // WXPayEntryActivity builds its API from activeAppId, so this must now name the last appid
        // paid with.
        assertEquals("wx_app_b", WeChatPayBridge.activeAppId);
        assertTrue(js, js.contains("f['w2'](0,"));
    }

    @Test
    public void ownErrorsAnswerAtOnce() throws Exception {
        wx.pay("{\"partnerid\":\"1900000109\"}", "w3");
        String js = Phone.awaitJs(wv, null);
        // A missing appid is answered with -3 before any request is sent.
        assertTrue(js, js.contains("f['w3'](-3,'微信App支付未配置(appid为空)')"));
        wx.pay("{appid:", "w4");
        js = Phone.awaitJs(wv, js);
        // Unparseable JSON gives -1, with the parser's message after the prefix.
        assertTrue(js, js.contains("f['w4'](-1,'支付参数错误: "));
        // Neither error reaches WeChat, so no activity starts.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
