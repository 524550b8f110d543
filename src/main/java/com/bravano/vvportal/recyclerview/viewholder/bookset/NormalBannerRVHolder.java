/*
 * Shows one series banner image in a channel grid. The constructor fixes the image size and keeps
 * half of the horizontal margin. bindModel applies the grid margins through UITool.setMargin. It
 * then loads a channel cover URL built from the app's company identifier, the identifier given to
 * the constructor and the series identifier. A click passes the last bound series to
 * onClickSeriesDetailWithUrl.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;

public class NormalBannerRVHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final boolean screenIsLand;
    /**
     * Fixed for the holder's lifetime and used in every cover URL this holder builds.
     */
    private final String identifier;
    private final float ivW;
    private final float ivH;
    private final int marginB;
    /**
     * Half of the horizontal margin passed in, truncated to int.
     */
    private final int marginH;
    private final BookSetChannelClickListener channelClickListener;

    private View itemView;
    private NetworkImageView ivCover;
    private Series series;
    private int spanCount;
    private int channelLineCount;

    public NormalBannerRVHolder(View itemView,
                                boolean screenIsLand,
                                String identifier,
                                int channelLineCount,
                                int spanCount,
                                float marginH,
                                float marginB,
                                float ivH,
                                float ivW,
                                BookSetChannelClickListener channelClickListener) {
        super(itemView);
        this.itemView = itemView;
        // For example, marginH 20f becomes 10 and 15f becomes 7 before it goes to
        // UITool.setMargin.
        this.marginH = (int) (marginH / 2f);
        this.screenIsLand = screenIsLand;
        this.spanCount = spanCount;
        this.channelLineCount = channelLineCount;
        this.identifier = identifier;
        this.marginB = (int) marginB;
        this.ivW = ivW;
        this.ivH = ivH;
        this.channelClickListener = channelClickListener;
        getViews(itemView);
        setViews();
    }

    private void setViews() {
        ViewGroup.LayoutParams ivLP = ivCover.getLayoutParams();
        ivLP.width = (int) ivW;
        ivLP.height = (int) ivH;
        // The banner size is fixed once per holder; the float sizes are truncated to int.
        ivCover.setLayoutParams(ivLP);

        ivCover.setOnClickListener(this);
    }

    private void getViews(View itemView) {
        ivCover = (NetworkImageView) itemView.findViewById(R.id.iv_normal_banner);
    }

    public void bindModel(int position, Series series, String channelCover) {
        this.series = series;

        setMargin(position);

        // The company identifier comes from the app's own info, not from the series as in
        // BookPackageCoverHolder.
        String channelCoverUrl = ImageTool.getChannelCoverUrl(false, screenIsLand, MyApplication.instance.appInfo.companyIdentifier, identifier, series.identifier, channelCover);
        ImageTool.setImageUrl(ivCover, channelCoverUrl, true);
    }

    private void setMargin(int position) {
        UITool.setMargin(position, itemView, spanCount, channelLineCount, marginH, marginB);
    }

    @Override
    public void onClick(View v) {
        // Uses the series from the last bindModel call, so a click only makes sense after a bind.
        channelClickListener.onClickSeriesDetailWithUrl(series);
    }
}
