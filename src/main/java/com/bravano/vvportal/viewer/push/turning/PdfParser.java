/*
 * Turns a page delivered as a separate authorization file and body file into one readable PDF,
 * then saves that page's text as XML and a screen-sized JPG. parsePdf merges the two files through
 * reAuthPdf and mergePdf when no merged file exists yet, then hands off to analysisPdfHandler,
 * which runs analysisPdf and re-merges once for two specific error codes. Every load goes through
 * loadPdf, which replaces the shared pdfDocument field. getXml, getPage and drawPage therefore
 * only work between a successful load and the free that follows it. Every size query, open and
 * draw uses page 1 only.
 */
package com.bravano.vvportal.viewer.push.turning;

import android.graphics.Bitmap;

import com.SafetyFile.FDCDocument;
import com.SafetyFile.FRCDocument;
import com.SafetyFile.S_USERMAP_R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.util.FileCache;
import com.bravano.vvportal.worker.FileWorker;
import com.stspdf.PDFDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.lingala.zip4j.exception.ZipException;

public class PdfParser {

    /**
     * Holds the document from the latest loadPdf call; each caller of loadPdf calls
     * enforcementClear and free on it when finished.
     */
    private PDFDocument pdfDocument;

    /**
     * Page 1 size, recorded by analysisPdf and read by drawPage to work out its render scale.
     */
    private float pageWidth;
    private float pageHeight;

    /**
     * Returns whether the page's text and image were produced. An existing merged file is used as
     * it is; otherwise both source files must exist and merge, or an IOException is thrown.
     */
    public boolean parsePdf(int bookId, int pageNo, File authFile, int authStartPos, int authEndPos, File bodyFile,
                  File mergeFile, File jpgFile, String fontPath) throws IOException, ZipException {
        boolean alipaySuccess;
        if (mergeFile.exists()) {
            alipaySuccess = analysisPdfHandler(bookId, pageNo, authFile, authStartPos, authEndPos, bodyFile, mergeFile, jpgFile, fontPath);
        } else {
            if (authFile.exists() && bodyFile.exists()) {
                boolean mergeFinish = mergePdf(bodyFile, authFile.getAbsolutePath(), authStartPos, authEndPos, mergeFile);
                if (mergeFinish) {
                    alipaySuccess = analysisPdfHandler(bookId, pageNo, authFile, authStartPos, authEndPos, bodyFile, mergeFile, jpgFile, fontPath);
                } else {
                    throw new IOException("fail to merge pdf " + " bookId=" + bookId + "  pageNo=" + pageNo);
                }
            } else {
                throw new IOException("pdf auth file or body file not exist " + " bookId=" + bookId + "  pageNo=" + pageNo + " authExists=" + authFile.exists());
            }
        }
        return alipaySuccess;
    }

    private boolean analysisPdfHandler(int bookId, int pageNo, File authFile, int authStartPos, int authEndPos, File bodyFile,
                                       File mergeFile, File jpgFile, String fontPath) throws IOException, ZipException {
        // A zero code means the document loaded and both outputs were attempted.
        int resultValue = analysisPdf(bookId, pageNo, mergeFile.getAbsolutePath(), fontPath, jpgFile);

        boolean alipaySuccess;
        if (resultValue == 0) {
            alipaySuccess = true;
        } else if (resultValue == 70104 || resultValue == 70107) {
            //可能是损坏的文件，重新拼接合并文件之后解析
            mergePdf(bodyFile, authFile.getAbsolutePath(), authStartPos, authEndPos, mergeFile);
            // Codes 70104 and 70107 get one re-merge and one retry; mergePdf's boolean is not
            // checked, so only this second result decides, and any other nonzero code fails at
            // once.
            resultValue = analysisPdf(bookId, pageNo, mergeFile.getAbsolutePath(), fontPath, jpgFile);
            alipaySuccess = resultValue == 0;
        } else {
            alipaySuccess = false;
        }
        return alipaySuccess;
    }

