/*
 * A record of one bought item together with its buy time and download state. Equality and hashing
 * use the same fields, and sorting puts the newest purchase first.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class Purchase implements Serializable,Comparable {
    /** 相关资源id */
    public int id;
    public String identifier;
    public int companyId;
    public String companyIdentifier;

    public int buyCompanyId;

    /** 书籍类型 */
    public int type;
    /** 购买时间 */
    public long buyTime;
    public String name;
    public String cover;
    public String author;
    public String category;
    public double price;

    /** 书的状态 */
    public int dStatus;

    public Purchase(int id, String identifier, int companyId, String companyIdentifier,
                    int buyCompanyId, int type, long buyTime, String name, String cover,
                    String author, String category, double price, int dStatus) {
        this.id = id;
        this.identifier = identifier;
        this.buyCompanyId = buyCompanyId;
        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.type = type;
        this.buyTime = buyTime;
        this.name = name;
        this.cover = cover;
        this.author = author;
        this.category = category;
        this.price = price;
        this.dStatus = dStatus;
    }

    /**
     * Every field except buyCompanyId is compared; price is compared with Double.compare.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Purchase purchase = (Purchase) o;

        if (id != purchase.id) return false;
        if (companyId != purchase.companyId) return false;
        if (type != purchase.type) return false;
        if (buyTime != purchase.buyTime) return false;
        if (Double.compare(purchase.price, price) != 0) return false;
        if (dStatus != purchase.dStatus) return false;
        if (identifier != null ? !identifier.equals(purchase.identifier) : purchase.identifier != null)
            return false;
        if (companyIdentifier != null ? !companyIdentifier.equals(purchase.companyIdentifier) : purchase.companyIdentifier != null)
            return false;
        if (name != null ? !name.equals(purchase.name) : purchase.name != null) return false;
        if (cover != null ? !cover.equals(purchase.cover) : purchase.cover != null) return false;
        if (author != null ? !author.equals(purchase.author) : purchase.author != null)
            return false;
        return !(category != null ? !category.equals(purchase.category) : purchase.category != null);

    }

    /**
     * Hashes the same fields that equals compares, buyCompanyId left out.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + companyId;
        result = 31 * result + (companyIdentifier != null ? companyIdentifier.hashCode() : 0);
        result = 31 * result + type;
        result = 31 * result + (int) (buyTime ^ (buyTime >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (cover != null ? cover.hashCode() : 0);
        result = 31 * result + (author != null ? author.hashCode() : 0);
        result = 31 * result + (category != null ? category.hashCode() : 0);
        long temp = Double.doubleToLongBits(price);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + dStatus;
        return result;
    }

    /**
     * Returns the other's buyTime minus this one, so later purchases sort first. For example, this
     * at 100 and the other at 200 gives 100, which places this one after. A null argument or any
     * other type compares as 0.
     */
    @Override
    public int compareTo(Object another) {
        if(another != null && another instanceof Purchase) {
            return (int) (((Purchase)another).buyTime - buyTime);
        }
        return 0;
    }
}
