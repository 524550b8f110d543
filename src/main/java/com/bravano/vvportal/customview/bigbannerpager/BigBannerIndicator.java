package com.bravano.vvportal.customview.bigbannerpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bravano.vvportal.R;

/**
 * Row of dots under the big banner, one per series, centred. The selected dot follows the pager,
 * whose fake positions are mapped to series through the adapter.
 */
public class BigBannerIndicator extends View {

    private BigBannerViewPagerAdapter mAdapter;

    private final Paint mPaintNormal = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;

    private int mCount;
    private int mSelected;

    public BigBannerIndicator(Context context) {
        this(context, null);
    }

    public BigBannerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = getResources().getDimension(R.dimen.indicator_radius);
        mPaintNormal.setColor(getResources().getColor(R.color.indicator_page));
        mPaintSelected.setColor(getResources().getColor(R.color.bg_title_blue));
    }

    public void setViewPagerAdapter(BigBannerViewPagerAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Re-reads the number of series from the adapter.
     */
    public void refreshIndicator() {
        mCount = mAdapter.getRealCount();
        if (mSelected >= mCount) {
            mSelected = 0;
        }
        invalidate();
    }

    /**
     * @param pagerPosition the pager's (fake) position
     */
    public void setSelectedPosition(int pagerPosition) {
        mSelected = mAdapter.getRealPosition(pagerPosition);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCount == 0) {
            return;
        }
        // Dots are 2 radii wide with 2 radii between them.
        float step = mRadius * 4;
        float totalWidth = step * (mCount - 1) + mRadius * 2;
        float cx = (getWidth() - totalWidth) / 2f + mRadius;
        float cy = getHeight() / 2f;
        for (int i = 0; i < mCount; i++) {
            canvas.drawCircle(cx + step * i, cy, mRadius, i == mSelected ? mPaintSelected : mPaintNormal);
        }
    }
}
