/*
 * Static helpers for the book pager: fitting a page to the screen as one page or as a two-page
 * spread, mapping between pager positions and page numbers, checking page ranges and turns,
 * reading a Matrix's scale and translation, and releasing bitmaps and image views. Portrait shows
 * one page per position, starting at page 1. Landscape shows two pages per position, either
 * pairing a cover page 0 with page 1 or starting with pages 1 and 2. The mapping methods clamp to
 * the same page bounds that checkValidPageNo rejects against.
 */
package com.bravano.vvportal.viewer.push.turning;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bravano.vvportal.tools.DeviceInfoTool;
import com.bravano.vvportal.viewer.util.CommonUtils;

import java.util.ArrayList;

public class BookUtil 
{	
	/**
	 *  Return the display Scales of two types view
	 * @param bookWidth
	 * @param bookHeight
	 * @return
	 */
	public static float[] getDisplayRect(int bookWidth, int bookHeight) 
	{	
		DisplayMetrics displayMetrics = DeviceInfoTool.getDisplayMetrics();
		float screenWidth = displayMetrics.widthPixels;
		float screenHeight = displayMetrics.heightPixels;
		
		// values of single content
		/* one content,no turn page */
		float oneHScale = 1.0f * screenWidth / bookWidth;
		float oneVScale = 1.0f * screenHeight / bookHeight;
		float oneScale = 0, Xscaled = 0, Yscaled = 0, Xstart = 0, Ystart = 0;
		if (oneHScale > oneVScale) 
		{
			oneScale = oneVScale;
			Xscaled = oneScale * bookWidth;
			Yscaled = oneScale * bookHeight;
			Xstart = (screenWidth - Xscaled) / 2;
			Ystart = (screenHeight - Yscaled) / 2;
		} 
		else 
		{
			oneScale = oneHScale;
			Xscaled = oneScale * bookWidth;
			Yscaled = oneScale * bookHeight;
			Xstart = (screenWidth - Xscaled) / 2;
			Ystart = (screenHeight - Yscaled) / 2;
		}		
		
		// values of two contents 
		/* Dual content, turn page */
		float twoHScale = 1.0f * screenWidth / (bookWidth * 2);
		float twoVScale = 1.0f * screenHeight / bookHeight;
		float twoScale = 0, twoXscaled = 0, twoYscaled = 0, twoXstart = 0, twoYstart = 0;
		if (twoHScale > twoVScale) 
		{
			twoScale = twoVScale;
			twoXscaled = twoScale * (bookWidth * 2);
			twoYscaled = twoScale * bookHeight;
			twoXstart = (screenWidth - twoXscaled) / 2;
			twoYstart = (screenHeight - twoYscaled) / 2;
		} 
		else 
		{
			twoScale = twoHScale;
			twoXscaled = twoScale * (bookWidth * 2);
			twoYscaled = twoScale * bookHeight;
			twoXstart = (screenWidth - twoXscaled) / 2;
			twoYstart = (screenHeight - twoYscaled) / 2;
		}
		
		// store the results
		float[] result = new float[12];
		result[0] = Xstart;
		result[1] = Ystart;
		result[2] = Xscaled;
		result[3] = Yscaled;
		result[4] = twoXstart;
		result[5] = twoYstart;
		result[6] = twoXscaled;
		result[7] = twoYscaled;
		result[8] = screenWidth;
		result[9] = screenHeight;
		result[10] = oneScale;
		result[11] = twoScale;
		
		return result;
	}

