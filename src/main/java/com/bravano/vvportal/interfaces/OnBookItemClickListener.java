package com.bravano.vvportal.interfaces;

import com.bravano.vvportal.entity.Book;

/**
 * Click on a book card of a slider channel.
 */
public interface OnBookItemClickListener {

    void onSliderItemClick(Book book);
}
