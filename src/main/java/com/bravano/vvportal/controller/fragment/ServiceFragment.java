/*
 * Shows the member's services in a pull-to-refresh list that switches between a read page and a
 * join page, kept current through local broadcasts. Displayed data comes from broadcasting
 * "action_get_service_data" and handling the "action_return_service_data" reply. getDataFromServer
 * asks PersonalWorker to fetch and parse from the server. A "get_service_success" broadcast
 * triggers a new data request, and "get_service_fail" ends the refresh indicator with a toast. The
 * global forceGetService flag decides whether the first fetch skips the check, and whether leaving
 * the viewer or service screen refetches.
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
import com.bravano.vvportal.controller.activity.parent.VVPShelfBaseActivity;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.customview.pullrefreshlayout.RefreshLayout;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.recyclerview.adapter.ServiceAdapter;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceSwitchHolder;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

import java.util.ArrayList;

public class ServiceFragment extends PTRBaseFragment implements View.OnTouchListener, RefreshLayout.OnRefreshListener, NoPurchaseHolder.NoPurchaseHeightListener, ServiceSwitchHolder.OnServiceSwitchBtnClickListener, ServiceHolder.OnServiceReadClickListener {

    private VVPShelfBaseActivity mActivity;

    /**
     * Base of the per-instance request tag; onCreate appends the creation time in milliseconds to
     * it.
     */
    public static final String BASE_VOLLEY_TAG = "fragment_service";
    private String volleyTag;

    private View view;

    private PullRefreshRecyclerView ptr;

    private ServiceReceiver mReceiver;

    public static ServiceFragment newInstance() {
        return new ServiceFragment();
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves which page is shown (-1 read, 1 join) so restoreData can bring it back after
        // recreation.
        outState.putInt("bundle_key_service_read_join_page", serviceReadJoinPage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        volleyTag = BASE_VOLLEY_TAG + System.currentTimeMillis();
        initReceiver();
    }

    private void restoreData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A fresh start or a missing key both fall back to -1, the read page.
            serviceReadJoinPage = savedInstanceState.getInt("bundle_key_service_read_join_page", -1);
        }
        else {
            serviceReadJoinPage = -1;
        }
    }

    private void onQuitViewer() {
        // Refetches only when the global flag is set, and clears it so it causes one refetch.
        if (MyApplication.instance.forceGetService) {
            getDataFromServer(false, false);
            MyApplication.instance.forceGetService = false;
        }
    }

    private void initReceiver() {
        mReceiver = new ServiceReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("get_service_success");
        mFilter.addAction("get_service_fail");
        mFilter.addAction("quit_viewer");
        mFilter.addAction("quit_service_activity");
        mFilter.addAction("action_return_service_data");

        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_service, container, false);
        view.setOnTouchListener(this);
        restoreData(savedInstanceState);
        getViews(view);
        setViews();
        getDataFromDataFragment(false);
        // Fetches with the check unless forceGetService is set, then clears the flag; for example,
        // a set flag gives getDataFromServer(false, false), an unconditional fetch with no toast.
        getDataFromServer(!MyApplication.instance.forceGetService, false);
        MyApplication.instance.forceGetService = false;
        return view;
    }

    private void getDataFromDataFragment(boolean whetherScrollRV) {
        Intent intent = new Intent("action_get_service_data");
        intent.putExtra("bundle_key_whether_scroll_rv", whetherScrollRV);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
    }

    private void getDataFromServer(boolean whetherCheck, boolean toast) {
        // memberId is read before the network check and captured by the callback, so parsing uses
        // the member current at request time.
        int memberId = MyApplication.instance.member.id;
        if (RequestWorker.networkIsAvailable()) {
            PersonalWorker.getServiceData(whetherCheck, memberId, volleyTag, new PersonalWorker.FragPersonalListener() {
                @Override
                public void onResponse(String response) {
                    PersonalWorker.parseService(response, memberId);
                }

                @Override
                public void onError() {
                    // Toasts only when the caller asked: a user pull does, while the startup and
                    // quit-viewer fetches do not.
                    getDataFromServerFail(toast);
                }
            });
        }
        else {
            getDataFromServerFail(toast);
        }
    }

    private void getDataFromServerFail(boolean toast) {
        setPtrOver();
        if (toast) {
            mActivity.networkErrorToast();
        }
    }

    private LinearLayoutManager linearLayoutManager;

    private ServiceAdapter adapter;

    private void setViews() {
        // Tells RecyclerView its size does not depend on the adapter's contents.
        rv.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        rv.setLayoutManager(linearLayoutManager);
        // This fragment is passed as three of the adapter's listeners: empty-list height, page
        // switch and service read.
        adapter = new ServiceAdapter(mActivity, this, this, this);
        rv.setAdapter(adapter);
        ptr.setOnRefreshListener(this);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Kept current so a later data reply can restore this position.
                if (linearLayoutManager != null) rvLastPosition = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
    }

    private RecyclerView rv;

    private void getViews(View view) {
        ptr = (PullRefreshRecyclerView) view.findViewById(R.id.ptr_service);
        rv = (RecyclerView) ptr.getRefreshView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onPullDown(float dragYDistance) {

    }

    @Override
    public void onRefresh() {
        // A user pull always fetches without the check and toasts on failure.
        getDataFromServer(false, true);
    }

    private void setPtrOver() {
        if (ptr != null) {
            ptr.refreshOver();
        }
    }

    @Override
    public void onRefreshOver() {

    }

    @Override
    public int getNoPurchaseHeight() {
        // Root view height, 0 before layout, read by the empty-list holder.
        return view.getHeight();
    }

    @Override
    public void onReadClick() {
        // Switching page re-renders the last received list without a new request; serviceModelList
        // stays null until the first data reply.
        serviceReadJoinPage = -1;
        adapter.refreshData(serviceModelList, serviceReadJoinPage);
    }

    @Override
    public void onJoinClick() {
        serviceReadJoinPage = 1;
        adapter.refreshData(serviceModelList, serviceReadJoinPage);
    }

    @Override
    public void onServiceRead(ServiceModel serviceModel) {
        mActivity.openServiceActivity(serviceModel.url, serviceModel.id);
    }

    /**
     * Page shown: -1 for read, 1 for join. It is set by the two switch clicks and saved across
     * recreation.
     */
    private int serviceReadJoinPage;

    /**
     * Last list from a data reply, kept so page switches can re-render it.
     */
    private ArrayList<ArrayList<ServiceModel>> serviceModelList;

    class ServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // When sendLocalBroadcastDelay returns true, the intent is not handled on this pass.
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) return;

            String action = intent.getAction();
            switch (action) {
                case "get_service_fail":
                    getDataFromServerFail(true);
                    break;
                case "get_service_success":
                    // A server success does not update the list directly; it re-requests the data,
                    // whose reply arrives as "action_return_service_data".
                    getDataFromDataFragment(false);
                    break;
                case "quit_service_activity":
                // Closing the service screen is handled like leaving the viewer.
                case "quit_viewer":
                    onQuitViewer();
                    break;
                case "action_return_service_data":
                    handleGetDataFromDataFrag(intent);
                    break;
            }
        }
    }

    private void handleGetDataFromDataFrag(Intent intent) {
        setPtrOver();
        // Replaces the kept list; the unchecked cast needs the extra to be a list of lists of
        // ServiceModel.
        serviceModelList = (ArrayList<ArrayList<ServiceModel>>) intent.getSerializableExtra("key_data_frag_data");
        boolean whetherScrollRV = intent.getBooleanExtra("bundle_key_whether_scroll_rv", false);

        adapter.refreshData(serviceModelList, serviceReadJoinPage);
        // Scrolls back to the last visible row when asked or when resetRVLastPosition is set,
        // clearing that flag so it applies once.
        if (whetherScrollRV || resetRVLastPosition) {
            resetRVLastPosition = false;
            rv.scrollToPosition(rvLastPosition);
        }
    }
}
