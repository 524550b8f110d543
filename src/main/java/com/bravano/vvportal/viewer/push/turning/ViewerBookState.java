/*
 * Process-wide, mutable holder for the book being read: its identity and purchase and offline
 * flags, page counts, menus, bookmarks and links, the current page geometry, and toolbar and zoom
 * state. Fields are public and read and written directly by viewer code. getInstance creates the
 * object lazily, and release drops it so the next getInstance starts from the default values.
 * setPageRect stores portrait and landscape geometry and copies the set matching the current
 * orientation into pageX, pageY, pageW, pageH and pageScale.
 */
package com.bravano.vvportal.viewer.push.turning;

import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.viewer.viewerentity.BookMenu;
import com.bravano.vvportal.viewer.viewerentity.LinkSetting;

import java.util.ArrayList;

/**
 * 当前Book信息
 */
public class ViewerBookState {

    /**
     * Declared volatile so the double-checked locking in getInstance never exposes a half-built
     * instance.
     */
    private static volatile ViewerBookState instance = null;
    public Book book = null;
    public Series series = null;
    public long serialNo = 0;
    public boolean isBuy = false;
    public int bookId = -1;
    /**
     * Read from the current member when the instance is created, so another login is only
     * reflected after release and re-creation.
     */
    public int userId = MyApplication.instance.member.id;
    public boolean isOffLineRead = false;
    public boolean shidu = true;
    public int pdfTotalPages = 0;   //整个pdf总页数
    public int bookFreePages = 0;//free版本总页数
    public int pageCounts = 0;      //当前目录和所有缩略图数据  页数
    public int pdfWidth = 0;
    public int pdfHeight = 0;
    public boolean isShowMenu = false;
    public boolean haveCover = false;
    public String bookFileBaseUrl = "";
    public String bookBigPdfFileUrl = "";   //big pdf线上路径
    public String bookFontFileUrl = "";    //字体文件
    // 最后一次阅读的位置
    public int lastReadPage = 1;
    public String imgPath = "";
    public SparseArray<Integer> bookMenuPageIndex;
    public ArrayList<Integer> bookmarks;
    public ArrayList<BookMenu> bookMenuArray;
    public SparseArray<LinkSetting> linkSettingArray;
    //当前页面的左右面
    public int leftPageNo = 1;
    public int rightPageNo = 1;
    //当前pdf的各个参数
    public float portraitPageHeight = 0;
    public float portraitPageWidth = 0;
    public float portraitPageY = 0;
    public float portraitPageX = 0;
    public float landscapeTwoPageHeight = 0;
    public float landscapeTwoPageWidth = 0;
    public float landscapeTwoPageY = 0;
    public float landscapeTwoPageX = 0;

    public float pageH = 0;
    public float pageW = 0;
    public float pageY = 0;
    public float pageX = 0;
    public boolean toolBarVisible = false;
    public boolean searchBarVisible = false;
    public boolean moreBarVisible = false;
    public String searchKeyWord = "";
    public boolean isZoomState = false;
    // 缩放相关状态标记
    public float zoomScale = 1f;  //缩放值
    public float zoomTranslationX = 0f;//缩放后的位移X
    public float zoomTranslationY = 0f;//缩放后的位移Y
    public float zoomPivotX = 0f; //放大缩放中心点X
    public float zoomPivotY = 0f; //放大缩放中心点Y
    public float screenWidth = 0;
    public float screenHeight = 0;
    // 是否是横屏下放大两页情况下的翻页操作
    public boolean isZoomTurning = false;
    //放大的若干个值
    public final float[] zoomValues = {ViewerBookConstants.MIN_ZOOM_VALUE, ViewerBookConstants.DRAW_ZOOM_VALUE, ViewerBookConstants.MAX_ZOOM_VALUE};
    public float pageScale = ViewerBookConstants.MIN_ZOOM_VALUE;
    //播放viewpager当前不能移动
    public boolean disablePager = false;
    public boolean isShowAudioControl;//是否有音频播放
    public boolean isDragAction = false;

    public static ViewerBookState getInstance() {

        if (instance == null) {
            synchronized (ViewerBookState.class) {
                if (instance == null) {
                    instance = new ViewerBookState();
                }
            }
        }
        return instance;
    }

    private ViewerBookState() {
    }

    public void setPageRect(float[] rect) {
        // Expects exactly 12 values, in this order: portrait x, y, width, height; landscape
        // two-page x, y, width, height; screen width, height; portrait scale; landscape scale. Any
        // other length is ignored and the state is left unchanged.
        if (rect.length != 12)
            return;
        portraitPageX = rect[0];
        portraitPageY = rect[1];
        portraitPageWidth = rect[2];
        portraitPageHeight = rect[3];
        landscapeTwoPageX = rect[4];
        landscapeTwoPageY = rect[5];
        landscapeTwoPageWidth = rect[6];
        landscapeTwoPageHeight = rect[7];
        screenWidth = rect[8];
        screenHeight = rect[9];
        float portraitPageScale = rect[10];
        float landscapeTwoPageScale = rect[11];

        // The active geometry is chosen once, when this is called, so it must be called again
        // after a rotation to switch sets.
        if (isLandscape()) {
            pageX = landscapeTwoPageX;
            pageY = landscapeTwoPageY;
            pageW = landscapeTwoPageWidth;
            pageH = landscapeTwoPageHeight;
            pageScale = landscapeTwoPageScale;
        } else {
            pageX = portraitPageX;
            pageY = portraitPageY;
            pageW = portraitPageWidth;
            pageH = portraitPageHeight;
            pageScale = portraitPageScale;
        }
    }

    public void release() {
        // Only the static reference is cleared; code still holding the old object keeps its
        // values.
        instance = null;
    }

    public boolean isLandscape() {
        // Asks DeviceInfoTool on every call rather than caching the orientation.
        return DeviceInfoTool.screenIsLand();
    }
}