    public Bitmap getPageRectBitmap(String pdfPath, String fontPath, int currentPageWidth, int currentPageHeight,
                                    int patchX, int patchY, int patchW, int patchH) {
        // Returns null when the rectangle has a negative origin or zero size, when loading throws,
        // or when the document fails to open.
        Bitmap bitmap = null;

        //判断区域是否有效
        if (patchX >= 0 && patchY >= 0 && patchW >= 1 && patchH >= 1) {

            //载入PDF文件
            int resultValue;
            boolean pdfValid = false;
            try {
                resultValue = loadPdf(pdfPath, fontPath);
            } catch (Exception e) {
                if (pdfDocument != null) {
                    pdfDocument.enforcementClear();
                    pdfDocument.free();
                }
                e.printStackTrace();
                return null;
            }
            if (resultValue == 0)
                pdfValid = true;
            if (pdfValid) {
                //pdf/文件宽高
                int pdfWidth = pdfDocument.getPageWidth(1);
                int pdfHeight = pdfDocument.getPageHeight(1);

                //屏幕宽高/文件宽高
                float wScale = (float) currentPageWidth / pdfWidth;
                float hScale = (float) currentPageHeight / pdfHeight;
                // The smaller ratio fits the whole page inside the view. Example: a 600x800 page
                // in a 1200x1200 view gives wScale 2 and hScale 1.5, so scale 1.5 and a shown page
                // of 900x1200.
                float scale = wScale < hScale ? wScale : hScale;
                //计算显示宽高
                float showPageWidth = pdfWidth * scale;
                float showPageHeight = pdfHeight * scale;

                // Patch values come in view pixels and are mapped into the fitted page size; with
                // the example above, patchX 400 becomes 400*900/1200 = 300.
                int showPatchX = (int) (patchX * showPageWidth / currentPageWidth);
                int showPatchY = (int) (patchY * showPageHeight / currentPageHeight);
                int showPatchW = (int) (patchW * showPageWidth / currentPageWidth);
                int showPatchH = (int) (patchH * showPageHeight / currentPageHeight);

                //打开某一页
                pdfDocument.openPage(1);
                //以指定区域画图 获取图片bitmap
                Bitmap pageBitmap = Bitmap.createBitmap(showPatchW, showPatchH, Bitmap.Config.ARGB_4444);

                // Negative offsets shift the rendered page so the patch's top-left corner lands at
                // the bitmap's origin.
                pdfDocument.drawPage(1, scale, -showPatchX, -showPatchY, pageBitmap);

                // The document is released before scaling because the drawn pixels already live in
                // pageBitmap.
                pdfDocument.enforcementClear();
                pdfDocument.free();

                //对bitmap进行缩放
                if (pageBitmap != null) {
                    // Scaling back to patchW x patchH returns exactly the requested size even
                    // though the render used the fitted size.
                    Bitmap mCopyBitmap = Bitmap.createScaledBitmap(pageBitmap, patchW, patchH, true);
                    bitmap = mCopyBitmap;
                }
            } else {
                pdfDocument.enforcementClear();
                pdfDocument.free();
            }
        }

        return bitmap;
    }

    private byte[] reAuthPdf(String authFilePath, int fileStartPos, int fileEndPos) throws IOException {
        byte[] fdp;
        //创建临时鉴权文件对象
        FRCDocument frc = new FRCDocument();
        // The region is inclusive of both ends, so start 100 and end 199 give a length of 100
        // bytes.
        frc.setReDocFilePath(authFilePath, fileStartPos, fileEndPos - fileStartPos + 1);

        //重写授权文件数据
        frc.setReDocCreator("examplesoft");
        // The rewritten authorization is tied to this device's token and carries a single user
        // entry built below.
        frc.setDocReDeviceinfo(MyApplication.instance.appInfo.deviceToken);
        frc.setDocReEnCryptmode('2');
        frc.setReDocCompanyinfo("examplesoft.inc");

        //修改借阅时间
        frc.setDefDocReBeginReadTime();
        frc.setDefReDocEndReadTime();
        S_USERMAP_R reUserMapR = new S_USERMAP_R();
        reUserMapR.setUserName("example");
        reUserMapR.setIsPrint(false);
        reUserMapR.setIsDispense(false);
        reUserMapR.setIsExtract(true);
        reUserMapR.setTime(32535104399L);
        reUserMapR.setReadCounts(0);
        //重新设定鉴权
        ArrayList<S_USERMAP_R> arrList = new ArrayList<S_USERMAP_R>();
        arrList.add(reUserMapR);
        frc.setDocReUsermap(arrList);

        //重写
        int rtc = 0;
        rtc = frc.reCryptFile();

        //取得重写后的数据
        fdp = frc.getRecryptFile();

        frc.freeFileRecrypt();
        //判断是否成功
        if (rtc != 1) {
            throw new IOException("fail to re auth pdf " + " authFilePath=" + authFilePath + "  fileStartPos=" + fileStartPos);
        }
        return fdp;
    }

    /**
     * On success the body file is renamed to mergeFile, so it no longer exists at its old path.
     * Returns false and logs when the rewritten bytes are empty, when fileRebirth returns nonzero,
     * or when the rename fails.
     */
    private boolean mergePdf(File bodyFile, String authFilePath, int authStartPos, int authEndPos, File mergeFile) throws IOException {
        boolean merged = false;
        byte[] fileData = reAuthPdf(authFilePath, authStartPos, authEndPos);

        if (fileData != null && fileData.length > 0) {
            //临时加载内容文件
            FDCDocument fdc = new FDCDocument(bodyFile.getAbsolutePath());
            //拼接合并
            int res = fdc.fileRebirth(fileData, fileData.length);
            //清除空间
            fdc.freeFildcrypt();
            if (res == 0) {
                //内容文件重命名
                merged = bodyFile.renameTo(mergeFile);
            } else {
                LogTool.error(new IllegalStateException("合并错误：code=" + res + "  pdfBodyPath=" + bodyFile.getAbsolutePath()));
            }
        } else {
            LogTool.error(new IllegalStateException("合并错误 分发数据不存在： pdfBodyPath=" + bodyFile.getAbsolutePath()));
        }
        return merged;
    }

