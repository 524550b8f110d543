package com.bravano.vvportal.customview.pullrefreshlayout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RefreshLayout around a RecyclerView (getRefreshView). The list draws into its padding, so a top
 * padding set with changeRVPadding lets it scroll under a translucent title bar.
 */
public class PullRefreshRecyclerView extends RefreshLayout {

    /**
     * The list's top padding as created, restored by resetRVPadding.
     */
    private final int mDefPaddingTop;

    public PullRefreshRecyclerView(Context context) {
        this(context, null);
    }

    public PullRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDefPaddingTop = getRefreshView().getPaddingTop();
    }

    @Override
    protected View createRefreshView(Context context, AttributeSet attrs) {
        RecyclerView rv = new RecyclerView(context);
        rv.setClipToPadding(false);
        // The pull header takes the place of the top edge glow.
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        return rv;
    }

    public void changeRVPadding(int top) {
        View rv = getRefreshView();
        rv.setPadding(rv.getPaddingLeft(), top, rv.getPaddingRight(), rv.getPaddingBottom());
        setHeaderTop(top);
    }

    public void resetRVPadding() {
        changeRVPadding(mDefPaddingTop);
    }
}