	/**
	 * 
	 * @param isLand
	 * @param haveCover
	 * @param pageCounts
	 * @param pageNo
	 * @return result[0]:leftPageNo, result[1]:rightPageNo,
	 */
	// 根据页码获取左右页页码（超出范围的页码先修正到有效范围内）
	public static int[] getLeftRightPageNoByPageNo(boolean isLand, boolean haveCover, 
			int pageCounts, int pageNo) {
		int leftNo;
		int rightNo;
		if (isLand) {
			// With a cover, pairs are (0,1), (2,3) and so on, so the clamped page is at most an
			// odd number: pageCounts 10 with pageNo 15 clamps to 11, giving (10,11), and
			// pageCounts 9 with pageNo 12 clamps to 9, giving (8,9).
			if (haveCover) {
				if (pageNo < 0) {
					pageNo = 0;
				} else if (pageCounts % 2 == 0 && pageNo > pageCounts + 1) {
					pageNo = pageCounts + 1;
				} else if (pageCounts % 2 == 1 && pageNo > pageCounts) {
					pageNo = pageCounts;
				}
				
				if (pageNo % 2 == 0) {
					leftNo = pageNo;
					rightNo = pageNo + 1;
				} else {
					leftNo = pageNo - 1;
					rightNo = pageNo;
				}
			} else {
				// Without a cover, pairs are (1,2), (3,4) and so on, so the upper bound is even:
				// pageCounts 9 allows up to 10, and pageNo 6 gives (5,6).
				if (pageNo < 1) {
					pageNo = 1;
				} else if (pageCounts % 2 == 0 && pageNo > pageCounts) {
					pageNo = pageCounts;
				} else if (pageCounts % 2 == 1 && pageNo > pageCounts + 1) {
					pageNo = pageCounts + 1;
				}
				
				if (pageNo % 2 == 0) {
					leftNo = pageNo - 1;
					rightNo = pageNo;
				} else {
					leftNo = pageNo;
					rightNo = pageNo + 1;
				}
			}
		} else {
			// Portrait clamps to 1..pageCounts; the right number is just left + 1, and
			// checkShowPage ignores it in portrait.
			if (pageNo < 1) {
				leftNo = 1;
			} else if (pageNo > pageCounts) {
				leftNo = pageCounts;
			} else {
				leftNo = pageNo;
			}
			rightNo = leftNo + 1;
		}
		
		return new int[] { leftNo, rightNo };
	}

	/**
	 * 
	 * @param isLand
	 * @param haveCover
	 * @param position
	 * @return result[0]:leftPageNo, result[1]:rightPageNo,
	 */
	public static int[] getLeftRightPageNoByPosition(boolean isLand, boolean haveCover,
			int position) {
		int leftNo;
		int rightNo;
		
		// No clamping is done here. Position 3 maps to (6,7) with a cover, (7,8) without, and
		// (4,5) in portrait; getPositionByPageNo maps those pages back to 3.
		if (isLand) {
			if (haveCover) {
				leftNo = position * 2;
				rightNo = position * 2 + 1;
			} else {
				leftNo = position * 2 + 1;
				rightNo = position * 2 + 2;
			}
		} else {
			leftNo = position + 1;
			rightNo = leftNo + 1;
		}
		
		return new int[] { leftNo, rightNo };
	}
	
	// 根据页码获取position值
	public static int getPositionByPageNo(boolean isLand, boolean haveCover, int pageCounts, int pageNo) {
		int position = 0;
		if (isLand) {
			if (haveCover) {
				if (pageNo < 0) {
					pageNo = 0;
				} else if (pageCounts % 2 == 0 && pageNo > pageCounts + 1) {
					pageNo = pageCounts + 1;
				} else if (pageCounts % 2 == 1 && pageNo > pageCounts) {
					pageNo = pageCounts;
				}
				
				// After the same clamping as getLeftRightPageNoByPageNo, the position is the
				// pair's left page halved: pageNo 7 with a cover gives (7-1)/2 = 3.
				if (pageNo % 2 == 0) {
					position = pageNo / 2;
				} else {
					position = (pageNo - 1) / 2;
				}
			} else {
				if (pageNo < 1) {
					pageNo = 1;
				} else if (pageCounts % 2 == 0 && pageNo > pageCounts) {
					pageNo = pageCounts;
				} else if (pageCounts % 2 == 1 && pageNo > pageCounts + 1) {
					pageNo = pageCounts + 1;
				}
				
				// Without a cover the left page is odd, so pageNo 8 gives (8-2)/2 = 3.
				if (pageNo % 2 == 1) {
					position = (pageNo - 1) / 2;
				} else {
					position = (pageNo - 2) / 2;
				}
			}
		} else {
			if (pageNo < 1) {
				pageNo = 1;
			} else if (pageNo > pageCounts) {
				pageNo = pageCounts;
			}
			position = pageNo - 1;
		}
		return position;
	}
	
