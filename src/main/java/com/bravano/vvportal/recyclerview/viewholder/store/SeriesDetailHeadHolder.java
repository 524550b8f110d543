/*
 * Builds the header row of a series detail list: the intro text, a cover image (with a blurred
 * backdrop in landscape), and, for some sellable series, a collect button plus a read-or-buy
 * button with prices. The cover is looked up first in the memory cache, then on disk in a
 * background task, and then over the network with Volley. Each later stage writes its bitmap back
 * into the caches before it. Cache keys are the MD5 of the URL; the blurred image uses the MD5 of
 * the URL plus ".blur". Loads finish asynchronously while the holder may have been rebound, so
 * every result is drawn only if the view's URL tag still matches. Button taps go to
 * OnSeriesDetailBtnClickListener, which must be set before any button is tapped, because onClick
 * calls it without a check.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.viewer.push.task.AsyncTask;
import com.bravano.vvportal.worker.task.BlurBitmapTask;

public class SeriesDetailHeadHolder extends RecyclerView.ViewHolder implements View.OnClickListener, BlurBitmapTask.BlurBitmapTaskCallback {

    /**
     * These are the values passed as type to onFreeClick: 0 when the button reads and 2 when it
     * buys.
     */
    public static final int FREE_TYPE_READ = 0;
    public static final int FREE_TYPE_BUY = 2;

    /**
     * Set by setBtnFreeToRead or setBtnFreeToBuy. If a binding skips both, it keeps its last
     * value.
     */
    private int btnFreeType;

    private View rlCover;
    private TextView tvIntro;
    private View headerBtnGroup;
    private TextView tvOriPrice;
    private TextView tvCurPrice;
    private TextView tvAddCol;
    private TextView tvFree;
    /**
     * Looked up only on pads and null otherwise. setNoSellType touches it only on pads.
     */
    private View headerGroup;
    private ImageView ivCover;
    /**
     * mask and ivBlur are null-checked before every use, because a layout may not include them.
     */
    private View mask;
    private ImageView ivBlur;

    private boolean screenIsLand;

    private SeriesDetail seriesDetail;

    private OnSeriesDetailBtnClickListener mOnSeriesDetailBtnClickListener;

    /**
     * getViews runs first, since setListeners and setViews both use the views it finds.
     */
    public SeriesDetailHeadHolder(View itemView, boolean screenIsLand) {
        super(itemView);
        this.screenIsLand = screenIsLand;
        getViews(itemView);
        setListeners();
        setViews();
    }

    private void setViews() {
        // setFlags replaces every paint flag, so anti-aliasing is listed again next to the
        // strike-through.
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        // The cover area's height comes from UITool and depends on the screen orientation.
        float ivHeight = UITool.setBigBannerSize(screenIsLand);
        ViewGroup.LayoutParams layoutParams = rlCover.getLayoutParams();
        layoutParams.height = (int) ivHeight;
        rlCover.setLayoutParams(layoutParams);
    }

    private void setListeners() {
        tvAddCol.setOnClickListener(this);
        tvFree.setOnClickListener(this);
    }

    private void getViews(View view) {
        rlCover = view.findViewById(R.id.rl_series_detail_series_cover);
        tvIntro = (TextView) view.findViewById(R.id.series_detail_series_intro);
        headerBtnGroup = view.findViewById(R.id.series_detail_header_btn);
        tvOriPrice = (TextView) view.findViewById(R.id.tv_series_ori_price);
        tvCurPrice = (TextView) view.findViewById(R.id.tv_series_cur_price);
        tvAddCol = (TextView) view.findViewById(R.id.tv_series_add_col);
        tvFree = (TextView) view.findViewById(R.id.tv_series_free);

        if (MyApplication.instance.isPad) {
            headerGroup = view.findViewById(R.id.ll_series_detail);
        }

        // The cover image, mask and blur image are searched for inside the cover container, not
        // the whole row.
        ivCover = (ImageView) rlCover.findViewById(R.id.iv_big_banner);
        mask = rlCover.findViewById(R.id.mask_big_banner);
        ivBlur = (ImageView) rlCover.findViewById(R.id.iv_big_banner_blur);
    }

    public void bindModel(SeriesDetail s) {
        seriesDetail = s;

        Resources res = MyApplication.instance.getResources();
        TextTool.setText(tvIntro, seriesDetail.intro);

        // The cover is set before the buttons. The two steps are independent, because setCover
        // reads only seriesDetail.series.
        setCover();
        setViewVisible(res);
    }

    private void setCover() {

        // The URL is built from the orientation and the series' company id, series id and cover
        // value.
        String coverUrl = ImageTool.getSeriesCoverUrl(screenIsLand, seriesDetail.series.companyIdentifier, seriesDetail.series.identifier, seriesDetail.series.cover);
        // This tag identifies the image the view currently wants. The async callbacks compare
        // against it before drawing.
        ivCover.setTag(R.id.book_set_goods_channel_cover, coverUrl);
        ivCover.setTag(R.id.book_set_goods_obj, seriesDetail);
        if (ivBlur != null) {
            ivBlur.setTag(R.id.book_set_goods_channel_cover, coverUrl);
        }
        setImage(coverUrl);
    }

    private void setImage(String coverUrl) {
        // On a memory hit, the cover and the blur step run at once on the calling thread.
        Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(coverUrl));
        if (bitmapFromCache != null) {
            ivCover.setImageBitmap(bitmapFromCache);
            setBigBannerMaskAndBlur(bitmapFromCache, coverUrl);
        } else {
            // On a miss, the disk lookup runs on the shared executor. It falls back to the network
            // if the disk has nothing.
            new GetBitmapFromDiskTask(coverUrl).executeOnExecutor(MyApplication.instance.executorService);
        }
    }

    private void setViewVisible(Resources res) {
        // The button row is shown only for series type 7 or 13 with sellStatus 2. Every other
        // combination goes to setNoSellType.
        if (seriesDetail.series.type != 7 && seriesDetail.series.type != 13) {
            setNoSellType();
        } else if (seriesDetail.series.sellStatus == 2) {
            tvAddCol.setVisibility(View.VISIBLE);
            tvFree.setVisibility(View.VISIBLE);
            checkColl(res);
            // A payed value of 2 turns the button into "read"; any other value makes it "buy".
            if (seriesDetail.series.payed == 2) {
                setBtnFreeToRead(res);
            } else {
                setBtnFreeToBuy(res);
            }

            setPrice(res);
        } else {
            setNoSellType();
        }
    }

    private void setPrice(Resources res) {
        TextTool.setOriPriceWithWordAndCompare(res, tvOriPrice, seriesDetail.series.oriPrice, seriesDetail.series.curPrice);
        TextTool.setCurPrice(res, tvCurPrice, seriesDetail.series.curPrice);
    }

    private void setBtnFreeToRead(Resources res) {
        tvFree.setBackground(res.getDrawable(R.drawable.bg_corner_free_pay));
        TextTool.setText(tvFree, res.getString(R.string.read));
        btnFreeType = FREE_TYPE_READ;
    }

    private void setBtnFreeToBuy(Resources res) {
        TextTool.setText(tvFree, res.getString(R.string.book_detail_buy));
        tvFree.setBackground(res.getDrawable(R.drawable.bg_corner_price));
        btnFreeType = FREE_TYPE_BUY;
    }

    private void checkColl(Resources res) {
        // A coll value of 1 shows the already-collected state; any other value shows "add to
        // bookshelf".
        if (seriesDetail.coll == 1) {
            setAddCollColl(res);
        } else {
            setNotColl(res);
        }
    }

    private void setNotColl(Resources res) {
        tvAddCol.setClickable(true);
        TextTool.setText(tvAddCol, res.getString(R.string.book_detail_add_bookshelf));
        tvAddCol.setTextColor(res.getColor(R.color.book_detail_add_bookshelf_phone_text));
    }

    private void setAddCollColl(Resources res) {
        // With clickable false, taps on the collect button no longer reach onClick.
        tvAddCol.setClickable(false);
        TextTool.setText(tvAddCol, res.getString(R.string.has_add_collection));
        tvAddCol.setTextColor(res.getColor(R.color.book_detail_has_add_bookshelf_phone_text));
    }

    /**
     * With an empty intro, a pad hides the whole header group, while a phone hides the intro and
     * the buttons. With an intro present, only the buttons are hidden.
     */
    private void setNoSellType() {
        if (TextUtils.isEmpty(seriesDetail.intro)) {
            if (MyApplication.instance.isPad) {
                headerGroup.setVisibility(View.GONE);
            } else {
                tvIntro.setVisibility(View.GONE);
                headerBtnGroup.setVisibility(View.GONE);
            }
        } else {
            headerBtnGroup.setVisibility(View.GONE);
        }
    }

    /**
     * realPosition is not read. A result whose URL no longer matches the blur view's tag is
     * dropped. A null blur for the current URL falls back to white.
     */
    @Override
    public void onBlurFinish(int realPosition, String coverUrl, Bitmap blur) {
        if (ivBlur != null) {
            String url = (String) ivBlur.getTag(R.id.book_set_goods_channel_cover);
            if (blur != null && !TextUtils.isEmpty(coverUrl) && coverUrl.equals(url)) {
                ivBlur.setImageBitmap(blur);
                // Cached under the ".blur" key, so setBigBannerMaskAndBlur can reuse it without
                // blurring again.
                MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(url + ".blur"), blur);
            } else if (!TextUtils.isEmpty(coverUrl) && coverUrl.equals(url)) {
                ivBlur.setImageResource(R.color.white);
            }
        }
    }

    /**
     * The URL comes in through the constructor. The varargs params of doInBackground are ignored.
     */
    class GetBitmapFromDiskTask extends AsyncTask<String, Void, Bitmap> {

        private final String url;

        public GetBitmapFromDiskTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Runs off the main thread. A null result means the disk cache has no entry.
            return MyApplication.instance.mDiskCache.getImageSync(VVPMD5.md5(url));
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                // A disk hit is promoted into the memory cache, so the next bind takes the
                // synchronous path in setImage.
                MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(url), bitmap);
                if (ivCover != null) {
                    String coverUrl = (String) ivCover.getTag(R.id.book_set_goods_channel_cover);
                    if (!TextUtils.isEmpty(coverUrl) && coverUrl.equals(url)) {
                        ivCover.setImageBitmap(bitmap);
                    }
                }
                // The blur step runs only when the blur view exists and its tag still matches this
                // URL.
                if (ivBlur != null) {
                    String coverUrl = (String) ivBlur.getTag(R.id.book_set_goods_channel_cover);
                    if (!TextUtils.isEmpty(coverUrl) && coverUrl.equals(url)) {
                        setBigBannerMaskAndBlur(bitmap, coverUrl);
                    }
                }
            } else {
                // On a disk miss the cover is fetched from the network. Only ivCover is passed;
                // the blur comes from setBigBannerMaskAndBlur in the response handler.
                getBitmapFromNet(ivCover, url);
            }
        }
    }

    /**
     * Volley treats max width and height of 0 as no downscaling, so the full-size image is decoded
     * as ARGB_8888.
     */
    private void getBitmapFromNet(final ImageView iv, final String coverUrl) {
        ImageRequest request = new ImageRequest(coverUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // Both caches are filled before the tag check, so a download for a row that has
                // since been rebound is still kept.
                MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(coverUrl), response);
                MyApplication.instance.mDiskCache.putBitmap(VVPMD5.md5(coverUrl), response);
                String ivUrl = (String) iv.getTag(R.id.book_set_goods_channel_cover);
                if (!TextUtils.isEmpty(ivUrl) && ivUrl.equals(coverUrl)) {
                    iv.setImageBitmap(response);
                    setBigBannerMaskAndBlur(response, coverUrl);
                }
            }
        }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String ivUrl = (String) iv.getTag(R.id.book_set_goods_channel_cover);
                if (!TextUtils.isEmpty(ivUrl) && ivUrl.equals(coverUrl)) {
                    iv.setImageResource(R.color.white);
                    // Passing null makes setBigBannerMaskAndBlur show white behind the cover in
                    // landscape.
                    setBigBannerMaskAndBlur(null, coverUrl);
                }
            }
        });
        MyApplication.instance.mRequestQueue.add(request);
    }

    /**
     * In landscape this shows the mask and the blur. It uses a cached blur if there is one;
     * otherwise it starts a BlurBitmapTask whose result comes back through onBlurFinish, or shows
     * white when no bitmap is given. In portrait it hides both and clears the cover's margins.
     */
    private void setBigBannerMaskAndBlur(Bitmap bitmap, String coverUrl) {
        if (screenIsLand) {
            if (mask != null && ivBlur != null) {
                mask.setVisibility(View.VISIBLE);
                ivBlur.setVisibility(View.VISIBLE);
                Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(coverUrl + ".blur"));
                if (bitmapFromCache == null) {
                    if (bitmap == null) {
                        ivBlur.setImageResource(R.color.white);
                    } else {
                        // blur radius 30, sampling 4
                        BlurBitmapTask blurBitmapTask = new BlurBitmapTask(0, coverUrl, this);
                        blurBitmapTask.executeOnExecutor(MyApplication.instance.executorService, 30, 4, bitmap);
                    }
                } else {
                    ivBlur.setImageBitmap(bitmapFromCache);
                }
            }
        } else {
            if (mask != null && ivBlur != null) {
                mask.setVisibility(View.GONE);
                ivBlur.setVisibility(View.GONE);
            }
            // In portrait the cover's margins are reset to zero.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivCover.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            ivCover.setLayoutParams(layoutParams);
        }
    }

    public void setOnSeriesDetailBtnClickListener(OnSeriesDetailBtnClickListener listener) {
        mOnSeriesDetailBtnClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Each tap is acted on only when UITool.quickClick returns false.
        if (!UITool.quickClick()) {
            switch (v.getId()) {
                case R.id.tv_series_free:
                    // Passes the current detail and btnFreeType, so the listener knows whether to
                    // open reading or buying.
                    mOnSeriesDetailBtnClickListener.onFreeClick(v, seriesDetail, btnFreeType);
                    break;
                case R.id.tv_series_add_col:
                    mOnSeriesDetailBtnClickListener.onAddColClick(v);
                    break;
            }
        }
    }

    /**
     * Implemented by the owner of the list to handle the two header buttons.
     */
    public interface OnSeriesDetailBtnClickListener {
        void onFreeClick(View v, SeriesDetail seriesDetail, int type);

        void onAddColClick(View v);
    }
}
