package com.bravano.vvportal.download;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.database.tool.DatabaseConnectionTool;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;
import com.bravano.vvportal.viewer.push.turning.PdfParser;
import com.bravano.vvportal.viewer.viewerentity.BigFileMap;
import com.bravano.vvportal.viewer.viewerentity.BookInfo;
import com.bravano.vvportal.viewer.viewerentity.DownloadInfo;
import com.bravano.vvportal.viewer.viewerentity.FileInfo;
import com.bravano.vvportal.viewer.viewerentity.PdfAuthFileInfo;
import com.bravano.vvportal.worker.network.RequestWorker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;

/**
 * Downloads one book, started by DownloadManager. It walks the book's file_info queue (first zip,
 * font, big zip, page media, big PDF, audio, video, then one parse task per page) with ranged GETs
 * that resume from the bytes already on disk, unzips the zips, renders each page through
 * PdfParser and sends the progress and end broadcasts through DownloadManager. Files the viewer
 * asks for (pdfFileJump, mediaFileJump) are served before the rest of the queue.
 * <p>
 * Layout of the book's files, all in the book's directory (FileTool):
 * <ul>
 * <li>a plain file (media) is saved at getLocalFileByUrl(url), a zip is unzipped into the
 * directory at getLocalFileByUrl(url); both are first written to the same path plus ".tmp";</li>
 * <li>the first zip holds ready page PDFs named "&lt;page&gt;.pdf", which become the pages'
 * merged files, so page 1 can be shown before the rest of the book arrives;</li>
 * <li>the big zip holds the auth file and the two page maps (bookBigAuthUrl, bookBigAuthMapUrl
 * and bookBigPdfMapUrl are their names); each page's body is cut from the big PDF with a Range
 * request into the file DownloadTool.getPdfAuthSaveFileMap names.</li>
 * </ul>
 */
public class DownloadThread extends Thread {

    private static final int BUFFER_SIZE = 8 * 1024;

    private static final String ACTION_BIG_ZIP_OVER = "com.bravano.vvportal.viewer.download.big.zip.over";

    private static final String TEMP_FILE_SUFFIX = ".tmp";
    private static final String PAGE_PDF_SUFFIX = ".pdf";

    /**
     * DownloadManager replaces a thread without waiting for it to end, so for a moment two threads
     * may work on the same book. Every file is handled under this lock: a stopped thread leaves at
     * its next chunk, and the next one resumes from the bytes on disk.
     */
    private static final Object FILE_LOCK = new Object();

    private final DownloadInfo mDownloadInfo;
    private final int mBookId;

    private volatile boolean mStop;

    /** Files asked for by the viewer, served before the queue. Guarded by itself. */
    private final LinkedList<JumpFile> mJumpFiles = new LinkedList<>();

    private BookInfo mBookInfo;
    /** Rows and pages above this page number are not downloaded (trial reading). */
    private int mLimitPageNo;
    private String mFontPath;
    private String mBigPdfServerUrl;

    /** Set once the big zip is unzipped: the auth file and each page's slice of it and of the big PDF. */
    private File mAuthFile;
    private ArrayList<PdfAuthFileInfo> mAuthSlices;
    private ArrayList<PdfAuthFileInfo> mPdfSlices;

    /** Pages downloaded plus pages rendered, out of two per page, for the PDF share of the progress. */
    private int mPdfSteps;

    /**
     * One file asked for by the viewer. sendFinish is false for all but the last file of one
     * media request, so the player is told once, when everything it needs is there.
     */
    private static class JumpFile {
        final FileInfo fileInfo;
        final int jumpType;
        boolean sendFinish = true;

        JumpFile(FileInfo fileInfo, int jumpType) {
            this.fileInfo = fileInfo;
            this.jumpType = jumpType;
        }
    }

    public DownloadThread(DownloadInfo downloadInfo) {
        super("DownloadThread-" + downloadInfo.bookId);
        mDownloadInfo = downloadInfo;
        mBookId = downloadInfo.bookId;
    }

    public DownloadInfo getDownloadInfo() {
        return mDownloadInfo;
    }

    /**
     * Asks the thread to end. It leaves at its next chunk or file, without broadcasts; the files
     * stay on disk for the next run.
     */
    public void stopDownload() {
        mStop = true;
    }

