/*
 * Shared startup and bookshelf plumbing for activities, switched by the inherited actType.
 * onCreate registers receivers, adds a data fragment, restores the shelf page and starts the
 * startup chain. In that chain, checkToken asks TokenWorker for tokens when either cached token is
 * empty and otherwise goes to checkMember. The local receiver continues on
 * "app_init_token_success" and "app_init_member_success"; for type 0 it keeps the splash up for at
 * least 2.5 s before opening the home screen. Failure broadcasts show a toast and exit the process
 * 4 s later. mHandler and volleyTag tie posted work and requests to this instance so that
 * onDestroy can cancel both.
 */
package com.bravano.vvportal.controller.activity.parent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.controller.activity.BookSetActivity;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.controller.fragment.data.DataFragment;
import com.bravano.vvportal.controller.fragment.dialog.BookshelfSeriesFragment;
import com.bravano.vvportal.interfaces.OnPersonalPageSelectedListener;
import com.bravano.vvportal.logs.CrashLogIntentService;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.receiver.GlobalReceiver;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.worker.TokenWorker;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

import java.io.IOException;
import java.sql.SQLException;

/**
 * 启动日志、内容在线检查、app服务器初始化信息、fragment管理
 */
public class VVPShelfBaseActivity
        extends PhoneScreenPortActivity
{
    private BookshelfBaseReceiver bookshelfBaseReceiver;

    /**
     * Creation time in milliseconds. It makes volleyTag unique and is the starting point of the
     * 2.5 s splash wait.
     */
    private long initTime;

    protected static final int EXIT_WAIT_TIME = 2000;
    protected static long backKeyTouchTime = 0;

    /**
     * Created on the main thread in onCreate. Worker threads post broadcasts through it, and
     * onDestroy clears all its pending work.
     */
    private Handler mHandler;

    private GlobalReceiver globalReceiver;

    /**
     * Passed to TokenWorker.initToken and initUser, and used in onDestroy to cancel this
     * instance's requests in the shared queue.
     */
    private String volleyTag;

    private DataFragment dataFragment;

    /**
     * 当前书架页面
     */
    public int curFakePage;

    protected OnPersonalPageSelectedListener onPersonalPageSelectedListener;

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The key must match the one read in restoreCurrentPage.
        outState.putInt("bundle_key_vvp_shelf_cur_page", curFakePage);
    }

    private void restoreCurrentPage(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // With no saved state, curFakePage keeps its default of 0.
            curFakePage = savedInstanceState.getInt("bundle_key_vvp_shelf_cur_page");
        }
    }

    @Override
    protected void onDestroy()
    {
        // Uses the same actType test as initGlobalReceiver, so only a registered receiver is
        // unregistered.
        unregisterGlobalReceiver();
        BroadcastTool.unregisterLocalReceiver(bookshelfBaseReceiver);
        // Drops the pending splash navigation, the delayed exit and any posted broadcasts, so none
        // of them run after this activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        // Cancels only requests tagged with this instance's volleyTag; other activities' requests
        // in the shared queue keep running.
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initTime = System.currentTimeMillis();
        // For example, an initTime of 5000 gives "bookshelf_base_act5000". This keeps two
        // instances' requests apart.
        volleyTag = "bookshelf_base_act" + initTime;
        mHandler = new Handler();

        // The receivers are registered before checkToken, so the result broadcasts they handle
        // already have a listener.
        initGlobalReceiver();
        initReceiver();
        initDataFrag();

        // Runs after super.onCreate, so a saved page number overrides the default.
        restoreCurrentPage(savedInstanceState);
        try
        {
            // WelcomeActivity without storage shows only its quit dialog, with no token check.
            if (actType != 0 || FileTool.sdCardIsMounted())
            {
                // checkToken and checkMember declare SQLException and IOException; these and any
                // runtime failure fall into the catch, which shows the error toast and schedules
                // an exit.
                checkToken();
            }
        }
        catch (Exception e)
        {
            LogTool.error(e);
            appError();
        }
        // Runs whether the token check succeeded or failed.
        sendErrLog();
    }

    private void sendErrLog()
    {
        // 发送异常日志 wifi
        if (RequestWorker.getWifiStatus() == 2 &&
                (actType == 1 || actType == 2))
        {
            // Starts the crash log upload only for actType 1 or 2, and only when
            // RequestWorker.getWifiStatus() returns 2.
            startService(new Intent(VVPShelfBaseActivity.this, CrashLogIntentService.class));
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        StatisticWorker.appStart(actType);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        StatisticWorker.appStop(actType);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * 退出阅读器 判断用户是否连续登录付费的成功与失败
     */
    private void onViewerQuit()
    {
        // Other activity types ignore the viewer quit broadcast.
        if (actType == 1 || actType == 2)
        {
            // Runs the checks on the shared executor. The broadcasts themselves are posted back to
            // the main thread through mHandler.
            MyApplication.instance.executorService.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // whetherSendPayLoginBroadcast reads every flag and id before
                        // setViewerGlobalVarDefault resets them, so that call must stay last.
                        whetherSendPayLoginBroadcast();
                    }
                    catch (Exception e)
                    {
                        LogTool.error(e);
                    }
                }
            });
        }
    }

    /**
     * 初始化全局广播接收器
     */
    private void initGlobalReceiver()
    {
        // Only types 1 and 2 listen for connectivity changes. unregisterGlobalReceiver must use
        // the same test, because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        if (actType == 2 || actType == 1)
        {
            globalReceiver = new GlobalReceiver();
            IntentFilter globalFilter = new IntentFilter();
            // 网络状态监听
            globalFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(globalReceiver, globalFilter);
        }
    }

    private void unregisterGlobalReceiver()
    {
        if (actType == 2 || actType == 1)
        {
            unregisterReceiver(globalReceiver);
        }
    }

    protected void initDataFrag()
    {
        if (actType == 2 || actType == 1)
        {
            // Looked up by tag first, so a fragment re-added after recreation is reused instead of
            // adding a second one.
            dataFragment = (DataFragment) fragmentManager.findFragmentByTag("frag_tag_data_holder");
            if (dataFragment == null)
            {
                dataFragment = new DataFragment();
                // Added without a container, so the fragment has no view and only holds data.
                fragmentManager.beginTransaction().add(dataFragment, "frag_tag_data_holder").commit();
            }
        }
    }

    public DataFragment getDataFragment()
    {
        // Returns null for activity types other than 1 and 2.
        return dataFragment;
    }

    /**
     * 检查Application的AppToken/DeviceToken
     */
    private void checkToken()
            throws SQLException, IOException
    {
        // app缓存 deviceToken / appToken 为空
        if (TextUtils.isEmpty(MyApplication.instance.appInfo.deviceToken) ||
                TextUtils.isEmpty(MyApplication.instance.appInfo.appToken))
        {
            // Either cached token is empty, so the chain pauses here. It resumes in the receiver's
            // "app_init_token_success" case, which calls checkMember.
            TokenWorker.initToken(volleyTag, actType);
        }
        // app缓存 deviceToken / appToken 不为空
        else
        {
            checkMember();
        }
    }

    // 获取member
    private void checkMember()
            throws SQLException
    {
        if (MyApplication.instance.member == null) // member为空
        {
            // With no cached member, the user is loaded. The chain continues in the receiver's
            // "app_init_member_success" case.
            TokenWorker.initUser(volleyTag, actType);
        }
        // member 不为空
        else
        {
            if (actType == 0)
            {
                // When the member is already cached, only the welcome type (0) signals success and
                // moves to the home screen. Other types do nothing here.
                TokenWorker.sendInitUserSuccess(actType);
            }
        }

    }

    /**
     * 判断是否需要发送登录付费广播
     */
    private void whetherSendPayLoginBroadcast()
    {
        // 发送登录成功的消息
        viewerLoginSuccess();
        // 发送付费成功的消息
        viewerPaySuccess(MyApplication.instance.viewerPayId);
        // 发送收藏成功的消息
        viewerCollectSuccess(MyApplication.instance.viewerCollBookId);
        // 设置全局变量为默认值
        setViewerGlobalVarDefault();
    }

    /**
     * viewer登录成功
     */
    private void viewerLoginSuccess()
    {
        if (MyApplication.instance.viewerLoginSuccess)
        {
            // The flag is read on the executor thread, but the broadcast is sent from the main
            // thread through mHandler.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    LoginWorker.sendLoginBroadcast();
                }
            });
        }
    }

    /**
     * viewer付费成功
     */
    private void viewerPaySuccess(final int viewerPayId)
    {
        if (MyApplication.instance.viewerPaySuccess)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // viewerPayId is a final parameter, so the posted broadcast keeps the id that
                    // was read before setViewerGlobalVarDefault sets it to -1.
                    BroadcastTool.sendPaySuccessBroadcast(viewerPayId, 1);
                }
            });
        }
    }

    /**
     * viewer收藏成功
     */
    private void viewerCollectSuccess(final int viewerCollBookId)
    {
        if (MyApplication.instance.viewerCollBookSuccess)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The book id is captured the same way as the pay id, before it is reset to
                    // -1.
                    BroadcastTool.sendBookAddCollToDetail(viewerCollBookId);
                }
            });
        }
    }

    /**
     * 设置viewer的全局变量为默认值
     */
    private void setViewerGlobalVarDefault()
    {
        // Clears the viewer state so the next viewer quit sends nothing unless new flags are set;
        // -1 marks no pay or collected book id.
        MyApplication.instance.viewerLoginClickFlag = false;
        MyApplication.instance.viewerLoginSuccess = false;
        MyApplication.instance.viewerPayClickFlag = false;
        MyApplication.instance.viewerPaySuccess = false;
        MyApplication.instance.viewerPayId = -1;
        MyApplication.instance.viewerCollBookSuccess = false;
        MyApplication.instance.viewerCollBookId = -1;
    }

    /**
     * 初始化广播接收器
     */
    private void initReceiver()
    {
        bookshelfBaseReceiver = new BookshelfBaseReceiver();
        IntentFilter filter = new IntentFilter();
        // 与app服务器连接错误
        filter.addAction("app_init_net_fail");
        // 连接app服务器异常
        filter.addAction("app_init_server_fail");
        // 获取Member信息完成
        filter.addAction("app_init_member_success");
        filter.addAction("app_init_token_success");
        filter.addAction("action_been_kick");
        // 关闭分册的的dialog
        filter.addAction("action_close_series_dialog");
        // 注销成功
        filter.addAction("action_logout_success");
        // 登录成功
        filter.addAction("action_login_success");
        // 阅读器退出的广播
        filter.addAction("quit_viewer");
        // Registered through BroadcastTool as a local receiver for every type, and unregistered
        // the same way in onDestroy.
        BroadcastTool.registerLocalReceiver(bookshelfBaseReceiver, filter);
    }

    private void appError()
    {
        toastAppError();
        shutDownApp();
    }

    private void handleInitUserSuccessInWelcomeAct()
    {
        long ct = System.currentTimeMillis();
        // 这个是在小于2.5s时是Handler做处理
        if (ct - initTime < 2500)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    startAppHomeActivity();
                }
            }, (2500 - (ct - initTime)));
        }
        // 这个是如果在大于2.5s时做处理
        else
        {
            // 进入软件入口功能选择页面,如返回此act则退出做
            startAppHomeActivity();
        }
    }

    private void startAppHomeActivity()
    {
        // 进入软件入口功能选择页面,如返回此act则退出做
        Intent intent = new Intent();

        // An appType of 3 or 5 opens BookStoreActivity; any other value opens BookSetActivity.
        if (MyApplication.instance.appInfo.appType != 3 &&
                MyApplication.instance.appInfo.appType != 5)
        {
            intent.setClass(this, BookSetActivity.class);
        }
        else
        {
            intent.setClass(this, BookStoreActivity.class);
        }
        startActivity(intent);
        // Finished so that pressing back from the home screen does not return to the splash.
        finish();
    }

    /**
     * 停止应用程序
     */
    public void shutDownApp()
    {
        // The 4000 ms delay lets the toast show first. Since the exit is posted on mHandler,
        // onDestroy cancels it if this activity is destroyed first.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                System.exit(0);
            }
        }, 4000);

    }

    /**
     * 打开分册对话框
     */

    public void openSeriesDialog(final int seriesID, final int payFlag)
    {
        // The tag used here must match the one closeSeriesDialog looks up.
        BookshelfSeriesFragment.getInstance(seriesID, payFlag).show(
                fragmentManager,
                "frag_tag_series_dialog");
    }

    /**
     * 关闭分册对话框
     */
    private void closeSeriesDialog()
    {
        BookshelfSeriesFragment frag = (BookshelfSeriesFragment) fragmentManager
                .findFragmentByTag("frag_tag_series_dialog");
        if (frag != null)
        {
            // dismissAllowingStateLoss does not throw if the broadcast arrives after the activity
            // state has been saved.
            frag.dismissAllowingStateLoss();
        }
    }

    public void setOnPersonalPageSelectedListener(OnPersonalPageSelectedListener mListener)
    {
        onPersonalPageSelectedListener = mListener;
    }

    class BookshelfBaseReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, the intent is not handled
            // here at all.
            if (!BroadcastTool.sendLocalBroadcastDelay(VVPShelfBaseActivity.this, intent))
            {
                String action = intent.getAction();
                switch (action)
                {
                    case "quit_viewer":
                        onViewerQuit();
                        break;

                    case "app_init_token_success":
                        try
                        {
                            // Tokens are now present, so the chain moves on to member loading.
                            checkMember();
                        }
                        catch (SQLException e)
                        {
                            LogTool.error(e);
                            appError();
                        }
                        break;

                    case "app_init_member_success":
                        // Runs for every activity type before the type-specific step.
                        AlipayWorker.checkBuyError();
                        if (actType == 0) // welcomeAct
                        {
                            handleInitUserSuccessInWelcomeAct();
                        }
                        else if (actType != 1 && actType == 2)
                        {
                        }
                        break;

                    case "app_init_server_fail":
                        appError();
                        break;

                    case "app_init_net_fail":

                        // A network failure shows its own toast instead of the app error toast,
                        // but exits the same way.
                        networkErrorToast();
                        shutDownApp();
                        break;

                    case "action_been_kick":
                        DialogFragmentWorker.showBeenKickedDialog(getResources(),
                                fragmentManager, "frag_tag_been_kick");
                        // After showing the kicked dialog, any open pay fragment is closed through
                        // the inherited closePayFragment.
                        closePayFragment();
                        break;

                    // 关闭分册对话框
                    case "action_close_series_dialog":
                        // 注销成功
                    case "action_logout_success":
                        // 登录成功
                    case "action_login_success":
                        // Closing the series dialog, logout success and login success all fall
                        // through to this one close.
                        closeSeriesDialog();
                        break;
                }
            }
        }
    }
}
