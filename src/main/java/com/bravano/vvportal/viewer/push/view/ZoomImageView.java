/*
 * Handles pan, pinch and double-tap zoom of a book page by keeping a Matrix whose scale and
 * translation place the page on screen, and reports each result to a ZoomImageCallback as a scale
 * plus negated translation. Gestures follow a set order: touchDown or startZoom check that the
 * touch began on the page and snapshot mSavedMatrix, then zooming or dragging update mMatrix, then
 * endZoom or touchUp clamp the scale to the min/max range and pull the page back inside the
 * screen. ViewerBookState is shared with the caller: this class reads page and screen sizes from
 * it and writes zoomScale, pivot and translation into it. Most handlers do nothing while its
 * isZoomTurning flag is set. A drag released far enough past the left or right border asks the
 * callback to turn the page.
 */
package com.bravano.vvportal.viewer.push.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravano.vvportal.viewer.push.turning.BookUtil;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;

/**
 * Besides handling gestures, the view itself can show a cropped bitmap of the zoomed page, placed
 * through its own layout params.
 */
public class ZoomImageView extends ImageView {
	private ZoomImageCallback zoomImageCallback;
	/**
	 * Passed to the BookUtil page-turn helpers, which use it to decide whether a turn is allowed
	 * and which left page number comes next.
	 */
	private boolean isLand;

	private ViewerBookState bookState;

	/**
	 * A drag past the border moves the page by half the finger distance, so a 40px drag moves it
	 * 20px.
	 */
	final float SCROLL_OVER_TRANSFERS_REDUCTION = 2.0f;
	/**
	 * Fraction of screen width the page must be dragged past its border to turn the page; on a
	 * 1000px screen that is 100px.
	 */
	final float SCROLL_OVER_SIZE_FOR_TURN_PAGE = 0.1f;

	/**
	 * Set to 1 and 4 in init; adjustPostScaleIfExceedLimit keeps the matrix scale inside this
	 * range.
	 */
	float mMinScale;
	float mMaxScale;

	/**
	 * actionType records the kind of gesture since touchDown, so endZoom only acts after a pinch
	 * and touchUp only after a drag.
	 */
	final int ACTION_TYPE_INVALID = 0;
	final int ACTION_TYPE_DRAG = 1;
	final int ACTION_TYPE_PINCH_ZOOM = 2;

	/**
	 * False when the gesture began outside the page rectangle; zooming, dragging, endZoom and
	 * touchUp then do nothing.
	 */
	private boolean isValidAction;
	private int actionType;

	/**
	 * mMatrix is the live transform; mSavedMatrix is the snapshot from the start of the gesture,
	 * which zooming rebuilds from on every call.
	 */
	Matrix mMatrix = new Matrix();
	Matrix mSavedMatrix = new Matrix();

	/**
	 * The pinch pivot is fixed at startZoom, so the whole pinch scales about that point; the x and
	 * y passed to zooming are not used.
	 */
	private float zoomMiddlePointX;
	private float zoomMiddlePointY;

	// --------------------------------------
	// Constructor
	// --------------------------------------