    public boolean isStop() {
        return mStop;
    }

    /**
     * The pages the viewer needs now: the page PDFs of the current, next and previous pages, and
     * the image and text files of the pages already shown. Replaces the pages asked for before,
     * which belong to a spread no longer shown. Each file ends with a pdf or img "jump over"
     * broadcast.
     */
    public void pdfFileJump(int bookId, ArrayList<Integer> crtNeedLoadList, ArrayList<Integer> nextNeedLoadList,
                            ArrayList<Integer> prevNeedLoadList, ArrayList<FileInfo> jumpTextImgFileList) throws SQLException {
        if (bookId != mBookId) {
            return;
        }
        ArrayList<JumpFile> files = new ArrayList<>();
        addJumpFiles(files, ViewerDAO.getInstance().getPdfJumpPdfFileInfo(bookId, crtNeedLoadList), DownloadConst.JUMP_TYPE_PDF);
        addJumpFiles(files, jumpTextImgFileList, DownloadConst.JUMP_TYPE_PDF);
        addJumpFiles(files, ViewerDAO.getInstance().getPdfJumpPdfFileInfo(bookId, nextNeedLoadList), DownloadConst.JUMP_TYPE_PDF);
        addJumpFiles(files, ViewerDAO.getInstance().getPdfJumpPdfFileInfo(bookId, prevNeedLoadList), DownloadConst.JUMP_TYPE_PDF);

        synchronized (mJumpFiles) {
            Iterator<JumpFile> it = mJumpFiles.iterator();
            while (it.hasNext()) {
                if (it.next().jumpType == DownloadConst.JUMP_TYPE_PDF) {
                    it.remove();
                }
            }
            mJumpFiles.addAll(files);
        }
    }

    /**
     * The files of one medium a link needs (audio, video or its poster), served first. The media
     * "jump over" broadcast, with the link id and event type, follows the last of them, or comes
     * at once when nothing is left to download.
     */
    public void mediaFileJump(int bookId, int linkId, int eventType, int mediaId) throws SQLException {
        if (bookId != mBookId) {
            return;
        }
        ArrayList<FileInfo> fileList = ViewerDAO.getInstance().getMediaJumpFileInfo(bookId, mediaId);

        if (fileList.isEmpty()) {
            FileInfo done = new FileInfo(bookId, 0, 0, mediaId, 0, "", DownloadConst.FILE_DOWNLOAD_OK, eventType, linkId);
            DownloadManager.getInstance().sendJumpFinish(done, DownloadConst.JUMP_TYPE_MEDIA);
            return;
        }

        ArrayList<JumpFile> files = new ArrayList<>();
        for (FileInfo f : fileList) {
            FileInfo linkFile = new FileInfo(f.fileBookId, f.fileType, f.filePageNo, f.fileMediaId, f.fileSize,
                    f.fileDownloadUrl, f.downloadStatus, eventType, linkId);
            JumpFile jumpFile = new JumpFile(linkFile, DownloadConst.JUMP_TYPE_MEDIA);
            jumpFile.sendFinish = false;
            files.add(jumpFile);
        }
        files.get(files.size() - 1).sendFinish = true;

        synchronized (mJumpFiles) {
            mJumpFiles.addAll(0, files);
        }
    }

    private void addJumpFiles(ArrayList<JumpFile> files, ArrayList<FileInfo> fileList, int jumpType) {
        if (fileList != null) {
            for (FileInfo f : fileList) {
                files.add(new JumpFile(f, jumpType));
            }
        }
    }

    private JumpFile pollJumpFile() {
        synchronized (mJumpFiles) {
            return mJumpFiles.poll();
        }
    }

