package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A store page channel: a titled row of series shown at one location (1 recommend, 2 discover,
 * 5 home / book set). seriesIdStr keeps the server's comma separated series order, and
 * seriesChannelCovers the covers in display order.
 */
public class Channel implements Serializable {
    /** 频道id */
    public int id;

    /** 频道类型 1-4 */
    public int type;

    /** 显示行数 */
    public int pageLineCount;

    /** 频道名 */
    public String name;

    /** 显示方式 */
    public int showType;

    /** 排序 */
    public int order;

    /** 是否在客户端显示名字 */
    public int showInClient;

    /** 频道标识 */
    public String identifier;

    /** 系列id字符串 */
    public String seriesIdStr;

    /** 频道位置 */
    public int location;

    /** 包含的系列 */
    public ArrayList<Series> seriesList;

    /** 系列频道封面 */
    public ArrayList<String> seriesChannelCovers;

    public Channel(int id, int type, int pageLineCount, String name, int showType, int order, int showInClient,
                   String identifier, String seriesIdStr, int location, ArrayList<Series> seriesList,
                   ArrayList<String> seriesChannelCovers) {
        this.id = id;
        this.type = type;
        this.pageLineCount = pageLineCount;
        this.name = name;
        this.showType = showType;
        this.order = order;
        this.showInClient = showInClient;
        this.identifier = identifier;
        this.seriesIdStr = seriesIdStr;
        this.location = location;
        this.seriesList = seriesList;
        this.seriesChannelCovers = seriesChannelCovers;
    }
}
