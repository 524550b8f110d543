/*
 * Plays one audio clip, chosen by URL index from a media entity, inside an Android service that is
 * driven by start intents and local broadcasts. onStartCommand pauses any current clip and reads
 * the clip's parameters. If the file is missing it asks DownloadManager to fetch it; otherwise it
 * decodes the file on the app executor. A decode success broadcast, handled by this service's own
 * receiver, resets and prepares the player; preparing leads to a seek to the start time, and seek
 * completion starts playback. A Handler message polls the position against the end time, and
 * completion or the end time goes to oncePlayEnd, which either replays through another decode or
 * reports to the shared MediaPlayerModel.
 */
package com.bravano.vvportal.viewer.push.lcy.model;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManager;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;

import java.io.File;
import java.util.HashMap;

public class MediaPlayerService extends Service {
    /**
     * Polling interval in milliseconds between end-time checks once the first delayed check has
     * fired.
     */
    private final int CHECK_COMPLETE_TIME_INTERVAL = 10;
    /**
     * Number of plays of the clip; 0 means replay without limit in oncePlayEnd, and the value is
     * forced to 1 unless the event type is 8 or 9.
     */
    private int audioLoopCount;
    private int audioStartTime;
    /**
     * End position in player milliseconds; 0 means no end-time check is scheduled and the clip
     * runs to natural completion.
     */
    private int audioEndTime;
    private ViewerBookState bookState;
    private MediaPlayer player;
    private Handler mHandler;
    private MediaPlayerReceiver mReceiver;
    private int audioCurrentTime;
    private int audioTotalTime;
    private String audioSrcPath;
    private String audioDecodePath;
    private String audioPWD;
    /**
     * Plays finished so far, compared against audioLoopCount in oncePlayEnd and reset to 0 for
     * each new start intent.
     */
    private int audioLoopIndex;
    private int urlIndex;
    private int audioEventType;
    private MediaBaseEntity playerDataObj;
    private MediaManagerInterface mediaManagerInterface;
    /**
     * Filled in only by getAudioInfo; changeVolumePlayHandler scales the requested ratio by it.
     */
    private int musicMaxValue;
    /**
     * Set by the back/front mode broadcast; while true, a finished play of any event type other
     * than 8 ends the URL without looping.
     */
    private boolean isBackGroundPlay;

