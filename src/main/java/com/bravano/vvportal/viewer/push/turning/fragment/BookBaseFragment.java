/*
 * Shows one book page in portrait or a two-page spread in landscape, and fetches page imagery off
 * the UI thread. setHDPageImage starts a task that decrypts the cached page images for leftPageNo
 * and its neighbour, uses a shared default image when a file cannot be read, and records the
 * outcome in isLoadHDFail. getDrawRectPageImage starts a second task that renders a zoomed
 * rectangle directly from per-page PDF files, splitting it across the halves of a landscape
 * spread, and passes the bitmap to a caller-supplied callback. Each task type keeps at most one
 * live instance, cancelling the previous one when a new one starts, and clearPageImage stops both
 * when the view is destroyed. checkPageLoad separately asks the download manager for pages around
 * the current position.
 */
package com.bravano.vvportal.viewer.push.turning.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.BookUtil;
import com.bravano.vvportal.viewer.push.turning.PdfParser;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.push.util.FileCache;
import com.bravano.vvportal.viewer.util.CommonUtils;
import com.bravano.vvportal.viewer.viewerentity.FileInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * State shared with the inner tasks lives in the fields below, and both tasks read it from
 * background threads.
 */
public class BookBaseFragment extends Fragment {

    /**
     * Set in onAttach; the cast there throws ClassCastException if the host activity is not a
     * BookActivity.
     */
    protected BookActivity mActivity;

    protected ImageView ivPageLeft;
    protected ImageView ivPageRight;

    protected RelativeLayout rlPage;

    protected Button btnTrialConfirm;
    protected RelativeLayout rlTrialView;
    protected TextView tvTrialTitle;
    protected TextView tvTrialMessage;

    protected LoadHDPageBitmapTask loadHDPageTask;
    protected LoadDrawRectBitmapTask loadDrawRectTask;
    private ZoomPageDrawRectCallBack drawRectCallBack;

    /**
     * Pages are numbered from 1, and in landscape the right page is leftPageNo + 1. The -1 default
     * falls outside the valid range, so a load started before it is set produces blank pages.
     */
    protected int leftPageNo = -1;
    /**
     * True selects the two-page spread and false a single page; both tasks read it on their worker
     * thread.
     */
    protected boolean isLand;
    /**
     * Written by LoadHDPageBitmapTask on its worker thread; true when any in-range page fell back
     * to the default image.
     */
    protected boolean isLoadHDFail;

    /**
     * Supplies page count, page size, image path pattern and file URLs to both tasks and to
     * checkPageLoad, so it must be set before any of them run.
     */
    protected ViewerBookState bookState;

    public static BookBaseFragment newInstance() {
        BookBaseFragment frag = new BookBaseFragment();
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = (BookActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here means a late result never reaches onPostExecute, so it is not applied to
        // views that are being torn down.
        clearPageImage();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.viewer_fragment_book_page, container, false);
        return v;
    }

    public void setHDPageImage() {
        // Only one HD load runs at a time. The cancelled task skips onPostExecute, so the newest
        // request's result wins. It runs on the application's shared executor rather than
        // AsyncTask's default serial one.
        if (loadHDPageTask != null) {
            loadHDPageTask.cancel(true);
            loadHDPageTask = null;
        }
        loadHDPageTask = new LoadHDPageBitmapTask();
        loadHDPageTask.executeOnExecutor(MyApplication.instance.executorService, leftPageNo);
    }

    /**
     * rectParams must hold exactly eight values in this order: pageWidth, pageHeight, zoomX,
     * zoomY, patchX, patchY, patchW, patchH. leftPageNo is prepended to form the nine-entry array
     * the task expects. With any other length the task returns null and the callback is never
     * invoked.
     */
    public void getDrawRectPageImage(ZoomPageDrawRectCallBack zoomPageDrawRectCallBack, int[] rectParams) {
        if (loadDrawRectTask != null) {
            loadDrawRectTask.cancel(true);
            loadDrawRectTask = null;
        }
        // A null or empty rectangle still cancels the earlier request but starts nothing new.
        if(rectParams == null || rectParams.length == 0) {
            return;
        }
        int[] params = new int[rectParams.length + 1];
        params[0] = leftPageNo;
        for (int i = 0; i < rectParams.length; i++) {
            params[i + 1] = rectParams[i];
        }
        // A single shared field holds the callback, so each new request replaces the listener of
        // any earlier one.
        drawRectCallBack = zoomPageDrawRectCallBack;
        loadDrawRectTask = new LoadDrawRectBitmapTask();
        loadDrawRectTask.executeOnExecutor(MyApplication.instance.executorService, params);
    }

