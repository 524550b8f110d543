package com.bravano.vvportal.tools;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

/**
 * Sizes and places dialog windows from dimension resources and the screen metrics cached on
 * MyApplication.instance, choosing between pad and phone values and, in some methods, by current
 * orientation. The cached long and short edges and isPad must already be set by
 * DeviceInfoTool.initScreen. Each sizing method works on the dialog's Window, so it must be called
 * on a dialog whose window exists.
 */
public class DialogTool {

    public static void initDialogStyle(Dialog dialog, boolean cancelOutSide) {
        // Android only accepts window features before content is added, so this must run before
        // the dialog's content view is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(cancelOutSide);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Pads use a fixed resource width and phones use the full short edge. The height follows the
     * current orientation: in landscape the vertical extent is the short edge.
     */
    public static void setViewerMenuDialogSize(Dialog dialog,Resources res) {
        float dialogWidth;
        if (MyApplication.instance.isPad) {
            dialogWidth = res.getDimension(R.dimen.viewer_menu_dialog_width);
        } else {
            dialogWidth = MyApplication.instance.windowShortPixels;
        }

        float dialogHeight;
        if (DeviceInfoTool.screenIsLand()) {
            dialogHeight = MyApplication.instance.windowShortPixels;
        } else {
            dialogHeight = MyApplication.instance.windowLongPixels;
        }
        Window win = dialog.getWindow();
        // Pins the menu to the left edge of the screen.
        win.setGravity(Gravity.LEFT);

        win.setLayout((int) dialogWidth, (int) dialogHeight);
    }

    public static void setViewerPadSearchDialogSize(Dialog dialog, Resources res) {
        // 该方法只在平板中生效
        if (MyApplication.instance.isPad) {
            int screenWidth;
            if (DeviceInfoTool.screenIsLand()) {
                screenWidth = MyApplication.instance.windowLongPixels;
            } else {
                screenWidth = MyApplication.instance.windowShortPixels;
            }

            // Only runs on pads; on phones the dialog keeps its default placement.
            float searchViewWidth = res.getDimension(R.dimen.viewer_search_view_width);
            float searchViewHeight = res.getDimension(R.dimen.viewer_search_view_height);
            float searchViewBarMarginTop = res.getDimension(R.dimen.viewer_header_bar_height);

            Window win = dialog.getWindow();
            WindowManager.LayoutParams params = win.getAttributes();

            // Right-aligns the dialog: x = screen width minus dialog width minus right margin. For
            // example, 2048 - 600 - 24 = 1424.
            params.x = (int) (screenWidth - searchViewWidth - res.getDimension(R.dimen.viewer_search_right_margin));
            params.y = (int) searchViewBarMarginTop;
            params.width = (int) searchViewWidth;
            params.height = (int) searchViewHeight;
            // With LEFT and TOP gravity, x and y are offsets from the top-left corner, which puts
            // the dialog just below the header bar.
            params.gravity = Gravity.LEFT | Gravity.TOP;

            win.setAttributes(params);
        }
    }

    /**
     * On pads, type 0, 1 or 2 selects a matching pair of width and height dimensions.
     */
    public static void setLoginDialogSize(Dialog dialog, Resources resources, int type) {
        float dialogWidth;
        float dialogHeight;

        Window window = dialog.getWindow();
        if (MyApplication.instance.isPad) {
            switch (type) {
                case 0:
                    dialogHeight = resources.getDimension(R.dimen.login_dialog_height);
                    dialogWidth = resources.getDimension(R.dimen.login_dialog_width);
                    break;
                case 1:
                    dialogHeight = resources.getDimension(R.dimen.mod_password_dialog_height);
                    dialogWidth = resources.getDimension(R.dimen.mod_password_dialog_width);
                    break;
                case 2:
                    dialogHeight = resources.getDimension(R.dimen.pay_dialog_height);
                    dialogWidth = resources.getDimension(R.dimen.pay_dialog_width);
                    break;
                default:
                    // Any other type on a pad gets a fixed 900 by 800 pixels, not a scaled
                    // dimension.
                    dialogHeight = 800;
                    dialogWidth = 900;
            }
        } else {
            // Phones fill the screen minus the status bar for every type, always using short-edge
            // width and long-edge height whatever the orientation.
            dialogWidth = MyApplication.instance.windowShortPixelsSubStatusBar;
            dialogHeight = MyApplication.instance.windowLongPixelsSubStatusBar;
        }

        window.setLayout((int) dialogWidth, (int) dialogHeight);
    }

    public static void setPayDialogSize(Dialog dialog, Resources resources, int type) {
        float dialogWidth;
        float dialogHeight;

        Window window = dialog.getWindow();
        // Centered, with a size taken only from the pay dimensions.
        window.setGravity(Gravity.CENTER);
        dialogWidth = resources.getDimension(R.dimen.pay_dialog_width);
        dialogHeight = resources.getDimension(R.dimen.pay_dialog_height);

        window.setLayout((int) dialogWidth, (int) dialogHeight);
    }

    /**
     * Only the width is fixed; the height wraps the content.
     */
    public static void setShareDialogSize(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout((int) res.getDimension(R.dimen.share_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void setAlertDialogSize(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout((int) res.getDimension(R.dimen.alert_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void setBottomDialogSize(Dialog dialog, Resources res) {
        Window window = dialog.getWindow();

        // Phones span the full short edge and pads use a resource width; either way the dialog is
        // anchored to the bottom and wraps its height.
        int dialogWidth = MyApplication.instance.windowShortPixels;
        if (MyApplication.instance.isPad) {
            dialogWidth = (int)res.getDimension(R.dimen.bottom_dialog_width);
        }

        window.setGravity(Gravity.BOTTOM);
        window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