    private int audioObjId;
    private int audioMediaId;
    /**
     * objId of the entity whose audio last started playing, reported to MediaPlayerModel when the
     * URL ends, and set to -1 by resetVariable.
     */
    private int playLinkObjId;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is only driven through startService
        // intents and broadcasts.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending end checks are dropped before the player is released, so no whetherStopAudio
        // call runs against a released player.
        resetVariable();
        removeFinishHandler();
        removePlayer();
        BroadcastTool.unregisterLocalReceiver(mReceiver);
    }

    private void resetVariable() {
        playLinkObjId = -1;
        MediaPlayerModel.getInstance().lastAudioCachePath = null;
    }

    public void clearFinishHandler() {
        if (null != mHandler) {
            // A null token removes every pending message, which here means every scheduled
            // end-time check.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void removeFinishHandler() {
        clearFinishHandler();
        mHandler = null;
    }

    private void removePlayer() {
        if (null != player) {
            MediaPlayerModel.getInstance().setAudioPlaying(false);
            if (player.isPlaying()) {
                player.stop();
            }
            // Releasing and nulling the player makes the later null checks skip it, for example in
            // pauseAudioHandler.
            player.release();
            player = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bookState = ViewerBookState.getInstance();
        // The Handler is created in onCreate, so end-time checks run on that thread's looper.
        mHandler = new Handler(new MediaPlayCallBack());
        if (null == player) {
            player = new MediaPlayer();
            initAudioListener();
        }
        initReceiver();
    }

    /**
     * 注册接收广播
     */
    private void initReceiver() {
        mReceiver = new MediaPlayerReceiver();
        IntentFilter filter = new IntentFilter();
        // The decode success action is sent by this service itself from decodeMedia, and the
        // jump-over action arrives after a download requested by jumpDownloadAudioFile.
        filter.addAction("com.bravano.vvportal.viewer.download.media.jump.over");
        filter.addAction("com.bravano.vvportal.viewer.media.audio.pause");
        filter.addAction("com.bravano.vvportal.viewer.media.audio.decode.alipaySuccess");
        filter.addAction("com.bravano.vvportal.viewer.media.audio.info.request");
        filter.addAction("com.bravano.vvportal.viewer.media.audio.change.time");
        filter.addAction("com.bravano.vvportal.viewer.media.audio.change.volume");
        filter.addAction("com.bravano.vvportal.viewer.media.audio.change.back.front.mode");
        BroadcastTool.registerLocalReceiver(mReceiver, filter);
    }

    /**
     * 音频播放监听初始化
     */
    private void initAudioListener() {
        if (null != player) {
            // 准备成功
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // 如果准备完成
                    audioTotalTime = player.getDuration();
                    audioStartPlay(audioStartTime);
                }
            });
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    // Any seekTo, including one from the change-time broadcast, ends here, so
                    // every seek restarts playback and schedules a new end check.
                    audioStartPlayHandler();
                }
            });
            // 播放结束
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    oncePlayEnd();
                }
            });
            // 播放器出错
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    playError();
                    // 不执行Complete回调函数
                    return true;
                }
            });
        }
    }

    /**
     * 播放音频的主调方法
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // 先暂停播放
            pauseAudioHandler();
            // 获取Intent中传值
            playerDataObj = (MediaBaseEntity) intent.getSerializableExtra("kAudioParamDataEntity");
            urlIndex = intent.getIntExtra("kAudioParamUrlIdx", 0);

            // 根据参数异常处理
            if (!getPlayParamsWithIntent()) {
                playError();
            } else {
                // 音频支持接口初始化
                if (null == mediaManagerInterface) {
                    mediaManagerInterface = MediaManager.getInstance();
                }

                // 如果不存在文件，跳转下载
                File audioFile = new File(audioSrcPath);
                if (!audioFile.exists()) {
                    // Only play modes 2, 3 and 6 turn the loading info on; other modes leave it as
                    // it is.
                    if (mediaManagerInterface.audioPlayMode == 2 || mediaManagerInterface.audioPlayMode == 3
                            || mediaManagerInterface.audioPlayMode == 6) {
                        mediaManagerInterface.switchAudioLoadInfo(true);
                    }
                    // Decoding resumes in the receiver once a jump-over broadcast with matching
                    // objId and event type arrives.
                    jumpDownloadAudioFile();
                }
                // 存在文件，解码
                else {
                    mediaManagerInterface.switchAudioLoadInfo(false);
                    decodeMedia();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 获取播放器参数
     */
    private boolean getPlayParamsWithIntent() {
        boolean hasParams;
        // 根据参数异常处理
        if (playerDataObj == null || null == playerDataObj.eventAudioUrlArray || urlIndex <= -1
                || urlIndex >= playerDataObj.eventAudioUrlArray.size()) {
            hasParams = false;
        } else {
            hasParams = true;

            HashMap<String, String> audioMap = playerDataObj.eventAudioUrlArray.get(urlIndex);
            // 缓存中部分解码路径初始化
            audioSrcPath = audioMap.get("fileName");
            // The decode path stays empty until decodeMedia fills it.
            audioDecodePath = "";

            String startStr = audioMap.get("st");
            String endStr = audioMap.get("et");
            String loopStr = audioMap.get("loop_count");

            // Missing values become 0. For example, st "1500" with an empty et gives start 1500
            // and end 0, so playback runs from 1.5 s to the clip's end; any non-numeric value
            // resets all three, with one play.
            try {
                audioStartTime = TextUtils.isEmpty(startStr) ? 0 : Integer.parseInt(startStr);
                audioEndTime = TextUtils.isEmpty(endStr) ? 0 : Integer.parseInt(endStr);
                audioLoopCount = TextUtils.isEmpty(loopStr) ? 0 : Integer.parseInt(loopStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                audioStartTime = 0;
                audioEndTime = 0;
                audioLoopCount = 1;
            }
            audioCurrentTime = audioStartTime;

            // 密码
            audioPWD = audioMap.get("media_pwd");
            // 事件类型为9或8时获取循环次数，否则置为1
            if (9 == playerDataObj.eventType
                    || 8 == playerDataObj.eventType) {
            } else {
                audioLoopCount = 1;
            }
            audioLoopIndex = 0;

            audioObjId = playerDataObj.objId;
            audioEventType = playerDataObj.eventType;
            // Unlike the values above, this is parsed outside the try block, so a
            // NumberFormatException here is not caught in this method.
            audioMediaId = Integer.parseInt(audioMap.get("media_id"));

        }
        return hasParams;
    }

    /**
     * 跳转下载音频
     */
    private void jumpDownloadAudioFile() {
        // Passes the clip's objId, event type and media id; the jump-over broadcast later echoes
        // objId and event type for matching.
        DownloadManager.getInstance().mediaJump(bookState.bookId, bookState.userId, bookState.isOffLineRead, audioObjId, audioEventType, audioMediaId);
    }

    /**
     * 播放前封装校验数据
     */
    private void decodeMedia() {
        // Runs on the shared executor. The player is not touched here; the result reaches it
        // through the decode success broadcast.
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Success is judged only by whether the returned cache file exists.
                    audioDecodePath = MyUtil.getCacheFile(bookState.bookId, audioSrcPath, audioPWD);
                    File decodeFile = new File(audioDecodePath);
                    boolean isExist = decodeFile.exists();
                    if (true == isExist) {
                        // 用户行为统计代码添加
                        StatisticWorker.clickAudio(bookState.bookId,
                                bookState.book.companyId,
                                playerDataObj.pageNo,
                                bookState.serialNo,
                                audioMediaId);
                        // 存储CachePath
                        MediaPlayerModel.getInstance().lastAudioCachePath = audioDecodePath;
                        // 解码成功
                        sendDecodeSuccess();
                    } else {
                        playError();
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                    playError();
                }
            }
        });
    }

    /**
     * 发送解码成功广播
     */
    private void sendDecodeSuccess() {
        Intent intent = new Intent("com.bravano.vvportal.viewer.media.audio.decode.alipaySuccess");
        BroadcastTool.sendLocalBroadcast(intent);
    }

    /**
     * 从指定时间点开始播放音频
     */
    private void audioStartPlay(int sTime) {
        // Playback starts from onSeekComplete, not here.
        player.seekTo(sTime);
    }

    /**
     * 开始播放消息
     */
    private void audioStartPlayHandler() {

        // 当播放模式为0时，自动暂停
        if (mediaManagerInterface.audioPlayMode == 0) {
            pauseAudioHandler();
        } else {
            try {
                player.start();
                MediaPlayerModel.getInstance().setAudioPlaying(true);
                playLinkObjId = playerDataObj.objId;
                // 发送检测是否该结束音频的消息
                if (this.audioEndTime > 0) {
                    // The first check fires 500 ms early; for example, end 20000 and position 5000
                    // give a delay of 14500 ms, and whetherStopAudio then polls every 10 ms. A
                    // negative delay is treated by Handler as zero.
                    int endDelay = this.audioEndTime - this.player.getCurrentPosition() - 500;
                    mHandler.sendEmptyMessageDelayed(1, endDelay);
                }
            } catch (Exception e) {
                e.printStackTrace();
                playError();
            }
        }
    }

    /**
     * 暂停所有音频
     */
    private void pauseAudioHandler() {

        // The shared flag is cleared even when no player exists or nothing is playing.
        MediaPlayerModel.getInstance().setAudioPlaying(false);

        // 正在播放时将停止
        if (null != player && player.isPlaying()) {
            player.pause();
        }
        clearFinishHandler();
    }

    /**
     * 一次播放结束后，根据循环次数决定重播或结束
     */
    private void oncePlayEnd() {

        // In background mode, every event type except 8 ends the URL after one play.
        if (8 != audioEventType && isBackGroundPlay) {
            // 普通音频播放结束
            urlPlayEnd();
        } else {
            // 如果循环为0，无限循环
            if (audioLoopCount == 0) {
                decodeMedia();
            } else {
                // With a loop count of 3, plays one and two lead to replays, and after the third
                // the index reaches 3 and the URL ends.
                audioLoopIndex++;
                if (audioLoopIndex < audioLoopCount) {
                    decodeMedia();
                }
                // 否则
                else {
                    urlPlayEnd();
                }
            }
        }
    }

    private void urlPlayEnd() {
        MediaPlayerModel.getInstance().audioUrlPlayEnd(playLinkObjId);
    }

    /**
     * 播放错误调用
     */
    private void playError() {
        // 停止后交给外层调用接口处理错误
        resetVariable();
        clearFinishHandler();
        MediaPlayerModel.getInstance().audioPlayError();
    }

    /**
     * 执行跳转到新的播放位置操作
     */
    private void changeTimePlayHandler(int currentTime, int linkId, int urlIdx) {
        // Seeks only while playing, and only when linkId and urlIdx name the current clip; any
        // other request is ignored.
        if (null != player) {
            if(player.isPlaying()){
                if(playerDataObj.objId == linkId){
                    if(urlIdx == urlIndex){
                        player.seekTo(currentTime);
                    }
                }
            }
        }
    }

    private void changeVolumePlayHandler(float volume, int linkId, int urlIdx) {
        if (null != player) {
            if(player.isPlaying()){
                if(playerDataObj.objId == linkId){
                    if(urlIdx == urlIndex){
                        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        // The ratio is scaled to a stream index and truncated; for example, a
                        // maximum of 15 and a volume of 0.4 give index 6.
                        int volumeIndex = (int) (musicMaxValue * volume);
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, AudioManager.FLAG_PLAY_SOUND);
                    }
                }
            }
        }
    }

    /**
     * 检查是否已到结束时间
     */
    private void whetherStopAudio() {

        // Removes any other queued check so that only one end-time check is pending at a time.
        mHandler.removeMessages(1);
        audioCurrentTime = this.player.getCurrentPosition();
        if (this.audioEndTime > 0 && audioCurrentTime >= this.audioEndTime) {
            // Pauses first so that playback stops before oncePlayEnd decides to replay or end.
            pauseAudioHandler();
            // 结束播放
            oncePlayEnd();
        } else {
            mHandler.sendEmptyMessageDelayed(1, CHECK_COMPLETE_TIME_INTERVAL);
        }
    }

    /**
     * 获取当前音频信息
     */
    private String[] getAudioInfo() {
        String[] audioData;
        int crtTime = 0;
        // When not playing, the reported time is the last polled position, or the start time if no
        // check has run yet.
        if (player.isPlaying()) {
            crtTime = player.getCurrentPosition();
        } else {
            crtTime = audioCurrentTime;
        }
        int endTime = 0;
        // Without an end time, the player's duration recorded in onPrepared is reported as the
        // end.
        if (this.audioEndTime > 0) {
            endTime = this.audioEndTime;
        } else {
            endTime = this.audioTotalTime;
        }

        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Also refreshes musicMaxValue for later volume-change requests.
        musicMaxValue = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        int musicCurrentValue = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Converts to a 0..1 ratio; for example, a current volume of 6 with a maximum of 15 gives
        // 0.4.
        float volumeValue = ((float)musicCurrentValue) / musicMaxValue;

        int linkId = playerDataObj.objId;

        // The receiver of the response reads the six values by position: start, current, end,
        // volume ratio, objId and URL index.
        audioData = new String[]{String.valueOf(audioStartTime), String.valueOf(crtTime), String.valueOf(endTime),
                String.valueOf(volumeValue), String.valueOf(linkId), String.valueOf(urlIndex)};

        return audioData;
    }

    /**
     * 检查播放结束时间的消息回调
     */
    class MediaPlayCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Only message 1 is used, and every message is reported as handled.
            switch (msg.what) {
                // 检查完成时间
                case 1:
                    whetherStopAudio();
                    break;
            }
            return true;
        }
    }

    class MediaPlayerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // 解码跳转完成
                case "com.bravano.vvportal.viewer.download.media.jump.over":
                    // 得到返回的跳转数据
                    int prmLinkId = intent.getIntExtra("jumpLinkId", 0);
                    int prmEventType = intent.getIntExtra("jumpEventType", 0);
                    // 核对linkId和eventType的一致性
                    if (prmLinkId == audioObjId && prmEventType == audioEventType) {
                        // 下载完成后进入解码操作
                        decodeMedia();
                    }
                    break;
                // 暂停音频广播
                case "com.bravano.vvportal.viewer.media.audio.pause":
                    pauseAudioHandler();
                    break;
                // 解码成功
                case "com.bravano.vvportal.viewer.media.audio.decode.alipaySuccess":
                    try {
                        // reset returns a used player to its idle state so that setDataSource is
                        // accepted; prepareAsync then leads to onPrepared.
                        player.reset();
                        player.setDataSource(audioDecodePath);
                        player.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        playError();
                    }
                    break;
                // 获取Audio信息接口
                case "com.bravano.vvportal.viewer.media.audio.info.request":
                    String[] audioInfo = getAudioInfo();
                    Intent responseIntent = new Intent("com.bravano.vvportal.viewer.media.audio.info.responst");
                    responseIntent.putExtra("kAudioParamCurrentInfo", audioInfo);
                    BroadcastTool.sendLocalBroadcast(responseIntent);
                    break;
                // 播放器修改播放进度
                case "com.bravano.vvportal.viewer.media.audio.change.time":
                    // Without an explicit time, the last stored position is used.
                    int changeTime = intent.getIntExtra("kAudioParamChangeTime", audioCurrentTime);
                    int linkId = intent.getIntExtra("kAudioParamLinkId", 0);
                    int urlIdx = intent.getIntExtra("kAudioParamUrlIdx", 0);
                    // 修改播放进度
                    changeTimePlayHandler(changeTime, linkId, urlIdx);
                    break;
                case "com.bravano.vvportal.viewer.media.audio.change.volume":
                    // Without an explicit value, the volume ratio defaults to 0.5.
                    float changeVolume = intent.getFloatExtra("kAudioParamChangeVolume", 0.5f);
                    int linkId1 = intent.getIntExtra("kAudioParamLinkId", 0);
                    int urlIdx1 = intent.getIntExtra("kAudioParamUrlIdx", 0);
                    changeVolumePlayHandler(changeVolume, linkId1, urlIdx1);
                    break;
                case "com.bravano.vvportal.viewer.media.audio.change.back.front.mode":
                    boolean isBackMode = intent.getBooleanExtra("kAudioParamIsBackMode", false);
                    callSetBackGroundMode(isBackMode);
                    break;
            }
        }

    }

    private void callSetBackGroundMode(boolean isBack){
        // Read only in oncePlayEnd, so the change takes effect when the current play finishes.
        isBackGroundPlay = isBack;
    }
}
