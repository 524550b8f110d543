package com.bravano.vvportal.viewer.push.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Drawing canvas of PaintActivity, laid over the page picture of BackgroundView. The finger draws
 * pen or eraser strokes; each stroke becomes a PaintMark of the page it started on.
 * <p>
 * Two pages are handled: pageNum (left) and pageNum + 1 (right). With screenState 1 both are shown
 * side by side and a stroke belongs to the half it starts in; with screenState 0 one page is
 * shown, the right one when getPagePos() is true. Notes are kept in page-picture pixels and shown
 * through a notes layer (a bitmap the size of the shown picture) scaled by the picture's display
 * scale. savePagePaint() writes both pages' notes to their paint files.
 * <p>
 * Sends Handler message 290 after every new stroke, since undo is possible again.
 */
public class PaintView extends View {

	/** PaintActivity turns the undo button back on when it gets this */
	private static final int MSG_UNDO_ENABLE = 290;

	private final Handler activityHandler;
	private final BackgroundView backgroundView;
	private final int pageNum;

	/** notes of pageNum and of pageNum + 1 */
	private PagePaintContent leftContent;
	private PagePaintContent rightContent;

	/** 1: two pages side by side; 0: one page */
	private int screenState;
	/** true when the one shown (or last drawn on) page is the right one */
	private boolean isNextPage;

	/** size of the page picture, in its own pixels */
	private int picRealWidth;
	private int picRealHeight;
	/** display scale of the page picture */
	private float picScale;
	/** where the shown picture starts on screen */
	private int effX;
	private int effY;

	private Bitmap effBitmap;
	private Canvas effCanvas;

	/** pen colour and width; the defaults match PaintActivity's first colour and thin line */
	private int paintColor = 0xFFFF0000;
	private float paintSize = 10;
	private boolean isPaint = true;

	/** stroke being drawn, and whether it is on the right page */
	private PaintMark currentMark;
	private boolean currentOnRight;

	/** pages of the strokes made here, oldest first; true = right page */
	private final ArrayList<Boolean> strokePages = new ArrayList<>();

	public PaintView(Context context, Handler handler, BackgroundView backgroundView,
			PagePaintContent ppc, PagePaintContent ppc2, int pageNum) {
		super(context);
		this.activityHandler = handler;
		this.backgroundView = backgroundView;
		this.pageNum = pageNum;
		this.screenState = backgroundView.getScreenState();

		int[] realWH = backgroundView.getPicRealWH();
		picRealWidth = realWH[0];
		picRealHeight = realWH[1];

		leftContent = ppc != null ? ppc : newContent(true);
		rightContent = ppc2 != null ? ppc2 : newContent(false);

		initLayer();
	}

	private PagePaintContent newContent(boolean isLeft) {
		PagePaintContent content = new PagePaintContent(isLeft, picRealWidth, picRealHeight);
		content.setPageNum(isLeft ? pageNum : pageNum + 1);
		content.updateScreenState(screenState);
		return content;
	}

	/**
	 * Reads the picture's place and scale from the background and rebuilds the notes layer with
	 * every saved stroke of the shown page(s).
	 */
	private void initLayer() {
		picScale = backgroundView.getPicShowScaleNum();
		PaintConstracts.picBaseZoomNum = picScale;

		int[] xy = new int[2];
		backgroundView.initEffXY(xy);
		effX = xy[0];
		effY = xy[1];

		// [screen width, screen height, picture width, picture height]
		int[] info = new int[4];
		backgroundView.initScreenInfo(info);
		int layerWidth = Math.max(info[2], 1);
		int layerHeight = Math.max(info[3], 1);

		if (effBitmap != null) effBitmap.recycle();
		effBitmap = Bitmap.createBitmap(layerWidth, layerHeight, Bitmap.Config.ARGB_8888);
		effCanvas = new Canvas(effBitmap);

		leftContent.updateScreenState(screenState);
		rightContent.updateScreenState(screenState);
		redrawLayer();
	}

