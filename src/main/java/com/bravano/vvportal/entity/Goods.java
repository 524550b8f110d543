/*
 * Common fields of a sellable item; Book extends it and Message carries one. No equals is defined
 * here, so plain Goods objects compare by identity.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class Goods implements Serializable {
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