    @Override
    public void run() {
        DatabaseConnectionTool.getInstance().openDatabaseConnectionSync();
        try {
            // Over mobile data the user is asked first (VVPNoWifiActivity); the book stays queued
            // and its dialog buttons restart or stop the queue.
            if (RequestWorker.whetherSendNoWifiNotify(mBookId)) {
                return;
            }

            DownloadManager.getInstance().changeStatusSendBroadStart(mDownloadInfo.pdfStatus, mBookId, mDownloadInfo.memberId);

            ArrayList<FileInfo> fileList = prepare();

            for (FileInfo fileInfo : fileList) {
                handleJumpFiles();
                if (mStop) return;

                synchronized (FILE_LOCK) {
                    if (mStop) return;
                    handleFile(fileInfo);
                }
                if (mStop) return;

                updateProgress();
            }

            handleJumpFiles();

            if (!mStop) {
                DownloadManager.getInstance().checkWhetherCouldOpenBook(mDownloadInfo);
                DownloadManager.getInstance().finishDownloadBook(mDownloadInfo);
            }
        } catch (Exception e) {
            LogTool.error(e);
            if (!mStop) {
                sendError();
            }
        } finally {
            DatabaseConnectionTool.getInstance().closeDatabaseConnectionSync();
        }
    }

    /**
     * Reads the book info and the queue, and picks up what earlier runs left: the font path and,
     * when the big zip is already in, its maps.
     */
    private ArrayList<FileInfo> prepare() throws SQLException, IOException {
        mBookInfo = ViewerDAO.getInstance().getBookInfoById(mBookId);
        if (mBookInfo == null) {
            throw new SQLException("no book info, bookId=" + mBookId);
        }
        mLimitPageNo = getLimitPageNo();

        FileInfo bigPdfFileInfo = new FileInfo(mBookId, DownloadConst.FILE_TYPE_BIG_PDF, 0, 0, 0, mBookInfo.bookBigPdfUrl, 0);
        mBigPdfServerUrl = DownloadTool.getServerUrl(bigPdfFileInfo);
        mFontPath = MyUtil.findZipDeepPath(FileTool.getLocalFileByUrl(mBookId, mBookInfo.bookFontUrl));

        ArrayList<FileInfo> fileList = ViewerDAO.getInstance().getFileInfo(mBookId, mLimitPageNo);

        for (FileInfo fileInfo : fileList) {
            if (fileInfo.fileType == DownloadConst.FILE_TYPE_BIG_ZIP && fileInfo.downloadStatus == DownloadConst.FILE_DOWNLOAD_OK) {
                synchronized (FILE_LOCK) {
                    readBigZip(MyUtil.findZipDeepPath(FileTool.getLocalFileByUrl(mBookId, fileInfo.fileDownloadUrl)));
                }
            }
        }
        if (mPdfSlices == null) {
            mPdfSteps = countPdfSteps();
        }
        return fileList;
    }

    /**
     * Pages that may be downloaded. A trial reader (an unbought charge 3 book, or an unbought
     * charge 2 book for a guest, as in ViewerLoadingActivity) gets the free pages only; otherwise
     * every row, including the audio and video rows numbered past the last page.
     */
    private int getLimitPageNo() throws SQLException {
        Book book = BookStoreAndSetDAO.getInstance().getMyBookForViewer(mBookId);
        boolean isBuy = book.payed == 2;
        boolean trial = !isBuy && (book.charge == 3
                || (book.charge == 2 && MyApplication.instance.member.type == 2));

        if (trial) {
            return Math.min(mBookInfo.bookFreePage, mBookInfo.bookPage);
        }
        return mBookInfo.bookPage + DownloadConst.FILE_ORDER_BIG_PDF_PARSE_PLUS_VALUE;
    }

    private void handleFile(FileInfo fileInfo) throws IOException, ZipException, SQLException {
        switch (fileInfo.fileType) {
            case DownloadConst.FILE_TYPE_FIRST_ZIP:
                if (fileInfo.downloadStatus != DownloadConst.FILE_DOWNLOAD_OK) {
                    loadFirstZip(fileInfo);
                }
                break;
            case DownloadConst.FILE_TYPE_FONT:
                loadFont(fileInfo);
                break;
            case DownloadConst.FILE_TYPE_BIG_ZIP:
                if (fileInfo.downloadStatus != DownloadConst.FILE_DOWNLOAD_OK) {
                    loadBigZip(fileInfo);
                } else {
                    parseMergedPages();
                }
                break;
            case DownloadConst.FILE_TYPE_BIG_PDF:
                if (fileInfo.downloadStatus != DownloadConst.FILE_DOWNLOAD_OK) {
                    loadBigPdf(fileInfo);
                }
                break;
            case DownloadConst.FILE_TYPE_BIG_PDF_PARSE:
                loadPage(fileInfo.filePageNo);
                break;
            case DownloadConst.FILE_TYPE_IMAGE:
            case DownloadConst.FILE_TYPE_VIDEO_IMAGE:
            case DownloadConst.FILE_TYPE_TEXT:
            case DownloadConst.FILE_TYPE_AUDIO:
            case DownloadConst.FILE_TYPE_VIDEO:
                loadMediaFile(fileInfo, null);
                break;
            default:
                break;
        }
    }

