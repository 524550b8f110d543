/*
 * Keeps one shared manager for the link boxes and audio of the book pages on screen, and keeps the
 * three audio buttons in step with the current audio play mode. On each page turn, changePageMedia
 * stops the previous page's media, sets the buttons, rebuilds one PageLinkBox per link entity in
 * mediaLayout, and then starts audio for the mode. Mode changes from clicks or from playback code
 * are posted as messages to linkHandler and applied later by audioPlayModeChangeByHandler, which
 * plays the right audio list through MediaPlayerModel. init must run before any of this, because
 * the buttons, layout and handler are null until then.
 */
package com.bravano.vvportal.viewer.push.lcy.controller;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.push.lcy.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.push.lcy.ui.PageBox;
import com.bravano.vvportal.viewer.push.lcy.ui.PageLinkBox;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.BookUtil;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.push.turning.interfaces.TurnPageByPageNoListener;

import java.util.ArrayList;
import java.util.List;

public class MediaManager extends MediaManagerInterface implements View.OnClickListener{
    /**
     * The only message code LinkCallBack handles; it carries the requested play mode in arg1.
     */
    private static final int AUDIO_MODE_CHANGE_MESSAGE = 1001;

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * object; clearDataSource resets it to null.
     */
    private volatile static MediaManager instance;

    public BookActivity bookActivity;

    private ImageButton
            imageMusicBtn
            , pageBgmBtn
            , linkMusicBtn;

    /**
     * Link boxes of the pages now shown, in the same order they were added to mediaLayout; it
     * stays null until the first initMediaData, so every loop over it checks for null first.
     */
    private List<PageBox> mPageAllBox;

    private FrameLayout mediaLayout;

    /**
     * Made in init with the looper of the calling thread; while it is null, changeAudioPlayMode
     * drops the request.
     */
    private Handler linkHandler;

    private TurnPageByPageNoListener turnPageByPageNoListener;

    private MediaManager() {
        // A new manager starts in mode 4, so on the first page change pageChangePlayMedia starts
        // playback from index 0.
        super();
        audioPlayMode = 4;
    }

