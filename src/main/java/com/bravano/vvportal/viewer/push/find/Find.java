/*
 * Paints search highlights onto a page bitmap. Each rectangle in a Text's map is scaled from page
 * units to bitmap pixels, then filled red if its key is in the selection list and yellow
 * otherwise.
 */
package com.bravano.vvportal.viewer.push.find;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bravano.vvportal.viewer.push.entity.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Find {
	private float pageWidth;
	public Find(float pageW) {
		pageWidth = pageW;
	}
	/**
	 * 格式化查找坐标并返回画布
	 */
	public Bitmap drawFindCoordinate(Bitmap bm, Text text,ArrayList<Integer> selectIndexArray) {

		RectF pageRectF = text.getPageRect();
		float pageW = pageRectF.width();
		// Scale from page units to pixels: a 1200 px bitmap over a 600-unit page gives 2.0, so a
		// rect left of 50 lands at 100.
		double size = bm.getWidth() / pageW;
		
		// The canvas draws straight into bm, so the passed bitmap must be mutable, and it is the
		// same object that is returned.
		Canvas bmpCanvas = new Canvas(bm);
		Paint markPaint = new Paint();

		HashMap<Integer, RectF> rects = text.getTextRects();
		Iterator<Map.Entry<Integer, RectF>> itr = rects.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<Integer, RectF> entry = itr.next();
			RectF rectF = entry.getValue();
			if ((selectIndexArray != null) && selectIndexArray.contains(entry.getKey())) {
				// 当前选中部分
				markPaint.setColor(Color.RED);
			}else {
				// 非选择部分
				markPaint.setColor(Color.YELLOW);
			}
			// Alpha is set after the colour because setColor replaces alpha as well; 138 of 255
			// leaves the mark translucent.
			markPaint.setAlpha(138);
			bmpCanvas.drawRect((int)(rectF.left * size),
					(int)(rectF.top * size), 
					(int)(rectF.right * size),
					(int)(rectF.bottom * size),
					markPaint);
		}
		return bm;
	}
}
