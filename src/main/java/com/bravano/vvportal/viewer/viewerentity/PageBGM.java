/*
 * Holds one piece of page background music: its own id, the book id, the media id, start and end
 * Strings and the book page. The state is private and reached through plain getters and setters.
 */
package com.bravano.vvportal.viewer.viewerentity;

public class PageBGM {
    private int bgmId;

    private int bgmBookId;

    private int bgmMediaId;

    /**
     * Start and end are kept as raw Strings and are not parsed or compared here, so an end earlier
     * than the start is accepted.
     */
    private String bgmStart;

    private String bgmEnd;

    private int bgmBookPage;

    /**
     * bgmStart and bgmEnd come before bgmBookPage in this parameter list, so callers must follow
     * this order and not the order of the getters.
     */
    public PageBGM(int bgmId, int bgmBookId, int bgmMediaId, String bgmStart, String bgmEnd, int bgmBookPage) {
        this.bgmId = bgmId;

        this.bgmBookId = bgmBookId;

        this.bgmMediaId = bgmMediaId;

        this.bgmStart = bgmStart;

        this.bgmEnd = bgmEnd;

        this.bgmBookPage = bgmBookPage;
    }

    public int getBgmId() {
        return bgmId;
    }

    public void setBgmId(int bgmId) {
        this.bgmId = bgmId;
    }

    public int getBgmBookId() {
        return bgmBookId;
    }

    public void setBgmBookId(int bgmBookId) {
        this.bgmBookId = bgmBookId;
    }

    public int getBgmMediaId() {
        return bgmMediaId;
    }

    public void setBgmMediaId(int bgmMediaId) {
        this.bgmMediaId = bgmMediaId;
    }

    public int getBgmBookPage() {
        return bgmBookPage;
    }

    public void setBgmBookPage(int bgmBookPage) {
        this.bgmBookPage = bgmBookPage;
    }

    public String getBgmStart() {
        return bgmStart;
    }

    public void setBgmStart(String bgmStart) {
        this.bgmStart = bgmStart;
    }

    public String getBgmEnd() {
        return bgmEnd;
    }

    public void setBgmEnd(String bgmEnd) {
        this.bgmEnd = bgmEnd;
    }
}
