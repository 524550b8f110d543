/*
 * A sellable book. It adds authorship, a discount window, page counts and the reading position to
 * the fields inherited from Goods. equals and hashCode cover exactly the same set of fields, so
 * the two always agree.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class Book extends Goods implements Serializable {

    /** 打折有关 */
    public long discountStart;
    public long discountEnd;
    public double discountPrice;

    /** 作者 */
    public String author;

    /** 版权 */
    public String copyright;

    /** 是否免费 */
    public int charge;

    /** 简介 */
    public String intro;

    /** 总页数 */
    public int page;

    /** 上一阶段的位置 */
    public int lastPageNo;

    /** 试读页数 */
    public int trialPage;

    /** 书籍类型 */
    public int type;


    /**
     * Leaves every field at its default value: 0 for numbers and null for references.
     */
    public Book() {
    }

    /**
     * Fills the inherited Goods fields directly, storing mediaName as name.
     */
    public Book(int id, String identifier, int companyId, String companyIdentifier, String mediaName,
                String author, String copyright, int charge, String cover, double curPrice, double oriPrice,
                String intro, int page, int payed, int lastPageNo, int dStatus, int dProgress,
                long updateTime, long discountStart, long discountEnd, double discountPrice, int trialPage, int type) {
        this.id = id;
        this.identifier = identifier;
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;

        this.name = mediaName;
        this.cover = cover;
        this.curPrice = curPrice;
        this.oriPrice = oriPrice;
        this.payed = payed;
        this.dStatus = dStatus;
        this.dProgress = dProgress;
        this.updateTime = updateTime;
        this.discountStart = discountStart;
        this.discountEnd = discountEnd;
        this.discountPrice = discountPrice;

        this.author = author;
        this.copyright = copyright;
        this.charge = charge;
        this.intro = intro;
        this.page = page;

        this.lastPageNo = lastPageNo;
        this.trialPage = trialPage;

        this.type = type;
    }

    /**
     * Compares 17 fields. These include lastPageNo, dStatus and dProgress, so a copy taken before
     * reading or download progress changes no longer equals the updated book. updateTime, the
     * discount fields, trialPage and type are ignored. Double.compare treats NaN as equal to NaN
     * and 0.0 as different from -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Book book = (Book) o;

        if (id != book.id) return false;
        if (companyId != book.companyId) return false;
        if (charge != book.charge) return false;
        if (Double.compare(book.curPrice, curPrice) != 0) return false;
        if (Double.compare(book.oriPrice, oriPrice) != 0) return false;
        if (page != book.page) return false;
        if (payed != book.payed) return false;
        if (lastPageNo != book.lastPageNo) return false;
        if (dStatus != book.dStatus) return false;
        if (dProgress != book.dProgress) return false;
        if (identifier != null ? !identifier.equals(book.identifier) : book.identifier != null)
            return false;
        if (companyIdentifier != null ? !companyIdentifier.equals(book.companyIdentifier) : book.companyIdentifier != null)
            return false;
        if (name != null ? !name.equals(book.name) : book.name != null) return false;
        if (author != null ? !author.equals(book.author) : book.author != null) return false;
        if (copyright != null ? !copyright.equals(book.copyright) : book.copyright != null)
            return false;
        if (cover != null ? !cover.equals(book.cover) : book.cover != null) return false;
        return !(intro != null ? !intro.equals(book.intro) : book.intro != null);

    }

    /**
     * Uses the same fields as equals. Prices are hashed through doubleToLongBits, which matches
     * the way Double.compare treats them.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + companyId;
        result = 31 * result + (companyIdentifier != null ? companyIdentifier.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (author != null ? author.hashCode() : 0);
        result = 31 * result + (copyright != null ? copyright.hashCode() : 0);
        result = 31 * result + charge;
        result = 31 * result + (cover != null ? cover.hashCode() : 0);
        long temp = Double.doubleToLongBits(curPrice);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(oriPrice);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (intro != null ? intro.hashCode() : 0);
        result = 31 * result + page;
        result = 31 * result + payed;
        result = 31 * result + lastPageNo;
        result = 31 * result + dStatus;
        result = 31 * result + dProgress;
        return result;
    }
}
