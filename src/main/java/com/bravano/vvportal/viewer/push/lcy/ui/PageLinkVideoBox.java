/*
 * A video player box placed over a book page. It shows a preview image, plays the linked video
 * from a local file or a streaming URL, and drives its own time bar, volume bar and tool bars.
 * initParameter must run once after construction: it resolves the media id, creates the Handler
 * and builds the views. Background threads look up URLs and decode the preview, then hand results
 * to the main thread as Handler messages. Broadcasts deliver system volume changes and download
 * progress or completion for this link, matched by the entity's objId. Playback position is kept
 * in startPosition so it carries across pause, seeking and the full-screen fragment.
 */
package com.bravano.vvportal.viewer.push.lcy.ui;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManager;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.push.lcy.entity.FullScreenVideo;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.BookUtil;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.push.util.FileCache;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PageLinkVideoBox extends RelativeLayout implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, Handler.Callback, SeekBar.OnSeekBarChangeListener {

    /**
     * The inflated layout that holds every child view. setViews adds it as this box's only child.
     */
    public View videoBoxRoot;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private BookActivity mActivity;
    private MediaBaseEntity mMediaEntity;

    private VideoView smallVideoView;

    private RelativeLayout rlDownloadProgress;

    private ImageView firstImage;
    /**
     * Set on the background thread to whether the preview jpg exists on disk; refreshFirstImage
     * retries the lookup only while it is false.
     */
    private boolean firstImageExist;
    private ImageView btnCenterPlay;

    private LinearLayout llTopBar;
    private TextView tvCurrentTime;
    private SeekBar sbTimeProgress;
    private TextView tvRemainingTime;
    private ImageView btnVideoZoom;
    private ImageView btnVideoClose;

    private RelativeLayout llBottomBar;
    private ImageView btnVideoPlayPause;
    private ImageView btnVideoVolume;
    private SeekBar sbVolumeProgress;

    private SimpleDateFormat simpleDateFormat;

    /**
     * When true, the page width used to size the preview bitmap is halved.
     */
    private boolean isLand;
    /**
     * Chooses which button setViews shows: the close button when true, the zoom button otherwise.
     */
    private boolean isFullScreenStyle;
    /**
     * Read to choose between opening and closing full screen and to pick the zoom icon. Within
     * this class it is only assigned in initParameter.
     */
    private boolean isFullScreenState;

    //当前视频是否处于播放状态
    private boolean isVideoStatePlay;
    /**
     * Used in startVideo to turn off the audio mode before a video plays.
     */
    private MediaManagerInterface mediaManagerInterface;

    /**
     * Created in initParameter with this class as its Callback, so every message lands in
     * handleMessage on the thread that called initParameter.
     */
    private Handler mHandler;
    /**
     * Message codes handled in handleMessage. The update-time code drives a self-repeating tick
     * that runs once per UPDATE_TIME_DELAY.
     */
    private final int MESSAGE_VIDEO_UPDATE_TIME = 1;
    private final int MESSAGE_GET_VIDEO_URL = 2;
    private final int MESSAGE_DELAY_HIDDEN_TOOL_BAR = 3;
    private final int MESSAGE_SET_FIRST_IMAGE = 4;
    /**
     * Millisecond position to resume from. It is updated on pause, on each tick while playing, by
     * dragging the time bar and when leaving full screen, and reset to 0 on completion.
     */
    public int startPosition;

    /**
     * Media id read from showValue when showType is 3 and from eventValue otherwise. It is 0 when
     * that text is empty or not a number.
     */
    private int videoMediaId;
    /**
     * Relative media URL from the database, cached after the first lookup. videoFullUrl is it
     * prefixed with the app's speedUrl.
     */
    private String videoUrl;
    private String videoFullUrl;
    /**
     * The source already given to the VideoView. Empty means the next startPlay must set a source
     * and wait for onPrepared; onError clears it to force that again.
     */
    private String videoPath;

    private VideoBoxReceiver videoBoxReceiver;
    private final String SYSTEM_VOLUME_CHANGE_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    private ViewerBookState bookState;

    public final static String TAG_FRAG_VIEWER_FULLSCREEN_VIDEO = "tag_frag_fullscreen_video";

    private final int UPDATE_TIME_DELAY = 1000;
    private final int HIDDEN_TOOL_BAR_TIME_DELAY = 3000;
    /**
     * Set just before the volume button mutes, so the volume-changed broadcast that follows does
     * not overwrite volumeValueSave with 0.
     */
    private boolean valueOffByClick;
    /**
     * Last non-muted volume, restored when the volume button unmutes.
     */
    private int volumeValueSave;

    public PageLinkVideoBox(BookActivity activity) {
        super(activity, null);
        this.mActivity = activity;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initReceiver();
    }

    private void initReceiver() {
        videoBoxReceiver = new VideoBoxReceiver();

        // The system volume action goes to the application context, while the two download actions
        // go through the local broadcast helper. Each is undone separately on detach.
        IntentFilter intentFilterSystemVolume = new IntentFilter(SYSTEM_VOLUME_CHANGE_ACTION);
        MyApplication.instance.registerReceiver(videoBoxReceiver, intentFilterSystemVolume);

        IntentFilter intentFilterLocalReceiver = new IntentFilter();
        intentFilterLocalReceiver.addAction("com.bravano.vvportal.viewer.download.media.jump.over");
        intentFilterLocalReceiver.addAction("com.bravano.vvportal.viewer.download.single.video.progress");
        BroadcastTool.registerLocalReceiver(videoBoxReceiver, intentFilterLocalReceiver);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Relies on initParameter having created mHandler before this view is detached. Removing
        // all messages stops the time tick and the delayed tool-bar hide after detach.
        MyApplication.instance.unregisterReceiver(videoBoxReceiver);
        BroadcastTool.unregisterLocalReceiver(videoBoxReceiver);
        mHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
        BookUtil.clearImageView(firstImage);
    }

    /**
     * Must be called once, before the box is shown. It stores the state, parses the media id, then
     * builds the views and starts the preview lookup in that order, since setViews needs the
     * inflated views and the lookup needs bookState and videoMediaId.
     */
    public void initParameter(Context context, ViewerBookState bookState, MediaBaseEntity mediaEntity, boolean isLand, boolean isFullScreenStyle, boolean isFullScreenState) {
        mContext = context;
        this.mMediaEntity = mediaEntity;

        try {
            // A showType of 3 takes the id from the show fields; every other type uses the event
            // fields. startVideo and startVideoByLocalPath apply the same split to the local path.
            if (mMediaEntity.showType == 3) {
                videoMediaId = TextUtils.isEmpty(mMediaEntity.showValue) ? 0 : Integer.parseInt(mMediaEntity.showValue);
            } else {
                videoMediaId = TextUtils.isEmpty(mMediaEntity.eventValue) ? 0 : Integer.parseInt(mMediaEntity.eventValue);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            videoMediaId = 0;
        }

        this.isLand = isLand;
        this.bookState = bookState;
        this.isFullScreenStyle = isFullScreenStyle;
        this.isFullScreenState = isFullScreenState;
        mHandler = new Handler(this);
        // Formats positions as minutes and seconds; millisToString relies on this pattern.
        simpleDateFormat = new SimpleDateFormat("mm:ss", Locale.CHINA);
        mediaManagerInterface = MediaManager.getInstance();
        getViews();
        setViews();
        getFirstImageUrlAndShow();
    }

    private void getViews() {
        mLayoutInflater = LayoutInflater.from(mContext);
        // The layout is inflated without a parent; setViews attaches it with addView.
        videoBoxRoot = mLayoutInflater.inflate(R.layout.viewer_layout_small_video, null);

        smallVideoView = (VideoView) videoBoxRoot.findViewById(R.id.vv_video_view);

        rlDownloadProgress = (RelativeLayout) videoBoxRoot.findViewById(R.id.rl_video_download_progress);

        firstImage = (ImageView) videoBoxRoot.findViewById(R.id.iv_video_first_image);
        btnCenterPlay = (ImageView) videoBoxRoot.findViewById(R.id.vi_video_center_play);

        llTopBar = (LinearLayout) videoBoxRoot.findViewById(R.id.ll_video_top_bar);
        tvCurrentTime = (TextView) videoBoxRoot.findViewById(R.id.tv_video_current_time);
        sbTimeProgress = (SeekBar) videoBoxRoot.findViewById(R.id.sb_video_time_progress);
        tvRemainingTime = (TextView) videoBoxRoot.findViewById(R.id.tv_video_remaining_time);
        btnVideoZoom = (ImageView) videoBoxRoot.findViewById(R.id.iv_video_zoom_button);
        btnVideoClose = (ImageView) videoBoxRoot.findViewById(R.id.iv_video_close_button);

        llBottomBar = (RelativeLayout) videoBoxRoot.findViewById(R.id.ll_video_bottom_bar);
        btnVideoPlayPause = (ImageView) videoBoxRoot.findViewById(R.id.iv_video_play_pause_button);
        btnVideoVolume = (ImageView) videoBoxRoot.findViewById(R.id.iv_video_volume_btn);
        sbVolumeProgress = (SeekBar) videoBoxRoot.findViewById(R.id.sb_video_volume_progress);
    }

    private void setViews() {

        Resources resources = mContext.getResources();

        // All listeners are wired here. The class itself handles clicks, media events and both
        // seek bars, telling them apart by view id.
        videoBoxRoot.setBackgroundColor(resources.getColor(R.color.viewer_video_background));

        smallVideoView.setOnCompletionListener(this);
        smallVideoView.setOnErrorListener(this);
        smallVideoView.setOnPreparedListener(this);

        btnCenterPlay.setOnClickListener(this);

        btnVideoPlayPause.setOnClickListener(this);
        // Seeds the volume bar from the music stream. Its maximum is the stream maximum, so the
        // bar's progress can be written to the stream directly.
        AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int musicMaxValue = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int musicCurrentValue = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeValueSave = musicCurrentValue;
        sbVolumeProgress.setMax(musicMaxValue);
        sbVolumeProgress.setProgress(musicCurrentValue);
        // A starting volume of 0 shows the muted icon. volumeValueSave then also holds 0, so the
        // first unmute restores 0.
        if (musicCurrentValue == 0) {
            switchVolumeIcon(false);
        }
        sbVolumeProgress.setOnSeekBarChangeListener(this);
        sbTimeProgress.setOnSeekBarChangeListener(this);
        // Only one of the close and zoom buttons is made visible and given a listener, depending
        // on the full-screen style.
        if (isFullScreenStyle) {
            btnVideoClose.setVisibility(VISIBLE);
            btnVideoClose.setOnClickListener(this);
        } else {
            btnVideoZoom.setVisibility(VISIBLE);
            btnVideoZoom.setOnClickListener(this);
        }
        btnVideoVolume.setOnClickListener(this);
        // The bars get click listeners so a tap on them is taken by the bar itself, falls to the
        // default case in onClick, and does not toggle the tool bars.
        llTopBar.setOnClickListener(this);
        llBottomBar.setOnClickListener(this);
        videoBoxRoot.setOnClickListener(this);

        // The tool bars start hidden; a tap on the root view or showToolBar reveals them.
        llTopBar.setVisibility(INVISIBLE);
        llBottomBar.setVisibility(INVISIBLE);

        addView(videoBoxRoot);
    }

    public void refreshFirstImage() {
        if (!firstImageExist) {
            getFirstImageUrlAndShow();
        }
    }

    /**
     * Runs the database lookup and bitmap decode on the app's executor. The bitmap is posted as
     * MESSAGE_SET_FIRST_IMAGE so the ImageView is only touched on the Handler's thread.
     */
    private void getFirstImageUrlAndShow() {

        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (TextUtils.isEmpty(videoUrl)) {
                        videoUrl = ViewerDAO.getInstance().getMediaUrlByMediaId(bookState.bookId, videoMediaId);
                    }
                    if (!TextUtils.isEmpty(videoUrl)) {
                        videoFullUrl = MyApplication.instance.appInfo.speedUrl + "/" + videoUrl;
                        // Swaps the extension for jpg, so "clips/a.mp4" gives "clips/a.jpg". A URL
                        // with no dot makes substring throw, which the catch below logs.
                        String firstImageUrl = videoUrl.substring(0, videoUrl.lastIndexOf(".")) + ".jpg";
                        String imageLocalPath = FileTool.getLocalFileByUrl(bookState.bookId, firstImageUrl).getAbsolutePath();
                        float pageW = bookState.pageW;
                        float pageH = bookState.pageH;
                        if (isLand) {
                            pageW = bookState.pageW / 2;
                        }
                        firstImageExist = ((new File(imageLocalPath)).exists());
                        // Decodes at the box's pixel size. For example, positionW 0.5 on a
                        // 1000-wide page asks for 500 pixels, or 250 in landscape where pageW is
                        // halved.
                        Bitmap firstImageBitmap = FileCache.getLocalImage(imageLocalPath, (int) (mMediaEntity.positionW * pageW), (int) (mMediaEntity.positionH * pageH));
                        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SET_FIRST_IMAGE, firstImageBitmap));
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void showFirstImage(Bitmap firstImageBitmap) {
        firstImage.setImageBitmap(firstImageBitmap);
    }

    @Override
    public void onClick(View v) {
        // Cases are matched by view id. The root layout's id toggles the tool bars.
        switch (v.getId()) {
            case R.id.rl_small_video_layout:
                switchVideoToolBar();
                break;
            case R.id.vi_video_center_play:
                startVideo();
                break;
            case R.id.iv_video_zoom_button:
                // switchZoomIcon runs after either branch and picks the icon from
                // isFullScreenState.
                if (isFullScreenState) {
                    hideFullScreenVideo();
                } else {
                    showFullScreenVideo();
                }
                switchZoomIcon();
                break;
            case R.id.iv_video_play_pause_button:
                if (smallVideoView.isPlaying()) {
                    pauseVideo();
                } else {
                    startVideo();
                }
                break;
            case R.id.iv_video_volume_btn:
                // Mutes when the bar is above zero and restores volumeValueSave otherwise.
                // valueOffByClick is set first so the muted value is not saved.
                if (sbVolumeProgress.getProgress() > 0) {
                    valueOffByClick = true;
                    changeVolumeByClickBtn(false);
                } else {
                    changeVolumeByClickBtn(true);
                }
                break;
            case R.id.iv_video_close_button:
                // Closing re-shows all embedded video views through MediaManager before taking
                // down this link's full-screen fragment.
                MediaManager.getInstance().showAllEmbedVideoView();
                hideFullScreenVideo();
                break;
            default:
                break;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        smallVideoView.setVisibility(visibility);
        if (GONE == visibility) {
            pauseVideo();
        }
    }

    public void startVideo() {
        // Marks the box as wanting to play before any async step. The URL lookup, the download
        // broadcast and onPrepared all check isVideoStatePlay and do nothing once it is cleared by
        // a pause or an error.
        mediaManagerInterface.closeAudioModeWhenPlayVideo();
        smallVideoView.setVisibility(VISIBLE);
        btnCenterPlay.setVisibility(INVISIBLE);
        isVideoStatePlay = true;

        // When bookState.shidu is set the video streams from the URL, looking it up first if
        // needed. Otherwise it plays the local file, starting a download when the file is absent.
        if (bookState.shidu) {
            if (TextUtils.isEmpty(videoFullUrl)) {
                getVideoUrl();
            } else {
                startVideoByUrl();
            }
        } else {
            String localPath;
            if (mMediaEntity.showType == 3) {
                localPath = mMediaEntity.showFilePath;
            } else {
                localPath = mMediaEntity.eventFilePath;
            }

            if (!checkLocalFile(localPath)) {
                //弹出进度条
                rlDownloadProgress.setVisibility(VISIBLE);
                jumpDownloadVideoFile();
            } else {
                startPlay(localPath, false);
            }
        }
    }

    private void changeVideoLoadProgress(float progress) {
        // Shrinks the overlay from the top toward its bottom edge as the download advances. A
        // progress of 0.25 scales it to 0.75 of its height.
        float showPercent = 1 - progress;
        rlDownloadProgress.setPivotX(0);
        rlDownloadProgress.setPivotY(videoBoxRoot.getHeight());
        rlDownloadProgress.setScaleY(showPercent);
    }

    /**
     * False for an empty path or a file that does not exist. Only existence is checked, not size
     * or content.
     */
    private boolean checkLocalFile(String localPath) {
        boolean isExist;
        if (TextUtils.isEmpty(localPath)) {
            isExist = false;
        } else {
            File file = new File(localPath);
            if (!file.exists()) {
                isExist = false;
            } else {
                isExist = true;
            }
        }
        return isExist;
    }

    //调用下载多媒体接口下载视频文件，下载完成后收到广播再进行播放
    private void jumpDownloadVideoFile() {
        DownloadManager.getInstance().mediaJump(bookState.bookId, bookState.userId, bookState.isOffLineRead, mMediaEntity.objId, mMediaEntity.eventType, videoMediaId);
    }

    /**
     * Called from the download-finished broadcast. It repeats startVideo's choice between the show
     * and event path.
     */
    private void startVideoByLocalPath() {
        String localPath;
        if (mMediaEntity.showType == 3) {
            localPath = mMediaEntity.showFilePath;
        } else {
            localPath = mMediaEntity.eventFilePath;
        }
        startPlay(localPath, false);
    }

    private void getVideoUrl() {
        MyApplication.instance.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A local that hides the field, so the cached videoUrl field is left unchanged
                    // here.
                    String videoUrl = "";
                    try {
                        videoUrl = ViewerDAO.getInstance().getMediaUrlByMediaId(bookState.bookId, videoMediaId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Done in finally, so videoFullUrl is built even when the lookup throws,
                        // with an empty path part. The play message is only posted if the user has
                        // not paused in the meantime.
                        videoFullUrl = MyApplication.instance.appInfo.speedUrl + "/" + videoUrl;
                        if (isVideoStatePlay) {
                            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_VIDEO_URL));
                        }
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        });
    }

    private void startVideoByUrl() {
        startPlay(videoFullUrl, true);
    }

    private void startPlay(String path, boolean isUrl) {
        // The first call sets the source; the VideoView then prepares and onPrepared seeks and
        // starts. Later calls reuse the prepared source and seek to startPosition directly. Each
        // call records a click statistic.
        if (TextUtils.isEmpty(videoPath)) {
            videoPath = path;
            if (isUrl) {
                smallVideoView.setVideoURI(Uri.parse(videoPath));
            } else {
                smallVideoView.setVideoPath(videoPath);
            }
        } else {
            smallVideoView.seekTo(startPosition);
            smallVideoView.start();
            switchUpdateTime(true);
        }
        switchPlayPauseBtnIcon(false);
        StatisticWorker.clickVideo(bookState.bookId, bookState.book.companyId, mMediaEntity.pageNo, bookState.serialNo, videoMediaId);
    }

    public void pauseVideo() {
        // Clears the play intent and stops the tick even when nothing is playing yet, so a pending
        // prepare, URL lookup or download will not auto-start.
        isVideoStatePlay = false;
        switchUpdateTime(false);
        switchPlayPauseBtnIcon(true);
        if (smallVideoView.isPlaying()) {
            smallVideoView.pause();
            // The position is saved only if the video was actually playing, so an earlier
            // startPosition survives a pause of a stopped video.
            startPosition = smallVideoView.getCurrentPosition();
        }
    }

    public void hiddenVideoView() {
        if (smallVideoView != null) {
            smallVideoView.setVisibility(INVISIBLE);
        }
    }

    public void showVideoView() {
        if (smallVideoView != null) {
            smallVideoView.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns 0 before the views exist.
     */
    public int currentPlayPosition() {
        int currentPosition = 0;
        if (smallVideoView != null) {
            currentPosition = smallVideoView.getCurrentPosition();
        }
        return currentPosition;
    }

    /**
     * The fragment tag includes objId, so each link has at most one full-screen fragment. An
     * existing one is returned as is; a new one starts from startPosition, which pauseVideo has
     * just refreshed.
     */
    public FullScreenVideo showFullScreenVideo() {
        pauseVideo();
        smallVideoView.setVisibility(INVISIBLE);
        FullScreenVideo fullScreenVideoFragment = (FullScreenVideo) mActivity.fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_FULLSCREEN_VIDEO + mMediaEntity.objId);
        if (fullScreenVideoFragment == null) {
            fullScreenVideoFragment = FullScreenVideo.newInstance(false, true, mMediaEntity, startPosition);
            FragmentTransaction fragmentTransaction = mActivity.fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.container_fullscreen_link, fullScreenVideoFragment, TAG_FRAG_VIEWER_FULLSCREEN_VIDEO + mMediaEntity.objId).commit();
        }
        return fullScreenVideoFragment;
    }

    private void hideFullScreenVideo() {
        pauseVideo();
        smallVideoView.setVisibility(VISIBLE);
        FullScreenVideo fullScreenBox = (FullScreenVideo) mActivity.fragmentManager.findFragmentByTag(TAG_FRAG_VIEWER_FULLSCREEN_VIDEO + mMediaEntity.objId);
        if (fullScreenBox != null) {
            // Copies the fragment's position back before removing it, so the next start in the
            // small view resumes where full screen stopped.
            startPosition = fullScreenBox.getPlayPosition();
            FragmentTransaction fragmentTransaction = mActivity.fragmentManager.beginTransaction();
            fragmentTransaction.remove(fullScreenBox).commit();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts only if the user still wants it; a pause during preparation leaves the
        // video prepared but stopped.
        if (isVideoStatePlay) {
            firstImage.setVisibility(INVISIBLE);

            int totalMilliseconds = mp.getDuration();
            // MediaPlayer reports -1 when the duration is unknown. It is clamped to 0 so the seek
            // bar gets a valid maximum.
            if (totalMilliseconds < 0) {
                totalMilliseconds = 0;
            }
            sbTimeProgress.setMax(totalMilliseconds);
            sbTimeProgress.setProgress(0);

            smallVideoView.seekTo(startPosition);
            smallVideoView.start();
            switchUpdateTime(true);
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the tick while the time thumb is dragged so updateTime does not move it under the
        // finger. The auto-hide is cancelled for either bar.
        if (seekBar.getId() == R.id.sb_video_time_progress) {
            switchUpdateTime(false);
        }
        mHandler.removeMessages(MESSAGE_DELAY_HIDDEN_TOOL_BAR);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags write the stream volume and save it. Programmatic changes from
        // updateVolumeSeekBar or the mute button just update the icon.
        if (seekBar.getId() == R.id.sb_video_volume_progress) {
            if (fromUser) {
                AudioManager audioManager = (AudioManager) mContext.getSystemService(mContext.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
                volumeValueSave = progress;
            }
            if (progress > 0) {
                switchVolumeIcon(true);
            } else {
                switchVolumeIcon(false);
            }
        } else if (seekBar.getId() == R.id.sb_video_time_progress) {
            if (fromUser) {
                // Keeps startPosition on the dragged spot so a paused video resumes there.
                startPosition = seekBar.getProgress();
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.sb_video_time_progress) {
            // Seeks on release and resumes the tick only if playing. If the bars are still
            // visible, the 3-second auto-hide is armed again.
            smallVideoView.seekTo(seekBar.getProgress());
            if (smallVideoView.isPlaying()) {
                switchUpdateTime(true);
            }
        }
        if (llTopBar.getVisibility() == VISIBLE) {
            mHandler.removeMessages(MESSAGE_DELAY_HIDDEN_TOOL_BAR);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_DELAY_HIDDEN_TOOL_BAR), HIDDEN_TOOL_BAR_TIME_DELAY);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Refreshes the labels once after stopping the tick and resets startPosition so the next
        // play starts from the beginning.
        switchUpdateTime(false);
        switchPlayPauseBtnIcon(true);
        updateTime();
        startPosition = 0;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        switchUpdateTime(false);
        switchPlayPauseBtnIcon(true);
        // Clearing videoPath makes the next start set the source again. Returning true tells
        // VideoView the error is handled, so it shows no dialog of its own.
        videoPath = "";
        isVideoStatePlay = false;
        return true;
    }

    private void switchUpdateTime(boolean isStartUpdate) {
        if (isStartUpdate) {
            // Sends the first tick at once; handleMessage then reposts it every UPDATE_TIME_DELAY
            // until the message is removed.
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_VIDEO_UPDATE_TIME));
        } else {
            mHandler.removeMessages(MESSAGE_VIDEO_UPDATE_TIME);
        }
    }

    private void switchPlayPauseBtnIcon(boolean isShowPlay) {
        if (isShowPlay) {
            btnVideoPlayPause.setImageResource(R.mipmap.viewer_btn_video_play);
        } else {
            btnVideoPlayPause.setImageResource(R.mipmap.viewer_btn_video_pause);
        }
    }

    private void switchVolumeIcon(boolean isVolumeOn) {
        if (isVolumeOn) {
            btnVideoVolume.setImageResource(R.mipmap.viewer_btn_video_volume_on);
        } else {
            btnVideoVolume.setImageResource(R.mipmap.viewer_btn_video_volume_off);
        }
    }

    private void switchZoomIcon() {
        if (isFullScreenState) {
            btnVideoZoom.setImageResource(R.mipmap.viewer_btn_video_zoom_out);
        } else {
            btnVideoZoom.setImageResource(R.mipmap.viewer_btn_video_zoom_in);
        }
    }

    /**
     * Any pending auto-hide is dropped first. Showing the bars arms a new 3-second hide; hiding
     * them leaves none pending.
     */
    private void switchVideoToolBar() {
        mHandler.removeMessages(MESSAGE_DELAY_HIDDEN_TOOL_BAR);
        if (llTopBar.getVisibility() == VISIBLE) {
            llTopBar.setVisibility(INVISIBLE);
            llBottomBar.setVisibility(INVISIBLE);
        } else {
            llTopBar.setVisibility(VISIBLE);
            llBottomBar.setVisibility(VISIBLE);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_DELAY_HIDDEN_TOOL_BAR), HIDDEN_TOOL_BAR_TIME_DELAY);
        }
    }

    /**
     * Does nothing when the bars are already visible, so repeated calls do not push the hide timer
     * back.
     */
    public void showToolBar() {
        if (llTopBar.getVisibility() == INVISIBLE) {
            llTopBar.setVisibility(VISIBLE);
            llBottomBar.setVisibility(VISIBLE);
            mHandler.removeMessages(MESSAGE_DELAY_HIDDEN_TOOL_BAR);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_DELAY_HIDDEN_TOOL_BAR), HIDDEN_TOOL_BAR_TIME_DELAY);
        }
    }

    private void updateTime() {
        int totalMilliseconds = smallVideoView.getDuration();
        if (totalMilliseconds < 0) {
            totalMilliseconds = 0;
        }
        int currentMilliseconds = smallVideoView.getCurrentPosition();
        // Remaining time is clamped at 0. With duration 90000 and position 30000 the labels read
        // "00:30" and "01:00".
        int remainingMilliseconds = totalMilliseconds - currentMilliseconds;
        if (remainingMilliseconds < 0) {
            remainingMilliseconds = 0;
        }
        sbTimeProgress.setProgress(currentMilliseconds);
        tvCurrentTime.setText(millisToString(currentMilliseconds));
        tvRemainingTime.setText(millisToString(remainingMilliseconds));
        // startPosition follows the tick only while playing, so a paused or finished position is
        // not overwritten.
        if (smallVideoView.isPlaying()) {
            startPosition = currentMilliseconds;
        }
    }

    /**
     * Formats the value as a date with the mm:ss pattern, so 75000 gives "01:15". The hour part is
     * dropped, so 3661000 also shows "01:01".
     */
    private String millisToString(long millis) {
        Date date = new Date(millis);
        return simpleDateFormat.format(date);
    }

    private void updateVolumeSeekBar() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(mContext.AUDIO_SERVICE);
        int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Setting progress fires onProgressChanged with fromUser false, which only refreshes the
        // volume icon.
        sbVolumeProgress.setProgress(currVolume);

        //通过按钮静音时不保存音量0进volumeValueSave，其他情况下都要保存
        if (valueOffByClick) {
            valueOffByClick = false;
        } else {
            volumeValueSave = currVolume;
        }
    }

    /**
     * Writes the chosen volume to the music stream and mirrors it on the bar. Because the bar
     * change is not from the user, volumeValueSave is left as is.
     */
    private void changeVolumeByClickBtn(boolean isVolumeOn) {
        int progress;
        if (isVolumeOn) {
            progress = volumeValueSave;
        } else {
            progress = 0;
        }
        AudioManager audioManager = (AudioManager) mContext.getSystemService(mContext.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
        sbVolumeProgress.setProgress(progress);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_VIDEO_UPDATE_TIME:
                // Pending duplicates are removed before each step so only one tick chain runs even
                // if switchUpdateTime(true) was called twice.
                mHandler.removeMessages(MESSAGE_VIDEO_UPDATE_TIME);
                updateTime();
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_VIDEO_UPDATE_TIME), UPDATE_TIME_DELAY);
                break;
            case MESSAGE_GET_VIDEO_URL:
                mHandler.removeMessages(MESSAGE_GET_VIDEO_URL);
                startVideoByUrl();
                break;
            case MESSAGE_DELAY_HIDDEN_TOOL_BAR:
                mHandler.removeMessages(MESSAGE_DELAY_HIDDEN_TOOL_BAR);
                // The bars are hidden only if still visible, since switchVideoToolBar toggles and
                // would otherwise show them.
                if (llTopBar.getVisibility() == VISIBLE) {
                    switchVideoToolBar();
                }
                break;
            case MESSAGE_SET_FIRST_IMAGE:
                Bitmap bitmap = (Bitmap) msg.obj;
                if (bitmap != null) {
                    showFirstImage(bitmap);
                }
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    //接收系统音量变化的广播 及收到video文件下载后的信号 开始观看的广播
    private class VideoBoxReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The two download actions carry a link id, which is compared with this box's objId;
            // only the matching box reacts, and only while it still wants to play.
            String action = intent.getAction();
            switch (action) {
                case SYSTEM_VOLUME_CHANGE_ACTION:
                    updateVolumeSeekBar();
                    break;
                case "com.bravano.vvportal.viewer.download.media.jump.over":
                    // The progress overlay is hidden on any finished download, whether or not the
                    // link id matches.
                    rlDownloadProgress.setVisibility(INVISIBLE);
                    int prmLinkId = intent.getIntExtra("jumpLinkId", 0);
                    if (prmLinkId == mMediaEntity.objId && isVideoStatePlay) {
                        startVideoByLocalPath();
                    }
                    break;
                case "com.bravano.vvportal.viewer.download.single.video.progress":
                    int linkId = intent.getIntExtra("jumpSingleVideoLinkId", 0);
                    float progress = intent.getFloatExtra("jumpSingleVideoProgress", 0.0f);
                    if (linkId == mMediaEntity.objId && isVideoStatePlay) {
                        changeVideoLoadProgress(progress);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
