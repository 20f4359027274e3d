/*
 * Drives the "AppUpdate" bridge of a freshly started app against a local HTTPS UpdateServer, then
 * checks the toasts, dialogs and started intents that come back. Before each test, the installed
 * package gets the certificate from app.p12 as its signature, and the server publishes version 45
 * "1.4.40", the same as the built app, so no update is offered until a test publishes a higher
 * one. The server is static: the first test starts it, later tests reuse it, and it closes after
 * the class. Replies arrive from other threads, so every check polls the main looper through
 * Phone.await.
 */
package com.braronix.xingqiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.incremental.IncrementalManager;
import android.view.View;

import example.updates.UpdateServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppUpdateTest.ShadowIncrementalManager.class)
public class AppUpdateTest {
    /**
     * Fixtures come from the "fixtures" system property; if it is unset, new File(null) throws
     * NullPointerException and the class fails to initialise.
     */
    private static final File FIXTURES = new File(System.getProperty("fixtures"));
    private static final String PKG = "com.braronix.xingqiu";
    /**
     * Shared by all tests, so anything a test changes on it, such as status or the published
     * version, must be reset in startApp.
     */
    private static UpdateServer server;

    private AppUpdateBridge update;
    private ShadowPackageManager pm;

    /** Lets Robolectric read an APK's v2 signature without memory-mapping the file. */
    @Implements(value = IncrementalManager.class, isInAndroidSdk = false)
    public static class ShadowIncrementalManager {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /** A phone with the app installed, signed by the key the good update is signed with, and unknown sources granted. */
    @Before
    public void startApp() throws Exception {
        // Started inside the test's Android environment, whose TLS provider it must take.
        if (server == null) server = new UpdateServer(443, new File(FIXTURES, "server.p12"), "changeit");
        // One test sets 500, and the static server would keep that status for the next test.
        server.status = 200;
        // Version 45 matches the build, so the checker sees nothing newer until a test publishes
        // 46 or 47.
        server.publish(45, "1.4.40", "", false, new File(FIXTURES, "update-app.apk"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(FIXTURES, "app.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The "app" certificate becomes the installed signature, so an APK signed with that key
        // (update-app.apk) can verify and one signed by another key (update-other.apk) cannot.
        pm.getInternalMutablePackageInfo(PKG).signatures = new Signature[] {new Signature(ks.getCertificate("app").getEncoded())};
        // Grants the install permission by default; only withoutTheGrantTheBrowserDownloadsTheApk
        // withdraws it.
        pm.setCanRequestPackageInstalls(true);
        update = (AppUpdateBridge) shadowOf(Phone.webView(Phone.start())).getJavascriptInterface("AppUpdate");
    }

    /**
     * Passing the previous toast skips it, so the wait ends only on a new text; a new toast with
     * identical text would not count and the wait would time out.
     */
    private static String awaitToast(String before) throws InterruptedException {
        return Phone.await(() -> {
            String t = ShadowToast.getTextOfLatestToast();
            return t != null && !t.equals(before) ? t : null;
        });
    }

    /**
     * A dialog counts only while it is showing and its title matches exactly.
     */
    private static AlertDialog awaitDialog(String title) throws InterruptedException {
        return Phone.await(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString()) ? d : null;
        });
    }

    private static Intent awaitStarted() throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // start.
        return Phone.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void manualCheckToastsUpToDateAndServerErrors() throws Exception {
        update.checkUpdateManual();
        String toast = awaitToast(null);
        // The published version equals the installed one, so the manual check reports the
        // installed version as current.
        assertEquals("已是最新版本 v1.4.40", toast);
        server.status = 500;
        update.checkUpdateManual();
        // The earlier toast is passed in, so the wait ignores it and returns the error toast that
        // includes the status.
        assertEquals("检查更新失败：服务返回 500", awaitToast(toast));
    }

    @Test
    public void newerVersionShowsTheUpdateDialogAfterStartAndWhenForced() throws Exception {
        server.publish(46, "1.4.41", "修复若干问题", false, new File(FIXTURES, "update-app.apk"));
        // Moves the main looper clock 1.5 s ahead, so work the app posted with a delay at start
        // can run and find version 46.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AlertDialog optional = awaitDialog("发现新版本 v1.4.41");
        assertEquals("修复若干问题", shadowOf(optional).getMessage().toString());
        // An optional update can be cancelled and offers a later button.
        assertTrue(shadowOf(optional).isCancelable());
        assertEquals("稍后", optional.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        optional.dismiss();

        server.publish(47, "1.4.42", "", true, new File(FIXTURES, "update-app.apk"));
        update.checkUpdate();
        AlertDialog forced = awaitDialog("发现新版本 v1.4.42");
        assertFalse(shadowOf(forced).isCancelable());
        // With force true, the dialog cannot be cancelled and its negative button is hidden.
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    /**
     * Publishes 46 with the given APK, checks, and accepts the dialog, which starts the download.
     */
    private void updateNow(String apk) throws Exception {
        server.publish(46, "1.4.41", "", false, new File(FIXTURES, apk));
        update.checkUpdate();
        awaitDialog("发现新版本 v1.4.41").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void updateNowDownloadsVerifiesAndInstalls() throws Exception {
        updateNow("update-app.apk");
        Intent install = awaitStarted();
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> "正在下载更新".equals(shadowOf((AlertDialog) d).getTitle().toString())));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at a content URI under the app's fileprovider authority.
        assertTrue(install.getDataString(), install.getDataString().startsWith("content://" + PKG + ".fileprovider/"));
    }

    @Test
    public void updateSignedByAnotherKeyIsRefused() throws Exception {
        updateNow("update-other.apk");
        assertEquals("更新下载失败：安装包校验失败", awaitToast(null));
        // A refused APK starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withoutTheGrantTheBrowserDownloadsTheApk() throws Exception {
        pm.setCanRequestPackageInstalls(false);
        updateNow("update-app.apk");
        // Without the grant, the neutral button of the permission dialog falls back to the
        // browser.
        awaitDialog("需要授权安装").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent browser = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // UpdateServer builds apkUrl from the Host header of the app's request, so this checks the
        // host the app asked for.
        assertEquals("https://updates.example/update-app.apk", browser.getDataString());
    }
}
