/*
 * Shows the bookshelf header: up to four recently read book covers on phones and up to six on
 * tablets, laid over a background image or a default placeholder. The constructor finds the views,
 * wires the cover clicks and sizes each cover once from dimension resources, shrinking them to fit
 * narrow screens. Each bindModel call stores the record list, then hides the unused cover slots
 * and loads covers into the rest. A cover tap is mapped back to its record by list index and
 * passed to the record listener with an action type. setOnRecordClickListener must be called
 * before any cover can be tapped.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ReadRecord;
import com.bravano.vvportal.interfaces.OnBSLongClickListener;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

import java.util.ArrayList;
import java.util.Random;

/**
 * The slot fields come in pairs: groupN is the container whose visibility is switched, and
 * ivRecordN is the image inside it that receives clicks. Slots 5 and 6 are only looked up on
 * tablets and stay null on phones.
 */
public class BookshelfHeadHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private View bgView;
    private View bgMask;
    private View defGroup;
    private View group1;
    private View group2;
    private View group3;
    private View group4;
    private View group5;
    private View group6;
    private NetworkImageView ivRecord1;
    private NetworkImageView ivRecord2;
    private NetworkImageView ivRecord3;
    private NetworkImageView ivRecord4;
    private NetworkImageView ivRecord5;
    private NetworkImageView ivRecord6;

    /**
     * Holds the list from the last bindModel call; onClick reads it by index, so a cover's
     * position in the list decides which book a tap opens.
     */
    private ArrayList<ReadRecord> records;

    private OnRecordClickListener mOnRecordClickListener;
    private final OnBSLongClickListener adapter;

    /**
     * Height-to-width ratio of a cover, set by initWidthRatio before any size calculation uses it.
     */
    private double ratio;

    public interface OnRecordClickListener {
        void onRecordClick(Book book, int actionType);
    }

    /**
     * The adapter is kept only so onClick can ask BookshelfWorker whether a long click is in
     * progress and skip the tap.
     */
    public BookshelfHeadHolder(View itemView, OnBSLongClickListener adapter) {
        super(itemView);
        getViews(itemView);
        setViews();
        this.adapter = adapter;

        // Must run before setOriWidthIfScreenSmall, which multiplies and divides by ratio; with
        // ratio still 0 every shrunk height would become 0 and the width division would not give a
        // usable width.
        initWidthRatio();
        int originalWidth = (int) MyApplication.instance.getResources().getDimension(R.dimen.bs_read_record_odd_width);
        int originalHeight = (int) MyApplication.instance.getResources().getDimension(R.dimen.bs_read_record_odd_height);
        int original2Width = (int) MyApplication.instance.getResources().getDimension(R.dimen.bs_read_record2_odd_width);
        int original2Height = (int) MyApplication.instance.getResources().getDimension(R.dimen.bs_read_record2_odd_height);
        int original4Width = (int) MyApplication.instance.getResources().getDimension(R.dimen.bs_read_record4_odd_width);
        int original4Height = (int) MyApplication.instance.getResources().getDimension(R.dimen.bs_read_record4_odd_height);
        int record2Margint = (int) MyApplication.instance.getResources().getDimension(R.dimen.bs_read_record2_margin_t);
        int record4Margint = (int) MyApplication.instance.getResources().getDimension(R.dimen.bs_read_record4_margin_t);

        DisplayMetrics displayMetrics = DeviceInfoTool.getDisplayMetrics();
        // Only the first six returned values are sizes; the two margins go in to derive the
        // smaller slot heights and are not returned.
        int[] vals = setOriWidthIfScreenSmall(originalWidth,originalHeight,original2Width,original2Height,original4Width,
                original4Height,record2Margint,record4Margint,displayMetrics.widthPixels);

        originalWidth = vals[0];
        originalHeight = vals[1];
        original2Width = vals[2];
        original2Height = vals[3];
        original4Width = vals[4];
        original4Height = vals[5];

        // Slots 1, 3 and 5 use the full size, slot 2 (and 6) the size reduced by the second
        // margin, and slot 4 the size reduced by the fourth margin, giving a staggered row.
        setIvHeight(ivRecord1, originalHeight, originalWidth, false);
        setIvHeight(ivRecord3, originalHeight, originalWidth, false);

        setIvHeight(ivRecord2, original2Height, original2Width, false);
        setIvHeight(ivRecord4, original4Height, original4Width, false);

        if (MyApplication.instance.isPad) {
            setIvHeight(ivRecord5, originalHeight, originalWidth, false);
            setIvHeight(ivRecord6, original2Height, original2Width, false);
        }
    }

    /**
     * Returns {width, height, width2, height2, width4, height4}, unchanged unless the screen is
     * too narrow for a full row of full-size covers: six per row on landscape tablets, five on
     * portrait tablets, four on phones. Then the full width becomes an equal share of the screen
     * less a fixed gutter, the height follows from ratio, and each reduced slot drops its margin
     * from that height and gets its width back through ratio. Example on a phone with a 200 px
     * dimension and a 720 px screen: 720 <= 800, width = (720 - 20) / 4 = 175, height = (int) (175
     * * 1.34) = 234; with a 20 px margin, height2 = 214 and width2 = (int) (214 / 1.34) = 159.
     */
    private int[] setOriWidthIfScreenSmall(int originaleWidth, int originalHeight, int original2eWidth, int original2Height, int original4Width, int original4Height, int record2Margint, int record4Margint, int screenWidth) {

        if (MyApplication.instance.isPad) {
            if (DeviceInfoTool.screenIsLand()) {
                if (screenWidth <= originaleWidth * 6) {
                    originaleWidth = (screenWidth - 40) / 6;
                    originalHeight = (int) (originaleWidth * ratio);
                    original2Height = originalHeight - record2Margint;
                    original2eWidth = (int) (original2Height / ratio);
                    original4Height = originalHeight - record4Margint;
                    original4Width = (int) (original4Height / ratio);
                }
            } else {
                if (screenWidth <= originaleWidth * 5) {
                    originaleWidth = (screenWidth - 40) / 5;
                    originalHeight = (int) (originaleWidth * ratio);
                    original2Height = originalHeight - record2Margint;
                    original2eWidth = (int) (original2Height / ratio);
                    original4Height = originalHeight - record4Margint;
                    original4Width = (int) (original4Height / ratio);
                }
            }
        } else {
            if (screenWidth <= originaleWidth * 4) {
                originaleWidth = (screenWidth - 20) / 4;
                originalHeight = (int) (originaleWidth * ratio);
                original2Height = originalHeight - record2Margint;
                original2eWidth = (int) (original2Height / ratio);
                original4Height = originalHeight - record4Margint;
                original4Width = (int) (original4Height / ratio);
            }
        }
        return new int[]{originaleWidth,originalHeight,original2eWidth,original2Height,original4Width,original4Height};
    }

    private void setViews() {
        ivRecord1.setOnClickListener(this);
        ivRecord2.setOnClickListener(this);
        ivRecord3.setOnClickListener(this);
        ivRecord4.setOnClickListener(this);
        if (MyApplication.instance.isPad) {
            ivRecord5.setOnClickListener(this);
            ivRecord6.setOnClickListener(this);
        }
    }

    /**
     * The item view itself is kept as bgView so setBg can paint the background of the whole
     * header.
     */
    private void getViews(View view) {
        bgView = view;
        bgMask = view.findViewById(R.id.bs_bg_mask);
        defGroup = view.findViewById(R.id.bs_header_group);
        ivRecord1 = view.findViewById(R.id.iv_read_record1);
        ivRecord2 = view.findViewById(R.id.iv_read_record2);
        ivRecord3 = view.findViewById(R.id.iv_read_record3);
        ivRecord4 = view.findViewById(R.id.iv_read_record4);
        group1 = view.findViewById(R.id.rl_read_record1);
        group2 = view.findViewById(R.id.rl_read_record2);
        group3 = view.findViewById(R.id.rl_read_record3);
        group4 = view.findViewById(R.id.rl_read_record4);
        if (MyApplication.instance.isPad) {
            ivRecord5 = view.findViewById(R.id.iv_read_record5);
            ivRecord6 = view.findViewById(R.id.iv_read_record6);
            group5 = view.findViewById(R.id.rl_read_record5);
            group6 = view.findViewById(R.id.rl_read_record6);
        }
    }

    private void initWidthRatio() {
        ratio = 1.34;

        if (MyApplication.instance.isPad) {
            ratio = 1.33;
        }
    }

    /**
     * With resizeFlag the height is a random value below h (phones: h - 50 to h - 11, tablets: h -
     * 60 to h - 11, from nextInt's exclusive bound) and the width follows from ratio, ignoring w;
     * without it w and h are applied as given, which is the only mode the constructor uses.
     */
    private void setIvHeight(View view, int h, int w, boolean resizeFlag) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();

        if (resizeFlag) {
            int height;
            if (MyApplication.instance.isPad) {
                height = new Random().nextInt(50) + (h - 60);
            } else {
                height = new Random().nextInt(40) + (h - 50);
            }

            lp.height = height;
            lp.width = (int) (height / ratio);
        } else {
            lp.width = w;
            lp.height = h;
        }

        view.setLayoutParams(lp);
    }

    /**
     * The tablet check keeps this from touching group5, which is never looked up on phones.
     */
    private void hideIv5() {
        if (MyApplication.instance.isPad) {
            group5.setVisibility(View.GONE);
        }
    }

    private void hideIv6() {
        if (MyApplication.instance.isPad) {
            group6.setVisibility(View.GONE);
        }
    }

    /**
     * An empty list restores the default background and placeholder through setBg(null); a
     * non-empty list only hides the placeholder and leaves whatever background setBg last set.
     */
    public void bindModel(ArrayList<ReadRecord> records) {
        boolean isLand = DeviceInfoTool.screenIsLand();
        this.records = records;
        int size = records.size();

        if (size == 0) {
            setBg(null);
        } else {
            defGroup.setVisibility(View.GONE);
        }

        // Hiding runs before setCover so that, when a recycled holder is bound to a shorter list,
        // slots left visible by the previous binding are turned off.
        hideIV(size);
        setCover(records, isLand, size);
    }

    /**
     * Each index from 0 up to size makes its slot visible and loads that book's cover, using the
     * larger cover variant (2) on tablets; indices past 5 fall into default and are dropped. The
     * sixth cover is shown only in landscape and explicitly hidden in portrait.
     */
    private void setCover(ArrayList<ReadRecord> records, boolean isLand, int size) {
        for (int i = 0; i < size; i++) {
            Book book = records.get(i).book;
            switch (i) {
                case 0:
                    group1.setVisibility(View.VISIBLE);
                    String coverUrl = ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier, book.cover, (MyApplication.instance.isPad ? 2 : 1));
                    ImageTool.setImageUrl(ivRecord1, coverUrl, true);
                    break;
                case 1:
                    group2.setVisibility(View.VISIBLE);
                    coverUrl = ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier, book.cover, (MyApplication.instance.isPad ? 2 : 1));
                    ImageTool.setImageUrl(ivRecord2, coverUrl, true);
                    break;
                case 2:
                    group3.setVisibility(View.VISIBLE);
                    coverUrl = ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier, book.cover, (MyApplication.instance.isPad ? 2 : 1));
                    ImageTool.setImageUrl(ivRecord3, coverUrl, true);
                    break;
                case 3:
                    group4.setVisibility(View.VISIBLE);
                    coverUrl = ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier, book.cover, (MyApplication.instance.isPad ? 2 : 1));
                    ImageTool.setImageUrl(ivRecord4, coverUrl, true);
                    break;
                case 4:
                    group5.setVisibility(View.VISIBLE);
                    coverUrl = ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier, book.cover, (MyApplication.instance.isPad ? 2 : 1));
                    ImageTool.setImageUrl(ivRecord5, coverUrl, true);
                    break;
                case 5:
                    if (isLand) {
                        group6.setVisibility(View.VISIBLE);
                        coverUrl = ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier, book.cover, (MyApplication.instance.isPad ? 2 : 1));
                        ImageTool.setImageUrl(ivRecord6, coverUrl, true);
                    } else {
                        group6.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The cases fall through on purpose: a size of n hides every slot from n + 1 to 6, e.g. size 2
     * hides groups 3, 4, 5 and 6, while 6 or more hides nothing.
     */
    private void hideIV(int size) {
        switch (size) {
            case 0:
                group1.setVisibility(View.GONE);
            case 1:
                group2.setVisibility(View.GONE);
            case 2:
                group3.setVisibility(View.GONE);
            case 3:
                group4.setVisibility(View.GONE);
            case 4:
                hideIv5();
            case 5:
                hideIv6();
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are dropped while a long click is active on the adapter or when they follow the
        // previous tap too quickly.
        if (BookshelfWorker.checkLongClick(adapter) || UITool.quickClick()) return;

        ReadRecord record = null;

        // Covers are only made visible for indices the bound list has, so the index picked here
        // matches an entry of records.
        switch (v.getId()) {
            case R.id.iv_read_record1:
                record = records.get(0);
                break;
            case R.id.iv_read_record2:
                record = records.get(1);
                break;
            case R.id.iv_read_record3:
                record = records.get(2);
                break;
            case R.id.iv_read_record4:
                record = records.get(3);
                break;
            case R.id.iv_read_record5:
                record = records.get(4);
                break;
            case R.id.iv_read_record6:
                record = records.get(5);
                break;
            default:
                break;
        }

        if (record != null) {
            recordClick(record.book);
        }
    }

    /**
     * Action type 1 or 2 from UITool.getBookFreeType is forwarded only when the book has no trial
     * pages (trialPage == 0); every other case, including any trial pages, reports 0.
     */
    private void recordClick(Book book) {
        int actionType = UITool.getBookFreeType(book);
        if (book.trialPage == 0) {
            if (actionType == 1) {
                mOnRecordClickListener.onRecordClick(book, 1);
                return;
            } else if (actionType == 2) {
                mOnRecordClickListener.onRecordClick(book, 2);
                return;
            }
        }
        mOnRecordClickListener.onRecordClick(book, 0);
    }

    public void setOnRecordClickListener(OnRecordClickListener listener) {
        this.mOnRecordClickListener = listener;
    }

    /**
     * A bitmap replaces the background and shows the mask over it while hiding the placeholder
     * group; null goes back to the plain header color, no mask and the placeholder shown.
     */
    public void setBg(Bitmap bm) {
        if (bm != null) {
            BitmapDrawable bd = new BitmapDrawable(MyApplication.instance.getResources(), bm);
            bgView.setBackground(bd);
            bgMask.setVisibility(View.VISIBLE);
            defGroup.setVisibility(View.GONE);
        } else {
            bgView.setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.bg_bs_header));
            bgMask.setVisibility(View.GONE);
            defGroup.setVisibility(View.VISIBLE);
        }
    }
}
