/*
 * Shows the member's messages in a pull-to-refresh list, getting them two ways: a cached copy
 * requested by local broadcast and a fresh copy fetched from the server. Both answers come back as
 * local broadcasts to MessageReceiver, which routes them by action to handlers that fill the
 * adapter and stop the refresh animation. The receiver is registered in onCreate, before
 * onCreateView sends either request, and is unregistered in onDestroy. Message item clicks come
 * back through MessageHolder.OnMsgClickListener and are handed to the host activity for reading,
 * paying, opening books, series, URLs and services, or logging in.
 */
package com.bravano.vvportal.controller.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.Const;
import com.bravano.vvportal.controller.activity.parent.VVPShelfBaseActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Message;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.recyclerview.adapter.MessageAdapter;
import com.bravano.vvportal.recyclerview.viewholder.MessageHolder;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

import java.util.ArrayList;

public class MessageFragment extends PTRBaseFragment
        implements RefreshLayout.OnRefreshListener, MessageHolder.OnMsgClickListener, NoPurchaseHolder.NoPurchaseHeightListener, View.OnTouchListener {

    private View view;
    private PullRefreshRecyclerView ptr;
    private RecyclerView rv;

    private LinearLayoutManager linearLayoutManager;
    private MessageAdapter adapter;

    private boolean screenIsLand;
    /**
     * Set in onAttach; every click handler and toast call goes through it, so the host must be a
     * VVPShelfBaseActivity or the cast there throws ClassCastException.
     */
    private VVPShelfBaseActivity mActivity;

    /**
     * Set in onCreate and shared by every server request, so onDestroy can cancel this fragment's
     * pending requests by tag.
     */
    private String volleyTag;
    private MessageReceiver mReceiver;

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (VVPShelfBaseActivity) activity;
    }

    @Override
    public void onDestroy() {
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    private void initReceiver() {
        mReceiver = new MessageReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_worker_personal_message_message_success");
        mFilter.addAction("action_worker_personal_message_message_fail");
        mFilter.addAction("action_per_return_msg");
        mFilter.addAction("activate_fail");
        mFilter.addAction("activate_success");
        mFilter.addAction("update_item_success");
        mFilter.addAction("update_item_list_success");
        mFilter.addAction("action_book_pay_success");
        mFilter.addAction("action_series_pay_success");
        mFilter.addAction("action_has_got_purchase");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The timestamp suffix gives each instance its own tag, so cancelAll in onDestroy leaves
        // other fragments' requests alone.
        volleyTag = "frag_personal_message" + System.currentTimeMillis();

        // True only on a pad held in landscape; phones always get the portrait layout in the
        // adapter.
        screenIsLand = MyApplication.instance.isPad && DeviceInfoTool.screenIsLand();

        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_message, container, false);

        //trun off rv and it's parent's touch event
        view.setOnTouchListener(this);

        // getViews must run before setViews, which needs rv, and the adapter must exist before
        // either request below can be answered.
        restoreData(savedInstanceState);

        getViews(view);

        setViews();

        // The cached copy comes back as action_per_return_msg; the server fetch that follows
        // reports failure silently because toast is false.
        getDataFromDataFragment(false);

        getMessage(true, true, false);

        return view;
    }

    private void restoreData(Bundle savedInstanceState) {

    }

    /**
     * whetherCheck is passed through to PersonalWorker unchanged; with no network the failure path
     * runs at once without sending a request.
     */
    private void getMessage(boolean whetherCheck, final boolean checkKickFlag, final boolean toast) {
        final int memberId = MyApplication.instance.member.id;
        final int memberType = MyApplication.instance.member.type;
        if (RequestWorker.networkIsAvailable()) {
            PersonalWorker.getMessage(whetherCheck, memberId, volleyTag, new PersonalWorker.FragPersonalListener() {
                @Override
                public void onResponse(String t) {
                    // Parsing does not return data here; the result reaches this fragment as a
                    // success or fail broadcast handled in MessageReceiver.
                    PersonalWorker.parseGetMessage(t, 81, checkKickFlag, memberId, memberType);
                }

                @Override
                public void onError() {
                    getDataFromServerFail(toast);
                }
            });
        } else {
            getDataFromServerFail(toast);
        }
    }

    /**
     * Asks for the cached list by broadcast; the flag is echoed back in the reply and read by
     * handleGetDataFromDataFrag.
     */
    private void getDataFromDataFragment(boolean whetherScrollRV) {
        Intent i = new Intent("action_per_get_msg");
        i.putExtra("bundle_key_whether_scroll_rv", whetherScrollRV);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(i);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void getViews(View view) {
        ptr = view.findViewById(R.id.ptr_message);
        // The list is the refresh view inside the pull-to-refresh layout, not a separate view from
        // the layout file.
        rv = (RecyclerView) ptr.getRefreshView();
    }

    private void setViews() {
        rv.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(mActivity);

        rv.setLayoutManager(linearLayoutManager);
        adapter = new MessageAdapter(mActivity, screenIsLand, this, this);
        rv.setAdapter(adapter);
        ptr.setOnRefreshListener(this);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (linearLayoutManager != null) {
                    // Tracks the last visible row in the inherited rvLastPosition, which
                    // PTRBaseFragment saves with the instance state.
                    rvLastPosition = linearLayoutManager.findLastVisibleItemPosition();
                }
            }
        });
    }

    @Override
    public void onPullDown(float percent) {

    }

    @Override
    public void onRefresh() {
        // A user pull skips the check the initial load asks for and shows a toast on failure.
        getMessage(false, true, true);
    }

    private void getDataFromServerFail(boolean toast) {
        // Always stops the refresh animation; only pull-refresh and the fail broadcast pass true,
        // so the initial load fails quietly.
        setPtrOver();
        if (toast)
            mActivity.networkErrorToast();
    }

    @Override
    public void onRefreshOver() {

    }

    private void setPtrOver() {
        // Null before onCreateView, so a failure broadcast that arrives before the view exists is
        // ignored.
        if (ptr != null)
            ptr.refreshOver();
    }

    @Override
    public void onMsgRead(int position, Message msg) {
        DatabaseWorker.setMessageReadById(msg.id, MyApplication.instance.member.id);
        RequestWorker.readMessage(null, msg.id, null);

        // Checked before adapter.msgRead runs, so the decrease broadcast depends on the status the
        // message had when it was clicked.
        if (msg.readStatus == 1)
            decreaseMsgCountBroadcast();

        adapter.msgRead(position);
    }

    @Override
    public void onMsgSeriesClick(Message msg) {
        mActivity.openSeriesDialog(msg.goods.id, msg.goods.payed);
    }

    @Override
    public void onMsgBookClick(Message msg, int bookChargeType) {
        BookViewerWorker.getInstance().openBookLoadingAct(msg.goods.id, true
                , msg.goods.companyId, msg.goods.companyIdentifier, msg.goods.identifier);

    }

    @Override
    public void onMsgUrlClick(Message msg) {
        mActivity.openUrl(msg.accessoryContent);
    }

    @Override
    public void onMsgServiceClick(Message msg) {
        try {
            int serviceId = Integer.parseInt(msg.accessoryContent);
            mActivity.openServiceActivity(msg.accessoryAccessory, serviceId);
        } catch (NumberFormatException e) {
            LogTool.error(e);
        }
    }

    @Override
    public void onMsgPayClick(Message msg) {
        if (RequestWorker.networkIsAvailable()) {
            if (msg.goods != null) {
                // accessoryType 1 is handled as a Book (type 1, cover, discounted price); any
                // other value, e.g. 3, is handled as a Series (type 2, thumb, curPrice).
                int type = msg.accessoryType == 1 ? 1 : 2;
                String cover = msg.accessoryType == 1 ? ((Book) msg.goods).cover : ((Series) msg.goods).thumb;
                double price = msg.accessoryType == 1 ? TextTool.calculateDiscountPrice((Book) msg.goods) : msg.goods.curPrice;
                mActivity.showPayFragment(msg.goods.id
                        , type
                        , msg.goods.name
                        , String.valueOf(price)
                        , msg.goods.companyIdentifier
                        , msg.goods.identifier
                        , msg.goods.companyId
                        , cover);
            }

        } else {
            mActivity.networkErrorToast();
        }
    }

    @Override
    public void onMsgLoginClick(Message msg) {
        mActivity.showLoginDialog();
    }

    @Override
    public int getNoPurchaseHeight() {
        // Height of the whole fragment root; View.getHeight returns 0 until the view has been laid
        // out.
        return view.getHeight();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consuming every touch on the root keeps touches from reaching views underneath the
        // fragment.
        return true;
    }

    private void handleGetDataFromDataFrag(Intent intent) {
        ArrayList<Message> messages = (ArrayList<Message>) intent.getSerializableExtra("key_data_frag_data");
        final boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        if (null != messages) {
            adapter.refreshData(messages);
            // Every request from this class passes false, so the scroll normally happens only once
            // after a state restore, when the base class has set resetRVLastPosition.
            if(whetherScrollRV || resetRVLastPosition) {
                resetRVLastPosition = false;
                rv.scrollToPosition(rvLastPosition);
            }
        }
    }

    private void handleGetDataFromServer(Intent intent) {
        // Server results are appended to the adapter rather than replacing it as the cached list
        // does.
        ArrayList<Message> messages = (ArrayList<Message>) intent.getSerializableExtra("key_worker_data");
        addMessage(messages);

        setPtrOver();

        // A non-empty result triggers a broadcast asking for the message count.
        if (!messages.isEmpty())
            sendMsgCountBroadcast();
    }

    private void handleActivateFail(Intent intent) {
        // A missing result reads as 0 and falls to the generic activation error toast.
        int result = intent.getIntExtra("bundle_key_api_result", 0);

        if (result == 4005) {
            mActivity.showToast(R.string.pay_duplicate);
        } else if (result == 5002) {
            mActivity.showToast(R.string.activate_code_used);
        } else if (result == Const.STATUS_BEEN_KICKED) {

        } else {
            mActivity.showToast(R.string.activate_code_error);
        }
    }

    private void sendMsgCountBroadcast() {
        final Intent i = new Intent("action_get_msg_count");
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void decreaseMsgCountBroadcast() {
        final Intent i = new Intent("action_decrease_msg_count");
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void addMessage(ArrayList<Message> messages) {
        adapter.addData(messages);
    }

    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When this call returns true the intent is not handled in this call.
            if (!BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {

                final String action = intent.getAction();
                switch (action) {
                    case "action_worker_personal_message_message_success":
                        handleGetDataFromServer(intent);
                        break;

                    case "action_worker_personal_message_message_fail":
                        getDataFromServerFail(true);
                        break;

                    case "action_per_return_msg":
                        handleGetDataFromDataFrag(intent);
                        break;

                    case "activate_fail":
                        handleActivateFail(intent);
                        break;

                    case "action_has_got_purchase":
                        getDataFromDataFragment(false);
                        break;

                    case "activate_success":
                        // No break follows, so activation success also runs the purchase switch in
                        // the next case.
                        mActivity.showToast(R.string.activate_success);

                    case "action_book_pay_success":
                    case "action_series_pay_success":
                        BroadcastTool.personalSwitchToPurchase();
                        break;

                    case "update_item_success":
                    case "update_item_list_success":
                        // The fall-through into default is harmless because default only breaks.
                        getDataFromDataFragment(false);

                    default:
                        break;
                }
            }
        }
    }
}
