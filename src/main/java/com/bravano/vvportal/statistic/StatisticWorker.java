/*
 * Reports usage events by packing each one into an Intent for StatisticIntentService and starting
 * that service through the application instance. Each event method checks its numeric arguments,
 * drops the event when any is negative, and gives each event type its own "key_flag" value and
 * extra keys. appStop and appStart work as a pair around the app's foreground/background cycle.
 * appStop either stores a stop time in seconds through PrefsWorker or sets
 * MyApplication.instance.appNotSleep while inViewer is true. appStart reads both stored times,
 * stores the new start time, and picks a new-session report or a resume report.
 * MyApplication.instance.appInfo.openAppId is shared session state that is regenerated for a new
 * session and filled in whenever it is empty.
 */
package com.bravano.vvportal.statistic;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.worker.PrefsWorker;

public final class StatisticWorker {

    // 统计app唤醒休眠
    public static void appStart(int actType) {
        // Only actType 1 or 2 is handled; any other value does nothing. When the last appStop
        // happened inside the viewer, appNotSleep is true and the timing reports are skipped
        // entirely. The previous start and stop times are read before the new start time is
        // stored, so both reports carry the earlier values.
        if (actType == 2 || actType == 1) {
            if (!MyApplication.instance.appNotSleep) {
                long timeNow = System.currentTimeMillis() / 1000;
                long lastStartTime = PrefsWorker.getAppLastStartTime();
                long lastStopTime = PrefsWorker.getAppLastStopTime();
                PrefsWorker.putAppLastStartTime(timeNow);

                // One hour or more since the previous start counts as a new session, e.g.
                // lastStart 1000 and now 4600 gives 3600. The session id joins appToken and the
                // current time in milliseconds, while the stored times are in seconds.
                if (timeNow - lastStartTime >= 60 * 60) {
                    MyApplication.instance.appInfo.openAppId = MyApplication.instance.appInfo.appToken + "_" + System.currentTimeMillis();
                    firstWakeSleepApp(true, lastStartTime);
                    firstWakeSleepApp(false, lastStopTime);
                } else if (timeNow - lastStopTime > 2) {
                    wakeSleepApp(true, lastStartTime);
                    wakeSleepApp(false, lastStopTime);
                }
            }
            // Fills the session id even when no new session was detected, for example on the first
            // call in a process less than an hour after the last start.
            if (TextUtils.isEmpty(MyApplication.instance.appInfo.openAppId)) {
                MyApplication.instance.appInfo.openAppId = MyApplication.instance.appInfo.appToken + "_" + System.currentTimeMillis();
            }
        }
    }

    // 统计app唤醒休眠
    public static void appStop(int actType) {
        // With inViewer true, no stop time is saved and appNotSleep is set, so the next appStart
        // reports nothing. Otherwise the stop time in seconds is stored and the flag is cleared so
        // that appStart evaluates timing again.
        if (actType == 2 || actType == 1) {
            if (!MyApplication.instance.inViewer) {
                long timeNow = System.currentTimeMillis() / 1000;
                PrefsWorker.putAppLastStopTime(timeNow);
                MyApplication.instance.appNotSleep = false;
            } else {
                MyApplication.instance.appNotSleep = true;
            }
        }
    }

    /**
     * Sends the new-session form of a wake or sleep event (flag 10). A negative timestamp drops
     * the event.
     */
    public static void firstWakeSleepApp(boolean isWake, long timeStamp) {
        if (timeStamp >= 0) {
            Intent intent = getStatisticIntent();
            intent.putExtra("key_flag", 10);
            intent.putExtra("key_wake", isWake);
            intent.putExtra("key_time", timeStamp);
            startIntent(intent);
        }
    }

    /**
     * Same extras as firstWakeSleepApp but with flag 9, used by appStart for a resume within the
     * hour.
     */
    public static void wakeSleepApp(boolean isWake, long timeStamp) {
        if (timeStamp >= 0) {
            Intent intent = getStatisticIntent();
            intent.putExtra("key_flag", 9);
            intent.putExtra("key_wake", isWake);
            intent.putExtra("key_time", timeStamp);
            startIntent(intent);
        }
    }

    // 添加到书架
    public static void addBookshelf(int id, int bookCompanyId, int type) {
        // Any negative id, company id or type drops the event without sending.
        if (id >= 0 && bookCompanyId >= 0 && type >= 0) {
            Intent intent = getStatisticIntent();
            intent.putExtra("key_flag", 8);
            intent.putExtra("key_target_id", id);
            intent.putExtra("key_company_id", bookCompanyId);
            intent.putExtra("key_type", type);
            startIntent(intent);
        }
    }

    // 查看详情
    public static void viewDetail(int id, int bookCompanyId, int type) {
        // Same extras and checks as addBookshelf; only the flag differs, so receivers tell the two
        // apart by "key_flag".
        if (id >= 0 && bookCompanyId >= 0 && type >= 0) {
            Intent intent = getStatisticIntent();
            intent.putExtra("key_flag", 7);
            intent.putExtra("key_target_id", id);
            intent.putExtra("key_company_id", bookCompanyId);
            intent.putExtra("key_type", type);
            startIntent(intent);
        }
    }

