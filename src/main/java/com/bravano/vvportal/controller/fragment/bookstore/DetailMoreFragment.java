package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;

import java.text.DecimalFormat;

/*
 * 书籍详情的(其他)Fragment:出版、大小、页数、ISBN和分类
 */
public class DetailMoreFragment extends VVPBaseFragment implements View.OnClickListener {
    private BookDetail bookDetail;
    private TextView tvPublish, tvNum, tvSize, tvPage, tvCate;
    /**
     * Set only through setFragClickListeners; it is not kept in the arguments, so it is null after
     * recreation until set again.
     */
    private OnOpenMoreListener mOnOpenMoreListener;

    public static DetailMoreFragment newInstance(BookDetail data) {
        DetailMoreFragment frag = new DetailMoreFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", data);
        frag.setArguments(args);
        return frag;
    }

    public void setFragClickListeners(OnOpenMoreListener listener) {
        this.mOnOpenMoreListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A fragment built without arguments keeps a null detail, and onCreateView then fills
        // nothing.
        this.bookDetail = (args != null) ? (BookDetail) args.getSerializable("data") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_detail_more, container, false);
        tvPublish = (TextView) view.findViewById(R.id.tv_book_detail_publish_right);
        tvSize = (TextView) view.findViewById(R.id.tv_book_detail_book_size);
        tvPage = (TextView) view.findViewById(R.id.tv_book_detail_book_page);
        tvNum = (TextView) view.findViewById(R.id.tv_book_detail_book_num);
        tvCate = (TextView) view.findViewById(R.id.tv_book_detail_book_category);
        if (bookDetail != null) {
            setViews();
            // The click is registered only when the detail exists, so onClick can read bookDetail
            // without a null check.
            tvCate.setOnClickListener(this);
        }
        return view;
    }

    private void setViews() {
        Resources res = getResources();
        // A null or empty size blanks the field, while a value that does not parse shows as
        // "0.00M", because getBookSize falls back to 0.
        if (!TextUtils.isEmpty(bookDetail.size)) {
            DecimalFormat df = new DecimalFormat("0.00");
            // Two decimals and an "M" suffix: a size of "5242880" gives 5242880 / 1024 / 1024 =
            // 5.0, shown as "5.00M".
            TextTool.setText(tvSize, df.format(getBookSize()) + "M");
        } else {
            tvSize.setText("");
        }
        TextTool.setText(tvPublish, bookDetail.book.copyright);
        // A page count of 0 leaves the field at its layout text; 320 is shown as "320" followed by
        // the page string resource.
        if (bookDetail.book.page != 0) {
            TextTool.setText(tvPage, bookDetail.book.page + res.getString(R.string.book_detail_book_page_page));
        }
        TextTool.setText(tvNum, bookDetail.isbn);
        TextTool.setText(tvCate, bookDetail.categoryName);
    }

    // 字节数换算为MB,无法解析时为0
    private double getBookSize() {
        double num = 0;
        try {
            // Both divisions are done in double arithmetic, so sizes under one MB keep their
            // fraction: "524288" gives 0.5.
            num = Double.parseDouble(bookDetail.size) / 1024 / 1024;
        } catch (NumberFormatException e) {
        }
        return num;
    }

    @Override
    public void onClick(View v) {
        if (!UITool.quickClick()) {
            // This opens the category list with an empty identifier and type 1. The listener
            // must already be set.
            mOnOpenMoreListener.onOpenMoreFragment(bookDetail.categoryId, "", 1, bookDetail.categoryName);
        }
    }
}
