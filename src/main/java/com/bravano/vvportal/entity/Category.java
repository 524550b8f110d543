package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A top-level store category with its book counts and child categories; maps to the category
 * table.
 */
public class Category implements Serializable {
    /** 分类id */
    public int id;

    /** 分类名 */
    public String name;

    /** 图书数 */
    public int count;

    /** 子分类 */
    public ArrayList<CategoryChild> childList;

    /** 排序 */
    public int order;

    /** 开放图书数 */
    public int openCount;

    public Category(int id, String name, int count, ArrayList<CategoryChild> childList, int order, int openCount) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.childList = childList;
        this.order = order;
        this.openCount = openCount;
    }
}
