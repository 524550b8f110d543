/*
 * Callback contract for clicks on books, series with or without a URL, payment, plain URLs and
 * login. The payment callback receives the price as a String.
 */
package com.bravano.vvportal.interfaces;

import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;

// 书籍，套装，频道 点击的回调监听
public interface BookSetChannelClickListener {

    void onClickBookDetail(Book book);

    void onClickSeriesDetailNoUrl(Series series);

    void onClickSeriesDetailWithUrl(Series series);

    void onClickToPay(int itemId, int type, String name, String price, String companyIdentifier, String identifier, int companyId, String cover);

    void onClickToUrl(String url);

    void onClickToLogin();

}
