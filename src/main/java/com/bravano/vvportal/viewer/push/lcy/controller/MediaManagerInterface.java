/*
 * Rebuilds the audio and link lists for the book page or pages on screen, then hands them to the
 * subclass's changePageMedia. prepareChangePageMedia saves a read record, empties or creates each
 * list, refills them from ViewerDAO for one page in portrait or two in landscape, and posts a
 * message to the handler. handleMessage then calls changePageMedia under the same lock.
 * prepareChangePageMedia, handleMessage and the clearDataSource worker all lock this instance, so
 * a refill, a page media change and a clear never run at the same time. Book background music is
 * loaded once and kept across page turns.
 */
package com.bravano.vvportal.viewer.push.lcy.controller;

import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.push.lcy.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.BookUtil;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.viewerentity.LinkSetting;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * 处理图书的音视频切换问题
 */
public abstract class MediaManagerInterface implements Handler.Callback {
    /**
     * Created when the object is built, so the constructing thread needs a Looper; changePageMedia
     * then runs on that thread, not on the caller of prepareChangePageMedia.
     */
    private Handler mHandler = new Handler(this);
    // 内部音频播放模式 0：不播放
    public int audioPlayMode;
    // 按序播放 音频路径集合
    public ArrayList<MediaBaseEntity> orderAudioArray;
    /**
     * Filled with the page links whose showType is 4 and eventType is 3.
     */
    public ArrayList<MediaBaseEntity> imageAudioArray;
    /**
     * Filled with the page links whose showType is 1 and eventType is 3; it never shares an entry
     * with imageAudioArray.
     */
    public ArrayList<MediaBaseEntity> linkAudioArray;
    // 整本书背景音乐
    protected ArrayList<MediaBaseEntity> bookBgmAudioArray;
    // 当前页背景音乐
    protected ArrayList<MediaBaseEntity> pageBgmAudioArray;
    // 当前页的所有链接
    protected ArrayList<MediaBaseEntity> pageAllLinkList;
    // 横屏为true 竖屏为false
    protected boolean isLand;
    /**
     * Shared singleton: bookId, page numbers, page count and link settings are all read from it.
     */
    public ViewerBookState bookState;
    public int playAudioLinkIndex;
    public MediaBaseEntity currentPlayMediaData;

    public MediaManagerInterface() {
        bookState = ViewerBookState.getInstance();
    }

    public abstract void init(BookActivity bookActivity, FrameLayout mediaLayout, ImageButton imageMusicBtn, ImageButton linkMusicBtn, ImageButton pageBgmBtn);

    public abstract void removeMediaLink();

    public abstract void hiddenAllEmbedVideoView();

    public abstract void showAllEmbedVideoView();

    public abstract void closeAudioModeWhenPlayVideo();

    public abstract void showAnimAudioRect();

    public abstract void hideAnimAudioRect();

    /**
     * Only stores the mode; PhoneStatusReceiver passes 0 here during calls.
     */
    public void changeAudioPlayMode(int changeMode) {
        audioPlayMode = changeMode;
    }

    public abstract void pauseAllVideo();

    public abstract void onDestroy();

    public abstract void onStart();

    public abstract void onStop();

    public abstract void changeMediaPageScale(float mCurrentScale, float currentMoveX, float currentMoveY);

    public abstract void changeMediaPageTranslate(float translateX, float translateY);

    public abstract boolean checkClickPageLink(float x, float y);

    public abstract void refreshLinkImageByMediaIdPageNo(int mediaId, int pageNo);

    public abstract void switchAudioLoadInfo(final boolean isLoading);

    public abstract void changePageMedia();

