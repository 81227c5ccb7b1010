/*
 * Shows an app-update dialog that downloads a new APK into the public Downloads folder, resumes
 * interrupted downloads and installs the result once it checks out. Intent extras supply the URL,
 * offered version, message and force flag, and onCreate then sets up the network listener, the
 * views and the DownLoadUtil object in that order. Start and pause buttons drive the download, and
 * network loss or return presses them through callOnClick. Progress is kept in the "updateApp"
 * preferences under URL-prefixed keys, so a download can resume after a restart. The finished
 * ".tmp" file is renamed to ".apk" and installed only if it parses and matches this app's package
 * name and signatures; when is_force is "1", finish() keeps the screen open.
 */
package com.selrirex.ycbx.util.downloadfile;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selrirex.ycbx.R;
import com.selrirex.ycbx.base.BaseActivity;
import com.selrirex.ycbx.baseview.toast.MyToast;
import com.selrirex.ycbx.util.DimensionUtil;
import com.selrirex.ycbx.util.LogUtil;
import com.selrirex.ycbx.util.activitymanager.SunawActivityManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class DownloadFileActivity extends BaseActivity {
    private String update_versions;  //版本号
    private String update_info_str; //提示框的信息
    private LinearLayout parent_layout, inside_layout, outside_layout;
    private SimpleDraweeView sdv; //背景图
    private TextView update_info, progress_text, afterUpdate;
    private View progress_bar_layout;
    private ProgressBar progress;
    private View pause, start;
    private String url;
    private int maxHeight;
    private File file;
    /**
     * Total size from onPreExecute or from preferences; 0 means not yet known, and only the first
     * known value is kept.
     */
    long contentLength = 0;
    /**
     * Byte offset the next download(...) call resumes from; restored in init and set from
     * totalBytes by pause().
     */
    long breakPoints = 0;
    /**
     * breakPoints plus bytes read in the current run, e.g. resuming at 4000 and reading 1000 more
     * gives 5000.
     */
    long totalBytes = 0;
    //是否强制更新
    private String is_force;
    private SharedPreferences.Editor edit;
    private SharedPreferences sharedPreferences;
    /**
     * Set by start() and never reset in this class, so once a download has begun, a returning
     * network restarts it automatically.
     */
    private boolean isStart = false;
    private DownLoadUtil downLoadUtil;


    /**
     * True only when the broadcast receiver was registered, which happens only below API 21.
     */
    private boolean isReceiver = false;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Pre-Lollipop path: an available active network resumes only if a download was started and
     * write permission is granted; a missing network clicks pause.
     */
    private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager conn = null;
                    try {
                        conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo netInfo = null;
                        if (conn != null) {
                            netInfo = conn.getActiveNetworkInfo();
                        }
                        if (netInfo != null && netInfo.isAvailable()) {
                            if (isStart && permissionsCheck(DownloadFileActivity.this)) {
                                start.callOnClick();
                            }
                        } else {
                            LogUtil.d("----> netInfo " + "null" + "----");
                            pause.callOnClick();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloaddemo);
        // is_force is still null here, so the overridden finish() does close the screen.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        url = getIntent().getExtras().getString("app_down_url");
        update_versions = getIntent().getExtras().getString("update_versions");
        update_info_str = getIntent().getExtras().getString("update_info");
        is_force = getIntent().getExtras().getString("is_force_update");

        // Close at once when there is no download url or version, or when the offered version
        // equals the installed versionName. getVersion() returns "" if the lookup fails.
        // super.finish() bypasses the overridden finish(), which would keep a forced update open.
        if (url == null || update_versions == null || update_versions.equals(getVersion() + "")) {
            super.finish();
            return;
        }
        // init() must precede initData(), which uses the views it finds; initData() creates
        // downLoadUtil, which start() needs.
        initNetworkLis();
        init();
        initData();

    }

    private void initNetworkLis() {
        // On API 21 and above a network callback is used. Its callbacks are not on the main
        // thread, hence runOnUiThread. Older versions use the connectivity broadcast. isReceiver
        // makes onDestroy unregister only when the receiver was registered; the callback is
        // unregistered there too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //大于5.0以上要单独处理
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            NetworkRequest request = builder.build();
            // onLost pauses and onAvailable restarts only after a start. start.callOnClick goes
            // through the click listener, so the permission check still applies.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    LogUtil.d("----> netInfo " + "null" + "----");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pause.callOnClick();
                        }
                    });
                }

                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = conn.getActiveNetworkInfo();
                    if (netInfo != null) {
                        LogUtil.d("----> netInfo " + "----name=" + netInfo.getTypeName() + ",type=" + netInfo.getType());
                    }
                    if (isStart) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                start.callOnClick();
                            }
                        });
                    }
                }
            };
            // An empty NetworkRequest built with defaults, so the callback tracks a default
            // network rather than a specific transport.
            connectivityManager.requestNetwork(request, networkCallback);
        } else {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(myNetReceiver, intentFilter);
            isReceiver = true;
        }
    }

    private void init() {
        parent_layout = findViewById(R.id.parent_layout);
        inside_layout = findViewById(R.id.inside_layout);
        outside_layout = findViewById(R.id.outside_layout);
        sdv = findViewById(R.id.img);
        update_info = findViewById(R.id.update_info);
        progress_bar_layout = findViewById(R.id.progress_bar_layout);
        progress = findViewById(R.id.progress_bar);
        progress_text = findViewById(R.id.progress_text);
        afterUpdate = findViewById(R.id.afterUpdate);
        start = findViewById(R.id.startDownload);
        // Starting hides the "later" button, so a download in progress cannot be left through it.
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissionsCheck(DownloadFileActivity.this)) {
                    afterUpdate.setVisibility(View.GONE);
                    start();
                }
            }
        });
        pause = findViewById(R.id.pauseDownload);
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });

        // Only a non-forced update offers the "later" button, which acts like the back key.
        if (!"1".equals(is_force)) {
            afterUpdate.setVisibility(View.VISIBLE);
            afterUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Dialog and background image are both 75% of the screen width, e.g. 1080 px wide gives
        // 810 px.
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) outside_layout.getLayoutParams(); //取控件当前的布局参数
        linearParams.width = (int) (DimensionUtil.getScreenSize(this).widthPixels * 0.75);// 控件的宽设为屏幕宽度的75%
        ViewGroup.LayoutParams imgLayoutParams = sdv.getLayoutParams();
        imgLayoutParams.width = (int) (DimensionUtil.getScreenSize(this).widthPixels * 0.75);

        sharedPreferences = getSharedPreferences("updateApp", MODE_PRIVATE);
        edit = sharedPreferences.edit();
        // Resume state is used only when both saved values are positive. Keys are the URL plus a
        // suffix, so a new URL starts from zero.
        if (sharedPreferences.getLong(url + "contentLength", -1) > 0 && sharedPreferences.getLong(url + "breakPoints", -1) > 0) {
            contentLength = sharedPreferences.getLong(url + "contentLength", 0);
            breakPoints = sharedPreferences.getLong(url + "breakPoints", 0);
        } else {
            edit.clear();
        }

    }

    private void initData() {

        // Inner layout height is fixed at 72% of screen height, e.g. 1920 px gives 1382 px.
        maxHeight = (int) (DimensionUtil.getScreenSize(this).heightPixels * 0.72);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) inside_layout.getLayoutParams(); //取控件当前的布局参数
        linearParams.height = maxHeight;


        if (update_info_str == null) {
            update_info_str = "";
        }
        update_info.setText(update_info_str);


        // Partial data goes to a ".tmp" named from the app-name string plus the offered version;
        // start() looks for the matching ".apk".
        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getResources().getString(R.string.download_app_name) + update_versions + ".tmp");
        downLoadUtil = new DownLoadUtil(url, file, new ProgressResponseBody.ProgressListener() {
            @Override
            public void onPreExecute(long contentLength) {
                // A resumed run keeps the size from the first run, read back from preferences,
                // even if the new response reports another length.
                if (DownloadFileActivity.this.contentLength == 0) {
                    //文件总长只记录一次
                    DownloadFileActivity.this.contentLength = contentLength;
                    edit.putLong(url + "contentLength", contentLength);
                    edit.commit();
                    LogUtil.d("--->文件总长=" + contentLength);
                }
            }

            @Override
            public void update(final long bytesRead, boolean done) {
                //本次已读长度加上断点位置即为已下载总长度
                totalBytes = bytesRead + breakPoints;
                // Committed on every progress report so that a killed process resumes from the
                // last written offset.
                edit.putLong(url + "breakPoints", totalBytes);
                edit.commit();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Percent of the full size, e.g. 5000 of 20000 bytes shows 25%.
                        progress_text.setText("已下载" + (int) (totalBytes * 100.0 / contentLength) + "%");
                    }
                });
                progress.setProgress((int) (totalBytes * 100.0 / contentLength));
                // On completion the file is renamed, the saved state cleared and pause() run on
                // the UI thread to restore the buttons.
                if (done) {
                    File newFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getResources().getString(R.string.download_app_name) + update_versions + ".apk");
                    synchronized (file) {
                        file.renameTo(newFile);
                    }
                    edit.clear();
                    edit.commit();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pause();
                        }
                    });
                    // A forced update stays open after the installer is launched; otherwise
                    // finish() closes the dialog.
                    if (newFile.exists() && InstallApkUtil.isApkFile(DownloadFileActivity.this, newFile.getAbsolutePath())
                            && isSignedAsThisApp(newFile.getAbsolutePath())) {
                        InstallApkUtil.installApk(DownloadFileActivity.this, newFile);
                        if (!"1".equals(is_force)) {
                            finish();
                        }
                    } else {
                        //删除无法解析的安装包
                        newFile.delete();
                        System.gc();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyToast.showText(DownloadFileActivity.this, "安装包解析出错,请重新下载");
                                // Counters reset, then init and initData rebuild preferences state
                                // and a fresh DownLoadUtil so the next start downloads from byte
                                // 0.
                                breakPoints = 0;
                                totalBytes = 0;
                                init();
                                initData();
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Checks for a finished ".apk" first. A valid one whose version differs from the installed one
     * is installed without downloading; the same version, or an invalid file, falls through to the
     * download.
     */
    public void start() {
        isStart = true;
        start.setVisibility(View.GONE);
        pause.setVisibility(View.VISIBLE);
        progress_bar_layout.setVisibility(View.VISIBLE);

        // Local file shadows the field: this is the finished ".apk", while this.file is the
        // ".tmp".
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getResources().getString(R.string.download_app_name) + update_versions + ".apk");
        LogUtil.v("文件是否已存在" + file.exists() + ";APK是否已存在：" + InstallApkUtil.isApkFile(DownloadFileActivity.this, file.getAbsolutePath()));
        //判断已下载的安装包是否存在且有效
        if (!file.exists() || !InstallApkUtil.isApkFile(DownloadFileActivity.this, file.getAbsolutePath())
                || !isSignedAsThisApp(file.getAbsolutePath())) {
            // Without the ".tmp" the saved offset has no data behind it, so the download restarts
            // at 0.
            if (!this.file.exists()) {
                breakPoints = 0;
            }
        } else {
            LogUtil.v("APK安装包版本号：" + getAPKversion(file.getAbsolutePath()) + ";当前版本号：" + getVersion());
            // Same version as installed: the empty branch falls through to a new download.
            if (getAPKversion(file.getAbsolutePath()).equals(getVersion())) {

            } else {
                InstallApkUtil.installApk(DownloadFileActivity.this, file);
                if (!"1".equals(is_force)) {
                    finish();
                }
                return;
            }
        }


        downLoadUtil.download(breakPoints);
    }

    /**
     * The next start resumes from totalBytes, the offset reached in this session.
     */
    public void pause() {
        downLoadUtil.pause();
        breakPoints = totalBytes;
        start.setVisibility(View.VISIBLE);
        pause.setVisibility(View.GONE);
        progress_bar_layout.setVisibility(View.GONE);
    }

    /**
     * Reads the versionName from the archive itself; an unparseable file gives "", which differs
     * from any real installed version.
     */
    public String getAPKversion(String apkPath) {
        PackageManager pm = getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            return info.versionName; // 版本名
        }
        return "";
    }

    //安装包需与当前应用包名相同且签名一致
    private boolean isSignedAsThisApp(String apkPath) {
        // Signatures are compared as sets, so their order does not matter; any exception or
        // missing info gives false.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (own.signatures == null || own.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(own.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //获取软件版本资源
    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    @Override
    public void onBackPressed() {
        if ("1".equals(is_force)) {
            long secondTime = System.currentTimeMillis();
            if (secondTime - firstTime > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;
            } else {
                super.finish();
                SunawActivityManager.getAppActivityManager().finishAllActivity();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Starts at 0, so the first back press is always more than 2000 ms later and only shows the
     * toast.
     */
    long firstTime = 0;

    @Override
    public void finish() {
        if ((getVersion() + "").equals(update_versions) || !"1".equals(is_force)) {
            super.finish();
        }
        overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
    }

    @Override
    protected void onDestroy() {
        if (myNetReceiver != null && isReceiver) {
            unregisterReceiver(myNetReceiver);
        }
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        super.onDestroy();
    }

    /**
     * When the permission is missing, it is requested with code 1 and false is returned at once,
     * so the caller does nothing on this attempt.
     */
    private boolean permissionsCheck(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
            return false;
        }
        return true;
    }
}
