/*
 * Draws one bookshelf tile for either a book (item.type 1) or a series (any other type). bindModel
 * first derives goodsActionType from charge, payment and download status, and only then uses it to
 * choose the bottom button, corner flag and progress bar, so those calls must keep that order. A
 * long click reveals the delete and bottom buttons, records the state in the shared
 * OnBSLongClickListener, and posts a runnable on the given Handler that hides them after a
 * configured delay. Taps on delete or bottom close that state and forward to
 * OnBSItemClickListener, which must be set before the first click.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.BookDownloadProgressBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.ShelfItem;
import com.bravano.vvportal.interfaces.OnBSLongClickListener;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.uiworker.BookshelfWorker;

public class BookshelfBodyHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {

    /**
     * These are the goodsActionType values. The bottomType codes sent to the listener use a
     * different numbering.
     */
    private final static int BOOK_ACTION_TYPE_DOWNLOADED = 0;
    private final static int BOOK_ACTION_TYPE_NEED_DOWNLOAD = 1;
    private final static int BOOK_ACTION_TYPE_NEED_BUY = 2;
    private final static int BOOK_ACTION_TYPE_NEED_LOGIN = 3;

    private View bookBg;
    private NetworkImageView cover;
    private ImageView ivBottom;
    private TextView tvBottom;
    private View bgBottom;
    private ImageView flag;
    public BookDownloadProgressBar pb;
    private View btnDelete;
    private TextView tvName;
    private TextView tvPrice;
    private TextView addCount;

    private ShelfItem item;
    public int position;

    /**
     * Code passed to onBSBottomClick: 1 download, 2 login, 3 buy, 4 downloading. setBottomGone
     * does not reset it, so it keeps the last value a button setter wrote.
     */
    private int bottomType;

    private boolean screenIsLand;

    /**
     * A location of 2 lets a long click show the delete button. A location of 1 refuses a long
     * click when the tile has no bottom button.
     */
    private int location;

    /**
     * 0 已下载
     * 1 需要下载
     * 2 需要购买
     * 3 需要登录
     */
    public int goodsActionType;

    private OnBSItemClickListener mOnBSItemClickListener;
    private final OnBSLongClickListener OnBSLongClickListener;

    public BookshelfBodyHolder(View itemView, boolean screenIsLand, OnBSLongClickListener OnBSLongClickListener,
                               Handler mHandler) {
        super(itemView);
        this.screenIsLand = screenIsLand;

        getViews(itemView);
        itemView.setOnLongClickListener(this);
        itemView.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        bgBottom.setOnClickListener(this);
        this.OnBSLongClickListener = OnBSLongClickListener;
        this.mHandler = mHandler;
        longClickHideRunnable = new LongClickHideRunnable();

        // Shrinks the cover width so a row of 6 (pad landscape), 4 (pad portrait) or 3 (phone)
        // tiles plus margins fits the screen, and never widens it. Example on a phone: width 340,
        // margins 20+10, screen 1080. Then book_width is 370, and 3*370=1110 > 1080, so the width
        // becomes 1080/3-30=330.
        int originaleWidth = (int) MyApplication.instance.getResources().getDimension(R.dimen.bs_book_bg_width);
        DisplayMetrics displayMetrics = DeviceInfoTool.getDisplayMetrics();

        int margin_h1 = (int) MyApplication.instance.getResources().getDimension(R.dimen.bs_book_layout_margin);
        int margin_h2 = (int) MyApplication.instance.getResources().getDimension(R.dimen.bs_book_margin_h);
        int margin_h = margin_h1 + margin_h2;
        int book_width = margin_h + originaleWidth;

        int screenWidth = displayMetrics.widthPixels;

        if (MyApplication.instance.isPad) {
            // The pad case reads the current orientation from DeviceInfoTool, not from the
            // screenIsLand field.
            if (DeviceInfoTool.screenIsLand()) {
                //pad横屏
                if (screenWidth <= book_width * 6) {
                    originaleWidth = screenWidth/6 - margin_h;
                }
            } else {
                //pad竖屏
                if (screenWidth <= book_width * 4) {
                    originaleWidth = screenWidth/4 - margin_h;
                }
            }
        } else {
            //phone
            if (screenWidth <= book_width * 3) {
                originaleWidth = screenWidth/3 - margin_h;
            }
        }

        // Height is 1.3 times the width, truncated: 330 gives 429.
        int originalHeight = (int) (originaleWidth * 1.3);

        ViewGroup.LayoutParams layoutParams = bookBg.getLayoutParams();
        layoutParams.height = originalHeight;
        layoutParams.width = originaleWidth;
        bookBg.setLayoutParams(layoutParams);
    }

    private void getViews(View view) {
        bookBg = view.findViewById(R.id.bs_book_bg);
        cover = (NetworkImageView) view.findViewById(R.id.bs_book_cover);
        ivBottom = (ImageView) view.findViewById(R.id.iv_bs_bottom_btn);
        tvBottom = (TextView) view.findViewById(R.id.tv_bs_bottom_btn);
        bgBottom = view.findViewById(R.id.bs_bottom_bg);
        flag = (ImageView) view.findViewById(R.id.bs_book_flag);
        pb = (BookDownloadProgressBar) view.findViewById(R.id.bs_pb);
        btnDelete = view.findViewById(R.id.btn_bs_delete);
        tvName = (TextView) view.findViewById(R.id.tv_bs_book_name);
        tvPrice = (TextView) view.findViewById(R.id.tv_bs_book_price);
        addCount = (TextView) view.findViewById(R.id.tv_add_count);
    }

    /**
     * True when the tile has no bottom button. Long-click handling reads it to decide whether to
     * reveal bgBottom or to refuse the gesture.
     */
    private boolean setBottomGoneFlag;
    /**
     * The order matters: goodsActionType must be set before the bottom button and progress bar are
     * chosen from it. The final two lines close any long-click state a recycled holder still
     * shows.
     */
    public void bindModel(ShelfItem item, int position, int location) {
        this.location = location;
        this.item = item;
        this.position = position;

        setCover(item);

        TextTool.setText(tvName, item.goods.name);

        Resources res = MyApplication.instance.getResources();

        setGoodsActionType(item, res);

        setBottomAfterCheckCharge(res);

        setProgress(item, res);

        setAddCount(item);

        btnDelete.setVisibility(View.INVISIBLE);
        bgBottom.setVisibility(View.INVISIBLE);
    }

    private void setAddCount(ShelfItem item) {
        // Only series show the badge, and only when their added-book count is nonzero.
        if (item.type == 2) {
            int addBookCount = ((Series)item.goods).addBookCount;
            if (addBookCount != 0) {
                addCount.setVisibility(View.VISIBLE);
                TextTool.setText(addCount,String.valueOf(addBookCount));
            } else {
                addCount.setVisibility(View.INVISIBLE);
            }
        } else {
            addCount.setVisibility(View.INVISIBLE);
        }
    }

    private void setCover(ShelfItem item) {
        String coverUrl;
        // Books use the device-sized cover, and series use their thumb with the orientation flag
        // passed to the constructor.
        if (item.type == 1) {
            coverUrl = ImageTool.getBookCoverUrl(item.goods.companyIdentifier,item.goods.identifier,item.goods.cover,
                    MyApplication.instance.isPad ? 2 : 1);
        } else {
            coverUrl = ImageTool.getSeriesCoverUrl(screenIsLand,item.goods.companyIdentifier,item.goods.identifier,
                    ((Series) item.goods).thumb);
        }

        ImageTool.setImageUrl(cover,coverUrl,true);
    }

    private void setProgress(ShelfItem item, Resources res) {
        // Items needing purchase or login always show an empty default bar. Otherwise dStatus
        // chooses: 0 gives the empty default bar, 3 hides the bar, 1 uses the downloading color, 2
        // the default color and 4 the waiting color, each with dProgress.
        if (goodsActionType == BOOK_ACTION_TYPE_NEED_BUY || goodsActionType == BOOK_ACTION_TYPE_NEED_LOGIN) {
            setProgressDef(res);
        } else {
            // The reset comes first, so a dStatus outside 0 to 4 leaves an empty default bar.
            setProgressDef(res);
            int dStatus = item.goods.dStatus;
            int dProgress = item.goods.dProgress;
            if (dStatus == 0) {
                setProgressDef(res);
            } else if (dStatus == 3) {
                pb.setVisibility(View.INVISIBLE);
            } else if (dStatus == 1) {
                pb.setVisibility(View.VISIBLE);
                pb.setProgressColor(res.getColor(R.color.bs_progress_downloading));
                pb.setProgress(dProgress);
            } else if (dStatus == 2) {
                pb.setVisibility(View.VISIBLE);
                pb.setProgressColor(res.getColor(R.color.bs_progress_default));
                pb.setProgress(dProgress);
            } else if (dStatus == 4) {
                pb.setVisibility(View.VISIBLE);
                pb.setProgressColor(res.getColor(R.color.bs_progress_waiting));
                pb.setProgress(dProgress);
            }
        }
    }

    private void setProgressDef(Resources res) {
        pb.setVisibility(View.VISIBLE);
        pb.setProgressColor(res.getColor(R.color.bs_progress_default));
        pb.setProgress(0);
    }

    private void setGoodsActionType(ShelfItem item, Resources res) {
        if (item.type == 1) {
            setBookActionType(item, res);
        } else {
            setSeriesActionType(item, res);
        }
    }

    private void setBookActionType(ShelfItem item, Resources res) {
        int charge = ((Book)item.goods).charge;
        // Charge 3 needs payed 2, otherwise the tile asks for purchase and shows the price. Charge
        // 2 asks for login only when unpaid and the member type is 2, and it always shows reading
        // progress. Charge 1 always goes to the download state. Other charge values set nothing
        // here.
        if (charge == 3) {
            if (item.goods.payed == 2) {
                setGoodsActionTypeOnDownload(item);
                setBookPageNo(item, res);
            } else {
                goodsActionType = BOOK_ACTION_TYPE_NEED_BUY;
                setBookPrice(item, res);
            }
        } else if (charge == 2) {
            if (item.goods.payed == 2) {
                setGoodsActionTypeOnDownload(item);
            } else if (MyApplication.instance.member.type == 2) {
                goodsActionType = BOOK_ACTION_TYPE_NEED_LOGIN;
            } else {
                setGoodsActionTypeOnDownload(item);
            }
            setBookPageNo(item, res);
        } else if (charge == 1) {
            setGoodsActionTypeOnDownload(item);
            setBookPageNo(item, res);
        }
    }

    private void setGoodsActionTypeOnDownload(ShelfItem item) {
        // Only dStatus 3 counts as downloaded; any other status means the tile still needs a
        // download.
        if (item.goods.dStatus != 3) {
            goodsActionType = BOOK_ACTION_TYPE_NEED_DOWNLOAD;
        } else {
            goodsActionType = BOOK_ACTION_TYPE_DOWNLOADED;
        }
    }

    private void setSeriesActionType(ShelfItem item, Resources res) {
        // A paid series shows its book count; an unpaid one asks for purchase and shows its
        // current price.
        if (item.goods.payed == 2) {
            setGoodsActionTypeOnDownload(item);
            setSeriesCount(item, res);
        } else {
            goodsActionType = BOOK_ACTION_TYPE_NEED_BUY;
            setSeriesPrice(item, res);
        }
    }

    private void setBottomAfterCheckCharge(Resources res) {
        // setBottomGone first resets the flag to true and hides the corner flag, so each case
        // below starts from a clean state. The downloading case never touches the corner flag, so
        // it stays hidden.
        setBottomGone();

        switch (goodsActionType) {
            case BOOK_ACTION_TYPE_DOWNLOADED:
                setBottomGone();
                break;
            case BOOK_ACTION_TYPE_NEED_DOWNLOAD:
                // Status 1 (downloading) and 4 (waiting) both show the downloading button instead
                // of the download button.
                if (item.goods.dStatus == 1
                     ||  item.goods.dStatus == 4) {
                    setBottomDownloading(res);
                } else {
                    setBottomDownload(res);
                }
                break;
            case BOOK_ACTION_TYPE_NEED_BUY:
                setBottomBuy(res);
                break;
            case BOOK_ACTION_TYPE_NEED_LOGIN:
                setBottomLogin(res);
                break;
        }
    }

    private void setSeriesPrice(ShelfItem item, Resources res) {
        TextTool.setCurPrice(res,tvPrice,item.goods.curPrice);
    }

    private void setSeriesCount(ShelfItem item, Resources res) {
        // The count is the size of the series' book list, placed between the two string resources.
        TextTool.setText(tvPrice,res.getString(R.string.series_count1) + ((Series) item.goods).mBooks.size() + res.getString(R.string.series_count2));
    }

    private void setBookPrice(ShelfItem item, Resources res) {
        double price = TextTool.calculateDiscountPrice((Book)item.goods);
        TextTool.setCurPrice(res,tvPrice,price);
    }

    private void setBookPageNo(ShelfItem item, Resources res) {
        int lastPageNo = ((Book)item.goods).lastPageNo;
        // Reading progress is truncated to a whole percent but shown as at least 1 once any page
        // was read. Example: 2 of 250 pages gives 0.8, which becomes 1%, and 125 of 250 gives 50%.
        if (lastPageNo == 0) {
            TextTool.setText(tvPrice,res.getString(R.string.not_read));
        } else {
            int pagePer = (int) (1.0 * lastPageNo / ((Book) item.goods).page * 100);
            if (pagePer == 0) {
                pagePer = 1;
            }
            TextTool.setText(tvPrice,res.getString(R.string.has_read) + pagePer + "%");
        }
    }

    private void setBottomGone() {
        setBottomGoneFlag = true;
        flag.setVisibility(View.INVISIBLE);
    }

    private void setBottomBuy(Resources res) {
        setBottomGoneFlag = false;
        bottomType = 3;
        bgBottom.setBackgroundColor(res.getColor(R.color.bs_btn_bg_buy));
        TextTool.setText(tvBottom,res.getString(R.string.bs_btn_buy));
        ivBottom.setImageResource(R.mipmap.ic_bookshelf_buy);

        flag.setVisibility(View.VISIBLE);
        flag.setImageResource(R.mipmap.ic_bs_flag_probation);
    }

    private void setBottomLogin(Resources res) {
        setBottomGoneFlag = false;
        bottomType = 2;
        bgBottom.setBackgroundColor(res.getColor(R.color.bs_btn_bg_free));
        TextTool.setText(tvBottom,res.getString(R.string.bs_btn_login));
        ivBottom.setImageResource(R.mipmap.ic_bookshelf_member_free);

        flag.setVisibility(View.VISIBLE);
        flag.setImageResource(R.mipmap.ic_bs_flag_free);
    }

    private void setBottomDownloading(Resources res) {
        setBottomGoneFlag = false;
        bottomType = 4;
        bgBottom.setBackgroundColor(res.getColor(R.color.bs_btn_bg_download));
        TextTool.setText(tvBottom,res.getString(R.string.bs_btn_downloading));
        ivBottom.setImageResource(R.mipmap.ic_bookshelf_downloading);
    }

    private void setBottomDownload(Resources res) {
        setBottomGoneFlag = false;
        bottomType = 1;
        bgBottom.setBackgroundColor(res.getColor(R.color.bs_btn_bg_download));
        TextTool.setText(tvBottom,res.getString(R.string.bs_btn_download));
        ivBottom.setImageResource(R.mipmap.ic_bookshelf_download);

        flag.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Delete and bottom taps first close the long-click state and then forward the tap. A tap
        // on the tile itself is ignored while BookshelfWorker.checkLongClick returns true.
        if (!UITool.quickClick()) {
            int id = v.getId();

            if (id == R.id.btn_bs_delete) {
                setLongClickHide();
                mOnBSItemClickListener.onBSDeleteClick(v, position, item);
            } else if (id == R.id.bs_bottom_bg) {
                setLongClickHide();
                mOnBSItemClickListener.onBSBottomClick(v, position, item, bottomType);
            } else {
                if (!BookshelfWorker.checkLongClick(OnBSLongClickListener)) {
                    // books without trial pages go straight to login or purchase
                    if (item.type == 1 && ((Book)item.goods).trialPage == 0) {
                        // Codes 2 and 3 match the bottomType values of setBottomLogin and
                        // setBottomBuy, so the listener handles this like a bottom-button tap.
                        if (goodsActionType == BOOK_ACTION_TYPE_NEED_LOGIN) {
                            mOnBSItemClickListener.onBSBottomClick(v, position, item, 2);
                            return;
                        } else if (goodsActionType == BOOK_ACTION_TYPE_NEED_BUY) {
                            mOnBSItemClickListener.onBSBottomClick(v, position, item, 3);
                            return;
                        }
                    }
                    mOnBSItemClickListener.onBSBookClick(v, position, item);
                }
            }
        }
    }


    private final Handler mHandler;
    private final LongClickHideRunnable longClickHideRunnable;

    private void showLongClick(int position) {
        // Any pending hide is cancelled first, so the dismiss delay restarts from this long click.
        cancelRunnable();
        OnBSLongClickListener.setLongClickFlag(true, position);
        if (location == 2) {
            btnDelete.setVisibility(View.VISIBLE);
        }
        if (!setBottomGoneFlag) {
            bgBottom.setVisibility(View.VISIBLE);
        }

        addCount.setVisibility(View.INVISIBLE);

        // The delay comes from an integer resource and is passed to postDelayed, which counts it
        // in milliseconds.
        mHandler.postDelayed(longClickHideRunnable, MyApplication.instance.getResources().getInteger(R.integer.bs_long_click_dismiss_time));
    }


    /**
     * Clears the shared flag with position -1, hides both buttons, and restores the series badge
     * that showLongClick hid.
     */
    private void setLongClickHide() {
        cancelRunnable();
        OnBSLongClickListener.setLongClickFlag(false, -1);
        bgBottom.setVisibility(View.INVISIBLE);
        btnDelete.setVisibility(View.INVISIBLE);

        setAddCount(item);
    }

    /**
     * The shared flag is checked again when the runnable fires, so nothing is hidden if the
     * long-click state was already closed.
     */
    class LongClickHideRunnable implements Runnable{

        @Override
        public void run() {
            boolean longClickFlag = OnBSLongClickListener.getLongClickFlag();
            if(longClickFlag) setLongClickHide();
        }
    }

    /**
     * Removes only this holder's hide runnable from the shared Handler; other callbacks stay
     * queued.
     */
    public void cancelRunnable() {
        mHandler.removeCallbacks(longClickHideRunnable);
    }

    /**
     * For location 1 with no bottom button, the method returns false and the event is not
     * consumed. Every other case consumes it, even when another long click is already active and
     * nothing is shown.
     */
    @Override
    public boolean onLongClick(View v) {

        boolean result = true;

        if (location == 1) {
            if (setBottomGoneFlag) {
                return false;
            }
        }

        if (!BookshelfWorker.checkLongClick(OnBSLongClickListener)) {
            showLongClick(position);
        }

        return result;
    }

    /**
     * onClick calls this listener without a null check, so it must be set before the tile can be
     * tapped.
     */
    public void setOnBSItemClickListener(OnBSItemClickListener mOnBSItemClickListener) {
        this.mOnBSItemClickListener = mOnBSItemClickListener;
    }

    /**
     * The position passed back is the one stored by the last bindModel call.
     */
    public interface OnBSItemClickListener {
        void onBSBookClick(View v,int position,ShelfItem item);
        void onBSBottomClick(View v,int position,ShelfItem item,int bottomType);
        void onBSDeleteClick(View v,int position,ShelfItem item);
    }
}
