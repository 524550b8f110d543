/*
 * ShelfItem is one shelf entry that wraps a Goods with its type, add time and sort order. Its
 * equality and hash delegate the goods part to Goods.equals and hashCode, which for a Series
 * ignore its update time.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class ShelfItem implements Serializable {

    public ShelfItem(int type, long addTime, int orderNo, Goods goods) {
        this.type = type;
        this.addTime = addTime;
        this.orderNo = orderNo;
        this.goods = goods;
    }

    // 书籍类型
    public int type;
    // 加入时间
    public long addTime;
    // 书籍排序
    public int orderNo;
    // 商品
    public Goods goods;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ShelfItem shelfItem = (ShelfItem) o;

        if (type != shelfItem.type) return false;
        if (addTime != shelfItem.addTime) return false;
        if (orderNo != shelfItem.orderNo) return false;
        return !(goods != null ? !goods.equals(shelfItem.goods) : shelfItem.goods != null);

    }

    @Override
    public int hashCode() {
        // The hash starts from the goods hash, or 0 when goods is null, and then mixes in type,
        // addTime and orderNo.
        int result = goods != null ? goods.hashCode() : 0;
        result = 31 * result + type;
        result = 31 * result + (int) (addTime ^ (addTime >>> 32));
        result = 31 * result + orderNo;
        return result;
    }
}
