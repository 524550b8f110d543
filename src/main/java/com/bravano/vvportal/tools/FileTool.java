package com.bravano.vvportal.tools;

import android.os.Environment;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Where the app keeps its files. Getters of paths on external storage throw
 * SdCardNotMountException when it is not mounted; they create the directories they name, but
 * never the files.
 * <pre>
 * external storage
 *   vvportal/                       root, shared by every app built from this code
 *     device_token                  device token file ("token_time")
 *     &lt;package name&gt;/              this app
 *       app_token                   app token file ("token_time")
 *       book/                       getBookDir: all book data; "basefont" is unzipped here
 *         &lt;bookId&gt;/                 one book: downloaded files (getDownloadFileName), unzip dirs
 *           merge/                  merged per-page PDFs
 *           jpg/&lt;page&gt;.jpg          rendered page images
 *           xml/&lt;page&gt;.xml          page text written by the PDF renderer
 *           paint/&lt;page&gt;.paint      page annotations
 *       cache/image/                image disk cache
 * internal storage (always there, no exception)
 *   files/head_img/&lt;member id&gt;.png  avatar chosen for upload
 *   files/crash_log/                crash logs waiting for upload
 *   cache/media/&lt;bookId&gt;/          decrypted media; the reader deletes the cache dir on quit
 * </pre>
 */
public final class FileTool {

    private static final String ROOT_DIR_NAME = "vvportal";
    private static final String DEVICE_TOKEN_FILE_NAME = "device_token";
    private static final String APP_TOKEN_FILE_NAME = "app_token";
    private static final String BOOK_DIR_NAME = "book";
    private static final String MERGE_DIR_NAME = "merge";
    private static final String JPG_DIR_NAME = "jpg";
    private static final String XML_DIR_NAME = "xml";
    private static final String PAINT_DIR_NAME = "paint";
    private static final String IMAGE_CACHE_DIR_NAME = "cache/image";
    private static final String HEAD_IMG_DIR_NAME = "head_img";
    private static final String CRASH_LOG_DIR_NAME = "crash_log";
    private static final String MEDIA_CACHE_DIR_NAME = "media";

    /** APK entry whose name after this prefix is the market (channel) flag */
    private static final String MARKET_FLAG_ENTRY_PREFIX = "META-INF/market_";

    private FileTool() {
    }

    public static boolean sdCardIsMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    ///////////////////////////////////////////////////////////////////////////
    // external storage
    ///////////////////////////////////////////////////////////////////////////

    private static File getRootDir() throws SdCardNotMountException {
        if (!sdCardIsMounted()) {
            throw new SdCardNotMountException();
        }
        return mkdirs(new File(Environment.getExternalStorageDirectory(), ROOT_DIR_NAME));
    }

    /**
     * This app's directory on external storage.
     */
    private static File getAppDir() throws SdCardNotMountException {
        return mkdirs(new File(getRootDir(), MyApplication.instance.getPackageName()));
    }

    /**
     * Holds the device token; shared by all apps of the family so the device keeps one identity.
     */
    public static File getDeviceTokenFile() throws SdCardNotMountException {
        return new File(getRootDir(), DEVICE_TOKEN_FILE_NAME);
    }

    public static File getAppTokenFile() throws SdCardNotMountException {
        return new File(getAppDir(), APP_TOKEN_FILE_NAME);
    }

    /**
     * Root of all book data.
     */
    public static File getBookDir() throws SdCardNotMountException {
        return mkdirs(new File(getAppDir(), BOOK_DIR_NAME));
    }

    /**
     * A file or directory inside the book's directory; an empty name gives the book's directory.
     */
    public static File getBookDirFileByFileName(int bookId, String fileName) throws SdCardNotMountException {
        File bookDir = mkdirs(new File(getBookDir(), String.valueOf(bookId)));
        if (fileName == null || fileName.length() == 0) {
            return bookDir;
        }
        return new File(bookDir, fileName);
    }

    /**
     * Local copy of a downloaded file of the book, named by getDownloadFileName(url). The url is
     * the key, so callers must pass the same form of it (relative or full) when saving and
     * reading.
     */
    public static File getLocalFileByUrl(int bookId, String url) throws SdCardNotMountException {
        return getBookDirFileByFileName(bookId, getDownloadFileName(url));
    }

    /**
     * File name for a download key (a url, or a url plus "_" and a page number): the MD5 of the
     * key, plus the extension of its last segment when that is 1 to 5 letters or digits. For
     * example "files/c/pdf/b/a.mp3" gives "&lt;md5&gt;.mp3" and "files/c/pdf/b/big.pdf_3" gives
     * "&lt;md5&gt;".
     */
    public static String getDownloadFileName(String urlKey) {
        String name = VVPMD5.md5(urlKey);
        if (urlKey != null) {
            String lastSegment = urlKey.substring(urlKey.lastIndexOf('/') + 1);
            int dot = lastSegment.lastIndexOf('.');
            if (dot >= 0) {
                String ext = lastSegment.substring(dot + 1);
                if (ext.matches("[A-Za-z0-9]{1,5}")) {
                    name += "." + ext;
                }
            }
        }
        return name;
    }

