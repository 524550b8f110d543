package com.bravano.vvportal.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

/**
 * Bottom tab bar of the store: recommend, discover, bookshelf and personal. Its buttons are
 * children declared in the layout (btn_recommend, btn_discover, btn_bookshelf, btn_personal). The
 * bar only marks the selected button and forwards taps; the activity decides what a tap does.
 */
public class BookStoreBottomBar extends RelativeLayout implements View.OnClickListener {

    private static final int BTN_RECOMMEND = 0;
    private static final int BTN_DISCOVER = 1;
    private static final int BTN_BOOKSHELF = 2;
    private static final int BTN_PERSONAL = 3;

    /**
     * The selected button, 0-3 in bar order (recommend, discover, bookshelf, personal). Saved and
     * restored by the activity, which then calls changeBtnToSelect.
     */
    public int currentBtn = BTN_RECOMMEND;

    private View[] mButtons;

    private OnBottomBarClickListener mOnBottomBarClickListener;

    public BookStoreBottomBar(Context context) {
        super(context);
    }

    public BookStoreBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookStoreBottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mButtons = new View[]{
                findViewById(R.id.btn_recommend),
                findViewById(R.id.btn_discover),
                findViewById(R.id.btn_bookshelf),
                findViewById(R.id.btn_personal)
        };

        for (View btn : mButtons) {
            btn.setOnClickListener(this);
        }

        // The light store (appType 5) has no discover page.
        if (MyApplication.instance.appInfo.appType == 5) {
            mButtons[BTN_DISCOVER].setVisibility(View.GONE);
        }
    }

    public void setOnBottomBarClickListener(OnBottomBarClickListener listener) {
        mOnBottomBarClickListener = listener;
    }

    /**
     * First start: recommend is selected.
     */
    public void initBtn() {
        setRecommend();
    }

    public void setRecommend() {
        currentBtn = BTN_RECOMMEND;
        changeBtnToSelect();
    }

    public void setDiscover() {
        currentBtn = BTN_DISCOVER;
        changeBtnToSelect();
    }

    public void setBookshelf() {
        currentBtn = BTN_BOOKSHELF;
        changeBtnToSelect();
    }

    public void setPersonal() {
        currentBtn = BTN_PERSONAL;
        changeBtnToSelect();
    }

    /**
     * Marks the button in currentBtn as selected and all others as not selected.
     */
    public void changeBtnToSelect() {
        int selectedColor = getResources().getColor(R.color.bg_title_blue);
        int normalColor = getResources().getColor(R.color.text_grey);

        for (int i = 0; i < mButtons.length; i++) {
            boolean selected = i == currentBtn;
            View btn = mButtons[i];
            btn.setSelected(selected);
            if (btn instanceof TextView) {
                ((TextView) btn).setTextColor(selected ? selectedColor : normalColor);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (mOnBottomBarClickListener != null) {
            mOnBottomBarClickListener.onBottomBarClick(v);
        }
    }

    public interface OnBottomBarClickListener {
        /**
         * @param v the tapped button; its id tells which one
         */
        void onBottomBarClick(View v);
    }
}
