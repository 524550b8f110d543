/*
 * Shows a book page, or a landscape two-page spread, in a zoomable view and keeps the page images,
 * a sharper patch and a trial-limit overlay in step with the zoom. Gesture calls from outside are
 * passed to ZoomImageView, which calls back scrollLayout and zoomLayout. These scale and scroll
 * the page layout, record the offset in the shared ViewerBookState and forward the change to the
 * hosting activity as BookZoomListener. At zoom 2 or more a higher-resolution patch of the visible
 * area is requested from the base class and shown once it is drawn. Page turns animate the
 * layout's horizontal scroll and then redraw the patch.
 */
package com.bravano.vvportal.viewer.push.turning.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.push.turning.interfaces.TurnPageByPageNoListener;
import com.bravano.vvportal.viewer.push.view.ZoomImageView;

/**
 * Acts as its own ZoomImageView callback, patch-draw callback and click listener; setViews
 * registers it with ivZoomImage and with the trial button.
 */
public class BookZoomFragment extends BookBaseFragment implements ZoomImageView.ZoomImageCallback, BookBaseFragment.ZoomPageDrawRectCallBack, View.OnClickListener {

    private static final String KEY_ZOOM_PAGE_NO = "zoom_page_no";

    public static BookZoomFragment newInstance() {
        return new BookZoomFragment();
    }

    /**
     * Implemented by the host activity, since setViews passes mActivity here; each callback
     * mirrors a scroll, a scale change or a page turn so the host can follow it.
     */
    public interface BookZoomListener extends TurnPageByPageNoListener {
        void onChangePageTranslate(float gapX, float gapY);

        void onChangePageScale(float zoomScale, float midPointX, float midPointY);

        void onSwitchZoomToNormal();
    }

    private BookZoomListener bookZoomListener;

