package com.braronix.xingqiu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does and waits for what its bridges hand back to the WebView. */
final class Phone {
    private Phone() { }

    /** Starts MainActivity on a device whose WebView provider is installed. */
    static MainActivity start() {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(provider);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Runs the main looper, as work from other threads arrives, until what gives non-null; returns it. */
    static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = what.get();
            if (found != null) return found;
            Thread.sleep(10);
        }
        fail("nothing came within 10 s");
        return null;
    }

    /** Waits until the WebView has evaluated script other than before; returns it. */
    static String awaitJs(WebView wv, String before) throws InterruptedException {
        return await(() -> {
            String js = shadowOf(wv).getLastEvaluatedJavascript();
            return js != null && !js.equals(before) ? js : null;
        });
    }
}