    public void cancelDrawRectPageImage() {
        if (loadDrawRectTask != null) {
            loadDrawRectTask.cancel(true);
            loadDrawRectTask = null;
        }
    }

    public void clearPageImage() {
        // Tasks that have already finished are left as they are; only pending or running ones are
        // cancelled and dropped. ivPageRight may be null, so it is checked before clearing.
        if (loadHDPageTask != null && loadHDPageTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadHDPageTask.cancel(true);
            loadHDPageTask = null;
        }
        if (loadDrawRectTask != null && loadDrawRectTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadDrawRectTask.cancel(true);
            loadDrawRectTask = null;
        }
        BookUtil.clearImageView(ivPageLeft);
        if (ivPageRight != null) {
            BookUtil.clearImageView(ivPageRight);
        }
    }

    /**
     * Loads the decrypted images for one page or a spread and shows them. The result array always
     * has two slots, and the right slot is null in portrait.
     */
    class LoadHDPageBitmapTask extends AsyncTask<Integer, Void, Bitmap[]> {

        /**
         * These shadow the fragment's leftPageNo. The comparisons in loadHDPageBitmap use the
         * task's own copies, which are assigned before any page is loaded.
         */
        private int leftPageNo = -1;
        private int rightPageNo = -1;
        private boolean leftHDLoadFail = false;
        private boolean rightHDLoadFail = false;

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Bitmap[] bitmaps) {
            super.onCancelled(bitmaps);
        }

        @Override
        protected Bitmap[] doInBackground(Integer... params) {

            int leftPgNo = params[0];

            // Cancellation is checked here and again before each page in loadHDPageBitmap, so a
            // cancelled task stops before decoding another file.
            if (isCancelled()){
                return null;
            } else {
                return loadHDPage(leftPgNo);
            }
        }

        private Bitmap[] loadHDPage(int leftNo) {

            Bitmap leftBitmap = null;
            Bitmap rightBitmap = null;

            if (isLand) {

                leftPageNo = leftNo;
                rightPageNo = leftPageNo + 1;
                leftHDLoadFail = false;
                rightHDLoadFail = false;

                // Each half of the spread gets half the view width at full height; for example, a
                // pageW of 2048 requests 1024-pixel-wide pages.
                int landPageWidth = (int) bookState.pageW / 2;

                // Only pages 1..pageCounts are loaded. An out-of-range page stays null and is
                // later painted blank; for example, with pageCounts 10 and left page 10, page 11
                // is skipped.
                if(leftPageNo > 0 && leftPageNo < bookState.pageCounts + 1) {
                    leftBitmap = loadHDPageBitmap(leftPageNo, landPageWidth, (int) bookState.pageH);
                }

                if (rightPageNo > 0 && rightPageNo < bookState.pageCounts + 1) {
                    rightBitmap = loadHDPageBitmap(rightPageNo, landPageWidth, (int) bookState.pageH);
                }

                // A failure on either side marks the whole spread as failed.
                if (leftHDLoadFail || rightHDLoadFail) {
                    isLoadHDFail = true;
                } else {
                    isLoadHDFail = false;
                }

            } else {

                leftPageNo = leftNo;
                leftHDLoadFail = false;

                if (leftPageNo > 0 && leftPageNo < bookState.pageCounts + 1) {
                    leftBitmap = loadHDPageBitmap(leftPageNo, (int) bookState.pageW, (int) bookState.pageH);
                }

                if(leftHDLoadFail) {
                    isLoadHDFail = true;
                } else {
                    isLoadHDFail = false;
                }
            }

            return new Bitmap[] {leftBitmap, rightBitmap};
        }