    private ZoomImageView ivZoomImage;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the current left page number is saved; the zoom level and offsets stay in the
        // shared bookState, which restoreZoom reads back.
        outState.putInt(KEY_ZOOM_PAGE_NO, leftPageNo);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs after onActivityCreated in the fragment lifecycle, so bookState and
        // ivZoomImage are already set when restoreZoom uses them.
        restoreZoom(savedInstanceState);
    }

    private void restoreZoom(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int leftPageNo = savedInstanceState.getInt(KEY_ZOOM_PAGE_NO);
            // The saved number only decides whether to restore. The page and scale come from
            // bookState, and the zoom is reapplied around the screen centre, e.g. (540, 960) on a
            // 1080x1920 screen, before the patch is requested for that scale.
            if (leftPageNo != -1) {
                showHDImage(bookState.leftPageNo);
                zoomToScaleByPoint(bookState.zoomScale, bookState.screenWidth / 2.0f, bookState.screenHeight / 2.0f);
                showDrawRectImage(bookState.leftPageNo);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the shared turning flag in case the view goes away while a page-turn animation is
        // still running, because otherwise only turnPageAnimationEnd clears it.
        bookState.isZoomTurning = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.viewer_fragment_zoom_page, container, false);
        getViews(v);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bookState = ViewerBookState.getInstance();
        isLand = mActivity.isLand;
        // Views are set up here rather than in onCreateView because setViews needs bookState,
        // isLand and the activity listener.
        setViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshTrialViewDisplay(bookState.leftPageNo);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        refreshTrialViewDisplay(bookState.leftPageNo);
    }

    private void getViews(View v) {
        ivZoomImage = (ZoomImageView) v.findViewById(R.id.iv_zoom_image);

        rlPage = (RelativeLayout) v.findViewById(R.id.rl_page_image);
        ivPageLeft = (ImageView) v.findViewById(R.id.iv_page_image_left);
        ivPageRight = (ImageView) v.findViewById(R.id.iv_page_image_right);

        rlTrialView = (RelativeLayout) v.findViewById(R.id.rl_trial_view);
        tvTrialTitle = (TextView) v.findViewById(R.id.tv_trial_view_title);
        tvTrialMessage = (TextView) v.findViewById(R.id.tv_trial_view_message);
        btnTrialConfirm = (Button) v.findViewById(R.id.btn_trial_view_confirm);
    }

    private void setViews() {
        setDefaultZoomPageLayoutParams();
        // ivZoomImage gets this fragment as its callback, so its gestures come back to this
        // fragment's callback methods.
        ivZoomImage.init(this, bookState, isLand);
        ivZoomImage.clearRectZoomImage();
        btnTrialConfirm.setOnClickListener(this);
        setBookZoomListener(mActivity);
        showHDImage(bookState.leftPageNo);
    }

    private void setBookZoomListener(BookZoomListener listener) {
        bookZoomListener = listener;
    }

    protected void setDefaultZoomPageLayoutParams() {
        // In landscape the page width is split between two views: with pageW 1600 and pageH 1000
        // each view is 800x1000, and the right one starts at x 800. In portrait the left view
        // alone takes the full page.
        if (isLand) {
            RelativeLayout.LayoutParams ivPageLeftLayoutParams = (RelativeLayout.LayoutParams) ivPageLeft.getLayoutParams();
            ivPageLeftLayoutParams.leftMargin = 0;
            ivPageLeftLayoutParams.topMargin = 0;
            ivPageLeftLayoutParams.width = (int) (bookState.pageW / 2);
            ivPageLeftLayoutParams.height = (int) (bookState.pageH);
            ivPageLeft.setLayoutParams(ivPageLeftLayoutParams);

            if (ivPageRight != null) {
                RelativeLayout.LayoutParams ivPageRightLayoutParams = (RelativeLayout.LayoutParams) ivPageRight.getLayoutParams();
                ivPageRightLayoutParams.leftMargin = (int) (bookState.pageW / 2);
                ivPageRightLayoutParams.topMargin = 0;
                ivPageRightLayoutParams.width = (int) (bookState.pageW / 2);
                ivPageRightLayoutParams.height = (int) (bookState.pageH);
                ivPageRight.setLayoutParams(ivPageRightLayoutParams);
            }
        } else {
            RelativeLayout.LayoutParams ivPageLeftLayoutParams = (RelativeLayout.LayoutParams) ivPageLeft.getLayoutParams();
            ivPageLeftLayoutParams.leftMargin = 0;
            ivPageLeftLayoutParams.topMargin = 0;
            ivPageLeftLayoutParams.width = (int) (bookState.pageW);
            ivPageLeftLayoutParams.height = (int) (bookState.pageH);
            ivPageLeft.setLayoutParams(ivPageLeftLayoutParams);
        }
    }

    public void refreshTrialViewDisplay(int leftNo) {
        boolean isTrialPageNo = checkIsTrialPage(leftNo);

        // The overlay shows only in trial mode on the trial-limit page. Charge 2 sets the login
        // texts and charge 3 the buy texts; any other charge leaves the texts as they were but
        // still shows the overlay.
        if (bookState.shidu && isTrialPageNo) {
            setTrialViewLayoutParams();
            if (bookState.book.charge == 2) {
                tvTrialMessage.setText(getResources().getString(R.string.viewer_trial_view_login_message));
                btnTrialConfirm.setText(getResources().getString(R.string.viewer_trial_view_login_button));
                btnTrialConfirm.setBackgroundColor(getResources().getColor(R.color.viewer_trial_view_login_button_background));
            } else if (bookState.book.charge == 3) {
                tvTrialMessage.setText(getResources().getString(R.string.viewer_trial_view_buy_message));
                btnTrialConfirm.setText(getResources().getString(R.string.viewer_trial_view_buy_button));
                btnTrialConfirm.setBackgroundColor(getResources().getColor(R.color.viewer_trial_view_buy_button_background));
            }
            rlTrialView.setVisibility(View.VISIBLE);
        } else {
            rlTrialView.setVisibility(View.GONE);
        }
    }

    private boolean checkIsTrialPage(int leftNo) {
        boolean isTrialPageNo = false;
        // In landscape both pages of the spread count: with bookFreePages 10, a leftNo of 9 or 10
        // matches, while in portrait only 10 does.
        if (isLand) {
            if (bookState.bookFreePages == leftNo || bookState.bookFreePages == leftNo + 1) {
                isTrialPageNo = true;
            }
        } else {
            if (bookState.bookFreePages == leftNo) {
                isTrialPageNo = true;
            }
        }

        return isTrialPageNo;
    }

    private void setTrialViewLayoutParams() {
        RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams) rlTrialView.getLayoutParams();
        // The half is chosen from the leftPageNo field, not from an argument. If it equals
        // bookFreePages the overlay covers the left page; otherwise it covers the right page at x
        // pageW/2.
        if (isLand) {
            if (bookState.bookFreePages == leftPageNo) {
                //左页
                rlParam.leftMargin = 0;
                rlParam.topMargin = 0;
                rlParam.width = (int) (bookState.pageW / 2);
                rlParam.height = (int) (bookState.pageH);
            } else {
                rlParam.leftMargin = (int) (bookState.pageW / 2);
                rlParam.topMargin = 0;
                rlParam.width = (int) (bookState.pageW / 2);
                rlParam.height = (int) (bookState.pageH);
            }
        } else {
            rlParam.leftMargin = 0;
            rlParam.topMargin = 0;
            rlParam.width = (int) (bookState.pageW);
            rlParam.height = (int) (bookState.pageH);
        }

        rlTrialView.setLayoutParams(rlParam);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_trial_view_confirm:
                // The same charge values as in refreshTrialViewDisplay pick the action, and each
                // one sends a local broadcast for other components to handle. Other charges do
                // nothing.
                if (bookState.shidu && bookState.book.charge == 2) {
                    loginBtnClick();
                } else if (bookState.shidu && bookState.book.charge == 3) {
                    buyBtnClick();
                }
                break;
            default:
                break;
        }
    }

    private void loginBtnClick() {
        Intent i = new Intent("com.bravano.vvportal.viewer.user.login.click");
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void buyBtnClick() {
        Intent i = new Intent("com.bravano.vvportal.viewer.user.buy.click");
        BroadcastTool.sendLocalBroadcast(i);
    }

    public boolean checkInConfirmButtonRect(float pointX, float pointY) {
        boolean isInRect = false;
        int[] location = new int[2];
        btnTrialConfirm.getLocationOnScreen(location);
        float btnX = location[0];
        float btnY = location[1];
        // The button's on-screen position already reflects the scaled overlay, but getWidth and
        // getHeight give unscaled sizes, so the size is multiplied by zoomScale. For example, a
        // button at (100, 200) sized 80x40 at zoom 2 accepts points strictly inside x 100–260 and
        // y 200–280.
        float btnW = btnTrialConfirm.getWidth() * bookState.zoomScale;
        float btnH = btnTrialConfirm.getHeight() * bookState.zoomScale;

        if (pointX > btnX && pointX < btnX + btnW && pointY > btnY && pointY < btnY + btnH) {
            isInRect = true;
        }

        return isInRect;
    }

    public void refreshZoomPage(int leftNo) {
        showHDImage(leftNo);
        showDrawRectImage(leftNo);
        refreshTrialViewDisplay(leftNo);
    }

    @Override
    public void clearPageImage() {
        // Also removes the zoom patch so it cannot outlive the page images it was drawn over.
        super.clearPageImage();
        clearDrawRectImage();
    }

    private void showHDImage(int leftNo) {
        // Reloads only when the page changes or the previous high-resolution load failed, so
        // repeated calls for the same page do nothing. The field is set first because the base
        // call takes no page argument.
        if (leftNo != leftPageNo || isLoadHDFail) {
            leftPageNo = leftNo;
            super.setHDPageImage();
        }
    }

    public void clearDrawRectImage() {
        if (ivZoomImage != null) {
            ivZoomImage.clearRectZoomImage();
        }
    }

    public void showDrawRectImage(int leftNo) {
        // Any old patch is removed first so a stale patch never shows over a new page or scale.
        // Below zoom 2.0 no patch is requested, and a requested one arrives later in
        // onRectPageImageDrawEnd.
        clearDrawRectImage();

        if (bookState.zoomScale >= 2.0f && ivZoomImage != null) {
            leftPageNo = leftNo;
            int[] ints = ivZoomImage.calculateRect();
            super.getDrawRectPageImage(this, ints);
        }
    }

    @Override
    public void onRectPageImageDrawEnd(int zoomX, int zoomY, int patchWidth, int patchHeight, Bitmap bitmap) {
        // The null checks here and in the gesture methods guard calls made before onCreateView has
        // set ivZoomImage.
        if (ivZoomImage != null) {
            ivZoomImage.showRectZoomImage(zoomX, zoomY, patchWidth, patchHeight, bitmap);
        }
    }

    public void touchDown(float focusX, float focusY) {
        if (ivZoomImage != null) {
            ivZoomImage.touchDown(focusX, focusY);
            // A new touch will move or rescale the view, so any pending patch draw is cancelled
            // and the shown patch is removed.
            super.cancelDrawRectPageImage();
            ivZoomImage.clearRectZoomImage();
        }
    }

    public void startZoom(float midPointX, float midPointY) {
        if (ivZoomImage != null) {
            ivZoomImage.startZoom(midPointX, midPointY);
        }
    }

    public void zooming(float scale, float middlePointX, float middlePointY) {
        if (ivZoomImage != null) {
            ivZoomImage.zooming(scale, middlePointX, middlePointY);
        }
    }

    public void zoomToScaleByPoint(float scale, float middlePointX, float middlePointY) {
        if (ivZoomImage != null) {
            ivZoomImage.zoomToScaleByPoint(scale, middlePointX, middlePointY);
        }
    }

    public void endZoom() {
        if (ivZoomImage != null) {
            ivZoomImage.endZoom();
        }
    }

    public void dragging(float distanceX, float distanceY) {
        if (ivZoomImage != null) {
            ivZoomImage.dragging(distanceX, distanceY);
        }
    }

    public void doubleTap(float focusX, float focusY) {
        if (ivZoomImage != null) {
            ivZoomImage.doubleTap(focusX, focusY);
            // After a double tap the zoom has changed, so the patch is always requested again for
            // the current page.
            showDrawRectImage(bookState.leftPageNo);
        }
    }

    public void touchUp() {
        if (ivZoomImage != null) {
            // The patch is redrawn only when touchUp() returns false.
            if (!ivZoomImage.touchUp()) {
                showDrawRectImage(bookState.leftPageNo);
            }
        }
    }

    @Override
    public void scrollLayout(float distanceX, float distanceY) {
        changeZoomPageTranslate(distanceX, distanceY);
        if (bookZoomListener != null) {
            bookZoomListener.onChangePageTranslate(distanceX, distanceY);
        }
    }

    private void changeZoomPageTranslate(float distanceX, float distanceY) {
        // scrollTo sets an absolute offset, so these values are the layout's total scroll
        // position, and bookState keeps them as such.
        bookState.zoomTranslationX = distanceX;
        bookState.zoomTranslationY = distanceY;
        rlPage.scrollTo((int) distanceX, (int) distanceY);
    }

    @Override
    public void zoomLayout(float scale, float distanceX, float distanceY) {
        changeZoomPageScale(scale, distanceX, distanceY);
        if (bookZoomListener != null) {
            bookZoomListener.onChangePageScale(scale, distanceX, distanceY);
        }
    }

    private void changeZoomPageScale(float scale, final float distanceX, final float distanceY) {
        // Top-left pivots make each view grow right and down. Scaled around its own corner, the
        // right page would overlap the left one, so it is shifted by leftMargin*(scale-1). With
        // margin 800 and scale 2 it moves 800 further, to 1600, where the scaled left page ends.
        // The overlay is shifted by its margins the same way.
        ivPageLeft.setPivotX(0);
        ivPageLeft.setPivotY(0);
        ivPageLeft.setScaleX(scale);
        ivPageLeft.setScaleY(scale);
        if (isLand && ivPageRight != null) {
            ivPageRight.setPivotY(0);
            ivPageRight.setPivotX(0);
            ivPageRight.setScaleX(scale);
            ivPageRight.setScaleY(scale);

            RelativeLayout.LayoutParams ivPageRightLayoutParams = (RelativeLayout.LayoutParams) ivPageRight.getLayoutParams();
            ivPageRight.setTranslationX((ivPageRightLayoutParams.leftMargin) * (scale - 1.0f));
            ivPageRight.setTranslationY((ivPageRightLayoutParams.rightMargin) * (scale - 1.0f));
        }

        rlTrialView.setPivotX(0);
        rlTrialView.setPivotY(0);
        rlTrialView.setScaleX(scale);
        rlTrialView.setScaleY(scale);

        RelativeLayout.LayoutParams rlTrialViewLayoutParams = (RelativeLayout.LayoutParams) rlTrialView.getLayoutParams();
        rlTrialView.setTranslationX((rlTrialViewLayoutParams.leftMargin) * (scale - 1.0f));
        rlTrialView.setTranslationY((rlTrialViewLayoutParams.topMargin) * (scale - 1.0f));

        // Each scale change also sets the scroll offset to the values passed with it.
        changeZoomPageTranslate(distanceX, distanceY);
    }

    @Override
    public void switchZoomToNormal() {
        if (bookZoomListener != null) {
            bookZoomListener.onSwitchZoomToNormal();
        }
    }

    @Override
    public void turnPageToNext(final int leftNo, final int startX, final int endX) {
        // The host learns of the turn first. The overlay and the high-resolution image are then
        // updated for the new page before the scroll animation starts.
        if (bookZoomListener != null) {
            bookZoomListener.onTurnPage(leftNo);
        }
        refreshTrialViewDisplay(leftNo);
        showHDImage(leftNo);
        turnPageAnimation(leftNo, startX, endX);
    }

    @Override
    public void turnPageToPrevious(final int leftNo, final int startX, final int endX) {
        // Same steps as turnPageToNext; the direction comes only from startX and endX.
        if (bookZoomListener != null) {
            bookZoomListener.onTurnPage(leftNo);
        }
        refreshTrialViewDisplay(leftNo);
        showHDImage(leftNo);
        turnPageAnimation(leftNo, startX, endX);
    }

    private void turnPageAnimation(final int leftNo, final int startX, final int endX) {
        // The flag stays true during the 500 ms scroll of rlPage from startX to endX.
        // onAnimationEnd, which Android also calls on cancel, clears it and requests the patch for
        // the new page.
        bookState.isZoomTurning = true;
        ObjectAnimator anim = ObjectAnimator.ofInt(rlPage, "scrollX", startX, endX).setDuration(500);
        anim.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        turnPageAnimationEnd(leftNo);
                    }
                }
        );
        anim.start();
    }

    private void turnPageAnimationEnd(int leftNo) {
        bookState.isZoomTurning = false;
        showDrawRectImage(leftNo);
    }
}
