/*
 * Shows one media link as a tappable rectangle laid over a book page, and acts on taps. initParams
 * places the box from page-relative fractions held in the book state. initLink then adds two
 * transparent overlay views and, depending on the entity's showType, styles a blinking border,
 * embeds a video, image or text, or adds nothing more. Background threads read cached files and
 * time the blinking, then post message codes to a Handler whose callback updates the views; the
 * volatile detach flag stops that work once the view leaves the window. Taps are routed by
 * eventType to page jumps, URLs, services, audio through the shared media manager interface, or
 * full-screen fragments.
 */
package com.bravano.vvportal.viewer.push.lcy.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.GifMovieView;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.statistic.StatisticWorker;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManager;
import com.bravano.vvportal.viewer.push.lcy.controller.MediaManagerInterface;
import com.bravano.vvportal.viewer.push.lcy.entity.FullScreenImage;
import com.bravano.vvportal.viewer.push.lcy.entity.FullScreenText;
import com.bravano.vvportal.viewer.push.lcy.entity.FullScreenVideo;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.push.lcy.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.push.lcy.util.ConstantsSelf;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.push.turning.interfaces.LinkEventListener;
import com.bravano.vvportal.viewer.util.CommonUtils;
import com.bravano.vvportal.viewer.viewerentity.LinkSetting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class PageLinkBox extends PageBox {
    private final Context mContext;
    /**
     * Volatile because it is set on the UI thread in onDetachedFromWindow and read by the
     * text-reading thread as well as by the handler callback.
     */
    private volatile boolean isViewDetach;

    /**
     * Box geometry in the same coordinate space as the book state's page rectangle;
     * checkInLinkRect tests touch points against these values.
     */
    public float boxLeft;
    public float boxTop;
    public float boxWidth;
    public float boxHeight;
    private ViewerBookState bookState;
    private boolean isLand;
    private boolean isPlayRight;

    private MediaManagerInterface mngrInterface;
    private Handler mHandler;

    private Fragment fullScreenFragment;
    private LinkSetting linkSetting;
    private BookActivity mActivity;

    private View flashRectView;
    private View animRectView;

    private boolean needBlink;
    /**
     * Set by the image-loading thread to whether the cached file was found; refreshEmbedImage
     * loads again only while this is false.
     */
    private boolean embedImageExist;

    /**
     * Message codes for mHandler, handled by MyCallBack; the four values are distinct so the
     * switch can tell them apart.
     */
    private final int LINK_BILNK = 0;
    private final int LINK_HIDDEN = 1;
    private final int LOAD_TEXTS = 2;
    private final int LOAD_IMAGE = 3;

    public static final String DEFAULT_TEXT_COLOR = "#000000";
    public static final int DEFAULT_TEXT_SIZE = 12;

    private PageLinkVideoBox embedVideo;

    private ImageView embedImageView;
    private GifMovieView embedGifView;
    private Bitmap embedBitmap;
    private Movie embedMovie;

    private TextView embedText;

    private LinkEventListener linkEventListener;// 链接点击

    private String text;

    private boolean isGifImage;

    public PageLinkBox(Context context, MediaManagerInterface mi) {
        super(context);
        mContext = context;
        mngrInterface = mi;
        // A Handler built with only a callback binds to the current thread's Looper, so the box
        // must be constructed on a thread that has one (normally the UI thread); that is where the
        // callback's view updates then run.
        mHandler = new Handler(new MyCallBack());
        // Taps go to onClick below, which drops them while the page is being dragged.
        setOnClickListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After this, MyCallBack ignores every message and the text reader stops early; initLink
        // clears the flag again when the box is re-initialised.
        isViewDetach = true;
    }

    @Override
    public void initParams(final MediaBaseEntity mMediaEntity, final BookActivity activity, final ViewerBookState viewerBookState, final boolean isPlayRight) {
        // The fields must be assigned before setLinkPosition, because it reads bookState, isLand,
        // isPlayRight and mMediaEntity; initLink runs last because it relies on the same state.
        this.mActivity = activity;
        this.isLand = activity.isLand;
        bookState = viewerBookState;
        this.mMediaEntity = mMediaEntity;
        this.isPlayRight = isPlayRight;
        this.setLinkEventListener(activity);
        setLinkPosition();
        setVisibility(View.VISIBLE);
        try {
            initLink();
        } catch (SdCardNotMountException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setLinkPosition() {

        // Landscape shows two pages side by side, so each page is half of pageW and the right page
        // starts half a width further along. Example: pageX=100, pageW=800, landscape,
        // isPlayRight, positionX=0.25 gives pageW=400, pageX=500, boxLeft=500+0.25*400=600.
        // Heights always use the full pageH.
        float pageY = this.bookState.pageY;
        float pageH = this.bookState.pageH;

        float pageW;

        if (isLand) {
            pageW = this.bookState.pageW / 2;

            if (isPlayRight) {
                float pageX = this.bookState.pageX + pageW;
                this.boxLeft = pageX + mMediaEntity.positionX * pageW;
            } else {
                float pageX = this.bookState.pageX;
                this.boxLeft = pageX + mMediaEntity.positionX * pageW;
            }
        } else {
            float pageX = this.bookState.pageX;
            pageW = this.bookState.pageW;
            this.boxLeft = pageX + mMediaEntity.positionX * pageW;
        }

        this.boxTop = pageY + mMediaEntity.positionY * pageH;
        this.boxWidth = mMediaEntity.positionW * pageW;
        this.boxHeight = mMediaEntity.positionH * pageH;

        // Existing params are reused when the box is positioned again. They are FrameLayout
        // params, so the parent is expected to be a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();

        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams((int) this.boxWidth, (int) this.boxHeight);
        } else {
            layoutParams.width = (int) this.boxWidth;
            layoutParams.height = (int) this.boxHeight;
        }

        // The float box values are truncated to int pixels here; the box is placed by its left and
        // top margins only.
        layoutParams.setMargins((int) this.boxLeft, (int) this.boxTop, 0, 0);
        setLayoutParams(layoutParams);
    }

    /**
     * 用boxLeft等参数判断点是否在链接区域内
     */
    @Override
    public boolean checkInLinkRect(float x, float y) {
        // Strict comparisons leave the edges out. Example: boxLeft=600, boxWidth=100 makes x=600
        // and x=700 false but x=650 true.
        boolean isInRect = x > this.boxLeft && x < this.boxLeft + this.boxWidth && y > this.boxTop && y < this.boxTop + this.boxHeight;

        return isInRect;
    }

    private void setLinkEventListener(LinkEventListener l) {
        this.linkEventListener = l;
    }

    private void initLink() throws SdCardNotMountException {
        isViewDetach = false;
        // The overlays are added before any embedded view so that later content stacks above them.
        // showType 1 and 2 get the link style only, 3 an embedded video, 4 the style plus an
        // image, 5 text; 6 and any other value add nothing.
        needBlink = false;

        // Must come before showLinkStyle, which draws on and blinks flashRectView.
        initFlashRect();

        initAnimRect();

        if (mMediaEntity.showType == 1 || mMediaEntity.showType == 2) {
            showLinkStyle();
        } else if (mMediaEntity.showType == 3) {
            showEmbedVideo();
        } else if (mMediaEntity.showType == 4) {
            showLinkStyle();
            showEmbedImage();
        } else if (mMediaEntity.showType == 5) {
            showEmbedText();
        } else if (mMediaEntity.showType == 6) {

        }
    }

    private void initFlashRect() {
        flashRectView = new View(mContext);
        // -1 is MATCH_PARENT, so each overlay covers the whole box; it stays invisible until a
        // style is applied.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, -1);
        flashRectView.setLayoutParams(lp);
        flashRectView.setVisibility(View.INVISIBLE);
        addView(flashRectView);
    }

    private void initAnimRect() {
        animRectView = new View(mContext);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, -1);
        animRectView.setLayoutParams(lp);
        animRectView.setVisibility(View.INVISIBLE);
        addView(animRectView);
    }

    private void showEmbedVideo() {
        // The video box fills this box and is centred; it takes the activity's isLand rather than
        // this box's copy, with both trailing flags false.
        embedVideo = new PageLinkVideoBox(mActivity);
        addView(embedVideo);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -1);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        embedVideo.setLayoutParams(lp);
        embedVideo.initParameter(mActivity,bookState, this.mMediaEntity, mActivity.isLand,
                false, false);
    }

    private void refreshEmbedImage() {
        // Loads again only when the earlier attempt found no cached file, so an image that is
        // already shown is not decoded a second time.
        if(!embedImageExist){
            getEmbedImageAndShow();
        }
    }

    private void showEmbedImage() {
        getEmbedImageAndShow();
    }

    private void getEmbedImageAndShow(){
        // Decoding runs off the UI thread. Results are left in embedMovie or embedBitmap, and
        // LOAD_IMAGE hands them to the callback. A null cache path posts nothing, and exceptions
        // are only logged.
        new Thread(){
            public void run(){
                String cacheImagePath;
                try {
                    cacheImagePath = MyUtil.getCacheFile(bookState.bookId, mMediaEntity.showFilePath, "DES_KEY_PLACEHOLDER");
                    if (cacheImagePath != null) {
                        // Recorded before decoding so a later refreshLinkImage can retry when the
                        // file was not there yet; LOAD_IMAGE is still posted, and a failed decode
                        // leaves null, which the callback skips.
                        embedImageExist = (new File(cacheImagePath)).exists();
                        String formatString =  CommonUtils.checkImageType(cacheImagePath);
                        // The type is sniffed from the file, not the name. GIFs become a Movie so
                        // they can animate; every other format becomes a single Bitmap.
                        if("image/gif".equals(formatString)){
                            isGifImage = true;
                            embedMovie = Movie.decodeFile(cacheImagePath);
                        }else{
                            isGifImage = false;
                            embedBitmap = BitmapFactory.decodeFile(cacheImagePath);
                        }
                        mHandler.sendEmptyMessage(LOAD_IMAGE);
                    }

                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        }.start();
    }

    private void showEmbedText() {
        // The view is inflated with no parent and added at the end of this method, before the
        // reader finishes, so an empty TextView shows until LOAD_TEXTS arrives.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.viewer_layout_link_text_view, null);
        embedText = (TextView) view.findViewById(R.id.tv_embed_view);
        embedText.setTextColor(Color.parseColor(DEFAULT_TEXT_COLOR));
        embedText.setTextSize(DEFAULT_TEXT_SIZE);

        new Thread(){
            public void run(){
                try{
                    // The shared text field is reset first so an earlier value is never shown for
                    // this load.
                    text = "";
                    StringBuilder sb = new StringBuilder();
                    FileInputStream fis = null;

                    try{
                        String cacheTextPath =  MyUtil.getCacheFile(bookState.bookId, mMediaEntity.showFilePath, "DES_KEY_PLACEHOLDER");
                        if(cacheTextPath != null){
                            fis = new FileInputStream(new File(cacheTextPath));
                            InputStreamReader inputStreamReader = new InputStreamReader(fis);
                            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                            String line = "";
                            while (true){
                                line = bufferedReader.readLine();
                                if(line == null) break;
                                // Each line is stored with a newline, so non-empty text ends in
                                // one; an empty file leaves "".
                                text += (line + "\n");
                                // Detach is checked after every line; on detach the text is
                                // cleared and the thread returns without posting LOAD_TEXTS.
                                if(isViewDetach){
                                    fis.close();
                                    text = "";
                                    return;
                                }
                            }
                        }
                        else{
                            // A null cache path shows empty text; any exception while reading
                            // shows the failure message instead.
                            text = "";
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        text = "读取失败！";
                    }finally {
                        // Runs on the early detach return as well, so the stream is closed on
                        // every path.
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    mHandler.sendEmptyMessage(LOAD_TEXTS);
                }catch (Exception e){
                    LogTool.error(e);
                }
            }
        }.start();
        addView(view);
    }

    @Override
    public void refreshLinkImage(int mediaId, int currentPage) {
        // Acts only when this entity is on the given page and its showValue is the media id
        // written in decimal; for example mediaId 42 matches "42". showType 3 refreshes the
        // video's first frame and 4 retries the image load.
        if (mMediaEntity.pageNo == currentPage &&
                mMediaEntity.showValue.equals(String.valueOf(mediaId))) {
            if (mMediaEntity.showType == 3) {
                if(embedVideo != null){
                    embedVideo.refreshFirstImage();
                }
            }else if (mMediaEntity.showType == 4) {
                refreshEmbedImage();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Stops a page swipe from also firing the link under the finger.
        if (!this.bookState.isDragAction){
            clickLink(v);
        }
    }

    @Override
    public void clickLink(View v) {

        // Every tap is recorded first, whatever its eventType. Types 1, 4–7 and 10 then switch the
        // manager's audio play mode to 0 before they act; 2 and 3 start audio, and any other type
        // records the tap only.
        StatisticWorker.clickLink(bookState.bookId, bookState.book.companyId, mMediaEntity.pageNo, bookState.serialNo, mMediaEntity.objId);

        if (mMediaEntity.eventType == 1) {

            mngrInterface.changeAudioPlayMode(0);

            linkEventListener.onLinkToPage(mMediaEntity.eventValue);

        } else if (mMediaEntity.eventType == 4 || mMediaEntity.eventType == 5 ||
                mMediaEntity.eventType == 6) {

            mngrInterface.changeAudioPlayMode(0);

            clickFullScreenMediaLink();

        } else if (mMediaEntity.eventType == 7) {

            mngrInterface.changeAudioPlayMode(0);

            linkEventListener.onLinkToUrl(mMediaEntity.eventValue);

        } else if (mMediaEntity.eventType == 2) {//背诵

            clickReadAudioLink();

        } else if (mMediaEntity.eventType == 3) {//一般音频

            clickNormalAudioLink();

        } else if (mMediaEntity.eventType == 10) {

            mngrInterface.changeAudioPlayMode(0);

            linkEventListener.onLinkToService(mMediaEntity.eventValue);

        }
    }

    /**
     * 单个音频播放
     */
    private void clickNormalAudioLink() {

        // The entity is matched by identity, so the exact instance must sit in the manager's list;
        // if it is absent, playAudioLinkIndex keeps its old value. showType 1 uses mode 2 and
        // linkAudioArray, 4 uses mode 6 and imageAudioArray, and other show types change neither
        // but still play.
        if (mMediaEntity.showType == 1) {//图片音频

            mngrInterface.changeAudioPlayMode(2);

            for (int i = 0; i < this.mngrInterface.linkAudioArray.size(); i++) {
                MediaBaseEntity entity = this.mngrInterface.linkAudioArray.get(i);

                if (entity != null && entity == this.mMediaEntity) {
                    mngrInterface.playAudioLinkIndex = i;
                    break;
                }
            }
        } else if (mMediaEntity.showType == 4) {//图片音频
            mngrInterface.changeAudioPlayMode(6);

            for (int i = 0; i < this.mngrInterface.imageAudioArray.size(); i++) {
                MediaBaseEntity entity = this.mngrInterface.imageAudioArray.get(i);

                if (entity != null && entity == this.mMediaEntity) {
                    mngrInterface.playAudioLinkIndex = i;
                    break;
                }
            }
        }

        MediaPlayerModel audioPlayerModel = MediaPlayerModel.getInstance();
        // Stored before playback starts, so clickReadAudioLink can recognise a repeat tap on this
        // same entity.
        mngrInterface.currentPlayMediaData = mMediaEntity;

        audioPlayerModel.setAudioLinkParam(this.mMediaEntity);
        audioPlayerModel.startPlayAudio();
    }

    /**
     * 按背诵索引播放音频
     */
    private void clickReadAudioLink() {

        // A second tap on the recitation link that is already current moves the player to its next
        // URL instead of starting over.
        if (mngrInterface.currentPlayMediaData != null && mngrInterface.currentPlayMediaData == this.mMediaEntity && this.mMediaEntity.eventType == 2) {

            MediaPlayerModel audioPlayerModel = MediaPlayerModel.getInstance();
            audioPlayerModel.nextUrlPlaying();

        } else {

            mngrInterface.pauseAllVideo();

            // Mode 1 is left as it is; any other mode becomes 3.
            if (mngrInterface.audioPlayMode != 1) {
                mngrInterface.changeAudioPlayMode(3);
            }

            // Only showType 2 looks up its index in orderAudioArray, again by identity.
            if (mMediaEntity.showType == 2) {

                for (int i = 0; i < this.mngrInterface.orderAudioArray.size(); i++) {
                    MediaBaseEntity entity = this.mngrInterface.orderAudioArray.get(i);
                    if (entity != null && entity == this.mMediaEntity) {
                        mngrInterface.playAudioLinkIndex = i;
                        break;
                    }
                }
            }

            MediaPlayerModel audioPlayerModel = MediaPlayerModel.getInstance();
            mngrInterface.currentPlayMediaData = this.mMediaEntity;

            audioPlayerModel.setAudioLinkParam(this.mMediaEntity);
            audioPlayerModel.startPlayAudio();
        }
    }

    private void clickFullScreenMediaLink() {
        // Video fragments are looked up by a tag that includes objId, so repeated taps reuse one
        // fragment. Image and text need eventFilePath to exist; otherwise
        // switchAudioLoadInfo(true) is called and nothing opens.
        if (mMediaEntity.eventType == 4) {

            mngrInterface.hiddenAllEmbedVideoView();

            FullScreenVideo fsVideoFragment = (FullScreenVideo) mActivity.fragmentManager.findFragmentByTag("tag_frag_fullscreen_video" + mMediaEntity.objId);

            if (fsVideoFragment == null) {
                fsVideoFragment = FullScreenVideo.newInstance(true, true, mMediaEntity, 0);
            }

            fullScreenFragment = fsVideoFragment;
        } else if (mMediaEntity.eventType == 5) {

            File f = new File(mMediaEntity.eventFilePath);

            if (!f.exists()) {
                mngrInterface.switchAudioLoadInfo(true);
                return;
            }

            fullScreenFragment = FullScreenImage.newInstance(mMediaEntity.eventFilePath);

        } else if (mMediaEntity.eventType == 6) {

            File f = new File(mMediaEntity.eventFilePath);

            if (!f.exists()) {
                mngrInterface.switchAudioLoadInfo(true);
                return;
            }

            fullScreenFragment = FullScreenText.newInstance(mMediaEntity.eventFilePath);
        }

        // fullScreenFragment is a field, so it keeps the last fragment opened; pauseVideoMedia
        // uses it when there is no embedded video.
        if (fullScreenFragment != null) {
            if(mMediaEntity.eventType == 4){
                FragmentTransaction fragmentTransaction = mActivity.fragmentManager.beginTransaction();
                // An already added video fragment is only shown; otherwise it is added under its
                // tag so the lookup above finds it next time. Playback starts in both cases.
                if (fullScreenFragment.isAdded()) {
                    fragmentTransaction.show(fullScreenFragment).commit();
                } else {
                    fragmentTransaction.add(com.bravano.vvportal.R.id.container_fullscreen_link, fullScreenFragment, "tag_frag_fullscreen_video" + mMediaEntity.objId).commit();
                }
                ((FullScreenVideo)fullScreenFragment).startVideo();
            }else{
                FragmentTransaction fragmentTransaction = mActivity.fragmentManager.beginTransaction();
                // Image and text fragments are added without a tag, so each tap adds a new one.
                fragmentTransaction.add(com.bravano.vvportal.R.id.container_fullscreen_link, fullScreenFragment).commit();
            }
        }
    }

    private void hiddenFlashRect() {
        // Blinking changes alpha rather than visibility, so the view keeps its layout; the
        // LINK_BILNK handler reads alpha to decide which way to toggle.
        flashRectView.setAlpha(0.0f);
    }

    private void showFlashRect() {
        flashRectView.setAlpha(1.0f);
    }

    @Override
    public void startBlink() {

        new Thread() {
            public void run() {
                try{
                    // Runs linkBlink*2+1 sleep-and-toggle rounds. Example: linkBlink=3 gives 7
                    // toggles, so a rect that starts at alpha 1 ends at alpha 0. Clearing
                    // needBlink makes the next round post LINK_HIDDEN and stop.
                    if (linkSetting == null || linkSetting.getLinkBlink() == 0) return;

                    for (int i = 0; i < linkSetting.getLinkBlink() * 2 + 1; i++) {
                        if (!needBlink) {
                            mHandler.sendEmptyMessage(LINK_HIDDEN);
                            return;
                        }

                        try {
                            Thread.sleep(ConstantsSelf.LINK_BLINK_TIME);
                            mHandler.sendEmptyMessage(LINK_BILNK);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }catch (Exception e){
                    LogTool.error(e);
                }
            }
        }.start();
    }

    @Override
    public void stopBlink() {
        // The blink thread sees this at the start of its next round, so at most one more toggle is
        // posted before the rect is hidden.
        needBlink = false;
    }

    @Override
    public void pauseVideoMedia() {
        // An embedded video takes priority; the full-screen fragment is paused only when there is
        // no embedded video and the last fragment opened is a FullScreenVideo.
        if (embedVideo != null) {
            embedVideo.pauseVideo();
        } else if (fullScreenFragment != null) {
            if (fullScreenFragment instanceof FullScreenVideo) {
                ((FullScreenVideo) fullScreenFragment).pauseVideo();
            }
        }
    }

    @Override
    public void hiddenEmbedVideoView() {
        if (embedVideo != null) {
            embedVideo.hiddenVideoView();
        }
    }

    @Override
    public void showEmbedVideoView() {
        if (embedVideo != null) {
            embedVideo.showVideoView();
        }
    }

    /**
     * 显示链接样式
     */
    private void showLinkStyle() {
        // The setting is taken from the entity on the first call and kept afterwards. Display 1
        // shows, styles and blinks the flash rect; any other value just sets its alpha to 0.
        if (this.linkSetting == null) {
            this.linkSetting = this.mMediaEntity.linkShowSetting;
        }

        if (linkSetting != null) {
            if (this.linkSetting.getLinkDisplay() == 1) {
                flashRectView.setVisibility(View.VISIBLE);
                this.needBlink = true;
                settingDrawable(this.linkSetting, flashRectView);
                startBlink();
            } else {
                hiddenFlashRect();
            }
        }
    }

    @Override
    public void showAudioAnimRectColorByUrlIndex(int playUrlIndex) {
        // Index 1 selects link format 5 and any other index selects 4; the chosen setting is drawn
        // on animRectView, which becomes visible only if that setting's display is 1.
        int linkFormat = 4;

        if (playUrlIndex == 1) linkFormat = 5;

        LinkSetting linkSetting = MediaManager.getInstance().getLinkFormat(linkFormat);
        this.settingDrawable(linkSetting, animRectView);
    }

    @Override
    public void hiddenAudioAnimRectColor() {
        // Only recitation links (eventType 2) hide their audio highlight here.
        if (this.mMediaEntity != null && animRectView != null && this.mMediaEntity.eventType == 2) {
            animRectView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 利用gradientdrawable
     */
    private void settingDrawable(LinkSetting lk, View iv) {
        // Colours arrive as hex without '#' and opacities as percentages. Example: border "FF0000"
        // at opacity 50 gives alpha (int)(0.5*255)=127, so argb(127,255,0,0). The stroke is 2 px
        // and the corner radius is 4 scaled by density, so 8 px at density 2. Any display value
        // other than 1 leaves the view untouched.
        if (lk == null || iv == null) return;

        if (lk.getLinkDisplay() == 1) {
            iv.setVisibility(View.VISIBLE);

            int tempBorderColor = Color.parseColor("#" + lk.getLinkBorderColor());
            int borderRed = Color.red(tempBorderColor);
            int borderGreen = Color.green(tempBorderColor);
            int borderBlue = Color.blue(tempBorderColor);
            int borderAlpha = (int) (lk.getLinkBorderOpacity()/100f*255f);
            int borderColor = Color.argb(borderAlpha, borderRed, borderGreen, borderBlue);

            int tempFillColor = Color.parseColor("#" + lk.getLinkFillColor());

            int fillRed = Color.red(tempFillColor);
            int fillGreen = Color.green(tempFillColor);
            int fillBlue = Color.blue(tempFillColor);
            int fillAlpha = (int) (lk.getLinkFillOpacity()/100f*255f);

            int fillColor = Color.argb(fillAlpha, fillRed, fillGreen, fillBlue);
            int strokeWidth = 2;
            int roundRadius = (int)(4* MyApplication.instance.density);

            // Starts from this box's own background drawable, cast to GradientDrawable, and
            // creates a new one only when there is none.
            GradientDrawable gd = (GradientDrawable) getBackground();

            if (gd == null) gd = new GradientDrawable();


            gd.setColor(fillColor);
            gd.setCornerRadius(roundRadius);
            gd.setStroke(strokeWidth, borderColor);

            iv.setBackground(gd);
        }
    }

    class MyCallBack implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Once detached, every message is dropped. Returning false also lets the Handler's own
            // handleMessage run, which does nothing by default.
            if (isViewDetach) return false;
            switch (msg.what) {

                case LINK_HIDDEN:
                    hiddenFlashRect();
                    break;
                case LINK_BILNK:
                    // Toggles between fully shown and hidden; any alpha other than exactly 1
                    // counts as hidden.
                    if (flashRectView.getAlpha() == 1.0f) {
                        hiddenFlashRect();
                    } else {
                        showFlashRect();
                    }
                    break;
                case LOAD_TEXTS:
                    if(embedText != null)
                        embedText.setText(text);
                    break;
                case LOAD_IMAGE:
                    if(isGifImage){
                        // The GIF view and the image view are each created once and reused, so
                        // later LOAD_IMAGE messages do not stack views; a null decode result keeps
                        // the earlier content.
                        if(embedGifView == null){
                            embedGifView = new GifMovieView(mActivity);
                            addView(embedGifView);
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1,-1);
                            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                            embedGifView.setLayoutParams(lp);
                        }
                        if(embedMovie != null){
                            embedGifView.setMovie(embedMovie);
                        }
                    }else{
                        if(embedImageView == null){
                            embedImageView = new ImageView(mActivity);
                            addView(embedImageView);
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1,-1);
                            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                            embedImageView.setLayoutParams(lp);
                            embedImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                        if(embedBitmap != null){
                            embedImageView.setImageBitmap(embedBitmap);
                        }
                    }
                    break;
            }
            return false;
        }
    }
}
