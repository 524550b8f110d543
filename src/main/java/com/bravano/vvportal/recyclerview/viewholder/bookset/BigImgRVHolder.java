/*
 * Shows one book in a RecyclerView row: its cover, name, current price, struck-through original
 * price and an action button, plus author and intro when the row is not in list mode. The
 * constructor stores the sizes and mode flags, finds the child views and sizes the cover once.
 * bindModel then fills in a Book and keeps the free type that UITool.setBtnAction returns. onClick
 * reads that free type and the bound book to choose between paying, logging in, opening the viewer
 * or showing details, so bindModel must run before any click. In store mode only the whole item
 * listens for clicks; otherwise the cover and the button do.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

public class BigImgRVHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * When true, getViews skips the author and intro views, so tvAuthor and tvIntro stay null and
     * bindModel must not touch them.
     */
    private final boolean isList;
    private final boolean screenIsLand;
    private final float ivW;
    private final float ivH;
    /**
     * Bottom margin in pixels, truncated from the float that was passed in.
     */
    private final int marginB;
    private final BookSetChannelClickListener channelClickListener;

    private View itemView;
    private NetworkImageView ivCover;
    private TextView tvName;
    private TextView tvAuthor;
    private TextView tvIntro;
    private TextView tvCurPrice;
    private TextView tvOriPrice;
    private ImageView btnAction;
    private int spanCount;
    private final boolean isBig;
    private boolean isSinglePackage;
    private int marginH;
    private int channelLineCount;
    private final boolean isStore;
    private Book book;
    /**
     * Set on every bind; onClick and actionClick read 1 as login needed and 2 as purchase needed.
     */
    private int freeType;

    public BigImgRVHolder(View itemView, boolean isBig, boolean isList, boolean isSinglePackage, boolean isStore, boolean screenIsLand, int channelLineCount, int spanCount, float marginH, float marginB, float ivH, float ivW, BookSetChannelClickListener channelClickListener) {
        super(itemView);
        this.itemView = itemView;

        this.isList = isList;
        this.isBig = isBig;
        this.screenIsLand = screenIsLand;
        this.isSinglePackage = isSinglePackage;
        this.isStore = isStore;
        this.spanCount = spanCount;
        this.channelLineCount = channelLineCount;
        // Only half of the horizontal margin is kept, truncated to int; for example 15f becomes 7
        // and 20f becomes 10, and that value goes to UITool.setMargin.
        this.marginH = (int) (marginH / 2f);
        this.marginB = (int) marginB;
        this.ivW = ivW;
        this.ivH = ivH;
        this.channelClickListener = channelClickListener;
        // getViews must run first, because setViews dereferences ivCover, tvOriPrice and
        // btnAction, which getViews assigns.
        getViews(itemView);
        setViews();
    }

    private void getViews(View itemView) {
        ivCover = (NetworkImageView) itemView.findViewById(R.id.iv_big_img);
        tvName = (TextView) itemView.findViewById(R.id.tv_big_img_name);
        tvCurPrice = (TextView) itemView.findViewById(R.id.tv_big_img_cur_price);
        tvOriPrice = (TextView) itemView.findViewById(R.id.tv_big_img_ori_price);
        btnAction = (ImageView) itemView.findViewById(R.id.btn_big_img_action);

        if (!isList) {
            tvAuthor = (TextView) itemView.findViewById(R.id.tv_big_img_author);
            tvIntro = (TextView) itemView.findViewById(R.id.tv_big_img_intro);
        }
    }

    private void setViews() {
        ViewGroup.LayoutParams ivLP = ivCover.getLayoutParams();
        // The cover is sized once per holder, not per bind; the float sizes are truncated, so
        // 120.8f becomes 120 pixels.
        ivLP.width = (int) ivW;
        ivLP.height = (int) ivH;
        ivCover.setLayoutParams(ivLP);

        // setFlags replaces all existing paint flags with strike-through plus anti-aliasing, so
        // the original price is drawn crossed out.
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);

        // In store mode the button is hidden with INVISIBLE, so it keeps its layout space, and
        // only the whole item receives clicks.
        if (isStore) {
            btnAction.setVisibility(View.INVISIBLE);
            itemView.setOnClickListener(this);
        } else {
            btnAction.setVisibility(View.VISIBLE);
            ivCover.setOnClickListener(this);
            btnAction.setOnClickListener(this);
        }
    }

    public void bindModel(int position, Book book) {
        this.book = book;

        // The position is used only to compute this row's grid margins.
        setMargin(position);

        String cover = book.cover;

        String coverUrl = ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier, cover, 3);

        ImageTool.setImageUrl(ivCover, coverUrl, true);

        TextTool.setText(tvName, book.name);

        Resources resources = MyApplication.instance.getResources();
        UITool.setListPrice(book, resources, tvCurPrice, tvOriPrice);

        // The returned type is kept so that later clicks follow the same state the button was
        // configured for in this bind.
        freeType = UITool.setBtnAction(isSinglePackage, book, btnAction, isStore);

        // Only in non-list mode, because the author and intro views are null otherwise.
        if (!isList) {
            TextTool.setText(tvAuthor, book.author);
            TextTool.setText(tvIntro, book.intro);
        }
    }

    private void setMargin(int position) {
        UITool.setMargin(position, itemView, spanCount, channelLineCount, marginH, marginB);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A click on the view with id root_big_img opens the book detail screen through the
            // listener.
            case R.id.root_big_img:
                channelClickListener.onClickBookDetail(book);
                break;
            case R.id.iv_big_img:
                // books without trial pages need payment or login before opening
                if (book.trialPage == 0) {
                    // For example, trialPage 0 with freeType 2 starts a purchase, and trialPage 0
                    // with freeType 0 falls through and opens the book; any book with trial pages
                    // opens whatever its freeType is.
                    if (freeType == 2) {
                        buyClick();
                        return;
                    } else if (freeType == 1) {
                        channelClickListener.onClickToLogin();
                        return;
                    }
                }
                // Reached when the book has trial pages or when its freeType is neither 1 nor 2.
                BookViewerWorker.getInstance().openBookLoadingAct(book.id, false, book.companyId, book.companyIdentifier, book.identifier);
                break;
            case R.id.btn_big_img_action:
                actionClick();
                break;
        }
    }

    private void actionClick() {
        // Any freeType other than 1 or 2 makes the action button do nothing.
        switch (freeType) {
            case 1:
                channelClickListener.onClickToLogin();
                break;
            case 2:
                buyClick();
                break;
        }
    }

    private void buyClick() {
        // The amount sent to payment is the discounted price from TextTool, converted with
        // String.valueOf, so 9.9 becomes "9.9"; the package holders pass 2 in the second argument,
        // together with series data, where this passes 1.
        double curPrice = TextTool.calculateDiscountPrice(book);
        channelClickListener.onClickToPay(book.id, 1, book.name, String.valueOf(curPrice), book.companyIdentifier, book.identifier, book.companyId, book.cover);
    }
}
