package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask, a billing service that is not rebuilt here: its cashier
 * answers every order unpaid (resultStatus 6001, the user cancelled), unless a test sets answer.
 */
public class PayTask {
    /** The result the next payV2 calls return instead of the unpaid one; only tests set it. */
    public static Map<String, String> answer;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        if (answer != null) {
            result.putAll(answer);
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "用户中途取消");
            result.put("result", "");
        }
        return result;
    }
}
