/*
 * Shows the home page of a book set as a pull-to-refresh list and keeps it in step with data held
 * by the activity's data fragment. Data is requested from that fragment by local broadcast, and
 * its reply comes back to the receiver. A server load first asks for page data and then for the
 * buy list, and each outcome leads to a local reload. For single-book and package apps it also
 * paints a blurred cover behind the list. The blurred cover is looked up in the data fragment,
 * then the disk, the memory cache and the network, and is blurred only when no blurred copy
 * exists.
 */
package com.bravano.vvportal.controller.fragment.bookset;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.activity.BookSetActivity;
import com.bravano.vvportal.controller.fragment.PTRBaseFragment;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.store.BookSetPrimaryAdapter;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookPackageCoverHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.HomePageWorker;

import java.util.ArrayList;

public class BookSetPrimaryPageFragment extends PTRBaseFragment implements RefreshLayout.OnRefreshListener,
        BookSetChannelPageChangeListener, BookSetChannelClickListener, BookSetActivity.OnHomePageSelectedListener,
        BookSetActivity.OnPackageSwitchClickListener, BookPackageCoverHolder.PackageCoverClickListener {

    public static final String ACTION_GET_PAGE_DATA_SUCCESS = "get_page_data_success";
    public static final String ACTION_GET_PAGE_DATA_FAIL = "get_page_data_fail";
    public static final String ACTION_GET_BUY_LIST_SUCCESS = "get_buy_list_success";
    public static final String ACTION_GET_BUY_LIST_FAIL = "get_buy_list_fail";

    private BookSetActivity mActivity;
    private BookSetPrimaryReceiver mReceiver;

    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;
    private ImageView ivBlurBG;
    private View ivBlurMask;
    private boolean screenIsLand;

    private ArrayList<Channel> channels;

    private BookSetPrimaryAdapter adapter;
    private LinearLayoutManager linearLayoutManager;

    //首页book中每个ptr滑动到的位置的缓存
    private SparseIntArray pagePositionArray;

    /**
     * Set when a buy-list response arrives, so that the receiver skips the next
     * action_has_got_purchase broadcast once, and is then cleared again.
     */
    private boolean notHandleGotPurchase;

    private boolean isSingle, isPackage;
    //单期刊时的ptr滑动到的位置
    private int singlePagerPosition;

    public static BookSetPrimaryPageFragment newInstance() {
        BookSetPrimaryPageFragment fragment = new BookSetPrimaryPageFragment();
        return fragment;
    }


    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.releaseBigBannerData();
        }

        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookSetActivity or this cast throws; the fragment then registers
        // itself for home-page selection and package-switch callbacks.
        mActivity = (BookSetActivity) activity;
        mActivity.setOnHomePageSelectedListener(this);
        mActivity.setOnPackageSwitchClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two flags come from the app type: 4 gives package mode and 1 gives single mode, so
        // at most one of them is true.
        isPackage = MyApplication.instance.appInfo.appType == 4;
        isSingle = MyApplication.instance.appInfo.appType == 1;
        screenIsLand = MyApplication.instance.isPad && DeviceInfoTool.screenIsLand();
        // The receiver is registered here and unregistered in onDestroy, so broadcasts can arrive
        // while no view exists; ptr and ivBlurBG are null-checked where that matters.
        initReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the single-pager position goes into the bundle; the per-holder position array is
        // handed to the data fragment instead and read back in restoreData.
        outState.putInt("bundle_key_single_pager_position", singlePagerPosition);
        mActivity.getDataFragment().savePagePositionArray(pagePositionArray);
    }

    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            singlePagerPosition = 0;
        }
        if (savedInstanceState != null) {
            singlePagerPosition = savedInstanceState.getInt("bundle_key_single_pager_position", 0);
        }

        // Falls back to an empty array when the data fragment holds none, so pagePositionArray is
        // never null once the view is created.
        pagePositionArray = mActivity.getDataFragment().getPagePositionArray();
        if (pagePositionArray == null) {
            pagePositionArray = new SparseIntArray();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_set_primary_page, container, false);
        // Must run before setViews, because the adapter is built with pagePositionArray and keeps
        // that same array.
        restoreData(savedInstanceState);
        getViews(view);
        setViews();
        setListeners();
        // Shows the data already held by the data fragment first (no database read), then asks the
        // server, and the server request is subject to the needSendRequest check.
        getDataFromDataFragment(false, false, false);
        getDataFromServer(true);
        return view;
    }

    private void onQuitViewer() {
        // Leaving the viewer reloads from the database first, because downloads or purchases may
        // have changed there, and then asks the server again.
        getDataFromDataFragment(true, false, false);
        getDataFromServer(true);
    }

    @Override
    public void onHomePageSelected() {
        getDataFromDataFragment(true, false, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            // The adapter's gallery runs only while the fragment is started; onStop stops it
            // again.
            adapter.startGallery();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.stopGallery();
        }
    }

    private void getViews(View view) {
        ivBlurBG = (ImageView) view.findViewById(R.id.iv_book_set_blur_bg);
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.ptr_rv_book_set_primary_page);
        rv = (RecyclerView) ptr.getRefreshView();
        ivBlurMask = view.findViewById(R.id.iv_book_set_blur_mask);
    }

    private void setViews() {
        // Only single and package modes have a blurred cover behind the list, so only they show
        // the dark mask.
        if (isPackage || isSingle) {
            ivBlurMask.setVisibility(View.VISIBLE);
            //设置ptr的字体为白色
            ptr.setHeaderTextColorWhite();
        } else {
            ivBlurMask.setVisibility(View.GONE);
        }

        rv.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);
        adapter = new BookSetPrimaryAdapter(mActivity, ptr, screenIsLand, isSingle, isPackage, pagePositionArray, this, this, this);
        rv.setAdapter(adapter);
    }

    private void setListeners() {
        ptr.setOnRefreshListener(this);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (linearLayoutManager != null) {
                    // Keeps the last visible row up to date so that refreshRVData can scroll back
                    // to it after the list data is replaced.
                    rvLastPosition = linearLayoutManager.findLastVisibleItemPosition();
                }
            }
        });
    }

    /**
     * The reply comes back as action_return_book_set_data. handleGetDataFromDataFrag reads the
     * clear and scroll flags from that reply under these same keys, and each defaults to false.
     */
    private void getDataFromDataFragment(boolean whetherGetDbData, boolean whetherClearPagerPositionArray, boolean whetherScrollRV) {
        Intent intent = new Intent("action_get_book_set_data");
        intent.putExtra("bundle_key_whether_get_db_data", whetherGetDbData);
        intent.putExtra("bundle_key_whether_clear_pager_position_array", whetherClearPagerPositionArray);
        intent.putExtra("bundle_key_whether_scroll_rv", whetherScrollRV);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    private void getDataFromServer(final boolean whetherCheck) {
        if (RequestWorker.networkIsAvailable()) {
            // The request is started on the shared executor, so the response callbacks are not
            // assumed to run on the UI thread.
            MyApplication.instance.executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With whetherCheck true, nothing is sent when needSendRequest says no,
                        // and the buy list is not fetched either. Pull-to-refresh and login pass
                        // false to force the request.
                        if (!whetherCheck || RequestWorker.needSendRequest(Const.API_ID_GET_HOME_PAGE_DATA)) {
                            // Both the receiver's page-data success and failure actions lead on to
                            // getBuyListFromServer, so the buy list is always requested after the
                            // page data.
                            RequestWorker.getPageData(mActivity.volleyTag, 5, new VVPRequestCallback() {
                                @Override
                                public void onResponse(String s) {
                                    HomePageWorker.parseHomePageData(s);
                                }

                                @Override
                                public void onError() {
                                    getBuyListFromServer();
                                }
                            });
                        }
                    } catch (Exception e) {
                        LogTool.error(e);
                        getBuyListFromServer();
                    }
                }
            });
        } else {
            // With no network the page request is skipped, and getBuyListFromServer then finds no
            // network either and falls through to the failure path.
            getBuyListFromServer();
        }
    }

    private void getBuyListFromServer() {
        if (RequestWorker.networkIsAvailable()) {
            // The member id is read when the request is sent, so the response is parsed for the
            // user who was logged in at that moment.
            final int userId = MyApplication.instance.member.id;
            RequestWorker.getBuyList(mActivity.volleyTag, new VVPRequestCallback() {
                @Override
                public void onResponse(String s) {
                    notHandleGotPurchase = true;
                    HomePageWorker.parseBuyList(s, userId);
                }

                @Override
                public void onError() {
                    getBuyListFromServerFail();
                }
            });
        } else {
            getBuyListFromServerFail();
        }
    }

    private void getBuyListFromServerFail() {
        mActivity.networkErrorToast();
        // On failure the list is still reloaded from the database, so a pending pull-to-refresh
        // ends once the data fragment replies.
        getDataFromDataFragment(true, false, false);
    }

    @Override
    public void onPullDown(float y) {

    }

    @Override
    public void onRefresh() {
        // This global flag stays true until setPtrOver runs when the data fragment's reply is
        // handled.
        MyApplication.instance.recOrHomePageRefreshing = true;
        // Passes false so the needSendRequest check cannot suppress a refresh the user asked for.
        getDataFromServer(false);
    }

    private void setPtrOver() {
        MyApplication.instance.recOrHomePageRefreshing = false;
        if (ptr != null) {
            ptr.refreshOver();
        }
    }

    @Override
    public void onRefreshOver() {

    }

    private void initReceiver() {
        mReceiver = new BookSetPrimaryReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ACTION_GET_PAGE_DATA_SUCCESS);
        mFilter.addAction(ACTION_GET_PAGE_DATA_FAIL);
        mFilter.addAction(ACTION_GET_BUY_LIST_SUCCESS);
        mFilter.addAction(ACTION_GET_BUY_LIST_FAIL);
        mFilter.addAction("action_return_book_set_data");
        mFilter.addAction("action_login_success");
        mFilter.addAction("action_logout_success");
        mFilter.addAction("action_download_ok");
        mFilter.addAction("action_book_pay_success");
        mFilter.addAction("action_series_pay_success");
        mFilter.addAction("quit_viewer");
        mFilter.addAction("update_item_success");
        mFilter.addAction("action_has_got_purchase");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    private void alipay(int bookId, int type, String name, String price, String companyIdentifier, String identifier, int companyId, String cover) {
        mActivity.alipay(bookId, type, name, price, companyIdentifier, identifier, companyId, cover);
    }

    private void login() {
        mActivity.showLoginDialog();
    }

    @Override
    public void onPageSelected(int pagerPosition, int holderPosition) {
        // Records which pager page each list row shows; for example, row 2 on page 4 stores 2 to
        // 4, so the adapter can restore the page when the row is rebound.
        pagePositionArray.put(holderPosition, pagerPosition);
        if (isSingle || isPackage) {
            // In single and package modes the pager drives the background, so the blur is
            // recomputed for the newly selected book.
            singlePagerPosition = pagerPosition;
            setBlurBg();
        }
    }

    @Override
    public void onClickToPay(int itemId, int type, String name, String price, String companyIdentifier, String identifier, int companyId, String cover) {
        alipay(itemId, type, name, price, companyIdentifier, identifier, companyId, cover);
    }

    @Override
    public void onClickToLogin() {
        login();
    }

    @Override
    public void onClickToUrl(String url) {
        mActivity.openUrl(url);
    }

    @Override
    public void onClickSeriesDetailNoUrl(Series s) {

    }

    @Override
    public void onClickSeriesDetailWithUrl(Series series) {

    }

    @Override
    public void onClickBookDetail(Book book) {

    }


    @Override
    public void onPackageChangeToCover() {
        // Only the first row holds the package cover or content, so only row 0 is rebound.
        adapter.notifyItemChanged(0);
    }

    @Override
    public void onPackageChangeToContent() {
        adapter.notifyItemChanged(0);
    }

    @Override
    public void packageCoverClick() {
        mActivity.bookPackageSwitch();
    }

    private void handleGetDataFromDataFrag(Intent intent) {
        channels = mActivity.getDataFragment().getBookSetData();
        // Any reply from the data fragment ends the pull-to-refresh animation, whatever triggered
        // the reload.
        setPtrOver();
        boolean whetherClearPosition = intent.getBooleanExtra("bundle_key_whether_clear_pager_position_array", false);
        boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);
        refreshRVData(whetherClearPosition, whetherScrollRV);
        checkDownloadAtSingleBook();
        setBlurBg();
    }

    private void refreshRVData(boolean whetherClearPosition, boolean whetherScrollRV) {
        // The adapter count is read before refreshData, so there is no scroll-back when the list
        // was empty before this update.
        if (adapter.getRealCount() == 0) {
            whetherScrollRV = false;
        }

        if (whetherClearPosition) {
            // Clearing pager positions also sends the single-book pager back to its first page.
            singlePagerPosition = 0;
        }

        // channels must be non-null here, because isEmpty is called on it right after the adapter
        // is updated.
        adapter.refreshData(channels, whetherClearPosition);
        if (channels.isEmpty()) {
            ivBlurBG.setVisibility(View.GONE);
        } else {
            ivBlurBG.setVisibility(View.VISIBLE);
        }
        //滚动回最后可见的位置
        if (whetherScrollRV || resetRVLastPosition) {
            resetRVLastPosition = false;
            rv.scrollToPosition(rvLastPosition);
        }
    }

    private void setBlurBg() {
        if (isSingle || isPackage) {
            String coverUrl = null;
            // Single mode uses the cover of the book now shown in the pager, while package mode
            // uses the channel cover of the first series in the first channel.
            if (isSingle) {
                Book book = getBookFromChannelByPosition();
                if (book != null) {
                    coverUrl = ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier, book.cover, 3);
                }
            } else {
                if (channels != null && !channels.isEmpty()) {
                    Channel channel = channels.get(0);
                    if (!channel.seriesList.isEmpty()) {
                        Series series = channel.seriesList.get(0);
                        coverUrl = ImageTool.getChannelCoverUrl(false, false, series.companyIdentifier, channel.identifier, series.identifier, series.channelCover);
                    }
                }
            }
            if (!TextUtils.isEmpty(coverUrl)) {
                // The data fragment's in-memory blurred copy is checked first; only when it has
                // none does the slower lookup chain start, which runs DecodeBlurTask and then
                // getOriBitmapFromMemCache.
                Bitmap singleBlurBitmap = mActivity.getDataFragment().getSingleBlurBitmap(coverUrl);
                if (singleBlurBitmap != null) {
                    setBlurBgWithBitmap(singleBlurBitmap);
                } else {
                    new DecodeBlurTask(coverUrl).executeOnExecutor(MyApplication.instance.executorService);
                }
            }
        }
    }

    private void setBlurBgWithBitmap(Bitmap singleBlurBitmap) {
        if (ivBlurBG != null) {
            ivBlurBG.setImageBitmap(singleBlurBitmap);
        }
    }

    /**
     * Reads an already blurred copy from the disk cache under md5(url) plus ".blur", the same key
     * BlurTask writes to.
     */
    class DecodeBlurTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;

        public DecodeBlurTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bm = null;
            // The key is built before the emptiness check. An empty url returns null, and the
            // lookup then goes on to the memory cache.
            String key = VVPMD5.md5(url) + ".blur";
            if (!TextUtils.isEmpty(url))
                bm = MyApplication.instance.mDiskCache.getImageSync(key);

            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                // A disk hit is also stored in the data fragment, so the next setBlurBg for this
                // url finds it in memory.
                mActivity.getDataFragment().setSingleBlurBitmap(bitmap, url);
                setBlurBgWithBitmap(bitmap);
            } else {
                getOriBitmapFromMemCache(url);
            }
        }
    }

    /**
     * In single mode it starts a download for each book in the first series whose dStatus is not 3
     * while payed equals 2, and null entries are skipped.
     */
    private void checkDownloadAtSingleBook() {
        if (isSingle) {
            Series series = getSingleSeries();
            if (series != null) {
                for (Book b : series.mBooks) {
                    if (b != null) {
                        if (b.dStatus != 3 && b.payed == 2) {
                            BookViewerWorker.getInstance().downloadBook(b.id);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first series of the first channel, or null when there are no channels or that
     * channel has no series.
     */
    private Series getSingleSeries() {
        Series series = null;
        if (channels != null && !channels.isEmpty()) {
            Channel channel = channels.get(0);
            if (!channel.seriesList.isEmpty()) {
                series = channel.seriesList.get(0);
            }
        }
        return series;
    }

    private Book getBookFromChannelByPosition() {
        Book book = null;
        Series series = getSingleSeries();
        if (series != null && !series.mBooks.isEmpty()) {
            // Clamps the saved position to the last book and stores the result back; for example,
            // with 3 books and position 5 the field becomes 2 and the third book is returned.
            int largestIndex = series.mBooks.size() - 1;
            if (singlePagerPosition > largestIndex) {
                singlePagerPosition = largestIndex;
            }
            book = series.mBooks.get(singlePagerPosition);
        }
        return book;
    }

    /**
     * 从缓存中获取图片
     */
    private void getOriBitmapFromMemCache(String url) {
        // The unblurred original is cached in memory under md5(url) alone, without the ".blur"
        // suffix used for blurred copies.
        Bitmap bitmapFromCache = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(url));
        if (bitmapFromCache != null) {
            new BlurTask(url).executeOnExecutor(MyApplication.instance.executorService, bitmapFromCache);
        } else {
            new DecodeOriBitmapTask(url).executeOnExecutor(MyApplication.instance.executorService);
        }
    }

    /**
     * Second fallback: reads the unblurred original from disk, adds it to the memory cache on a
     * hit, and otherwise downloads it.
     */
    class DecodeOriBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;
        private final String key;

        public DecodeOriBitmapTask(String url) {
            this.url = url;
            this.key = VVPMD5.md5(url);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return MyApplication.instance.mDiskCache.getImageSync(key);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                MyApplication.instance.mMemoryCache.addToLruCache(key, bitmap);
                new BlurTask(url).executeOnExecutor(MyApplication.instance.executorService, bitmap);
            } else {
                getOriBitmapFromUrl(url, key);
            }
        }
    }

    /**
     * 取得图片做blur
     */
    private void getOriBitmapFromUrl(final String url, final String key) {

        // The download is sized to the window's short and long pixel counts with center-crop in
        // ARGB_8888, and it is queued on the shared Volley queue.
        ImageRequest request = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        //cache in memory and on disk
                        MyApplication.instance.mMemoryCache.addToLruCache(key, response);
                        MyApplication.instance.mDiskCache.putBitmap(key, response);
                        //do blur
                        new BlurTask(url).executeOnExecutor(MyApplication.instance.executorService, response);
                    }
                }, MyApplication.instance.windowShortPixels, MyApplication.instance.windowLongPixels, ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        MyApplication.instance.mRequestQueue.add(request);
    }

    /**
     * Blurs the bitmap passed to execute and stores the result in the data fragment and on disk
     * under the ".blur" key. The image view is set only in onPostExecute, on the UI thread.
     */
    class BlurTask extends AsyncTask<Bitmap, Void, Bitmap> {
        private final String url;

        public BlurTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            Bitmap bitmap = ImageTool.doBlur(params[0], 40, 8);
            if (bitmap != null) {
                String blurKey = VVPMD5.md5(url) + ".blur";
                mActivity.getDataFragment().setSingleBlurBitmap(bitmap, url);
                MyApplication.instance.mDiskCache.putBitmap(blurKey, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                setBlurBgWithBitmap(bitmap);
            }
        }
    }

    class BookSetPrimaryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When BroadcastTool.sendLocalBroadcastDelay returns true, this delivery is dropped
            // and nothing below runs for it.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;
            String action = intent.getAction();
            switch (action) {
                case ACTION_GET_PAGE_DATA_SUCCESS:
                case ACTION_GET_PAGE_DATA_FAIL:
                    getBuyListFromServer();
                    break;
                case ACTION_GET_BUY_LIST_SUCCESS:
                    // A fresh buy list reloads from the database and clears saved pager positions,
                    // so every pager starts again at its first page.
                    getDataFromDataFragment(true, true, false);
                    break;
                case ACTION_GET_BUY_LIST_FAIL:
                    getDataFromDataFragment(true, false, false);
                    break;
                case "action_return_book_set_data":
                    handleGetDataFromDataFrag(intent);
                    break;
                case "action_book_pay_success":
                case "action_series_pay_success":
                    getDataFromDataFragment(true, false, false);
                    break;
                case "action_login_success":
                    // After login the server is asked again with the check bypassed, so the page
                    // data and buy list are fetched for the new user.
                    getDataFromServer(false);
                    break;
                case "action_logout_success":
                    // Logout reloads, clears pager positions and scrolls back to the last visible
                    // row.
                    getDataFromDataFragment(true, true, true);
                    break;
                case "action_download_ok":
                    getDataFromDataFragment(true, false, false);
                    break;
                case "update_item_success":
                    getDataFromDataFragment(true, false, false);
                    break;
                case "quit_viewer":
                    onQuitViewer();
                    break;
                case "action_has_got_purchase":
                    // When the flag is set, this broadcast is skipped once because
                    // ACTION_GET_BUY_LIST_SUCCESS already reloads the data; the flag is cleared so
                    // the next such broadcast reloads again.
                    if (!notHandleGotPurchase) {
                        getDataFromDataFragment(true, false, false);
                    } else {
                        notHandleGotPurchase = false;
                    }
                    break;
            }
        }
    }

}
