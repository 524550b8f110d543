/*
 * Shows one book's detail screen in the book store. It reads the book's ids from its arguments and
 * asks the server for the detail through DetailWorker, then learns the outcome from a local
 * broadcast receiver whose worker actions end with this instance's volley tag. Once a BookDetail
 * is held, setViews fills the shared header (cover, blurred background, name, author, prices,
 * action buttons). On a phone it also fills the intro, tag and related-books views; on a pad it
 * fills two child fragments switched from a left bar. The receiver refetches or redraws on login,
 * logout, collection, purchase and viewer-exit broadcasts, and the instance state keeps the detail
 * so a recreated fragment redraws without a new request.
 */
package com.bravano.vvportal.controller.fragment.bookstore;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.controller.activity.BookStoreActivity;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookDetail;
import com.bravano.vvportal.interfaces.OnFragReturnClickListener;
import com.bravano.vvportal.interfaces.OnGetBookDetailDataListener;
import com.bravano.vvportal.interfaces.OnOpenBookDetailListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.interfaces.OnOpenSearchListener;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.VVPMD5;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.viewpager.adapter.AdapterBookDetail;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.bravano.vvportal.worker.uiworker.DetailWorker;
import com.bravano.vvportal.worker.uiworker.DialogFragmentWorker;
import com.bravano.vvportal.worker.uiworker.FragmentWorker;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DecimalFormat;

/**
 * Also its own touch listener: onTouch consumes every touch on the root view, so taps do not fall
 * through to whatever is stacked beneath this fragment.
 */
