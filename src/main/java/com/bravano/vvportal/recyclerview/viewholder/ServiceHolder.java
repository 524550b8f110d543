/*
 * Fills a service row from a ServiceModel and keeps that model, so a tap reports the row currently
 * shown rather than the one first bound. Taps are filtered through UITool.quickClick before the
 * model reaches the listener.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.ServiceModel;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One service row: title, date and description (layout holder_service). A tap opens the service.
 */
public class ServiceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final TextView tvTitle;
    private final TextView tvDate;
    private final TextView tvContent;
    private final OnServiceReadClickListener mListener;
    /**
     * Set by bindModel; onClick passes it on, so it is null only before the first bind.
     */
    private ServiceModel serviceModel;

    public ServiceHolder(View itemView, OnServiceReadClickListener listener) {
        super(itemView);
        this.mListener = listener;
        tvTitle = (TextView) itemView.findViewById(R.id.tv_service_title);
        tvDate = (TextView) itemView.findViewById(R.id.tv_service_date);
        tvContent = (TextView) itemView.findViewById(R.id.tv_service_content);
        itemView.setOnClickListener(this);
    }

    public void bindModel(ServiceModel serviceModel) {
        this.serviceModel = serviceModel;

        // The date is in seconds, as the message times are.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA);
        // The long literal 1000L makes the multiplication long, so a seconds value near the int
        // range does not overflow when turned into milliseconds for Date.
        String sDate = sdfDate.format(new Date(serviceModel.date * 1000L));

        TextTool.setText(tvTitle, serviceModel.title);
        TextTool.setText(tvDate, sDate);
        TextTool.setText(tvContent, serviceModel.content);
    }

    @Override
    public void onClick(View v) {
        // When quickClick returns true, the tap is dropped and the listener is not called.
        if (!UITool.quickClick()) {
            mListener.onServiceRead(serviceModel);
        }
    }

    public interface OnServiceReadClickListener {
        void onServiceRead(ServiceModel serviceModel);
    }
}
