package com.bravano.vvportal.customview.bigbannerpager;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the big banner. While the gallery runs it moves to the next page every
 * GALLERY_INTERVAL ms; a user drag pauses it until the pager is idle again (see
 * PageChangeListener). Pages run over the adapter's fake range, so the gallery keeps going right.
 */
public class BigBannerViewPager extends ViewPager {

    private static final int GALLERY_INTERVAL = 4000;

    private BigBannerViewPagerAdapter mAdapter;

    private final Handler mHandler = new Handler();

    /**
     * True between startGallery and stopGallery, also while a drag pauses the gallery.
     */
    private boolean isGalleryOn;

    private final Runnable mGalleryRunnable = new Runnable() {
        @Override
        public void run() {
            showNextPage();
            mHandler.postDelayed(this, GALLERY_INTERVAL);
        }
    };

    public BigBannerViewPager(Context context) {
        super(context);
    }

    public BigBannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The adapter the gallery reads its page counts from; the same object as set by setAdapter.
     */
    public void setMyViewPagerAdapter(BigBannerViewPagerAdapter adapter) {
        mAdapter = adapter;
    }

    public void startGallery() {
        isGalleryOn = true;
        mHandler.removeCallbacks(mGalleryRunnable);
        mHandler.postDelayed(mGalleryRunnable, GALLERY_INTERVAL);
    }

    public void stopGallery() {
        isGalleryOn = false;
        mHandler.removeCallbacks(mGalleryRunnable);
    }

    private void pauseGallery() {
        mHandler.removeCallbacks(mGalleryRunnable);
    }

    private void resumeGallery() {
        if (isGalleryOn) {
            mHandler.removeCallbacks(mGalleryRunnable);
            mHandler.postDelayed(mGalleryRunnable, GALLERY_INTERVAL);
        }
    }

    /**
     * Nothing moves with fewer than two series. At the end of the fake range the pager jumps back
     * to the middle page showing the same series, then goes on from there.
     */
    private void showNextPage() {
        if (mAdapter == null || mAdapter.getRealCount() < 2) {
            return;
        }
        int next = getCurrentItem() + 1;
        if (next >= mAdapter.getCount()) {
            int realCount = mAdapter.getRealCount();
            int middle = mAdapter.HALF_SIZE - mAdapter.HALF_SIZE % realCount;
            setCurrentItem(middle + mAdapter.getRealPosition(getCurrentItem()), false);
            next = getCurrentItem() + 1;
        }
        setCurrentItem(next, true);
    }

    /**
     * Page listener for a big banner: pauses the gallery while the user drags, resumes it when the
     * pager is idle, and reports each selected (fake) page to onBigBannerPageSelected.
     */
    public static abstract class PageChangeListener implements ViewPager.OnPageChangeListener {

        private final BigBannerViewPager mPager;

        public PageChangeListener(BigBannerViewPager pager) {
            mPager = pager;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            onBigBannerPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                mPager.pauseGallery();
            } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                mPager.resumeGallery();
            }
        }

        public abstract void onBigBannerPageSelected(int position);
    }
}
