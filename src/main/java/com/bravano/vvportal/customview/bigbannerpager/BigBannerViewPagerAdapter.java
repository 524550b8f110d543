/*
 * Feeds a ViewPager with banner pages for a list of Series, repeating them over a large virtual
 * page count so swiping can wrap around. Each page gets its cover bitmap from the memory cache
 * first. On a miss, a background disk-cache task runs, and if that also misses, a Volley network
 * request follows; results are written back into the caches. In landscape with appType 2, a
 * blurred copy is built by a BlurBitmapTask whose result comes back through onBlurFinish, and
 * destroyItem can cancel it. refreshData supplies the series and covers, and any bitmap callback
 * is applied only while the view's tag still holds the requested URL.
 */
package com.bravano.vvportal.customview.bigbannerpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.viewer.push.task.AsyncTask;
import com.bravano.vvportal.worker.task.BlurBitmapTask;

import java.util.ArrayList;

public class BigBannerViewPagerAdapter extends PagerAdapter implements View.OnClickListener, BlurBitmapTask.BlurBitmapTaskCallback {

    /**
     * Count of distinct series; it is 0 until refreshData gets a non-empty list, and an empty list
     * later leaves the previous value in place.
     */
    public int REAL_SIZE;
    private final LayoutInflater layoutInflater;
    private String channelIdentifier;
    private BookSetChannelClickListener channelClickListener;
    private ArrayList<Series> seriesList = new ArrayList<>();
    /**
     * Kept parallel to seriesList: index i holds the cover name for series i, looked up with the
     * same real position.
     */
    private final ArrayList<String> channelCoverList = new ArrayList<>();

    /**
     * Virtual page count used once there are two or more series; with 3 series the pager has 1000
     * pages and page 500 shows series 500 % 3 = 2.
     */
    public static final int FAKE_SIZE = 1000;
    /**
     * Middle of the virtual range (500) once data exists, otherwise 0.
     */
    public int HALF_SIZE;

    private final Handler mHandler;

    /**
     * Both arrays are keyed by real position: the running blur task and the blur view it should
     * fill, so onBlurFinish and destroyItem can find them.
     */
    private final SparseArray<BlurBitmapTask> blurTaskArray;
    private final SparseArray<ImageView> blurIvArray;
    private final boolean screenIsLand;

    public BigBannerViewPagerAdapter(Context context, BookSetChannelClickListener channelClickListener, boolean screenIsLand) {
        super();
        layoutInflater = LayoutInflater.from(context);
        this.channelClickListener = channelClickListener;
        // seriesList is still empty here, so REAL_SIZE and HALF_SIZE both start at 0.
        REAL_SIZE = seriesList.size();
        mHandler = new Handler();
        blurTaskArray = new SparseArray<>();
        blurIvArray = new SparseArray<>();
        this.screenIsLand = screenIsLand;
        setHalfSize();
    }

    /**
     * Forgets blur tasks and their views without cancelling the tasks; a later onBlurFinish then
     * finds no view and does nothing.
     */
    public void releaseData() {
        mHandler.removeCallbacksAndMessages(null);
        blurTaskArray.clear();
        blurIvArray.clear();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int realPosition = getRealPosition(position);
        Series series = seriesList.get(realPosition);
        String channelCover = channelCoverList.get(realPosition);

        View itemView = layoutInflater.inflate(R.layout.fragment_big_banner, container, false);
        getAndSetViews(itemView, series, channelCover, realPosition);

        container.addView(itemView);
        return itemView;
    }

    private void getAndSetViews(View itemView, Series series, String channelCover, int realPosition) {
        ImageView iv = (ImageView) itemView.findViewById(R.id.iv_big_banner);
        View mask = itemView.findViewById(R.id.mask_big_banner);
        ImageView ivBlur = (ImageView) itemView.findViewById(R.id.iv_big_banner_blur);

        String coverUrl = ImageTool.getChannelCoverUrl(true, screenIsLand, series.companyIdentifier, channelIdentifier, series.identifier, channelCover);
        iv.setOnClickListener(this);
        // The series tag is read back by the click handler; the cover URL tag lets async callbacks
        // confirm the view still wants this image.
        iv.setTag(R.id.book_set_goods_obj, series);
        iv.setTag(R.id.book_set_goods_channel_cover, coverUrl);
        if (null != ivBlur) {
            ivBlur.setTag(R.id.book_set_goods_channel_cover, coverUrl);
        }

        setImage(iv, coverUrl, mask, ivBlur, realPosition);
    }