        private Bitmap loadHDPageBitmap(int pgNo, int reqWidth, int reqHeight) {

            if (isCancelled()){
                return null;
            } else {

                // imgPath is a format pattern that takes the page number; the image is requested
                // at the given width and height.
                Bitmap bitmap = FileCache.getLocalAESEncryptImage(String.format(bookState.imgPath, pgNo), "JPG_KEY_PLACEHOLDER", reqWidth, reqHeight);

                // A null result is recorded as a failure for whichever side pgNo belongs to, and
                // the default page image is returned in its place.
                if (bitmap == null) {

                    if(pgNo == leftPageNo) {
                        leftHDLoadFail = true;
                    } else if(pgNo == rightPageNo) {
                        rightHDLoadFail = true;
                    }

                    // The default image is decoded once and then kept in the application's memory
                    // cache under a fixed key, which every failing page shares.
                    bitmap = MyApplication.instance.mMemoryCache.getBitmapFromCache("default_page_image_key");
                    if (bitmap == null) {
                        bitmap = FileCache.getBookPageDef();
                        if (bitmap != null) {
                            MyApplication.instance.mMemoryCache.addToLruCache("default_page_image_key", bitmap);
                        }
                    }
                }
                return bitmap;
            }
        }

        @Override
        protected void onPostExecute(Bitmap[] resultBitmapArray) {
            super.onPostExecute(resultBitmapArray);
            // Clearing the field means setHDPageImage and clearPageImage no longer see this
            // finished task.
            loadHDPageTask = null;
            if (!isCancelled() && resultBitmapArray != null) {
                if (isLand) {
                    //横屏加载左右页
                    if (resultBitmapArray.length == 2) {
                        // Each side gets its own bitmap together with its own failure flag.
                        setBitmapByLoadStatus(ivPageLeft, resultBitmapArray[0], leftHDLoadFail);
                        setBitmapByLoadStatus(ivPageRight, resultBitmapArray[1], rightHDLoadFail);
                    }
                } else {
                    //竖屏加载左页
                    setBitmapByLoadStatus(ivPageLeft, resultBitmapArray[0], leftHDLoadFail);
                }
            }
        }

