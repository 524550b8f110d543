package com.bravano.vvportal.viewer.push.paint;

import android.graphics.Paint;

/**
 * Paint used for the page notes: smooth edges and bitmap filtering, with round stroke ends and
 * joins so a pen line looks like ink. Also used to lay the notes layer over a page picture.
 */
public class MyPaint extends Paint {

	public MyPaint() {
		super(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		setStrokeCap(Paint.Cap.ROUND);
		setStrokeJoin(Paint.Join.ROUND);
	}
}