    private void setImage(ImageView iv, String coverUrl, View mask, ImageView ivBlur, int realPosition) {
        // Memory and disk caches are keyed by the MD5 of the URL; the blurred copy uses the MD5 of
        // the URL plus ".blur".
        Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.
                getBitmapFromCache(VVPMD5.md5(coverUrl));

        if (null != bitmapFromCache) {
            iv.setImageBitmap(bitmapFromCache);
            setBigBannerMaskAndBlur(bitmapFromCache, iv, mask, ivBlur, coverUrl, realPosition);
        } else {
            // Cache miss: the disk task runs off the main thread and falls back to
            // getBitmapFromNet when the disk has nothing.
            new GetBitmapFromDiskTask(coverUrl, realPosition, iv, ivBlur, mask).executeOnExecutor(MyApplication.instance.executorService);
        }
    }

    private void setBigBannerMaskAndBlur(Bitmap bitmapSrc, ImageView iv, View mask, ImageView ivBlur, String coverUrl, int realPosition) {
        if (screenIsLand && MyApplication.instance.appInfo.appType == 2) {
            //横屏且 appType 为 2 时才显示遮罩和模糊
            if (null != mask && null != ivBlur) {
                mask.setVisibility(View.VISIBLE);
                ivBlur.setVisibility(View.VISIBLE);

                Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.
                        getBitmapFromCache(VVPMD5.md5(coverUrl + ".blur"));

                if (null == bitmapFromCache) {
                    //缓存中没有模糊图
                    if (null == bitmapSrc) {
                        // A null source means the network load failed, so the blur view gets a
                        // plain white fill instead of a blur.
                        ivBlur.setImageResource(R.color.white);
                    } else {
                        // The view is registered before the task starts so onBlurFinish can look
                        // it up by position.
                        blurIvArray.put(realPosition, ivBlur);

                        BlurBitmapTask blurBitmapTask = new BlurBitmapTask(realPosition, coverUrl, this);
                        blurTaskArray.put(realPosition, blurBitmapTask);
                        // The two numbers and the source bitmap are passed to the blur task as
                        // given.
                        blurBitmapTask.executeOnExecutor(MyApplication.instance.executorService,
                                30, 4, bitmapSrc);
                    }
                } else {
                    ivBlur.setImageBitmap(bitmapFromCache);
                }
            }
        } else {
            if (null != mask && null != ivBlur) {
                mask.setVisibility(View.GONE);
                ivBlur.setVisibility(View.GONE);
            }
            // Other case: margins are zeroed; the cast requires the image's parent in the layout
            // to be a RelativeLayout, or it throws ClassCastException.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            iv.setLayoutParams(layoutParams);
        }
    }

