/*
 * ServiceModel is a plain record of one service entry: member, title, timestamp, content, link and
 * read type. Equality and hashing deliberately leave out id, so two entries with different ids but
 * identical other fields count as equal.
 */
package com.bravano.vvportal.entity;

public class ServiceModel {
    public int id;
    public int memberId;
    public String title;
    public long date;
    public String content;
    public String url;
    public int readType;

    public ServiceModel(int id, int memberId, String title, long date, String content, String url, int readType) {
        this.id = id;
        this.memberId = memberId;
        this.title = title;
        this.date = date;
        this.content = content;
        this.url = url;
        this.readType = readType;
    }

    /**
     * id is not compared, so equality depends only on member, date, readType, title, content and
     * url.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServiceModel that = (ServiceModel) o;

        if (memberId != that.memberId) return false;
        if (date != that.date) return false;
        if (readType != that.readType) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (content != null ? !content.equals(that.content) : that.content != null) return false;
        return !(url != null ? !url.equals(that.url) : that.url != null);

    }

    @Override
    public int hashCode() {
        int result = memberId;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        // The long date is folded into an int by XORing its high and low 32 bits.
        result = 31 * result + (int) (date ^ (date >>> 32));
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + readType;
        return result;
    }
}
