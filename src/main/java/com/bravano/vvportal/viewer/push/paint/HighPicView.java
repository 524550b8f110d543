package com.bravano.vvportal.viewer.push.paint;

import android.content.Context;
import android.view.View;

/**
 * Layer of PaintActivity between the page picture (BackgroundView) and the drawing canvas
 * (PaintView). It is the place for a sharper patch of the page; the activity gives it no picture,
 * so it stays a transparent, touch-transparent layer.
 */
public class HighPicView extends View {

	public HighPicView(Context context) {
		super(context);
	}
}
