/*
 * Shows one book inside a package grid page, with its cover and name. The series is fixed when the
 * holder is created, and the book changes on each bind. bindModel places the card at the left, in
 * the middle or at the right of its cell according to its column. It also computes the book's free
 * type with UITool.getBookFreeType. A cover click opens the book. If the book has no trial pages,
 * the click instead either pays for the whole series or asks the user to log in.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

public class BookSetPackageContentRVHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private View rlItem;
    private NetworkImageView ivBook;
    private View card;
    private TextView tvName;

    private final float ivW;
    private final float ivH;
    /**
     * Bottom margin in pixels, truncated from the float argument and applied by each alignment
     * helper.
     */
    private final int marginB;

    private Book book;
    private int spanCount;
    /**
     * Set from UITool.getBookFreeType on each bind; 1 means login needed and 2 means purchase
     * needed.
     */
    private int freeType;
    /**
     * Fixed for the holder's lifetime, so a purchase started from any book in this grid is for
     * this series, not for the single book.
     */
    private final Series series;
    private BookSetChannelClickListener channelClickListener;

    public BookSetPackageContentRVHolder(View itemView, boolean isLand, int spanCount, float marginH, float marginB, float ivH, float ivW, final Series series, BookSetChannelClickListener channelClickListener) {
        super(itemView);
        this.spanCount = spanCount;
        this.marginB = (int) marginB;
        this.ivW = ivW;
        this.ivH = ivH;
        this.series = series;
        this.channelClickListener = channelClickListener;

        // getViews must run first, because setViews reads ivBook.
        getViews(itemView);
        setViews();
    }

    private void setViews() {
        ViewGroup.LayoutParams layoutParams = ivBook.getLayoutParams();
        // The cover size is fixed once per holder; the float sizes are truncated to int.
        layoutParams.height = (int) ivH;
        layoutParams.width = (int) ivW;
        ivBook.setLayoutParams(layoutParams);

        ivBook.setOnClickListener(this);
    }

    private void getViews(View itemView) {
        rlItem = itemView;
        ivBook = (NetworkImageView) itemView.findViewById(R.id.iv_package_content);
        card = itemView.findViewById(R.id.card_package_content);
        tvName = (TextView) itemView.findViewById(R.id.tv_book_package_content);
    }

    public void bindModel(int position, Book book) {
        this.book = book;

        setMargin(position);

        // Only computed and stored here; unlike the other holders, no button is configured from
        // it.
        freeType = UITool.getBookFreeType(book);

        // The cover URL uses the book's own company identifier, identifier and cover name.
        String coverUrl = ImageTool.getBookCoverUrl(this.book.companyIdentifier, this.book.identifier, this.book.cover, MyApplication.instance.isPad ? 2 : 1);

        ImageTool.setImageUrl(ivBook, coverUrl, true);

        TextTool.setText(tvName, book.name);
    }

    // aligns the card left, right or centered depending on its column
    private void setMargin(int position) {
        RecyclerView.LayoutParams rlLP = (RecyclerView.LayoutParams) rlItem.getLayoutParams();
        RelativeLayout.LayoutParams cardLP = (RelativeLayout.LayoutParams) card.getLayoutParams();
        // With spanCount 3, positions 0, 1 and 2 give i = 1, 2 and 0, so the cards go left, middle
        // and right. With spanCount 2, i is 1 or 0, so the cards go left then right. With
        // spanCount 1, i is always 0, so every card aligns right. Columns where i is 3 or more
        // match no branch and keep the rules from an earlier bind.
        int i = (position + 1) % spanCount;
        if (i == 0)
            setRight(rlLP, cardLP);
        else if (i == 1)
            setLeft(rlLP, cardLP);
        else if (i == 2)
            setMiddle(rlLP, cardLP);
        rlItem.setLayoutParams(rlLP);
    }

    /**
     * Each alignment helper removes the two other rules, because a recycled card can still carry a
     * rule from a different column.
     */
    private void setMiddle(RecyclerView.LayoutParams rlLP, RelativeLayout.LayoutParams cardLP) {
        rlLP.setMargins(0, 0, 0, marginB);
        cardLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        cardLP.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cardLP.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
    }

    private void setLeft(RecyclerView.LayoutParams rlLP, RelativeLayout.LayoutParams cardLP) {
        rlLP.setMargins(0, 0, 0, marginB);
        cardLP.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        cardLP.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cardLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    }

    private void setRight(RecyclerView.LayoutParams rlLP, RelativeLayout.LayoutParams cardLP) {
        rlLP.setMargins(0, 0, 0, marginB);
        cardLP.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        cardLP.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cardLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    @Override
    public void onClick(View v) {
        // A book with any trial pages always opens, whatever its freeType is.
        if (book.trialPage == 0) {
            if (freeType == 2) {
                // Even though one book was clicked, the purchase is for the whole series, using
                // package type 2 and the series price.
                channelClickListener.onClickToPay(series.id, 2, series.name, String.valueOf(series.curPrice), series.companyIdentifier, series.identifier, series.companyId, series.thumb);
                return;
            } else if (freeType == 1) {
                channelClickListener.onClickToLogin();
                return;
            }
        }
        // Reached when the book has trial pages or when its freeType is neither 1 nor 2.
        BookViewerWorker.getInstance().openBookLoadingAct(book.id, false, book.companyId, book.companyIdentifier, book.identifier);
    }
}
