/*
 * Static helpers that slide a footer bar in from the left or out to the left with a 200 ms
 * horizontal view animation. They also swap the footer icons to match the bar's state, and both
 * routes go through startTranslationAnim.
 */
package com.bravano.vvportal.viewer.push.glrich;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.bravano.vvportal.R;

public class ViewerAnimationTool {

    public static void showMoreBar(View bottomMoreBar, boolean anim, ImageView btnFooterMore, ImageView btnFooterMenu) {
        bottomMoreBar.setVisibility(View.VISIBLE);

        if (anim) {
            int width = bottomMoreBar.getWidth();
            float x = bottomMoreBar.getX();
            // A starting offset of -(width + x) puts the bar wholly left of its parent: width 300
            // at x 20 starts at -320, so its right edge sits at 0.
            startTranslationAnim(bottomMoreBar,-(width + x), 0, 200, new DecelerateInterpolator());
        }

        btnFooterMore.setImageResource(R.mipmap.viewer_btn_footer_more_selected);
        btnFooterMenu.setImageResource(R.mipmap.viewer_btn_footer_menu);
    }

    public static void hideMoreBar(View bottomMoreBar, boolean anim, ImageView btnFooterMore) {
        int visibility = bottomMoreBar.getVisibility();

        // Only a bar that is currently shown is animated out; either way the bar is made invisible
        // right after.
        if (anim && (visibility != View.INVISIBLE && visibility != View.GONE)) {
            int width = bottomMoreBar.getWidth();
            float x = bottomMoreBar.getX();
            startTranslationAnim(bottomMoreBar, 0, -(width + x), 200, new AccelerateInterpolator());
        }
        bottomMoreBar.setVisibility(View.INVISIBLE);
        btnFooterMore.setImageResource(R.mipmap.viewer_btn_footer_more);
    }

    /**
     * Moves along x only, relative to the view's laid-out position; a null interpolator keeps the
     * animation's default.
     */
    private static void startTranslationAnim(View v, float xFrom, float xTo, long duration, Interpolator interpolator) {
        TranslateAnimation moreMenuAnimation = new TranslateAnimation(xFrom, xTo, 0, 0);
        if (interpolator != null)
            moreMenuAnimation.setInterpolator(interpolator);
        moreMenuAnimation.setDuration(duration);
        v.startAnimation(moreMenuAnimation);
    }
}