	// 判断是否是需要显示的页面
	public static boolean checkShowPage(boolean isLand, int leftPageNo, int rightPageNo, int pageNo) {
		boolean isShowPage = false;
		
		if (isLand) {
			if (pageNo == leftPageNo || pageNo == rightPageNo) {
				isShowPage = true;
			}
		} else {
			if (pageNo == leftPageNo) {
				isShowPage = true;
			}
		}
		
		return isShowPage;
	}
	
	// 翻页检查 针对单页左右页的,传入左页值
	public static boolean checkTurnPage(boolean isNext, boolean isLand, boolean haveCover, int pageCounts, int leftNo) {
		boolean couldTurn = true;
		if (isLand) {
			if (haveCover) {
				if (isNext) {
					// With a cover and pageCounts 10, left page 8 may go forward to 10, but left
					// page 10 may not; going back needs a left page of at least 2 with a cover, or
					// 3 without.
					if (leftNo + 2 > pageCounts) {
						couldTurn = false;
					}
				} else {
					if (leftNo - 2 < 0) {
						couldTurn = false;
					}
				}
			} else {
				if (isNext) {
					if (leftNo + 2 > pageCounts) {
						couldTurn = false;
					}
				} else {
					if (leftNo - 2 < 1) {
						couldTurn = false;
					}
				}
			}
		} else {
			// Portrait moves one page at a time: forward while left < pageCounts, back while left
			// > 1.
			if (isNext) {
				if (leftNo + 1 > pageCounts) {
					couldTurn = false;
				}
			} else {
				if (leftNo - 1 < 1) {
					couldTurn = false;
				}
			}
		}
		return couldTurn;
	}
	
	/**
	 * Computes the next left page without range checks; checkTurnPage decides whether the move is
	 * allowed.
	 */
	public static int getWillLeftPageNo(boolean isNext, boolean isLand, int leftNo) {
		int willPageNo;
		if (isLand) {
			if (isNext) {
				willPageNo = leftNo + 2;
			} else {
				willPageNo = leftNo - 2;
			}
		} else {
			if (isNext) {
				willPageNo = leftNo + 1;
			} else {
				willPageNo = leftNo - 1;
			}
		}
		
		return willPageNo;
	}
	
	// 排除超出范围的页码
	public static boolean checkValidPageNo(boolean isLand, boolean haveCover, int pageCounts, int pageNo) {
		boolean isValid = true;
		// Uses the same bounds as the clamping elsewhere, but reports them instead of applying
		// them: with a cover and pageCounts 10, pages 0 to 11 are valid; without a cover and
		// pageCounts 9, pages 1 to 10.
		if (isLand) {
			if (haveCover) {
				if (pageNo < 0) {
					isValid = false;
				} else if (pageCounts % 2 == 0 && pageNo > pageCounts + 1) {
					isValid = false;
				} else if (pageCounts % 2 == 1 && pageNo > pageCounts) {
					isValid = false;
				}
			} else {
				if (pageNo < 1) {
					isValid = false;
				} else if (pageCounts % 2 == 0 && pageNo > pageCounts) {
					isValid = false;
				} else if (pageCounts % 2 == 1 && pageNo > pageCounts + 1) {
					isValid = false;
				}
			}
		} else {
			if (pageNo < 1) {
				isValid = false;
			} else if (pageNo > pageCounts){
				isValid = false;
			}
		}
		
		return isValid;
	}
	
