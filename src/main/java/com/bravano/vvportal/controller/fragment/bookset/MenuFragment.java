/*
 * A dialog menu anchored to the left edge, with one button for the home page and one for the
 * personal page. onCreateView inflates the layout, finds both buttons and makes this fragment
 * their click handler; onStart then sets the window's size, gravity and animation. Each click goes
 * to the OnMenuClickListener given through setOnMenuClickListener, and then the dialog is
 * dismissed, so that listener must be set before the menu can be clicked.
 */
package com.bravano.vvportal.controller.fragment.bookset;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseDialogFragment;
import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.tools.DialogTool;
import com.bravano.vvportal.tools.UITool;

public class MenuFragment extends VVPBaseDialogFragment implements View.OnClickListener{


    //primary
    private View btnPrimary;

    //my page
    private View btnPersonal;

    /**
     * Held only in memory; onClick calls it without a null check, so the host must set it before
     * the user can press a button.
     */
    private OnMenuClickListener menuClickListener;

    public static MenuFragment getInstance() {
        return new MenuFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogTool.initDialogStyle(getDialog(), true);
        View view = inflater.inflate(R.layout.fragment_book_set_menu, container, false);
        setViews(view);
        setListeners();
        return view;
    }

    private void setListeners() {
        btnPersonal.setOnClickListener(this);
        btnPrimary.setOnClickListener(this);
    }

    private void setViews(View view) {
        btnPersonal = view.findViewById(R.id.btn_book_set_menu_personal);
        btnPrimary = view.findViewById(R.id.btn_book_set_menu_primary);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizing runs after super.onStart() so that the dialog and its window exist when the
        // layout is applied.
        setDialogSize();
    }

    private void setDialogSize() {
        DisplayMetrics dm = DeviceInfoTool.getDisplayMetrics();
        Resources res = getResources();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.left_menu_anim);
        window.setGravity(Gravity.LEFT);
        // Phones get 70% of the screen width, e.g. 1080 px becomes (int) 756.0 = 756 px; tablets
        // use a fixed dimension resource. Height is always the full screen height.
        int w,h;
        h = dm.heightPixels;
        if (!MyApplication.instance.isPad) {
            w = (int)(dm.widthPixels * 0.7);
        } else {
            w = (int) res.getDimension(R.dimen.window_book_set_menu_width);
        }
        window.setLayout(w, h);
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.menuClickListener = listener;
    }

    @Override
    public void onClick(View view) {
        // A click that UITool.quickClick() flags is dropped entirely: no callback and no dismiss.
        if (UITool.quickClick()) {
            return;
        }
        switch (view.getId()) {
            case R.id.btn_book_set_menu_primary:
                menuClickListener.onHomePageClick();
                // dismissAllowingStateLoss lets the dismiss go through even after the host's state
                // has been saved, instead of throwing.
                dismissAllowingStateLoss();
                break;
            case R.id.btn_book_set_menu_personal:
                menuClickListener.onPersonalPageClick();
                dismissAllowingStateLoss();
                break;
        }
    }

    public interface OnMenuClickListener {
        void onHomePageClick();
        void onPersonalPageClick();
    }
}
