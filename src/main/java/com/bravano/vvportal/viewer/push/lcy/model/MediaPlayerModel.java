/*
 * Process-wide singleton that keeps the current audio link entity and the index into its URL list,
 * and turns playback requests into a service start or local broadcasts. The usual order is
 * setAudioLinkParam, then startPlayAudio from index 0; audioUrlPlayEnd then moves to the next URL.
 * playAudioWithUrlIndex checks the index: a valid one shows the audio animation and starts
 * MediaPlayerService, while an out-of-range one reports the link finished to MediaManager. Pause,
 * seek, volume, info and background-mode requests are one-way broadcasts carrying the link id and
 * URL index.
 */
package com.bravano.vvportal.viewer.push.lcy.model;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManager;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;

public class MediaPlayerModel {

    /**
     * volatile so the unsynchronised first check in getInstance never sees a partly built object.
     */
    private static volatile MediaPlayerModel instance;

    // 标记播放状态
    private boolean isAudioPlaying;

    public MediaBaseEntity mediaModelObj;

    public int urlIndex;
    public String lastAudioCachePath;

    private MediaPlayerModel() {}

    /**
     * Double-checked locking: only the first calls take the lock, and the second check stops two
     * threads from each creating an instance.
     */
    public static MediaPlayerModel getInstance() {
        if (instance == null) {
            synchronized (MediaPlayerModel.class) {
                if (instance == null) {
                    instance = new MediaPlayerModel();
                }
            }
        }
        return instance;
    }

    public void setAudioLinkParam(MediaBaseEntity mediaObj) {
        this.mediaModelObj = mediaObj;
        // Rewinds the index so that a new link never continues at the previous link's position.
        urlIndex = 0;
    }

    public void startPlayAudio() {
        urlIndex = 0;
        playAudioWithUrlIndex(urlIndex);
    }

    public void nextUrlPlaying() {
        // Wraps around: with 3 URLs, moving on from index 2 gives 3, which resets to 0. With no
        // entity or list there is no wrap and playback reports finished.
        urlIndex++;

        if (mediaModelObj != null && mediaModelObj.eventAudioUrlArray != null) {
            if (urlIndex >= mediaModelObj.eventAudioUrlArray.size())
                urlIndex = 0;
        }

        playAudioWithUrlIndex(urlIndex);
    }

    /**
     * 暂停播放当前的音频
     */
    public void pauseAudioPlay() {
        Intent i = new Intent("com.bravano.vvportal.viewer.media.audio.pause");
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void playAudioWithUrlIndex(int urlIdx) {
        urlIndex = urlIdx;

        // The index must lie in [0, size). Because audioUrlPlayEnd never wraps, the index passes
        // the end after the last URL (2 for a 2-URL list) and the link is reported finished.
        if (mediaModelObj != null &&
                mediaModelObj.eventAudioUrlArray != null &&
                urlIndex > -1 &&
                urlIndex < mediaModelObj.eventAudioUrlArray.size()) {

            MediaManager.getInstance().showAnimAudioRect();
            startMediaPlayer();
        } else {
            MediaManager.getInstance().audioLinkPlayFinished();
        }
    }

    public void setAudioPlaying(boolean playing)  {
        this.isAudioPlaying = playing;
    }
    public boolean getAudioPlaying()  {
        return this.isAudioPlaying;
    }


    /**
     * 从音频指定位置播放音频
     * @param currentTime time
     * @param linkId linkId
     * @param urlIdx index
     */
    public void changeTimePlay(int currentTime, int linkId, int urlIdx) {
        Intent i = new Intent("com.bravano.vvportal.viewer.media.audio.change.time");
        i.putExtra("kAudioParamLinkId", linkId);
        i.putExtra("kAudioParamUrlIdx", urlIdx);
        i.putExtra("kAudioParamChangeTime", currentTime);
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * 修改音量
     * @param volume volume
     * @param linkId linkId
     * @param urlIdx index
     */
    public void changeVolumePlay(float volume, int linkId, int urlIdx) {
        Intent i = new Intent("com.bravano.vvportal.viewer.media.audio.change.volume");
        i.putExtra("kAudioParamLinkId", linkId);
        i.putExtra("kAudioParamUrlIdx", urlIdx);
        i.putExtra("kAudioParamChangeVolume", volume);
        BroadcastTool.sendLocalBroadcast(i);
    }

    public void audioPlayError() {
        MediaManager.getInstance().changeAudioPlayMode(0);
    }

    public void audioUrlPlayEnd(int objId) {
        // An end notice from a different link is ignored so it cannot advance the current list.
        if (mediaModelObj.objId == objId) {
            urlIndex++;
            playAudioWithUrlIndex(urlIndex);
        }
    }

    private void startMediaPlayer() {
        if (mediaModelObj != null) {
            Intent i = new Intent(MyApplication.instance, MediaPlayerService.class);
            // The service gets the whole entity and the index and works out from them which URL to
            // play.
            i.putExtra("kAudioParamDataEntity", mediaModelObj);
            i.putExtra("kAudioParamUrlIdx", urlIndex);
            MyApplication.instance.startService(i);
        } else {
            audioPlayError();
        }
    }

    /**
     * 获取当前播放的音频信息
     */
    public void getAudioPlayInfo() {
        Intent i = new Intent("com.bravano.vvportal.viewer.media.audio.info.request");
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * 设置音频后台/前台播放模式
     */
    public void setAudioBackMode(boolean isBack) {
        Intent i = new Intent("com.bravano.vvportal.viewer.media.audio.change.back.front.mode");
        i.putExtra("kAudioParamIsBackMode", isBack);
        BroadcastTool.sendLocalBroadcast(i);
    }
}
