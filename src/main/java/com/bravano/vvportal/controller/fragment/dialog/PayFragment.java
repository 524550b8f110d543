/*
 * Shows a purchase dialog for one book (item type 1) or series (any other type), loads its name,
 * cover and price over the network, and drives an Alipay payment, reporting each outcome through
 * PayDialogCallback. Arguments from newInstance are read in onCreate. onCreateView inflates a
 * hidden layout and requests the item info, whose result is handled by PayFragmentReceiver, which
 * then either reveals the dialog or closes it. Buying goes through AlipayWorker.payStart, and the
 * order result is handled by the same receiver. From there payToAlipayServer signs the order,
 * calls PayTask on the shared executor and reports success, pending or failure through
 * AlipayWorker. The receiver lives from onCreate to onDestroy, and the callback is used from
 * onCreate onward.
 */
package com.bravano.vvportal.controller.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.alipay.AlipayWorker;
import com.bravano.vvportal.alipay.PayResult;
import com.bravano.vvportal.alipay.SignUtils;
import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.database.dao.PayDAO;
import com.bravano.vvportal.entity.AlipayEntity;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.entity.SeriesDetail;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.DetailWorker;

import java.net.URLEncoder;
import java.sql.SQLException;

public class PayFragment extends VVPBaseDialogFragment implements View.OnClickListener {

    /**
     * Implemented by the host to react to each way the dialog ends: bad or unavailable goods data,
     * the close button, the guest choosing to log in, and a purchase that succeeded or was already
     * owned.
     */
    public interface PayDialogCallback {
        void payDataError();

        void payDialogDismiss();

        void payDialogLoginClick();

        void paySuccessOrDuplicate();
    }

    /**
     * Mode of the main button, chosen in setViews: pay directly for a logged-in member, or close
     * and hand over to login for a guest.
     */
    private static final int BTN_TYPE_PAY = 0;
    private static final int BTN_TYPE_LOGIN = 1;

    private VVPBaseActivity mActivity;
    private PayFragmentReceiver mReceiver;
    private PayDialogCallback callback;

    private View view, btnDismiss;
    private NetworkImageView ivCover;
    private TextView tvName, tvTips, tvPrice, btnGuestBuy, btnLoginBuy;

    /**
     * True only on a pad held in landscape; selects the series cover variant in setViews.
     */
    private boolean screenIsLand;
    /**
     * False when the host is a BookActivity; passed on to both detail parsers.
     */
    private boolean refreshView;
    /**
     * Several actions mean the same outcome (paid or already owned), so this flag lets only the
     * first of them close the dialog and notify the host.
     */
    private boolean hasSuccess;

    private int btnPayType, itemId, itemType, companyId;
    private String itemName, itemCover, identifier, companyIdentifier, volleyTag, progressTag;