    private void handleJumpFiles() throws IOException, ZipException, SQLException {
        JumpFile jumpFile;
        while (!mStop && (jumpFile = pollJumpFile()) != null) {
            boolean done;
            synchronized (FILE_LOCK) {
                if (mStop) return;
                done = handleJumpFile(jumpFile.fileInfo, jumpFile);
            }
            if (done && !mStop) {
                if (jumpFile.sendFinish) {
                    DownloadManager.getInstance().sendJumpFinish(jumpFile.fileInfo, jumpFile.jumpType);
                }
                updateProgress();
            }
        }
    }

    /**
     * Returns false when the file could not be served now: a page asked for before the big zip
     * is in (the big zip broadcast makes the viewer ask again), a page past the trial pages, or a
     * stop.
     */
    private boolean handleJumpFile(FileInfo fileInfo, JumpFile jumpFile) throws IOException, ZipException, SQLException {
        if (fileInfo.fileType == DownloadConst.FILE_TYPE_SINGLE_PDF) {
            int pageNo = fileInfo.filePageNo;
            if (mPdfSlices == null || pageNo < 1 || pageNo > mLimitPageNo || pageNo > mBookInfo.bookPage) {
                return false;
            }
            return loadPage(pageNo);
        }
        return loadMediaFile(fileInfo, jumpFile);
    }

    private void loadFirstZip(FileInfo fileInfo) throws IOException, ZipException, SQLException {
        String unzipPath = loadZip(fileInfo);
        if (unzipPath == null) return;

        // Each "<page>.pdf" is that page's whole PDF, so it becomes the page's merged file.
        File[] files = new File(unzipPath).listFiles();
        if (files != null) {
            for (File file : files) {
                int pageNo = getPageNoByFileName(file.getName());
                if (pageNo >= 1 && pageNo <= mLimitPageNo && pageNo <= mBookInfo.bookPage) {
                    File mergeFile = FileTool.getMergePdfFile(mBookId, pageNo, mBookInfo.bookBigPdfUrl);
                    if (!mergeFile.exists() && !file.renameTo(mergeFile)) {
                        throw new IOException("fail to move first pdf page " + pageNo);
                    }
                }
            }
        }
        ViewerDAO.getInstance().changeFileDownloadStatusOk(fileInfo);
    }

    /**
     * "12.pdf" gives 12; any other name gives -1.
     */
    private int getPageNoByFileName(String name) {
        int pageNo = -1;
        if (name.endsWith(PAGE_PDF_SUFFIX)) {
            try {
                pageNo = Integer.parseInt(name.substring(0, name.length() - PAGE_PDF_SUFFIX.length()));
            } catch (NumberFormatException e) {
                pageNo = -1;
            }
        }
        return pageNo;
    }

    private void loadFont(FileInfo fileInfo) throws IOException, ZipException, SQLException {
        String unzipPath = loadZip(fileInfo);
        if (unzipPath == null) return;

        mFontPath = unzipPath;
        ViewerDAO.getInstance().changeFileDownloadStatusOk(fileInfo);
    }

    private void loadBigZip(FileInfo fileInfo) throws IOException, ZipException, SQLException {
        String unzipPath = loadZip(fileInfo);
        if (unzipPath == null) return;

        readBigZip(unzipPath);
        ViewerDAO.getInstance().changeFileDownloadStatusOk(fileInfo);

        parseMergedPages();

        // Pages asked for before this point were dropped; BookActivity asks again now.
        BroadcastTool.sendLocalBroadcast(new Intent(ACTION_BIG_ZIP_OVER));
    }

