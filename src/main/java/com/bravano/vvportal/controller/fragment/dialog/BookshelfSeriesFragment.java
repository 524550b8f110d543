/*
 * Shows a dialog with the books of one collection on a paged view, laid out as pages of the given
 * series. In onCreate the dialog reads the series id and pay flag from its arguments and registers
 * a local broadcast receiver. In onCreateView it binds the pager and indicator to an empty
 * adapter, then broadcasts a request for the series data. A returned Series sets the title and
 * replaces the adapter, and item-update broadcasts trigger a new request when they concern this
 * series or one of its books. The window size is applied in onStart, and the receiver is
 * unregistered in onDestroy.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.viewpager.adapter.AdapterBookshelfSeries;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;
import com.viewpagerindicator.CirclePageIndicator;

public class BookshelfSeriesFragment extends VVPBaseDialogFragment {

    // 合集id
    private int seriesId;

    /**
     * Gets a new adapter each time series data arrives, rather than having its existing adapter
     * updated.
     */
    private ViewPager pager;

    // 合集名
    private TextView seriesName;

    /**
     * Set in onAttach by a cast, so the host activity must be a VVPBaseActivity or attaching
     * throws ClassCastException; it is used for toasts and is handed to BroadcastTool when a
     * broadcast arrives.
     */
    private VVPBaseActivity mActivity;

    /**
     * Stays null until the first data reply; handleUpdateItem needs it to match book ids, so book
     * updates are ignored until then.
     */
    private Series series;

    // 接收器
    private BookshelfSeriesReceiver mReceiver;

    /**
     * Never read locally beyond being copied into each data request broadcast.
     */
    private int payFlag;

    /**
     * The keys "data" and "payFlag" must match the ones read back in onCreate.
     */
    public static BookshelfSeriesFragment getInstance(int seriesId, int payFlag) {
        BookshelfSeriesFragment frag = new BookshelfSeriesFragment();
        Bundle args = new Bundle();
        args.putInt("data", seriesId);
        args.putInt("payFlag", payFlag);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentWorker.fragmentBugFix(this);
    }

    @Override
    public void onDestroy() {
        // 注销接收器
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // These defaults survive only when no argument Bundle is set; getInstance always writes
        // both keys.
        seriesId = -1;
        payFlag = 1;
        if (args != null) {
            seriesId = args.getInt("data");
            payFlag = args.getInt("payFlag");
        }
        // With the -1 id the dialog dismisses itself and the receiver is never registered, so no
        // data or update broadcasts are handled.
        if (seriesId == -1) {
            dismissAllowingStateLoss();
            mActivity.showToast(R.string.error_text_series_open_fail);
        } else {
            // 初始化接收器
            initReceiver();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features are requested here, before the returned view becomes the dialog's
        // content; the background is made transparent and the area behind is dimmed to 0.8.
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setDimAmount(0.8f);
        View view = inflater.inflate(R.layout.dialog_bookshelf_series, container, false);
        pager = (ViewPager) view.findViewById(R.id.pager_series_dialog);
        CirclePageIndicator mIndicator = (CirclePageIndicator) view.findViewById(R.id.series_dialog_pager_indicator);
        // A null series lets the pager and indicator be bound right away; the receiver swaps in a
        // filled adapter when the data arrives.
        AdapterBookshelfSeries adapter = new AdapterBookshelfSeries(getChildFragmentManager(), null);
        pager.setAdapter(adapter);
        mIndicator.setViewPager(pager);
        seriesName = (TextView) view.findViewById(R.id.series_dialog_name);
        // 请求合集数据
        getShelfSeriesData();
        return view;
    }

    /**
     * 通过本地广播请求合集数据
     */
    private void getShelfSeriesData() {
        // The series id and pay flag travel as extras; the receiver registered in initReceiver
        // listens for action_bs_series_return_data, which carries the Series under
        // key_data_frag_data.
        Intent i = new Intent("action_bs_series_get_data");
        i.putExtra("key_bookshelf_series_id", seriesId);
        i.putExtra("key_bookshelf_pay_status", payFlag);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(i);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The size is set in onStart, on every start, so it is applied again whenever the dialog
        // becomes visible.
        setDialogSize();
    }

    /**
     * 设定dialog尺寸
     */
    private void setDialogSize() {
        Resources resources = getResources();
        Dialog mDialog = getDialog();
        Window window = mDialog.getWindow();
        // 设定dialog长宽
        float mDialogHeight;
        float mDialogWidth;
        // On a pad both sides come from dimension resources; in landscape, if the screen height is
        // smaller than the dialog height (say 1080 against 1200), the height becomes a fixed 1000
        // pixels.
        if (MyApplication.instance.isPad) {
            mDialogHeight = resources.getDimension(R.dimen.series_dialog_height);
            mDialogWidth = resources.getDimension(R.dimen.series_dialog_width);
            if (DeviceInfoTool.screenIsLand()) {
                DisplayMetrics displayMetrics = DeviceInfoTool.getDisplayMetrics();
                int h = displayMetrics.heightPixels;
                if (h < mDialogHeight) {
                    mDialogHeight = 1000f;
                }
            }
        } else {
            float mToolbarHeight = resources.getDimension(R.dimen.bs_head_height);
            float mSeriesNameHeight = resources.getDimension(R.dimen.bs_series_dialog_name_height);
            float mSeriesNameMarginTop = resources.getDimension(R.dimen.bs_series_dialog_name_margin);
            mDialogWidth = MyApplication.instance.windowShortPixels;
            // On a phone the width is the short screen side and the height is long side minus
            // status bar minus toolbar plus name row and its margin, e.g. 1800 - 150 + 100 + 20 =
            // 1770; the window is pinned to the bottom.
            mDialogHeight = MyApplication.instance.windowLongPixelsSubStatusBar - mToolbarHeight + mSeriesNameHeight + mSeriesNameMarginTop;
            window.setGravity(Gravity.BOTTOM);
        }
        // The float sizes are truncated to whole pixels.
        window.setLayout((int) mDialogWidth, (int) mDialogHeight);
    }

    /**
     * 初始化接收器
     */
    private void initReceiver() {
        // Registered from onCreate, so the receiver already exists when onCreateView sends its
        // first request.
        mReceiver = new BookshelfSeriesReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_bs_series_return_data");
        mFilter.addAction("update_not_exist_item_success");
        mFilter.addAction("update_item_success");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * 接收器
     */
    class BookshelfSeriesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                // 合集数据返回
                case "action_bs_series_return_data":
                    series = (Series) intent.getSerializableExtra("key_data_frag_data");
                    if (series != null) {
                        // Only series types 13 and 7 are shown; any other type gives a toast and a
                        // dismissal without touching the views.
                        if (series.type != 13 && series.type != 7) {
                            mActivity.showToast(R.string.bookshelf_series_dialog_data_type_error);
                            dismissAllowingStateLoss();
                            return;
                        }
                        // 设定合集名
                        TextTool.setText(seriesName, series.name);
                        // 刷新viewPager
                        pager.setAdapter(new AdapterBookshelfSeries(getChildFragmentManager(), series));
                    } else {
                        mActivity.showToast(R.string.bookshelf_series_dialog_data_error);
                        dismissAllowingStateLoss();
                    }
                    break;
                case "update_not_exist_item_success":
                case "update_item_success":
                    handleUpdateItem(intent);
                    break;
            }
        }
    }

    /**
     * Item key 2 compares the id with this series, and item key 1 looks it up in the series'
     * comma-separated book ids; a missing extra gives -1 and matches neither case. Example:
     * bookIdStr "3,15,27" with item_id 15 makes ",3,15,27," contain ",15,", so the data is
     * requested again, while item_id 5 fails because the padding commas prevent partial matches.
     */
    private void handleUpdateItem(Intent intent) {
        int item_key = intent.getIntExtra("bundle_key_item_key", -1);
        int item_id = intent.getIntExtra("bundle_key_item_id", -1);
        if (item_key == 2 && item_id == seriesId) {
            getShelfSeriesData();
        } else if (item_key == 1 && series != null && ("," + series.bookIdStr + ",").contains("," + item_id + ",")) {
            getShelfSeriesData();
        }
    }
}
