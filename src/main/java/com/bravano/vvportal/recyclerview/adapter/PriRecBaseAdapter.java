/*
 * Abstract RecyclerView adapter that shows a list of Channel rows, choosing a view holder class
 * for each view type. The constructor sets span counts from the device kind and the orientation.
 * It then reads dimension resources and UITool results into pixel fields, which onCreateViewHolder
 * passes to each new holder. The normal and small banner sizes stay 0 until
 * initNormalSmallBannerSize is called. An empty channelList still reports one row, which is bound
 * as the placeholder holder. Attached big-banner holders are kept in bannerList so their galleries
 * can be started, stopped and released together.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.recyclerview.viewholder.ChannelNoneHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigBannerHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigCoverHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigImgHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookPackageContentHolder;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookPackageCoverHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BannerSliderHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.NormalBannerHolder;
import com.bravano.vvportal.tools.UITool;

import java.util.ArrayList;

public abstract class PriRecBaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row view types handled by onCreateViewHolder. Several of them share one layout and holder
     * class and differ only in the flags and sizes passed.
     */
    protected static final int TYPE_BANNER_LARGE = 1;
    protected static final int TYPE_BANNER_NORMAL = 2;
    protected static final int TYPE_BANNER_SMALL = 3;
    protected static final int TYPE_BANNER_SLIDER = 4;
    protected static final int TYPE_BIG_COVER = 5;
    protected static final int TYPE_BIG_IMG = 6;
    protected static final int TYPE_SMALL_IMG = 7;
    protected static final int TYPE_BIG_LIST = 8;
    protected static final int TYPE_SMALL_LIST = 9;
    protected static final int TYPE_BOOK_PACKAGE = 10;

    /**
     * Book-package view types, kept apart from the 1–10 range.
     */
    protected static final int TYPE_BOOK_PACKAGE_CONTENT = 1001;
    protected static final int TYPE_BOOK_PACKAGE_COVER = 1002;

    /**
     * Has no case in onCreateViewHolder, so it reaches the default branch and gets the placeholder
     * ChannelNoneHolder.
     */
    protected static final int TYPE_NONE = -1;

    protected final Context context;
    protected final PullRefreshRecyclerView ptr;
    protected final boolean screenIsLand;
    protected final BookSetChannelPageChangeListener channelPageSelectedListener;
    protected final BookSetChannelClickListener channelClickListener;
    /**
     * Supplied by the caller and read by adapter position in onBindViewHolder; a position with no
     * entry reads as 0 from SparseIntArray.get.
     */
    protected final SparseIntArray pagePositionArray;
    /**
     * Holds only the BigBannerHolders that are attached to the window. Entries are added in
     * onViewAttachedToWindow and removed in onViewDetachedFromWindow.
     */
    protected final ArrayList<BigBannerHolder> bannerList;
    /**
     * Must be read before iniBookSetSize runs, because the right group margins for the small and
     * big images are built from it.
     */
    private final float globalMarginH;
    protected boolean isSingleBook;
    protected boolean isPackageBook;
    protected boolean isSinglePackage;
    /**
     * True only when the app type is 3 or 5. It is passed to BigCoverHolder and BigImgHolder.
     */
    private boolean isStore;
    /**
     * The slider holder gets these references when it is created, so they must be set with
     * setRecommendListener before slider rows are created.
     */
    protected OnOpenMoreListener mOnOpenMoreListener;
    protected OnBookItemClickListener mOnBookItemClickListener;

    /**
     * Like the recommend listeners, this is read when a package-cover holder is created, not when
     * it is bound.
     */
    protected BookPackageCoverHolder.PackageCoverClickListener packageCoverClickListener;

    protected LayoutInflater layoutInflater;
    /**
     * The data rows. Each adapter position indexes this list directly when a holder is bound.
     */
    protected ArrayList<Channel> channelList;

    protected float singleRVPadding;
    protected float packageRVPadding;

    protected float bigCoverVPRealHeight;
    protected float bigCoverIVRealWidth;
    protected float bigCoverIVRealHeight;

    protected float globalMarginVSubtractShadow;

    private float listIndicatorMarginT;
    private float imgIndicatorMarginT;
    private float listPriceMargin;

    protected float normalHeight;
    protected float smallHeight;
    protected float normalWidth;
    protected float smallWidth;

    protected float normalMarginH;
    protected float normalMarginV;
    protected float smallMarginH;
    protected float smallMarginV;

    private float listPriceHeight;
    protected float packageGroupHeight;
    protected float packageGroupWidth;

    protected float normalGroupMargin;
    protected float smallGroupMargin;

    protected float bigListGroupMargin;
    protected float smallListGroupMargin;

    protected float bigImgGroupMarginL;
    protected float bigImgGroupMarginR;

    protected float packageBookHeight;
    protected float packageBookWidth;

    protected float packageContentPadBtnMargin;

    protected float packageMarginH;
    protected float packageMarginB;

    protected float bigImgWidth;
    protected float bigImgHeight;
    protected float bigImgMarginV;

    protected float smallImgHeight;
    protected float smallImgWidth;
    protected float smallImgMarginV;
    protected float smallImgMarginH;
    protected float smallImgGroupMarginL;
    protected float smallImgGroupMarginR;

    protected float smallListItemWidth;
    protected float smallListItemHeight;
    protected float smallListItemMarginH;
    protected float smallListItemMarginV;
    protected float bigListItemWidth;
    protected float bigListItemHeight;
    protected float bigListItemMarginH;
    protected float bigListItemMarginV;

    protected float tvListNameHeight;
    protected float tvListNameMarginT;
    protected float btnSmallListSize;
    protected float btnBigListSize;
    protected float btnSmallListMargin;
    protected float btnBigListMargin;

    protected int bigImgSpanCount;
    protected int smallImgSpanCount;

    protected int normalSpanCount;
    protected int smallSpanCount;

    protected int bigListSpanCount;
    protected int smallListSpanCount;

    protected float shadowL;
    protected float shadowB;

    /**
     * Top padding for the list when the first channel isn't type 1. It is the first-channel
     * dimension plus the title bar height.
     */
    protected float firstChannelNotBigMargin;

    /**
     * The order of steps matters. screenIsLand must be set before setSpanCount, which reads it.
     * The span counts must exist before iniBookSetSize passes them to UITool. iniBookSetSize sets
     * shadowL and shadowB, which initBigCoverPackageSize then uses.
     */
    public PriRecBaseAdapter(Context context, PullRefreshRecyclerView ptr, boolean screenIsLand, BookSetChannelPageChangeListener channelPageSelectedListener, BookSetChannelClickListener channelClickListener, SparseIntArray pagePositionArray, boolean isSingleBook, boolean isPackageBook) {
        this.context = context;
        this.ptr = ptr;
        this.screenIsLand = screenIsLand;
        setSpanCount();
        this.channelPageSelectedListener = channelPageSelectedListener;
        this.channelClickListener = channelClickListener;
        this.pagePositionArray = pagePositionArray;
        this.isSingleBook = isSingleBook;
        this.isPackageBook = isPackageBook;
        // True when either flag is set. It turns off the padding changes in
        // setBookSetAndStoreRVPadding and is passed to the big cover and image holders.
        this.isSinglePackage = isSingleBook || isPackageBook;
        this.layoutInflater = LayoutInflater.from(context);

        bannerList = new ArrayList<>();
        channelList = new ArrayList<>();

        isStore = MyApplication.instance.appInfo.appType == 3 || MyApplication.instance.appInfo.appType == 5;

        Resources res = context.getResources();
        globalMarginH = res.getDimension(R.dimen.global_margin_h);

        // Runs after globalMarginH is read and after setSpanCount, since both feed its
        // calculations.
        iniBookSetSize(res);
        initBigCoverPackageSize(res);
    }

    /**
     * Reads the margins and the image, list and button sizes from resources. It then takes the
     * list item sizes from UITool.calculateListSize, using the big and small list span counts and
     * the horizontal margin less the shadow.
     */
    private void iniBookSetSize(Resources res) {
        // Example: a first-channel dimension of 12px plus a 48px title bar gives 60px of padding.
        firstChannelNotBigMargin = res.getDimension(R.dimen.first_channel_not_big_banner) + res.getDimension(R.dimen.title_bar_height);
        globalMarginVSubtractShadow = res.getDimension(R.dimen.global_margin_v_subtract_shadow);

        //间距
        listIndicatorMarginT = res.getDimension(R.dimen.channel_item_margin_v);
        imgIndicatorMarginT = res.getDimension(R.dimen.channel_item_margin_v_subtract_shadow);
        shadowB = res.getDimension(R.dimen.card_shadow_vertical);
        shadowL = res.getDimension(R.dimen.card_shadow_horizontal);

        //大图
        bigImgHeight = res.getDimension(R.dimen.big_img_item_height);
        bigImgWidth = res.getDimension(R.dimen.big_img_item_width);
        bigImgMarginV = res.getDimension(R.dimen.big_img_item_margin_v);

        //小图
        smallImgHeight = res.getDimension(R.dimen.small_img_item_height);
        smallImgWidth = res.getDimension(R.dimen.small_img_item_width);
        smallImgMarginV = res.getDimension(R.dimen.small_img_item_margin_v);
        smallImgMarginH = res.getDimension(R.dimen.small_img_item_margin_h);

        float globalMarginHSubtractShadow = res.getDimension(R.dimen.global_margin_h_subtract_shadow);

        // Half of the item gap is taken from each group edge. For example, with a margin less
        // shadow of 16px and a gap of 8px, the left margin is 12px. With globalMarginH at 20px,
        // the right margin is 16px.
        smallImgGroupMarginL = globalMarginHSubtractShadow - smallImgMarginH / 2;
        smallImgGroupMarginR = globalMarginH - smallImgMarginH / 2;

        // Big images have no horizontal gap between items, so nothing is taken from these margins.
        bigImgGroupMarginL = globalMarginHSubtractShadow;
        bigImgGroupMarginR = globalMarginH;

        tvListNameMarginT = res.getDimension(R.dimen.banner_slider_book_name_margin_t);
        tvListNameHeight = res.getDimension(R.dimen.tv_list_name_height);
        btnSmallListMargin = res.getDimension(R.dimen.btn_small_list_margin);
        btnBigListMargin = res.getDimension(R.dimen.btn_big_list_margin);
        btnSmallListSize = res.getDimension(R.dimen.btn_small_img_size);
        btnBigListSize = res.getDimension(R.dimen.btn_small_img_size);

        listPriceHeight = res.getDimension(R.dimen.tv_store_price_height);
        listPriceMargin = res.getDimension(R.dimen.banner_slider_book_price_margin_t);

        //cal size
        float[] list_size = UITool.calculateListSize(res, screenIsLand, bigListSpanCount, smallListSpanCount, globalMarginHSubtractShadow, shadowL);
        // small width height margin
        smallListItemWidth = list_size[0];
        // The calculateListSize result is read by fixed index. Indices 0–3 hold the small-list
        // width, height, horizontal margin and vertical margin, and indices 4–7 hold the same for
        // the big list. This order must match what UITool returns.
        smallListItemHeight = list_size[1];
        smallListItemMarginH = list_size[2];
        smallListItemMarginV = list_size[3];
        // big width height margin
        bigListItemWidth = list_size[4];
        bigListItemHeight = list_size[5];
        bigListItemMarginH = list_size[6];
        bigListItemMarginV = list_size[7];

        // As with the small images, half the item gap is taken from the margin less shadow. This
        // margin is used for both the left and right edges of list groups.
        bigListGroupMargin = globalMarginHSubtractShadow - bigListItemMarginH / 2;
        smallListGroupMargin = globalMarginHSubtractShadow - smallListItemMarginH / 2;
    }

    /**
     * Copies twelve values from UITool.calculateBigCoverAndPackageSize by position. Indices 0–3
     * cover the big cover and the single-book padding, and 4–11 cover the book-package layout. It
     * needs shadowL and shadowB, so it runs after iniBookSetSize.
     */
    private void initBigCoverPackageSize(Resources res) {
        float[] cal_list = UITool.calculateBigCoverAndPackageSize(res, shadowL, shadowB, isPackageBook, screenIsLand);
        bigCoverIVRealHeight = cal_list[0];
        bigCoverIVRealWidth = cal_list[1];
        singleRVPadding = cal_list[2];
        bigCoverVPRealHeight = cal_list[3];

        packageBookWidth = cal_list[4];
        packageBookHeight = cal_list[5];
        packageGroupHeight = cal_list[6];
        packageRVPadding = cal_list[7];
        packageGroupWidth = cal_list[8];
        packageContentPadBtnMargin = cal_list[9];
        packageMarginH = cal_list[10];
        packageMarginB = cal_list[11];
    }

    /**
     * The constructor never calls this. Until a subclass calls it, the normal and small banner
     * fields stay 0, and banner holders created before then get those zero sizes.
     */
    protected void initNormalSmallBannerSize(Resources res) {
        // Indices 0–3 are the normal height, width, horizontal margin and vertical margin, 4–7 are
        // the same for the small banner, and 8–9 are the two group margins.
        float[] cal_normal_small = UITool.calculateStoreSize(res, screenIsLand, globalMarginH, normalSpanCount, smallSpanCount);
        //normal
        normalHeight = cal_normal_small[0];
        normalWidth = cal_normal_small[1];
        normalMarginH = cal_normal_small[2];
        normalMarginV = cal_normal_small[3];
        //small
        smallHeight = cal_normal_small[4];
        smallWidth = cal_normal_small[5];
        smallMarginH = cal_normal_small[6];
        smallMarginV = cal_normal_small[7];

        //group margin
        normalGroupMargin = cal_normal_small[8];
        smallGroupMargin = cal_normal_small[9];
    }

    /**
     * Big images always use one column. Tablets use 2 normal, 4 small and 2 small-image columns.
     * Lists use 4 big and 6 small columns in landscape, and 3 and 5 in portrait. Phones use 1, 2
     * and 1, with lists at 2 and 3 whatever the orientation.
     */
    private void setSpanCount() {
        bigImgSpanCount = 1;
        if (MyApplication.instance.isPad) {
            //平板
            normalSpanCount = 2;
            smallSpanCount = 4;
            smallImgSpanCount = 2;
            if (screenIsLand) {
                //平板横屏
                bigListSpanCount = 4;
                smallListSpanCount = 6;
            } else {
                //平板竖屏
                bigListSpanCount = 3;
                smallListSpanCount = 5;
            }

        }else {
            //手机
            normalSpanCount = 1;
            smallSpanCount = 2;
            smallImgSpanCount = 1;
            bigListSpanCount = 2;
            smallListSpanCount = 3;
        }
    }

    /**
     * Only acts on holders now in bannerList, which are the attached ones.
     */
    public void startGallery() {
        for (BigBannerHolder holder : bannerList) {
            if (holder != null) {
                holder.startGallery();
            }
        }
    }

    public void stopGallery() {
        for (BigBannerHolder holder : bannerList) {
            if (holder != null) {
                holder.stopGallery();
            }
        }
    }

    //大banner
    public void releaseBigBannerData() {
        // Each listed holder drops its adapter data, and then the list is emptied. Holders that
        // attach again later are added back by onViewAttachedToWindow.
        for (BigBannerHolder holder : bannerList) {
            if (holder != null) {
                holder.releaseAdapterData();
            }
        }
        bannerList.clear();
    }

    /**
     * Throws IndexOutOfBoundsException while channelList is empty, even though getItemCount
     * reports 1 then.
     */
    protected Channel getItem(int position) {
        return channelList.get(position);
    }

    protected void setRecommendListener(OnOpenMoreListener onOpenMoreListener, OnBookItemClickListener onBookItemClickListener) {
        this.mOnOpenMoreListener = onOpenMoreListener;
        this.mOnBookItemClickListener = onBookItemClickListener;
    }

    protected void setBookSetListener(BookPackageCoverHolder.PackageCoverClickListener packageCoverClickListener) {
        this.packageCoverClickListener = packageCoverClickListener;
    }

    /**
     * Stops the gallery before the holder leaves bannerList, so a detached banner doesn't keep
     * running and the group calls skip it. remove takes out the first matching entry.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof BigBannerHolder) {
            BigBannerHolder bannerHolder = ((BigBannerHolder) holder);
            bannerHolder.stopGallery();
            bannerList.remove(bannerHolder);
        }
    }

    /**
     * Starts the gallery at once and records the holder, so startGallery and stopGallery reach
     * every banner on screen.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof BigBannerHolder) {
            BigBannerHolder bannerHolder = ((BigBannerHolder) holder);
            bannerHolder.startGallery();
            bannerList.add(bannerHolder);
        }
    }

    /**
     * Reports one row when there is no data, so the placeholder can be shown. Use getRealCount for
     * the true number of channels.
     */
    @Override
    public int getItemCount() {
        int size = channelList.size();
        if (size == 0) {
            size = 1;
        }
        return size;
    }

    public int getRealCount() {
        return channelList.size();
    }

    // Create new views(invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View view;
        // Any view type without a case here, such as TYPE_NONE, gets the holder_channel_none
        // layout and a ChannelNoneHolder.
        switch (viewType) {
            case TYPE_BANNER_LARGE:
                view = layoutInflater.inflate(R.layout.holder_big_banner, parent, false);
                vh = new BigBannerHolder(view, context, shadowB, channelPageSelectedListener, channelClickListener, screenIsLand);
                break;
            // The normal and small banners share the holder_normal_banner layout. They differ in
            // the isNormal flag, the span count and the size set from initNormalSmallBannerSize.
            case TYPE_BANNER_NORMAL:
                //普通banner
                vh = setNormalSmallBanner(parent,
                        true,
                        normalSpanCount,
                        normalHeight,
                        normalWidth,
                        normalMarginH,
                        normalMarginV,
                        normalGroupMargin
                );
                break;
            case TYPE_BANNER_SMALL:
                //小banner
                vh = setNormalSmallBanner(parent,
                        false,
                        smallSpanCount,
                        smallHeight,
                        smallWidth,
                        smallMarginH,
                        smallMarginV,
                        smallGroupMargin
                );
                break;
            // Passes the recommend listeners as they are now, which are null if
            // setRecommendListener hasn't run yet.
            case TYPE_BANNER_SLIDER:
                view = layoutInflater.inflate(R.layout.holder_banner_slider, parent, false);
                vh = new BannerSliderHolder(view, mOnBookItemClickListener, mOnOpenMoreListener);
                break;
            case TYPE_BIG_COVER:
                view = layoutInflater.inflate(R.layout.holder_big_cover, parent, false);
                vh = new BigCoverHolder(view,
                        context,
                        isStore,
                        isSingleBook,
                        isSinglePackage,
                        channelPageSelectedListener,
                        channelClickListener,
                        bigCoverIVRealHeight,
                        bigCoverIVRealWidth,
                        bigCoverVPRealHeight,
                        globalMarginVSubtractShadow);
                break;
            // Big images use a horizontal gap of 0, left and right margins that differ by the
            // shadow, and a button size and margin of 0, since the image holders have no list
            // button.
            case TYPE_BIG_IMG:
                //大图
                vh = setBigImgHolder(parent,
                        false,
                        true,
                        bigImgSpanCount,
                        bigImgHeight,
                        bigImgWidth,
                        bigImgMarginV,
                        0,
                        bigImgGroupMarginL,
                        bigImgGroupMarginR,
                        0,
                        0
                );
                break;
            // Like the big image, except with isBig set to false, the small span count, a real
            // horizontal gap, and group margins each reduced by half that gap.
            case TYPE_SMALL_IMG:
                //小图
                vh = setBigImgHolder(parent,
                        false,
                        false,
                        smallImgSpanCount,
                        smallImgHeight,
                        smallImgWidth,
                        smallImgMarginV,
                        smallImgMarginH,
                        smallImgGroupMarginL,
                        smallImgGroupMarginR,
                        0,
                        0
                );
                break;
            // The big and small lists set isList to true, so setBigImgHolder uses the list
            // indicator margin. They use the same group margin on both sides and pass a button
            // size and margin.
            case TYPE_BIG_LIST:
                vh = setBigImgHolder(parent,
                        true,
                        true,
                        bigListSpanCount,
                        bigListItemHeight,
                        bigListItemWidth,
                        bigListItemMarginV,
                        bigListItemMarginH,
                        bigListGroupMargin,
                        bigListGroupMargin,
                        btnBigListSize,
                        btnBigListMargin
                );
                break;
            case TYPE_SMALL_LIST:
                vh = setBigImgHolder(parent,
                        true,
                        false,
                        smallListSpanCount,
                        smallListItemHeight,
                        smallListItemWidth,
                        smallListItemMarginV,
                        smallListItemMarginH,
                        smallListGroupMargin,
                        smallListGroupMargin,
                        btnSmallListSize,
                        btnSmallListMargin
                );
                break;
            // Every package size comes from initBigCoverPackageSize, so the package holders depend
            // on the isPackageBook value passed to the constructor.
            case TYPE_BOOK_PACKAGE_CONTENT:
                view = layoutInflater.inflate(R.layout.holder_book_package_content, parent, false);
                vh = new BookPackageContentHolder(view,
                        context,
                        screenIsLand,
                        channelPageSelectedListener,
                        channelClickListener,
                        packageBookWidth,
                        packageBookHeight,
                        packageGroupHeight,
                        packageGroupWidth,
                        packageContentPadBtnMargin,
                        packageMarginH,
                        packageMarginB);
                break;
            // Reuses the big cover image sizes. packageCoverClickListener is passed as it is now,
            // so setBookSetListener has to run before these rows are created.
            case TYPE_BOOK_PACKAGE_COVER:
                view = layoutInflater.inflate(R.layout.holder_book_package_cover, parent, false);
                vh = new BookPackageCoverHolder(view,
                        screenIsLand,
                        channelClickListener,
                        bigCoverIVRealHeight,
                        bigCoverIVRealWidth,
                        packageCoverClickListener);
                break;
            default:
                view = layoutInflater.inflate(R.layout.holder_channel_none, parent, false);
                vh = new ChannelNoneHolder(view);
                break;
        }

        return vh;
    }

    /**
     * Builds the shared BigImgHolder from the holder_big_img layout for all four image and list
     * types. The fixed values passed are the shadow, the name label and price sizes, and the two
     * listeners.
     */
    @NonNull
    private RecyclerView.ViewHolder setBigImgHolder(ViewGroup parent,
                                                    boolean isList,
                                                    boolean isBig,
                                                    int spanCount,
                                                    float itemHeight,
                                                    float itemWidth,
                                                    float itemMarginV,
                                                    float itemMarginH,
                                                    float groupMarginL,
                                                    float groupMarginR,
                                                    float btnListSize,
                                                    float btnListMargin) {
        View view;
        RecyclerView.ViewHolder vh;
        view = layoutInflater.inflate(R.layout.holder_big_img, parent, false);

        // List rows use the channel item vertical margin. Image rows use the same margin less the
        // shadow.
        float indicatorMarginT = isList ? listIndicatorMarginT : imgIndicatorMarginT;

        vh = new BigImgHolder(view,
                context,
                isStore,
                screenIsLand,

                isList,
                isBig,
                isSinglePackage,

                spanCount,

                itemHeight,
                itemWidth,
                itemMarginV,
                itemMarginH,

                shadowB,

                tvListNameMarginT,
                tvListNameHeight,
                btnListMargin,

                btnListSize,
                groupMarginL,
                groupMarginR,

                indicatorMarginT,
                listPriceHeight,
                listPriceMargin,
                channelPageSelectedListener,
                channelClickListener);
        return vh;
    }

    /**
     * Builds a NormalBannerHolder from holder_normal_banner. rvMargin is the group margin for the
     * chosen banner size.
     */
    @NonNull
    private RecyclerView.ViewHolder setNormalSmallBanner(ViewGroup parent,
                                                         boolean isNormal,
                                                         int spanCount,
                                                         float height,
                                                         float width,
                                                         float marginH,
                                                         float marginV,
                                                         float rvMargin) {
        RecyclerView.ViewHolder vh;
        View view;
        view = layoutInflater.inflate(R.layout.holder_normal_banner, parent, false);
        vh = new NormalBannerHolder(view,
                context,
                screenIsLand,
                isNormal,
                spanCount,
                shadowB,
                height,
                width,
                marginH,
                marginV,
                rvMargin,
                channelPageSelectedListener,
                channelClickListener);
        return vh;
    }

    // Replace the contents of a view(invoked by the layout manager)  和数据挂钩
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The placeholder is bound without reading channelList. Every other holder indexes
        // channelList by position, so those holders can only be bound while the list has data.
        if (holder instanceof ChannelNoneHolder) {
            ((ChannelNoneHolder) holder).bindModel();
        }else {
            final Channel channel = channelList.get(position);
            // A missing entry gives 0, which is boxed here and passed to the holders that take a
            // pager position.
            Integer pagerPosition = pagePositionArray.get(position);
            // Every branch is an exact class test in a fixed order. A holder of a type not listed
            // gets no binding, and the package cover and slider holders get only the channel.
            if (holder instanceof BigCoverHolder) {
                ((BigCoverHolder) holder).bindModel(position, channel, pagerPosition);
            }else if (holder instanceof BigImgHolder) {
                ((BigImgHolder) holder).bindModel(position, channel, pagerPosition);
            }else if (holder instanceof BigBannerHolder) {
                ((BigBannerHolder) holder).bindModel(position, channel, pagerPosition);
            }else if (holder instanceof BookPackageContentHolder) {
                ((BookPackageContentHolder) holder).bindModel(position, channel, pagerPosition);
            }else if (holder instanceof BookPackageCoverHolder) {
                ((BookPackageCoverHolder) holder).bindModel(channel);
            }else if (holder instanceof NormalBannerHolder) {
                ((NormalBannerHolder) holder).bindModel(position, channel, pagerPosition);
            }else if (holder instanceof BannerSliderHolder) {
                ((BannerSliderHolder) holder).bindModel(channel);
            }
        }
    }

    /**
     * Does nothing for single-book or single-package screens. Otherwise a first channel of type 1
     * restores the default padding, and any other type sets the top margin.
     */
    protected void setBookSetAndStoreRVPadding(Channel channel) {
        if (!isSinglePackage) {
            if (channel.type == 1) {
                ptr.resetRVPadding();
            }else {
                // The float is cut down to a whole number of pixels, so a margin of 60.7px becomes
                // 60px.
                ptr.changeRVPadding((int) firstChannelNotBigMargin);
            }
        }
    }

}