public class BookDetailFragment extends VVPBaseFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Saved-state key for the whole BookDetail, restored in checkSavedInstanceState so setViews
     * can redraw without a request.
     */
    private final static String KEY_DETAIL_OBJ = "key_detail_obj";

    /**
     * Saved-state key for currentFrag, read back only on a pad.
     */
    private static final String KEY_CUR_INDEX = "current_index";
    /**
     * Saved-state key for flagIntroRead, read back only on a phone.
     */
    private static final String KEY_FLAG_INTRO_READ = "key_flag_intro_read";

    /**
     * Tags under which the pad child fragments are added, so initPadFragment can find the
     * instances the FragmentManager recreated.
     */
    private static final String TAG_FRAG_DETAIL_INTRO = "frag_detail_intro";
    private static final String TAG_FRAG_DETAIL_MORE = "frag_detail_more";

    /**
     * Values of currentFrag: which pad child fragment is shown and which left-bar button is
     * highlighted.
     */
    private static final int Intro = 0;
    private static final int More = 1;

    /**
     * Values of btnFreeType, chosen by setBtnFreeAndShiduAndCurPrice; onClick uses it to decide
     * whether btnFree logs in, opens the book or starts payment.
     */
    private static final int FREE_TYPE_READ = 0;
    private static final int FREE_TYPE_LOGIN = 1;
    private static final int FREE_TYPE_BUY = 2;

    /**
     * -1 when the fragment was built without arguments; onCreateView then requests nothing and the
     * screen stays unfilled.
     */
    private int bookId;
    private int bookCompanyId;
    private int btnFreeType;
    private int currentFrag;

    private boolean flagIntroRead;
    /**
     * Set when a pay-fragment broadcast for this book asks for a delayed refresh; the next
     * "quit_viewer" broadcast refetches the detail and clears it.
     */
    private boolean quitViewerRefreshData;

    /**
     * Used both to cancel this fragment's requests and as the suffix of the worker success and
     * fail actions, so the receiver reacts only to results of this fragment's own requests.
     */
    private String volleyTag;
    private String bookCompanyIdentifier;
    private String bookIdentifier;

    private BookStoreActivity mActivity;
    /**
     * Stays null until a parse with server status 1 succeeds or the saved state supplies one;
     * setViews shows the retry layout while it is null.
     */
    private BookDetail bookDetail;
    private DetailReceiver mReceiver;
    private Handler mHandler;

    private OnOpenSearchListener mOnOpenSearchListener;
    private OnOpenBookDetailListener mOnOpenBookDetailListener;
    private OnOpenMoreListener mOnOpenMoreListener;
    private OnFragReturnClickListener mOnFragReturnClickListener;
    private OnGetBookDetailDataListener mOnGetBookDetailListener;

    private DetailIntroFragment introFrag;
    private DetailMoreFragment moreFrag;

    //手机
    private View phoneBookmark;
    private View phoneBLBookmark;
    private FlowLayout phoneFlowLayout;
    private View pagerTitle;
    private View pagerGroup;
    private View pagerBl;

    private PadClickListener padClickListener;
    private PhoneClickListener phoneClickListener;

    //通用
    private ImageView btnReturn;
    private ImageView blurBg;

    private TextView tvName;
    private TextView tvAuthor;
    private TextView tvBuyCount;
    private TextView tvOriPrice;
    private TextView tvCurPrice;
    private TextView btnShidu;
    private TextView btnAddCol;
    private View btnShare;
    private TextView btnFree;

    private NetworkImageView ivBook;

    //左侧详情 more
    private ImageView ivMore;
    private TextView tvMore;
    private RelativeLayout btnMore;
    private View rightBlMore;

    //左侧详情 intro
    private ImageView ivIntro;
    private TextView tvIntro;
    private RelativeLayout btnIntro;
    private View rightBlIntro;

    private View rlCry;

    private ImageView phoneBtnMoreText;
    private TextView phoneTvIntro;
    private ViewPager phonePager;
    private CirclePageIndicator phoneIndicator;
    private TextView phoneTvPublish;
    private TextView phoneTvSize;
    private TextView phoneTvPage;
    private TextView phoneTvNum;
    private TextView phoneTvCate;

    /**
     * Empty constructor required so the system can recreate the fragment; the state comes from the
     * arguments set in newInstance.
     */
    public BookDetailFragment() {
    }

    /**
     * The tag becomes part of volleyTag, so two detail fragments built with different tags do not
     * receive each other's results.
     */
    public static BookDetailFragment newInstance(int id, int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier, long tag) {
        BookDetailFragment frag = new BookDetailFragment();
        Bundle b = new Bundle();
        b.putInt("id", id);
        b.putString("bookCompanyIdentifier", bookCompanyIdentifier);
        b.putString("bookIdentifier", bookIdentifier);
        b.putLong("tag", tag);
        b.putInt("bookCompanyId", bookCompanyId);
        frag.setArguments(b);
        return frag;
    }

    /**
     * None of these listeners goes into the saved state, so after recreation they stay null until
     * this is called again; the click handlers call them without a null check.
     */
    public void setFragClickListeners(OnOpenSearchListener onOpenSearchListener,
                                      OnOpenBookDetailListener OnOpenDetailListener,
                                      OnOpenMoreListener onOpenMoreListener,
                                      OnFragReturnClickListener onFragReturnClickListener,
                                      OnGetBookDetailDataListener onGetBookDetailDataListener
    ) {
        mOnOpenSearchListener = onOpenSearchListener;
        mOnOpenBookDetailListener = OnOpenDetailListener;
        mOnOpenMoreListener = onOpenMoreListener;
        mOnFragReturnClickListener = onFragReturnClickListener;
        mOnGetBookDetailListener = onGetBookDetailDataListener;
    }

    @Override
    public void onDestroy() {
        // Cancels pending requests and drops every runnable still queued on mHandler (the delayed
        // pad redraw, the intro line-count polling, the blur task start), so none of them touches
        // the views after destruction.
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        mHandler.removeCallbacksAndMessages(null);
        BroadcastTool.unregisterLocalReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BookStoreActivity; any other host fails here with a
        // ClassCastException.
        mActivity = (BookStoreActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentWorker.fragmentBugFix(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag defaults to the current time when there are no arguments, which still gives a
        // distinct volley tag.
        long tag = 0;
        Bundle bundle = getArguments();
        if (bundle != null) {
            bookId = bundle.getInt("id");
            bookCompanyId = bundle.getInt("bookCompanyId");
            bookCompanyIdentifier = bundle.getString("bookCompanyIdentifier");
            bookIdentifier = bundle.getString("bookIdentifier");
            tag = bundle.getLong("tag");
        } else {
            bookId = -1;
            bookCompanyId = -1;
            bookCompanyIdentifier = "";
            bookIdentifier = "";
            tag = System.currentTimeMillis();
        }

        // On recreation the tag comes back from the saved state, so the receiver listens under the
        // same action names as before.
        if (savedInstanceState == null) {
            volleyTag = "frag_book_detail" + tag;
        } else {
            volleyTag = savedInstanceState.getString("key_frag_volley_tag");
        }

        mHandler = new Handler();
        padClickListener = new PadClickListener();
        phoneClickListener = new PhoneClickListener();
        // Must run after volleyTag is set, because the receiver's worker action names are built
        // from it.
        initReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_book_detail, container, false);

        // The views for the device type are looked up first: setListener calls setBtnClickable,
        // which touches phoneTvCate on a phone.
        if (MyApplication.instance.isPad) {
            getPadViews(v);
            // Restores bookDetail (and the tab index or intro flag) before setViews may read it.
            checkSavedInstanceState(savedInstanceState);
        } else {
            getPhoneViews(v);
            checkSavedInstanceState(savedInstanceState);
        }
        getViews(v);
        setListener();

        v.setOnTouchListener(this);

        // A fresh fragment asks the server; a recreated one redraws from the restored detail,
        // which shows the retry layout if the detail was never loaded.
        if (bookId != -1) {
            if (savedInstanceState == null) {
                getBookDetailFromServer(bookCompanyId, bookCompanyIdentifier, bookIdentifier, bookId);
            } else {
                setViews();
            }
        }
        return v;

    }

    /**
     * Disables the action buttons while a request is in flight. The flag 20 passed to the parser
     * matches the flag the receiver checks on the detail success and fail actions; a request error
     * or no network re-enables them through networkNotOk.
     */
    private void getBookDetailFromServer(int bookCompanyId, String bookCompanyIdentifier, String bookIdentifier, int bookId) {
        // The member id is read once, when the request starts, and is handed to the parser with
        // the response.
        final int userId = MyApplication.instance.member.id;
        if (RequestWorker.networkIsAvailable()) {
            setBtnClickable(false);

            DetailWorker.getBookInfo(false, bookCompanyId, bookCompanyIdentifier, bookIdentifier, bookId, volleyTag, new VVPRequestCallback() {
                @Override
                public void onResponse(String response) {
                    DetailWorker.parseBookInfoInDetailFrag(volleyTag, 20, response, userId);
                }

                @Override
                public void onError() {
                    networkNotOk();
                }
            });
        } else {
            networkNotOk();
        }
    }


    /**
     * Shows the tappable retry layout and turns the buttons back on; it does not hide any detail
     * already drawn.
     */
    private void networkNotOk() {
        rlCry.setVisibility(View.VISIBLE);
        setBtnClickable(true);
    }

    private void getViews(View v) {
        btnReturn = (ImageView) v.findViewById(R.id.btn_return_book_detail);
        blurBg = (ImageView) v.findViewById(R.id.blur_book_detail);
        tvName = (TextView) v.findViewById(R.id.tv_book_detail_book_name);
        tvAuthor = (TextView) v.findViewById(R.id.tv_book_detail_author);
        tvBuyCount = (TextView) v.findViewById(R.id.tv_book_detail_buy_count);
        tvOriPrice = (TextView) v.findViewById(R.id.tv_book_detail_original_price);
        tvCurPrice = (TextView) v.findViewById(R.id.tv_book_detail_current_price);

        btnFree = (TextView) v.findViewById(R.id.btn_book_detail_free);

        ivBook = (NetworkImageView) v.findViewById(R.id.iv_book_detail_book);
        btnAddCol = (TextView) v.findViewById(R.id.btn_book_detail_add_collection);
        btnShidu = (TextView) v.findViewById(R.id.btn_book_detail_shidu);
        btnShare = v.findViewById(R.id.btn_share_book_detail);

        rlCry = v.findViewById(R.id.rl_book_detail_cry);
    }

    private void setListener() {
        // setFlags replaces the paint's flags with strike-through plus anti-aliasing, so the
        // original price is always drawn crossed out.
        tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG
                | Paint.ANTI_ALIAS_FLAG);

        btnReturn.setOnClickListener(this);

        btnAddCol.setOnClickListener(this);
        btnShidu.setOnClickListener(this);
        btnShare.setOnClickListener(this);

        btnFree.setOnClickListener(this);

        rlCry.setOnClickListener(this);

        // Buttons start clickable; getBookDetailFromServer disables them again as soon as a
        // request starts.
        setBtnClickable(true);
    }

    /**
     * The category text is a phone-only view, so it is toggled only on a phone, where it opens the
     * category listing.
     */
    private void setBtnClickable(boolean clickable) {
        btnAddCol.setClickable(clickable);
        btnShidu.setClickable(clickable);
        btnShare.setClickable(clickable);
        btnFree.setClickable(clickable);

        rlCry.setClickable(clickable);

        if (!MyApplication.instance.isPad) {
            phoneTvCate.setClickable(clickable);
        }
    }

    private void getPhoneViews(View v) {
        phoneBtnMoreText = (ImageView) v.findViewById(R.id.btn_book_detail_more_text);
        phoneTvIntro = (TextView) v.findViewById(R.id.tv_book_detail_intro_text);
        phoneFlowLayout = (FlowLayout) v.findViewById(R.id.book_detail_flow_layout);
        phonePager = (ViewPager) v.findViewById(R.id.pager_book_detail);
        phoneIndicator = (CirclePageIndicator) v.findViewById(R.id.book_detail_pager_indicator);
        phoneTvPublish = (TextView) v.findViewById(R.id.tv_book_detail_publish_right);
        phoneTvSize = (TextView) v.findViewById(R.id.tv_book_detail_book_size);
        phoneTvPage = (TextView) v.findViewById(R.id.tv_book_detail_book_page);
        phoneTvNum = (TextView) v.findViewById(R.id.tv_book_detail_book_num);
        phoneTvCate = (TextView) v.findViewById(R.id.tv_book_detail_book_category);

        phoneBookmark = v.findViewById(R.id.tv_book_detail_bookmark);
        phoneBLBookmark = v.findViewById(R.id.book_detail_bl_bookmark);

        pagerTitle = v.findViewById(R.id.tv_book_detail_more_book);
        pagerGroup = v.findViewById(R.id.book_detal_ll1);
        pagerBl = v.findViewById(R.id.book_detail_bl3);
    }

    private void setPhoneListeners() {
        phoneBtnMoreText.setOnClickListener(phoneClickListener);
        phoneTvCate.setOnClickListener(phoneClickListener);
    }

    /**
     * On a pad, step two runs 300 ms after setPadPhoneViews has added or shown the child
     * fragments; on a phone it runs at once. Both paths draw the same header.
     */
    private void setViews() {
        if (bookDetail == null) {
            networkNotOk();
        } else {
            rlCry.setVisibility(View.GONE);
            final Resources res = MyApplication.instance.getResources();
            setPadPhoneViews(res);
            if (MyApplication.instance.isPad) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setPadPhoneViewsStepTwo(res);
                    }
                }, 300);
            } else {
                setPadPhoneViewsStepTwo(res);
            }
        }
    }

    /**
     * Re-enables the buttons and fills the header shared by both layouts; every call here reads
     * bookDetail, so it must not be null.
     */
    private void setPadPhoneViewsStepTwo(Resources res) {
        setBtnClickable(true);
        setBookCover();
        setBtnColl(res);
        setBtnFreeAndShiduAndCurPrice(res);

        TextTool.setText(tvName, bookDetail.book.name);
        TextTool.setText(tvAuthor, bookDetail.book.author);
    }

    private void setBookCover() {
        // The last argument is 2 on a pad and 1 on a phone; onClick's share case and
        // BlurBitmapTask build the same URL, so their cache keys match the one loaded here.
        String url = ImageTool.getBookCoverUrl(bookDetail.book.companyIdentifier, bookDetail.book.identifier, bookDetail.book.cover, MyApplication.instance.isPad ? 2 : 1);
        ivBook.setVisibility(View.VISIBLE);
        ImageTool.setImageUrl(ivBook, url, true);

        setBlurBG(url);
    }

    private void setBlurBG(String url) {
        // The blurred cover is cached under the MD5 of the cover URL plus ".detailBlur". On a miss
        // the task is posted to the handler and run on the application's executor rather than
        // computed here.
        Bitmap blur = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(url + ".detailBlur"));
        if (blur == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    new BlurBitmapTask().executeOnExecutor(MyApplication.instance.executorService, bookDetail.book);
                }
            });
        } else {
            blurBg.setImageBitmap(blur);
        }
    }

    /**
     * charge 1 hides the trial button. charge 2 shows it only when payed is 1, the member type is
     * 2 and trialPage is nonzero. charge 3 shows it while payed is not 2 and trialPage is nonzero,
     * e.g. payed 1 and trialPage 10 shows it. Any other charge value leaves the visibility
     * unchanged.
     */
    private void setShiduFlagAndBtn() {
        if (bookDetail.book.charge == 1) {
            btnShidu.setVisibility(View.GONE);
        } else if (bookDetail.book.charge == 2) {
            if (bookDetail.book.payed == 1 && (MyApplication.instance.member.type == 2) && bookDetail.book.trialPage != 0) {
                btnShidu.setVisibility(View.VISIBLE);
            } else {
                btnShidu.setVisibility(View.GONE);
            }
        } else if (bookDetail.book.charge == 3) {
            if (bookDetail.book.payed != 2 && bookDetail.book.trialPage != 0) {
                btnShidu.setVisibility(View.VISIBLE);
            } else {
                btnShidu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * charge 1 sets the button to read and labels the book free; charge 2 shows login when payed
     * is 1 and member type is 2, otherwise read; charge 3 shows read with the read count once
     * payed is 2, otherwise buy with the buy count, and prices it by the discounted value. Other
     * charge values leave btnFree's previous text and btnFreeType, which defaults to read.
     */
    private void setBtnFreeAndShiduAndCurPrice(Resources res) {
        setShiduFlagAndBtn();
        int readCount = bookDetail.readCount;

        btnFree.setVisibility(View.VISIBLE);
        if (bookDetail.book.charge == 1) {
            setBtnFreeToRead(res);
            TextTool.setText(tvBuyCount, readCount + res.getString(R.string.read_count_text));
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_free));
            TextTool.setOriPriceWithWord(res, tvOriPrice, bookDetail.book.oriPrice);
        } else if (bookDetail.book.charge == 2) {
            if (bookDetail.book.payed == 1 && (MyApplication.instance.member.type == 2)) {
                setBtnFreeToLogin(res);
            } else {
                setBtnFreeToRead(res);
            }
            TextTool.setText(tvBuyCount, readCount + res.getString(R.string.read_count_text));
            TextTool.setText(tvCurPrice, res.getString(R.string.book_charge_member_free));
            TextTool.setOriPriceWithWord(res, tvOriPrice, bookDetail.book.oriPrice);
        } else if (bookDetail.book.charge == 3) {
            if (bookDetail.book.payed == 2) {
                setBtnFreeToRead(res);
                TextTool.setText(tvBuyCount, readCount + res.getString(R.string.read_count_text));
            } else {
                setBtnFreeToBuy(res);
                TextTool.setText(tvBuyCount, bookDetail.buyCount + res.getString(R.string.buy_count_text));
            }
            double price = TextTool.calculateDiscountPrice(bookDetail.book);
            TextTool.setCurPrice(res, tvCurPrice, price);
            TextTool.setOriPriceWithWordAndCompare(res, tvOriPrice, bookDetail.book.oriPrice, price);
        }
    }

    /**
     * Each of these three setters pairs a label and background with the btnFreeType that onClick
     * later acts on.
     */
    private void setBtnFreeToBuy(Resources res) {
        TextTool.setBtnFreeBgPay(res, btnFree);
        TextTool.setText(btnFree, res.getString(R.string.book_detail_buy));
        btnFreeType = FREE_TYPE_BUY;
    }

    private void setBtnFreeToLogin(Resources resources) {
        TextTool.setBtnFreeBgFree(resources, btnFree);
        TextTool.setText(btnFree, resources.getString(R.string.book_detail_login));
        btnFreeType = FREE_TYPE_LOGIN;
    }

    private void setBtnFreeToRead(Resources res) {
        TextTool.setBtnFreeBgFree(res, btnFree);
        TextTool.setText(btnFree, res.getString(R.string.read));
        btnFreeType = FREE_TYPE_READ;
    }

    /**
     * On a pad only the left bar and the child fragments are set up, since the intro, tags and
     * related books live inside those children.
     */
    private void setPadPhoneViews(Resources res) {
        if (!MyApplication.instance.isPad) {
            if (!TextUtils.isEmpty(bookDetail.size)) {
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                // bookDetail.size holds a byte count: "1572864" gives 1572864 / 1024 / 1024 = 1.5,
                // shown as "1.50M".
                TextTool.setText(phoneTvSize, decimalFormat.format(getBookSize()) + "M");
            } else {
                phoneTvSize.setText("");
            }

            TextTool.setText(phoneTvIntro, bookDetail.book.intro);

            TextTool.setText(phoneTvPublish, bookDetail.book.copyright);


            // A page count of 0 leaves whatever text the view already had.
            if (bookDetail.book.page != 0) {
                TextTool.setText(phoneTvPage, bookDetail.book.page + res.getString(R.string.book_detail_book_page_page));
            }

            TextTool.setText(phoneTvCate, bookDetail.categoryName);
            TextTool.setText(phoneTvNum, bookDetail.isbn);

            // relativeBooks must not be null. The related-books title, pager and divider are shown
            // only when there is at least one book, and the pager's indicator is bound after its
            // adapter is set.
            if (bookDetail.relativeBooks.size() != 0) {
                pagerTitle.setVisibility(View.VISIBLE);
                pagerGroup.setVisibility(View.VISIBLE);
                pagerBl.setVisibility(View.VISIBLE);

                AdapterBookDetail phoneAdapter = new AdapterBookDetail(getChildFragmentManager(), bookDetail.relativeBooks, mOnOpenBookDetailListener);
                phonePager.setAdapter(phoneAdapter);
                phoneIndicator.setViewPager(phonePager);
            } else {
                pagerTitle.setVisibility(View.GONE);
                pagerGroup.setVisibility(View.GONE);
                pagerBl.setVisibility(View.GONE);
            }

            // The listener passed here has a case for the tag view id, which turns a tapped tag
            // into a search.
            DetailWorker.setBookMark(bookDetail, mActivity, phoneFlowLayout, phoneBLBookmark, phoneBookmark, phoneClickListener);
            setPhoneIntroMoreBtn();
            setPhoneListeners();
        } else {
            setPadViewsAndListeners();
            initPadFragment();
        }
    }

    /**
     * Returns 0 when the size text is not a number, so the view shows "0.00M" instead of throwing.
     */
    private double getBookSize() {
        double size = 0;
        try {
            size = Double.parseDouble(bookDetail.size) / 1024. / 1024.;
        } catch (NumberFormatException e) {

        }
        return size;
    }

    /**
     * coll 1 means the book is already collected: the label changes and the button is made
     * unclickable; any other value offers adding it.
     */
    private void setBtnColl(Resources resources) {
        btnAddCol.setVisibility(View.VISIBLE);
        if (bookDetail.coll == 1) {
            setAddCollColl(resources);
        } else {
            setNotColl(resources);
        }
    }

    private void setNotColl(Resources resources) {
        TextTool.setText(btnAddCol, resources.getString(R.string.book_detail_add_bookshelf));
        btnAddCol.setClickable(true);
        if (MyApplication.instance.isPad) {
            btnAddCol.setTextColor(resources.getColor(R.color.white));
        } else {
            btnAddCol.setTextColor(resources.getColor(R.color.book_detail_add_bookshelf_phone_text));
        }
    }

    private void setAddCollColl(Resources resources) {
        TextTool.setText(btnAddCol, resources.getString(R.string.has_add_collection));
        btnAddCol.setClickable(false);
        if (MyApplication.instance.isPad) {
            btnAddCol.setTextColor(resources.getColor(R.color.book_detail_has_add_bookshelf_pad_text));
        } else {
            btnAddCol.setTextColor(resources.getColor(R.color.book_detail_has_add_bookshelf_phone_text));
        }
    }

    /**
     * The line count is only known after layout, so the check is posted: a count of 0 means not
     * laid out yet and the runnable reposts itself. More than 3 lines clamps the text to 3 and
     * shows the expand button. It is skipped once the user has expanded the intro.
     */
    private void setPhoneIntroMoreBtn() {
        if (!flagIntroRead) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int line = phoneTvIntro.getLineCount();

                    if (line > 3) {
                        phoneTvIntro.setMaxLines(3);
                        phoneBtnMoreText.setVisibility(View.VISIBLE);
                    } else if (line == 0) {
                        mHandler.post(this);
                    }
                }
            });
        }
    }

    private void getPadViews(View v) {
        btnIntro = (RelativeLayout) v.findViewById(R.id.rl_book_detail_intro);
        btnMore = (RelativeLayout) v.findViewById(R.id.rl_book_detail_more);

        ivMore = (ImageView) v.findViewById(R.id.iv_book_detail_more);
        ivIntro = (ImageView) v.findViewById(R.id.iv_book_detail_intro);
        tvMore = (TextView) v.findViewById(R.id.tv_book_detail_more);
        tvIntro = (TextView) v.findViewById(R.id.tv_book_detail_intro);

        rightBlMore = v.findViewById(R.id.right_bl_book_detail_more);
        rightBlIntro = v.findViewById(R.id.right_bl_book_detail_intro);
    }

    /**
     * Highlights the intro entry as the starting selection; changeLeftBtn later redraws both
     * entries when the tab changes.
     */
    private void setPadViewsAndListeners() {
        btnIntro.setOnClickListener(padClickListener);
        btnMore.setOnClickListener(padClickListener);

        btnIntro.setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.book_detail_intro_bg_selected));
    }

    /**
     * Only a pad restores the tab index (defaulting to Intro) and only a phone restores the intro
     * flag; both restore the detail object.
     */
    private void checkSavedInstanceState(Bundle savedInstanceState) {
        if (MyApplication.instance.isPad) {
            if (savedInstanceState != null) {
                currentFrag = savedInstanceState.getInt(KEY_CUR_INDEX);
            } else {
                currentFrag = Intro;
            }
        } else {
            if (savedInstanceState != null) {
                flagIntroRead = savedInstanceState.getBoolean(KEY_FLAG_INTRO_READ);
            }
        }

        if (savedInstanceState != null) {
            bookDetail = (BookDetail) savedInstanceState.getSerializable(KEY_DETAIL_OBJ);
        }
    }

    /**
     * When the children already exist (after recreation or a refetch) they are shown per
     * currentFrag and the left bar is redrawn; otherwise both are created from the current detail,
     * with More hidden so Intro shows first. A refetch therefore reuses the existing children.
     * Listeners are set again each time because recreated children do not keep them.
     */
    public void initPadFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();

        introFrag = (DetailIntroFragment) fragmentManager.findFragmentByTag(TAG_FRAG_DETAIL_INTRO);
        moreFrag = (DetailMoreFragment) fragmentManager.findFragmentByTag(TAG_FRAG_DETAIL_MORE);

        if (introFrag != null) {
            if (currentFrag == Intro) {
                // Only introFrag is checked for null; this branch assumes moreFrag was found too.
                fragmentManager.beginTransaction().hide(moreFrag).show(introFrag).commit();
            } else {
                fragmentManager.beginTransaction().hide(introFrag).show(moreFrag).commit();
            }
            changeLeftBtn();
        } else {
            moreFrag = DetailMoreFragment.newInstance(bookDetail);
            introFrag = DetailIntroFragment.newInstance(bookDetail);

            fragmentManager.beginTransaction()
                    .add(R.id.book_detail_fragment_container, moreFrag, TAG_FRAG_DETAIL_MORE)
                    .add(R.id.book_detail_fragment_container, introFrag, TAG_FRAG_DETAIL_INTRO)
                    .hide(moreFrag)
                    .commit();
        }

        introFrag.setFragClickListeners(mOnOpenBookDetailListener, mOnOpenSearchListener);
        moreFrag.setFragClickListeners(mOnOpenMoreListener);
    }

    /**
     * Returning true consumes every touch that reaches the root view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * The selected entry gets the selected icon, text colour and background; the right-edge
     * divider is shown only beside the unselected entry.
     */
    private void changeLeftBtn() {
        Resources resources = MyApplication.instance.getResources();
        if (currentFrag == Intro) {
            ivIntro.setImageResource(R.mipmap.btn_intro_book_detail_selected);
            ivMore.setImageResource(R.mipmap.btn_more_book_detail);

            tvIntro.setTextColor(resources.getColor(R.color.book_detail_intro_text_selected));
            tvMore.setTextColor(resources.getColor(R.color.book_detail_intro_text));

            btnIntro.setBackgroundColor(resources.getColor(R.color.book_detail_intro_bg_selected));
            btnMore.setBackgroundColor(resources.getColor(R.color.book_bg_detail_left_bar));

            rightBlIntro.setVisibility(View.GONE);
            rightBlMore.setVisibility(View.VISIBLE);
        } else {
            ivIntro.setImageResource(R.mipmap.btn_intro_book_detail);
            ivMore.setImageResource(R.mipmap.btn_more_book_detail_selected);

            tvIntro.setTextColor(resources.getColor(R.color.book_detail_intro_text));
            tvMore.setTextColor(resources.getColor(R.color.book_detail_intro_text_selected));

            btnIntro.setBackgroundColor(resources.getColor(R.color.book_bg_detail_left_bar));
            btnMore.setBackgroundColor(resources.getColor(R.color.book_detail_intro_bg_selected));

            rightBlIntro.setVisibility(View.VISIBLE);
            rightBlMore.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The tab index, intro flag, detail and volley tag are all stored; the pad/phone split
        // only matters when they are read back.
        outState.putInt(KEY_CUR_INDEX, currentFrag);
        outState.putBoolean(KEY_FLAG_INTRO_READ, flagIntroRead);
        outState.putSerializable(KEY_DETAIL_OBJ, bookDetail);
        outState.putString("key_frag_volley_tag", volleyTag);
    }

    @Override
    public void onClick(View v) {
        // A click is ignored whenever UITool.quickClick() returns true.
        if (!UITool.quickClick()) {
            switch (v.getId()) {
                case R.id.btn_return_book_detail:
                    mOnFragReturnClickListener.onReturnClick();
                    break;
                case R.id.btn_share_book_detail:
                    // Sharing does nothing until a detail has been loaded.
                    if (bookDetail != null) {
                        String url = ImageTool.getBookCoverUrl(bookDetail.book.companyIdentifier, bookDetail.book.identifier, bookDetail.book.cover, MyApplication.instance.isPad ? 2 : 1);
                        DialogFragmentWorker.showShareDialog(url, bookDetail.book.intro, bookDetail.book.name,
                                getFragmentManager(), bookDetail.book.id, bookDetail.book.companyId, 0, 0L);
                    }
                    break;
                case R.id.btn_book_detail_shidu:
                    shidu();
                    break;
                case R.id.btn_book_detail_free:
                    // The action follows btnFreeType as last set by setBtnFreeAndShiduAndCurPrice.
                    if (btnFreeType == FREE_TYPE_LOGIN) {
                        login();
                    } else if (btnFreeType == FREE_TYPE_READ) {
                        openBook();
                    } else if (btnFreeType == FREE_TYPE_BUY) {
                        alipay();
                    }
                    break;
                case R.id.btn_book_detail_add_collection:
                    // The button stays unclickable until the receiver handles flag 22: success
                    // marks the book collected, failure makes it clickable again.
                    btnAddCol.setClickable(false);
                    DetailWorker.addCollection(volleyTag, 22, MyApplication.instance.member.id, bookId,
                            1, bookDetail.book.companyId, bookDetail.book.companyIdentifier, bookDetail.book.identifier);
                    break;
                case R.id.rl_book_detail_cry:
                    // Retries only when the network is up, hiding the retry layout first; the new
                    // request reshows it if it fails.
                    if (RequestWorker.networkIsAvailable()) {
                        mActivity.showToast(R.string.loading_more);
                        rlCry.setVisibility(View.GONE);
                        getBookDetailFromServer(bookCompanyId, bookCompanyIdentifier, bookIdentifier, bookId);

                    } else {
                        mActivity.networkErrorToast();
                    }
                    break;
            }
        }
    }

    private void login() {
        mActivity.showLoginDialog();
    }

    private void openBook() {
        BookViewerWorker.getInstance().openBookLoadingAct(bookDetail.book.id, true,
                bookDetail.book.companyId, bookDetail.book.companyIdentifier, bookDetail.book.identifier);
    }

    /**
     * Trial reading calls the viewer with the same arguments as openBook.
     */
    private void shidu() {
        BookViewerWorker.getInstance().openBookLoadingAct(bookDetail.book.id, true,
                bookDetail.book.companyId, bookDetail.book.companyIdentifier, bookDetail.book.identifier);
    }

    /**
     * The worker success and fail actions carry the volley tag; the login, collection, payment and
     * viewer-exit actions are shared by every listener of those broadcasts.
     */
    private void initReceiver() {
        mReceiver = new DetailReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("action_worker_detail_success" + volleyTag);
        mFilter.addAction("action_worker_detail_fail" + volleyTag);

        mFilter.addAction("action_login_success");
        mFilter.addAction("action_logout_success");

        mFilter.addAction("action_book_detail_add_coll_success");
        mFilter.addAction("action_book_detail_del_coll_success");

        mFilter.addAction("action_book_pay_success");

        mFilter.addAction("action_pay_frag_get_book_success");
        mFilter.addAction("action_has_got_purchase");
        //退出阅读器
        mFilter.addAction("quit_viewer");
        BroadcastTool.registerLocalReceiver(mReceiver, mFilter);
    }

    /**
     * Runs each broadcast through BroadcastTool.sendLocalBroadcastDelay first, then dispatches on
     * the action; several branches end in a full refetch through handleLoginAndLogout.
     */
    class DetailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //延迟广播
            if (BroadcastTool.sendLocalBroadcastDelay(mActivity, intent)) {
                // When the delay check returns true, nothing else is done with this intent.
                return;
            }
            String action = intent.getAction();
            // Intents without a worker flag get -1 and match neither the detail branch (20) nor
            // the collection branch (22).
            int flag = intent.getIntExtra("key_worker_flag", -1);
            if (action.equals("action_worker_detail_success" + volleyTag)) {
                if (flag == 20) {
                    handleParseBookDetail(intent);
                } else if (flag == 22) {
                    Resources resources = MyApplication.instance.getResources();
                    mActivity.showToast(R.string.add_coll_success);
                    handleCollChange(resources, 1);
                }
            } else if (action.equals("action_worker_detail_fail" + volleyTag)) {
                if (flag == 20) {
                    networkNotOk();
                } else if (flag == 22) {
                    mActivity.showToast(R.string.add_coll_fail);
                    btnAddCol.setClickable(true);
                }
            } else if (action.equals("action_login_success")) {
                handleLoginAndLogout();
            } else if (action.equals("action_logout_success")) {
                handleLoginAndLogout();
            } else if (action.equals("action_book_detail_add_coll_success")) {
                // Collection changes made elsewhere update this screen only when the item id
                // equals the loaded book's id and a detail is present.
                int id = intent.getIntExtra("key_detail_item_id", -1);
                if (bookDetail != null && id == bookDetail.book.id) {
                    handleCollChange(MyApplication.instance.getResources(), 1);
                }
            } else if (action.equals("action_book_detail_del_coll_success")) {
                int id = intent.getIntExtra("key_detail_item_id", -1);
                if (bookDetail != null && id == bookDetail.book.id) {
                    handleCollChange(MyApplication.instance.getResources(), 0);
                }
            } else if (action.equals("action_book_pay_success")) {
                int id = intent.getIntExtra("key_detail_item_id", -1);
                if (bookDetail != null && id == bookDetail.book.id) {
                    handlePaySuccess();
                }
            } else if (action.equals("action_pay_frag_get_book_success")) {
                // The pay fragment's result either refetches at once or, when key_worker_data_2 is
                // false, sets quitViewerRefreshData so the refetch waits for "quit_viewer".
                BookDetail bd = (BookDetail) intent.getSerializableExtra("key_worker_data");
                if (bd != null && bd.book.id == bookId) {
                    boolean sendBroad = intent.getBooleanExtra("key_worker_data_2", false);
                    if (sendBroad) {
                        handleLoginAndLogout();
                    } else {
                        quitViewerRefreshData = true;
                    }
                }
            } else if (action.equals("action_has_got_purchase")) {
                handleLoginAndLogout();
            } else if (action.equals("quit_viewer") && quitViewerRefreshData) {
                handleLoginAndLogout();
                quitViewerRefreshData = false;
            }
        }
    }

    private void handleParseBookDetail(Intent intent) {
        // Casts the worker's extra without a null check, so the parse must always attach a
        // BookDetail.
        BookDetail bd = (BookDetail) intent.getSerializableExtra("key_worker_data");
        // Only a server status of 1 replaces the detail and redraws; any other status keeps the
        // previous detail and shows the retry layout with the buttons turned back on.
        if (bd.serverStatus == 1) {
            bookDetail = bd;
            // The data listener is called before the views are drawn.
            mOnGetBookDetailListener.OnGetBookDetailData();
            setViews();
        } else {
            networkNotOk();
        }
    }

    /**
     * Updates locally without a request: payed 2 and coll 1 make a charge-3 book show the read
     * button and the read count, and mark it collected.
     */
    private void handlePaySuccess() {
        bookDetail.book.payed = 2;
        bookDetail.coll = 1;
        Resources resources = MyApplication.instance.getResources();
        setBtnColl(resources);
        setBtnFreeAndShiduAndCurPrice(resources);
    }

    /**
     * Only the collection button is redrawn; the rest of the screen is left as it is.
     */
    private void handleCollChange(Resources resources, int coll) {
        bookDetail.coll = coll;
        setBtnColl(resources);
    }

    /**
     * Login, logout and purchase events all refetch the same book, which disables the buttons
     * until the new result arrives.
     */
    private void handleLoginAndLogout() {
        getBookDetailFromServer(bookCompanyId, bookCompanyIdentifier, bookIdentifier, bookId);
    }

    private void alipay() {
        if (RequestWorker.networkIsAvailable()) {
            // The discounted price is passed as text via String.valueOf, so 2.5 becomes "2.5".
            double price = TextTool.calculateDiscountPrice(bookDetail.book);
            mActivity.showPayFragment(bookDetail.book.id, 1, bookDetail.book.name, String.valueOf(price),
                    bookDetail.book.companyIdentifier, bookDetail.book.identifier, bookDetail.book.companyId,
                    bookDetail.book.cover);
        } else {
            mActivity.networkErrorToast();
        }
    }

    /**
     * Blurs the cover only if the full cover is already in the memory cache under the MD5 of its
     * URL; otherwise it returns null and the background falls back to a solid colour.
     */
    class BlurBitmapTask extends AsyncTask<Book, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Book... params) {
            Book book = params[0];
            if (book == null) {
                return null;
            }
            String url = ImageTool.getBookCoverUrl(book.companyIdentifier, book.identifier, book.cover, MyApplication.instance.isPad ? 2 : 1);
            Bitmap originBitmap = MyApplication.instance.mMemoryCache.getBitmapFromCache(VVPMD5.md5(url));

            if (originBitmap != null) {
                Bitmap result = ImageTool.doBlur(originBitmap, 30, 4);

                //缓存结果
                if (result != null) {
                    // Caches the blur under the same ".detailBlur" key that setBlurBG checks, so
                    // the next visit skips the task.
                    MyApplication.instance.mMemoryCache.addToLruCache(VVPMD5.md5(url + ".detailBlur"), result);
                }
                return result;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                blurBg.setImageBitmap(result);
            } else {
                // Sets the background colour but does not clear any image already in blurBg.
                blurBg.setBackgroundColor(MyApplication.instance.getResources().getColor(R.color.bg_main));
            }
        }
    }

    /**
     * Handles the phone-only views: tag taps, the intro expand button and the category text.
     */
    class PhoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!UITool.quickClick()) {
                switch (v.getId()) {
                    case R.id.book_detail_book_mark:
                        if (RequestWorker.networkIsAvailable()) {
                            // The tag's own text becomes the search query; an empty tag starts no
                            // search.
                            String bookMakText = ((TextView) v).getText().toString();
                            if (!TextUtils.isEmpty(bookMakText)) {
                                mOnOpenSearchListener.onOpenSearch(bookMakText);
                            }
                        } else {
                            mActivity.networkErrorToast();
                        }
                        break;
                    case R.id.btn_book_detail_more_text:
                        // The flag is saved, so after recreation setPhoneIntroMoreBtn leaves the
                        // intro expanded.
                        flagIntroRead = true;
                        phoneTvIntro.setMaxLines(Integer.MAX_VALUE);
                        phoneBtnMoreText.setVisibility(View.GONE);
                        break;
                    case R.id.tv_book_detail_book_category:
                        mOnOpenMoreListener.onOpenMoreFragment(bookDetail.categoryId, "", 1, bookDetail.categoryName);
                        break;
                }
            }
        }
    }

    /**
     * Switches the pad child fragments, creating a missing one on first use; clicking the tab
     * already shown does nothing, and changeLeftBtn runs after currentFrag is updated.
     */
    class PadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!UITool.quickClick()) {
                FragmentManager fragmentManager = getChildFragmentManager();
                switch (v.getId()) {
                    case R.id.rl_book_detail_intro:
                        if (currentFrag != Intro) {
                            if (introFrag == null) {
                                introFrag = DetailIntroFragment.newInstance(bookDetail);
                                introFrag.setFragClickListeners(mOnOpenBookDetailListener, mOnOpenSearchListener);
                                fragmentManager.beginTransaction().add(R.id.book_detail_fragment_container, introFrag, TAG_FRAG_DETAIL_INTRO).commit();
                            } else {
                                fragmentManager.beginTransaction().hide(moreFrag).show(introFrag).commit();
                            }
                            currentFrag = Intro;
                            changeLeftBtn();
                        }
                        break;
                    case R.id.rl_book_detail_more:
                        if (currentFrag != More) {
                            if (moreFrag == null) {
                                moreFrag = DetailMoreFragment.newInstance(bookDetail);
                                moreFrag.setFragClickListeners(mOnOpenMoreListener);
                                fragmentManager.beginTransaction().hide(introFrag).add(R.id.book_detail_fragment_container, moreFrag, TAG_FRAG_DETAIL_MORE).commit();
                            } else {
                                fragmentManager.beginTransaction().hide(introFrag).show(moreFrag).commit();
                            }
                            currentFrag = More;
                            changeLeftBtn();
                        }
                        break;
                }
            }
        }

    }
}