        /**
         * loadSatus is a failure flag. When true, bmp is the default image and is shown centred on
         * white at its own size. When false, the real page is stretched to fill the view. A null
         * bmp (page out of range) clears the view and paints the blank-page colour.
         */
        private void setBitmapByLoadStatus(ImageView iv, Bitmap bmp, boolean loadSatus) {
            if(iv != null){
                if(bmp != null) {
                    if(loadSatus) {
                        iv.setBackgroundColor(getResources().getColor(R.color.white));
                        iv.setScaleType(ImageView.ScaleType.CENTER);
                    } else {
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    }

                    iv.setImageBitmap(bmp);
                } else {
                    BookUtil.clearImageView(iv);
                    iv.setBackgroundColor(getResources().getColor(R.color.viewer_blank_page_color));
                }
            }
        }
    }

    /**
     * Receives the rendered rectangle on the UI thread, along with the zoom offset and page size
     * that apply to it.
     */
    public interface ZoomPageDrawRectCallBack {
        void onRectPageImageDrawEnd(int zoomX, int zoomY, int pageWidth, int pageHeight, Bitmap resultBitmap);
    }

    /**
     * Renders one rectangle of a page or spread from its PDF file. The fields keep the unpacked
     * parameters so that onPostExecute can pass the possibly adjusted zoomX along with the result.
     */
    class LoadDrawRectBitmapTask extends AsyncTask<int[], Void, Bitmap> {

        private int leftPgNo;
        private int patchX;
        private int patchY;
        private int patchW;
        private int patchH;
        private int pageWidth;
        private int pageHeight;
        private int zoomX;
        private int zoomY;

        @Override
        protected Bitmap doInBackground(int[]... params) {

            int[] intParam = params[0];
            if (isCancelled()) {
                return null;
            } else {
                return drawHDRect(intParam);
            }
        }

        private Bitmap drawHDRect(int[] intParam) {
            Bitmap drawBitmap;
            // Any array that is not exactly nine entries long renders nothing.
            if (intParam != null && intParam.length == 9) {
                leftPgNo = intParam[0];
                pageWidth = intParam[1];
                pageHeight = intParam[2];
                zoomX = intParam[3];
                zoomY = intParam[4];
                patchX = intParam[5];
                patchY = intParam[6];
                patchW = intParam[7];
                patchH = intParam[8];
                // In landscape, rectangle coordinates span the whole spread. halfWidth divides
                // them between the left page (x below halfWidth) and the right page, whose x
                // values are shifted back by halfWidth.
                if (isLand) {
                    int rightPgNo = leftPgNo + 1;
                    int halfWidth = pageWidth / 2;
                    boolean isLeftInvalid = checkInvalidPage(leftPgNo);
                    boolean isRightInvalid = checkInvalidPage(rightPgNo);
                    // The examples below use pageWidth 2000, so halfWidth is 1000. Here, patchX
                    // 200 with patchW 500 ends at 700 and lies wholly on the left page.
                    if (patchX + patchW <= halfWidth) {// 全在左页
                        if (!isLeftInvalid) {
                            return drawHDRectBitmap(bookState.bookId, bookState.bookFontFileUrl, bookState.bookBigPdfFileUrl, leftPgNo, halfWidth, pageHeight, patchX, patchY, patchW, patchH);
                        }
                    } else if (patchX < halfWidth && patchX + patchW > halfWidth) {// 跨左右页
                        if (isLeftInvalid && !isRightInvalid) {// 左页不存在,右页存在
                            // Example: patchX 800 with patchW 400 spans both pages, with 200
                            // pixels on each side. With no left page, the left 200 are dropped:
                            // patchW becomes 200, drawing starts at right-page x 0, and zoomX
                            // moves right by 200 so the caller places the narrower bitmap where
                            // the right page begins.
                            patchW = patchW - (halfWidth - patchX);
                            zoomX = zoomX + (halfWidth - patchX);
                            patchX = 0;
                            return drawHDRectBitmap(bookState.bookId, bookState.bookFontFileUrl, bookState.bookBigPdfFileUrl, rightPgNo, halfWidth, pageHeight, patchX, patchY, patchW, patchH);
                        } else if (!isLeftInvalid && isRightInvalid) {// 左页存在,右页不存在
                            // Only the left portion is kept (200 wide in the 800/400 example), and
                            // zoomX is unchanged.
                            patchW = halfWidth - patchX;
                            return drawHDRectBitmap(bookState.bookId, bookState.bookFontFileUrl, bookState.bookBigPdfFileUrl, leftPgNo, halfWidth, pageHeight, patchX, patchY, patchW, patchH);
                        } else if (!isLeftInvalid && !isRightInvalid) {// 左右页都存在
                            // 继续生成左右半页的图片,然后绘制出来
                            Bitmap leftBitmap = drawHDRectBitmap(bookState.bookId, bookState.bookFontFileUrl, bookState.bookBigPdfFileUrl, leftPgNo, halfWidth, pageHeight, patchX, patchY, (halfWidth - patchX), patchH);
                            // The left piece runs from patchX to halfWidth. The right piece starts
                            // at x 0 of the right page and takes the remaining width; in the
                            // 800/400 example each piece is 200 wide.
                            Bitmap rightBitmap = drawHDRectBitmap(bookState.bookId, bookState.bookFontFileUrl, bookState.bookBigPdfFileUrl, rightPgNo, halfWidth, pageHeight, 0, patchY, patchW - (halfWidth - patchX), patchH);
                            if (leftBitmap != null && rightBitmap != null) {
                                // The composite has the full patch size. The left piece is drawn
                                // at the origin and the right piece at offset halfWidth - patchX
                                // (200 in the example), and each piece is recycled once copied. If
                                // either piece is null, the method falls through to return null.
                                drawBitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_4444);
                                Canvas drawCanvas = new Canvas(drawBitmap);
                                Rect leftRect = new Rect(0, 0, leftBitmap.getWidth(), leftBitmap.getHeight());
                                drawCanvas.drawBitmap(leftBitmap, leftRect, leftRect, null);
                                BookUtil.recyleBitmap(leftBitmap);
                                Rect rightRect = new Rect(0, 0, rightBitmap.getWidth(), rightBitmap.getHeight());
                                Rect rightDesRect = new Rect(halfWidth - patchX, 0, (halfWidth - patchX + rightBitmap.getWidth()), rightBitmap.getHeight());
                                drawCanvas.drawBitmap(rightBitmap, rightRect, rightDesRect, null);
                                BookUtil.recyleBitmap(rightBitmap);
                                return drawBitmap;
                            }
                        }
                    } else if (patchX >= halfWidth) {// 全在右页
                        if (!isRightInvalid) {// 右页存在
                            // For example, patchX 1200 becomes 200 on the right page.
                            patchX = patchX - halfWidth;
                            return drawHDRectBitmap(bookState.bookId, bookState.bookFontFileUrl, bookState.bookBigPdfFileUrl, rightPgNo, halfWidth, pageHeight, patchX, patchY, patchW, patchH);
                        }
                    }
                } else {// 竖屏模式
                    if (!checkInvalidPage(leftPgNo)) {
                        return drawHDRectBitmap(bookState.bookId, bookState.bookFontFileUrl, bookState.bookBigPdfFileUrl, leftPgNo, pageWidth, pageHeight, patchX, patchY, patchW, patchH);
                    }
                }
            }
            return null;
        }

        /**
         * A page is invalid if it is outside 1..pageCounts, if it is the last page while
         * bookState.shidu is set, or if its merged PDF file cannot be located or does not exist.
         * An SD-card error leaves file null, which also marks the page invalid.
         */
        private boolean checkInvalidPage(int pageNo) {
            boolean isInvalidPage = false;
            if (pageNo < 1 || pageNo > bookState.pageCounts) {
                isInvalidPage = true;
            }
            if (bookState.shidu) {
                if (pageNo == bookState.pageCounts) {
                    isInvalidPage = true;
                }
            }
            File file = null;
            try {
                file = FileTool.getMergePdfFile(bookState.bookId, pageNo, bookState.bookBigPdfFileUrl);
            } catch (SdCardNotMountException e) {
                e.printStackTrace();
            }
            if (file == null || !file.exists()) {
                isInvalidPage = true;
            }
            return isInvalidPage;
        }

        private Bitmap drawHDRectBitmap(int bookId, String fontFileUrl, String bigPdfFileUrl, int pgNo, int pageWidth, int pageHeight, int patchX, int patchY, int patchW, int patchH) {

            if (isCancelled()) {
                return null;
            }

            Bitmap bitmap = null;
            try {
                // A new PdfParser renders each rectangle. pageWidth is that of a single page, so
                // the patch coordinates must already be relative to that page. An SD-card error is
                // printed and yields a null bitmap.
                String pdfPath = FileTool.getMergePdfFile(bookId, pgNo, bigPdfFileUrl).getAbsolutePath();
                File fontFile = FileTool.getLocalFileByUrl(bookId, fontFileUrl);
                String fontPath = MyUtil.findZipDeepPath(fontFile);
                PdfParser pdfParser = new PdfParser();
                bitmap = pdfParser.getPageRectBitmap(pdfPath, fontPath, pageWidth, pageHeight, patchX, patchY, patchW, patchH);
            } catch (SdCardNotMountException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap resultBitmap) {
            super.onPostExecute(resultBitmap);
            // The callback fires only when the task was not cancelled and a bitmap was produced,
            // so callers get no notice of a failed or empty render.
            loadDrawRectTask = null;
            if (!isCancelled() && resultBitmap != null && drawRectCallBack != null) {
                drawRectCallBack.onRectPageImageDrawEnd(zoomX, zoomY, pageWidth, pageHeight, resultBitmap);
            }
        }
    }

    /**
     * Each call starts a plain new Thread, which reads leftPageNo and isLand when it runs.
     * checkNeedLoadPages returns four lists, used as the current, next and previous page lists
     * plus a list of pages whose image-text files are converted to FileInfo records through the
     * DAO.
     */
    protected void checkPageLoad(){

        new Thread(){
            public void run() {
                try {
                    ArrayList<ArrayList<Integer>> needLoadPageArr = CommonUtils.checkNeedLoadPages(bookState.bookId, leftPageNo, isLand, bookState.pageCounts);
                    ArrayList<Integer> crtNeedLoadList = needLoadPageArr.get(0);
                    ArrayList<Integer> nextNeedLoadList = needLoadPageArr.get(1);
                    ArrayList<Integer> prevNeedLoadList = needLoadPageArr.get(2);
                    ArrayList<Integer> needLoadImageTextList = needLoadPageArr.get(3);
                    ArrayList<FileInfo> jumpTextImgFileList = ViewerDAO.getInstance().getPdfJumpTextImgFileInfo(bookState.bookId, needLoadImageTextList);
                    // A download is requested only when at least one list has entries. Any
                    // exception, including one from the lookups, is logged and otherwise ignored.
                    if (crtNeedLoadList.size() + nextNeedLoadList.size() + prevNeedLoadList.size() + jumpTextImgFileList.size() > 0) {
                        DownloadManager.getInstance().pdfJump(bookState.bookId, bookState.userId,
                                bookState.isOffLineRead, crtNeedLoadList, nextNeedLoadList, prevNeedLoadList, jumpTextImgFileList);
                    }
                } catch (Exception e) {
                    LogTool.error(e);
                }
            }
        }.start();
    }
}
