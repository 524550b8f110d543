/*
 * Shows one page slot of a page-turning book viewer: a single page image in portrait, or two
 * side-by-side page images in landscape, placed using the geometry in the shared ViewerBookState.
 * onCreateView first works out the slot's left page number from its "position" argument, then
 * sizes the views and registers with the activity's page-selected observer manager under that
 * number; onDestroyView unregisters under the same number. Each time a page is selected,
 * onBookPageSelected reloads the high-resolution image, runs the page-load check and refreshes the
 * trial overlay. The overlay's confirm button sends a local broadcast asking for login or
 * purchase, chosen by the book's charge code.
 */
package com.bravano.vvportal.viewer.push.turning.fragment;

import android.content.Intent;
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
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.BookUtil;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;

public class BookPageFragment extends BookBaseFragment implements BookActivity.BookPageSelectedObserver, View.OnClickListener {

    /**
     * Only icRightBookmark is checked for null before use; this one is used directly.
     */
    private ImageView icLeftBookmark;
    private ImageView icRightBookmark;

    /**
     * 实例化book page fragment
     */
    public static BookPageFragment newInstance(int position) {

        BookPageFragment frag = new BookPageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters under the same leftPageNo key that setViews registered with.
        mActivity.bookPageSelectedObserverManager.unregisterObserver(leftPageNo);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both values must be set before setLeftPageNo, which reads isLand and
        // bookState.haveCover.
        bookState = ViewerBookState.getInstance();
        isLand = mActivity.isLand;

        setLeftPageNo();

        // The child views are looked up in the view returned here, so getViews must come after
        // this call.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        getViews(v);
        setViews();

        // Depends on the trial views that getViews has just looked up.
        refreshTrialViewDisplay();

        // 有2种情况会用到本方法
        // 1.初始化Fragmet 2.左右滑动时
        // 滑动时候要读取新的高分辨率的图像
        super.setHDPageImage();

        return v;
    }

    private void getViews(View v) {
        rlPage = (RelativeLayout) v.findViewById(R.id.rl_page_image);
        
        ivPageLeft = (ImageView) v.findViewById(R.id.iv_page_image_left);
        ivPageRight = (ImageView) v.findViewById(R.id.iv_page_image_right);

        icLeftBookmark = (ImageView) v.findViewById(R.id.ic_left_bookmark);
        icRightBookmark = (ImageView) v.findViewById(R.id.ic_right_bookmark);

        rlTrialView = (RelativeLayout) v.findViewById(R.id.rl_trial_view);
        tvTrialTitle = (TextView) v.findViewById(R.id.tv_trial_view_title);
        tvTrialMessage = (TextView) v.findViewById(R.id.tv_trial_view_message);
        btnTrialConfirm = (Button) v.findViewById(R.id.btn_trial_view_confirm);

    }

    private void setViews() {

        setPageLayoutParams();

        btnTrialConfirm.setOnClickListener(this);

        // Keyed by this slot's left page number, so the activity's manager can call
        // onBookPageSelected on this fragment.
        mActivity.bookPageSelectedObserverManager.registerObserver(leftPageNo,this);
    }

    /**
     * 布局控件的尺寸
     */
    protected void setPageLayoutParams() {

        RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams) rlPage.getLayoutParams();
        rlParam.leftMargin = (int) bookState.pageX;
        rlParam.topMargin = (int) bookState.pageY;
        rlParam.width = (int) bookState.pageW;
        rlParam.height = (int) bookState.pageH;
        rlPage.setLayoutParams(rlParam);