    /**
     * The finally block frees the document even if getXml throws SdCardNotMountException. On a
     * failed load the PDF at pdfPath is deleted; for the merged file this makes a later parsePdf
     * call merge again.
     */
    private int analysisPdf(int bookId, int pageNo, String pdfPath, String fontPath, File jpgFileHD) throws IOException, ZipException {
        int resultValue = loadPdf(pdfPath, fontPath);
        if (resultValue == 0) {
            pageWidth = pdfDocument.getPageWidth(1);
            pageHeight = pdfDocument.getPageHeight(1);

            int[] mPageSize = new int[]{(int) pageWidth, (int) pageHeight};

            pdfDocument.openPage(1);

            try {
                //文字
                getXml(bookId, pageNo);
                //清晰图
                getPage(jpgFileHD, mPageSize);
            } finally {
                //销毁pdf
                pdfDocument.enforcementClear();
                pdfDocument.free();
            }
        } else {
            File pdfFile = new File(pdfPath);
            if (pdfFile.exists()) {
                pdfFile.delete();
            }
            pdfDocument.enforcementClear();
            pdfDocument.free();
        }
        return resultValue;
    }

    /**
     * The base fonts are unpacked from assets into the book directory and registered before each
     * new PDFDocument is created. The open code is returned as is, with 0 meaning success; nonzero
     * codes are also logged.
     */
    private int loadPdf(String pdfPath, String fontPath) throws IOException, ZipException {
        //解压字体文件
        String baseFontPath = FileWorker.copyAndUnzipFileFromAssets(FileTool.getBookDir().getAbsolutePath(), "basefont");
        PDFDocument.initFontFileResource(baseFontPath + "/" + '0', '/');

        pdfDocument = new PDFDocument();

        //字体
        pdfDocument.setFontFilePath(fontPath);
        //设置授权信息
        pdfDocument.setFC("example", MyApplication.instance.appInfo.deviceToken, "");
        int err = pdfDocument.open(pdfPath);
        if (err != 0) {
            LogTool.error(new IllegalStateException("pdf 解析错误：" + err + "  pdfPath=" + pdfPath));
        }
        return err;
    }

    private void getXml(int bookId, int pageNos) throws SdCardNotMountException {
        File xmlSaveFile = FileTool.getSearchXmlFile(bookId, pageNos);
        // An existing XML file is kept, so text is extracted only once per book page.
        if (!xmlSaveFile.exists()) {
            pdfDocument.extractTextXml(1);
            int resultValue = pdfDocument.textToXMLFile(xmlSaveFile.getAbsolutePath());
            // A failed write removes any partial file so a later call tries again.
            if (resultValue != 0 && xmlSaveFile.exists()) {
                xmlSaveFile.delete();
            }
        }
    }

    /**
     * 生成清晰图bitmap,并写入硬盘
     */
    private void getPage(File jpgFileHD, int[] mPageSize) {
        // An existing JPG is kept, so the image is drawn only once.
        if (!jpgFileHD.exists()) {

            int shortSide = MyApplication.instance.windowShortPixels;
            int longSide = MyApplication.instance.windowLongPixels;
            //清晰图宽高
            int ww, hh;
            float imgScale;
            Bitmap bm;

            // Comparing aspect ratios picks the bounding side. Example: a 1080x1920 screen gives
            // 0.5625 and a 600x800 page gives 0.75, so the page is width-bound: imgScale 1.8, ww
            // 1080, hh 1440.
            float screenScale = (float) shortSide / longSide;
            float imgScale2 = (float) mPageSize[0] / mPageSize[1];
            //横向图片情况
            if (screenScale < imgScale2) {
                imgScale = (float) shortSide / mPageSize[0];
                ww = shortSide;
                hh = (int) (mPageSize[1] * imgScale);
                //去生成一个hh高度的bitmap
                bm = drawPage(shortSide, hh, ww, hh);
            } else {
                // Taller pages are bound by the long side instead: the height becomes longSide and
                // the width follows the page's ratio.
                imgScale = (float) longSide / mPageSize[1];
                ww = (int) (mPageSize[0] * imgScale);
                hh = longSide;
                //去生成一个ww宽度的bitmap
                bm = drawPage(ww, longSide, ww, hh);
            }

            //生成清晰图
            FileCache.saveJpgFile(jpgFileHD.getAbsolutePath(), bm, "JPG_KEY_PLACEHOLDER");
        }
    }

    /**
     * 画出高清pdf图
     */
    private Bitmap drawPage(int pageW, int pageH, int patchW, int patchH) {
        // Renders at the fit-inside scale of pageW x pageH against the page size from analysisPdf,
        // into a patchW x patchH bitmap. Returns null when either patch side is not positive.
        Bitmap bm;
        if (patchW > 0 && patchH > 0) {
            bm = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
            float wScale = pageW / pageWidth;
            float hScale = pageH / pageHeight;
            float scale = wScale < hScale ? wScale : hScale;
            pdfDocument.drawPage(1, scale, 0f, 0f, bm);
        } else {
            bm = null;
        }
        return bm;
    }
}
