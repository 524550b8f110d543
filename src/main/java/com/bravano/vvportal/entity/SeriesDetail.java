package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * Detail-page data for one Series, the series counterpart of BookDetail. Serializable because it
 * is kept in saved state and sent in broadcast extras.
 */
public class SeriesDetail implements Serializable {
    /** 系列信息 */
    public Series series;

    /** 收藏状态 */
    public int coll;

    /** 简介 */
    public String intro;

    /** 上架状态 1正常 */
    public int serverStatus;

    public SeriesDetail(Series series, int coll, String intro, int serverStatus) {
        this.series = series;
        this.coll = coll;
        this.intro = intro;
        this.serverStatus = serverStatus;
    }
}