	// 内容页检查有效页码
	public static boolean checkContentValidPage(boolean isLand, boolean haveCover, 
			int pageCounts, int pageNo, boolean isFreeRead) {
		boolean isValid = true;
		
		if (!checkValidPageNo(isLand, haveCover, pageCounts, pageNo)) {
			isValid = false;
		} else {
			// In free-read mode, a pageNo at or above pageCounts is also rejected, such as pages
			// 10 and 11 of a 10-page book shown in landscape with a cover.
			if (isFreeRead) {
				// 试读版判断序号是否超过最大试读页码
				if (pageNo >= pageCounts) {
					isValid = false;
				}
			}
		}
		
		return isValid;
	}
	
	// 媒体页检查有效页码(排除超出范围的页码和图片不存在的页码)
	public static boolean checkMediaValidPage(boolean isLand, boolean haveCover, 
			int pageCounts, int bookId, int pageNo, boolean isFreeRead) {
		boolean isValid = true;
		
		if (!checkValidPageNo(isLand, haveCover, pageCounts, pageNo)) {
			isValid = false;
		} else {
			if (isFreeRead) {
				// 试读版判断序号是否超过最大试读页码
				if (pageNo >= pageCounts) {
					isValid = false;
				}
			}
		}
		
		// The image lookup runs only for pages that passed the range checks.
		if (isValid && !CommonUtils.imageExists(bookId, pageNo)) {
			isValid = false;
		}
		
		return isValid;
	}
	
	/**
	 * 获取矩阵的缩放倍数
	 * @param m
	 * @return
	 */
	public static float getScale(Matrix m) {
		// Matrix values are row-major, so index 0 is the x scale; the y scale at index 4 is not
		// read.
		float[] values = new float[9];
		m.getValues(values);
		return values[0];
	}
	
	/**
	 * 获取矩阵的X平移量
	 * @param m
	 * @return
	 */
	public static int getTransX(Matrix m) {
		float[] values = new float[9];
		m.getValues(values);
		// Index 2 is the x translation; the int cast drops the fraction toward zero, so -12.7
		// becomes -12.
		return (int) values[2];
	}
	
	/**
	 * 获取矩阵的Y平移量
	 * @param m
	 * @return
	 */
	public static int getTransY(Matrix m) {
		float[] values = new float[9];
		m.getValues(values);
		return (int) values[5];
	}
	
	
	/**
	 * Clean data
	 */
	
	public static void recyleBitmap(Bitmap bit) 
	{
		if (bit != null && !bit.isRecycled()) {
			bit.recycle();
		}
	}
	
	public static void recyleImageView(ImageView imageView) {
		if (imageView != null) {
			// The bitmap is recycled before the view lets go of it, so anything else holding the
			// same bitmap can no longer draw it. The view is then emptied and the old drawable's
			// callback is dropped, so it stops referring to the view.
			Drawable d = imageView.getDrawable();
			if (d != null && d instanceof BitmapDrawable) {
				Bitmap bmp = ((BitmapDrawable) d).getBitmap();
				if (bmp != null) {
					bmp.recycle();
				}
			}
			imageView.setImageBitmap(null);
			imageView.destroyDrawingCache();

			if (d != null) {
				d.setCallback(null);
			}
		}
	}
	
	/**
	 * Unlike recyleImageView, this only detaches the drawable and drops the drawing cache; no
	 * bitmap is recycled.
	 */
	public static void clearImageView(ImageView imageView) {
		if (imageView != null) {
			imageView.setImageDrawable(null);
			imageView.destroyDrawingCache();
		}
	}

	public static void clearArrayList(@SuppressWarnings("rawtypes") ArrayList list) {
		if (list != null) {
			list.clear();
		}
	}
}
