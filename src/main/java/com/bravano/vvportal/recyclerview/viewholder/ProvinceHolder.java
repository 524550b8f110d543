/*
 * Binds a province name into a text row and, on a tap anywhere on the row, hands the name bound
 * last to the listener given at construction.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.TextTool;

/**
 * One province row of the province picker (layout holder_province). A tap reports the province.
 */
public class ProvinceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView tvProvince;
    private final OnProvinceItemClickListener mListener;
    /**
     * Name bound last; it is null until the first bindModel, and it is replaced whenever the
     * holder is recycled for another row.
     */
    private String province;

    public ProvinceHolder(View itemView, OnProvinceItemClickListener listener) {
        super(itemView);
        this.mListener = listener;
        tvProvince = (TextView) itemView.findViewById(R.id.tv_province_item);
        // The whole row, not just the text, takes the tap.
        itemView.setOnClickListener(this);
    }

    public void bindModel(String province) {
        this.province = province;
        TextTool.setText(tvProvince, province);
    }

    @Override
    public void onClick(View v) {
        mListener.onProvinceItemClick(province);
    }

    public interface OnProvinceItemClickListener {
        void onProvinceItemClick(String province);
    }
}