    /**
     * The lock is taken only while no instance exists; the second null check stops two threads
     * from each building one.
     */
    public static MediaManager getInstance() {
        if (instance == null) {
            synchronized (MediaManager.class) {
                if (instance == null) {
                    instance = new MediaManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void init(BookActivity bookActivity, FrameLayout mediaLayout, ImageButton imageMusicBtn, ImageButton linkMusicBtn, ImageButton pageBgmBtn) {
        this.imageMusicBtn = imageMusicBtn;
        this.linkMusicBtn = linkMusicBtn;
        this.pageBgmBtn = pageBgmBtn;

        this.mediaLayout = mediaLayout;

        this.bookActivity = bookActivity;

        // Built here, on the caller's thread, so posted mode changes run on that thread's looper,
        // after the current call returns.
        linkHandler = new Handler(new LinkCallBack());

        initListener();
    }

    private void initListener() {
        imageMusicBtn.setOnClickListener(this);
        pageBgmBtn.setOnClickListener(this);
        linkMusicBtn.setOnClickListener(this);
        // The activity receives the page-turn requests that playAudioMedia makes when a list plays
        // to its end.
        setTurnPageByPageNoListener(bookActivity);
    }

    private void setTurnPageByPageNoListener(TurnPageByPageNoListener listener) {
        turnPageByPageNoListener = listener;
    }

    @Override
    public void removeMediaLink() {
        if(mediaLayout != null) mediaLayout.removeAllViews();
    }

    // Page Change Methods ---------------------------------------------------------------------------------------------
    @Override
    public void changePageMedia() {
        // 停止上一页的媒体播放
        pauseMediaAtTurnPage();

        // 音频按钮显示判断
        isShowAudioButton();

        // Audio Mode判断
        refreshAudioButtonIcon(audioPlayMode);

        // 初始化控件资源
        initMediaData();

        // 自动播放机制
        pageChangePlayMedia();
    }

    /**
     * Called first on a page turn; modes 4, 9, 6 and 11 let the current audio keep playing across
     * the turn, modes 1, 8, 5, 10 and 7 pause it, and modes 2 and 3 post mode 0; any other value
     * only clears the current media and pauses video.
     */
    protected void pauseMediaAtTurnPage() {
        currentPlayMediaData = null;
        hideAnimAudioRect();
        pauseAllVideo();

        switch (audioPlayMode) {
            case 4:
            case 9:
            case 6:
            case 11:
                break;
            case 1:
            case 8:
            case 5:
            case 10:
            case 7:
                MediaPlayerModel.getInstance().pauseAudioPlay();
                break;
            case 2:
            case 3:
                changeAudioPlayMode(0);
                break;
        }
    }

    /**
     * Sets button visibility from the current mode and the list sizes: the image button only in
     * modes 6 and 11, the link button only when orderAudioArray has entries, and the page button
     * when either the page list or the book list has entries.
     */
    private void isShowAudioButton() {
        if (imageMusicBtn == null || linkMusicBtn == null || pageBgmBtn == null) return;
        // 图片语音
        if (audioPlayMode == 6
                || audioPlayMode == 11
                ) {
            imageMusicBtn.setVisibility(View.VISIBLE);
        } else {
            imageMusicBtn.setVisibility(View.INVISIBLE);
        }

        // 链接语音
        if (orderAudioArray.size() > 0) {
            linkMusicBtn.setVisibility(View.VISIBLE);
        } else {
            linkMusicBtn.setVisibility(View.INVISIBLE);
        }

        // 页面语音
        if (pageBgmAudioArray.size() > 0 || bookBgmAudioArray.size() > 0) {
            pageBgmBtn.setVisibility(View.VISIBLE);
        } else {
            pageBgmBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps the mode to one highlighted button: 1, 7 and 8 give the link play icon, 4, 5, 9 and 10
     * give the page playing icon, 6 and 11 show the image button, and any other mode shows all
     * stopped. This runs after isShowAudioButton, so its image-button visibility is the one that
     * stays.
     */
    private void refreshAudioButtonIcon(int playMode) {
        if (imageMusicBtn == null || linkMusicBtn == null || pageBgmBtn == null) return;
        int highLightedValue = 0;

        switch (playMode) {
            case 1:
            case 7:
            case 8:
                // 指示按钮高亮
                highLightedValue = 2;
                break;
            case 4:
            case 5:
            case 9:
            case 10:
                // 指示按钮高亮
                highLightedValue = 3;
                break;
            case 6:
            case 11:
                // 图片语音按钮高亮
                highLightedValue = 1;
                break;
        }

        switch (highLightedValue) {
            case 0:
                // 全部停止
                linkMusicBtn.setBackgroundResource(R.mipmap.viewer_btn_link_music_pause);
                imageMusicBtn.setVisibility(View.INVISIBLE);
                pageBgmBtn.setBackgroundResource(R.mipmap.viewer_btn_book_music_stoping);
                break;
            case 1:
                // 图片语音播放中 指示按钮高亮
                imageMusicBtn.setVisibility(View.VISIBLE);
                linkMusicBtn.setBackgroundResource(R.mipmap.viewer_btn_link_music_pause);
                pageBgmBtn.setBackgroundResource(R.mipmap.viewer_btn_book_music_stoping);

                break;
            case 2:
                linkMusicBtn.setBackgroundResource(R.mipmap.viewer_btn_link_music_play);
                imageMusicBtn.setVisibility(View.INVISIBLE);
                pageBgmBtn.setBackgroundResource(R.mipmap.viewer_btn_book_music_stoping);
                break;
            case 3:
                pageBgmBtn.setBackgroundResource(R.mipmap.viewer_btn_book_music_playing);
                imageMusicBtn.setVisibility(View.INVISIBLE);
                linkMusicBtn.setBackgroundResource(R.mipmap.viewer_btn_link_music_pause);
                break;
        }
    }

    /**
     * Removes the old boxes first so no earlier link box stays in mediaLayout, then makes a fresh
     * list from pageAllLinkList; null entities are skipped, and nothing is added while the
     * activity or layout is null.
     */
    private void initMediaData() {
        ViewerBookState bookState = ViewerBookState.getInstance();

        // 移除上一页的链接
        removeAllPageLinkBox();

        // 初始化链接Array
        mPageAllBox = new ArrayList<PageBox>();

        for (int i = 0 ; i < pageAllLinkList.size() ; i++) {
            MediaBaseEntity entity = pageAllLinkList.get(i);
            if (entity != null) {
                if(bookActivity != null && mediaLayout != null) {
                    PageLinkBox pb = new PageLinkBox(bookActivity, this);

                    boolean isRight = false;
                    // 横屏模式下右页的链接
                    if(isLand && entity.pageNo == this.bookState.rightPageNo) {
                        isRight = true;
                    }
                    // The box is attached to the list and the layout before initParams gets its
                    // entity and page state.
                    mPageAllBox.add(pb);
                    mediaLayout.addView(pb);
                    pb.initParams(entity, bookActivity, bookState, isRight);
                }
            }
        }

        // New boxes start at their unzoomed size, so the saved zoom is applied again to keep them
        // on a zoomed page.
        if(this.bookState.isZoomState) {
            changeMediaPageScale(this.bookState.zoomScale, this.bookState.zoomTranslationX, this.bookState.zoomTranslationY);
        }
    }

    // Page Change Methods ---------------------------------------------------------------------------------------------

    // Public Customer Methods -----------------------------------------------------------------------------------------
    @Override
    public void refreshLinkImageByMediaIdPageNo(int mediaId, int pageNo) {
        // Each box is asked to refresh; matching against mediaId and pageNo is left to the box.
        if(mPageAllBox != null) {
            for (PageBox pb : mPageAllBox) {
                pb.refreshLinkImage(mediaId, pageNo);
            }
        }
    }

    /**
     * Returns true at the first box whose link rect holds the point, and false when there are no
     * boxes or none is hit.
     */
    @Override
    public boolean checkClickPageLink(float pointX, float pointY) {
        boolean isClick = false;
        if(mPageAllBox != null) {
            for (PageBox pb : mPageAllBox) {
                isClick = pb.checkInLinkRect(pointX, pointY);
                if (isClick) break;
            }
        }
        return isClick;
    }

    // Public Customer Methods -----------------------------------------------------------------------------------------

    private void pageChangePlayMedia() {
        // Runs last in a page turn: modes 4, 5, 7, 9, 10, 11, 1 and 8 restart their list at index
        // 0 on the new page, mode 2 posts mode 0, and other modes start nothing.
        switch (audioPlayMode) {
            case 4:
                playAudioLinkIndex = 0;
                playAudioMedia(audioPlayMode, playAudioLinkIndex);
                break;
            case 2:
                changeAudioPlayMode(0);
                break;
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
            case 1:
            case 8:
                playAudioLinkIndex = 0;
                playAudioMedia(audioPlayMode, playAudioLinkIndex);
                break;
        }
    }

    /**
     * The link button toggles between 0 and 1 (mode 1 gives 0, others give 1), the page button
     * between 0 and 5 (modes 4 or 5 give 0), and the image button always sends 0.
     */
    @Override
    public void onClick(View v) {
        int modelValue = 0;
        switch (v.getId()) {
            case R.id.btn_page_image_music:
                if (audioPlayMode == 6) {
                    modelValue = 0;
                }
                break;
            case R.id.btn_page_link_music:
                if (audioPlayMode == 1) {
                    modelValue = 0;
                } else {
                    modelValue = 1;
                }
                break;
            case R.id.btn_page_bgm:
                if (audioPlayMode == 4 || audioPlayMode == 5) {
                    modelValue = 0;
                } else {
                    modelValue = 5;
                }
                break;
        }

        changeAudioPlayMode(modelValue);
    }

    /**
     * Does not change the mode at once; the request is queued, so callers inside playback or
     * handler code see the old mode until the message is handled.
     */
    @Override
    public void changeAudioPlayMode(int playMode) {
        if(linkHandler != null) {
            Message msg = Message.obtain();
            msg.what = AUDIO_MODE_CHANGE_MESSAGE;
            msg.arg1 = playMode;
            linkHandler.sendMessage(msg);
        }
    }

    /**
     * Applies a queued mode: it pauses or starts media as the new mode needs, passes the final
     * mode to the superclass, and redraws the buttons.
     */
    private void audioPlayModeChangeByHandler(int playMode) {
        switch (playMode) {
            case 0:
                playAudioLinkIndex = 0;
                pauseAllAudioVideo();
                break;
            case 1:
                // Requesting 1 while in 1, 3 or 8 restarts nothing, so the current link audio
                // keeps playing.
                if (audioPlayMode != 1
                        && audioPlayMode != 3
                        && audioPlayMode != 8) {
                    // 停止音频和视频的播放
                    pauseAllAudioVideo();
                    playAudioMedia(8, playAudioLinkIndex);
                }
                break;
            case 2:
            case 3:
                // 停止视频的播放
                if (audioPlayMode != 7) {
                    pauseAllVideo();
                }
                break;
            case 4:
            case 5:
                // 页面播放
                // 停止视频的播放
                pauseAllAudioVideo();

                playAudioLinkIndex = 0;
                // The requested 4 or 5 is replaced by 5 when the page list has entries and by 4
                // otherwise; the replaced value is what reaches the superclass and the icons.
                if (pageBgmAudioArray.size() > 0) {
                    playMode = 5;
                } else {
                    playMode = 4;
                }

                playAudioMedia(playMode, playAudioLinkIndex);
                break;
            case 6:
                // Going from 11 to 6 keeps the audio running; from any other mode all media is
                // paused.
                if (audioPlayMode != 11) {
                    pauseAllAudioVideo();
                }
                break;
        }

        // Runs after the switch, so the superclass gets the mode as rewritten in case 4/5.
        super.changeAudioPlayMode(playMode);

        // 音频按钮状态
        refreshAudioButtonIcon(playMode);
    }

    /**
     * Plays the entry at index in the list that matches audioMode, or handles the end of the list;
     * a negative index is treated as 0.
     */
    private void playAudioMedia (int audioMode, int index) {
        if (index < 0) index = 0;

        switch (audioMode) {
            case 2:
            case 3:
                changeAudioPlayMode(0);
                break;
            case 1:
                // Index past the end wraps to 0; with orderAudioArray empty,
                // getAudioPlayModeAndPlay then plays nothing.
                if(index >= orderAudioArray.size()) index = 0;

                getAudioPlayModeAndPlay(orderAudioArray, index);

                break;
            case 4:
            case 5:
                // The page list wins over the book list: with page entries the mode becomes 5,
                // otherwise the book list is used with mode 4. An index past the end of the chosen
                // list posts mode 0.
                if(pageBgmAudioArray.size() > 0) {
                    if (index < pageBgmAudioArray.size()) {
                        audioPlayMode = 5;

                        getAudioPlayModeAndPlay(pageBgmAudioArray, index);
                    } else {
                        changeAudioPlayMode(0);
                    }
                } else if(bookBgmAudioArray.size() > 0) {
                    if(index < bookBgmAudioArray.size()) {
                        playAudioLinkIndex = index;

                        audioPlayMode = 4;

                        MediaBaseEntity mMediaEntity = null;
                        if (bookBgmAudioArray.size() > index) {
                            mMediaEntity = bookBgmAudioArray.get(index);
                        }
                        // The book track is restarted only when no audio plays or a different
                        // entity is playing, so turning a page does not restart the same book
                        // track.
                        if (!MediaPlayerModel.getInstance().getAudioPlaying() || (MediaPlayerModel.getInstance().getAudioPlaying() && MediaPlayerModel.getInstance().mediaModelObj != mMediaEntity)) {
                            getAudioPlayModeAndPlay(bookBgmAudioArray, index);
                        }
                    } else {
                        changeAudioPlayMode(0);
                    }
                }
                break;
            case 6:
                changeAudioPlayMode(0);
                break;
            case 7:
            case 8:
            case 10:
            case 11:
                ArrayList<MediaBaseEntity> tmpAudioArray;
                // The list is picked from the audioPlayMode field, not from audioMode: 10 uses the
                // page list (or an empty list), 11 the image list, and any other value the ordered
                // list.
                if (audioPlayMode == 10) {
                    if (pageBgmAudioArray.size() > 0) {
                        tmpAudioArray = pageBgmAudioArray;
                    } else {
                        tmpAudioArray = new ArrayList<MediaBaseEntity>();
                    }
                } else if (audioPlayMode == 11) {
                    tmpAudioArray = imageAudioArray;
                } else {
                    tmpAudioArray = orderAudioArray;
                }

                if(index < tmpAudioArray.size()) {
                    getAudioPlayModeAndPlay(tmpAudioArray, index);
                } else {
                    // At the end of the list, the index goes back to 0 and the next page is
                    // requested if BookUtil allows a forward turn; with a 3-entry list, the finish
                    // of index 2 raises it to 3 and the turn starts. When no turn is allowed, mode
                    // 0 is posted.
                    playAudioLinkIndex = 0;

                    // 取得下一页pageNo
                    boolean couldTurn = BookUtil.checkTurnPage(true, isLand, bookState.haveCover, bookState.pageCounts, bookState.leftPageNo);
                    if (couldTurn) {
                        int willLeftPageNo = BookUtil.getWillLeftPageNo(true, isLand, bookState.leftPageNo);
                        if(turnPageByPageNoListener != null) {
                            turnPageByPageNoListener.onTurnPage(willLeftPageNo);
                        }
                    } else {
                        changeAudioPlayMode(0);
                    }
                    break;
                }
                break;
            case 9:
                // Plays book entries in sequence and posts mode 0 once index passes the last one,
                // with no page turn.
                if(index < bookBgmAudioArray.size()) {
                    playAudioLinkIndex = index;
                    getAudioPlayModeAndPlay(bookBgmAudioArray, index);
                } else {
                    changeAudioPlayMode(0);
                }
                break;
        }
    }

    /**
     * Does nothing for an empty list or an index out of range; otherwise it records the index and
     * entity, then loads the entity into the player before starting it.
     */
    private void getAudioPlayModeAndPlay(ArrayList<MediaBaseEntity> audioArray, int index) {
        if(audioArray.size() > 0 && index < audioArray.size()) {
            playAudioLinkIndex = index;
            MediaBaseEntity mMediaEntity = audioArray.get(index);
            currentPlayMediaData = mMediaEntity;

            MediaPlayerModel audioPlayerModel = MediaPlayerModel.getInstance();
            audioPlayerModel.setAudioLinkParam(mMediaEntity);

            audioPlayerModel.startPlayAudio();
        }
    }

    /**
     * Moves to the next entry in the same mode; playAudioMedia decides what happens when the list
     * is used up.
     */
    public void audioLinkPlayFinished() {
        playAudioLinkIndex++;
        playAudioMedia(audioPlayMode, playAudioLinkIndex);
    }

    /**
     * Moves foreground modes to their background form (1 to 8, 3 to 7, 4 to 9, 5 to 10, 6 to 11),
     * so playback keeps its list while the activity is stopped; modes 0 and 2 post mode 0.
     */
    private void audioModelChangeToBackground() {
        switch (audioPlayMode) {
            case 0:
                changeAudioPlayMode(0);// 设正确值
                break;
            case 1:
                audioPlayMode = 8;
                break;
            case 2:
                changeAudioPlayMode(0);
                break;
            case 3:
                audioPlayMode = 7;
                break;
            case 4:
                audioPlayMode = 9;
                break;
            case 5:
                audioPlayMode = 10;
                break;
            case 6:
                audioPlayMode = 11;
                break;
        }
    }

    /**
     * Moves the background modes back; 7, 8, 11 and 10 return only while their list still has
     * entries, and otherwise post mode 0, while 9 always returns to 4.
     */
    private void audioModelChangeToForeground() {
        switch (audioPlayMode) {
            case 0:
                changeAudioPlayMode(0);
                break;
            case 9:
                audioPlayMode = 4;
                break;
            case 7:
                if (orderAudioArray.size() > 0) {
                    audioPlayMode = 3;
                } else {
                    changeAudioPlayMode(0);
                }
                break;
            case 8:
                if (orderAudioArray.size() > 0) {
                    audioPlayMode = 1;
                } else {
                    changeAudioPlayMode(0);
                }
                break;
            case 11:
                if (imageAudioArray.size() > 0) {
                    audioPlayMode = 6;
                } else {
                    changeAudioPlayMode(0);
                }
                break;
            case 10:
                if (pageBgmAudioArray.size() > 0) {
                    audioPlayMode = 5;
                } else {
                    changeAudioPlayMode(0);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Unlike changeAudioPlayMode, this sets mode 0 at once without the handler, so audio is
     * stopped before the video starts.
     */
    @Override
    public void closeAudioModeWhenPlayVideo() {
        pauseAllAudioVideo();

        playAudioLinkIndex = 0;
        int playMode = 0;
        super.changeAudioPlayMode(playMode);

        refreshAudioButtonIcon(playMode);
    }

    /**
     * Clears the current entity and hides the audio highlight before pausing, so no box stays
     * marked as playing.
     */
    protected void pauseAllAudioVideo() {
        currentPlayMediaData = null;
        hideAnimAudioRect();
        pauseAllVideo();
        MediaPlayerModel.getInstance().pauseAudioPlay();
    }

    @Override
    public void pauseAllVideo() {
        if(mPageAllBox != null) {
            for (PageBox pb : mPageAllBox) {
                pb.pauseVideoMedia();
            }
        }
    }

    @Override
    public void hiddenAllEmbedVideoView() {
        if(mPageAllBox != null) {
            for (PageBox pb : mPageAllBox) {
                pb.hiddenEmbedVideoView();
            }
        }
    }

    @Override
    public void showAllEmbedVideoView() {
        if(mPageAllBox != null) {
            for (PageBox pb : mPageAllBox) {
                pb.showEmbedVideoView();
            }
        }
    }

    /**
     * Runs the mode change before the player is put into its background state.
     */
    @Override
    public void onStop() {
        audioModelChangeToBackground();
        MediaPlayerModel.getInstance().setAudioBackMode(true);
        pauseAllVideo();
    }

    @Override
    public void onStart() {
        audioModelChangeToForeground();
        MediaPlayerModel.getInstance().setAudioBackMode(false);
    }

    /**
     * The boxes are removed while mediaLayout is still set, since once the field is null the views
     * could no longer be taken off it; the button checks elsewhere stop null use after this.
     */
    @Override
    public void onDestroy() {
        pauseAllVideo();
        removeAllPageLinkBox();
        imageMusicBtn = null;
        pageBgmBtn = null;
        linkMusicBtn = null;
        bookActivity = null;
        mediaLayout = null;
        turnPageByPageNoListener = null;
    }

    /**
     * Dropping the instance makes the next getInstance build a fresh manager in mode 4.
     */
    @Override
    public void clearDataSource() {
        removeAllPageLinkBox();
        super.clearDataSource();
        instance = null;
    }

    /**
     * Stops each box's blinking before the list is cleared, then removes every child of
     * mediaLayout.
     */
    private void removeAllPageLinkBox() {
        if(mPageAllBox != null) {
            for (PageBox pb : mPageAllBox) {
                pb.stopBlink();
            }

            mPageAllBox.clear();
        }

        if(mediaLayout != null) {
            mediaLayout.removeAllViews();
        }
    }

    /**
     * public method for zoom---START---
     */
    @Override
    public void changeMediaPageScale(float scale, float distanceX, float distanceY) {
        // Boxes are resized and moved first; the scroll of the whole layer is then set from the
        // given distances.
        changeLinkScaleFun(scale, distanceX, distanceY);
    }

    // 改变按钮的scale
    private void changeLinkScaleFun(float scale, float distanceX, float distanceY) {

        // Each box is scaled about the page origin: left is boxLeft × scale − pageX × (scale − 1);
        // with pageX 100, scale 2 and boxLeft 150, left is 300 − 100 = 200.
        float pageXTrans = bookState.pageX * (scale - 1);
        float pageYTrans = bookState.pageY * (scale - 1);

        for (int i = 0, j = mediaLayout.getChildCount(); i < j; i++) {
            RelativeLayout layout = (RelativeLayout) mediaLayout.getChildAt(i);
            // Only PageLinkBox children are changed; their base box values stay as they are, so
            // each zoom step is computed from the unzoomed values.
            if (layout instanceof PageLinkBox) {
                PageLinkBox linkBox = (PageLinkBox) layout;
                FrameLayout.LayoutParams videoLayoutParams = (FrameLayout.LayoutParams) linkBox.getLayoutParams();
                int left = (int) (linkBox.boxLeft * scale - pageXTrans);
                int top = (int) (linkBox.boxTop * scale - pageYTrans);
                int width = (int) (linkBox.boxWidth * scale);
                int height = (int) (linkBox.boxHeight * scale);
                videoLayoutParams.leftMargin = left;
                videoLayoutParams.topMargin = top;
                videoLayoutParams.width = width;
                videoLayoutParams.height = height;
                linkBox.setLayoutParams(videoLayoutParams);
                linkBox.requestLayout();
                linkBox.invalidate(left, top, left + width, top + height);
            }
        }
        changeMediaPageTranslate(distanceX, distanceY);
    }

    // 改变整个link的translate
    @Override
    public void changeMediaPageTranslate(float distanceX, float distanceY) {
        // Scrolls the layer by the pan distance plus the page origin, so a pan of (0, 0) with
        // pageX 100 gives scrollX 100.
        float scrollX = distanceX + bookState.pageX;
        float scrollY = distanceY + bookState.pageY;

        mediaLayout.scrollTo((int) scrollX, (int) scrollY);
    }
    /**
     * public method for zoom---END---
     */

    @Override
    public void switchAudioLoadInfo(boolean isShow) {
        if (bookActivity != null) bookActivity.switchAudioInfo(isShow);
    }

    @Override
    public void hideAnimAudioRect() {
        animAudioRectRefresh(false);
    }

    @Override
    public void showAnimAudioRect() {
        animAudioRectRefresh(true);
    }

    /**
     * Works only on boxes whose entity has eventType 2. The box whose entity is the player's
     * current object shows the highlight for the player's urlIndex when isShow is true, and every
     * other such box is hidden.
     */
    private void animAudioRectRefresh(boolean isShow) {
        MediaPlayerModel model = MediaPlayerModel.getInstance();
        if (mPageAllBox != null) {
            for (PageBox pb : mPageAllBox) {
                if (pb != null && pb.mMediaEntity != null && pb.mMediaEntity.eventType == 2) {
                    if (pb.mMediaEntity == model.mediaModelObj) {
                        if (isShow) {
                            pb.showAudioAnimRectColorByUrlIndex(model.urlIndex);
                        } else {
                            pb.hiddenAudioAnimRectColor();
                        }
                    } else {
                        pb.hiddenAudioAnimRectColor();
                    }
                }
            }
        }
    }

    /**
     * Runs queued mode changes on the looper that linkHandler was built with.
     */
    class LinkCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case AUDIO_MODE_CHANGE_MESSAGE:
                    int playMode = msg.arg1;
                    audioPlayModeChangeByHandler(playMode);
                    break;
            }

            return false;
        }
    }
}
