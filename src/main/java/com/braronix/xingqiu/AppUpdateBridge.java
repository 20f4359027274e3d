/*
 * Checks a remote endpoint for a newer app version, offers an update dialog, downloads the APK,
 * verifies it against the installed package's name and signing certificates, and hands it to the
 * system installer. The version check and the download each run on a new background thread. The
 * JSON body is read with a small string scanner rather than a parser. Dialogs, toasts and progress
 * are posted back to the main thread through one shared Handler. Because the Activity and Handler
 * are static, init must have run before any UI can appear; until then getAliveActivity returns
 * null and each UI step quietly does nothing.
 */
package com.braronix.xingqiu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * All state is static, so every instance handed to page script shares the same Handler, Activity
 * reference, progress dialog and download flag.
 */
public class AppUpdateBridge {
    private static final String TAG = "AppUpdate";
    private static final String VERSION_URL = "https://updates.example/app-api/client/app_version";
    private static final String APK_NAME = "braronix_update.apk";
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    /**
     * Volatile because it is set on the thread that calls downloadAndInstall, cleared on the main
     * thread, and read by check() from whatever thread calls it. It is cleared only inside the
     * posted success or failure runnables.
     */
    private static volatile boolean downloading = false;
    private static WebView webView;
    /**
     * Held weakly so this static field does not keep a finished Activity in memory.
     */
    private static WeakReference<Activity> activityRef;
    private static Handler mainHandler;
    /**
     * Set by showProgress and cleared by dismissProgress; progBar is only touched on the main
     * thread, through postSafe.
     */
    private static AlertDialog progDialog;
    private static ProgressBar progBar;

