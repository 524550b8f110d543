package com.bravano.vvportal.interfaces;

import com.bravano.vvportal.entity.Book;

/**
 * Opens the detail page of a book.
 */
public interface OnOpenBookDetailListener {

    void onOpenBookDetail(Book book);
}
