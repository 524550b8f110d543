/*
 * Series is a Goods subtype that models a book bundle. It adds the bundle's category, thumbnail,
 * sell status, links, the books it contains and their position lookup. The constructor fills both
 * the Goods fields and its own fields. equals and hashCode give value equality over the same set
 * of fields. toString prints only the fields declared in this class.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Series extends Goods implements Serializable {
    /**
     * Every argument is stored as passed. mBooks and mBooksIndex are kept by reference, so the
     * caller and this Series share the same list and map objects.
     */
    public Series(
            int id, String identifier, int companyId, String companyIdentifier, String name, int type, String cover,
            String thumb, int sellStatus, double curPrice, double oriPrice, String url, String channelCover,
            String bookIdStr, ArrayList<Book> mBooks, int addBookCount, HashMap<Integer, Integer> mBooksIndex,
            int payed, int dStatus, int dProgress, long updateTime) {
        // These first assignments set fields declared in Goods; the block that follows sets the
        // fields this class declares.
        this.id = id;
        this.identifier = identifier;
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.name = name;
        this.cover = cover;
        this.curPrice = curPrice;
        this.oriPrice = oriPrice;
        this.payed = payed;
        this.dStatus = dStatus;
        this.dProgress = dProgress;
        this.updateTime = updateTime;

        this.type = type;
        this.thumb = thumb;
        this.sellStatus = sellStatus;
        this.url = url;
        this.channelCover = channelCover;
        this.bookIdStr = bookIdStr;
        this.addBookCount = addBookCount;
        this.mBooks = mBooks;
        this.mBooksIndex = mBooksIndex;
    }

    // 分类
    public int type;

    // 套装列表缩略图地址
    public String thumb;

    // 销售状态
    public int sellStatus;

    public String url;
    public String channelCover;
    // 书籍id字符串
    public String bookIdStr;
    // 包含的书籍
    public ArrayList<Book> mBooks;
    //套装中，子项个数
    public int addBookCount;
    // 书籍的位置对照
    public HashMap<Integer, Integer> mBooksIndex;

    /**
     * Requires the exact same runtime class, so a Series never equals a plain Goods. Every field
     * is compared except updateTime, so two series that differ only in update time are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Series series = (Series) o;

        if (id != series.id) return false;
        if (companyId != series.companyId) return false;
        if (type != series.type) return false;
        if (sellStatus != series.sellStatus) return false;
        // Double.compare is used instead of ==, so a NaN price equals a NaN price and 0.0 is not
        // equal to -0.0.
        if (Double.compare(series.curPrice, curPrice) != 0) return false;
        if (Double.compare(series.oriPrice, oriPrice) != 0) return false;
        if (addBookCount != series.addBookCount) return false;
        if (payed != series.payed) return false;
        if (dStatus != series.dStatus) return false;
        if (dProgress != series.dProgress) return false;
        if (identifier != null ? !identifier.equals(series.identifier) : series.identifier != null) return false;
        if (name != null ? !name.equals(series.name) : series.name != null) return false;
        if (cover != null ? !cover.equals(series.cover) : series.cover != null) return false;
        if (thumb != null ? !thumb.equals(series.thumb) : series.thumb != null) return false;
        if (url != null ? !url.equals(series.url) : series.url != null) return false;
        if (channelCover != null ? !channelCover.equals(series.channelCover) : series.channelCover != null)
            return false;
        if (companyIdentifier != null ? !companyIdentifier.equals(series.companyIdentifier) : series.companyIdentifier != null)
            return false;
        if (bookIdStr != null ? !bookIdStr.equals(series.bookIdStr) : series.bookIdStr != null) return false;
        // List equality compares the books in order through Book.equals, so the same books in
        // another order make the series unequal.
        if (mBooks != null ? !mBooks.equals(series.mBooks) : series.mBooks != null) return false;
        // The double negation returns true only when mBooksIndex matches, or when both maps are
        // null.
        return !(mBooksIndex != null ? !mBooksIndex.equals(series.mBooksIndex) : series.mBooksIndex != null);

    }

    /**
     * Folds the same fields that equals checks, multiplying by 31 at each step, so equal series
     * always hash equally. The hash includes mBooks and mBooksIndex, so changing them while a
     * Series sits in a HashSet or HashMap key leaves it unfindable.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + companyId;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + type;
        result = 31 * result + (cover != null ? cover.hashCode() : 0);
        result = 31 * result + (thumb != null ? thumb.hashCode() : 0);
        result = 31 * result + sellStatus;
        // Each double is reduced to its 64-bit pattern, and the high and low halves are XORed into
        // an int. A price of 0.0 has all-zero bits and adds 0 before the next multiply.
        long temp;
        temp = Double.doubleToLongBits(curPrice);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(oriPrice);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (channelCover != null ? channelCover.hashCode() : 0);
        result = 31 * result + (companyIdentifier != null ? companyIdentifier.hashCode() : 0);
        result = 31 * result + (bookIdStr != null ? bookIdStr.hashCode() : 0);
        result = 31 * result + (mBooks != null ? mBooks.hashCode() : 0);
        result = 31 * result + addBookCount;
        result = 31 * result + (mBooksIndex != null ? mBooksIndex.hashCode() : 0);
        result = 31 * result + payed;
        result = 31 * result + dStatus;
        result = 31 * result + dProgress;
        return result;
    }

    /**
     * Inherited fields such as id and name are not printed; only the fields declared in Series
     * appear.
     */
    @Override
    public String toString() {
        return "Series{" +
                "type=" + type +
                ", thumb='" + thumb + '\'' +
                ", sellStatus=" + sellStatus +
                ", url='" + url + '\'' +
                ", channelCover='" + channelCover + '\'' +
                ", bookIdStr='" + bookIdStr + '\'' +
                ", mBooks=" + mBooks +
                ", addBookCount=" + addBookCount +
                ", mBooksIndex=" + mBooksIndex +
                '}';
    }
}
