/*
 * Application subclass that builds the process-wide state when the app starts and keeps it in
 * public fields reachable through the static instance. onCreate runs a fixed sequence: resolve the
 * market flag, build AppInfo from package data and stored version strings, create the thread pool,
 * image caches and Volley queue, prepare directories, screen data and crash handling, then queue
 * two background jobs for database cleanup and download-state reset. Most steps read or write
 * values through PrefsWorker, so results carry over between launches. Other classes send network
 * requests through addRequest so they all get the same timeout policy.
 */
package com.bravano.vvportal;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.entity.AppInfo;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.logs.CrashHandler;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.image.ImageDiskCache;
import com.bravano.vvportal.tools.image.ImageMemoryCache;
import com.bravano.vvportal.tools.image.ImageVolleyCache;
import com.bravano.vvportal.worker.FileWorker;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.network.VVPRequestString;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MyApplication extends Application {

    /**
     * Null until onCreate runs; AlipayWorker reads member and executorService through it.
     */
    public static MyApplication instance;

    //自身应用的信息
    public AppInfo appInfo;
    //是否为pad
    public boolean isPad;
    //是否走ssl
    public boolean requestSSL;
    //viewer状态
    public boolean inViewer = false;
    public int inViewerBookId = -1;
    public boolean appNotSleep = false;
    //VV可点状态 时间
    public int clickAbleTime;
    //缓存线程池
    public ExecutorService executorService;
    //内存/磁盘缓存，相当于一级缓存/二级缓存
    public ImageMemoryCache mMemoryCache;
    public ImageDiskCache mDiskCache;
    //网络请求队列
    public RequestQueue mRequestQueue;
    public ImageLoader mImageLoader;
    //强制请求一次get/service接口
    public boolean forceGetService = false;
    //渠道标识
    public String marketFlag;
    //不显示无wifi下载的dialog
    public boolean notShowNoWifiDialog;
    //viewer点登录按钮
    public boolean viewerLoginClickFlag = false;
    //viewer登录成功
    public boolean viewerLoginSuccess = false;
    //viewer点支付按钮
    public boolean viewerPayClickFlag = false;
    //viewer支付成功
    public boolean viewerPaySuccess = false;
    public int viewerPayId = -1;
    //书籍收藏成功
    public boolean viewerCollBookSuccess = false;
    public int viewerCollBookId = -1;
    //是否允许用流量下载
    public boolean mobileDownloadChecked;
    public boolean mobileDownload;
    //屏幕短边/长边像素
    public int windowShortPixels;
    public int windowShortPixelsSubStatusBar;
    public int windowLongPixels;
    public int windowLongPixelsSubStatusBar;
    //当前显示界面是首页还是发现 是否正在加载
    public boolean recOrHomePageRefreshing;
    //服务器时间
    public long serverTime;
    //dpi
    public int densityDpi;
    //密度
    public float density;
    //x/y方向的dpi
    public float mXdpi;
    public float mYdpi;
    //dp尺寸(dp)
    public float mXdp;
    public float mYdp;
    //状态栏的高度
    public int statusBarHeight;
    //用户信息
    public Member member;

    /**
     * Order matters: initGlobalVariable must run before deleteOldData and
     * changeAllDownloadingToPause, because both hand work to executorService, which is created
     * there.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that code called later in onCreate can reach the application through
        // the static field.
        instance = this;

        //从本地获取marketFlag
        initMarketFlag();

        //初始化AppInfo
        initAppInfo();

        //初始化全局变量
        initGlobalVariable();

        //初始化文件存放所有地址
        FileWorker.initFileDirectory();

        // 获取屏幕的信息
        DeviceInfoTool.initScreen();

        //注册CrashHandler
        CrashHandler.getInstanceAndInit();

        //检查2_2数据库是否存在
        checkVersion2_2();

        //删除旧数据
        deleteOldData();

        //应用启动 将下载库中下载进度的状态改为暂停
        changeAllDownloadingToPause();
    }

    /**
     * 从本地获取marketFlag，若本地没有 去apk中取 还不行就设上1并存入本地
     */
    private void initMarketFlag() {
        // A stored flag wins; the APK is read only when nothing is stored yet.
        marketFlag = PrefsWorker.getMarketFlag();

        if (TextUtils.isEmpty(marketFlag)) {
            marketFlag = FileTool.readMarketFlagFromApk();
            if (TextUtils.isEmpty(marketFlag))
                marketFlag = "1";

            // Whatever was chosen, including the fallback "1", is saved, so later launches skip
            // the APK read.
            PrefsWorker.putMarketFlag(marketFlag);
        }
    }

    /**
     * 初始化 AppInfo
     */
    private void initAppInfo() {
        //初始化应用信息
        appInfo = new AppInfo();

        // Must be set before initVersionName runs, since the package lookup there uses this name.
        appInfo.packageName = this.getPackageName();
        appInfo.osId = 902;
        appInfo.osVersion = Build.MODEL + "_" + Build.VERSION.RELEASE;

        //初始化版本名
        initVersionName();
        //初始化srcVersion
        initLastSrcVersion();
    }

    /**
     * 初始化VersionName
     */
    private void initVersionName() {
        // Stays "0" when the package lookup throws, and that value is then stored like a real
        // version.
        String realCurVersion = "0";
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(appInfo.packageName, 0);
            realCurVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogTool.error(e);
        }

        // Compares the stored current version with the installed one to find the previous version.
        // Example: stored "1.0", installed "1.1" gives oldVersionName "1.0" and stores "1.1" as
        // current; on the next launch the two match and "1.0" is read back from prefs.
        String lastCurVersion = PrefsWorker.getCurVersionName();
        if (TextUtils.isEmpty(lastCurVersion)) {
            // First launch with nothing stored: old and current are both the installed version.
            PrefsWorker.putOldVersionName(realCurVersion);
            PrefsWorker.putCurVersionName(realCurVersion);
            appInfo.oldVersionName = realCurVersion;
        } else if (!lastCurVersion.equals(realCurVersion)) {
            PrefsWorker.putOldVersionName(lastCurVersion);
            PrefsWorker.putCurVersionName(realCurVersion);
            appInfo.oldVersionName = lastCurVersion;
        } else {
            // No version change, so the old version saved at the last change is kept.
            appInfo.oldVersionName = PrefsWorker.getOldVersionName();
        }

        appInfo.curVersionName = realCurVersion;
    }

    /**
     * 初始化srcVersion
     */
    private void initLastSrcVersion() {
        // appInfo keeps the previously stored value when one exists, while prefs always end up
        // holding "2.6.1". Example: stored "2.5" leaves appInfo.lastSrcVersion as "2.5" for this
        // run only.
        appInfo.lastSrcVersion = PrefsWorker.getLastSrcVersion();
        if (TextUtils.isEmpty(appInfo.lastSrcVersion)) {
            appInfo.lastSrcVersion = "2.6.1";
            PrefsWorker.putLastSrcVersion("2.6.1");
        } else if (!appInfo.lastSrcVersion.equals("2.6.1")) {
            PrefsWorker.putLastSrcVersion("2.6.1");
        }
    }

    /**
     * 初始化全局变量
     */
    private void initGlobalVariable() {
        //是否请求ssl
        requestSSL = PrefsWorker.getIsRequestSSL();

        //VV可点状态 时间
        clickAbleTime = getResources().getInteger(R.integer.clickable_time);
        //服务器时间
        serverTime = PrefsWorker.getServerTime();
        //创建缓存线程池
        executorService = Executors.newCachedThreadPool();
        //初始化一级缓存
        mMemoryCache = new ImageMemoryCache();
        //初始化二级缓存
        mDiskCache = new ImageDiskCache();

        //初始化网络请求队列
        mRequestQueue = Volley.newRequestQueue(this);
        // 初始化网络图片缓存对象
        mImageLoader = new ImageLoader(mRequestQueue, new ImageVolleyCache());
    }

    /**
     * 初始化AppInfo的剩余字段
     */
    public void setRestOfAppInfoFields(int appType, int companyId, String companyIdentifier, String appIdentifier, String coinName, String speedUrl, String shareUrl) {
        //初始化应用信息
        appInfo.appType = appType;
        appInfo.appIdentifier = appIdentifier;
        appInfo.companyId = companyId;
        appInfo.companyIdentifier = companyIdentifier;
        appInfo.coinName = coinName;
        appInfo.shareUrl = shareUrl;
        appInfo.speedUrl = speedUrl;
    }

    /**
     * 设置token
     */
    public void setAppToken(String deviceToken, String appToken) {
        this.appInfo.deviceToken = deviceToken;
        this.appInfo.appToken = appToken;
    }

    /**
     * 检查2_2数据库是否存在，不可用原始方法，即直接尝试打开，如若不存在可能会创建数据库
     */
    private void checkVersion2_2() {
        // Once no such database has been seen, the check is skipped on every later launch.
        if (PrefsWorker.getIsNotVersion2_2()) return;

        String[] arr = databaseList();
        if (arr != null) {
            for (String v : arr) {
                // The database exists, so the flag is not set and the check runs again on the next
                // launch.
                if (v.equals("vvportal_2_2.db")) {
                    return;
                }
            }
        }

        PrefsWorker.putIsNotVersion2_2(true);
    }

    /**
     * 删除旧数据
     */
    private void deleteOldData() {
        // Runs on the shared pool, so onCreate does not wait for the deletes; it may overlap with
        // changeAllDownloadingToPause.
        executorService.execute(new Runnable() {
            public void run() {
                try {
                    // Guarded by a stored flag so the cleanup happens once per install.
                    if (!PrefsWorker.isOldDatabaseDelete()) {
                        deleteDatabase("startiadownload.db");
                        deleteDatabase("vvportal_2_2.db");
                        // The flag is written right after the two databases are deleted and before
                        // the file cleanup.
                        PrefsWorker.oldDatabaseDeleted();

                        // Directories were created earlier in onCreate; they are built again after
                        // the old data is cleared.
                        FileWorker.clearAllOldData();
                        //从新初始化文件夹
                        FileWorker.initFileDirectory();
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * 应用启动 将下载库中下载进度的状态改为暂停
     */
    private void changeAllDownloadingToPause() {
        executorService.execute(new Runnable() {
            public void run() {
                try {
                    // Runs off the main thread; any failure is only logged, and startup continues.
                    ViewerDAO.getInstance().changeAllDownloadingBookToStop();
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    /**
     * @param request
     */
    public void addRequest(VVPRequestString request) {
        //设置超时时间30秒 重试1次
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // The policy uses a 30000 ms timeout and one retry; Volley grows the timeout by itself
        // times the 1.0 multiplier, so the retry waits up to 60000 ms.
        mRequestQueue.add(request);
    }
}
