package com.bravano.vvportal.viewer.push.turning;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Holds the current page still and cancels the default slide of the incoming page, so pages look
 * stacked during a swipe.
 */
public class BookPageTransformer implements ViewPager.PageTransformer {

    private PageMoveListener observer;
    
    //开启页面跟随手势移动效果开关
    private static final boolean TURN_PAGE_MOVE = true;
    
    public void registerPageMoveObserver(PageMoveListener pageMoveObserver) {
        observer = pageMoveObserver;
    }
    
    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);

        } else if (position <= 0) { // [-1,0]
            view.setAlpha(1);
            //将view移动到正中间
            view.setTranslationX(0);

            // notify moving only during swipe, otherwise notify end of move
            if(observer != null)
            {
            	// Positions strictly between -1 and 0 mean the page is mid-swipe. Exactly -1 or 0
            	// counts as settled.
            	if(position != -1 && position != 0)
            	{
            		if(TURN_PAGE_MOVE)
            			observer.onPageMoving(view,pageWidth * position);
            	} else {
            		observer.onPageEndMove();
            	}
            }

        } else if (position <= 1) { // (0,1]

            view.setAlpha(1);
            // Counteract the default slide transition
            if(TURN_PAGE_MOVE)
            	view.setTranslationX(pageWidth * -position);

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
    
    public interface PageMoveListener {
        void onPageMoving(View view,float length);
        void onPageEndMove();
    }

}
