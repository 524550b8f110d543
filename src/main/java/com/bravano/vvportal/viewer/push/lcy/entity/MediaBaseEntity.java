/*
 * Serializable record of one media link on a page: its position, display and event text settings,
 * decryption key and list of audio URLs. It travels through Bundle and Intent extras, so every
 * field type must be serializable too, LinkSetting included. Equality and hashing use only objId,
 * showType and eventType, so two entities that differ only in page, paths or position count as the
 * same.
 */
package com.bravano.vvportal.viewer.push.lcy.entity;

import com.bravano.vvportal.viewer.viewerentity.LinkSetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaBaseEntity implements Serializable {
    public int pageNo;//页码
    public int objId;//对象ID
    public int showType;//用于显示的控件类型
    public int eventType;//event任务类型

    public String mediaDecryptKey;//媒体解密KEY

    public LinkSetting linkShowSetting; //显示样式设置
    public String showValue; //显示的值
    public String eventValue; //event的值
    public String eventFilePath; //当有文件事件时
    public String showFilePath;

    public String showFontColor; //显示字体的颜色
    public int showFontSize; //显示字体的大小
    public  String eventFontColor; //事件字体的颜色
    public int eventFontSize; //事件字体的大小

    public int eventAudioOrder;
    /**
     * Each map describes one audio URL; MediaPlayerModel walks this list by index, and a null list
     * means there is nothing to play.
     */
    public ArrayList<HashMap<String, String>> eventAudioUrlArray;

    public float positionX; //显示位置 X
    public float positionY; //显示位置 Y
    public float positionW; //显示位置宽度
    public float positionH; //显示位置高度

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaBaseEntity that = (MediaBaseEntity) o;

        // For example, two entities with objId 5, showType 1 and eventType 2 are equal even if
        // their pageNo values differ.
        return objId == that.objId
                && showType == that.showType && eventType == that.eventType;

    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal entities hash alike; objId 5, showType 1,
        // eventType 2 gives 31*5+1 = 156, then 31*156+2 = 4838.
        int result = objId;
        result = 31 * result + showType;
        result = 31 * result + eventType;
        return result;
    }
}