    /**
     * Each call replaces the WebView and Activity. The Handler is created only once, so posts
     * already queued are kept.
     */
    public static void init(WebView wv, Activity act) {
        webView = wv;
        activityRef = new WeakReference<>(act);
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the Activity only while it is neither finishing nor destroyed, so dialogs are never
     * attached to a dead window. A throw from either check is treated as not alive.
     */
    private static Activity getAliveActivity() {
        Activity a = activityRef != null ? activityRef.get() : null;
        if (a == null) return null;
        try {
            if (a.isFinishing()) return null;
            if (a.isDestroyed()) return null;
        } catch (Throwable ignore) {
            return null;
        }
        return a;
    }

    @JavascriptInterface
    public int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    @JavascriptInterface
    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Silent check: failures and the up-to-date case produce no toast. Throwables are caught so
     * nothing propagates back into the script bridge call.
     */
    @JavascriptInterface
    public void checkUpdate() {
        try { check(false); } catch (Throwable e) { Log.e(TAG, "checkUpdate", e); }
    }

    /**
     * Manual check: every outcome except a missing apkUrl is reported to the user with a toast.
     */
    @JavascriptInterface
    public void checkUpdateManual() {
        try { check(true); } catch (Throwable e) { Log.e(TAG, "checkUpdateManual", e); }
    }

    /**
     * Creates the Handler itself, so it may be called before init. The 1500 ms delay gives init
     * time to supply an Activity before the dialog is needed.
     */
    public static void autoCheck() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                check(false);
            }
        }, 1500);
    }

    private static void check(final boolean manual) {
        // No check runs while a download is in progress.
        if (downloading) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream in = null;
                try {
                    URL url = new URL(VERSION_URL);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestMethod("GET");
                    int code = conn.getResponseCode();
                    // Any status other than 200 ends the check; only manual checks tell the user.
                    if (code != 200) {
                        if (manual) toastSafe("检查更新失败：服务返回 " + code);
                        return;
                    }
                    // collect raw bytes first so multi-byte characters are not split between chunks
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    in = conn.getInputStream();
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        bos.write(buf, 0, len);
                    }
                    String json = bos.toString("utf-8");
                    // optInt returns 0 for a missing or non-numeric value, so the next test covers
                    // both cases. Example: `"versionCode": 12,` is scanned up to the comma, giving
                    // "12" and then 12.
                    int remoteCode = optInt(json, "versionCode");
                    if (remoteCode <= 0) {
                        if (manual) toastSafe("检查更新失败：未获取到版本信息");
                        return;
                    }
                    // A remote code at or below the installed one counts as up to date.
                    if (remoteCode <= BuildConfig.VERSION_CODE) {
                        if (manual) toastSafe("已是最新版本 v" + BuildConfig.VERSION_NAME);
                        return;
                    }
                    // optString returns "" for a missing key, so these values are never null. A
                    // missing apkUrl therefore ends the check silently, even for a manual check.
                    final String version = optString(json, "version");
                    final String note = optString(json, "note");
                    final String apkUrl = optString(json, "apkUrl");
                    // True for both `true` and `"true"`, because rawValue strips the quotes before
                    // the comparison.
                    final boolean force = optBool(json, "force");
                    if (apkUrl == null || apkUrl.isEmpty()) {
                        return;
                    }
                    // The dialog must be built on the main thread, so it is posted rather than
                    // shown from the worker.
                    postSafe(new Runnable() {
                        @Override
                        public void run() {
                            showUpdateDialog(version, note, apkUrl, force);
                        }
                    });
                } catch (Throwable ex) {
                    Log.e(TAG, "check fail", ex);
                    if (manual) toastSafe("检查更新失败，请检查网络后重试");
                } finally {
                    // Runs on every path, including the early returns, so the stream and
                    // connection are always released.
                    closeQuietly(in);
                    if (conn != null) try { conn.disconnect(); } catch (Throwable ignore) {}
                }
            }
        }).start();
    }

    /**
     * Drops the runnable when no Handler exists yet. Any throwable from the runnable is logged, so
     * a failing UI step cannot crash the main thread.
     */
    private static void postSafe(Runnable r) {
        Handler h = mainHandler;
        if (h == null || r == null) return;
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Throwable e) {
                    Log.e(TAG, "postSafe runnable crash", e);
                }
            }
        });
    }

    /**
     * The Activity is looked up when the toast runs, not when it is requested. The toast uses the
     * application context, so it does not hold the Activity.
     */
    private static void toastSafe(final String msg) {
        postSafe(new Runnable() {
            @Override
            public void run() {
                if (msg == null) return;
                Activity a = getAliveActivity();
                if (a == null) return;
                try {
                    Toast.makeText(a.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                } catch (Throwable e) {
                    Log.w(TAG, "toast fail", e);
                }
            }
        });
    }

    /**
     * A forced update makes the dialog non-cancelable and omits the "later" button. AlertDialog
     * buttons close the dialog after their listener runs, so even a forced dialog closes once
     * update is tapped.
     */
    private static void showUpdateDialog(String version, String note, final String apkUrl, final boolean force) {
        try {
            Activity a = getAliveActivity();
            if (a == null) return;
            AlertDialog.Builder b = new AlertDialog.Builder(a);
            b.setTitle("发现新版本 v" + (version != null ? version : ""));
            // A default message is used when the server note is missing or empty.
            String content = (note != null && !note.isEmpty())
                    ? note
                    : "已修复若干问题，体验更流畅，建议立即更新";
            b.setMessage(content);
            b.setCancelable(!force);
            b.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int w) {
                    startUpdate(apkUrl);
                }
            });
            if (!force) {
                b.setNegativeButton("稍后", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        d.dismiss();
                    }
                });
            }
            b.show();
        } catch (Throwable e) {
            Log.e(TAG, "showUpdateDialog fail", e);
        }
    }

    /**
     * On API 26 and later, installing needs both a declared REQUEST_INSTALL_PACKAGES permission
     * and the user's unknown-sources grant. An undeclared permission is checked first and sends
     * the user to the browser. A missing grant shows a dialog with three choices: settings,
     * browser or cancel. Older versions go straight to the download.
     */
    private static void startUpdate(String apkUrl) {
        try {
            Activity a = getAliveActivity();
            if (a == null) return;
            if (apkUrl == null || apkUrl.isEmpty()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager pm = null;
                try { pm = a.getPackageManager(); } catch (Throwable e) { Log.w(TAG, "getPackageManager fail", e); }
                boolean hasPerm = false;
                try {
                    if (pm != null) {
                        // Reads the app's own declared permission list, not the runtime grant
                        // state; a failure here leaves hasPerm false.
                        PackageInfo pi = pm.getPackageInfo(a.getPackageName(), PackageManager.GET_PERMISSIONS);
                        if (pi != null && pi.requestedPermissions != null) {
                            for (String p : pi.requestedPermissions) {
                                if ("android.permission.REQUEST_INSTALL_PACKAGES".equals(p)) {
                                    hasPerm = true;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    Log.w(TAG, "check declared permission fail", e);
                }
                boolean canInstall = false;
                if (pm != null) {
                    try { canInstall = pm.canRequestPackageInstalls(); }
                    catch (Throwable e) { Log.e(TAG, "canRequestPackageInstalls fail", e); }
                }
                if (!hasPerm) {
                    Log.i(TAG, "REQUEST_INSTALL_PACKAGES not declared, fallback to browser");
                    openInBrowser(apkUrl);
                    return;
                }
                // Returns after showing the dialog. Nothing resumes the update after the user
                // grants access in settings, so the update has to be started again.
                if (!canInstall) {
                    try {
                        AlertDialog.Builder b = new AlertDialog.Builder(a);
                        b.setTitle("需要授权安装");
                        b.setMessage("请开启「允许安装未知应用」后重试；若设置中找不到开关，可直接用浏览器下载安装包完成更新。");
                        b.setCancelable(false);
                        b.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                try {
                                    // Opens the per-app unknown-sources settings page for this
                                    // package.
                                    Uri uri = Uri.parse("package:" + a.getPackageName());
                                    Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
                                    a.startActivity(i);
                                } catch (Throwable e) {
                                    Log.e(TAG, "open unknown source settings fail", e);
                                }
                            }
                        });
                        b.setNeutralButton("浏览器下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int w) {
                                openInBrowser(apkUrl);
                            }
                        });
                        b.setNegativeButton("取消", null);
                        b.show();
                    } catch (Throwable e) {
                        // If the permission dialog cannot be shown, the browser download is used
                        // instead.
                        Log.e(TAG, "show permission dialog fail", e);
                        openInBrowser(apkUrl);
                    }
                    return;
                }
            }
            downloadAndInstall(apkUrl);
        } catch (Throwable e) {
            Log.e(TAG, "startUpdate crash", e);
        }
    }

    /**
     * Lets any handler of ACTION_VIEW open the APK URL. A failure to start it is reported with a
     * toast.
     */
    private static void openInBrowser(String apkUrl) {
        try {
            Activity a = getAliveActivity();
            if (a == null) return;
            if (apkUrl == null || apkUrl.isEmpty()) return;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(i);
        } catch (Throwable e) {
            Log.e(TAG, "openInBrowser fail", e);
            toastSafe("无法打开下载链接，请联系客服获取最新版");
        }
    }

    /**
     * Tries three places in turn: the app-specific external Downloads directory, the external
     * files root, then the internal cache. It returns the first that exists or can be created, and
     * null when all three fail or the Activity is null.
     */
    private static File pickDownloadDir(Activity a) {
        if (a == null) return null;
        try {
            File d = a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (d != null && (d.exists() || d.mkdirs())) return d;
        } catch (Throwable e) { Log.w(TAG, "ext downloads dir fail", e); }
        try {
            File d = a.getExternalFilesDir(null);
            if (d != null && (d.exists() || d.mkdirs())) return d;
        } catch (Throwable e) { Log.w(TAG, "ext files dir fail", e); }
        try {
            File d = a.getCacheDir();
            if (d != null && (d.exists() || d.mkdirs())) return d;
        } catch (Throwable e) { Log.w(TAG, "cache dir fail", e); }
        return null;
    }

    /**
     * Builds a determinate 0–100 bar in a padded layout and keeps it in progBar for
     * updateProgress. The padding is 24 dp converted to pixels: at density 2.75 that is 66 px. The
     * dialog is non-cancelable, so it stays up until dismissProgress runs.
     */
    private static void showProgress() {
        try {
            Activity a = getAliveActivity();
            if (a == null) return;
            ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
            progBar = bar;
            bar.setMax(100);
            bar.setProgress(0);
            LinearLayout layout = new LinearLayout(a);
            layout.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) (a.getResources().getDisplayMetrics().density * 24);
            layout.setPadding(pad, pad, pad, pad);
            layout.addView(bar);
            progDialog = new AlertDialog.Builder(a)
                    .setTitle("正在下载更新")
                    .setMessage("请稍候…")
                    .setView(layout)
                    .setCancelable(false)
                    .show();
        } catch (Throwable e) {
            Log.e(TAG, "showProgress fail", e);
        }
    }

    /**
     * Posted because the worker thread cannot touch views. It does nothing once the dialog has
     * been dismissed.
     */
    private static void updateProgress(final int pct) {
        postSafe(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progBar != null) progBar.setProgress(pct);
                } catch (Throwable ignore) {}
            }
        });
    }

    /**
     * The fields are cleared in finally even if dismiss throws, so a later showProgress starts
     * fresh.
     */
    private static void dismissProgress() {
        try {
            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
        } catch (Throwable e) {
            try { Log.w(TAG, "dismissProgress: " + e); } catch (Throwable ignore) {}
        } finally {
            progDialog = null;
            progBar = null;
        }
    }

    /**
     * The flag is set before the thread starts, so a second tap returns at once. showProgress runs
     * on the calling thread, which here is a dialog click on the main thread.
     */
    private static void downloadAndInstall(final String apkUrl) {
        if (downloading) return;
        downloading = true;
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream in = null;
                FileOutputStream fos = null;
                try {
                    URL url = new URL(apkUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.setRequestMethod("GET");
                    int code = conn.getResponseCode();
                    // A non-200 status is thrown so the failure path resets the flag and the
                    // progress dialog.
                    if (code != 200) throw new IOException("HTTP " + code);
                    // getContentLength gives -1 when the length is unknown. In that case the bar
                    // stays at 0 and the size check below is skipped.
                    int total = conn.getContentLength();
                    in = conn.getInputStream();

                    // The Activity is read on the worker thread and may be null. pickDownloadDir
                    // then returns null and the download fails here.
                    Activity a = getAliveActivity();
                    File dir = pickDownloadDir(a);
                    if (dir == null) throw new IOException("无法创建下载目录");
                    final File fApk = new File(dir, APK_NAME);
                    // A previous download with the same name is removed before writing.
                    if (fApk.exists()) fApk.delete();
                    fos = new FileOutputStream(fApk);

                    byte[] buf = new byte[8192];
                    long downloaded = 0;
                    int len;
                    int lastPct = -1;
                    while ((len = in.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                        downloaded += len;
                        if (total > 0) {
                            // Uses long arithmetic so downloaded * 100 cannot overflow int on large
                            // files. Example: 5,000,000 of 20,000,000 bytes gives 25. A progress
                            // update is posted only when the whole percent changes, so at most 101
                            // are queued.
                            int pct = (int) (downloaded * 100 / total);
                            if (pct != lastPct) { lastPct = pct; updateProgress(pct); }
                        }
                    }
                    fos.flush();
                    // The size comes from the file on disk. A short transfer, such as 19,000,000
                    // of 20,000,000 bytes, fails the download.
                    long size = fApk.length();
                    if (total > 0 && size != total) {
                        throw new IOException("下载不完整 " + size + "/" + total);
                    }
                    if (size <= 0) throw new IOException("下载文件为空");
                    // The file must carry this app's package name and identical signing
                    // certificates. A mismatched file is deleted before failing.
                    if (!matchesInstalledPackage(a, fApk)) {
                        try { fApk.delete(); } catch (Throwable ignore) {}
                        throw new IOException("安装包校验失败");
                    }
                    // Makes the file readable by every user id, not only the owner. A failure here
                    // is ignored.
                    try { fApk.setReadable(true, false); } catch (Throwable ignore) {}
                    // On the main thread the progress dialog is closed and the flag cleared before
                    // installing, so a new download can start if the install is abandoned.
                    postSafe(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            downloading = false;
                            installApk(fApk);
                        }
                    });
                } catch (final Throwable ex) {
                    Log.e(TAG, "download fail", ex);
                    // Errors thrown while posting this runnable would leave the flag set; the
                    // runnable itself resets the dialog and flag before the toast.
                    postSafe(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            downloading = false;
                            toastSafe("更新下载失败：" + safeMsg(ex));
                        }
                    });
                } finally {
                    closeQuietly(fos);
                    closeQuietly(in);
                    if (conn != null) try { conn.disconnect(); } catch (Throwable ignore) {}
                }
            }
        }).start();
    }

    /**
     * Builds a content Uri with the authority package name plus ".fileprovider". If that throws,
     * it falls back to a plain file Uri. The read grant is given both through the intent flag and
     * to every activity that resolves the intent.
     */
    private static void installApk(final File apk) {
        if (apk == null || !apk.exists()) {
            toastSafe("安装包不存在，请重试");
            return;
        }
        Activity a = getAliveActivity();
        if (a == null) { Log.w(TAG, "installApk: no alive activity"); return; }
        try {
            Uri uri;
            try {
                uri = FileProvider.getUriForFile(a, a.getPackageName() + FILE_PROVIDER_SUFFIX, apk);
            } catch (Throwable e) {
                Log.e(TAG, "FileProvider fail, fallback", e);
                uri = Uri.fromFile(apk);
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                List<ResolveInfo> r = a.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                if (r != null) {
                    for (ResolveInfo ri : r) {
                        String pkg = ri.activityInfo != null ? ri.activityInfo.packageName : null;
                        if (pkg != null) a.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
            } catch (Throwable e) {
                Log.w(TAG, "grantUriPermission fail", e);
            }
            a.startActivity(i);
        } catch (ActivityNotFoundException e) {
            toastSafe("未找到安装程序，请到应用市场更新");
        } catch (SecurityException sec) {
            Log.e(TAG, "install SecurityException", sec);
            toastSafe("缺少安装权限，请到系统设置开启「允许安装未知应用」后重试");
        } catch (Throwable e) {
            Log.e(TAG, "install fail", e);
            toastSafe("安装失败：" + safeMsg(e));
        }
    }

    /**
     * Compares the archive's package name and signature set with the installed app's. The sets
     * must be equal, ignoring order; for example {A} matches {A}, but {A, B} does not match {A}.
     * Any null value, empty array or exception yields false.
     */
    private static boolean matchesInstalledPackage(Activity a, File apk) {
        if (a == null || apk == null) return false;
        try {
            PackageManager pm = a.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo self = pm.getPackageInfo(a.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || self == null) return false;
            if (!a.getPackageName().equals(archive.packageName)) return false;
            Signature[] remote = archive.signatures;
            Signature[] local = self.signatures;
            if (remote == null || local == null || remote.length == 0 || local.length == 0) return false;
            return new HashSet<>(Arrays.asList(remote)).equals(new HashSet<>(Arrays.asList(local)));
        } catch (Throwable e) {
            Log.w(TAG, "verify apk fail", e);
            return false;
        }
    }

    /**
     * Falls back to the simple class name when the message is null or empty, so a bare IOException
     * shows "IOException".
     */
    private static String safeMsg(Throwable e) {
        String m = e.getMessage();
        return (m == null || m.isEmpty()) ? e.getClass().getSimpleName() : m;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Throwable ignore) {}
    }

    /**
     * Finds the first `"key":` anywhere in the text, including inside nested objects or string
     * values. No space is allowed before the colon. Leading whitespace after the colon is skipped.
     * A quoted value runs to the next unescaped quote, with escapes kept raw, so `\"` stays as
     * backslash-quote. An unquoted value runs to a comma, brace or newline and is trimmed; for
     * example `"force": true}` gives "true".
     */
    private static String rawValue(String json, String key) {
        String k = "\"" + key + "\":";
        int i = json.indexOf(k);
        if (i < 0) return null;
        i += k.length();
        while (i < json.length() && (json.charAt(i) == ' ' || json.charAt(i) == '\n' || json.charAt(i) == '\r' || json.charAt(i) == '\t')) i++;
        if (i >= json.length()) return null;
        if (json.charAt(i) == '"') {
            i++;
            int s = i;
            while (i < json.length()) {
                char c = json.charAt(i);
                // Skipping two characters can pass the end of the text, so the substring below
                // clamps the end. An unterminated string returns the rest of the text.
                if (c == '\\') { i += 2; continue; }
                if (c == '"') break;
                i++;
            }
            return json.substring(s, i > json.length() ? json.length() : i);
        } else {
            int s = i;
            while (i < json.length() && json.charAt(i) != ',' && json.charAt(i) != '}' && json.charAt(i) != '\n') i++;
            return json.substring(s, i).trim();
        }
    }

    /**
     * Integer.parseInt rejects values such as "12.0" or values beyond int range; both come back as
     * 0.
     */
    private static int optInt(String json, String key) {
        String v = rawValue(json, key);
        if (v == null) return 0;
        try { return Integer.parseInt(v.trim()); }
        catch (Exception e) { return 0; }
    }

    private static String optString(String json, String key) {
        String v = rawValue(json, key);
        return v == null ? "" : v;
    }

    /**
     * Only the exact text true, once trimmed, counts; "TRUE", "1" or a missing key give false.
     */
    private static boolean optBool(String json, String key) {
        String v = rawValue(json, key);
        return v != null && "true".equals(v.trim());
    }
}