    /**
     * Reads the two page maps of the unzipped big zip and works out each page's auth slice and
     * body file.
     */
    private void readBigZip(String unzipPath) throws IOException {
        int pageNumber = mBookInfo.bookPage;
        BigFileMap pdfMap = readBigFileMap(new File(unzipPath + mBookInfo.bookBigPdfMapUrl), pageNumber);
        BigFileMap authMap = readBigFileMap(new File(unzipPath + mBookInfo.bookBigAuthMapUrl), pageNumber);

        mAuthFile = new File(unzipPath + mBookInfo.bookBigAuthUrl);
        mAuthSlices = DownloadTool.getPdfAuthSaveFileMap(pageNumber, mBookId, mBookInfo.bookBigPdfUrl, true, mAuthFile, authMap, pdfMap);
        mPdfSlices = DownloadTool.getPdfAuthSaveFileMap(pageNumber, mBookId, mBookInfo.bookBigPdfUrl, false, mAuthFile, authMap, pdfMap);

        mPdfSteps = countPdfSteps();
    }

    private BigFileMap readBigFileMap(File mapFile, int pageNumber) throws IOException {
        BigFileMap map;
        try {
            map = DownloadTool.parseBigFileMap(MyUtil.readJsonFile(mapFile), pageNumber);
        } catch (JSONException e) {
            throw new IOException("bad big file map " + mapFile.getAbsolutePath(), e);
        }
        if (map == null) {
            throw new IOException("big file map has no pages " + mapFile.getAbsolutePath());
        }
        return map;
    }

    /**
     * Renders the pages whose merged file is there but not yet shown, those of the first zip.
     */
    private void parseMergedPages() throws IOException, ZipException, SQLException {
        int maxPage = Math.min(mLimitPageNo, mBookInfo.bookPage);
        for (int pageNo = 1; pageNo <= maxPage && !mStop; pageNo++) {
            File mergeFile = FileTool.getMergePdfFile(mBookId, pageNo, mBookInfo.bookBigPdfUrl);
            if (mergeFile.exists() && !FileTool.getJpgFilePathHD(mBookId, pageNo).exists()) {
                loadPage(pageNo);
            }
        }
    }

    /**
     * Fetches the body of every page that may be read. The big PDF counts as done only when all
     * pages of the book are in, not just the free pages of a trial.
     */
    private void loadBigPdf(FileInfo fileInfo) throws IOException, SQLException {
        checkBigZipRead();
        int maxPage = Math.min(mLimitPageNo, mBookInfo.bookPage);
        for (int pageNo = 1; pageNo <= maxPage; pageNo++) {
            if (FileTool.getMergePdfFile(mBookId, pageNo, mBookInfo.bookBigPdfUrl).exists()) {
                continue;
            }
            if (!loadPageBody(mPdfSlices.get(pageNo - 1))) return;
            updateProgress();
        }
        if (maxPage == mBookInfo.bookPage) {
            ViewerDAO.getInstance().changeFileDownloadStatusOk(fileInfo);
        }
    }

    private void checkBigZipRead() throws IOException {
        if (mPdfSlices == null) {
            throw new IOException("big zip not ready, bookId=" + mBookId);
        }
    }

    /**
     * Downloads the page's body from the big PDF, unless it or the merged page is already there.
     * Returns false when stopped.
     */
    private boolean loadPageBody(PdfAuthFileInfo slice) throws IOException {
        File bodyFile = new File(slice.sliceFilePath);
        if (bodyFile.exists()) {
            return true;
        }
        File tempFile = getTempFile(bodyFile);
        if (!download(mBigPdfServerUrl, tempFile, slice.fileStart, slice.fileEnd, null)) {
            return false;
        }
        if (!tempFile.renameTo(bodyFile)) {
            throw new IOException("fail to rename " + tempFile.getAbsolutePath());
        }
        mPdfSteps++;
        return true;
    }

