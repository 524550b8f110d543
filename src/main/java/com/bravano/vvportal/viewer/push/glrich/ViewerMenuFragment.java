/*
 * Full-screen dialog with a three-page ViewPager whose positions 0, 1 and 2 match the menu,
 * thumbnail and bookmark buttons, which are highlighted in step with it. The open page is read
 * from PrefsWorker when the view is built and written back whenever the pager selects a page, so
 * the dialog reopens where it was left. Button taps change pages with the scroller's duration set
 * to 0, while onPageSelected restores 400 and updates currentPage. Dismissal tells the
 * BookActivity through onMenuHide.
 */
package com.bravano.vvportal.viewer.push.glrich;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.viewer.push.adapters.AdapterPagerMenu;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewpager.VVPPagerScroller;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;

import java.lang.reflect.Field;

public class ViewerMenuFragment extends DialogFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private View btnReturn;
    private ViewPager pager;
    private BookActivity mActivity;
    private TextView btnBookmark;
    private TextView btnThumbnail;
    private TextView btnMenu;
    /**
     * These are pager positions; setButtons and onPageSelected rely on them being 0, 1 and 2.
     */
    private final static int PAGE_MENU = 0;
    private final static int PAGE_THUMBNAIL = 1;
    private final static int PAGE_BOOKMARK = 2;
    /**
     * The position the pager shows; it is read from prefs in onCreateView and set by
     * onPageSelected and by state restore.
     */
    private int currentPage;
    private AdapterPagerMenu pagerAdapter;
    private VVPPagerScroller mScroller;
    private final static String KEY_CURRENT_PAGE = "viewer_menu_fragment_key_current_page";

    public static ViewerMenuFragment newInstance() {
        return new ViewerMenuFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it sits in onCreate; the
        // theme gives a full-screen dialog with no title bar.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BookActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentWorker.fragmentBugFix(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for the return button and for any other dismissal, letting the activity react to
        // the menu closing.
        mActivity.onMenuHide();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        DialogTool.initDialogStyle(getDialog(), true);
        View view = inflater.inflate(R.layout.viewer_fragment_menu, container, false);

        // Read before setViews so the highlighted button and the pager's first page agree.
        currentPage = PrefsWorker.getViewerMenuPage();

        getViews(view);
        setListeners();
        setViews();

        return view;
    }

    private void setViews() {
        setButtons(currentPage);

        setPager();
    }

    private void setPager() {
        // With three pages, a limit of 2 keeps every page's fragment alive whichever page is
        // shown.
        pager.setOffscreenPageLimit(2);
        pager.setPageMargin((int) getResources().getDimension(R.dimen.viewer_menu_pager_margin));
        pagerAdapter = new AdapterPagerMenu(getChildFragmentManager());

        // The scroller is swapped in before the adapter and the first setCurrentItem.
        initViewPagerScroll();

        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(currentPage);
    }

    private void initViewPagerScroll() {
        mScroller = new VVPPagerScroller(pager.getContext());
        try {
            // ViewPager offers no public setter for its scroller, so the private mScroller field
            // is replaced by reflection. If that fails, the stack trace is printed and the default
            // scroller stays, while mScroller is still non-null, so later duration writes do not
            // crash.
            Field mScrollerField = ViewPager.class.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);
            mScrollerField.set(pager, mScroller);
            mScroller.mScrollDuration = 400;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void getViews(View view) {
        btnReturn = view.findViewById(R.id.btn_menu_return);
        btnBookmark = (TextView) view.findViewById(R.id.btn_menu_bookmark);
        btnMenu = (TextView) view.findViewById(R.id.btn_menu_menu);
        btnThumbnail = (TextView) view.findViewById(R.id.btn_menu_thumbnail);
        pager = (ViewPager) view.findViewById(R.id.pager_menu);
    }

    private void setListeners() {
        btnReturn.setOnClickListener(this);
        btnThumbnail.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        btnBookmark.setOnClickListener(this);
        pager.addOnPageChangeListener(this);
    }

    private void setButtons(int page) {
        Resources res = getResources();

        switch (page) {
            case PAGE_MENU:
                setBtnBookmark(res, false);
                setBtnThumbnail(res, false);
                setBtnMenu(res, true);
                break;

            case PAGE_THUMBNAIL:
                setBtnBookmark(res, false);
                setBtnThumbnail(res, true);
                setBtnMenu(res, false);
                break;

            case PAGE_BOOKMARK:
                setBtnBookmark(res, true);
                setBtnThumbnail(res, false);
                setBtnMenu(res, false);
                break;
        }
    }

    private void setBtnMenu(Resources res, boolean selected) {
        if (selected) {
            btnMenu.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_menu_selected));
            btnMenu.setTextColor(res.getColor(R.color.white));
        } else {
            btnMenu.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_menu));
            btnMenu.setTextColor(res.getColor(R.color.blue));
        }
    }

    private void setBtnThumbnail(Resources res, boolean selected) {
        if (selected) {
            btnThumbnail.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_thumbnail_selected));
            btnThumbnail.setTextColor(res.getColor(R.color.white));
        } else {
            btnThumbnail.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_thumbnail));
            btnThumbnail.setTextColor(res.getColor(R.color.blue));
        }
    }

    private void setBtnBookmark(Resources res, boolean selected) {
        if (selected) {
            btnBookmark.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_bookmark_selected));
            btnBookmark.setTextColor(res.getColor(R.color.white));
        } else {
            btnBookmark.setBackground(res.getDrawable(R.drawable.viewer_bg_corner_menu_bookmark));
            btnBookmark.setTextColor(res.getColor(R.color.blue));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        DialogTool.setViewerMenuDialogSize(dialog, getResources());
        dialog.getWindow().setWindowAnimations(R.style.left_menu_anim);
    }

    @Override
    public void onClick(final View v) {
        // The tapped view stays unclickable for the clickable_time resource, so a burst of taps
        // cannot fire repeatedly.
        v.setClickable(false);

        switch (v.getId()) {
            case R.id.btn_menu_thumbnail:
                // Buttons are updated at once, while currentPage changes only when onPageSelected
                // fires. The check avoids calling setCurrentItem on the page already shown, which
                // would not fire onPageSelected and would leave the duration at 0.
                if (currentPage != PAGE_THUMBNAIL) {
                    setButtons(PAGE_THUMBNAIL);
                    setPagerPage(PAGE_THUMBNAIL);
                }
                break;
            case R.id.btn_menu_menu:
                if (currentPage != PAGE_MENU) {
                    setButtons(PAGE_MENU);
                    setPagerPage(PAGE_MENU);
                }
                break;
            case R.id.btn_menu_bookmark:
                if (currentPage != PAGE_BOOKMARK) {
                    setButtons(PAGE_BOOKMARK);
                    setPagerPage(PAGE_BOOKMARK);
                }
                break;

            case R.id.btn_menu_return:
                // Dismissing this way does not throw when the tap arrives after state has been
                // saved.
                dismissAllowingStateLoss();
                break;
        }

        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setClickable(true);
            }
        }, getResources().getInteger(R.integer.clickable_time));
    }

    private void setPagerPage(int page) {
        // The duration is 0 for button-driven changes and is put back to 400 by onPageSelected, so
        // swipes keep the longer scroll.
        mScroller.mScrollDuration = 0;
        pager.setCurrentItem(page);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onViewStateRestored.
        outState.putInt(KEY_CURRENT_PAGE, currentPage);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt(KEY_CURRENT_PAGE);
            // Moving to a different page fires onPageSelected, which updates the buttons and
            // prefs; the listener was added in onCreateView, before this runs.
            pager.setCurrentItem(currentPage);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Restores the swipe duration after any zero set by setPagerPage.
        mScroller.mScrollDuration = 400;

        // Any position other than 0, 1 or 2 leaves currentPage unchanged, and that value is still
        // written to prefs.
        switch (position) {
            case 0:
                setButtons(0);
                currentPage = 0;
                break;
            case 1:
                setButtons(1);
                currentPage = 1;
                break;
            case 2:
                setButtons(2);
                currentPage = 2;
                break;
        }

        PrefsWorker.putViewerMenuPage(currentPage);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
