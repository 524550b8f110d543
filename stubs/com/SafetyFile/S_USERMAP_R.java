/*
 * Stand-in for the SafetyFile library's S_USERMAP_R class: one user's rights entry attached to a
 * re-authorized document slice (see FRCDocument). Plain holder: the stand-in FRCDocument keeps
 * the entries but encodes nothing from them.
 */
package com.SafetyFile;

/**
 * A user's rights on a document: print, hand on, extract, the time limit and the read count.
 */
public class S_USERMAP_R {
    private String mUserName;
    private boolean mIsPrint;
    private boolean mIsDispense;
    private boolean mIsExtract;
    private long mTime;
    private int mReadCounts;

    public S_USERMAP_R() {
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public void setIsPrint(boolean isPrint) {
        mIsPrint = isPrint;
    }

    public void setIsDispense(boolean isDispense) {
        mIsDispense = isDispense;
    }

    public void setIsExtract(boolean isExtract) {
        mIsExtract = isExtract;
    }

    /** Time limit in seconds since 1970. */
    public void setTime(long time) {
        mTime = time;
    }

    public void setReadCounts(int readCounts) {
        mReadCounts = readCounts;
    }
}