        // In landscape each image takes half the page width; with pageW 1000 both are 500 wide,
        // the right image starts at 500, and the bookmarks sit at 40 and 960. In portrait the one
        // image fills the page and its bookmark sits at pageW minus 40.
        if (isLand) {
            RelativeLayout.LayoutParams ivParamLeft = (RelativeLayout.LayoutParams) ivPageLeft.getLayoutParams();
            int onePageWidth = (int) (bookState.pageW / 2);
            ivParamLeft.leftMargin = 0;
            ivParamLeft.topMargin = 0;
            ivParamLeft.width = onePageWidth;
            ivParamLeft.height = (int) bookState.pageH;
            ivPageLeft.setLayoutParams(ivParamLeft);

            if (ivPageRight != null) {
                RelativeLayout.LayoutParams ivParamRight = (RelativeLayout.LayoutParams) ivPageRight.getLayoutParams();
                ivParamRight.leftMargin = onePageWidth;
                ivParamRight.topMargin = 0;
                ivParamRight.width = onePageWidth;
                ivParamRight.height = (int) bookState.pageH;
                ivPageRight.setLayoutParams(ivParamRight);
            }

            icLeftBookmark.setTranslationX(40);
            if (icRightBookmark != null) {
                icRightBookmark.setTranslationX(bookState.pageW - 40);
            }

        } else {
            RelativeLayout.LayoutParams ivParamLeft = (RelativeLayout.LayoutParams) ivPageLeft.getLayoutParams();
            ivParamLeft.leftMargin = 0;
            ivParamLeft.topMargin = 0;
            ivParamLeft.width = (int) bookState.pageW;
            ivParamLeft.height = (int) bookState.pageH;
            ivPageLeft.setLayoutParams(ivParamLeft);

            icLeftBookmark.setTranslationX(bookState.pageW - 40);
        }
    }

    /**
     * 刷新阅读试用页
     */
    protected void refreshTrialViewDisplay() {

        // The overlay appears only in trial mode and only on the slot holding page bookFreePages.
        // Charge 2 shows login text and charge 3 shows buy text; any other charge leaves the
        // current text but still shows the overlay.
        if (bookState.shidu && checkIsTrialPage()) {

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

    /**
     * 试用页 必须为立即刷新 所以此时只根据pageNo判断当前page是否为试用页 横屏下还会判断右侧page是否试用页
     */
    private boolean checkIsTrialPage() {

        boolean isTrialPageNo = false;

        if (isLand) {
            // In landscape the right page counts as well: with bookFreePages 5, a slot whose left
            // page is 4 or 5 is the trial slot.
            if (bookState.bookFreePages == leftPageNo || bookState.bookFreePages == (leftPageNo + 1)) {
                isTrialPageNo = true;
            }
        } else {
            if (bookState.bookFreePages == leftPageNo) {
                isTrialPageNo = true;
            }
        }

        return isTrialPageNo;
    }

    private boolean checkIsVisiblePage() {

        boolean isVisiblePageNo = false;

        // Compares this slot with the page the whole book is currently showing, so a slot that is
        // not the current spread returns false.
        if (bookState.leftPageNo == leftPageNo) {
            isVisiblePageNo = true;
        }

        return isVisiblePageNo;
    }

    /**
     * 试用提示的布局
     */
    private void setTrialViewLayoutParams() {

        RelativeLayout.LayoutParams rlParam = (RelativeLayout.LayoutParams) rlTrialView.getLayoutParams();

        if (isLand) {

            // Called only when checkIsTrialPage is true, so in landscape the overlay covers just
            // the half holding the trial page: the left half when it is leftPageNo, otherwise the
            // right half, starting at pageW/2.
            if (bookState.bookFreePages == leftPageNo) {
                rlParam.leftMargin = 0;
                rlParam.topMargin = 0;
                rlParam.width = (int) (bookState.pageW/2);
                rlParam.height = (int) bookState.pageH;
            } else {
                rlParam.leftMargin = (int) (bookState.pageW / 2);
                rlParam.topMargin = 0;
                rlParam.width = (int) (bookState.pageW / 2);
                rlParam.height = (int) bookState.pageH;
            }

        } else {

            rlParam.leftMargin = 0;
            rlParam.topMargin = 0;
            rlParam.width = (int) bookState.pageW;
            rlParam.height = (int) bookState.pageH;

        }

        rlTrialView.setLayoutParams(rlParam);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_trial_view_confirm:
                // A click acts only when this slot both holds the trial page and is the visible
                // spread, so a slot that is not on screen cannot send a login or buy request.
                if (checkIsTrialPage() && checkIsVisiblePage()) {

                    if (bookState.shidu && bookState.book.charge == 2) {
                        loginBtnClick();
                    } else if (bookState.shidu && bookState.book.charge == 3) {
                        buyBtnClick();
                    }

                }
                break;

        }
    }

    private void loginBtnClick() {
        // Sends a local broadcast rather than opening a screen here; whatever receives this action
        // handles the login.
        Intent i = new Intent("com.bravano.vvportal.viewer.user.login.click");
        BroadcastTool.sendLocalBroadcast(i);
    }

    private void buyBtnClick() {
        Intent i = new Intent("com.bravano.vvportal.viewer.user.buy.click");
        BroadcastTool.sendLocalBroadcast(i);
    }

    /**
     * 根据position 设置是左的page no
     */
    private void setLeftPageNo() {
        int position;
        Bundle args = getArguments();
        if (args != null) {
            position = args.getInt("position");
        } else {
            position = 0;
        }
        // Index 0 of the returned pair is the left page number, worked out from orientation, the
        // cover flag and the position.
        leftPageNo = BookUtil.getLeftRightPageNoByPosition(isLand, bookState.haveCover, position)[0];
    }

    @Override
    public void onBookPageSelected(boolean isReloadPage) {

        // 滑动停止时读取新的高分辨率的图像
        super.setHDPageImage();

        // 检测是否第一次加载本页
        super.checkPageLoad();

        // 刷新阅读试用页
        refreshTrialViewDisplay();

    }

    /**
     * Hit test in screen coordinates. The top-left corner comes from getLocationOnScreen, and
     * width and height are multiplied by zoomScale because getWidth and getHeight give the
     * unscaled layout size. For a button at (100, 200), 80 by 40, at zoom 2, the point hits when x
     * is between 100 and 260 and y is between 200 and 280. The edges themselves do not count,
     * because the comparisons are strict.
     */
    @Override
    public boolean checkClickConfirmButton(float pointX, float pointY) {

        boolean isInRect = false;

        int[] location = new int[2];
        btnTrialConfirm.getLocationOnScreen(location);
        float btnX = (float) location[0];
        float btnY = (float) location[1];
        float btnW = btnTrialConfirm.getWidth() * bookState.zoomScale;
        float btnH = btnTrialConfirm.getHeight() * bookState.zoomScale;

        if (pointX > btnX && pointX < (btnX + btnW) && pointY > btnY && pointY < (btnY + btnH)) {
            isInRect = true;
        }

        return isInRect;
    }

    /**
     * 书签显示
     */
    @Override
    public void changePageBookmarkVisible(int pageNo, boolean show) {

        // In landscape, page leftPageNo + 1 toggles the right bookmark; every other pageNo,
        // including all pages in portrait, toggles the left bookmark. INVISIBLE keeps the icon's
        // layout space.
        if (isLand && (leftPageNo + 1) == pageNo) {
            if (icRightBookmark != null) {
                if (show) {
                    icRightBookmark.setVisibility(View.VISIBLE);
                } else {
                    icRightBookmark.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (show) {
                icLeftBookmark.setVisibility(View.VISIBLE);
            } else {
                icLeftBookmark.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runs only the page-load check; the high-resolution image for a jump is loaded separately in
     * pdfJumpCompleteShowPage.
     */
    @Override
    public void checkPdfJump() {
        // 检测是否第一次加载本页
        // 无论当前页是否加载 都检测是否是第一次加载
        super.checkPageLoad();
    }

    @Override
    public void pdfJumpCompleteShowPage() {

        // 为了加载高清图片
        super.setHDPageImage();
    }
}