    /**
     * Packs every argument into the Bundle so the system can re-create the fragment with them;
     * initData reads them back under the same keys.
     */
    public static PayFragment newInstance(int itemId, int itemType,
                                          int companyId, String companyIdentifier,
                                          String identifier, String itemName, String itemPrice,
                                          String volleyTag, String progressTag, String cover) {
        PayFragment fragment = new PayFragment();
        Bundle args = new Bundle();
        args.putInt("id", itemId);
        args.putInt("type", itemType);
        args.putString("name", itemName);
        args.putString("companyIdentifier", companyIdentifier);
        args.putString("identifier", identifier);
        args.putString("price", itemPrice);
        args.putString("volleyTag", volleyTag);
        args.putString("progressTag", progressTag);
        args.putInt("companyId", companyId);
        args.putString("cover", cover);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a VVPBaseActivity; toasts and the
        // fragmentManager used for the progress and confirm dialogs come from it.
        mActivity = (VVPBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate, so payment and info broadcasts stop
        // reaching a destroyed fragment.
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before onCreateView starts the info request, so the result actions cannot
        // arrive with no receiver in place.
        initReceiver();
        screenIsLand = MyApplication.instance.isPad && DeviceInfoTool.screenIsLand();
        refreshView = !(mActivity instanceof BookActivity);
        initData();
    }

    private void initData() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // -1 marks a missing id or type, and either one sends the dialog to dataError; missing
            // strings default to empty and the volley tag to "1".
            itemId = arguments.getInt("id", -1);
            itemType = arguments.getInt("type", -1);
            itemName = arguments.getString("name", "");
            itemCover = arguments.getString("cover", "");
            identifier = arguments.getString("identifier", "");
            companyId = arguments.getInt("companyId", -1);
            companyIdentifier = arguments.getString("companyIdentifier", "");

            volleyTag = arguments.getString("volleyTag", "1");
            progressTag = arguments.getString("progressTag", "");

            if (itemId == -1 || itemType == -1) {
                dataError();
            }
        } else {
            dataError();
        }
    }

    /**
     * Closes the dialog even if state was already saved, shows a toast and tells the host; used
     * only for missing or invalid arguments.
     */
    private void dataError() {
        dismissAllowingStateLoss();
        mActivity.showToast(R.string.wait_del);
        callback.payDataError();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        DialogTool.initDialogStyle(dialog, false);
        // The dialog can only close through its own buttons or results, not through back or an
        // outside tap.
        setCancelable(false);

        view = inflater.inflate(R.layout.dialog_pay, container, false);
        getViews(view);

        // Without network the dialog closes at once through the goods-error path instead of
        // sending a request.
        if (RequestWorker.networkIsAvailable()) {
            getGoodsInfo();
        } else {
            payInfoError();
        }

        return view;
    }

    private void getGoodsInfo() {
        // Type 1 is a book; every other value, including unexpected ones, is treated as a series.
        if (itemType == 1) {
            getBookInfoNerf();
        } else {
            getSeriesInfoNerf();
        }
    }

    /**
     * 获取专辑的收费信息
     */
    private void getSeriesInfoNerf() {
        // The member id is captured when the request is made and passed to the parser. Only the
        // transport error is handled here; the dialog itself changes in the receiver's info
        // handlers.
        final int userId = MyApplication.instance.member.id;
        VVPRequestCallback callback = new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                DetailWorker.parsePayFragmentSeriesInfo(response, userId, refreshView);
            }

            @Override
            public void onError() {
                payInfoError();
            }
        };
        DetailWorker.getSeriesInfo(true, itemId, identifier, null, callback);
    }

    /**
     * 获取书籍的收费信息
     */
    private void getBookInfoNerf() {
        // Same pattern as the series request, but a book request also needs the company id and
        // identifier.
        final int userId = MyApplication.instance.member.id;
        VVPRequestCallback callback = new VVPRequestCallback() {
            @Override
            public void onResponse(String response) {
                DetailWorker.parsePayFragmentBookInfo(response, userId, refreshView);
            }

            @Override
            public void onError() {
                payInfoError();
            }
        };

        DetailWorker.getBookInfo(true, companyId, companyIdentifier, identifier, itemId, null, callback);
    }

    private void setListeners() {
        btnDismiss.setOnClickListener(this);
        btnLoginBuy.setOnClickListener(this);
    }

    /**
     * Runs only from payInfoSuccess, after item info has arrived, so itemName and itemCover
     * already hold the fetched values.
     */
    private void setViews() {
        if (MyApplication.instance.member.type == 2) {
            //游客
            btnLoginBuy.setBackground(MyApplication.instance.getResources().getDrawable(R.drawable.bg_corner_pay_login));
            btnLoginBuy.setText(mActivity.getString(R.string.login_login));
            // A guest gets two choices: the main button becomes login, and a separate guest-buy
            // button appears, whose listener is set here because setListeners does not set it.
            btnPayType = BTN_TYPE_LOGIN;
            btnGuestBuy.setVisibility(View.VISIBLE);
            btnGuestBuy.setOnClickListener(this);
            setTipsText();
            tvTips.setVisibility(View.VISIBLE);
        } else {
            //已登录的用户
            btnPayType = BTN_TYPE_PAY;
            btnLoginBuy.setText(mActivity.getString(R.string.pay_btn_pay));
            btnLoginBuy.setBackground(MyApplication.instance.getResources().getDrawable(R.drawable.bg_corner_pay_member_buy));
            btnGuestBuy.setVisibility(View.GONE);
            tvTips.setVisibility(View.INVISIBLE);
        }


        String url;

        if (itemType == 1) {
            /*获取书籍的封面地址*/
            url = ImageTool.getBookCoverUrl(companyIdentifier, identifier, itemCover, MyApplication.instance.isPad ? 2 : 1);
        } else {
            /*获取专辑的封面地址*/
            url = ImageTool.getSeriesCoverUrl(screenIsLand, companyIdentifier, identifier, itemCover);
        }

        ImageTool.setImageUrl(this.ivCover, url, true);

        SpannableString nameSS = new SpannableString(itemName);
        nameSS.setSpan(new StyleSpan(Typeface.BOLD), 0, itemName.length(), 0);
        TextTool.setText(tvName, itemName);
    }

    /**
     * Only the first character of the tips string is raised as superscript.
     */
    private void setTipsText() {
        SpannableString tipsSS = new SpannableString(mActivity.getString(R.string.pay_tips));
        tipsSS.setSpan(new SuperscriptSpan(), 0, 1, 0);
        tvTips.setText(tipsSS);
    }

    /**
     * An empty price, or the literal text "null", clears the label. Any other value is prefixed
     * with the currency string, so "12.5" is shown as that prefix followed by "12.5". The text is
     * set in a runnable posted to the view, so it runs on the UI thread after the current message.
     */
    private void setPrice(final String price) {
        if (TextUtils.isEmpty(price) || price.equals("null")) {
            tvPrice.setText("");
            return;
        }
        tvPrice.post(new Runnable() {
            @Override
            public void run() {
                String pricePre = MyApplication.instance.getResources().getString(R.string.rmb);
                String sPrice = pricePre + price;
                tvPrice.setText(sPrice);
            }
        });
    }

    private void getViews(View v) {
        btnDismiss = v.findViewById(R.id.btn_pay_dismiss_dialog);
        ivCover = (NetworkImageView) v.findViewById(R.id.iv_pay_cover);
        tvName = (TextView) v.findViewById(R.id.tv_pay_item_name);
        tvPrice = (TextView) v.findViewById(R.id.tv_pay_item_price);
        tvTips = (TextView) v.findViewById(R.id.tv_pay_tips);
        btnLoginBuy = (TextView) v.findViewById(R.id.tv_pay_login_member_buy);
        btnGuestBuy = (TextView) v.findViewById(R.id.tv_pay_guest_buy);
        // The root stays invisible until payInfoSuccess, so a half-filled dialog is never shown
        // while the info loads.
        v.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        /*设置支付对话框的尺寸*/
        DialogTool.setPayDialogSize(dialog, getResources(), 2);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped, which keeps a double tap from starting two payments.
        if (UITool.quickClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_pay_dismiss_dialog:
                // The close button only notifies the host; this fragment does not dismiss itself
                // here.
                callback.payDialogDismiss();
                break;

            /*登录or直接购买*/
            case R.id.tv_pay_login_member_buy:
                if (btnPayType == BTN_TYPE_PAY) {
                    payClick();
                } else {
                    // In login mode the dialog closes first, and the host then handles the login.
                    dismissAllowingStateLoss();
                    callback.payDialogLoginClick();
                }
                break;

            /*游客购买*/
            case R.id.tv_pay_guest_buy:
                payClick();
                break;

        }
    }

    /**
     * Starts the order request with the item, company and progress tag; the outcome is awaited in
     * the receiver's Alipay order actions.
     */
    private void payClick() {
        if (RequestWorker.networkIsAvailable()) {
            AlipayWorker.payStart(volleyTag, itemId, itemType, getFragmentManager(), progressTag, companyIdentifier, identifier, companyId, itemCover);
        } else {
            mActivity.networkErrorToast();
        }
    }

    /**
     * One receiver covers the whole flow: purchase results, duplicates, item-info results and
     * Alipay order and payment results. Each action string must match its sender exactly,
     * including "acton_alipay_alipay_success" as written.
     */
    private void initReceiver() {
        mReceiver = new PayFragmentReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_book_pay_success");
        mFilter.addAction("action_viewer_book_pay_success");
        mFilter.addAction("action_series_pay_success");
        mFilter.addAction("action_pay_duplicate");
        mFilter.addAction("action_pay_frag_get_book_success");
        mFilter.addAction("action_pay_frag_get_series_success");
        mFilter.addAction("action_pay_frag_get_info_fail");
        mFilter.addAction("acton_alipay_alipay_success");
        mFilter.addAction("action_alipay_alipay_fail");
        mFilter.addAction("action_alipay_pay_success");
        mFilter.addAction("action_alipay_pay_confirm");
        mFilter.addAction("action_alipay_pay_fail");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    class PayFragmentReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                return;
            }

            String action = intent.getAction();

            if (action.equals("acton_alipay_alipay_success")) {
                /*获取支付宝订单成功*/
                handleGetAlipay(intent);
            } else if (action.equals("action_alipay_alipay_fail")) {
                /*获取支付宝订单失败*/
                handleAlipayPayFail();
            } else if (action.equals("action_alipay_pay_success")) {
                /*支付宝支付成功*/
                handleAlipayPaySuccess(intent);
            } else if (action.equals("action_alipay_pay_confirm")) {
                /*未确认的支付*/
                handleAlipayPayConfirm();
            } else if (action.equals("action_alipay_pay_fail")) {
                /*支付宝支付失败*/
                handleAlipayPayFail();
            } else if (action.equals("action_book_pay_success")
                    || action.equals("action_series_pay_success")
                    || action.equals("action_viewer_book_pay_success")
                    || action.equals("action_pay_duplicate")) {
                /*有交易成功 退出支付界面*/
                if (!hasSuccess) {
                    dismissAllowingStateLoss();
                    callback.paySuccessOrDuplicate();
                    hasSuccess = true;
                }
            } else if (action.equals("action_pay_frag_get_series_success")) {
                /*获取专辑信息成功*/
                handleGetSeriesInfo(intent);
            } else if (action.equals("action_pay_frag_get_book_success")) {
                /*获取书籍信息成功*/
                handleGetBookInfo(intent);
            } else if (action.equals("action_pay_frag_get_info_fail")) {
                /*获取专辑or书籍的信息失败*/
                handlePayInfoFail(intent);
            }

        }
    }

    /**
     * An API result of 1215 leaves the dialog open and unchanged; any other code, including 0 when
     * the extra is missing, closes it with the goods error.
     */
    private void handlePayInfoFail(Intent intent) {
        int errorCode = intent.getIntExtra("bundle_key_api_result", 0);
        if (errorCode != 1215) {
            payInfoError();
        }
    }

    /**
     * A series is accepted only when its type is 13 or 7 and its sellStatus is 2. For example,
     * type 7 with sellStatus 1 closes the dialog. When accepted, the fetched name and thumb
     * replace the argument values and curPrice becomes the shown price.
     */
    private void handleGetSeriesInfo(Intent intent) {
        SeriesDetail seriesDetail = (SeriesDetail) intent.getSerializableExtra("key_worker_data");
        if (seriesDetail != null) {
            if ((seriesDetail.series.type != 13 && seriesDetail.series.type != 7) || seriesDetail.series.sellStatus != 2) {
                payInfoError();
            } else {
                payInfoSuccess(seriesDetail.series.name, seriesDetail.series.thumb);
                setPrice(String.valueOf(seriesDetail.series.curPrice));
            }
        } else {
            payInfoError();
        }
    }

    /**
     * A book is payable when charge is 3 for anyone, or when charge is 2 and the member type is
     * not 2. For example, charge 2 seen by a type-2 member closes the dialog. The shown price is
     * the discounted one computed by TextTool.
     */
    private void handleGetBookInfo(Intent intent) {
        BookDetail bookDetail = (BookDetail) intent.getSerializableExtra("key_worker_data");
        if (bookDetail != null) {
            if (bookDetail.book.charge == 3 || (bookDetail.book.charge == 2 && MyApplication.instance.member.type != 2)) {
                payInfoSuccess(bookDetail.book.name, bookDetail.book.cover);

                double curDiscountPrice = TextTool.calculateDiscountPrice(bookDetail.book);

                setPrice(String.valueOf(curDiscountPrice));
            } else {
                payInfoError();
            }
        } else {
            payInfoError();
        }
    }

    /**
     * Stores the fetched name and cover, which setViews and the later payClick use, then wires the
     * buttons and only then reveals the root view.
     */
    private void payInfoSuccess(String name, String cover) {
        this.itemName = name;
        this.itemCover = cover;
        setViews();
        setListeners();
        view.setVisibility(View.VISIBLE);
    }

    private void payInfoError() {
        dismissAllowingStateLoss();
        mActivity.showToast(R.string.pay_goods_error);
        callback.payDataError();
    }

    /**
     * An order entity with payed equal to 2 takes the duplicate path. Any other value hides the
     * progress dialog and starts the Alipay payment. A missing entity is treated as a failure.
     */
    private void handleGetAlipay(Intent intent) {
        AlipayEntity alipayEntity = (AlipayEntity) intent.getSerializableExtra("key_alipay_entity");

        if (alipayEntity != null) {
            if (alipayEntity.payed != 2) {
                AlipayWorker.hidePayProgressDialog(mActivity.fragmentManager, "frag_tag_pay_progress");
                payToAlipayServer(alipayEntity);
            } else {
                /*已购买 提示重复购买*/
                handlePayDuplicate();
            }
        } else {
            handleAlipayPayFail();
        }

    }

    /**
     * PayTask.pay blocks until the user finishes in Alipay, so the whole call runs on the shared
     * executor. Results go back through AlipayWorker rather than touching views from this
     * background thread.
     */
    public void payToAlipayServer(final AlipayEntity alipayEntity) {

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    String orderInfo = AlipayWorker.getOrderInfo(alipayEntity);

                    String sign = SignUtils.sign(orderInfo, alipayEntity.privateKey);
                    sign = URLEncoder.encode(sign, "UTF-8");
                    // The URL-encoded signature is appended as quoted pairs, giving
                    // orderInfo&sign="…"&sign_type="RSA".
                    final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + "sign_type=\"RSA\"";

                    // 构造PayTask 对象
                    PayTask alipay = new PayTask(mActivity);
                    // 调用支付接口，获取支付结果
                    String result = alipay.pay(payInfo);

                    PayResult payResult = new PayResult(result);

                    String resultStatus = payResult.getResultStatus();

                    if (TextUtils.equals(resultStatus, "9000")) {
                        /*支付成功*/
                        AlipayWorker.updatePayDataWithSuccessOrDuplicate(alipayEntity);
                        AlipayWorker.sendPaySuccessToPayFrag(alipayEntity, true);

                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        /*支付 进度未知*/
                        PayDAO.getInstance().updateAlipayOrder(alipayEntity, 3);
                        AlipayWorker.sendPayConfirmToPayFrag();
                    } else {
                        /*支付宝失败*/
                        PayDAO.getInstance().deleteAlipayOrderByMember(alipayEntity.id, alipayEntity.type, alipayEntity.memberId);
                        AlipayWorker.sendPayFailToPayFrag();
                    }


                } catch (Exception e) {
                    // Any exception, such as a signing or encoding error, is reported as a failure
                    // and the stored order is deleted; a database error during that delete is only
                    // printed.
                    LogTool.error(e);
                    AlipayWorker.sendPayFailToPayFrag();
                    try {
                        PayDAO.getInstance().deleteAlipayOrderByMember(alipayEntity.id, alipayEntity.type, alipayEntity.memberId);
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };

        MyApplication.instance.executorService.execute(payRunnable);
    }

    private void handlePayDuplicate() {
        showPayDuplicateToast();
        AlipayWorker.hidePayProgressDialog(mActivity.fragmentManager, "frag_tag_pay_progress");
        // The duplicate broadcast is sent after the toast is shown and the progress dialog is
        // hidden.
        BroadcastTool.sendPayDuplicateBroadcast();
    }

    private void handleAlipayPayFail() {
        showPayFailToast();
        AlipayWorker.hidePayProgressDialog(mActivity.fragmentManager, "frag_tag_pay_progress");
    }

    private void handleAlipayPaySuccess(Intent intent) {
        // The success toast is skipped only when the intent carries false; a missing extra counts
        // as true. Then the server is notified of the trade, the progress dialog is hidden and a
        // pay-success broadcast is sent for the item id and type.
        boolean param = intent.getBooleanExtra("key_worker_data",true);
        if(param) {
            showPaySuccessToast();
        }
        AlipayEntity alipayEntity = (AlipayEntity) intent.getSerializableExtra("key_alipay_entity");
        AlipayWorker.notifyServerAlipaySuccess(null, alipayEntity.outTradeNo, alipayEntity.id,alipayEntity.type ,alipayEntity.memberId);
        AlipayWorker.hidePayProgressDialog(mActivity.fragmentManager, "frag_tag_pay_progress");
        BroadcastTool.sendPaySuccessBroadcast(alipayEntity.id, alipayEntity.type);
    }

    /**
     * A pending payment shows a confirm alert with only an OK button and the pay-error text, then
     * hides the progress dialog; the order is still stored in state 3.
     */
    private void handleAlipayPayConfirm() {
        Resources res = MyApplication.instance.getResources();
        VVPAlertDialog dialog = VVPAlertDialog.newInstance(
                "frag_tag_pay_confirm",
                res.getString(R.string.alert_dialog_ok),
                null,
                res.getString(R.string.error_text_pay_error),
                null,
                true,
                true);
        dialog.show(mActivity.fragmentManager, "frag_tag_pay_confirm");
        AlipayWorker.hidePayProgressDialog(mActivity.fragmentManager, "frag_tag_pay_progress");
    }

    private void showPaySuccessToast() {
        mActivity.showPayToast(true, mActivity.getString(R.string.alipay_success));
    }

    private void showPayDuplicateToast() {
        mActivity.showPayToast(true, mActivity.getString(R.string.pay_duplicate));
    }

    private void showPayFailToast() {
        mActivity.showPayToast(false, mActivity.getString(R.string.alipay_fail));
    }

    /**
     * Must be set before onCreate runs, because initData can reach dataError there, and that calls
     * the callback.
     */
    public void setPayDialogCallback(PayDialogCallback callback) {
        this.callback = callback;
    }
}
