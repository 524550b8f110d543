/*
 * Styles the two halves of the switch so one looks selected, with a blue background and white
 * text, and the other unselected, with a white background and blue text. It also turns taps on
 * either half into onReadClick or onJoinClick. bindModel only changes the look. The selection
 * comes from the caller's readJoinPage, so a tap shows no change until the caller binds again with
 * the new value.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.UITool;

/**
 * First row of the service list: a two-part switch between the read services and the joined ones
 * (layout holder_service_switch).
 */
public class ServiceSwitchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView btnRead;
    private final TextView btnJoin;
    private final OnServiceSwitchBtnClickListener mListener;

    public ServiceSwitchHolder(View itemView, OnServiceSwitchBtnClickListener listener) {
        super(itemView);
        this.mListener = listener;
        btnRead = (TextView) itemView.findViewById(R.id.btn_service_switch_read);
        btnJoin = (TextView) itemView.findViewById(R.id.btn_service_switch_join);
        btnRead.setOnClickListener(this);
        btnJoin.setOnClickListener(this);
    }

    /**
     * @param readJoinPage -1 marks the read part as selected, 1 the joined part
     *                     (Const.ServiceReadType)
     */
    public void bindModel(int readJoinPage) {
        Resources res = itemView.getResources();
        // Only 1 selects the joined part. Any other value, such as -1 or 0, marks the read part as
        // selected.
        boolean readSelected = readJoinPage != 1;

        // The read button on the left uses the left-cornered drawables, and the join button uses
        // the plain ones, with the same blue/white choice mirrored.
        btnRead.setBackgroundResource(readSelected ? R.drawable.discover_corner_blue_left : R.drawable.discover_corner_white_left);
        btnRead.setTextColor(res.getColor(readSelected ? R.color.white : R.color.bg_title_blue));

        btnJoin.setBackgroundResource(readSelected ? R.drawable.discover_corner_white : R.drawable.discover_corner_blue);
        btnJoin.setTextColor(res.getColor(readSelected ? R.color.bg_title_blue : R.color.white));
    }

    @Override
    public void onClick(View v) {
        // Both buttons share one quickClick check, so a tap on either half soon after another can
        // be dropped.
        if (!UITool.quickClick()) {
            // Dispatch is by view id; an id other than the two buttons does nothing.
            switch (v.getId()) {
                case R.id.btn_service_switch_read:
                    mListener.onReadClick();
                    break;
                case R.id.btn_service_switch_join:
                    mListener.onJoinClick();
                    break;
            }
        }
    }

    public interface OnServiceSwitchBtnClickListener {
        void onReadClick();

        void onJoinClick();
    }
}
