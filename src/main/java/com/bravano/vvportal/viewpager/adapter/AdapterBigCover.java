/*
 * Shows a list of books in a ViewPager, one book per page, each page holding a large
 * network-loaded cover and an action button. instantiateItem inflates a page, and getAndSetViews
 * sizes the cover, loads its URL, and tags both views with the book and a free type from
 * UITool.setBtnAction. This adapter is the click listener for every page, and it reads those tags
 * back on each click. The action button dispatches on the free type, while a tap on the cover goes
 * through openBook. getItemPosition returns POSITION_NONE, so refreshData's notifyDataSetChanged
 * rebuilds every page.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.util.ArrayList;

public class AdapterBigCover extends PagerAdapter implements View.OnClickListener {

    private boolean isStore;
    //是否是单个专辑包
    private boolean isSinglePackage;
    //书籍列表
    private final ArrayList<Book> bookList;

    private final LayoutInflater layoutInflater;

    /**
     * Target size for the cover view, applied as layout params and truncated to int, so 300.7
     * becomes 300.
     */
    private float realWidth, realHeight;

    private BookSetChannelClickListener channelClickListener;

    public AdapterBigCover(Context context, boolean _isSinglePackage, boolean _isStore, float _realWidth, float _realHeight,
                           ArrayList<Book> _bookList, BookSetChannelClickListener _channelClickListener) {
        layoutInflater = LayoutInflater.from(context);
        isSinglePackage = _isSinglePackage;
        isStore = _isStore;
        realWidth = _realWidth;
        realHeight = _realHeight;
        channelClickListener = _channelClickListener;
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        if (_bookList == null) {
            bookList = new ArrayList<>();
        } else {
            // The caller's list is kept by reference, so refreshData's clear and addAll also
            // change the caller's list.
            bookList = _bookList;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Book book = bookList.get(position);
        View view = layoutInflater.inflate(R.layout.layout_big_cover, container, false);
        getAndSetViews(view, book);

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Telling the ViewPager that no old page is still valid makes notifyDataSetChanged drop
        // and re-inflate every page, so refreshed books never show on stale views.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return bookList.size();
    }

    private void getAndSetViews(View view, Book book) {
        ImageView btnAction = (ImageView) view.findViewById(R.id.btn_big_cover_action);
        NetworkImageView ivBigCover = (NetworkImageView) view.findViewById(R.id.iv_big_cover);

        // The params are edited in place and then set again, so the view requests a new layout
        // with the new size.
        ViewGroup.LayoutParams lp = ivBigCover.getLayoutParams();
        lp.height = (int) realHeight;
        lp.width = (int) realWidth;

        ivBigCover.setLayoutParams(lp);

        String coverUrl = ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier, book.cover, 3);

        ImageTool.setImageUrl(ivBigCover, coverUrl, false);

        // The book rides on each view's tag because the single onClick handler serves every page
        // and has no other way to find which book was tapped.
        btnAction.setTag(R.id.book_set_goods_obj, book);
        ivBigCover.setTag(R.id.book_set_goods_obj, book);

        // INVISIBLE hides the button in store mode but keeps its space, so the cover's layout
        // stays the same in both modes.
        if (isStore) {
            btnAction.setVisibility(View.INVISIBLE);
        } else {
            btnAction.setVisibility(View.VISIBLE);
        }

        // The returned free type drives the click paths: 0 opens the book, 1 asks for login and 2
        // starts payment.
        int freeType = UITool.setBtnAction(isSinglePackage, book, btnAction, isStore);

        // The free type is stored on both views. openBook() reads it from whichever view
        // it is given.
        ivBigCover.setTag(R.id.book_set_action_free_type, freeType);
        btnAction.setTag(R.id.book_set_action_free_type, freeType);

        btnAction.setOnClickListener(this);
        ivBigCover.setOnClickListener(this);
    }

    public void refreshData(ArrayList<Book> mBooks) {
        // Clearing first means a null or empty list leaves zero pages after the refresh.
        bookList.clear();
        if (mBooks != null && !mBooks.isEmpty()) {
            bookList.addAll(mBooks);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Returns early when UITool.quickClick() reports true, so that tap does nothing.
        if (UITool.quickClick()) return;

        switch (v.getId()) {
            //行为按钮
            case R.id.btn_big_cover_action:
                actionClick(v);
                break;
            case R.id.iv_big_cover:
                openBook(v);
                break;
            default:
                break;
        }
    }

    private void actionClick(View v) {
        // The unboxing cast relies on getAndSetViews having tagged this view. A view without the
        // tag would throw a NullPointerException here.
        int freeType = (int) v.getTag(R.id.book_set_action_free_type);
        switch (freeType) {
            //阅读
            case 0:
                openBook(v);
                break;
            //登录
            case 1:
                login();
                break;
            //付款
            case 2:
                alipay(v);
                break;
            default:
                break;
        }
    }

    /**
     * The cover tap does not follow the button's dispatch blindly: login or payment is forced only
     * when the book has no trial pages. For example, a book with trialPage 5 and free type 2 opens
     * in the viewer, while the same book with trialPage 0 goes to payment.
     */
    public void openBook(View v) {
        Book book = (Book) v.getTag(R.id.book_set_goods_obj);
        int freeType = (int) v.getTag(R.id.book_set_action_free_type);
        if (book != null) {
            if (book.trialPage == 0) {
                if (freeType == 2) {
                    doBuy(book);
                    return;
                } else if (freeType == 1) {
                    channelClickListener.onClickToLogin();
                    return;
                }
            }

            BookViewerWorker.getInstance().openBookLoadingAct(book.id, false, book.companyId, book.companyIdentifier, book.identifier);
        }
    }

    private void login() {
        channelClickListener.onClickToLogin();
    }

    /**
     * Shares doBuy with openBook, so both payment paths send the same arguments to the listener.
     */
    private void alipay(View v) {
        Book book = (Book) v.getTag(R.id.book_set_goods_obj);
        if (book != null) {
            doBuy(book);
        }
    }

    private void doBuy(Book book) {
        // The discounted price is sent as text, so a price of 12.5 reaches the listener as "12.5".
        double price = TextTool.calculateDiscountPrice(book);
        channelClickListener.onClickToPay(book.id, 1, book.name, String.valueOf(price), book.companyIdentifier, book.identifier, book.companyId, book.cover);
    }
}