    /**
     * Renders one page: its body joined with its auth slice becomes the merged PDF, from which
     * PdfParser writes the page's JPG and text XML. The page's parse row is then done, and the
     * loading screen is told if it waits for the book. Returns false when stopped.
     */
    private boolean loadPage(int pageNo) throws IOException, ZipException, SQLException {
        File jpgFile = FileTool.getJpgFilePathHD(mBookId, pageNo);
        if (!jpgFile.exists()) {
            checkBigZipRead();
            File mergeFile = FileTool.getMergePdfFile(mBookId, pageNo, mBookInfo.bookBigPdfUrl);
            PdfAuthFileInfo bodySlice = mPdfSlices.get(pageNo - 1);
            PdfAuthFileInfo authSlice = mAuthSlices.get(pageNo - 1);

            if (!mergeFile.exists() && !loadPageBody(bodySlice)) {
                return false;
            }

            PdfParser pdfParser = new PdfParser();
            boolean parsed = pdfParser.parsePdf(mBookId, pageNo, mAuthFile, (int) authSlice.fileStart, (int) authSlice.fileEnd,
                    new File(bodySlice.sliceFilePath), mergeFile, jpgFile, mFontPath);
            if (!parsed) {
                throw new IOException("fail to parse pdf, bookId=" + mBookId + " pageNo=" + pageNo);
            }
            mPdfSteps++;
        }

        FileInfo parseFileInfo = new FileInfo(mBookId, DownloadConst.FILE_TYPE_BIG_PDF_PARSE, pageNo, 0, 0, mBookInfo.bookBigPdfUrl, 0);
        ViewerDAO.getInstance().changeFileDownloadStatusOk(parseFileInfo);

        DownloadManager.getInstance().checkWhetherCouldOpenBook(mDownloadInfo);
        return true;
    }

    /**
     * Downloads an image, text, audio, video or video poster file to getLocalFileByUrl(url).
     * Returns false when stopped.
     */
    private boolean loadMediaFile(FileInfo fileInfo, JumpFile jumpFile) throws IOException, SQLException {
        File file = FileTool.getLocalFileByUrl(mBookId, fileInfo.fileDownloadUrl);
        if (!file.exists()) {
            File tempFile = getTempFile(file);
            if (!download(DownloadTool.getServerUrl(fileInfo), tempFile, -1, -1, jumpFile)) {
                return false;
            }
            if (!tempFile.renameTo(file)) {
                throw new IOException("fail to rename " + tempFile.getAbsolutePath());
            }
        }
        ViewerDAO.getInstance().changeFileDownloadStatusOk(fileInfo);
        return true;
    }

    /**
     * Downloads a zip and unzips it into the directory at getLocalFileByUrl(url). Returns the
     * unzipped path (ending in "/"), or null when stopped. A directory whose zip is gone was
     * unzipped by an earlier run.
     */
    private String loadZip(FileInfo fileInfo) throws IOException, ZipException {
        File unzipDir = FileTool.getLocalFileByUrl(mBookId, fileInfo.fileDownloadUrl);
        File zipFile = getTempFile(unzipDir);

        if (!zipFile.exists() && unzipDir.isDirectory()) {
            return MyUtil.findZipDeepPath(unzipDir);
        }
        if (!download(DownloadTool.getServerUrl(fileInfo), zipFile, -1, -1, null)) {
            return null;
        }
        return DownloadTool.unzipFile(zipFile, unzipDir);
    }

    private File getTempFile(File file) {
        return new File(file.getAbsolutePath() + TEMP_FILE_SUFFIX);
    }

