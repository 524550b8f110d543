/*
 * Builds and commits fragment transactions for the bookstore pages and the personal-center pages.
 * Bookstore pages (search, book detail, series, more) are added over a container with a named
 * back-stack entry. Each gets a tag made of a fixed prefix plus the current millisecond time,
 * which is returned so the caller can record it. checkFrag later walks such a tag list to give
 * listeners back to fragments that were recreated from saved state. Personal-center pages are
 * created only when their tag is not yet present; phones stack them with a back-stack entry,
 * tablets replace the container, and tablets show the two edit dialogs as dialogs.
 */
package com.bravano.vvportal.worker.uiworker;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.controller.fragment.AboutUsFragment;
import com.bravano.vvportal.controller.fragment.ActivateFragment;
import com.bravano.vvportal.controller.fragment.AgreementFragment;
import com.bravano.vvportal.controller.fragment.EditInfoFragment;
import com.bravano.vvportal.controller.fragment.MessageFragment;
import com.bravano.vvportal.controller.fragment.PurchaseFragment;
import com.bravano.vvportal.controller.fragment.ServiceFragment;
import com.bravano.vvportal.controller.fragment.SettingFragment;
import com.bravano.vvportal.controller.fragment.bookstore.BookDetailFragment;
import com.bravano.vvportal.controller.fragment.bookstore.MoreFragment;
import com.bravano.vvportal.controller.fragment.bookstore.SearchFragment;
import com.bravano.vvportal.controller.fragment.bookstore.SeriesDetailFragment;
import com.bravano.vvportal.controller.fragment.dialog.ModifyNickNameFragment;
import com.bravano.vvportal.controller.fragment.dialog.ModifyPasswordFragment;
import com.bravano.vvportal.interfaces.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.OnGetBookDetailDataListener;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.OnOpenSearchListener;
import com.bravano.vvportal.statistic.StatisticWorker;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class FragmentWorker {
    /**
     * Prefixes for the tags of the bookstore pages. The millisecond suffix lets several pages of
     * one kind coexist, e.g. "frag_search" + 1234 gives "frag_search1234".
     */
    private static final String TAG_FRAG_BOOK_MORE = "frag_more";
    private static final String TAG_FRAG_BOOK_SEARCH = "frag_search";
    private static final String TAG_FRAG_BOOK_SERIES = "frag_series";
    private static final String TAG_FRAG_BOOK_DETAIL = "frag_detail";

    public static String addSearchFrag(FragmentManager manager, String word,
                                       String backStackTag, int id,
                                       OnOpenBookDetailListener fragListener,
                                       ArrayList<String> fragBackStatckList) {
        // The same millisecond value is passed into newInstance and into the manager tag, so the
        // fragment and its tag share the number.
        long tag = System.currentTimeMillis();
        String fragTag = TAG_FRAG_BOOK_SEARCH + tag;
        SearchFragment fragment = SearchFragment.newInstance(word, tag);
        FragmentTransaction transaction = manager.beginTransaction();
        fragment.setFragClickListeners(fragListener);
        // The entry is named backStackTag so Back removes this page. add rather than replace keeps
        // the page underneath alive beneath it.
        transaction.addToBackStack(backStackTag);
        transaction.add(id, fragment, fragTag);
        transaction.commit();
        return fragTag;
    }

    public static String addBookDetailFragment(FragmentManager manager, int bookId, int bcId, String bcIdentifier,
                                               String bookIdentifier, String backStackTag, int id, OnOpenSearchListener searchFragListener,
                                               OnOpenBookDetailListener bookFragListener, OnOpenMoreListener moreFragListener,
                                               OnFragReturnClickListener returnFragListener, OnGetBookDetailDataListener bookDetailDataListener, ArrayList<String> fragBackStatckList) {
        long tag = System.currentTimeMillis();
        String fragTag = TAG_FRAG_BOOK_DETAIL + tag;
        FragmentTransaction transaction = manager.beginTransaction();
        BookDetailFragment fragment = BookDetailFragment.newInstance(bookId, bcId, bcIdentifier, bookIdentifier, tag);
        // Listeners are set directly on the instance and are not part of saved state, which is why
        // checkFrag must set them again after a recreation.
        fragment.setFragClickListeners(searchFragListener, bookFragListener, moreFragListener, returnFragListener, bookDetailDataListener);
        transaction.addToBackStack(backStackTag);
        transaction.add(id, fragment, fragTag);
        transaction.commit();
        // Records a view statistic after the commit is queued, using kind code 1 here and 2 in
        // addSeriesDetailFragment.
        StatisticWorker.viewDetail(bookId, MyApplication.instance.appInfo.companyId, 1);
        return fragTag;
    }

    public static String addSeriesDetailFragment(FragmentManager manager, int seriesId, String identifier, String seriesName,
                                                 String backStackTag, int id, OnOpenBookDetailListener bookFragListener,
                                                 OnOpenSearchListener searchFragListener, OnFragReturnClickListener returnFragListener, ArrayList<String> fragBackStatckList) {
        long tag = System.currentTimeMillis();
        String fragTag = TAG_FRAG_BOOK_SERIES + tag;
        FragmentTransaction transaction = manager.beginTransaction();
        SeriesDetailFragment fragment = SeriesDetailFragment.newInstance(seriesId, identifier, seriesName, tag);
        fragment.setFragClickListeners(bookFragListener, searchFragListener, returnFragListener);
        transaction.addToBackStack(backStackTag);
        transaction.add(id, fragment, fragTag);
        transaction.commit();
        // Same view statistic as for book details, with kind code 2 and the series id.
        StatisticWorker.viewDetail(seriesId, MyApplication.instance.appInfo.companyId, 2);
        return fragTag;
    }

    public static String addMoreFragment(FragmentManager manager, int moreId, String moreIdentifier, int type, String categoryName,
                                         String backStackTag, int id, OnOpenBookDetailListener bookFragListener,
                                         OnOpenSearchListener searchFragListener, OnFragReturnClickListener returnFragListener, ArrayList<String> fragBackStatckList) {
        long tag = System.currentTimeMillis();
        String fragTag = TAG_FRAG_BOOK_MORE + tag;
        FragmentTransaction transaction = manager.beginTransaction();
        // Unlike the two detail methods, this path records no statistic.
        MoreFragment fragment = MoreFragment.newInstance(moreId, moreIdentifier, type, categoryName, tag);
        fragment.setFragClickListeners(searchFragListener, bookFragListener, returnFragListener);
        transaction.addToBackStack(backStackTag);
        transaction.add(id, fragment, fragTag);
        transaction.commit();
        return fragTag;
    }

    public static void returnFrag(FragmentManager manager, int stackCount, ArrayList<String> fragBackStatckList) {
        // Pops only the top entry. popBackStack is asynchronous, so the stack shrinks only when
        // the manager next executes pending operations.
        manager.popBackStack();
    }

    public static void checkFrag(Bundle savedInstanceState, FragmentManager manager, ArrayList<String> fragStack,
                                 OnOpenSearchListener searchProvider,
                                 OnOpenMoreListener moreProvider,
                                 OnOpenBookDetailListener bookProvider,
                                 OnGetBookDetailDataListener bookDetailDataProvider,
                                 OnFragReturnClickListener returnClickProvider) {
        // A non-null bundle means the fragments were recreated by the system and have lost the
        // listeners set when they were added. A fresh start has nothing to reattach.
        if (savedInstanceState != null) {
            final int size = fragStack.size();
            for (int i = 0; i < size; i++) {
                String tag = fragStack.get(i);
                // Tags whose fragment no longer exists, for example pages already popped, give
                // null and are skipped.
                Fragment fragment = manager.findFragmentByTag(tag);
                if (fragment != null) {
                    if (fragment instanceof MoreFragment) {
                        MoreFragment f = (MoreFragment) fragment;
                        // Each fragment type takes its listeners in its own parameter order. These
                        // calls must match the order used in the corresponding add method.
                        f.setFragClickListeners(searchProvider, bookProvider, returnClickProvider);
                    } else if (fragment instanceof SeriesDetailFragment) {
                        SeriesDetailFragment f = (SeriesDetailFragment) fragment;
                        f.setFragClickListeners(bookProvider, searchProvider, returnClickProvider);
                    } else if (fragment instanceof BookDetailFragment) {
                        BookDetailFragment f = (BookDetailFragment) fragment;
                        f.setFragClickListeners(searchProvider, bookProvider, moreProvider, returnClickProvider, bookDetailDataProvider);
                    } else if (fragment instanceof SearchFragment) {
                        SearchFragment f = (SearchFragment) fragment;
                        f.setFragClickListeners(bookProvider);
                    }
                }
            }
        }
    }

    public static void popToRecDisTop(FragmentManager manager) {
        // popBackStackImmediate runs synchronously and pops one entry per call. Calling it count
        // times therefore leaves the stack empty before the method returns.
        int count = manager.getBackStackEntryCount();
        if (count == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            manager.popBackStackImmediate();
        }
    }

    public static boolean isTopOfRecDis(Fragment fragment) {
        // Reads the fragment's child manager, not its own manager. The result is true only when no
        // page has been pushed onto that child stack.
        FragmentManager manager = fragment.getChildFragmentManager();
        int count = manager.getBackStackEntryCount();
        return count == 0;
    }

    //通过反射将Fragment的mChildFragmentManager置空
    public static void fragmentBugFix(Object fragment) {
        try {
            // The field is looked up on android.app.Fragment, so the argument must be such a
            // fragment. A missing field or refused access is rethrown as an unchecked
            // RuntimeException and is not swallowed.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(fragment, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }

    //移除个人中心的所有子页面，回到默认页面
    public static void removePersonalFragToDefPage(FragmentManager manager) {
        // Looks up each of eight fixed tags and removes every fragment found in one transaction,
        // and absent tags are simply skipped. commitAllowingStateLoss lets this run even after the
        // state has been saved, but then the removal may be lost if the activity is later restored
        // from that state.
        Fragment fragSetting = manager.findFragmentByTag("frag_personal_setting");
        Fragment fragAgreement = manager.findFragmentByTag("frag_personal_agreement");
        Fragment fragAboutUs = manager.findFragmentByTag("frag_personal_about_us");
        Fragment fragEditInfo = manager.findFragmentByTag("frag_personal_edit_info");
        Fragment fragMsg = manager.findFragmentByTag("frag_personal_message");
        Fragment fragPurchase = manager.findFragmentByTag("frag_personal_purchase");
        Fragment fragService = manager.findFragmentByTag("frag_personal_service");
        Fragment fragActivate = manager.findFragmentByTag("frag_personal_activate");
        FragmentTransaction transaction = manager.beginTransaction();
        if (fragSetting != null) {
            transaction.remove(fragSetting);
        }
        if (fragAboutUs != null) {
            transaction.remove(fragAboutUs);
        }
        if (fragAgreement != null) {
            transaction.remove(fragAgreement);
        }
        if (fragEditInfo != null) {
            transaction.remove(fragEditInfo);
        }
        if (fragMsg != null) {
            transaction.remove(fragMsg);
        }
        if (fragPurchase != null) {
            transaction.remove(fragPurchase);
        }
        if (fragService != null) {
            transaction.remove(fragService);
        }
        if (fragActivate != null) {
            transaction.remove(fragActivate);
        }
        transaction.commitAllowingStateLoss();
    }

    private static void commitPersonalFragment(FragmentManager manager, Fragment fragment, String fragTag) {
        // On phones the page goes on top with an unnamed back-stack entry, so Back returns to the
        // page below. On tablets it replaces whatever the container holds, and no back-stack entry
        // is added.
        FragmentTransaction transaction = manager.beginTransaction();
        if (!MyApplication.instance.isPad) {
            transaction.addToBackStack(null);
            transaction.add(R.id.personal_frag_container, fragment, fragTag);
        } else {
            transaction.replace(R.id.personal_frag_container, fragment, fragTag);
        }
        transaction.commit();
    }

    public static void showPurchaseFrag(FragmentManager manager, String fragTag, boolean whetherForceGetData) {
        // Looking up the tag first stops a second copy from being added on repeated taps. If the
        // page already exists, nothing is done, and it is not brought forward.
        Fragment fragPurchase = manager.findFragmentByTag(fragTag);
        if (fragPurchase == null) {
            fragPurchase = PurchaseFragment.newInstance(whetherForceGetData);
            commitPersonalFragment(manager, fragPurchase, fragTag);
        }
    }

    public static void showMessageFrag(FragmentManager manager, String fragTag) {
        Fragment fragMsg = manager.findFragmentByTag(fragTag);
        if (fragMsg == null) {
            fragMsg = MessageFragment.newInstance();
            commitPersonalFragment(manager, fragMsg, fragTag);
        }
    }

    public static void showSettingFrag(FragmentManager manager, String fragTag, SettingFragment.OnSettingBtnClickListener listener) {
        Fragment fragSetting = manager.findFragmentByTag(fragTag);
        if (fragSetting == null) {
            // The click listener is set before the commit, so the fragment has it from its first
            // lifecycle call.
            fragSetting = SettingFragment.newInstance();
            ((SettingFragment) fragSetting).setOnSettingBtnClickListener(listener);
            commitPersonalFragment(manager, fragSetting, fragTag);
        }
    }

    public static void showEditInfoFrag(FragmentManager manager, String fragTag, EditInfoFragment.OnEditInfoBtnClickListener listener) {
        Fragment fragEditInfo = manager.findFragmentByTag(fragTag);
        if (fragEditInfo == null) {
            fragEditInfo = EditInfoFragment.newInstance();
            ((EditInfoFragment) fragEditInfo).setOnEditInfoBtnClickListener(listener);
            commitPersonalFragment(manager, fragEditInfo, fragTag);
        }
    }

    public static void showAgreementFrag(FragmentManager manager, String fragTag) {
        Fragment fragAgreement = manager.findFragmentByTag(fragTag);
        if (fragAgreement == null) {
            fragAgreement = AgreementFragment.newInstance();
            commitPersonalFragment(manager, fragAgreement, fragTag);
        }
    }

    public static void showAboutUsFrag(FragmentManager manager, String fragTag) {
        Fragment fragAboutUs = manager.findFragmentByTag(fragTag);
        if (fragAboutUs == null) {
            fragAboutUs = AboutUsFragment.newInstance();
            commitPersonalFragment(manager, fragAboutUs, fragTag);
        }
    }

    private static void commitPersonalDialog(FragmentManager manager, Fragment fragment, String fragTag) {
        // On tablets the fragment must be a VVPBaseDialogFragment or the cast throws. There is no
        // explicit commit on that branch; the open transaction and tag are handed to show instead.
        FragmentTransaction transaction = manager.beginTransaction();
        if (!MyApplication.instance.isPad) {
            transaction.addToBackStack(null);
            transaction.add(R.id.personal_frag_container, fragment, fragTag).commit();
        } else {
            ((VVPBaseDialogFragment) fragment).show(transaction, fragTag);
        }
    }

    public static void showModifyPwdFrag(FragmentManager manager, String fragTag, ModifyPasswordFragment.OnModifyPasswordBtnClickListener listener) {
        Fragment frag = manager.findFragmentByTag(fragTag);
        if (frag == null) {
            // Created only when the tag is absent, with the listener set before being shown as a
            // page or a dialog.
            frag = ModifyPasswordFragment.newInstance();
            ((ModifyPasswordFragment) frag).setOnModifyPasswordBtnClickListener(listener);
            commitPersonalDialog(manager, frag, fragTag);
        }
    }

    public static void showModifyNameFrag(FragmentManager manager, String fragTag, ModifyNickNameFragment.OnModifyNickNameBtnClickListener listener) {
        Fragment frag = manager.findFragmentByTag(fragTag);
        if (frag == null) {
            // Same pattern as the password dialog, with its own listener type.
            frag = ModifyNickNameFragment.newInstance();
            ((ModifyNickNameFragment) frag).setOnModifyNickNameBtnClickListener(listener);
            commitPersonalDialog(manager, frag, fragTag);
        }
    }

    public static void showServiceFrag(FragmentManager manager, String fragTag) {
        Fragment frag = manager.findFragmentByTag(fragTag);
        if (frag == null) {
            frag = ServiceFragment.newInstance();
            commitPersonalFragment(manager, frag, fragTag);
        }
    }

    public static void showActivateFrag(FragmentManager manager, String fragTag) {
        Fragment frag = manager.findFragmentByTag(fragTag);
        if (frag == null) {
            frag = ActivateFragment.newInstance();
            commitPersonalFragment(manager, frag, fragTag);
        }
    }

    public static void setCacheSizeText(Long cacheSize, FragmentManager manager, String cacheSizeTag) {
        // The tag must belong to a SettingFragment, otherwise the cast throws. If no such page
        // exists nothing happens, and the Long is never unboxed.
        SettingFragment frag = (SettingFragment) manager.findFragmentByTag(cacheSizeTag);
        if (frag != null) {
            DecimalFormat df = new DecimalFormat("0.00");
            // Converts bytes to megabytes with two decimals, for example 5767168 / 1024 / 1024 =
            // 5.5, shown as "5.50M". A null cacheSize fails on unboxing here.
            frag.setCacheSize(df.format(cacheSize / 1024.0 / 1024.0) + "M");
        }
    }
}
