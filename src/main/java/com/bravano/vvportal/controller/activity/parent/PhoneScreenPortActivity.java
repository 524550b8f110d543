/*
 * Calls UITool.setScreenPortAtPhone after the base setup, so every subclass that calls
 * super.onCreate gets portrait display on phones.
 */
package com.bravano.vvportal.controller.activity.parent;

import android.os.Bundle;

import com.bravano.vvportal.controller.VVPBaseActivity;
import com.bravano.vvportal.tools.UITool;

/**
 * 所有在手机平台上运行竖屏显示的activity的父类
 */

public class PhoneScreenPortActivity
        extends VVPBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置竖屏显示
        UITool.setScreenPortAtPhone(this);
    }
}
