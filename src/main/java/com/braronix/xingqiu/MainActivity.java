/*
 * After Capacitor's load, registers the WxAppPay, AliAppPay, AppUpdate and QmContact JavaScript
 * interfaces on the bridge WebView. It passes the WebView and this activity to each static init,
 * then calls AppUpdateBridge.autoCheck.
 */
package com.braronix.xingqiu;

import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void load() {
        // The bridge and its WebView are read only after the superclass load has run.
        super.load();

        try {
            // 注册微信支付 JSBridge (window.WxAppPay)
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            // Without a WebView no interface is registered; an exception skips the registrations
            // that follow it.
            if (wv != null) {
                wv.addJavascriptInterface(new WeChatPayBridge(), "WxAppPay");
                WeChatPayBridge.init(wv, this);

                wv.addJavascriptInterface(new AliPayBridge(), "AliAppPay");
                AliPayBridge.init(wv, this);

                wv.addJavascriptInterface(new AppUpdateBridge(), "AppUpdate");
                AppUpdateBridge.init(wv, this);
                AppUpdateBridge.autoCheck();

                wv.addJavascriptInterface(new ContactBridge(this), "QmContact");
            }
        } catch (Exception e) {
            // 注册失败时忽略
        }
    }
}
