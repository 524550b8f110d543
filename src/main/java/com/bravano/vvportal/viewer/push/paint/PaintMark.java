package com.bravano.vvportal.viewer.push.paint;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.Serializable;

/**
 * One note stroke on a page: its points, colour, width, and whether it is an eraser stroke.
 * Points and width are in page-picture pixels (the page image at its own size), so a stroke keeps
 * its place whatever size the page is shown at. It is saved with its PagePaintContent by Java
 * serialization; the Path and Paint are rebuilt after loading.
 */
public class PaintMark implements Serializable {

	private static final long serialVersionUID = 10087L;

	/** ARGB colour of a pen stroke; unused for an eraser stroke */
	private final int color;
	/** line width in page-picture pixels */
	private final float strokeWidth;
	/** an eraser stroke clears what was drawn under it */
	private final boolean isEraser;

	/** x0, y0, x1, y1, ... in page-picture pixels */
	private float[] points = new float[32];
	private int pointCount;

	private transient Path path;
	private transient Paint paint;

	public PaintMark(int color, float strokeWidth, boolean isEraser) {
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.isEraser = isEraser;
	}

	public void addPoint(float x, float y) {
		if (pointCount * 2 + 2 > points.length) {
			float[] newPoints = new float[points.length * 2];
			System.arraycopy(points, 0, newPoints, 0, pointCount * 2);
			points = newPoints;
		}
		points[pointCount * 2] = x;
		points[pointCount * 2 + 1] = y;
		pointCount++;
		// Rebuilt on the next draw.
		path = null;
	}

	public boolean isEraser() {
		return isEraser;
	}

	/**
	 * Draws the stroke at page-picture size, as PagePaintContent.drawPage does onto a bitmap of
	 * the page's own size.
	 */
	public void drawSelf(Canvas canvas) {
		drawSelf(canvas, false);
	}

	/**
	 * @param isRestore true when the stroke is put back on the on-screen notes layer of PaintView;
	 *                  the page-picture coordinates are then scaled by the page's display scale,
	 *                  PaintConstracts.picBaseZoomNum. False draws at page-picture size.
	 */
	public void drawSelf(Canvas canvas, boolean isRestore) {
		if (pointCount == 0) return;

		canvas.save();
		if (isRestore && PaintConstracts.picBaseZoomNum > 0) {
			canvas.scale(PaintConstracts.picBaseZoomNum, PaintConstracts.picBaseZoomNum);
		}

		Paint p = getPaint();
		if (pointCount == 1) {
			// A single touch leaves a dot; the round cap makes it a circle of the line width.
			canvas.drawPoint(points[0], points[1], p);
		} else {
			canvas.drawPath(getPath(), p);
		}
		canvas.restore();
	}

	/**
	 * Smooths the line with quadratic curves through the midpoints between touch points.
	 */
	private Path getPath() {
		if (path == null) {
			path = new Path();
			path.moveTo(points[0], points[1]);
			for (int i = 1; i < pointCount; i++) {
				float prevX = points[(i - 1) * 2];
				float prevY = points[(i - 1) * 2 + 1];
				float x = points[i * 2];
				float y = points[i * 2 + 1];
				path.quadTo(prevX, prevY, (prevX + x) / 2, (prevY + y) / 2);
			}
			path.lineTo(points[(pointCount - 1) * 2], points[(pointCount - 1) * 2 + 1]);
		}
		return path;
	}

	private Paint getPaint() {
		if (paint == null) {
			paint = new MyPaint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			if (isEraser) {
				paint.setColor(Color.TRANSPARENT);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			} else {
				paint.setColor(color);
			}
		}
		return paint;
	}
}
