/*
 * Holds one purchase order for a media item together with the payment parameters that go with it,
 * as a serializable object. Two orders count as equal when they have the same member, media id and
 * media type.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class AlipayEntity implements Serializable {
    public String name;
    public String intro;
    public String author;
    public String cover;
    public double price;
    public int id;
    public String privateKey;
    public String partnerId;
    public String sellerId;
    public String outTradeNo;
    public String notifyUrl;
    public int companyId;
    public int payed;
    public int type;
    public int memberId;
    public String identifier;
    public long buyTime;
    public String companyIdentifier;
    public String categoryName;

    /**
     * Constructor arguments are renamed on the way in: mediaId goes to id, mediaType to type,
     * bookIdentifier to identifier and mediaName to name.
     */
    public AlipayEntity(long buyTime, String privateKey, String partnerId,
                        String sellerId, String outTradeNo, String notifyUrl,
                        double price, int memberId, int mediaId, int mediaType,int payed,
                        int companyId, String companyIdentifier, String bookIdentifier,
                        String mediaName, String intro, String author, String cover, String categoryName) {
        this.buyTime = buyTime;
        this.privateKey = privateKey;
        this.partnerId = partnerId;
        this.sellerId = sellerId;
        this.outTradeNo = outTradeNo;
        this.notifyUrl = notifyUrl;
        this.price = price;
        this.memberId = memberId;
        this.id = mediaId;
        this.type = mediaType;
        this.payed = payed;

        this.companyId = companyId;
        this.companyIdentifier = companyIdentifier;
        this.identifier = bookIdentifier;

        this.name = mediaName;
        this.intro = intro;
        this.author = author;
        this.cover = cover;
        this.categoryName=categoryName;
    }

    /**
     * Only memberId, id and type are compared. Price, buyTime and the payment fields are ignored,
     * so one member's orders for the same item are equal even when made at different times.
     * getClass is used rather than instanceof, so an instance of a subclass never equals an
     * AlipayEntity.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj){
            return true;
        }
        if(obj == null || getClass() != obj.getClass()){
            return false;
        }
        AlipayEntity alipayEntity = (AlipayEntity)obj;
        if(this.memberId != alipayEntity.memberId){
            return false;
        }

        if(this.id != alipayEntity.id){
            return false;
        }

        if(this.type != alipayEntity.type){
            return false;
        }

        return true;
    }

    /**
     * Uses the usual fold that multiplies by 31. The long buyTime is folded by XORing its high and
     * low halves, and price is hashed through its bit pattern. companyId, author, cover and
     * categoryName are not included.
     */
    @Override
    public int hashCode() {
        int result = (int)(buyTime ^ (buyTime >>> 32));
        result = 31 * result + (privateKey != null ? privateKey.hashCode() : 0);
        result = 31 * result + (partnerId != null ? partnerId.hashCode() : 0);
        result = 31 * result + (sellerId != null ? sellerId.hashCode() : 0);
        result = 31 * result + (outTradeNo != null ? outTradeNo.hashCode() : 0);
        result = 31 * result + (notifyUrl != null ? notifyUrl.hashCode() : 0);
        long temp = Double.doubleToLongBits(price);
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        result = 31 * result + memberId;
        result = 31 * result + id;
        result = 31 * result + type;
        result = 31 * result + payed;
        result = 31 * result + (companyIdentifier != null ? companyIdentifier.hashCode() : 0);
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (intro != null ? intro.hashCode() : 0);
        return result;
    }
}
