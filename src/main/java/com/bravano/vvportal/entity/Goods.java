package com.bravano.vvportal.entity;

/**
 * Fields shared by sellable items. Book extends this class and Message holds one.
 */
public class Goods {
    /** 相关值 */
    public int id;
    public String identifier;
    public int companyId;
    public String companyIdentifier;
    public String name;
    public String cover;
    public double curPrice;
    public double oriPrice;
    public int payed;
    public int dStatus;
    public int dProgress;
    public long updateTime;
}
