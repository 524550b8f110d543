/*
 * Stand-in for the SafetyFile library's FRCDocument class: re-authorizes a document's
 * authorization slice for this device. Plain behaviour: reCryptFile reads the slice (the byte
 * range given to setReDocFilePath) and getRecryptFile returns those bytes unchanged; it encrypts
 * and decodes nothing. The creator, device, company, read-time and user-map settings are kept but
 * not written into the slice.
 */
package com.SafetyFile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * One re-authorization of a byte range of an authorization file. Set the range and the settings,
 * call reCryptFile, take the bytes with getRecryptFile, then call freeFileRecrypt.
 */
public class FRCDocument {

    /** reCryptFile's result when the slice was read. */
    private static final int RESULT_OK = 1;
    /** reCryptFile's result when the slice could not be read. */
    private static final int RESULT_READ_FAILED = 0;

    private String mFilePath;
    private int mStart;
    private int mLength;

    private String mCreator;
    private String mDeviceInfo;
    private char mEnCryptMode;
    private String mCompanyInfo;
    private boolean mDefaultReadTime;
    private ArrayList<S_USERMAP_R> mUserMap;

    /** The slice read by reCryptFile, or null. */
    private byte[] mData;

    public FRCDocument() {
    }

    /** The slice: length bytes of the file at path, starting at byte start. */
    public void setReDocFilePath(String path, int start, int length) {
        mFilePath = path;
        mStart = start;
        mLength = length;
    }

    public void setReDocCreator(String creator) {
        mCreator = creator;
    }

    public void setDocReDeviceinfo(String deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    public void setDocReEnCryptmode(char mode) {
        mEnCryptMode = mode;
    }

    public void setReDocCompanyinfo(String companyInfo) {
        mCompanyInfo = companyInfo;
    }

    /** Uses the default start of the reading period. */
    public void setDefDocReBeginReadTime() {
        mDefaultReadTime = true;
    }

    /** Uses the default end of the reading period. */
    public void setDefReDocEndReadTime() {
        mDefaultReadTime = true;
    }

    public void setDocReUsermap(ArrayList<S_USERMAP_R> userMap) {
        mUserMap = userMap;
    }

    /**
     * Reads the slice set by setReDocFilePath. Returns RESULT_OK (1) when all of it was read, or
     * RESULT_READ_FAILED when the file is missing, too short or unreadable.
     */
    public int reCryptFile() {
        mData = null;
        if (mFilePath == null || mStart < 0 || mLength < 0) {
            return RESULT_READ_FAILED;
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(mFilePath, "r");
            byte[] data = new byte[mLength];
            file.seek(mStart);
            file.readFully(data);
            mData = data;
            return RESULT_OK;
        } catch (IOException e) {
            return RESULT_READ_FAILED;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    // Already read; nothing more to do.
                }
            }
        }
    }

    /** The bytes made by the last reCryptFile, or null if it failed or has not run. */
    public byte[] getRecryptFile() {
        return mData;
    }

    /** Drops the bytes made by reCryptFile. */
    public void freeFileRecrypt() {
        mData = null;
    }
}
