/*
 * Binds one book row in a "more books" list: cover image, name, author, intro and a two-part
 * price. The whole row is clickable and reports the last bound book to an
 * OnOpenBookDetailListener. The original price is drawn struck through so it reads as the
 * pre-discount price beside the current one.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;

public class MoreBookHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private NetworkImageView ivCover;
    private TextView tvName;
    private TextView tvIntro;
    private TextView tvOriPrice;
    private TextView tvCurPrice;
    private TextView tvAuthor;

    private Book book;

    private OnOpenBookDetailListener mOnOpenBookDetailListener;

    public MoreBookHolder(View itemView,boolean hideBreakLine) {
        super(itemView);
        itemView.setOnClickListener(this);
        getViews(itemView);
    }

    private void getViews(View view) {
        ivCover = view.findViewById(R.id.item_book_cover);
        tvName = view.findViewById(R.id.more_book_book_name);
        tvIntro = view.findViewById(R.id.more_book_book_intro);
        tvOriPrice = view.findViewById(R.id.tv_more_book_original_price);
        tvCurPrice = view.findViewById(R.id.tv_more_book_current_price);
        //中间划线
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
        tvAuthor = view.findViewById(R.id.more_book_book_author);
    }

    public void bindModel(int position,Book book) {
        this.book = book;
        Resources res = MyApplication.instance.getResources();
        TextTool.setText(tvAuthor,book.author);
        TextTool.setText(tvName, book.name);
        TextTool.setText(tvIntro, book.intro);
        String coverUrl = ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier,book.cover, (MyApplication.instance.isPad? 2 : 1));
        ImageTool.setImageUrl(ivCover,coverUrl,true);

        setPrice(book, res);
    }

    /**
     * The discount price is worked out once by TextTool and used in every branch: free and
     * member-free books (charge 1 and 2) show a label in place of the current price while still
     * showing the price in the struck-through field; any other charge value shows the discount
     * price and hands both prices to TextTool to compare.
     */
    private void setPrice(Book book, Resources res) {
        double price = TextTool.calculateDiscountPrice(book);
        if (book.charge == 1) {// free
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_free));
            TextTool.setOriPriceWithRmb(res, tvOriPrice, price);
        } else if (book.charge == 2) {// member free
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_member_free));
            TextTool.setOriPriceWithRmb(res, tvOriPrice, price);
        } else {
            TextTool.setCurPrice(res, tvCurPrice, price);
            TextTool.setOriPricePriceWithRmbAndCompare(res, tvOriPrice, book.oriPrice, price);
        }
    }

    /**
     * A null argument is ignored, so a listener set earlier stays in place.
     */
    public void setOnItemClickListener(OnOpenBookDetailListener onOpenBookDetailListener) {
        if (onOpenBookDetailListener != null) {
            mOnOpenBookDetailListener = onOpenBookDetailListener;
        }
    }


    /**
     * The book from the latest bindModel call is the one reported, so a recycled row always opens
     * the book it currently shows.
     */
    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) return;

        mOnOpenBookDetailListener.onOpenBookDetail(book);
    }

}
