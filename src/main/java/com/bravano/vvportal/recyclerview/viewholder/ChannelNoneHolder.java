package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Placeholder row of a channel list that has no channels (layout holder_channel_none).
 */
public class ChannelNoneHolder extends RecyclerView.ViewHolder {

    public ChannelNoneHolder(View itemView) {
        super(itemView);
    }

    /**
     * The row shows fixed content, so there is nothing to bind.
     */
    public void bindModel() {
    }
}
