/*
 * Holds a book's link display style: a type, a display value, border and fill colours as Strings,
 * border and fill opacities as ints, and a blink value. The state is private and is set through
 * the constructor and plain setters.
 */
package com.bravano.vvportal.viewer.viewerentity;

import java.io.Serializable;

/**
 * The class is Serializable but does not override equals or hashCode, so two settings with the
 * same values are still different objects in collections.
 */
public class LinkSetting implements Serializable {
    private int linkBookId;

    private int linkType;

    private int linkDisplay;

    private String linkBorderColor;

    /**
     * The colours are kept as given, as raw Strings; nothing here parses them or checks their
     * format, and null is allowed.
     */
    private String linkFillColor;

    /**
     * The opacities are stored without any clamp, so any int, including a negative one, passes
     * through unchanged.
     */
    private int linkBorderOpacity;

    private int linkFillOpacity;

    private int linkBlink;

    /**
     * The order is type, display, border colour, fill colour, border opacity, fill opacity, blink.
     * The two colour Strings sit side by side, so swapping them still compiles.
     */
    public LinkSetting(int linkBookId, int linkType, int linkDisplay, String linkBorderColor, String linkFillColor, int linkBorderOpacity, int linkFillOpacity, int linkBlink) {
        this.linkBookId = linkBookId;

        this.linkType = linkType;

        this.linkDisplay = linkDisplay;

        this.linkBorderColor = linkBorderColor;

        this.linkFillColor = linkFillColor;

        this.linkBorderOpacity = linkBorderOpacity;

        this.linkFillOpacity = linkFillOpacity;

        this.linkBlink = linkBlink;
    }

    public int getLinkBookId() {
        return linkBookId;
    }

    public void setLinkBookId(int linkBookId) {
        this.linkBookId = linkBookId;
    }

    public int getLinkType() {
        return linkType;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public int getLinkDisplay() {
        return linkDisplay;
    }

    public void setLinkDisplay(int linkDisplay) {
        this.linkDisplay = linkDisplay;
    }

    public String getLinkBorderColor() {
        return linkBorderColor;
    }

    public void setLinkBorderColor(String linkBorderColor) {
        this.linkBorderColor = linkBorderColor;
    }

    public String getLinkFillColor() {
        return linkFillColor;
    }

    public void setLinkFillColor(String linkFillColor) {
        this.linkFillColor = linkFillColor;
    }

    public int getLinkBorderOpacity() {
        return linkBorderOpacity;
    }

    public void setLinkBorderOpacity(int linkBorderOpacity) {
        this.linkBorderOpacity = linkBorderOpacity;
    }

    public int getLinkFillOpacity() {
        return linkFillOpacity;
    }

    public void setLinkFillOpacity(int linkFillOpacity) {
        this.linkFillOpacity = linkFillOpacity;
    }

    public int getLinkBlink() {
        return linkBlink;
    }

    public void setLinkBlink(int linkBlink) {
        this.linkBlink = linkBlink;
    }
}
