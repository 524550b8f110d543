/*
 * Inflates its own title layout into itself and exposes one setter for the channel name text.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.TextTool;

/**
 * Header of a channel row that shows the channel name.
 */
public class ChannelNameTitleBar extends RelativeLayout {

    private TextView tvName;

    public ChannelNameTitleBar(Context context) {
        super(context);
        init(context);
    }

    public ChannelNameTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChannelNameTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors call this, so tvName is bound whichever one the framework uses.
     * Inflating with attachToRoot true makes the layout's content children of this bar.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_channel_name_title_bar, this, true);
        tvName = (TextView) findViewById(R.id.tv_channel_name);
    }

    /**
     * The text goes through TextTool.setText rather than a direct TextView call.
     */
    public void setChannelName(String name) {
        TextTool.setText(tvName, name);
    }
}
