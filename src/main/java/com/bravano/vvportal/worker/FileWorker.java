package com.bravano.vvportal.worker;

import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.FileTool;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations on the app's storage (see FileTool for the layout): creating and clearing the
 * directories, deleting books, sizes, small text files, and unzipping with zip4j.
 */
public final class FileWorker {

    private static final int BUFFER_SIZE = 8 * 1024;

    private FileWorker() {
    }

    /**
     * Creates the app's directories. Without external storage only the internal ones are made.
     */
    public static void initFileDirectory() {
        FileTool.getHeadImgDir();
        FileTool.getCrashLogDir();
        try {
            FileTool.getBookDir();
            FileTool.getImageCacheDir();
        } catch (SdCardNotMountException e) {
            LogTool.error(e);
        }
    }

    /**
     * Removes the downloaded books and cached images, data of an older version whose databases
     * were just deleted. The token files are kept.
     */
    public static void clearAllOldData() {
        try {
            FileTool.renameAndDeleteDir(FileTool.getBookDir());
            FileTool.renameAndDeleteDir(FileTool.getImageCacheDir());
        } catch (SdCardNotMountException e) {
            LogTool.error(e);
        }
    }

    /**
     * Reads the whole file as UTF-8 text.
     *
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    public static String readStringFromFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Replaces the file's content with str as UTF-8, creating missing parent directories.
     */
    public static void writeStringToFile(String str, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(str.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Deletes the saved avatar pictures, after the new avatar was uploaded.
     */
    public static void deleteHeadImgDir() {
        FileTool.deleteDir(FileTool.getHeadImgDir());
    }

    /**
     * Deletes every file of one book.
     */
    public static void deleteBookById(int bookId) throws SdCardNotMountException {
        FileTool.renameAndDeleteDir(FileTool.getBookDirFileByFileName(bookId, ""));
    }

    /**
     * Deletes all book data.
     *
     * @return Const.DeleteDirResult.SUCCESS when nothing is left, else FAIL
     */
    public static int deleteBookDir() throws SdCardNotMountException {
        File bookDir = FileTool.getBookDir();
        boolean deleted = FileTool.renameAndDeleteDir(bookDir);
        return deleted ? Const.DeleteDirResult.SUCCESS : Const.DeleteDirResult.FAIL;
    }

    /**
     * Size in bytes of a file, or of everything in a directory; 0 for null or a missing file.
     */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /**
     * Extracts the whole zip into dir, creating dir if needed. An empty password means the zip is
     * not encrypted.
     */
    public static void unzip(File zipFile, File dir, String password) throws ZipException {
        ZipFile zip = new ZipFile(zipFile);
        if (!zip.isValidZipFile()) {
            throw new ZipException("not a valid zip file: " + zipFile.getAbsolutePath());
        }
        if (zip.isEncrypted() && !TextUtils.isEmpty(password)) {
            zip.setPassword(password);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        zip.extractAll(dir.getAbsolutePath());
    }

    /**
     * Unzips the asset zip named assetName into destDir/assetName, once: later calls find the
     * directory and only return its path. The asset is copied to a temporary zip and extracted
     * to a temporary directory that is renamed when complete, so an interrupted run leaves no
     * half-filled directory behind.
     *
     * @return the absolute path of the unzipped directory
     */
    public static synchronized String copyAndUnzipFileFromAssets(String destDir, String assetName) throws IOException, ZipException {
        File unzipDir = new File(destDir, assetName);
        String[] content = unzipDir.list();
        if (unzipDir.isDirectory() && content != null && content.length > 0) {
            return unzipDir.getAbsolutePath();
        }

        File tempZip = new File(destDir, assetName + ".zip_tmp");
        File tempDir = new File(destDir, assetName + "_tmp");
        FileTool.deleteDir(tempDir);

        InputStream in = MyApplication.instance.getAssets().open(assetName);
        try {
            OutputStream out = new FileOutputStream(tempZip);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        try {
            unzip(tempZip, tempDir, "");
        } finally {
            tempZip.delete();
        }

        FileTool.deleteDir(unzipDir);
        if (!tempDir.renameTo(unzipDir)) {
            FileTool.deleteDir(tempDir);
            throw new IOException("cannot rename " + tempDir + " to " + unzipDir);
        }
        return unzipDir.getAbsolutePath();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
