/*
 * Pairs a Book with a shidu flag as one entry; equality depends on both parts.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class ReadRecord implements Serializable {

    public boolean shidu;

    /** 书籍信息 */
    public Book book;

    public ReadRecord(Book book, boolean shidu) {
        this.shidu = shidu;
        this.book = book;
    }

    /**
     * book is compared with Book.equals, so a change in the book's page position or progress makes
     * the records unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReadRecord that = (ReadRecord) o;

        if (shidu != that.shidu) return false;
        return !(book != null ? !book.equals(that.book) : that.book != null);

    }

    /**
     * Starts from 1 or 0 for shidu, then folds in the book's hash, matching the two fields equals
     * compares.
     */
    @Override
    public int hashCode() {
        int result = shidu ? 1 : 0;
        result = 31 * result + (book != null ? book.hashCode() : 0);
        return result;
    }
}
