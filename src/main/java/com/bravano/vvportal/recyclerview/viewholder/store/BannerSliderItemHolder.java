/*
 * Renders one cell of a horizontal book slider: cover image, name, and a current and original
 * price. The cell's adapter creates it, gives it a click listener through
 * setOnSliderItemClickListener, and calls bindModel for each book. bindModel stores the book so
 * that a tap on the whole cell can pass that same book to the listener.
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
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;

public class BannerSliderItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    private final NetworkImageView bookCover;
    private final TextView bookName;
    private final TextView oriPrice;
    private final TextView curPrice;

    private OnBookItemClickListener mOnBookItemClickListener;
    private Book book;

    public BannerSliderItemHolder(View itemView) {
        super(itemView);
        // The whole cell is the click target, not a single child view.
        itemView.setOnClickListener(this);
        
        bookCover = (NetworkImageView) itemView.findViewById(R.id.slider_book_cover);
        bookName = (TextView) itemView.findViewById(R.id.tv_slider_book_name);
        oriPrice = (TextView) itemView.findViewById(R.id.tv_slider_book_original_price);
        curPrice = (TextView) itemView.findViewById(R.id.tv_slider_book_current_price);

        // setFlags replaces the paint's flags, so anti-aliasing is set again together with
        // strike-through for the original price.
        oriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    public void bindModel(Book book) {
        this.book = book;
        Resources res = MyApplication.instance.getResources();

        // Pads request cover size variant 2 and phones variant 1.
        String coverUrl = ImageTool.getBookCoverUrl(book.companyIdentifier,book.identifier,book.cover,
                MyApplication.instance.isPad ? 2 : 1);

        ImageTool.setImageUrl(bookCover,coverUrl,true);
        TextTool.setText(bookName,book.name);

        setPrice(book, res);
    }

    /**
     * For charge 1 and 2 the current-price field shows a fixed free or member-free label, and the
     * original-price field shows the discounted price. Any other charge shows the discounted price
     * as current and lets TextTool compare it with book.oriPrice for the original field.
     */
    private void setPrice(Book book,Resources res) {
        double price = TextTool.calculateDiscountPrice(book);

        if (book.charge == 1) {
            TextTool.setText(curPrice,res.getString(R.string.book_charge_free));
            TextTool.setOriPriceWithRmb(res, oriPrice, price);
        } else if (book.charge == 2) {
            TextTool.setText(curPrice,res.getString(R.string.book_charge_member_free));
            TextTool.setOriPriceWithRmb(res, oriPrice, price);
        } else {
            TextTool.setCurPrice(res,curPrice, price);
            TextTool.setOriPricePriceWithRmbAndCompare(res, oriPrice, book.oriPrice, price);
        }
    }

    /**
     * A null listener is ignored, so the listener set earlier stays in place.
     */
    public void setOnSliderItemClickListener(OnBookItemClickListener mOnBookItemClickListener) {
        if (mOnBookItemClickListener != null) {
            this.mOnBookItemClickListener = mOnBookItemClickListener;
        }
    }

    @Override
    public void onClick(View v) {
        // A tap does nothing when UITool.quickClick returns true or when no listener has been set.
        if (!UITool.quickClick()) {
            if (mOnBookItemClickListener != null) {
                mOnBookItemClickListener.onSliderItemClick(book);
            }
        }
    }
}
