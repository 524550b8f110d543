package com.bravano.vvportal.viewer.push.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravano.vvportal.viewer.push.turning.ViewerBookState;

/**
 * Layout that holds the reader's page layers (pager, search highlight, media links, zoom page) and
 * watches every touch made over them. Touches still reach the children as usual; on top of that
 * the view reports taps, flings, double taps, pinch zoom, zoomed dragging and the long-press audio
 * control to its {@link ViewerBookGestureListener}.
 * <p>
 * Taps: while the tool bar is shown or the page is zoomed any tap toggles the tool bar; otherwise
 * the left and right edge strips turn the page and the middle shows the tool bar. A tap that lands on a clickable child (a
 * media link, a button) or on the trial confirm button is left to that view.
 */
public class ViewerBookGestureDetectorView extends RelativeLayout {

    /**
     * Share of the view width, on each side, where a tap turns the page. Example: with a width of
     * 1000 a tap at x below 250 goes back and a tap at x of 750 or more goes forward.
     */
    private static final float TURN_PAGE_TAP_AREA = 0.25f;

    private ViewerBookGestureListener listener;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    /**
     * Set from the pinch start until the next first finger down; no tap, double tap, fling or drag
     * is reported in between.
     */
    private boolean isScaling;
    /**
     * Product of the scale factors since the pinch started, which is the total scale that
     * ZoomImageView.zooming expects.
     */
    private float totalScale = 1f;
    /**
     * Set when the rest of the gesture belongs to this view (pinch, audio control): the children
     * get one ACTION_CANCEL and then nothing until the next first finger down.
     */
    private boolean cancelChildrenRequested;
    private boolean isChildrenCancelled;
    /**
     * Set when a child (the pager) takes over the drag of the current gesture.
     */
    private boolean isChildDragging;

    private final int[] location = new int[2];

    public ViewerBookGestureDetectorView(Context context) {
        super(context);
        init(context);
    }

