package com.braronix.xingqiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void unpaid() {
        // Without this, an answer set by one test would leak into later tests in the same JVM.
        PayTask.answer = null;
    }

    @Test
    public void startAddsTheFourBridgesAndLoadsTheApp() {
        ShadowWebView wv = shadowOf(Phone.webView(Phone.start()));
        assertTrue(wv.getJavascriptInterface("WxAppPay") instanceof WeChatPayBridge);
        assertTrue(wv.getJavascriptInterface("AliAppPay") instanceof AliPayBridge);
        assertTrue(wv.getJavascriptInterface("AppUpdate") instanceof AppUpdateBridge);
        assertTrue(wv.getJavascriptInterface("QmContact") instanceof ContactBridge);
        assertTrue(wv.getLastLoadedUrl(), wv.getLastLoadedUrl().startsWith("https://localhost"));
    }

    @Test
    public void versionIsTheBuiltOne() {
        AppUpdateBridge update = (AppUpdateBridge) shadowOf(Phone.webView(Phone.start())).getJavascriptInterface("AppUpdate");
        assertEquals(45, update.getVersionCode());
        assertEquals("1.4.40", update.getVersionName());
    }

    @Test
    public void dialOpensTheDialerWithTheTrimmedNumberAndIgnoresBlank() {
        ContactBridge contact = (ContactBridge) shadowOf(Phone.webView(Phone.start())).getJavascriptInterface("QmContact");
        contact.dial(" 10086 ");
        // The surrounding spaces are trimmed, so the tel URI holds only the digits.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        contact.dial("   ");
        contact.dial(null);
        // Neither the blank nor the null number starts anything, because the one dial intent was
        // already taken.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void alipayAnswersEachStatusToTheH5() throws Exception {
        WebView wv = Phone.webView(Phone.start());
        AliPayBridge ali = (AliPayBridge) shadowOf(wv).getJavascriptInterface("AliAppPay");
        ali.pay("order=1", "r1");
        String js = Phone.awaitJs(wv, null);
        // With no answer set, PayTask reports status 6001, and the bridge maps it to -2 with its
        // own cancel message instead of PayTask's memo.
        assertTrue(js, js.contains("window.__ALIAPP_PAY_CB__") && js.contains("f['r1'](-2,'用户取消')"));

        PayTask.answer = answer("9000", "");
        ali.pay("order=2", "r2");
        // The previous script is passed in, so the wait ends only on a new evaluation.
        js = Phone.awaitJs(wv, js);
        // Status 9000 maps to 0 with an empty message.
        assertTrue(js, js.contains("f['r2'](0,'')"));

        PayTask.answer = answer("4000", "系统繁忙");
        ali.pay("order=3", "r3");
        js = Phone.awaitJs(wv, js);
        // Any other status maps to -1, with the memo followed by the raw status in parentheses.
        assertTrue(js, js.contains("f['r3'](-1,'系统繁忙 (resultStatus=4000)')"));
    }

    private static Map<String, String> answer(String status, String memo) {
        Map<String, String> m = new HashMap<>();
        m.put("resultStatus", status);
        m.put("memo", memo);
        return m;
    }
}
