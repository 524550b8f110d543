/*
 * Holds one link on a book page, with its position and size, its show and event types and values,
 * and its font colours and sizes. Every field is private and is reached through a plain getter and
 * setter pair. The full constructor sets all sixteen fields. The short constructor fills in blank
 * defaults for every field except the page and the show value.
 */
package com.bravano.vvportal.viewer.viewerentity;

public class BookLink {
    private int linkId;

    private int linkBookId;

    private int linkPage;

    /**
     * X, Y, W and H are plain ints, and no getter or setter here checks that width and height are
     * positive or that the box lies inside the page.
     */
    private int linkPositionX;

    private int linkPositionY;

    private int linkPositionW;

    private int linkPositionH;

    private int linkShowType;

    private int linkEventType;

    /**
     * Among the Strings, only this one takes a caller value in the short constructor; the other
     * three start as "".
     */
    private String linkShowValue;

    private String linkEventValue;

    private String linkShowFontColor;

    private int linkShowFontSize;

    private String linkEventFontColor;

    private int linkEventFontSize;

    private int linkAudioOrder;

    /**
     * The arguments must match the field order exactly; several runs of ints and Strings sit side
     * by side, so a misordered call still compiles. No value is checked or copied, and a null
     * String is stored as null.
     */
    public BookLink(int linkId, int linkBookId, int linkPage, int linkPositionX, int linkPositionY, int linkPositionW, int linkPositionH,
                    int linkShowType, int linkEventType, String linkShowValue, String linkEventValue,
                    String linkShowFontColor, int linkShowFontSize, String linkEventFontColor, int linkEventFontSize, int linkAudioOrder) {
        this.linkId = linkId;

        this.linkBookId = linkBookId;

        this.linkPage = linkPage;

        this.linkPositionX = linkPositionX;

        this.linkPositionY = linkPositionY;

        this.linkPositionW = linkPositionW;

        this.linkPositionH = linkPositionH;

        this.linkShowType = linkShowType;

        this.linkEventType = linkEventType;

        this.linkShowValue = linkShowValue;

        this.linkEventValue = linkEventValue;

        this.linkShowFontColor = linkShowFontColor;

        this.linkShowFontSize = linkShowFontSize;

        this.linkEventFontColor = linkEventFontColor;

        this.linkEventFontSize = linkEventFontSize;

        this.linkAudioOrder = linkAudioOrder;
    }

    /**
     * Every int other than the page is set to 0, and both font colours and the event value are set
     * to "". For example, BookLink(5, "Intro") gives page 5 and show value "Intro", with id, book
     * id, position, size, types, font sizes and audio order all 0. A caller that needs a real
     * position or event has to use the setters afterwards.
     */
    public BookLink(int linkPage, String linkShowValue) {
        this(0, 0, linkPage, 0, 0, 0, 0, 0, 0, linkShowValue, "", "", 0, "", 0, 0);
    }

    /**
     * The getters and setters below only read and write their field. Nothing is validated, so an
     * object can be changed in place after it is built.
     */
    public int getLinkId() {
        return linkId;
    }

    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }

    public int getLinkBookId() {
        return linkBookId;
    }

    public void setLinkBookId(int linkBookId) {
        this.linkBookId = linkBookId;
    }

    public int getLinkPage() {
        return linkPage;
    }

    public void setLinkPage(int linkPage) {
        this.linkPage = linkPage;
    }

    public int getLinkPositionX() {
        return linkPositionX;
    }

    public void setLinkPositionX(int linkPositionX) {
        this.linkPositionX = linkPositionX;
    }

    public int getLinkPositionY() {
        return linkPositionY;
    }

    public void setLinkPositionY(int linkPositionY) {
        this.linkPositionY = linkPositionY;
    }

    public int getLinkPositionW() {
        return linkPositionW;
    }

    public void setLinkPositionW(int linkPositionW) {
        this.linkPositionW = linkPositionW;
    }

    public int getLinkPositionH() {
        return linkPositionH;
    }

    public void setLinkPositionH(int linkPositionH) {
        this.linkPositionH = linkPositionH;
    }

    public int getLinkShowType() {
        return linkShowType;
    }

    public void setLinkShowType(int linkShowType) {
        this.linkShowType = linkShowType;
    }

    public int getLinkEventType() {
        return linkEventType;
    }

    public void setLinkEventType(int linkEventType) {
        this.linkEventType = linkEventType;
    }

    public String getLinkShowValue() {
        return linkShowValue;
    }

    public void setLinkShowValue(String linkShowValue) {
        this.linkShowValue = linkShowValue;
    }

    public String getLinkEventValue() {
        return linkEventValue;
    }

    public void setLinkEventValue(String linkEventValue) {
        this.linkEventValue = linkEventValue;
    }

    public String getLinkShowFontColor() {
        return linkShowFontColor;
    }

    public void setLinkShowFontColor(String linkShowFontColor) {
        this.linkShowFontColor = linkShowFontColor;
    }

    public int getLinkShowFontSize() {
        return linkShowFontSize;
    }

    public void setLinkShowFontSize(int linkShowFontSize) {
        this.linkShowFontSize = linkShowFontSize;
    }

    public String getLinkEventFontColor() {
        return linkEventFontColor;
    }

    public void setLinkEventFontColor(String linkEventFontColor) {
        this.linkEventFontColor = linkEventFontColor;
    }

    public int getLinkEventFontSize() {
        return linkEventFontSize;
    }

    public void setLinkEventFontSize(int linkEventFontSize) {
        this.linkEventFontSize = linkEventFontSize;
    }

    public int getLinkAudioOrder() {
        return linkAudioOrder;
    }

    public void setLinkAudioOrder(int linkAudioOrder) {
        this.linkAudioOrder = linkAudioOrder;
    }
}
