/*
 * Binds one purchased item to a list row: a cover image, name, author and category lines, and a
 * download button whose look and clickability follow the item's download status. bindModel stores
 * the item and its position, picks a book or series cover URL, fills the texts, then calls
 * setBtnDownload, which also records btnType. onClick reads that stored btnType and item, so a
 * bind must happen before clicks are handled. Clicks reach the listener given through
 * setOnPurchaseAddCollClickListener.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Purchase;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;

public class PurchaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Button states recorded in btnType by setBtnDownload; only DOWNLOAD lets a button tap reach
     * the listener.
     */
    public static final int DOWNLOADED = 1;
    public static final int DOWNLOADING = 2;
    public static final int DOWNLOAD = 3;
    private TextView tvName;
    private TextView tvAuthor;
    private TextView tvCategory;
    private NetworkImageView cover;
    private TextView btnDownload;
    private Purchase purchase;
    public int position;
    private int btnType;
    private PurchaseClickListener purchaseClickListener;
    private boolean screenIsLand;

    public PurchaseHolder(View v,boolean screenIsLand) {
        super(v);
        this.screenIsLand = screenIsLand;
        getViews(v);
        setListeners();
    }


    private void setListeners() {
        btnDownload.setOnClickListener(this);
        cover.setOnClickListener(this);
        // Both views start clickable, but setBtnDownload resets the button's clickability on every
        // bind, so this value for the button holds only until the first bindModel.
        setBtnClickable(true);
    }

    private void getViews(View v) {
        cover = (NetworkImageView) v.findViewById(R.id.purchase_cover);
        tvName = (TextView) v.findViewById(R.id.tv_purchase_book_name);
        tvAuthor = (TextView) v.findViewById(R.id.tv_purchase_book_author);
        tvCategory = (TextView) v.findViewById(R.id.tv_purchase_book_category);
        btnDownload = (TextView) v.findViewById(R.id.btn_purchase_download);
    }

    public void bindModel(Purchase purchase, int position) {
        this.purchase = purchase;
        this.position = position;

        //封面
        String coverUrl;
        // Type 1 builds a book cover URL whose last argument is 2 on a pad and 1 otherwise; any
        // other type builds a series cover URL from the orientation flag instead.
        if(purchase.type == 1){
            coverUrl = ImageTool.getBookCoverUrl(purchase.companyIdentifier, purchase.identifier, purchase.cover, (MyApplication.instance.isPad)?2:1);
        }else {
            coverUrl = ImageTool.getSeriesCoverUrl(screenIsLand,purchase.companyIdentifier,purchase.identifier,purchase.cover);
        }
        ImageTool.setImageUrl(cover, coverUrl, true);

        //设置书名
        TextTool.setText(tvName, purchase.name);

        Resources res = MyApplication.instance.getResources();

        //设置作者
        if (!TextUtils.isEmpty(purchase.author)) {
            // The label string is prefixed to the author; a null or empty author passes null
            // instead of a bare label.
            TextTool.setText(tvAuthor, res.getString(R.string.book_detail_book_author) + purchase.author);
        } else {
            TextTool.setText(tvAuthor, null);
        }

        //设置分类
        if (!TextUtils.isEmpty(purchase.category)) {
            TextTool.setText(tvCategory, res.getString(R.string.book_detail_book_category) + purchase.category);
        } else {
            TextTool.setText(tvCategory, null);
        }

        //设置下载按钮
        setBtnDownload(purchase, res);

    }

    private void setBtnDownload(Purchase purchase, Resources res) {
        // Status 3 maps to DOWNLOADED and disables the button, 1 and 4 map to DOWNLOADING, and
        // every other value, e.g. 0 or 2, falls through to DOWNLOAD. Each branch sets
        // clickability, colour, background and text together, so a recycled row never keeps part
        // of an earlier state.
        if (purchase.dStatus == 3) {
            btnType = DOWNLOADED;
            btnDownload.setClickable(false);
            btnDownload.setTextColor(res.getColor(R.color.book_detail_book_mark_border));
            btnDownload.setBackground(res.getDrawable(R.drawable.bg_corner_purchase_downloaded));
            btnDownload.setText(res.getString(R.string.downloaded));
        } else if(purchase.dStatus == 1 || purchase.dStatus == 4){
            btnType = DOWNLOADING;
            // Stays clickable, but onClick forwards a button tap only in the DOWNLOAD state, so
            // taps here go nowhere.
            btnDownload.setClickable(true);
            btnDownload.setTextColor(res.getColor(R.color.white));
            btnDownload.setBackground(res.getDrawable(R.drawable.bg_corner_purchase_downloading));
            btnDownload.setText(res.getString(R.string.downloading));
        }else {
            btnType = DOWNLOAD;
            btnDownload.setClickable(true);
            btnDownload.setTextColor(res.getColor(R.color.white));
            btnDownload.setBackground(res.getDrawable(R.drawable.bg_corner_purchase_download));
            btnDownload.setText(res.getString(R.string.download));
        }
    }

    /**
     * Must be set before the first click, because onClick calls the listener without a null check.
     */
    public void setOnPurchaseAddCollClickListener(PurchaseClickListener purchaseClickListener) {
        this.purchaseClickListener = purchaseClickListener;
    }

    private void setBtnClickable(boolean clickable) {
        btnDownload.setClickable(clickable);
        cover.setClickable(clickable);
    }

    @Override
    public void onClick(View v) {
        // When UITool.quickClick() returns true the click is dropped for both the cover and the
        // button.
        if (!UITool.quickClick()) {
            switch (v.getId()) {
                case R.id.purchase_cover:
                    purchaseClickListener.onCoverClick(v, purchase, position);
                    break;
                case R.id.btn_purchase_download:
                    // This check is what keeps taps on a clickable DOWNLOADING button from
                    // reaching onDownloadClick.
                    if(btnType == DOWNLOAD)
                        purchaseClickListener.onDownloadClick(v, purchase, position);
                    break;
            }
        }
    }


    public interface PurchaseClickListener {
        void onCoverClick(View v, Purchase purchase, int position);
        void onDownloadClick(View v, Purchase purchase, int position);
    }
}