	/**
	 * Clears the notes layer and draws the shown page(s) again from their stored strokes.
	 */
	private void redrawLayer() {
		effBitmap.eraseColor(Color.TRANSPARENT);
		if (screenState != 0) {
			leftContent.drawSelf(effCanvas, true);
			rightContent.drawSelf(effCanvas, true);
		} else {
			getShownContent().drawSelf(effCanvas, true);
		}
		invalidate();
	}

	private PagePaintContent getShownContent() {
		return isNextPage ? rightContent : leftContent;
	}

	/**
	 * Draws one stroke on a canvas shaped like the notes layer, with the same clip and shift that
	 * PagePaintContent.drawSelf uses for its page.
	 */
	private void drawMarkOnLayer(Canvas canvas, int layerWidth, int layerHeight, PaintMark mark, boolean onRight) {
		canvas.save();
		if (screenState != 0) {
			int halfWidth = layerWidth / 2;
			if (onRight) {
				canvas.clipRect(halfWidth, 0, layerWidth, layerHeight);
				canvas.translate(halfWidth, 0);
			} else {
				canvas.clipRect(0, 0, halfWidth, layerHeight);
			}
		}
		mark.drawSelf(canvas, true);
		canvas.restore();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(effBitmap, effX, effY, null);

		// A pen stroke in progress is shown over the layer and goes into it on release, so a
		// half-transparent marker does not darken while it is drawn. Eraser strokes go into the
		// layer as they are drawn.
		if (currentMark != null && !currentMark.isEraser()) {
			canvas.save();
			canvas.translate(effX, effY);
			drawMarkOnLayer(canvas, effBitmap.getWidth(), effBitmap.getHeight(), currentMark, currentOnRight);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() - effX;
		float y = event.getY() - effY;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (screenState != 0) {
					currentOnRight = x >= effBitmap.getWidth() / 2f;
					// The page last drawn on is the one a switch to one page shows.
					isNextPage = currentOnRight;
				} else {
					currentOnRight = isNextPage;
				}
				// The width is kept in page-picture pixels, so it shows paintSize wide now.
				currentMark = new PaintMark(paintColor, paintSize / picScale, !isPaint);
				addTouchPoint(x, y);
				break;

			case MotionEvent.ACTION_MOVE:
				if (currentMark != null) {
					for (int i = 0; i < event.getHistorySize(); i++) {
						addTouchPoint(event.getHistoricalX(i) - effX, event.getHistoricalY(i) - effY);
					}
					addTouchPoint(x, y);
				}
				break;

			case MotionEvent.ACTION_UP:
				if (currentMark != null) {
					addTouchPoint(x, y);
					finishStroke();
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				// An unfinished stroke is dropped; the layer is rebuilt to undo any erasing.
				if (currentMark != null) {
					currentMark = null;
					redrawLayer();
				}
				break;
		}
		return true;
	}

	/**
	 * Adds a layer point to the stroke in page-picture pixels. On the right page the left half is
	 * taken off first.
	 */
	private void addTouchPoint(float layerX, float layerY) {
		if (screenState != 0 && currentOnRight) {
			layerX -= effBitmap.getWidth() / 2f;
		}
		currentMark.addPoint(layerX / picScale, layerY / picScale);

		if (currentMark.isEraser()) {
			drawMarkOnLayer(effCanvas, effBitmap.getWidth(), effBitmap.getHeight(), currentMark, currentOnRight);
		}
		invalidate();
	}

	private void finishStroke() {
		PaintMark mark = currentMark;
		currentMark = null;

		if (!mark.isEraser()) {
			drawMarkOnLayer(effCanvas, effBitmap.getWidth(), effBitmap.getHeight(), mark, currentOnRight);
		}

		PagePaintContent content = currentOnRight ? rightContent : leftContent;
		content.addMark(mark);
		content.paintNum++;
		strokePages.add(currentOnRight);

		PaintConstracts.paintNum++;
		PaintConstracts.isRecoverOver = false;
		if (activityHandler != null) activityHandler.sendEmptyMessage(MSG_UNDO_ENABLE);
		invalidate();
	}

	public void setPaintColor(int color) {
		paintColor = color;
	}

	public void setPaintSize(int size) {
		paintSize = size;
	}

	/**
	 * @param isPaint true for the pen, false for the eraser
	 */
	public void isPaintOrErase(boolean isPaint) {
		this.isPaint = isPaint;
		PaintConstracts.isEarse = !isPaint;
	}

	/**
	 * Removes every note of the shown page(s). The paint files change at the next save.
	 */
	public void clearAll() {
		int removed = 0;
		if (screenState != 0 || !isNextPage) {
			removed += leftContent.paintNum;
			leftContent = newContent(true);
			removeStrokePages(false);
		}
		if (screenState != 0 || isNextPage) {
			removed += rightContent.paintNum;
			rightContent = newContent(false);
			removeStrokePages(true);
		}

		PaintConstracts.paintNum = Math.max(PaintConstracts.paintNum - removed, 0);
		PaintConstracts.isRecoverOver = PaintConstracts.paintNum <= 0;
		redrawLayer();
	}

	private void removeStrokePages(boolean onRight) {
		for (int i = strokePages.size() - 1; i >= 0; i--) {
			if (strokePages.get(i) == onRight) strokePages.remove(i);
		}
	}

	/**
	 * Takes back the newest stroke: one made here if any, otherwise the newest saved one of the
	 * shown page(s), right page first.
	 *
	 * @return whether another undo is possible
	 */
	public boolean undo() {
		boolean changed = false;
		if (!strokePages.isEmpty()) {
			boolean onRight = strokePages.remove(strokePages.size() - 1);
			changed = undoContent(onRight ? rightContent : leftContent);
		}
		if (!changed) {
			if (screenState != 0) {
				changed = undoContent(rightContent) || undoContent(leftContent);
			} else {
				changed = undoContent(getShownContent());
			}
		}
		if (changed) redrawLayer();

		return PaintConstracts.paintNum > 0 && hasShownMarks();
	}

	private boolean undoContent(PagePaintContent content) {
		boolean changed = content.undoPaint();
		if (changed && content.paintNum > 0) content.paintNum--;
		return changed;
	}

	private boolean hasShownMarks() {
		if (screenState != 0) return leftContent.paintNum > 0 || rightContent.paintNum > 0;
		return getShownContent().paintNum > 0;
	}

	/**
	 * @return true when the right page (pageNum + 1) is the shown one, or in two-page state the
	 * one last drawn on
	 */
	public boolean getPagePos() {
		return isNextPage;
	}

	/**
	 * Called after BackgroundView.resetView on rotation.
	 */
	public void resetView(int screenState, boolean isNextPage) {
		this.screenState = screenState;
		this.isNextPage = isNextPage;
		currentMark = null;
		initLayer();
	}

	/**
	 * Writes both pages' notes to their paint files. Both files are always written: PaintActivity
	 * reads the two together and treats a missing one as no notes on either page.
	 */
	public void savePagePaint() throws IOException {
		ViewerBookState bookState = ViewerBookState.getInstance();
		writeContent(new FileOutputStream(FileTool.getPaintFilePath(bookState.bookId, pageNum)), leftContent);
		writeContent(new FileOutputStream(FileTool.getPaintFilePath(bookState.bookId, pageNum + 1)), rightContent);
	}

	private void writeContent(FileOutputStream fos, PagePaintContent content) throws IOException {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(fos);
			oos.writeObject(content);
		} finally {
			// Closing the object stream closes the file too.
			if (oos != null) {
				oos.close();
			} else {
				fos.close();
			}
		}
	}
}