    /**
     * Appends the missing bytes to tempFile. With httpStartPos -1 the whole resource is fetched;
     * otherwise bytes httpStartPos..httpEndPos (inclusive). The request resumes after the bytes
     * already in tempFile. Returns false when stopped; tempFile then keeps what arrived.
     */
    private boolean download(String serverUrl, File tempFile, long httpStartPos, long httpEndPos, JumpFile jumpFile) throws IOException {
        long fileStartPosition = DownloadTool.getFileStartPosition(tempFile);
        if (httpStartPos != -1 && fileStartPosition >= httpEndPos - httpStartPos + 1) {
            return true;
        }

        HttpURLConnection connection = null;
        InputStream is = null;
        RandomAccessFile raf = null;
        try {
            connection = DownloadTool.getHttpURLConnection(new URL(serverUrl), httpStartPos, httpEndPos, fileStartPosition);
            int code = connection.getResponseCode();

            // 416: the whole file was already in place when the last run stopped.
            if (code == 416 && httpStartPos == -1 && fileStartPosition > 0) {
                return true;
            }
            if (code == HttpURLConnection.HTTP_OK && httpStartPos == -1) {
                // The server sent the whole file rather than the rest of it.
                fileStartPosition = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("download error " + code + " url=" + serverUrl);
            }

            long totalSize = fileStartPosition + connection.getContentLength();
            is = connection.getInputStream();
            raf = DownloadTool.getRandomAccessFile(tempFile, fileStartPosition);
            raf.setLength(fileStartPosition);

            boolean sendVideoProgress = jumpFile != null && jumpFile.jumpType == DownloadConst.JUMP_TYPE_MEDIA
                    && jumpFile.fileInfo.fileType == DownloadConst.FILE_TYPE_VIDEO && totalSize > 0;
            long loadedSize = fileStartPosition;
            int sentPercent = -1;

            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = is.read(buffer)) != -1) {
                if (mStop) {
                    return false;
                }
                raf.write(buffer, 0, len);
                loadedSize += len;

                if (sendVideoProgress) {
                    int percent = (int) (loadedSize * 100 / totalSize);
                    if (percent != sentPercent) {
                        sentPercent = percent;
                        DownloadManager.getInstance().sendSingleVideoProgress(jumpFile.fileInfo, loadedSize / (float) totalSize);
                    }
                }
            }
            return true;
        } finally {
            DownloadTool.releaseResource(is, raf, connection);
        }
    }

    /**
     * Pages with their body or merged file on disk plus pages with their JPG.
     */
    private int countPdfSteps() throws IOException {
        int steps = 0;
        for (int pageNo = 1; pageNo <= mBookInfo.bookPage; pageNo++) {
            boolean hasBody = FileTool.getMergePdfFile(mBookId, pageNo, mBookInfo.bookBigPdfUrl).exists();
            if (!hasBody && mPdfSlices != null) {
                hasBody = new File(mPdfSlices.get(pageNo - 1).sliceFilePath).exists();
            }
            if (hasBody) steps++;
            if (FileTool.getJpgFilePathHD(mBookId, pageNo).exists()) steps++;
        }
        return steps;
    }

    /**
     * Progress from the shares in DownloadConst: the default share, the font, the big zip, the
     * pages (downloaded and rendered) and the media bytes. 100 comes only with the finished
     * status, from DownloadManager.
     */
    private void updateProgress() throws SQLException, IOException {
        int progress = DownloadConst.DEFAULT_PROGRESS;

        if (FileTool.getLocalFileByUrl(mBookId, mBookInfo.bookFontUrl).isDirectory()) {
            progress += DownloadConst.FONT_PROGRESS;
        }
        if (mPdfSlices != null) {
            progress += DownloadConst.BIG_ZIP_PROGRESS;
        }
        if (mBookInfo.bookPage > 0) {
            progress += (int) (DownloadConst.PDF_PROGRESS_DIVIDE * mPdfSteps / (2 * mBookInfo.bookPage));
        }

        long mediaSize = ViewerDAO.getInstance().getMediaSize(mBookId);
        if (mediaSize > 0) {
            long mediaFinishSize = ViewerDAO.getInstance().getMediaFinishSize(mBookId);
            progress += (int) (DownloadConst.MEDIA_PROGRESS_DIVIDE * mediaFinishSize / mediaSize);
        } else {
            progress += DownloadConst.MEDIA_PROGRESS;
        }

        if (progress > 99) progress = 99;

        if (progress > mDownloadInfo.pdfProgress) {
            mDownloadInfo.pdfProgress = progress;
            DownloadManager.getInstance().updateProgress(mDownloadInfo.pdfStatus, mBookId, mDownloadInfo.memberId, progress);
        }
    }

    /**
     * A failed file stops the book: the loading screen, if it waits for this book, closes, and
     * the shelf shows the error and the stop.
     */
    private void sendError() {
        if (mDownloadInfo.openFlag) {
            BroadcastTool.finishLoadingNotOpenBook(mBookId);
        }
        DownloadManager.getInstance().SendBroadError(mBookId);
        DownloadManager.getInstance().stopDownloadBookById(mBookId, mDownloadInfo.memberId);
    }
}
