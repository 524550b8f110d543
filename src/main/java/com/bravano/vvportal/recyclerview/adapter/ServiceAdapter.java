package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.recyclerview.viewholder.NoPurchaseHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceSwitchHolder;

import java.util.ArrayList;

/**
 * Service list of the personal page: the read/joined switch row first, then the services of the
 * selected part, or a single placeholder row when that part is empty.
 */
public class ServiceAdapter extends RecyclerView.Adapter {

    private static final int VIEW_TYPE_SWITCH = 0;
    private static final int VIEW_TYPE_NO_SERVICE = 1;
    private static final int VIEW_TYPE_SERVICE = 2;

    private final LayoutInflater mInflater;
    private final NoPurchaseHolder.NoPurchaseHeightListener noPurchaseHeightListener;
    private final ServiceSwitchHolder.OnServiceSwitchBtnClickListener switchBtnClickListener;
    private final ServiceHolder.OnServiceReadClickListener serviceReadClickListener;

    private final ArrayList<ServiceModel> services;
    /**
     * -1 read, 1 joined (Const.ServiceReadType).
     */
    private int readJoinPage;
    /**
     * Starts true, so the placeholder stays blank until the first refreshData.
     */
    private boolean hideCryFace;

    public ServiceAdapter(Context context,
                          NoPurchaseHolder.NoPurchaseHeightListener noPurchaseHeightListener,
                          ServiceSwitchHolder.OnServiceSwitchBtnClickListener switchBtnClickListener,
                          ServiceHolder.OnServiceReadClickListener serviceReadClickListener) {
        mInflater = LayoutInflater.from(context);
        this.noPurchaseHeightListener = noPurchaseHeightListener;
        this.switchBtnClickListener = switchBtnClickListener;
        this.serviceReadClickListener = serviceReadClickListener;
        services = new ArrayList<>();
        readJoinPage = -1;
        hideCryFace = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder vh;
        switch (viewType) {
            case VIEW_TYPE_SWITCH:
                view = mInflater.inflate(R.layout.holder_service_switch, parent, false);
                vh = new ServiceSwitchHolder(view, switchBtnClickListener);
                break;
            case VIEW_TYPE_NO_SERVICE:
                view = mInflater.inflate(R.layout.holder_no_purchase, parent, false);
                vh = new NoPurchaseHolder(view, noPurchaseHeightListener);
                break;
            default:
                view = mInflater.inflate(R.layout.holder_service, parent, false);
                vh = new ServiceHolder(view, serviceReadClickListener);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ServiceSwitchHolder) {
            ((ServiceSwitchHolder) holder).bindModel(readJoinPage);
        } else if (holder instanceof NoPurchaseHolder) {
            ((NoPurchaseHolder) holder).bindModel(NoPurchaseHolder.TYPE_SERVICE, hideCryFace);
        } else if (holder instanceof ServiceHolder) {
            // Position 0 is the switch row.
            ((ServiceHolder) holder).bindModel(services.get(position - 1));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_SWITCH;
        }
        return services.isEmpty() ? VIEW_TYPE_NO_SERVICE : VIEW_TYPE_SERVICE;
    }

    @Override
    public int getItemCount() {
        // The switch row, plus the services or one placeholder row.
        return 1 + Math.max(1, services.size());
    }

    /**
     * @param lists        [read services, joined services], may be null when nothing was loaded
     * @param readJoinPage -1 shows the read services, 1 the joined ones
     */
    public void refreshData(ArrayList<ArrayList<ServiceModel>> lists, int readJoinPage) {
        this.readJoinPage = readJoinPage;
        services.clear();
        hideCryFace = false;

        if (lists != null) {
            // Index 0 holds the read services, index 1 the joined ones.
            services.addAll(lists.get(readJoinPage == 1 ? 1 : 0));
        }

        if (!services.isEmpty()) {
            hideCryFace = true;
        }
        notifyDataSetChanged();
    }
}
