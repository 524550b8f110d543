/*
 * Detail-page data for one book: the Book itself plus catalogue, statistics and a list of related
 * books. equals and hashCode use the same fields.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class BookDetail implements Serializable {
    /** 书的信息 */
    public Book book;

    /** 书籍的ISBN */
    public String isbn;

    /** 书的标识 */
    public String bookMark;

    /** 开放时间 */
    public long openTime;

    /** 大小 */
    public String size;

    /** 分类标识 */
    public int categoryId;

    /** 分类名 */
    public String categoryName;

    /** 购买次数 */
    public int buyCount;

    /** 阅读次数 */
    public int readCount;

    /** 相似书籍 */
    public ArrayList<Book> relativeBooks;

    /** 收藏状态 */
    public int coll;

    /** 上架状态 */
    public int serverStatus;

    public BookDetail(Book book, String isbn, String bookMark, long openTime,
                      String size, int categoryId, String categoryName, int buyCount,
                      int readCount, ArrayList<Book> relativeBooks, int coll, int serverStatus) {

        this.serverStatus = serverStatus;

        this.book = book;

        this.isbn = isbn;
        this.bookMark = bookMark;
        this.openTime = openTime;
        this.size = size;
        this.categoryId = categoryId;
        this.categoryName = categoryName;

        this.buyCount = buyCount;
        this.readCount = readCount;

        this.relativeBooks = relativeBooks;

        this.coll = coll;
    }

    /**
     * serverStatus is the only field left out. book is compared with Book.equals. relativeBooks
     * uses ArrayList.equals, which compares element by element in order, so the same books in a
     * different order are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BookDetail that = (BookDetail) o;

        if (openTime != that.openTime) return false;
        if (categoryId != that.categoryId) return false;
        if (buyCount != that.buyCount) return false;
        if (readCount != that.readCount) return false;
        if (coll != that.coll) return false;
        if (book != null ? !book.equals(that.book) : that.book != null) return false;
        if (isbn != null ? !isbn.equals(that.isbn) : that.isbn != null) return false;
        if (bookMark != null ? !bookMark.equals(that.bookMark) : that.bookMark != null)
            return false;
        if (size != null ? !size.equals(that.size) : that.size != null) return false;
        if (categoryName != null ? !categoryName.equals(that.categoryName) : that.categoryName != null)
            return false;
        return !(relativeBooks != null ? !relativeBooks.equals(that.relativeBooks) : that.relativeBooks != null);

    }

    /**
     * Hashes the same fields that equals compares, so details that are equal produce the same
     * hash.
     */
    @Override
    public int hashCode() {
        int result = book != null ? book.hashCode() : 0;
        result = 31 * result + (isbn != null ? isbn.hashCode() : 0);
        result = 31 * result + (bookMark != null ? bookMark.hashCode() : 0);
        result = 31 * result + (int) (openTime ^ (openTime >>> 32));
        result = 31 * result + (size != null ? size.hashCode() : 0);
        result = 31 * result + categoryId;
        result = 31 * result + (categoryName != null ? categoryName.hashCode() : 0);
        result = 31 * result + buyCount;
        result = 31 * result + readCount;
        result = 31 * result + (relativeBooks != null ? relativeBooks.hashCode() : 0);
        result = 31 * result + coll;
        return result;
    }
}
