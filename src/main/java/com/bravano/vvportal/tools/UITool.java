/*
 * Static helpers for the app's screens: they throttle repeated clicks, lock or release screen
 * orientation, set action buttons and price labels from a book's or series' charge and payment
 * codes, and compute pixel sizes for covers, banners, grids and pager heights. Most of them read
 * shared global state from MyApplication.instance, such as isPad, the window's long and short side
 * in pixels, member and appInfo. The size calculators read dimen resources, derive a width from
 * the screen side and then a height from the design ratio. They return float arrays whose slot
 * order is given by the inline comments on each return statement. The only state this class holds
 * is the static lastClickTime, which quickClick reads and updates.
 */
package com.bravano.vvportal.tools;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.activity.BookSetActivity;
import com.bravano.vvportal.controller.fragment.dialog.login.LoginDialog;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.database.dao.BookshelfDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.viewpager.BannerLargeInterpolator;
import com.bravano.vvportal.viewpager.VVPPagerScroller;
import com.bravano.vvportal.worker.PrefsWorker;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class UITool {
    /**
     * Seeded from PrefsWorker when the class loads, and written back on every accepted click, so
     * the throttle window is measured against the stored time.
     */
    public static long lastClickTime = PrefsWorker.getLastClickTime();

    /**
     * Returns true when the call falls inside clickAbleTime of the last accepted click. A rejected
     * click does not move lastClickTime. For example, with a 500 ms window and a last click at
     * 1000: a click at 1300 gives 300 < 500 and returns true, while a click at 1600 gives 600 and
     * is recorded and returns false.
     */
    public static boolean quickClick() {
        long curTime = System.currentTimeMillis();
        if (curTime - lastClickTime >= MyApplication.instance.clickAbleTime) {
            lastClickTime = curTime;
            PrefsWorker.putLastClickTime(curTime);
            return false;
        }
        return true;
    }

    /**
     * Swaps the pager's private mScroller, by reflection, for a VVPPagerScroller built with the
     * given interpolator. Later page changes then scroll with that interpolator and duration. If
     * either reflection exception is thrown, the trace is printed and the pager keeps the scroller
     * it had.
     */
    public static void initBigBannerScroll(BannerLargeInterpolator interpolator, ViewPager pager, int duration) {
        Field mScrollerField = null;
        try {
            mScrollerField = ViewPager.class.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);
            VVPPagerScroller mScroller = new VVPPagerScroller(pager.getContext(), interpolator);
            mScrollerField.set(pager, mScroller);
            // The duration is set on the new scroller after it is installed. It takes effect on
            // the next scroll.
            mScroller.mScrollDuration = duration;

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null button is ignored. Otherwise the pad or phone icon is chosen from
     * MyApplication.instance.isPad.
     */
    public static void setReturnImage(ImageView btnReturn) {
        if (btnReturn != null) {
            if (MyApplication.instance.isPad) {
                btnReturn.setImageResource(R.mipmap.btn_return_pad);
            } else {
                btnReturn.setImageResource(R.mipmap.btn_return_phone);
            }
        }
    }

    public static GridLayoutManager getMoreGridLayoutManager(Context c) {
        // Span count: 1 column on a phone, and on a pad 3 in landscape or 2 in portrait.
        return new GridLayoutManager(c, !MyApplication.instance.isPad ? 1 : DeviceInfoTool.screenIsLand() ? 3 : 2);
    }

    /**
     * Only a phone is forced to portrait. This method does not check act for null.
     */
    public static void setScreenPortAtPhone(Activity act) {
        if (!MyApplication.instance.isPad) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void setScreenPortAtPad(Activity act) {
        if (MyApplication.instance.isPad && act != null) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Puts a pad back to UNSPECIFIED, so that after setScreenPortAtPad the system picks the
     * orientation again.
     */
    public static void resetScreenAtPad(Activity act) {
        if (MyApplication.instance.isPad && act != null) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * When no fragment carries the login dialog tag, the result is true. Otherwise the result is
     * whatever popChild returns. The cast requires any fragment under that tag to be a
     * LoginDialog.
     */
    public static boolean loginDialogIsTop(FragmentManager fragmentManager) {
        boolean loginIsTop = true;
        LoginDialog loginDialog = (LoginDialog) fragmentManager.findFragmentByTag("frag_tag_login_dialog");
        if (loginDialog != null)
            loginIsTop = loginDialog.popChild();
        return loginIsTop;
    }

    /**
     * Acts only on a phone, and only when the activity is a BookSetActivity. In every other case
     * nothing happens.
     */
    public static void hideBookSetMenuBtnAtPhone(Activity act) {
        if (!MyApplication.instance.isPad) {
            if (act instanceof BookSetActivity) {
                ((BookSetActivity)act).hideMenuBtn();
            }
        }
    }

    public static void showBookSetMenuBtnAtPhone(Activity act) {
        if (!MyApplication.instance.isPad) {
            if (act instanceof BookSetActivity) {
                ((BookSetActivity)act).showMenuBtn();
            }
        }
    }

    /**
     * Uses the application's input method service. When nothing in act has focus, or the focused
     * view has no window token yet, nothing is hidden. act itself must not be null.
     */
    public static void hideInput(Activity act) {
        InputMethodManager imm = (InputMethodManager) MyApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = act.getCurrentFocus();
        if (view != null) {
            IBinder token = view.getWindowToken();
            if (token != null) {
                imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Returns 0 only when the series type is 7 or 13, sellStatus is 2 and payed is 2, and the
     * button is then hidden. The button is shown, with result 2, only in the same case when payed
     * is not 2. Every other combination hides the button, keeping its space, and returns 2.
     */
    public static int setPackageBtnAction(Series series, ImageView btnAction) {
        int type;
        if (series.type == 7 || series.type == 13) {
            if (series.sellStatus == 2) {
                if (series.payed == 2) {//已购买
                    type = 0;
                    btnAction.setVisibility(View.INVISIBLE);
                } else {//未购买,购买按钮显示
                    type = 2;
                    btnAction.setVisibility(View.VISIBLE);
                }
            } else {
                type = 2;
                btnAction.setVisibility(View.INVISIBLE);
            }
        } else {
            type = 2;
            btnAction.setVisibility(View.INVISIBLE);
        }
        return type;
    }

    /**
     * Picks one of the three setters below from book.charge and book.payed, and each setter sets
     * the icon and visibility and tags the button. For charge 3: payed 2 gives read (0), otherwise
     * buy (2). For charge 2: login (1) only when payed is 1 and the member type is 2, otherwise
     * read (0). Charge 1 gives read (0). Any other charge returns 2 and leaves the button
     * untouched, with no tag set.
     */
    public static int setBtnAction(boolean isSinglePackage, Book book, ImageView btnAction, boolean isStore) {
        int freeType;
        if (book.charge == 3) {
            if (book.payed == 2) {//已购买
                freeType = setBtnActionReadType(isSinglePackage, btnAction, isStore);
            } else {//未购买
                freeType = setBtnActionBuyType(isSinglePackage, btnAction, isStore);
            }

        } else if (book.charge == 2) {
            if (book.payed == 1 && MyApplication.instance.member.type == 2) {
                freeType = setBtnActionLoginType(isSinglePackage, btnAction, isStore);
            } else {
                freeType = setBtnActionReadType(isSinglePackage, btnAction, isStore);
            }
        } else if (book.charge == 1) {//免费
            freeType = setBtnActionReadType(isSinglePackage, btnAction, isStore);
        } else {
            freeType = 2;
        }
        return freeType;
    }

    /**
     * Outside the store, the button shows the login icon; single packages use the first drawable
     * and others the _2 variant. In the store it is GONE. The free type 1 is stored in the view
     * tag under book_set_action_free_type, so that click handlers can read it back.
     */
    private static int setBtnActionLoginType(boolean isSinglePackage, ImageView btnAction, boolean isStore) {
        int freeType;
        if (!isStore) {
            btnAction.setVisibility(View.VISIBLE);
            if (isSinglePackage) {
                btnAction.setImageResource(R.mipmap.btn_book_set_login);
            } else {
                btnAction.setImageResource(R.mipmap.btn_book_set_login_2);
            }
        } else {
            btnAction.setVisibility(View.GONE);
        }
        btnAction.setTag(R.id.book_set_action_free_type, 1);
        freeType = 1;
        return freeType;
    }

    /**
     * Same layout as the login setter, but with the buy icons. It tags and returns 2.
     */
    private static int setBtnActionBuyType(boolean isSinglePackage, ImageView btnAction, boolean isStore) {
        int freeType;
        if (!isStore) {
            btnAction.setVisibility(View.VISIBLE);
            if (isSinglePackage) {
                btnAction.setImageResource(R.mipmap.btn_book_set_buy);
            } else {
                btnAction.setImageResource(R.mipmap.btn_book_set_buy_2);
            }
        } else {
            btnAction.setVisibility(View.GONE);
        }
        btnAction.setTag(R.id.book_set_action_free_type, 2);
        freeType = 2;
        return freeType;
    }

    /**
     * Unlike the other setters, outside the store only a single package shows the read icon. A
     * multi-book package keeps the button INVISIBLE, so its space stays. It tags and returns 0.
     */
    private static int setBtnActionReadType(boolean isSinglePackage, ImageView btnAction, boolean isStore) {
        int freeType;
        if (!isStore) {
            if (isSinglePackage) {
                btnAction.setVisibility(View.VISIBLE);
                btnAction.setImageResource(R.mipmap.btn_book_set_read);
            } else {
                btnAction.setVisibility(View.INVISIBLE);
            }
        } else {
            btnAction.setVisibility(View.GONE);
        }
        btnAction.setTag(R.id.book_set_action_free_type, 0);
        freeType = 0;
        return freeType;
    }

    /**
     * The indicator is shown only when the list holds more than spanCount items. For example, with
     * spanCount 3, a list of 3 hides it and a list of 4 shows it. A null or empty list also hides
     * it. The gone flag picks GONE or INVISIBLE for the hidden case.
     */
    public static boolean setIndicatorVisible(ArrayList list, View indicator, int spanCount, boolean gone) {
        boolean visible;
        if (list != null && !list.isEmpty() && list.size() > spanCount) {
            indicator.setVisibility(View.VISIBLE);
            visible = true;
        } else {
            visible = false;
            if (gone) {
                indicator.setVisibility(View.GONE);
            } else {
                indicator.setVisibility(View.INVISIBLE);
            }

        }

        return visible;
    }

    /**
     * The title bar and name are shown only when showInClient is 2. The flag here is the reverse
     * of setIndicatorVisible's: invisible set to true hides the bar with INVISIBLE, and false
     * hides it with GONE.
     */
    public static boolean setBookSetChannelNameVisible(int showInClient, String name, ChannelNameTitleBar cntb, boolean invisible) {
        boolean visible;
        if (showInClient == 2) {
            cntb.setVisibility(View.VISIBLE);
            cntb.setChannelName(name);
            visible = true;
        } else {
            visible = false;
            if (invisible) {
                cntb.setVisibility(View.INVISIBLE);
            } else {
                cntb.setVisibility(View.GONE);
            }

        }
        return visible;
    }

    /**
     * Finds the book's position in series.mBooks through the mBooksIndex map keyed by bookId. The
     * result is null when the book is not in the series, and also when setBookStatusAndIsUpdate
     * reports an update (status 2). Otherwise the book's dStatus is updated first and the series
     * status is recalculated by BookshelfDAO.
     */
    public static int[] getSeriesDownloadStatus(Series series, int bookId, int status, int seriesStatus) {
        int[] downloadStatus = null;
        Integer bookIndex = series.mBooksIndex.get(bookId);
        if (bookIndex != null) {
            int index = bookIndex;
            Book mBook = series.mBooks.get(index);
            if (!setBookStatusAndIsUpdate(mBook, status)) {
                downloadStatus = BookshelfDAO.getInstance().calculateSeriesDownloadStatus(series, seriesStatus);
            }
        }
        return downloadStatus;
    }

    /**
     * Maps the incoming status to the book's dStatus: 0→4, 1→1, 2→1, 3→2, 4→3. Any other value
     * leaves dStatus unchanged. Only status 2 returns true.
     */
    public static boolean setBookStatusAndIsUpdate(Book mBook, int status) {
        boolean isUpdate = false;
        if (status == 0) {
            mBook.dStatus = 4;
        } else if (status == 1) {
            mBook.dStatus = 1;
        } else if (status == 4) {
            mBook.dStatus = 3;
        } else {
            if (status ==2) {
                mBook.dStatus = 1;
                isUpdate = true;
            } else if (status == 3){
                mBook.dStatus = 2;
            }
        }
        return isUpdate;
    }

    //big banner
    public static float setBigBannerSize(boolean screenIsLand) {
        // Returns the banner height in pixels. In the first branch, appType 2 on a pad in
        // landscape divides the long side minus both side margins by 2.6034. Otherwise a pad uses
        // the long side / 2.6 in landscape or the short side / 2.6034 in portrait, and a phone
        // uses half the short side; for example, a short side of 1080 gives 540.
        float vpBigBannerHeight;
        if (MyApplication.instance.appInfo.appType == 2 && MyApplication.instance.isPad && screenIsLand) {//横屏，宽度减去两边的边距
            vpBigBannerHeight = (MyApplication.instance.windowLongPixels - MyApplication.instance.getResources().getDimension(R.dimen.iv_big_banner_margin_pad_land) * 2) / 2.6034F;
        } else {
            boolean isPad = MyApplication.instance.isPad;
            vpBigBannerHeight = isPad ? (screenIsLand ? MyApplication.instance.windowLongPixels / 2.6F : MyApplication.instance.windowShortPixels / 2.6034F)
                    : (MyApplication.instance.windowShortPixels / 2.0F);
        }
        return vpBigBannerHeight;
    }

    //因为packgaBook是多个嵌套,在bookSet中经常需要获取,故用数组返回
    public static float[] calculateBigCoverAndPackageSize(Resources resources, float shadowL, float shadowB, boolean isPackageBook, boolean screenIsLand) {
        //book set
        //coverSize
        float requireHeight = resources.getDimension(R.dimen.iv_big_cover_height);
        // The cover ratio is height over width from the design dimens, and it converts each real
        // width to a height.
        float requireWidth = resources.getDimension(R.dimen.iv_big_cover_width);
        float ratio = requireHeight / requireWidth;
        //two side margin same
        float ivMarginH = resources.getDimension(R.dimen.iv_big_cover_margin_h);
        //indicator
        float indicatorMarginB = resources.getDimension(R.dimen.big_cover_indicator_fake_margin_b);
        // Dimension gives the radius, so the dot's height is twice that value.
        float indicatorHeight = resources.getDimension(R.dimen.indicator_radius) * 2;
        float indicatorMarginT = resources.getDimension(R.dimen.indicator_big_cover_margin_t);
        float btnActionSize = resources.getDimension(R.dimen.btn_book_set_action_size);

        float[] bigCoverSize = setBigCoverIVRealWidthAndHeight(resources, screenIsLand, btnActionSize, shadowB, shadowL, ivMarginH, indicatorMarginT, indicatorMarginB, indicatorHeight, ratio);

        // When isPackageBook is false, the package slots stay zero-filled, and callers still
        // receive all 12 slots.
        float[] packageSize = new float[8];
        if (isPackageBook) {
            packageSize = setPackageSize(screenIsLand, resources, btnActionSize, ivMarginH, shadowL, shadowB, indicatorMarginB, indicatorHeight);
        }
        return new float[]{bigCoverSize[0]/*coverHeight*/, bigCoverSize[1]/*coverWidth*/, bigCoverSize[2]/*singleRVPadding*/, bigCoverSize[3]/*coverRecycleViewHeight*/, packageSize[0]/*packageBookWidth*/, packageSize[1]/*packageBookHeight*/, packageSize[2]/*packageRVHeight*/, packageSize[3]/*packageRVPadding*/, packageSize[4]/*rvPackageWidth*/, packageSize[5]/*rvPackageMarginH*/, packageSize[6]/*packageItemMarginH*/, packageSize[7]/*packageItemMarginV*/};
    }

    /**
     * Returns coverHeight, coverWidth, singleRVPadding and pager height, in that order. On a pad
     * in landscape, the height is set by the short side less the status bar and a
     * margin-plus-indicator-plus-shadow band at top and bottom, and the width follows from the
     * ratio. Otherwise the width fills the short side less both margins and shadows. For example,
     * 1080 − (60 + 10)·2 = 940, and with a ratio of 1.4 the height is 1316.
     */
    public static float[] setBigCoverIVRealWidthAndHeight(Resources resources, boolean screenIsLand, float btnActionSize, float shadowB, float shadowL, float ivMarginH, float indicatorMarginT, float indicatorMarginB, float indicatorHeight, float ratio) {
        float bigCoverIVRealHeight;
        float bigCoverIvRealWidth;
        float bigCoverVPRealHeight;
        float btnActionMargin = resources.getDimension(R.dimen.btn_big_cover_action_margin_subtract_shadow);

        if (MyApplication.instance.isPad && screenIsLand) {
            //横屏时以屏幕短边作为高度，上下各减去指示器区域和阴影
            float sub = (indicatorMarginT + indicatorMarginB + indicatorHeight + shadowB) * 2;
            bigCoverIVRealHeight = MyApplication.instance.windowShortPixelsSubStatusBar - sub;
            bigCoverIvRealWidth = bigCoverIVRealHeight / ratio;
        } else {
            bigCoverIvRealWidth = MyApplication.instance.windowShortPixels - (ivMarginH + shadowL) * 2;
            bigCoverIVRealHeight = bigCoverIvRealWidth * ratio;
        }

        if (MyApplication.instance.isPad) {
            // On a pad, the pager only adds top and bottom shadow. On a phone, the action button
            // and its margin are also stacked under the cover.
            bigCoverVPRealHeight = bigCoverIVRealHeight + (shadowB * 2);
        } else {
            float btnSize = resources.getDimension(R.dimen.btn_book_set_action_size);
            bigCoverVPRealHeight = bigCoverIVRealHeight + (shadowB * 2) + btnSize + btnActionMargin;
        }

        // The padding centres the cover and its shadows vertically in the window less the status
        // bar. It uses the short side in landscape and the long side in portrait.
        float singleRVPadding = ((screenIsLand ? MyApplication.instance.windowShortPixelsSubStatusBar : MyApplication.instance.windowLongPixelsSubStatusBar) - bigCoverIVRealHeight - shadowB * 2) / 2;
        //require dimension
        singleRVPadding = reCalculateSingleRVPadding(btnActionMargin, btnActionSize, indicatorMarginT, indicatorMarginB, indicatorHeight, singleRVPadding, shadowB);

        return new float[]{bigCoverIVRealHeight/*coverIVRealHeight*/, bigCoverIvRealWidth/*coverIVRealWidth*/, singleRVPadding/*singleRVPadding*/, bigCoverVPRealHeight/*coverVPRealHeight*/};
    }

    /**
     * Lays out package books in a grid. On a pad in landscape, there are two rows filling the
     * short side, with three columns. Otherwise there are two books per row across the short side.
     * For example, in portrait with a short side of 1080, ivMarginH 60, group margin 20, item
     * margin 30 and shadowL 10: (1080 − 160 − 30 − 40) / 2 = 425 per book, and the grid width is
     * (425 + 20)·2 + 30 = 920.
     */
    private static float[] setPackageSize(boolean screenIsLand, Resources resources, float btnActionSize, float ivMarginH, float shadowL, float shadowB, float indicatorMarginB, float indicatorHeight) {
        float packageBookHeight;
        float packageBookWidth;
        float packageRVHeight;
        float rvPackageWidth;
        float rvPackageMarginH;
        float packageRVPadding;

        float packageBookReqHeight = resources.getDimension(R.dimen.package_book_height);
        float packageBookReqWidth = resources.getDimension(R.dimen.package_book_width);
        float packageTextHeight = resources.getDimension(R.dimen.package_text_height);
        float packageTextMarginTop = resources.getDimension(R.dimen.package_text_margin_t);
        float ratio = packageBookReqHeight / packageBookReqWidth;
        float packageGroupMarginH = resources.getDimension(R.dimen.package_group_margin_h);
        float packageItemMarginH = resources.getDimension(R.dimen.package_item_margin_horizontal);
        float packageItemMarginV = resources.getDimension(R.dimen.package_item_margin_vertical);
        float vpPackageMarginB = resources.getDimension(R.dimen.vp_book_package_margin_b);
        float packageBtnMagin = resources.getDimension(R.dimen.btn_big_cover_action_margin_subtract_shadow);

        if (MyApplication.instance.isPad && screenIsLand) {
            float sub = (vpPackageMarginB + indicatorMarginB + indicatorHeight + packageTextHeight + packageTextMarginTop + shadowB * 2 + packageItemMarginV) * 2;
            packageBookHeight = (MyApplication.instance.windowShortPixelsSubStatusBar - sub) / 2;
            packageBookWidth = packageBookHeight / ratio;
            packageRVHeight = (packageBookHeight + shadowB * 2 + packageTextMarginTop + packageTextHeight + packageItemMarginV) * 2;
            rvPackageWidth = 3 * (packageBookWidth + shadowL * 2) + 2 * packageItemMarginH;
            // Half of the spare width, less the action button and its margin, gives the side
            // margin. It can be negative when the grid is wider than that half allows.
            rvPackageMarginH = (MyApplication.instance.windowLongPixels - rvPackageWidth) / 2 - btnActionSize - packageBtnMagin;
            packageRVPadding = (MyApplication.instance.windowShortPixelsSubStatusBar - packageRVHeight) / 2;
        } else {
            //竖屏时希望一个RecycleView的一个条窗口正好显示两本书,其余依次类推
            packageBookWidth = (MyApplication.instance.windowShortPixels - (ivMarginH + packageGroupMarginH) * 2 - packageItemMarginH - shadowL * 4) / 2;
            packageBookHeight = packageBookWidth * ratio;
            packageRVHeight = (packageBookHeight + packageTextHeight + packageTextMarginTop + shadowB * 2) * 2 + packageItemMarginV;
            rvPackageWidth = (packageBookWidth + shadowL * 2) * 2 + packageItemMarginH;
            rvPackageMarginH = (MyApplication.instance.windowShortPixels - rvPackageWidth) / 2 - btnActionSize - packageBtnMagin;
            // The padding centres the two-row grid vertically in the window less the status bar.
            packageRVPadding = (MyApplication.instance.windowLongPixelsSubStatusBar - packageRVHeight) / 2;
        }

        packageRVPadding = reCalculatePackageRVPadding(indicatorMarginB, indicatorHeight, packageRVPadding, vpPackageMarginB);
        return new float[]{packageBookWidth/*packageBookWidth*/, packageBookHeight/*packageBookHeight*/, packageRVHeight/*packageRVHeight*/, packageRVPadding/*packageRVPadding*/, rvPackageWidth/*rvPackageWidth*/, rvPackageMarginH/*rvPackageMarginH*/, packageItemMarginH/*packageItemMarginH*/, packageItemMarginV/*packageItemMarginV*/};
    }

    /**
     * When the padding is smaller than the space the pager margin and indicator need, it is
     * reduced by the shortfall against that space without indicatorMarginB, plus 10 more. For
     * example, with vpMarginB 30, indicatorHeight 12 and indicatorMarginB 20, bottom is 62 and A
     * is 42. A padding of 40 gives B = 2 and a result of 40 − 2 − 10 = 28. A padding of 50 gives a
     * negative B and stays 50.
     */
    private static float reCalculatePackageRVPadding(float indicatorMarginB, float indicatorHeight, float packageRVPadding, float vpPackageMarginB) {
        float bottom = vpPackageMarginB + indicatorHeight + indicatorMarginB;
        if (packageRVPadding < bottom) {
            float A = bottom - indicatorMarginB;
            float B = A - packageRVPadding;
            if (B > 0) {
                packageRVPadding = packageRVPadding - B - 10;
            }
        }
        return packageRVPadding;
    }

    /**
     * Same adjustment for the single-cover list. On a phone, the needed space also includes the
     * action button and its margin, because the button sits below the cover. For example, on a pad
     * with indicator margins 20 and 10 and a height of 12, bottom is 42 and A is 22. A padding of
     * 15 gives B = 7 and a result of −2, so the value can go below zero.
     */
    private static float reCalculateSingleRVPadding(float btnActionMargin, float btnActionSize, float indicatorMarginT, float indicatorMarginB, float indicatorHeight, float singleRVPadding, float shadowB) {
        float bottom;
        if (MyApplication.instance.isPad) {//ipad 按钮在内容里面
            bottom = indicatorMarginB + indicatorMarginT + indicatorHeight;
        } else {
            bottom = indicatorMarginB + indicatorMarginT + indicatorHeight + btnActionMargin + btnActionSize;
        }
        if (singleRVPadding < bottom) {
            float A = bottom - indicatorMarginB;
            float B = A - singleRVPadding;
            if (B > 0) {
                singleRVPadding = singleRVPadding - B - 10;
            }
        }
        return singleRVPadding;
    }

    //使用float数组进行返回，减少多次调用产生的冗余
    public static float[] calculateStoreSize(Resources resources, boolean isLand, float vpBigBannerMarginH, int normalSpanCount, int smallSpanCount) {
        // The long side counts as width only on a pad in landscape. Phones always use the short
        // side.
        float screenW = MyApplication.instance.isPad && isLand ? MyApplication.instance.windowLongPixels : MyApplication.instance.windowShortPixels;

        float rectangularSizeNeedMarginH = normalSpanCount - 1;
        float normalItemMarginH = resources.getDimension(R.dimen.banner_normal_item_margin_h);
        float normalItemMarginV = resources.getDimension(R.dimen.banner_normal_item_margin_v);
        float normalReqHeight = resources.getDimension(R.dimen.banner_normal_item_height);
        float normalReqWidth = resources.getDimension(R.dimen.banner_normal_item_width);
        float normalRatio = normalReqHeight / normalReqWidth;
        // There are spanCount − 1 gaps between items. For example, with a width of 1080, banner
        // margins of 40, 2 columns and gaps of 20: (1080 − 80 − 20) / 2 = 490 per item.
        float rectangularWidthSubMargin = screenW - 2 * vpBigBannerMarginH - (rectangularSizeNeedMarginH * normalItemMarginH);
        float normalWidth = rectangularWidthSubMargin / normalSpanCount;
        float normalHeight = normalWidth * normalRatio;

        float smallItemMarginH = resources.getDimension(R.dimen.banner_small_item_margin_h);
        float smallItemMarginV = resources.getDimension(R.dimen.banner_small_item_margin_v);
        float smallReqHeight = resources.getDimension(R.dimen.banner_small_item_height);
        float smallReqWidth = resources.getDimension(R.dimen.banner_small_item_width);
        float smallRatio = smallReqHeight / smallReqWidth;
        float y_size = smallSpanCount - 1;
        float squareWidthSubMargin = screenW - 2 * vpBigBannerMarginH - y_size * smallItemMarginH;
        float smallWidth = squareWidthSubMargin / smallSpanCount;
        float smallHeight = smallWidth * smallRatio;

        //针对个人中心添加，包裹正常尺寸组(较大)的RV的padding,小尺寸(较小)的同理
        float normalGroupMargin = vpBigBannerMarginH - (normalItemMarginH / 2);//尺寸大于中间跨,需要减去多出的边距
        float smallGroupMargin = vpBigBannerMarginH - (smallItemMarginH / 2);//尺寸小于中间跨,需要减去多出的边距

        // Slot order: normal height, width, marginH, marginV; small height, width, marginH,
        // marginV; then the normal and small group margins.
        return new float[]{normalHeight/*normalHeight*/, normalWidth/*normalWidth*/, normalItemMarginH/*normalItemMarginH*/, normalItemMarginV/*normalItemMarginV*/, smallHeight/*smallHeight*/, smallWidth/*smallWidth*/, smallItemMarginH/*smallItemMarginH*/, smallItemMarginV/*smallItemMarginV*/, normalGroupMargin, smallGroupMargin};
    }

    /**
     * Like calculateStoreSize, but each item also loses its left and right shadow. For example,
     * with 1080, widget margins of 40, 3 columns, gaps of 20 and shadowL 8: (1080 − 80 − 40 − 48)
     * / 3 = 304. Slots: small width, height, marginH, marginV, then the same four for big.
     */
    public static float[] calculateListSize(Resources resources, boolean isLand, int bigSpanCount, int smallSpanCount, float widgetMarginH, float shadowL) {
        float screenW;
        if (MyApplication.instance.isPad && isLand) {
            screenW = MyApplication.instance.windowLongPixels;
        } else {
            screenW = MyApplication.instance.windowShortPixels;
        }
        //small list
        float smallListReqHeight = resources.getDimension(R.dimen.small_list_item_height);
        float smallListReqWidth = resources.getDimension(R.dimen.small_list_item_width);
        float smallListItemMarginH = resources.getDimension(R.dimen.small_list_item_margin_h);
        float smallListItemMarginV = resources.getDimension(R.dimen.small_list_item_margin_v);
        //big list
        float bigListReqHeight = resources.getDimension(R.dimen.big_list_item_height);
        float bigListReqWidth = resources.getDimension(R.dimen.big_list_item_width);
        float bigListItemMarginH = resources.getDimension(R.dimen.big_list_item_margin_h);
        float bigListItemMarginV = resources.getDimension(R.dimen.big_list_item_margin_v);

        float smallRatio = smallListReqHeight / smallListReqWidth;
        float bigRatio = bigListReqHeight / bigListReqWidth;

        float smallWidth = (screenW - 2 * widgetMarginH - ((smallSpanCount - 1) * smallListItemMarginH) - 2 * shadowL * smallSpanCount) / smallSpanCount;
        float smallHeight = smallWidth * smallRatio;

        float bigWidth = (screenW - 2 * widgetMarginH - ((bigSpanCount - 1) * bigListItemMarginH) - 2 * shadowL * bigSpanCount) / bigSpanCount;
        float bigHeight = bigWidth * bigRatio;

        return new float[]{smallWidth/*smallWidth*/, smallHeight/*smallHeight*/, smallListItemMarginH/*smallListItemMarginH*/, smallListItemMarginV/*smallListItemMarginV*/, bigWidth/*bigWidth*/, bigHeight/*bigHeight*/, bigListItemMarginH/*bigListItemMarginH*/, bigListItemMarginV/*bigListItemMarginV*/};
    }

    /**
     * Returns the slice of srcList shown on page position, in a new list holding the same element
     * references. For example, with 10 items and 4 per page, page 1 is a full page with indices 4
     * to 7, and page 2 is partial with 8 and 9. A page starting at or past the end, such as page
     * 3, gives an empty list.
     */
    public static ArrayList getViewPagerItemListByPosition(int position, int itemCountPerPage, ArrayList srcList) {
        int size = srcList.size();
        ArrayList itemList = new ArrayList();
        if ((position + 1) * itemCountPerPage <= size) {//来求index段落是否完整
            for (int i = 0; i < itemCountPerPage; i++) {//完整段落取满itemCountPerPage个item
                itemList.add(srcList.get(position * itemCountPerPage + i));
            }
        } else {//段落不完整
            for (int i = position * itemCountPerPage; i < size; i++) {//取到列表末尾为止
                itemList.add(srcList.get(i));
            }
        }
        return itemList;
    }

    /**
     * Free (charge 1) and member-free (charge 2) books show a label and the original price. Any
     * other charge shows the price from TextTool.calculateDiscountPrice and clears the
     * original-price text.
     */
    public static void setListPrice(Book book, Resources res, TextView tvCurPrice, TextView tvOriPrice) {
        double price = TextTool.calculateDiscountPrice(book);

        if (book.charge == 1) {
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_free));
            TextTool.setOriPriceWithRmb(res, tvOriPrice, price);
        } else if (book.charge == 2) {
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_member_free));
            TextTool.setOriPriceWithRmb(res, tvOriPrice, price);
        } else {
            TextTool.setCurPrice(res, tvCurPrice, price);
            tvOriPrice.setText("");
        }
    }

    /**
     * Sets the pager's height to fit the rows actually shown: a full page when there are enough
     * items, otherwise ceil(size / spanCount) rows. For example, with 5 items and 3 columns, that
     * is 2 rows, giving height = 2·squareHeight + 1·titleMarginT + 2·2·shadowB. With size 0, there
     * are 0 rows and the result is −titleMarginT truncated to int.
     */
    public static void setVpHeight(View vp, int size, int pageLineCount, int spanCount, int bookCountPerPage, float squareHeight, float titleMarginT, float shadowB) {
        int realLine;
        if (size >= bookCountPerPage) {
            realLine = pageLineCount;
        } else {
            realLine = size % spanCount == 0 ? size / spanCount : size / spanCount + 1;
        }
        int height = (int) (realLine * squareHeight + (realLine - 1) * titleMarginT + realLine * shadowB * 2);
        ViewGroup.LayoutParams viewPagerLayoutParams = vp.getLayoutParams();
        viewPagerLayoutParams.height = height;
        vp.setLayoutParams(viewPagerLayoutParams);
    }

    /**
     * Same row count as setVpHeight. Each row also adds the name text and shadow, plus either the
     * price lines in the store or the action button elsewhere. The (realLine − 1) term adds the
     * title margin only between rows.
     */
    public static void setListVpHeight(boolean isStore, ViewPager viewPager, int size, int pageLineCount, int spanCount, int itemCountPerPage, float squareHeight, float titleMarginT, float shadowB, float tvListNameMarginT, float tvListNameHeight, float btnListMargin, float btnListSize, float priceHeight, float priceMargin) {
        int realLine;
        if (size >= itemCountPerPage) {
            //大于等于一页显示的个数
            realLine = pageLineCount;
        } else {
            //不是整数+1行，整数正好行数
            realLine = size % spanCount == 0 ? size / spanCount : size / spanCount + 1;
        }
        int height;
        if (isStore) {
            height = (int) (realLine * squareHeight + (realLine - 1) * titleMarginT + (shadowB * 2 + tvListNameMarginT + tvListNameHeight + priceHeight + priceMargin) * realLine);
        } else {
            height = (int) (realLine * squareHeight + (realLine - 1) * titleMarginT + (shadowB * 2 + tvListNameMarginT + btnListMargin + btnListSize + tvListNameHeight) * realLine);
        }
        ViewGroup.LayoutParams viewPagerLayoutParams = viewPager.getLayoutParams();
        viewPagerLayoutParams.height = height;
        viewPager.setLayoutParams(viewPagerLayoutParams);
    }

    /**
     * Rows are counted in groups of channelLineCount, and lineIndex is 0 on the last row of each
     * group, which then gets no bottom margin. For example, with 3 columns and 2 lines: position 4
     * is on row 1, (1 + 1) % 2 = 0, so it gets no bottom margin; position 1 gives 1, so it keeps
     * marginB. The item's layout params must be RecyclerView.LayoutParams.
     */
    public static void setMargin(int position, View itemView, int spanCount, int channelLineCount, int marginH, int marginB) {
        RecyclerView.LayoutParams itemLP = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        int lineIndex = (position / spanCount + 1) % channelLineCount;
        setNotRight(itemLP, lineIndex, marginH, marginB);
        itemView.setLayoutParams(itemLP);
    }

    private static void setNotRight(RecyclerView.LayoutParams rlLP, int lineIndex, int marginH, int marginB) {
        if (lineIndex == 0) {//末尾一行
            rlLP.setMargins(marginH, 0, marginH, 0);
        } else {
            rlLP.setMargins(marginH, 0, marginH, marginB);

        }
    }

    /**
     * Computes the free type without touching a view: 0 for read, 1 for login, 2 for buy. Charge 3
     * is 0 only when payed is 2. Charge 2 is 1 when the member type is 2 and the book is not payed
     * 2, and 0 otherwise. Charge 1 is 0. Anything else keeps the default 2.
     */
    public static int getBookFreeType(Book book) {
        int freeType = 2;//默认为购买

        if (book.charge == 3 && book.payed == 2) {//已购买
            freeType = 0;
        } else if (book.charge == 2) {
            if (MyApplication.instance.member.type == 2 && book.payed != 2) {
                freeType = 1;
            } else {
                freeType = 0;
            }
        } else if (book.charge == 1) {//免费
            freeType = 0;
        }
        return freeType;
    }

}
