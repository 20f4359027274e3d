/*
 * Gives page JavaScript a dial call that opens the system dialer prefilled with the trimmed
 * number. Null or blank input does nothing, and a failure to start the dialer is swallowed.
 */
package com.braronix.xingqiu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

/**
 * tel: 拨号 — 使用系统拨号界面。
 */
public class ContactBridge {

    private final Context ctx;

    public ContactBridge(Context context) {
        this.ctx = context;
    }

    @JavascriptInterface
    public void dial(String rawPhone) {
        if (rawPhone == null) {
            return;
        }
        String phone = rawPhone.trim();
        if (phone.isEmpty()) {
            return;
        }
        try {
            Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            // This flag lets startActivity succeed even when ctx is not an Activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
        } catch (Exception ignored) {
        }
    }
}