    private void getBitmapFromNet(final ImageView iv, final String coverUrl, final View mask, final ImageView ivBlur, final int realPosition) {
        // Zero max width and height tell Volley not to downscale; the bitmap is decoded as
        // ARGB_8888.
        ImageRequest request = new ImageRequest(coverUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        // The result goes into both caches before the target check, so a later
                        // page with this URL hits memory.
                        MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(coverUrl), response);
                        MyApplication.instance.mDiskCache.putBitmap(VVPMD5.md5(coverUrl), response);

                        String ivUrl = (String) iv.getTag(R.id.book_set_goods_channel_cover);
                        if (!TextUtils.isEmpty(ivUrl) && ivUrl.equals(coverUrl)) {
                            iv.setImageBitmap(response);
                            setBigBannerMaskAndBlur(response, iv, mask, ivBlur, coverUrl, realPosition);
                        }
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String ivUrl = (String) iv.getTag(R.id.book_set_goods_channel_cover);
                        if (!TextUtils.isEmpty(ivUrl) && ivUrl.equals(coverUrl)) {
                            iv.setImageResource(R.color.white);
                            // A null bitmap is passed so the blur view also falls back to white.
                            setBigBannerMaskAndBlur(null, iv, mask, ivBlur, coverUrl, realPosition);
                        }
                    }
                });

        MyApplication.instance.mRequestQueue.add(request);
    }

    @Override
    public void onBlurFinish(int realPosition, String url, Bitmap blur) {
        // Null when the page was destroyed or releaseData ran, in which case the result is
        // dropped.
        ImageView ivBlur = blurIvArray.get(realPosition);
        if (null != ivBlur) {
            String coverUrl = (String) ivBlur.getTag(R.id.book_set_goods_channel_cover);

            // A non-null blur for the current URL is shown and cached; a null one for the current
            // URL gives white; a URL mismatch is ignored.
            if (null != blur && !TextUtils.isEmpty(coverUrl) && coverUrl.equals(url)) {
                ivBlur.setImageBitmap(blur);
                MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(url + ".blur"), blur);
            } else if (!TextUtils.isEmpty(coverUrl) && coverUrl.equals(url))
                ivBlur.setImageResource(R.color.white);
        }
    }

    class GetBitmapFromDiskTask extends AsyncTask<String, Void, Bitmap> {

        private final String url;
        private final int realPosition;
        private final ImageView iv;
        private final View mask;
        private final ImageView ivBlur;

        public GetBitmapFromDiskTask(String url, int realPosition, ImageView iv, ImageView ivBlur, View mask) {
            this.url = url;
            this.realPosition = realPosition;
            this.ivBlur = ivBlur;
            this.iv = iv;
            this.mask = mask;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Runs on the executor thread; a null return means a disk miss.
            return MyApplication.instance.mDiskCache.getImageSync(VVPMD5.md5(url));
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (null != bitmap) {
                MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(url), bitmap);

                if (null != iv) {
                    String coverUrl = (String) iv.getTag(R.id.book_set_goods_channel_cover);
                    if (!TextUtils.isEmpty(coverUrl) && coverUrl.equals(url))
                        iv.setImageBitmap(bitmap);
                }

                // The mask and blur step runs only when the page has a blur view and its tag still
                // matches this URL.
                if (null != ivBlur) {
                    String coverUrl = (String) ivBlur.getTag(R.id.book_set_goods_channel_cover);
                    if (!TextUtils.isEmpty(coverUrl) && coverUrl.equals(url))
                        setBigBannerMaskAndBlur(bitmap, iv, mask, ivBlur, coverUrl, realPosition);
                }
            } else {
                // Disk miss: fall through to the network.
                getBitmapFromNet(iv, url, mask, ivBlur, realPosition);
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int realPosition = getRealPosition(position);
        // The entry is cleared only if the stored blur view belongs to the page being destroyed.
        // Two live pages can share a real position (500 and 503 with 3 series), and this keeps the
        // other page's task.
        if (screenIsLand && blurIvArray.get(realPosition) == ((View) object).findViewById(R.id.iv_big_banner_blur)) {
            BlurBitmapTask blurBitmapTask = blurTaskArray.get(realPosition);
            if (null != blurBitmapTask) {
                blurBitmapTask.cancel(true);
            }
            blurTaskArray.delete(realPosition);
            blurIvArray.delete(realPosition);
        }
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces every page to be rebuilt on notifyDataSetChanged, so refreshData takes effect on
        // pages already shown.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        int size = seriesList.size();

        // With 0 or 1 series the real count is used and there is no wrap-around; otherwise 1000.
        return (size == 0 || size == 1) ? size : FAKE_SIZE;
    }

    private void setHalfSize() {
        HALF_SIZE = REAL_SIZE == 0 ? 0 : (FAKE_SIZE / 2);
    }

    public int getRealCount() {
        return seriesList.size();
    }

    public int getRealPosition(int position) {
        // With REAL_SIZE 4, position 502 maps to 502 % 4 = 2; 0 and 1 both map to 0.
        return REAL_SIZE == 0 ? 0 : (REAL_SIZE == 1 ? 0 : position % REAL_SIZE);
    }

    public void refreshData(ArrayList<Series> mSeries, ArrayList<String> channelCoverList, String channelIdentifier) {
        seriesList.clear();
        this.channelCoverList.clear();
        this.channelIdentifier = channelIdentifier;
        // A null or empty list leaves both lists empty. The cover list must have at least as many
        // entries as mSeries, because instantiateItem indexes it with the same position.
        if (null != mSeries && !mSeries.isEmpty()) {
            seriesList.addAll(mSeries);
            this.channelCoverList.addAll(channelCoverList);
            REAL_SIZE = mSeries.size();
            setHalfSize();
        }
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // btnActionClick runs only when UITool.quickClick() returns false.
        if (!UITool.quickClick()) {
            btnActionClick(v);
        }
    }

    private void btnActionClick(View v) {
        Series series = (Series) v.getTag(R.id.book_set_goods_obj);
        if (null != series) {
            int type = series.type;
            // Type 11 opens the series URL for any app type. Otherwise appType 3 or 5 opens
            // details. Types 7 and 13 start payment only when sellStatus is 2 and payed is 1;
            // everything else is ignored.
            if (type == 11) {
                openUrl(series);
            } else if (MyApplication.instance.appInfo.appType == 3 ||
                    MyApplication.instance.appInfo.appType == 5) {
                channelClickListener.onClickSeriesDetailNoUrl(series);
            } else if (type == 7 || type == 13) {
                if (series.sellStatus == 2) {
                    if (series.payed == 1)
                        alipay(series);
                }
            }
        }
    }

    private void alipay(Series series) {
        // Forwards price as a string with the fixed argument 2 and the series' identifiers and
        // thumbnail.
        channelClickListener.onClickToPay(series.id, 2, series.name, String.valueOf(series.curPrice), series.companyIdentifier, series.identifier, series.companyId, series.thumb);
    }

    private void openUrl(Series series) {
        channelClickListener.onClickToUrl(series.url);
    }
}