    // 打开/关闭一本书
    public static void openCloseBook(boolean isOpen, int bookId, int bookCompanyId, int pageNo, long bookViewSerialNo, boolean isBuy) {
        // Differs from viewPage only by the extra "key_is_open" and its flag. All four numeric
        // arguments must be non-negative, including the view serial number.
        if (bookId >= 0 && bookCompanyId >= 0 && pageNo >= 0 && bookViewSerialNo >= 0) {
            Intent intent = getStatisticIntent();
            intent.putExtra("key_flag", 6);
            intent.putExtra("key_is_buy", isBuy);
            intent.putExtra("key_is_open", isOpen);
            intent.putExtra("key_company_id", bookCompanyId);
            intent.putExtra("key_book_id", bookId);
            intent.putExtra("key_book_view_serial", bookViewSerialNo);
            intent.putExtra("key_page_no", pageNo);
            startIntent(intent);
        }
    }

    // 阅览一页上的一个页面
    public static void viewPage(int bookId, int bookCompanyId, int pageNo, long bookViewSerialNo, boolean isBuy) {
        if (bookId >= 0 && bookCompanyId >= 0 && pageNo >= 0 && bookViewSerialNo >= 0) {
            Intent intent = getStatisticIntent();
            intent.putExtra("key_flag", 5);
            intent.putExtra("key_is_buy", isBuy);
            intent.putExtra("key_company_id", bookCompanyId);
            intent.putExtra("key_book_id", bookId);
            intent.putExtra("key_book_view_serial", bookViewSerialNo);
            intent.putExtra("key_page_no", pageNo);
            startIntent(intent);
        }
    }

    // 点击链接
    public static void clickLink(int bookId, int bookCompanyId, int pageNo, long bookViewSerialNo, int linkId) {
        // The link, audio, video and share methods below share one shape: four book-position
        // extras plus one id under its own key, each with its own flag.
        if (bookId >= 0 && bookCompanyId >= 0 && pageNo >= 0 && bookViewSerialNo >= 0 && linkId >= 0) {
            Intent intent = getStatisticIntent();
            intent.putExtra("key_flag", 4);
            intent.putExtra("key_company_id", bookCompanyId);
            intent.putExtra("key_book_id", bookId);
            intent.putExtra("key_book_view_serial", bookViewSerialNo);
            intent.putExtra("key_page_no", pageNo);
            intent.putExtra("key_link_id", linkId);
            startIntent(intent);
        }
    }

    // 点击音频
    public static void clickAudio(int bookId, int bookCompanyId, int pageNo, long bookViewSerialNo, int audioId) {
        if (bookId >= 0 && bookCompanyId >= 0 && pageNo >= 0 && bookViewSerialNo >= 0 && audioId >= 0) {
            Intent intent = getStatisticIntent();
            intent.putExtra("key_flag", 3);
            intent.putExtra("key_company_id", bookCompanyId);
            intent.putExtra("key_book_id", bookId);
            intent.putExtra("key_book_view_serial", bookViewSerialNo);
            intent.putExtra("key_page_no", pageNo);
            intent.putExtra("key_audio_id", audioId);
            startIntent(intent);
        }
    }

    // 点击视频
    public static void clickVideo(int bookId, int bookCompanyId, int pageNo, long bookViewSerialNo, int videoId) {
        if (bookId >= 0 && bookCompanyId >= 0 && pageNo >= 0 && bookViewSerialNo >= 0 && videoId >= 0) {
            Intent intent = getStatisticIntent();
            intent.putExtra("key_flag", 2);
            intent.putExtra("key_company_id", bookCompanyId);
            intent.putExtra("key_book_id", bookId);
            intent.putExtra("key_book_view_serial", bookViewSerialNo);
            intent.putExtra("key_page_no", pageNo);
            intent.putExtra("key_video_id", videoId);
            startIntent(intent);
        }
    }

    // 点击分享
    public static void share(int bookId, int bookCompanyId, int pageNo, long bookViewSerialNo, int shareId) {
        if (bookId >= 0 && bookCompanyId >= 0 && pageNo >= 0 && bookViewSerialNo >= 0 && shareId >= 0) {
            Intent intent = getStatisticIntent();
            intent.putExtra("key_flag", 1);
            intent.putExtra("key_company_id", bookCompanyId);
            intent.putExtra("key_book_id", bookId);
            intent.putExtra("key_book_view_serial", bookViewSerialNo);
            intent.putExtra("key_page_no", pageNo);
            intent.putExtra("key_share_id", shareId);
            startIntent(intent);
        }
    }

    // 书签添加/删除
    public static void bookmarkAction(int bookId, int bookCompanyId, int pageNo, long bookViewSerialNo, int actionStatus) {
        // actionStatus must be non-negative; a negative value drops the event.
        if (bookId >= 0 && bookCompanyId >= 0 && pageNo >= 0 && bookViewSerialNo >= 0 && actionStatus >= 0) {
            Intent intent = getStatisticIntent();
            intent.putExtra("key_flag", 0);
            intent.putExtra("key_company_id", bookCompanyId);
            intent.putExtra("key_book_id", bookId);
            intent.putExtra("key_book_view_serial", bookViewSerialNo);
            intent.putExtra("key_page_no", pageNo);
            intent.putExtra("key_bookmark_action", actionStatus);
            startIntent(intent);
        }
    }

    /**
     * The service is started from the application context, so callers need no Activity.
     */
    private static void startIntent(Intent intent) {
        MyApplication.instance.startService(intent);
    }

    /**
     * A fresh explicit Intent is built for every event, so extras from one event never carry into
     * another.
     */
    @NonNull
    private static Intent getStatisticIntent() {
        return new Intent(MyApplication.instance, StatisticIntentService.class);
    }
}
