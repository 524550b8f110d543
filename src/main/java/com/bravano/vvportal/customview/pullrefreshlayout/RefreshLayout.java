package com.bravano.vvportal.customview.pullrefreshlayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravano.vvportal.R;

/**
 * Pull-to-refresh container. A subclass supplies the scrolling content view (createRefreshView);
 * when that view is at its top, a downward drag pulls it down and shows a header above it.
 * Releasing after pulling at least the header height starts a refresh (onRefresh) and keeps the
 * header shown until refreshOver is called; a shorter pull springs back.
 */
public abstract class RefreshLayout extends FrameLayout {

    /**
     * The content follows the finger at half speed.
     */
    private static final float DRAG_RATE = 0.5f;
    private static final int ANIM_DURATION = 250;

    private static final int STATE_PULL = 0;
    private static final int STATE_RELEASE = 1;
    private static final int STATE_REFRESHING = 2;

    private final View mRefreshView;
    private final View mHeader;
    private final ProgressBar mHeaderProgress;
    private final TextView mHeaderText;
    private final int mHeaderHeight;
    private final int mTouchSlop;

    private OnRefreshListener mOnRefreshListener;

    private boolean isRefreshing;
    private boolean isBeingDragged;
    private float mDownX, mDownY;
    /**
     * Finger position that corresponds to an offset of 0 for the current drag.
     */
    private float mDragStartY;
    /**
     * Current pull distance of the content, in px.
     */
    private float mOffset;
    private int mHeaderState = -1;
    private ValueAnimator mAnimator;

    /**
     * Where the content's first row starts (its top padding); the header is shown right above it.
     */
    private int mHeaderTop;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.refresh_header_height);

        mRefreshView = createRefreshView(context, attrs);
        addView(mRefreshView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mHeader = LayoutInflater.from(context).inflate(R.layout.layout_refresh_header, this, false);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight, Gravity.TOP));
        mHeaderProgress = (ProgressBar) mHeader.findViewById(R.id.pb_refresh_header);
        mHeaderText = (TextView) mHeader.findViewById(R.id.tv_refresh_header);

        setHeaderState(STATE_PULL);
        applyOffset(0);
    }

    /**
     * Builds the scrolling content. Called once from the constructor, before subclass fields are
     * initialised.
     */
    protected abstract View createRefreshView(Context context, AttributeSet attrs);

    public View getRefreshView() {
        return mRefreshView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /**
     * For dark backgrounds.
     */
    public void setHeaderTextColorWhite() {
        mHeaderText.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Ends a running refresh: the header slides away and onRefreshOver follows. Does nothing when
     * no refresh is running.
     */
    public void refreshOver() {
        if (!isRefreshing) {
            return;
        }
        isRefreshing = false;
        animateOffsetTo(0, new Runnable() {
            @Override
            public void run() {
                setHeaderState(STATE_PULL);
                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onRefreshOver();
                }
            }
        });
    }

    protected void setHeaderTop(int top) {
        mHeaderTop = top;
        applyOffset(mOffset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || isRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                isBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                break;
        }
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || isRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch; keep the gesture to be able to pull.
                mDownX = ev.getX();
                mDownY = ev.getY();
                isBeingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!isBeingDragged) {
                    checkStartDrag(ev);
                }
                if (isBeingDragged) {
                    float offset = Math.max(0, (ev.getY() - mDragStartY) * DRAG_RATE);
                    applyOffset(offset);
                    setHeaderState(offset >= mHeaderHeight ? STATE_RELEASE : STATE_PULL);
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onPullDown(offset);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isBeingDragged) {
                    isBeingDragged = false;
                    onRelease();
                }
                return true;
        }
        return true;
    }

    /**
     * A drag starts when the finger has moved down more than the touch slop, more downward than
     * sideways, while the content is at its top.
     */
    private void checkStartDrag(MotionEvent ev) {
        if (isBeingDragged || mRefreshView.canScrollVertically(-1)) {
            return;
        }
        float dy = ev.getY() - mDownY;
        float dx = ev.getX() - mDownX;
        if (dy > mTouchSlop && dy > Math.abs(dx)) {
            isBeingDragged = true;
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            // Continue from where a running spring-back left the content.
            mDragStartY = ev.getY() - mOffset / DRAG_RATE;
        }
    }

    private void onRelease() {
        if (mOffset >= mHeaderHeight) {
            isRefreshing = true;
            setHeaderState(STATE_REFRESHING);
            animateOffsetTo(mHeaderHeight, null);
            if (mOnRefreshListener != null) {
                mOnRefreshListener.onRefresh();
            }
        } else {
            animateOffsetTo(0, null);
        }
    }

    private void animateOffsetTo(float target, final Runnable endAction) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyOffset((Float) animation.getAnimatedValue());
            }
        });
        if (endAction != null) {
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    endAction.run();
                }
            });
        }
        mAnimator.start();
    }

    private void applyOffset(float offset) {
        mOffset = offset;
        mRefreshView.setTranslationY(offset);
        mHeader.setTranslationY(mHeaderTop + offset - mHeaderHeight);
        mHeader.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void setHeaderState(int state) {
        if (state == mHeaderState) {
            return;
        }
        mHeaderState = state;
        switch (state) {
            case STATE_PULL:
                mHeaderProgress.setVisibility(View.GONE);
                mHeaderText.setText(R.string.refresh_pull_down);
                break;
            case STATE_RELEASE:
                mHeaderProgress.setVisibility(View.GONE);
                mHeaderText.setText(R.string.refresh_release);
                break;
            case STATE_REFRESHING:
                mHeaderProgress.setVisibility(View.VISIBLE);
                mHeaderText.setText(R.string.refresh_refreshing);
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    public interface OnRefreshListener {
        /**
         * @param dragYDistance how far the content is pulled down, in px
         */
        void onPullDown(float dragYDistance);

        /**
         * The user released past the header height; the implementer fetches new data and calls
         * refreshOver when done.
         */
        void onRefresh();

        /**
         * The header has gone after refreshOver.
         */
        void onRefreshOver();
    }
}
