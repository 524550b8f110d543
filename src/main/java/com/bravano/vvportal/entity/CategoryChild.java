package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A child of a store Category; maps to the category_child table.
 */
public class CategoryChild implements Serializable {
    /** 子分类id */
    public int id;

    /** 父分类id */
    public int parentId;

    /** 分类名 */
    public String name;

    /** 图书数 */
    public int count;

    /** 排序 */
    public int order;

    /** 开放图书数 */
    public int openCount;

    public CategoryChild(int id, int parentId, String name, int count, int order, int openCount) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.count = count;
        this.order = order;
        this.openCount = openCount;
    }
}