    /**
     * The page's PDF after its auth slice was merged into its body. The big PDF url is part of
     * the name, so a book re-published under a new url does not reuse old merges.
     */
    public static File getMergePdfFile(int bookId, int pageNo, String bigPdfUrl) throws SdCardNotMountException {
        File dir = mkdirs(getBookDirFileByFileName(bookId, MERGE_DIR_NAME));
        return new File(dir, VVPMD5.md5(bigPdfUrl) + "_" + pageNo + ".pdf");
    }

    /**
     * String.format pattern of the rendered page images of the book, taking the page number
     * (from 1), e.g. ".../book/12/jpg/%d.jpg".
     */
    public static String getJpgFilePathFormatSD(int bookId) throws SdCardNotMountException {
        File dir = mkdirs(getBookDirFileByFileName(bookId, JPG_DIR_NAME));
        // a '%' in the directory path must not be read as a format specifier
        return dir.getAbsolutePath().replace("%", "%%") + "/%d.jpg";
    }

    /**
     * Rendered image of a page (page numbers from 1). The renderer writes it, the reader shows
     * it.
     */
    public static File getJpgFilePathHD(int bookId, int pageNo) throws SdCardNotMountException {
        return new File(String.format(getJpgFilePathFormatSD(bookId), pageNo));
    }

    /**
     * The page image on the SD card; the same file as getJpgFilePathHD, which is the only page
     * image rendered.
     */
    public static File getJpgFilePathSD(int bookId, int pageNo) throws SdCardNotMountException {
        return getJpgFilePathHD(bookId, pageNo);
    }

    /**
     * Text XML of a page (page numbers from 1).
     */
    public static File getSearchXmlFile(int bookId, int pageNo) throws SdCardNotMountException {
        File dir = mkdirs(getBookDirFileByFileName(bookId, XML_DIR_NAME));
        return new File(dir, pageNo + ".xml");
    }

    /**
     * Serialized annotations of a page.
     */
    public static File getPaintFilePath(int bookId, int pageNum) throws SdCardNotMountException {
        File dir = mkdirs(getBookDirFileByFileName(bookId, PAINT_DIR_NAME));
        return new File(dir, pageNum + ".paint");
    }

    /**
     * Directory of the image disk cache.
     */
    public static File getImageCacheDir() throws SdCardNotMountException {
        return mkdirs(new File(getAppDir(), IMAGE_CACHE_DIR_NAME));
    }

    ///////////////////////////////////////////////////////////////////////////
    // internal storage
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Decrypted media of the book, inside the app's cache dir.
     */
    public static File getMediaCacheDir(int bookId) {
        return mkdirs(new File(MyApplication.instance.getCacheDir(), MEDIA_CACHE_DIR_NAME + "/" + bookId));
    }

    public static File getHeadImgDir() {
        return mkdirs(new File(MyApplication.instance.getFilesDir(), HEAD_IMG_DIR_NAME));
    }

    /**
     * The current member's avatar picture, written before it is uploaded.
     */
    public static File getHeadImgFileByMember() {
        int memberId = MyApplication.instance.member == null ? 0 : MyApplication.instance.member.id;
        return new File(getHeadImgDir(), memberId + ".png");
    }

    /**
     * Crash logs written by CrashHandler and uploaded by CrashLogIntentService.
     */
    public static File getCrashLogDir() {
        return mkdirs(new File(MyApplication.instance.getFilesDir(), CRASH_LOG_DIR_NAME));
    }

    ///////////////////////////////////////////////////////////////////////////
    // deleting
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Deletes dir and everything in it (a plain file is simply deleted). Returns true when
     * nothing is left.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDir(child);
                }
            }
        }
        return dir.delete() || !dir.exists();
    }

    /**
     * Renames a file or directory to a unique name first, so its path is free at once for new
     * files, then deletes it with all its content.
     */
    public static boolean renameAndDeleteDir(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File renamed = new File(file.getAbsolutePath() + "_delete_" + System.nanoTime());
        if (file.renameTo(renamed)) {
            return deleteDir(renamed);
        }
        return deleteDir(file);
    }

    ///////////////////////////////////////////////////////////////////////////
    // market flag
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Market (channel) flag packed into the APK as an empty entry "META-INF/market_&lt;flag&gt;".
     * Returns null when the APK has no such entry or cannot be read.
     */
    public static String readMarketFlagFromApk() {
        String flag = null;
        ZipFile apk = null;
        try {
            String apkPath = MyApplication.instance.getApplicationInfo().sourceDir;
            if (apkPath == null || !new File(apkPath).isFile()) {
                return null;
            }
            apk = new ZipFile(apkPath);
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith(MARKET_FLAG_ENTRY_PREFIX)) {
                    flag = name.substring(MARKET_FLAG_ENTRY_PREFIX.length());
                    break;
                }
            }
        } catch (IOException e) {
            LogTool.error(e);
        } finally {
            if (apk != null) {
                try {
                    apk.close();
                } catch (IOException e) {
                    LogTool.error(e);
                }
            }
        }
        return flag;
    }

    private static File mkdirs(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
