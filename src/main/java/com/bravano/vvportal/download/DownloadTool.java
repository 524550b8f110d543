/*
 * Static helpers for downloading book files. One group parses a big-file page map from JSON and
 * expands it into a per-page list of save paths and byte ranges. Another group supports resumable
 * HTTP downloads: the existing temp-file length is the resume offset, which becomes a Range
 * request header, and a RandomAccessFile is positioned at that offset for writing. Callers open
 * the connection, stream into the file, then hand all three resources to releaseResource. The
 * class holds no state beyond the two timeout constants.
 */
package com.bravano.vvportal.download;

import android.util.SparseArray;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.lcy.util.MyUtil;
import com.bravano.vvportal.viewer.viewerentity.BigFileMap;
import com.bravano.vvportal.viewer.viewerentity.BigFilePage;
import com.bravano.vvportal.viewer.viewerentity.FileInfo;
import com.bravano.vvportal.viewer.viewerentity.PdfAuthFileInfo;
import com.bravano.vvportal.worker.FileWorker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTool {

    /**
     * Timeouts in milliseconds: 30 s to connect, 60 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 1000 * 30;
    private static final int READ_TIMEOUT = 1000 * 60;

    /**
     * Returns null when the JSON has no "pages" array. Pages above pageNumber are dropped and
     * maxPage is clamped down to it. For example, pageNumber 10 with "pagenumber" 40 gives maxPage
     * 10.
     */
    public static BigFileMap parseBigFileMap(String json, int pageNumber) throws JSONException {
        BigFileMap map = null;

        JSONObject rootJson = new JSONObject(json);

        JSONArray pagesJson = rootJson.optJSONArray("pages");

        if (pagesJson != null) {
            String md5 = rootJson.optString("md5");
            long fileSize = rootJson.optLong("filesize");
            int maxPage = rootJson.optInt("pagenumber");

            if (maxPage > pageNumber) maxPage = pageNumber;

            SparseArray<BigFilePage> pages = new SparseArray<>();

            for (int i = 0; i < pagesJson.length(); i++) {
                JSONObject pageJson = pagesJson.optJSONObject(i);
                if (pageJson != null) {
                    int page = pageJson.optInt("page");
                    // Stops at the first entry above the limit, so any later entries are skipped
                    // even if they are in range; this relies on pages being listed in ascending
                    // order.
                    if (page > pageNumber) break;

                    long start = pageJson.optLong("start");
                    long end = pageJson.optLong("end");
                    String pageMd5 = pageJson.optString("md5");

                    BigFilePage p = new BigFilePage(page, start, end, pageMd5);

                    // A missing "page" key reads as 0, so such an entry lands under key 0; a
                    // repeated page number overwrites the earlier entry.
                    pages.put(page, p);
                }
            }

            map = new BigFileMap(pages, maxPage, fileSize, md5);
        }
        return map;
    }

    /**
     * If the zip is missing, nothing is unzipped, but the deep path is still looked up in
     * unzipDir, so a call after an earlier successful unzip still resolves. If the unzip throws,
     * the zip is not deleted.
     */
    public static String unzipFile(File zipFile, File unzipDir) throws ZipException {
        if (zipFile.exists() && zipFile.isFile()) {
            FileWorker.unzip(zipFile, unzipDir, "");
            zipFile.delete();
        }
        return MyUtil.findZipDeepPath(unzipDir);
    }

    /**
     * Builds one entry per page from 1 to pageNumber, each carrying the page's start and end
     * offsets from the chosen map.
     */
    public static ArrayList<PdfAuthFileInfo> getPdfAuthSaveFileMap(int pageNumber,
                                                                   int bookId, String fileUrl, boolean isAuthFile, File bigAuthFile,
                                                                   BigFileMap bigFileMapAuth, BigFileMap bigFileMapPdf) throws IOException {

        String commonFilePath = "";
        String saveFilePath = "";
        // Auth pages all go into one file; pdf pages each get their own file in the book dir.
        if (isAuthFile) {
            saveFilePath = bigAuthFile.getAbsolutePath();
        } else {
            commonFilePath = FileTool.getBookDirFileByFileName(bookId, "").getAbsolutePath();
        }
        ArrayList<PdfAuthFileInfo> saveFileList = new ArrayList<>();

        for (int i = 0; i < pageNumber; i++) {
            BigFilePage sp;
            int currentPageNumber = i + 1;

            if (isAuthFile) {
                sp = bigFileMapAuth.pages.get(currentPageNumber);
            } else {
                sp = bigFileMapPdf.pages.get(currentPageNumber);
            }

            // Every page up to pageNumber must exist in the map. Because parseBigFileMap drops
            // pages above its own limit, the map must have been parsed with at least this
            // pageNumber.
            if (sp == null) throw new IOException("big pdf map has null");

            if (!isAuthFile) {
                // Each PDF page gets its own file name derived from the URL plus the page. For
                // example, fileUrl "a" with pageNumber 2 uses the names for "a_1" and "a_2".
                saveFilePath = commonFilePath + "/" + FileTool.getDownloadFileName(fileUrl + "_" + currentPageNumber);
            }

            saveFileList.add(new PdfAuthFileInfo(saveFilePath, currentPageNumber, sp.start, sp.end));
        }
        return saveFileList;
    }

    /**
     * Joins the app's speedUrl and the file's relative download URL with "/".
     */
    public static String getServerUrl(FileInfo fileInfo) {
        String serverUrl = MyApplication.instance.appInfo.speedUrl + "/" + fileInfo.fileDownloadUrl;

        if (fileInfo.fileType == DownloadConst.FILE_TYPE_IMAGE || fileInfo.fileType == DownloadConst.FILE_TYPE_TEXT || fileInfo.fileType == DownloadConst.FILE_TYPE_AUDIO) {
            serverUrl += DownloadConst.MEDIA_CRYPT_SUFFIX;
        }
        return serverUrl;
    }

    /**
     * The resume offset is the bytes already written, or 0 when no temp file exists yet.
     */
    public static long getFileStartPosition(File tempFile) {
        long position = 0;
        if (tempFile.exists()) position = tempFile.length();
        return position;
    }

    /**
     * "rws" mode writes content and metadata to storage synchronously on each update. Seeking to
     * start makes new bytes continue after the ones already present.
     */
    public static RandomAccessFile getRandomAccessFile(File tempFile, long start) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(tempFile, "rws");
        raf.seek(start);
        return raf;
    }

    /**
     * Disconnects first, then closes the file, then the stream; if raf.close throws, the stream is
     * left unclosed.
     */
    public static void releaseResource(InputStream is, RandomAccessFile raf, HttpURLConnection connection) throws IOException {
        if (connection != null) connection.disconnect();
        if (raf != null) raf.close();
        if (is != null) is.close();
    }

    /**
     * Requests a byte range for a resumed download. httpStartPos of -1 means no base offset;
     * httpEndPos of -1 means an open-ended range.
     */
    public static HttpURLConnection getHttpURLConnection(URL url, long httpStartPos, long httpEndPos, long fileStartPosition)
            throws IOException {

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        if (httpStartPos != -1) {
            // The base offset is added to the bytes already saved. For example, httpStartPos 1000,
            // 200 bytes on disk and httpEndPos 1999 give "bytes=1200-1999".
            fileStartPosition = fileStartPosition + httpStartPos;
        }

        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod("GET");
        connection.setAllowUserInteraction(true);

        String strRange;
        if (httpEndPos == -1) {
            strRange = "bytes=" + fileStartPosition + "-";
        } else {
            strRange = "bytes=" + fileStartPosition + "-" + httpEndPos;
        }
        // The header must be set before connect(); after connecting, request properties can no
        // longer be changed.
        connection.setRequestProperty("Range", strRange);
        connection.connect();

        return connection;
    }

    /**
     * Plain GET with the same timeouts but no Range header, so the whole resource is requested.
     */
    public static HttpURLConnection getHttpURLConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod("GET");
        connection.setAllowUserInteraction(true);
        connection.connect();
        return connection;
    }
}