	public ZoomImageView(Context context) {
		super(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * setting
	 */
	public void init(ZoomImageCallback zic, ViewerBookState bs, boolean l) {
		// Must run before any gesture method, because they all dereference bookState and the
		// callback. The page starts at scale 1 with its top-left at (pageX, pageY), and the
		// snapshot is made equal so the first gesture starts from that position.
		this.zoomImageCallback = zic;
		bookState = bs;
		isLand = l;

		setScaleType(ScaleType.MATRIX);
		mMinScale = 1.0f;
		mMaxScale = 4.0f;

		mMatrix.setScale(mMinScale, mMinScale, 0, 0);
		mMatrix.postTranslate(bookState.pageX, bookState.pageY);

		mSavedMatrix.set(mMatrix);
	}

	// --------------------------------------
	// Action
	// --------------------------------------

	/**
	 * touch down
	 */
	public void touchDown(float x, float y) {
		// While a zoom page turn runs, a touch-down leaves the previous validity and action type
		// as they were.
		if (!bookState.isZoomTurning) {
			actionType = ACTION_TYPE_INVALID;
			if (!checkPointInPageRect(x, y)) {
				isValidAction = false;
			} else {
				isValidAction = true;
				mSavedMatrix.set(mMatrix);
			}
		}
	}

	/**
	 * start zoom
	 * 
	 * @param x
	 * @param y
	 */
	public void startZoom(float x, float y) {
		// Unlike the other handlers, this runs even during a zoom page turn, and it does not reset
		// actionType.
		if (!checkPointInPageRect(x, y)) {
			isValidAction = false;
		} else {
			isValidAction = true;
			zoomMiddlePointX = x;
			zoomMiddlePointY = y;
			
			bookState.zoomPivotX = x;
			bookState.zoomPivotY = y;
		}
	}

	/**
	 * zooming(no bounce effect)
	 * 
	 * @param scale
	 */
	public void zooming(float scale, float x, float y) {
		if (!bookState.isZoomTurning) {
			if (isValidAction) {
				actionType = ACTION_TYPE_PINCH_ZOOM;

				// Resetting to the snapshot first makes scale the total factor since the gesture
				// began: a saved scale of 2 with scale 1.5 gives 3, not a growing product over
				// many events.
				mMatrix.set(mSavedMatrix);

				mMatrix.postScale(scale, scale, zoomMiddlePointX, zoomMiddlePointY);

				bookState.zoomScale = BookUtil.getScale(mMatrix);
				// The callback receives the negated translation, so a page shifted 300px left
				// arrives as 300.
				zoomImageCallback.zoomLayout(bookState.zoomScale, -BookUtil.getTransX(mMatrix), -BookUtil.getTransY(mMatrix));
			}
		}
	}

	/**
	 * end zoom
	 */
	public void endZoom() {
		if (!bookState.isZoomTurning) {
			if (isValidAction && actionType == ACTION_TYPE_PINCH_ZOOM) {

				// The scale is clamped about the pinch pivot before positioning, so a pinch that
				// reached 5 is scaled by 0.8 back to 4.
				adjustPostScaleIfExceedLimit(zoomMiddlePointX, zoomMiddlePointY);

				// Back at min scale, the page returns to its default position and the callback
				// leaves zoom mode; otherwise it is only pulled back inside the screen.
				if (isMinScale()) { // min scale >> set default matrix
					moveDefaultSizePosition();
					zoomImageCallback.zoomLayout(bookState.zoomScale, -BookUtil.getTransX(mMatrix), -BookUtil.getTransY(mMatrix));
					zoomImageCallback.switchZoomToNormal();
				} else { // other scale >> bounce back
					keepInsideDisplay(mMatrix);
					zoomImageCallback.zoomLayout(bookState.zoomScale, -BookUtil.getTransX(mMatrix), -BookUtil.getTransY(mMatrix));
				}

				actionLogPinchZoom(bookState.zoomScale, -BookUtil.getTransX(mMatrix), -BookUtil.getTransY(mMatrix), zoomMiddlePointX, zoomMiddlePointY);
			}
		}
	}

	/**
	 * zoom to target scale by point
	 * 
	 * @param scale
	 * @param x
	 * @param y
	 */
	public void zoomToScaleByPoint(float scale, float x, float y) {
		if (!bookState.isZoomTurning) {

			// Reuses the pinch path, so it scales relative to mSavedMatrix and changes nothing
			// when (x, y) is outside the page, because zooming then sees isValidAction false.
			startZoom(x, y);
			zooming(scale, x, y);

			adjustPostScaleIfExceedLimit(x, y);

			if (isMinScale()) { // min scale >> set default matrix
				moveDefaultSizePosition();
				zoomImageCallback.zoomLayout(bookState.zoomScale, -BookUtil.getTransX(mMatrix), -BookUtil.getTransY(mMatrix));
				zoomImageCallback.switchZoomToNormal();
			} else { // other scale >> bounce back
				keepInsideDisplay(mMatrix);
				zoomImageCallback.zoomLayout(bookState.zoomScale, -BookUtil.getTransX(mMatrix), -BookUtil.getTransY(mMatrix));
			}

		}
	}

	/**
	 * dragging
	 * 
	 * @param distanceX
	 * @param distanceY
	 */
	public void dragging(float distanceX, float distanceY) {
		if (!bookState.isZoomTurning) {
			if (isValidAction) {
				actionType = ACTION_TYPE_DRAG;

				// ----------------
				// calculate move distance
				// ----------------

				float moveDistanceX = -distanceX;
				float moveDistanceY = -distanceY;
				// At min scale the drag passes through unchanged; touchUp later snaps the page
				// back to its default position.
				if (!isMinScale()) {

					// Checked against the snapshot from the start of the gesture: a page that is
					// narrower than the screen and fully on it cannot move horizontally.
					if (BookUtil.getTransX(mSavedMatrix) >= 0 && BookUtil.getTransX(mSavedMatrix) + bookState.pageW * bookState.zoomScale < bookState.screenWidth) { // x-axis
						// block move
						moveDistanceX = 0;
					}

					// Overscroll is checked on the live matrix and replaces any earlier result, so
					// even a blocked axis moves at half distance once past its border.
					if (isScrollOverX()) { // x
						// transfers
						// scroll
						// border
						moveDistanceX = getMoveDistanceWhileScrollOver(-distanceX);
					}

					if (BookUtil.getTransY(mSavedMatrix) >= 0 && BookUtil.getTransY(mSavedMatrix) + bookState.pageH * bookState.zoomScale < bookState.screenHeight) { // y
						// axis
						// block
						// move
						moveDistanceY = 0;
					}

					if (isScrollOverY()) { // y
						// transfers
						// scroll
						// border
						moveDistanceY = getMoveDistanceWhileScrollOver(-distanceY);
					}
				}

				// Translations add up across calls, so each call's distances are taken as the step
				// since the previous call.
				mMatrix.postTranslate(moveDistanceX, moveDistanceY);

				zoomImageCallback.scrollLayout(-BookUtil.getTransX(mMatrix), -BookUtil.getTransY(mMatrix));
			}
		}
	}

	public boolean touchUp() {
		// Returns true once the overscroll passes the threshold, even when BookUtil refuses the
		// turn, so the caller can tell the release was a turn attempt.
		boolean isTurnPage = false;

		if (!bookState.isZoomTurning) {
			if (isValidAction && actionType == ACTION_TYPE_DRAG) {

				if (isMinScale()) {
					moveDefaultSizePosition();

					zoomImageCallback.scrollLayout(-BookUtil.getTransX(mMatrix), -BookUtil.getTransY(mMatrix));

					actionLogDrag(bookState.zoomScale, -BookUtil.getTransX(mMatrix), -BookUtil.getTransY(mMatrix));

				} else {
					// Read before keepInsideDisplay, because clamping the page back would bring
					// the overscroll to 0.
					float scrollOverX = getScrollOverX();
					float scrollableAreaWidth = getScrollableAreaWidth();

					keepInsideDisplay(mMatrix);
					zoomImageCallback.scrollLayout(-BookUtil.getTransX(mMatrix), -BookUtil.getTransY(mMatrix));

					actionLogDrag(bookState.zoomScale, -BookUtil.getTransX(mMatrix), -BookUtil.getTransY(mMatrix));

					// ----------------
					// determine if turn page
					// ----------------
					if (bookState.screenWidth * SCROLL_OVER_SIZE_FOR_TURN_PAGE < scrollOverX) {
						// turn to previous page
						isTurnPage = true;

						boolean couldTurn = BookUtil.checkTurnPage(false, isLand, bookState.haveCover, bookState.pageCounts, bookState.leftPageNo);
						if (couldTurn) {
							int willLeftPageNo = BookUtil.getWillLeftPageNo(false, isLand, bookState.leftPageNo);
							// turn page

							// update zoom translation
							mMatrix.postTranslate(scrollableAreaWidth, 0);
							bookState.zoomTranslationX = -BookUtil.getTransX(mMatrix);
							bookState.zoomTranslationY = -BookUtil.getTransY(mMatrix);

							zoomImageCallback.turnPageToPrevious(willLeftPageNo, (int) (-scrollableAreaWidth + bookState.screenWidth), (int) (-scrollableAreaWidth));
						}

					} else if (scrollOverX < -(bookState.screenWidth * SCROLL_OVER_SIZE_FOR_TURN_PAGE)) {
						// turn to next page
						isTurnPage = true;

						boolean couldTurn = BookUtil.checkTurnPage(true, isLand, bookState.haveCover, bookState.pageCounts, bookState.leftPageNo);
						if (couldTurn) {
							int willLeftPageNo = BookUtil.getWillLeftPageNo(true, isLand, bookState.leftPageNo);
							// turn page

							// update zoom translation
							mMatrix.postTranslate(-scrollableAreaWidth, 0);
							bookState.zoomTranslationX = -BookUtil.getTransX(mMatrix);
							bookState.zoomTranslationY = -BookUtil.getTransY(mMatrix);

							zoomImageCallback.turnPageToNext(willLeftPageNo, (int) -bookState.screenWidth, 0);
						}
					}

				}

			}
		}

		return isTurnPage;
	}

	public void doubleTap(float x, float y) {
		if (checkPointInPageRect(x, y)) {
			if (!bookState.isZoomTurning) {
				
				bookState.zoomPivotX = x;
				bookState.zoomPivotY = y;

				// Example: if zoomValues holds 1.5 and 3 in that order and the scale is 1.5, the
				// target is 3 and deltaScale is 2; at 3 the target falls back to min scale and
				// deltaScale is 1/3.
				float destScale = getNextZoomScale();
				float deltaScale = destScale / bookState.zoomScale;

				mMatrix.set(mSavedMatrix);
				mMatrix.postScale(deltaScale, deltaScale, x, y);
				bookState.zoomScale = BookUtil.getScale(mMatrix);

				if (isMinScale()) { // min scale >> set default
					moveDefaultSizePosition();
					zoomImageCallback.zoomLayout(bookState.zoomScale, -BookUtil.getTransX(mMatrix), -BookUtil.getTransY(mMatrix));
					zoomImageCallback.switchZoomToNormal();
				} else { // other scale >> bounce back
					keepInsideDisplay(mMatrix);
					zoomImageCallback.zoomLayout(bookState.zoomScale, -BookUtil.getTransX(mMatrix), -BookUtil.getTransY(mMatrix));

					actionLogDoubleTapZoom(bookState.zoomScale, -BookUtil.getTransX(mMatrix), -BookUtil.getTransY(mMatrix), x, y);
				}
			}
		}
	}

	/**
	 * reset to page default size
	 */
	private void moveDefaultSizePosition() {
		// Keeps the scale but moves the page's top-left to (pageX, pageY), then saves the result
		// so the next gesture starts from it.
		mMatrix.postTranslate(-BookUtil.getTransX(mMatrix) + bookState.pageX, -BookUtil.getTransY(mMatrix) + bookState.pageY);

		mSavedMatrix.set(mMatrix);
	}

	/**
	 * get next zoom scale
	 * 
	 * @return first zoom value larger than the current scale, or the min scale
	 */
	public float getNextZoomScale() {
		// Entries are read in array order and the first one above the current scale wins; past the
		// last one the scale returns to min, so repeated double taps cycle.
		for (float scale : bookState.zoomValues) {
			if (bookState.zoomScale < scale) {
				return scale;
			}
		}

		return mMinScale;
	}

	/**
	 * check x,y in page area
	 */
	private boolean checkPointInPageRect(float pointX, float pointY) {
		boolean rtnFlg = false;
		// The point counts as inside when both axes pass. On an axis where the scaled page is
		// larger than the screen, every point passes.
		if (checkImageLargerThanDisplayWidth() || (BookUtil.getTransX(mMatrix) <= pointX && pointX <= BookUtil.getTransX(mMatrix) + bookState.pageW * bookState.zoomScale)) {
			rtnFlg = true;

		}

		if (!(checkImageLargerThanDisplayHeight() || (BookUtil.getTransY(mMatrix) <= pointY && pointY <= BookUtil.getTransY(mMatrix) + bookState.pageH * bookState.zoomScale))) {
			rtnFlg = false;
		}

		return rtnFlg;
	}

	/**
	 * adjust matrix scale value if scale over limit
	 * 
	 * @param pointX
	 * @param pointY
	 * @return true if the scale was over the limit
	 */
	private boolean adjustPostScaleIfExceedLimit(float pointX, float pointY) {
		boolean rtn = false;

		// Example: a scale of 0.5 is multiplied by 2 about the given point, giving 1.
		float scale = BookUtil.getScale(mMatrix);

		if (scale < mMinScale) { // < min scale
			rtn = true;
			float marginScale = mMinScale / scale;
			mMatrix.postScale(marginScale, marginScale, pointX, pointY);
		} else if (scale > mMaxScale) { // > max scale
			rtn = true;
			float marginScale = mMaxScale / scale;
			mMatrix.postScale(marginScale, marginScale, pointX, pointY);
		}

		// Refreshed on every call, even when no clamping happened, so bookState always matches the
		// matrix.
		bookState.zoomScale = BookUtil.getScale(mMatrix);

		return rtn;
	}

	/**
	 * keep the page inside the display
	 * 
	 * @param mat
	 */
	public void keepInsideDisplay(Matrix mat) {

		// ----------------------
		// x-axis
		// ----------------------

		float scrollableAreaWidth = getScrollableAreaWidth();

		// A page wider than the screen is clamped so that x lies in [scrollable width, 0]; a
		// narrower page is clamped so that x lies in [0, scrollable width]. With a 1000px screen
		// and a page 1600px wide, x = 100 goes to 0 and x = -700 goes to -600.
		float pageX = BookUtil.getTransX(mat);
		if (checkImageLargerThanDisplayWidth()) {
			if (0 < pageX) {
				mat.postTranslate(-pageX, 0);
			}
			if (pageX < scrollableAreaWidth) {
				mat.postTranslate(scrollableAreaWidth - pageX, 0);
			}
		} else {
			if (pageX < 0) {
				mat.postTranslate(-pageX, 0);
			}
			if (scrollableAreaWidth < pageX) {
				mat.postTranslate(scrollableAreaWidth - pageX, 0);
			}
		}

		// ----------------------
		// y-axis
		// ----------------------

		float scrollableAreaHeight = getScrollableAreaHeight();

		float pageY = BookUtil.getTransY(mat);
		// Same clamping on the vertical axis, using the screen height and the scaled page height.
		if (checkImageLargerThanDisplayHeight()) {
			if (0 < pageY) {
				mat.postTranslate(0, -pageY);
			}
			if (pageY < scrollableAreaHeight) {
				mat.postTranslate(0, scrollableAreaHeight - pageY);
			}
		} else {
			if (pageY < 0) {
				mat.postTranslate(0, -pageY);
			}
			if (scrollableAreaHeight < pageY) {
				mat.postTranslate(0, scrollableAreaHeight - pageY);
			}
		}
	}

	/**
	 * get move distance while transfers scroll border
	 * 
	 * @param dis
	 *            fact move distance
	 * @return reduced move distance
	 */
	private float getMoveDistanceWhileScrollOver(float dis) {
		return dis / SCROLL_OVER_TRANSFERS_REDUCTION;
	}

	/**
	 * determine if transfers scroll border (x-axis)
	 */
	private boolean isScrollOverX() {
		float scrollableAreaWidth = getScrollableAreaWidth();
		float pageX = BookUtil.getTransX(mMatrix);
		if (checkImageLargerThanDisplayWidth()) {
			// For a wide page the allowed range is [scrollable width, 0], so any x outside it
			// counts as overscroll.
			if (pageX > 0 || pageX < scrollableAreaWidth) {
				return true;
			}
		} else {
			if (pageX < 0 || pageX > scrollableAreaWidth) {
				return true;
			}
		}

		return false;
	}

	/**
	 * get scroll distance (x-axis)
	 */
	private float getScrollOverX() {
		// Signed overscroll: positive when the page is past its left limit (dragged right),
		// negative when past its right limit; 0 inside the range.
		float scrollableAreaWidth = getScrollableAreaWidth();
		float pageX = BookUtil.getTransX(mMatrix);
		if (checkImageLargerThanDisplayWidth()) {
			if (pageX > 0) {
				return pageX;
			}
			if (pageX < scrollableAreaWidth) {
				return pageX - scrollableAreaWidth;
			}
		} else {
			if (pageX < 0) {
				return pageX;
			}
			if (pageX > scrollableAreaWidth) {
				return pageX - scrollableAreaWidth;
			}
		}

		return 0;
	}

	/**
	 * determine if transfers scroll border (y-axis)
	 */
	private boolean isScrollOverY() {
		float scrollableAreaHeight = getScrollableAreaHeight();
		float pageY = BookUtil.getTransY(mMatrix);
		if (checkImageLargerThanDisplayHeight()) {
			if (pageY > 0 || pageY < scrollableAreaHeight) {
				return true;
			}
		} else {
			if (pageY < 0 || pageY > scrollableAreaHeight) {
				return true;
			}
		}

		return false;
	}

	/**
	 * get scroll distance (y-axis)
	 */
	private float getScrollOverY() {
		// Same signed overscroll as getScrollOverX, on the vertical axis.
		float scrollableAreaHeight = getScrollableAreaHeight();
		float pageY = BookUtil.getTransY(mMatrix);
		if (checkImageLargerThanDisplayHeight()) {
			if (pageY > 0) {
				return pageY;
			}
			if (pageY < scrollableAreaHeight) {
				return pageY - scrollableAreaHeight;
			}
		} else {
			if (pageY < 0) {
				return pageY;
			}
			if (pageY > scrollableAreaHeight) {
				return pageY - scrollableAreaHeight;
			}
		}

		return 0;
	}

	private float getScrollableAreaWidth() {
		// Negative when the scaled page is wider than the screen: 1000 - 800 * 2 = -600.
		return bookState.screenWidth - bookState.pageW * bookState.zoomScale;
	}

	private float getScrollableAreaHeight() {
		return bookState.screenHeight - bookState.pageH * bookState.zoomScale;
	}

	/**
	 * check image larger than display width
	 */
	private boolean checkImageLargerThanDisplayWidth() {
		return bookState.pageW * bookState.zoomScale > bookState.screenWidth;
	}

	/**
	 * check image larger than display height
	 */
	private boolean checkImageLargerThanDisplayHeight() {
		return bookState.pageH * bookState.zoomScale > bookState.screenHeight;
	}

	/**
	 * determine if the current scale is at or below the min scale
	 */
	private boolean isMinScale() {
		if (bookState.zoomScale <= mMinScale) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * calculate
	 * 
	 * @return int[]:pageW,pageH,imageX,imageY,imageOffsetX,imageOffsetY,
	 *         imageW,imageH
	 */
	public int[] calculateRect() {
		// Computes which part of the scaled page is on screen. Example with a 1000px screen, a
		// 1600px page and x = -300: imageX 0, imageOffsetX 300, and since -300 is not below -600,
		// imageW is 1000 - 0 = 1000.
		int x = BookUtil.getTransX(mMatrix);
		int y = BookUtil.getTransY(mMatrix);

		float scrollableAreaWidth = getScrollableAreaWidth();
		float scrollableAreaHeight = getScrollableAreaHeight();

		float pageW = bookState.pageW * bookState.zoomScale;
		float pageH = bookState.pageH * bookState.zoomScale;

		int imageX = Math.max(x, 0);
		int imageY = Math.max(y, 0);
		int imageOffsetX = Math.max(-x, 0);
		int imageOffsetY = Math.max(-y, 0);
		int imageW;
		int imageH;

		if (checkImageLargerThanDisplayWidth()) {
			if (x < scrollableAreaWidth) {
				imageW = (int) (pageW - imageOffsetX);
			} else {
				imageW = (int) (bookState.screenWidth - imageX);
			}
		} else {
			if (-x < scrollableAreaWidth) {
				imageW = (int) (pageW - imageOffsetX);
			} else {
				imageW = (int) (bookState.screenWidth - imageX);
			}
		}

		if (checkImageLargerThanDisplayHeight()) {
			if (y < scrollableAreaHeight) {
				imageH = (int) (pageH - imageOffsetY);
			} else {
				imageH = (int) (bookState.screenHeight - imageY);
			}
		} else {
			if (-y < scrollableAreaHeight) {
				imageH = (int) (pageH - imageOffsetY);
			} else {
				imageH = (int) (bookState.screenHeight - imageY);
			}
		}

		return new int[] { (int) pageW, (int) pageH, imageX, imageY, imageOffsetX, imageOffsetY, imageW, imageH };
	}

	/**
	 * show partial zoom image
	 * 
	 * @param imageX
	 * @param imageY
	 * @param imageW
	 * @param imageH
	 * @param bitmap
	 */
	public void showRectZoomImage(int imageX, int imageY, int imageW, int imageH, Bitmap bitmap) {

		// The cast requires the view's parent to be a RelativeLayout; any other LayoutParams type
		// throws ClassCastException.
		RelativeLayout.LayoutParams page3dMarginParams = (android.widget.RelativeLayout.LayoutParams) this
				.getLayoutParams();
		page3dMarginParams.leftMargin = imageX;
		page3dMarginParams.topMargin = imageY;
		page3dMarginParams.width = imageW;
		page3dMarginParams.height = imageH;

		this.setLayoutParams(page3dMarginParams);

		// With a null bitmap the new size and position still apply, but the image and visibility
		// stay as they were.
		if (bitmap != null) {
			this.setImageBitmap(bitmap);
			this.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * clear rect zoom image
	 */
	public void clearRectZoomImage() {
		// Hidden before BookUtil clears the image, so the view is not visible while it is emptied.
		this.setVisibility(View.INVISIBLE);
		BookUtil.clearImageView(this);
	}

	/**
	 * log pinch zoom
	 * 
	 * @param scale
	 * @param tranX
	 * @param tranY
	 * @param x
	 * @param y
	 */
	private void actionLogPinchZoom(float scale, float tranX, float tranY, float x, float y) {
	}

	/**
	 * log double tap zoom
	 * 
	 * @param scale
	 * @param tranX
	 * @param tranY
	 * @param x
	 * @param y
	 */
	private void actionLogDoubleTapZoom(float scale, float tranX, float tranY, float x, float y) {
	}

	/**
	 * log drag
	 * 
	 * @param scale
	 * @param tranX
	 * @param tranY
	 */
	private void actionLogDrag(float scale, float tranX, float tranY) {
	}

	/**
	 * point transform to normal page
	 * 
	 * @param x
	 * @param y
	 * @param scale
	 * @param addX
	 * @param addY
	 * @return transformed point
	 */
	private PointF pointTransformToNormalPage(float x, float y, float scale, float addX, float addY) {
		PointF rtnPF;
		// Outside zoom state the point is only shifted by the page origin; in zoom state the
		// offset is added and the sum divided by the scale, so x 100 with addX 300 at scale 2
		// becomes 200.
		rtnPF = new PointF(x - bookState.pageX, y - bookState.pageY);

		if (bookState.isZoomState) {
			rtnPF.x = (addX + x) / scale;
			rtnPF.y = (addY + y) / scale;
		}

		return rtnPF;
	}

	/**
	 * Receives the results: tranX and tranY in zoomLayout and scrollLayout are the negated matrix
	 * translation, while the page-turn methods get whole-pixel offsets and the new left page
	 * number.
	 */
	public interface ZoomImageCallback {
		public void zoomLayout(float scale, float tranX, float tranY);

		public void scrollLayout(float tranX, float tranY);

		public void switchZoomToNormal();

		public void turnPageToPrevious(int pageNo, int tranX, int addTranX);

		public void turnPageToNext(int pageNo, int tranX, int addTranX);
	}
}