    /**
     * 重新初始化 资源数据源
     */
    public synchronized void prepareChangePageMedia(int leftPageNo, boolean isLand, boolean isTurnPage) {
        // 是否为横屏
        this.isLand = isLand;
        // 保存阅读记录
        DatabaseWorker.insertReadRecord(bookState.bookId, leftPageNo);
        // 清空当前页的数据，不包括书籍背景音乐
        clearCurrentPageMediaData(isTurnPage);
        // 重新填充数据
        fillCurrentPageMediaData();
        // changePageMedia is deferred to the handler's thread and sees the lists just rebuilt. The
        // lists are filled from bookState.leftPageNo and rightPageNo; the leftPageNo argument is
        // only used for the read record.
        mHandler.sendEmptyMessage(0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Same monitor as the synchronized methods and the clearing thread, so the lists cannot be
        // refilled or cleared while changePageMedia reads them.
        synchronized (this) {
            changePageMedia();
        }
        // True tells the Handler the message is consumed.
        return true;
    }

    private void clearAllPageMediaData() {
        // Passing true also prunes the media cache directory, as on a page turn.
        clearCurrentPageMediaData(true);
        if (bookBgmAudioArray != null) {
            bookBgmAudioArray.clear();
        }
    }

    /**
     * Lists are created on the first call and emptied on later ones, so fillCurrentPageMediaData
     * can add to them without null checks.
     */
    private void clearCurrentPageMediaData(boolean isTurnPage) {
        if (orderAudioArray != null) {
            orderAudioArray.clear();
        } else {
            orderAudioArray = new ArrayList<>();
        }
        if (imageAudioArray != null) {
            imageAudioArray.clear();
        } else {
            imageAudioArray = new ArrayList<>();
        }
        if (pageBgmAudioArray != null) {
            pageBgmAudioArray.clear();
        } else {
            pageBgmAudioArray = new ArrayList<>();
        }
        if (linkAudioArray != null) {
            linkAudioArray.clear();
        } else {
            linkAudioArray = new ArrayList<>();
        }
        if (pageAllLinkList != null) {
            pageAllLinkList.clear();
        } else {
            pageAllLinkList = new ArrayList<>();
        }
        // Book background music is queried only while the list is null, so it survives page turns
        // that rebuild the per-page lists.
        if (bookBgmAudioArray == null) {
            bookBgmAudioArray = new ArrayList<>();
            getBookBgm(bookBgmAudioArray);
        }

        // On a page turn every cached media file is removed except the one MediaPlayerModel
        // reports as its last audio cache path.
        if (isTurnPage) {
            // 缓存音频文件  如果不是当前播放的清 空目录
            String nowAudioCachePath = MediaPlayerModel.getInstance().lastAudioCachePath;
            File cacheDir = FileTool.getMediaCacheDir(bookState.bookId);
            File[] fs = cacheDir.listFiles();
            if (fs != null) {
                for (File file : fs) {
                    // With no current path (null) every entry is removed. With a path, only the
                    // entry whose absolute path matches it exactly is kept.
                    if (nowAudioCachePath == null || !file.getAbsolutePath().equals(nowAudioCachePath)) {
                        // 清缓存目录
                        if (file.exists()) {
                            // The entry is renamed with a "_delete" suffix and the renamed path is
                            // deleted; neither return value is checked.
                            File deleteFile = new File(file.getAbsolutePath() + "_delete");
                            file.renameTo(deleteFile);
                            deleteFile.delete();
                        }
                    }
                }
            }
        }

    }

    /**
     * Portrait reads only the left page; landscape reads left and right. Each page is skipped when
     * BookUtil.checkMediaValidPage rejects it.
     */
    private void fillCurrentPageMediaData() {
        // 竖屏
        if (!isLand) {
            // 检测有效页
            if (BookUtil.checkMediaValidPage(isLand, bookState.haveCover, bookState.pageCounts, bookState.bookId, bookState.leftPageNo, bookState.shidu)) {
                // 取当前页对应的所有链接
                getAllLinkInfoByPageNo(bookState.leftPageNo, pageAllLinkList);
                // 取出对应的音频 加入播放列表
                getPageBgmByPageNo(bookState.leftPageNo, pageBgmAudioArray);
            }
            // 横屏
        } else {
            // Separate lists keep every left-page entry ahead of every right-page entry, whatever
            // order the DAO calls return.
            ArrayList<MediaBaseEntity> tmpLeftArr = new ArrayList<>();
            ArrayList<MediaBaseEntity> tmpRightArr = new ArrayList<>();
            ArrayList<MediaBaseEntity> tmpBgmLeftArr = new ArrayList<>();
            ArrayList<MediaBaseEntity> tmpBgmRightArr = new ArrayList<>();
            // 左页 检测有效页
            if (BookUtil.checkMediaValidPage(isLand, bookState.haveCover, bookState.pageCounts, bookState.bookId, bookState.leftPageNo, bookState.shidu)) {
                getAllLinkInfoByPageNo(bookState.leftPageNo, tmpLeftArr);
                getPageBgmByPageNo(bookState.leftPageNo, tmpBgmLeftArr);
            }
            // 右页 检测有效页
            if (BookUtil.checkMediaValidPage(isLand, bookState.haveCover, bookState.pageCounts, bookState.bookId, bookState.rightPageNo, bookState.shidu)) {
                getAllLinkInfoByPageNo(bookState.rightPageNo, tmpRightArr);
                getPageBgmByPageNo(bookState.rightPageNo, tmpBgmRightArr);
            }
            pageAllLinkList.addAll(tmpLeftArr);
            pageAllLinkList.addAll(tmpRightArr);

            pageBgmAudioArray.addAll(tmpBgmLeftArr);
            pageBgmAudioArray.addAll(tmpBgmRightArr);
        }

        // 设置连接样式
        for (MediaBaseEntity linkInfo : pageAllLinkList) {
            // Style is resolved once per link after both pages are merged.
            linkInfo.linkShowSetting = getSettingByLink(linkInfo);
        }

        // 得到顺序音频
        getRectAudioLinkInfo(pageAllLinkList, orderAudioArray);

        getImageAudioLinkInfo(pageAllLinkList, imageAudioArray);

        getLinkAudioLinkInfo(pageAllLinkList, linkAudioArray);
    }

    /**
     * Maps showType to an index into the link settings list: 1→1, 2→2, 4→3, and any other value
     * (for example 3) → 0.
     */
    private LinkSetting getSettingByLink(MediaBaseEntity mMediaEntity) {

        int linkFormat = 0;

        if (mMediaEntity.showType == 1) {
            linkFormat = 1;
        } else if (mMediaEntity.showType == 2) {
            linkFormat = 2;
        } else if (mMediaEntity.showType == 4) {
            linkFormat = 3;
        }

        return getLinkFormat(linkFormat);
    }

    public LinkSetting getLinkFormat(int fmt) {
        LinkSetting resultSetting = null;

        // Returns null when the settings list is null or empty. Otherwise fmt must be below its
        // size, or get throws IndexOutOfBoundsException; for example, showType 4 needs at least
        // four settings.
        if (bookState.linkSettingArray != null && bookState.linkSettingArray.size() > 0) {
            resultSetting = bookState.linkSettingArray.get(fmt);
        }

        return resultSetting;
    }

    /**
     * Adds at most one entry. On SQLException the trace is printed and the list stays empty, and
     * it is not queried again while it is non-null.
     */
    private void getBookBgm(ArrayList<MediaBaseEntity> bgmArray) {
        try {
            // 取背景音频信息
            final MediaBaseEntity nowPageBgmEntity = ViewerDAO.getInstance().getBookBgmById(bookState.bookId);
            if (nowPageBgmEntity == null) return;
            // 加入播放列表
            bgmArray.add(nowPageBgmEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过page序号 得到page对应 需要播放的音频
     */
    private void getPageBgmByPageNo(int pageNo, ArrayList<MediaBaseEntity> bgmArray) {
        // Adds at most one background track for the page; null results and SQLException leave the
        // list unchanged.
        try {
            // 取背景音频信息
            final MediaBaseEntity nowPageBgmEntity = ViewerDAO.getInstance().getPageBgmByPageNo(bookState.bookId, pageNo);
            if (nowPageBgmEntity == null) return;
            // 加入播放列表
            bgmArray.add(nowPageBgmEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过page序号 得到page对应的所有连接
     *
     * @param pageNo 页码
     */
    private void getAllLinkInfoByPageNo(int pageNo, ArrayList<MediaBaseEntity> baseArray) {

        // Page numbers of 0 or below are ignored.
        if (pageNo <= 0) return;
        // 当前页的所有链接
        ArrayList<MediaBaseEntity> mediaBaseEntities;
        try {
            mediaBaseEntities = ViewerDAO.getInstance().getBookLinkData(bookState.bookId, pageNo);
        } catch (SQLException e) {
            e.printStackTrace();
            return;
        }
        // Positions are divided by one million in place on the returned entities; a stored
        // positionX of 250000 becomes 0.25.
        for (MediaBaseEntity linkInfo : mediaBaseEntities) {
            linkInfo.positionX /= 1000000f;
            linkInfo.positionY /= 1000000f;
            linkInfo.positionW /= 1000000f;
            linkInfo.positionH /= 1000000f;
            baseArray.add(linkInfo);
        }
    }

    /**
     * 从所有链接信息中取出 2：矩形 (可能包含音频点击也可能是链接跳转)
     *
     * @param allLinkArray 所有链接信息
     */
    private void getRectAudioLinkInfo(ArrayList<MediaBaseEntity> allLinkArray,
                                      ArrayList<MediaBaseEntity> rectLinkArray) {
        // Keeps eventType 2 links; this list shares no entries with the two eventType 3 lists,
        // though all three also stay in pageAllLinkList.
        for (MediaBaseEntity linkInfo : allLinkArray) {
            if (linkInfo.eventType == 2) {
                rectLinkArray.add(linkInfo);
            }
        }
    }

    // 图片类型的媒体
    private void getImageAudioLinkInfo(ArrayList<MediaBaseEntity> allLinkArray,
                                       ArrayList<MediaBaseEntity> imageLinkArray) {
        // Both conditions must hold: a showType 4 link with eventType 2 goes to orderAudioArray
        // instead.
        for (MediaBaseEntity linkInfo : allLinkArray) {
            if (linkInfo.showType == 4 && linkInfo.eventType == 3) {
                imageLinkArray.add(linkInfo);
            }
        }
    }

    /**
     * 链接类的媒体
     *
     * @param allLinkArray 所有链接信息
     */
    private void getLinkAudioLinkInfo(ArrayList<MediaBaseEntity> allLinkArray,
                                      ArrayList<MediaBaseEntity> rectLinkArray) {
        // Same filter as above but for showType 1.
        for (MediaBaseEntity linkInfo : allLinkArray) {
            if (linkInfo.showType == 1 && linkInfo.eventType == 3) {
                rectLinkArray.add(linkInfo);
            }
        }
    }

    public void clearDataSource() {
        // Clearing runs on a new thread under the object's lock; exceptions are logged, not
        // passed to the caller.
        new Thread() {
            public void run() {
                // Locks the outer instance, not the anonymous Thread, so the clear waits for any
                // running prepareChangePageMedia or handleMessage.
                synchronized (MediaManagerInterface.this) {
                    try {
                        clearAllPageMediaData();
                        if (bookBgmAudioArray != null) {
                            bookBgmAudioArray.clear();
                        }
                    } catch (Exception e) {
                        LogTool.error(e);
                    }
                }
            }
        }.start();
    }
}
