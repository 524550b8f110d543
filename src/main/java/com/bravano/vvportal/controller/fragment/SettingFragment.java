package com.bravano.vvportal.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.controller.VVPBaseFragment;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;

/**
 * Settings page of the personal centre: the cache size with its clear button, and the links to
 * the user agreement and the about-us page. Every tap is passed to the parent (PersonalFragment),
 * which shows the confirmation dialog or the child page.
 */
public class SettingFragment extends VVPBaseFragment implements View.OnClickListener {

    private static final String KEY_CACHE_SIZE = "key_setting_cache_size";

    private View btnClearCache, btnAgreement, btnAboutUs;
    private TextView tvCacheSize;

    /**
     * The last size text given. setCacheSize may arrive before the view exists, so the text is
     * kept here and applied when the view is built.
     */
    private String cacheSize;

    private OnSettingBtnClickListener mOnSettingBtnClickListener;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cacheSize = savedInstanceState.getString(KEY_CACHE_SIZE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        getViews(view);
        setListeners();
        if (cacheSize != null) {
            TextTool.setText(tvCacheSize, cacheSize);
        }
        // The parent measures the cache in the background and answers through setCacheSize.
        if (mOnSettingBtnClickListener != null) {
            mOnSettingBtnClickListener.onSettingFragmentCreate();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CACHE_SIZE, cacheSize);
    }

    private void getViews(View view) {
        btnClearCache = view.findViewById(R.id.rl_setting_clear_cache);
        btnAgreement = view.findViewById(R.id.btn_setting_agreement);
        btnAboutUs = view.findViewById(R.id.btn_setting_about_us);
        tvCacheSize = (TextView) view.findViewById(R.id.tv_setting_cache_size);
    }

    private void setListeners() {
        btnClearCache.setOnClickListener(this);
        btnAgreement.setOnClickListener(this);
        btnAboutUs.setOnClickListener(this);
    }

    /**
     * Shows the cache size, e.g. "5.00M" from FragmentWorker.setCacheSizeText.
     */
    public void setCacheSize(String size) {
        cacheSize = size;
        if (tvCacheSize != null) {
            TextTool.setText(tvCacheSize, size);
        }
    }

    @Override
    public void onClick(View v) {
        if (UITool.quickClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.rl_setting_clear_cache:
                mOnSettingBtnClickListener.onClearCacheClick();
                break;
            case R.id.btn_setting_agreement:
                mOnSettingBtnClickListener.onAgreementClick();
                break;
            case R.id.btn_setting_about_us:
                mOnSettingBtnClickListener.onAboutUsClick();
                break;
            default:
                break;
        }
    }

    /**
     * The listener is a plain field, so after recreation the parent sets it again
     * (PersonalFragment.initFragmentListener).
     */
    public void setOnSettingBtnClickListener(OnSettingBtnClickListener listener) {
        mOnSettingBtnClickListener = listener;
    }

    public interface OnSettingBtnClickListener {
        /**
         * The settings view was built; the parent then measures the cache size.
         */
        void onSettingFragmentCreate();

        void onClearCacheClick();

        void onAgreementClick();

        void onAboutUsClick();
    }
}
