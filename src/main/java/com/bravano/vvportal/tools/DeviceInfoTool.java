/*
 * Works out screen metrics once and caches them on MyApplication.instance for other code such as
 * DialogTool to read. initScreen must run before those fields are used. Sizes are stored as long
 * and short edges, so the cached values do not depend on the orientation at the moment they were
 * read. The status bar height comes from a framework dimension looked up by reflection, with a
 * fixed pixel fallback.
 */
package com.bravano.vvportal.tools;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.logs.LogTool;

import java.lang.reflect.Field;

public class DeviceInfoTool {

    public static void initScreen() {
        initDeviceScreenSize();
        initPadCheck();
    }

    // 获取状态栏高度
    public static int getStatusBarHeight() {
        // The internal R$dimen class is read by reflection to get the framework's resource id,
        // which is then resolved to pixels. Any failure, such as a missing class or field, falls
        // back to 75 pixels.
        int statusBarHeight;
        int defaultStatusbarHeight = 75;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = MyApplication.instance.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            Log.d("1", "get status bar height fail");
            e1.printStackTrace();
            statusBarHeight = defaultStatusbarHeight;
        }
        return statusBarHeight;
    }

    public static void initDeviceScreenSize() {
        DisplayMetrics dm = getDisplayMetrics();

        if (dm.widthPixels > dm.heightPixels) { // 比较长和宽的大小，来判断是不是横屏默认竖屏
            MyApplication.instance.windowLongPixels = dm.widthPixels;
            MyApplication.instance.windowShortPixels = dm.heightPixels;
        } else {
            MyApplication.instance.windowLongPixels = dm.heightPixels;
            MyApplication.instance.windowShortPixels = dm.widthPixels;
        }
        // Must come before the two subtractions below, which use the cached height. The same
        // height is taken off both edges.
        MyApplication.instance.statusBarHeight = getStatusBarHeight();
        MyApplication.instance.windowLongPixelsSubStatusBar = MyApplication.instance.windowLongPixels - MyApplication.instance.statusBarHeight;
        MyApplication.instance.windowShortPixelsSubStatusBar = MyApplication.instance.windowShortPixels - MyApplication.instance.statusBarHeight;

        MyApplication.instance.density = dm.density;
        MyApplication.instance.densityDpi = dm.densityDpi;
        MyApplication.instance.mXdpi = dm.xdpi;
        MyApplication.instance.mYdpi = dm.ydpi;

        // Converts pixels to dp by dividing by density; a 1080-pixel short edge at density 3.0
        // gives 360 dp.
        MyApplication.instance.mXdp = MyApplication.instance.windowShortPixels / MyApplication.instance.density;
        MyApplication.instance.mYdp = MyApplication.instance.windowLongPixels / MyApplication.instance.density;

        LogTool.i("width->" + MyApplication.instance.windowShortPixels);
        LogTool.i("height->" + MyApplication.instance.windowLongPixels);

        LogTool.i("density->" + MyApplication.instance.density);
        LogTool.i("dpi->" + MyApplication.instance.densityDpi);

        LogTool.i("Xdpi->" + MyApplication.instance.mXdpi);
        LogTool.i("Ydpi->" + MyApplication.instance.mYdpi);

        LogTool.i("Xdp->" + MyApplication.instance.mXdp);
        LogTool.i("Ydp->" + MyApplication.instance.mYdp);

        LogTool.i("statusbar->" + MyApplication.instance.statusBarHeight);
    }

    /**
     * Reads a boolean resource, so resource qualifiers decide whether a device counts as a pad.
     */
    public static void initPadCheck() {
        MyApplication.instance.isPad = MyApplication.instance.getResources().getBoolean(R.bool.isPad);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return MyApplication.instance.getResources().getDisplayMetrics();
    }

    public static boolean screenIsLand() {
        return MyApplication.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Relies on initPadCheck having already set isPad.
     */
    public static boolean screenIsLandAndIsPad() {
        return MyApplication.instance.isPad && screenIsLand();
    }

    /**
     * Returns the physical diagonal in inches; each term divides pixels by dots per inch in float
     * math.
     */
    public static double getScreenSize() {
        DisplayMetrics dm = getDisplayMetrics();
        // Example: 1080 px at 432 dpi gives 2.5 in and 1920 px gives about 4.44 in, so the result
        // is sqrt(6.25 + 19.75), about 5.1.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        return Math.sqrt(x + y);
    }
}
