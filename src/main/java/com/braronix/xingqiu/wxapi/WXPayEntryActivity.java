package com.braronix.xingqiu.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.braronix.xingqiu.WeChatPayBridge;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果页 — WeChat answers a pay request by starting this activity. The answer is handed to
 * WeChatPayBridge.onPayResult, which calls back window.__WXAPP_PAY_CB__ in H5.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API is created for the appid that the last pay registered.
        IWXAPI api = WXAPIFactory.createWXAPI(this, WeChatPayBridge.activeAppId, true);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WeChatPayBridge.onPayResult(resp.errCode, resp.errStr);
        }
    }
}