    public ViewerBookGestureDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewerBookGestureDetectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new BookGestureListener());
        gestureDetector.setIsLongpressEnabled(true);
        scaleGestureDetector = new ScaleGestureDetector(context, new BookScaleListener());
        // A double tap zooms by steps (doubleTapCallBack); double-tap-and-drag scaling is off.
        scaleGestureDetector.setQuickScaleEnabled(false);
    }

    public void setViewerBookGestureListener(ViewerBookGestureListener l) {
        listener = l;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ViewerBookState bookState = ViewerBookState.getInstance();
        int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            isScaling = false;
            cancelChildrenRequested = false;
            isChildrenCancelled = false;
            isChildDragging = false;
            // Cleared on every new touch; set again once the finger moves past the touch slop.
            bookState.isDragAction = false;
            if (listener != null) listener.onDownCallBack(ev.getX(), ev.getY());
        }

        // The detectors see the event before the children.
        scaleGestureDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);

        if (action == MotionEvent.ACTION_MOVE && bookState.isShowAudioControl && listener != null) {
            listener.onChangeAudioParamCallBack(ev.getX(), ev.getY());
        }

        if (cancelChildrenRequested && !isChildrenCancelled) {
            cancelChildrenTouch(ev);
        }
        if (!isChildrenCancelled) {
            super.dispatchTouchEvent(ev);
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (listener != null) listener.onUpCallBack();
        }

        // Always taken, so the rest of the gesture comes here even when no child wants it.
        return true;
    }

    /**
     * Sends ACTION_CANCEL to the children, so a pager half way through a swipe settles back and a
     * pressed link does not fire.
     */
    private void cancelChildrenTouch(MotionEvent ev) {
        MotionEvent cancelEvent = MotionEvent.obtain(ev);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancelEvent);
        cancelEvent.recycle();
        isChildrenCancelled = true;
    }

    private void handleSingleTap(MotionEvent e) {
        ViewerBookState bookState = ViewerBookState.getInstance();

        // The confirm button sits inside a page of the pager (or the zoom page), so it is asked
        // for by screen position.
        if (listener.onCheckConfirmButton(e.getRawX(), e.getRawY())) return;
        if (checkClickableChildAt(this, (int) e.getRawX(), (int) e.getRawY())) return;

        // Zoomed pages turn by over-scrolling (ZoomImageView), so there a tap only toggles the
        // tool bar.
        if (bookState.toolBarVisible || bookState.isZoomState) {
            listener.switchToolBar();
            return;
        }

        float width = getWidth();
        float x = e.getX();
        if (x < width * TURN_PAGE_TAP_AREA) {
            listener.turnPageToPrevious();
        } else if (x >= width * (1 - TURN_PAGE_TAP_AREA)) {
            listener.turnPageToNext();
        } else {
            listener.switchToolBar();
        }
    }

    /**
     * True when a visible clickable view outside the pager covers the screen point. The pager's
     * own pages are skipped: their only button is checked through onCheckConfirmButton.
     */
    private boolean checkClickableChildAt(ViewGroup group, int rawX, int rawY) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE || child instanceof ViewPager) continue;

            child.getLocationOnScreen(location);
            if (rawX < location[0] || rawX >= location[0] + child.getWidth()
                    || rawY < location[1] || rawY >= location[1] + child.getHeight()) continue;

            if (child.isClickable()) return true;
            if (child instanceof ViewGroup && checkClickableChildAt((ViewGroup) child, rawX, rawY)) return true;
        }
        return false;
    }

    /**
     * A child that starts following the finger (the pager when it begins a swipe) asks its parents
     * not to intercept; that is noted, so a fling of the same gesture does not turn a second time.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (disallowIntercept) isChildDragging = true;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    private class BookGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (listener != null && !isScaling) handleSingleTap(e);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (listener != null && !isScaling) listener.doubleTapCallBack(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            ViewerBookState bookState = ViewerBookState.getInstance();
            bookState.isDragAction = true;

            // distanceX/Y are the per-event deltas (last minus current), as ZoomImageView.dragging
            // expects. Two-finger moves belong to the pinch.
            if (listener != null && bookState.isZoomState && !isScaling && !bookState.isShowAudioControl
                    && e2.getPointerCount() == 1) {
                listener.zoomDraggingCallBack(distanceX, distanceY);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            ViewerBookState bookState = ViewerBookState.getInstance();
            // A fling turns the page only when nothing else does: not zoomed (the zoom page turns
            // on over-scroll), no turn already running, and no child dragging itself. The pager
            // does not drag when the swipe started on a media link, which takes the touch.
            if (listener == null || isScaling || bookState.isZoomState || bookState.disablePager
                    || bookState.isShowAudioControl || isChildDragging) {
                return false;
            }
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                if (velocityX > 0) {
                    listener.turnPageToPrevious();
                } else {
                    listener.turnPageToNext();
                }
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (listener == null || isScaling) return;
            listener.onLongPressCallBack(e);
            // The audio control is shown only while audio plays; then the drag that follows
            // changes time or volume instead of reaching the page.
            if (ViewerBookState.getInstance().isShowAudioControl) {
                cancelChildrenRequested = true;
            }
        }
    }

    private class BookScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (listener == null || ViewerBookState.getInstance().isShowAudioControl) return false;
            isScaling = true;
            totalScale = 1f;
            cancelChildrenRequested = true;
            listener.startShowZoomCallBack(detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            totalScale *= detector.getScaleFactor();
            listener.zoomingCallBack(totalScale, detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            listener.endZoomCallBack();
        }
    }

    /**
     * Implemented by BookActivity. Coordinates are in this view, except onCheckConfirmButton,
     * which gets screen coordinates.
     */
    public interface ViewerBookGestureListener {
        void turnPageToPrevious();

        void turnPageToNext();

        void switchToolBar();

        void onDownCallBack(float x, float y);

        void onUpCallBack();

        void onLongPressCallBack(MotionEvent e);

        void zoomDraggingCallBack(float distanceX, float distanceY);

        void startShowZoomCallBack(float midPointX, float midPointY);

        void zoomingCallBack(float scaleFactor, float midPointX, float midPointY);

        void endZoomCallBack();

        void doubleTapCallBack(float focusX, float focusY);

        void onChangeAudioParamCallBack(float x, float y);

        boolean onCheckConfirmButton(float x, float y);
    }
}
