/*
 * Draws one page background, or a two-page spread, as a single bitmap placed by a Matrix. The
 * constructor and resetView load the encrypted page image through FileCache and fit it inside the
 * screen with calcPicPos. They then translate the matrix to the centring offset and pre-scale the
 * bitmap to the fitted size, so onDraw only draws it. Callers read the fit back through initEffXY,
 * initScreenInfo, getPicShowScaleNum and getPicRealWH to align overlays, and move the picture by
 * passing a new matrix to updateMatrix.
 */
package com.bravano.vvportal.viewer.push.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.View;

import com.bravano.vvportal.exception.SdCardNotMountException;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;
import com.bravano.vvportal.viewer.push.util.FileCache;

/** 书籍背景View 
 * 背景静止时一张mBitmap，翻页时有两张~这里因为最多只涉及到两张，所以写死了合并成一张mBitmap
 * 用一个matrix来进行所有的平移缩放操作
 * 主要功能--提供一个mBitmap和matrix供使用者操作~
 * */
public class BackgroundView extends View{
	
	/** 宿主屏幕宽 */
	private int screenWidth;
	/** 宿主屏幕高 */
	private int screenHeight;
	/** 宿主屏幕状态，横或者竖 */
	private int screenState;

	/** 当前页数 */
	private int pageNum;
	
	/** 要显示出来的背景mBitmap */
	private Bitmap backBitmap;
	/** 绘制画笔 */
	private Paint drawPaint;
	/** mBitmap的matrix */
	private Matrix matrix;
	
	/** 书籍的静态数据 */
	private final ViewerBookState bookState;
	/** 缩放倍数 */
	private float picShowScaleNum;

	/** 获取竖屏的时候剪切尺寸 */
	 private float[] values;
	/** mBitmap的x */
	 private float left;
	/** mBitmap的y */
	 private float top;
	/** mBitmap的宽 */
	 private float picWidth;
	/** mBitmap的高 */
	 private float picHeight;
	/** mBitmap竖屏的宽 */
	 private int srcPicWidth;
	/** mBitmap竖屏的高 */
	 private int srcPicHeight;
	

	/**
	 * 
	 * @param context 
	 * @param screenWidth 宿主页面可视宽
	 * @param screenHeight 宿主页面可视高
	 * @param screenState 宿主页面屏幕状态
	 * @param pageNum 当前页码
	 */
	public BackgroundView(Context context, int screenWidth, int screenHeight, int screenState, int pageNum) {
		super(context);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.screenState = screenState;
		this.pageNum = pageNum;
		
		bookState = ViewerBookState.getInstance();
		drawPaint = new Paint();
		matrix = new Matrix();

		// 横屏状态
		if (screenState == 0) {
			// Screen state 0 shows a single page; any other state goes through getBackBitmap to
			// place pages pageNum and pageNum + 1 side by side.
			try {
				backBitmap = FileCache.getLocalAESEncryptImage(FileTool.getJpgFilePathSD(bookState.bookId, pageNum).getAbsolutePath(), "JPG_KEY_PLACEHOLDER", screenWidth, screenHeight);
				// The slot before page 1 of a book with a cover has no page: page 1 shows instead.
				if (backBitmap == null) {
					backBitmap = FileCache.getLocalAESEncryptImage(FileTool.getJpgFilePathSD(bookState.bookId, pageNum + 1).getAbsolutePath(), "JPG_KEY_PLACEHOLDER", screenWidth, screenHeight);
				}
			} catch (SdCardNotMountException e) {
				e.printStackTrace();
				// Without storage a blank screen-sized bitmap is used, so the size calculations
				// below still have dimensions to work with.
				backBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_4444);
			}
			srcPicWidth = backBitmap.getWidth();
			srcPicHeight = backBitmap.getHeight();
		}
		// 竖屏状态
		else {
			backBitmap = getBackBitmap();
		}
		// 获取竖屏的时候剪切尺寸
		values = calcPicPos(backBitmap.getWidth(), backBitmap.getHeight(), screenWidth, screenHeight);
		// In the two-page case the spread is refitted against the full screen. It has twice a
		// page's aspect and the screen is twice the half width, so this gives the same size as the
		// per-half fit, up to integer rounding.
		left = values[0];
		top = values[1];
		picWidth = values[2];
		picHeight = values[3];

		if (screenState == 0) {
			// Ratio of displayed to source width: a page 1000 pixels wide shown 1350 wide gives
			// 1.35. For other states getBackBitmap has already set it.
			picShowScaleNum = picWidth / srcPicWidth;
		}
		matrix.postTranslate(left, top);
		// Scaling once here leaves onDraw to copy pixels with no per-frame scaling, and the matrix
		// carries only the centring offset until updateMatrix replaces it.
		backBitmap = Bitmap.createScaledBitmap(backBitmap, (int) picWidth,(int) picHeight, false);
	}
	
	/**
	 * 依据传入的mBitmap尺寸和屏幕尺寸对mBitmap的实际尺寸做矫正
	 * 
	 * @param picW
	 *            源mBitmap宽
	 * @param picH
	 *            源mBitmap高
	 * @param screenW
	 *            矫正后的屏幕宽
	 * @param screenH
	 *            矫正后的屏幕高
	 * @return [x, y, 宽, 高]
	 */
	private float[] calcPicPos(int picW, int picH, int screenW, int screenH) {
		// Fits the picture inside the screen keeping its aspect, then centres it. Each branch
		// picks the limiting side: width fills when the picture is relatively wider than the
		// screen, height fills otherwise. Example: a 1000x800 picture (1.25) on a 1920x1080 screen
		// (1.78) is relatively narrower, so height fills 1080, width becomes (int)(1080 * 1.25) =
		// 1350, left = (1920 - 1350) / 2 = 285 and top = 0.
		float left = 0;
		float top = 0;
		// 图片实际显示的宽高尺寸
		float trueWidth = 0;
		float trueHeight = 0;
		// 矫正用的比例
		float picSizeScale = picW * 1.0f / picH;
		float screenSizeScale = screenW * 1.0f / screenH;

		if (screenSizeScale > 1.0f) {
			// 横屏
			if (picSizeScale > 1.0f) {
				// 横长图
				if (picSizeScale > screenSizeScale) {
					// 正常比例横长图--宽占满，高缩短
					trueWidth = screenW;
					trueHeight = (int) (screenW / picSizeScale);
				} else {
					// 异常比例横长图--高占满，宽缩短
					trueHeight = screenH;
					trueWidth = (int) (screenH * picSizeScale);
				}
			} else {
				// 竖长图(或者正方形)--高占满，宽缩短
				trueHeight = screenH;
				trueWidth = (int) (screenH * picSizeScale);
			}
		} else {
			// 竖屏
			if (picSizeScale > 1.0f) {
				// 横长图--宽占满，高缩短
				trueWidth = screenW;
				trueHeight = (int) (screenW / picSizeScale);
			} else {
				// 竖长图
				if (picSizeScale > screenSizeScale) {
					// 正常比例竖长图--宽占满，高缩短
					trueWidth = screenW;
					trueHeight = (int) (screenW / picSizeScale);
				} else {
					// 异常比例竖长图--高占满，宽缩短
					trueHeight = screenH;
					trueWidth = (int) (screenH * picSizeScale);
				}
			}
		}
		// Each branch fills one screen side exactly, so one of left and top is always 0 and the
		// other splits the slack evenly.
		left = (screenW - trueWidth) / 2f;
		top = (screenH - trueHeight) / 2f;

		float[] value = new float[4];
		value[0] = left;
		value[1] = top;
		value[2] = trueWidth;
		value[3] = trueHeight;
		return value;
	}

	/**
	 * 此处用于切换横屏竖屏状态时候刷新本地的数据
	 * @param screenWidth screenWidth
	 * @param screenHeight screenHeight
	 * @param screenState screenState
	 * @param ispageNext ispageNext
	 */
	public void resetView(int screenWidth, int screenHeight, int screenState, boolean ispageNext){
		// Rebuilds the bitmap and matrix for new screen dimensions or state; the fresh Matrix
		// drops any transform set through updateMatrix. pageNum is not changed here; ispageNext
		// only picks page pageNum + 1 for the single-page state.
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.screenState = screenState;

		drawPaint = new Paint();
		matrix = new Matrix();

		// 横屏状态
		if (screenState == 0) {
			try {
				if (ispageNext) {
					backBitmap = FileCache.getLocalAESEncryptImage(FileTool.getJpgFilePathSD(bookState.bookId, pageNum+1).getAbsolutePath(), "JPG_KEY_PLACEHOLDER", screenWidth, screenHeight);
				} else {
					backBitmap = FileCache.getLocalAESEncryptImage(FileTool.getJpgFilePathSD(bookState.bookId, pageNum).getAbsolutePath(), "JPG_KEY_PLACEHOLDER", screenWidth, screenHeight);
				}
			} catch (SdCardNotMountException e) {
				e.printStackTrace();
			}
			srcPicWidth = backBitmap.getWidth();
			srcPicHeight = backBitmap.getHeight();
		}
		// 竖屏状态
		else {
			backBitmap = getBackBitmap();
		}

		values = calcPicPos(backBitmap.getWidth(), backBitmap.getHeight(), screenWidth, screenHeight);
		left = values[0];
		top = values[1];
		picWidth = values[2];
		picHeight = values[3];
		if (screenState == 0) {
			picShowScaleNum = picWidth / srcPicWidth;
		}
		matrix.postTranslate(left, top);
		backBitmap = Bitmap.createScaledBitmap(backBitmap, (int) picWidth,(int) picHeight, false);
	}
////////////----- 以上是初始化数据的操作，以下是提供给使用者的功能 -----////////////////
	
	/**
	 * 竖屏状态下如果需要翻页后在rect上做偏移，则需要借用此类的图片合并方法重新给予两张图片
	 * 
	 * @return 左右两页合并后的图
	 */
	private Bitmap getBackBitmap() {
		// 矫正后单张mBitmap的实际尺寸
		int trueScreenWidth = screenWidth / 2;
		// Each half is fitted to half the screen width. Example: a 1080x1920 screen with an
		// 800x1000 page gives halves of 540x675, a 1080x675 canvas and a scale of 540 / 800 =
		// 0.675.
		Bitmap tempBackBitmap = null;
		boolean isLeftBlank = false;
		try {
			tempBackBitmap = FileCache.getLocalAESEncryptImage(FileTool.getJpgFilePathSD(bookState.bookId, pageNum).getAbsolutePath(), "JPG_KEY_PLACEHOLDER", screenWidth, screenHeight);
			// A half with no page (before page 1 of a book with a cover, after the last page) stays
			// blank, as in the reader; the other page gives the size.
			isLeftBlank = tempBackBitmap == null;
			if (isLeftBlank) {
				tempBackBitmap = FileCache.getLocalAESEncryptImage(FileTool.getJpgFilePathSD(bookState.bookId, pageNum + 1).getAbsolutePath(), "JPG_KEY_PLACEHOLDER", screenWidth, screenHeight);
			}
		} catch (SdCardNotMountException e) {
			e.printStackTrace();
			// Without storage a blank half-width bitmap supplies the size.
			tempBackBitmap = Bitmap.createBitmap(trueScreenWidth, screenHeight, Bitmap.Config.ARGB_4444);
		}
		srcPicWidth = tempBackBitmap.getWidth();
		srcPicHeight = tempBackBitmap.getHeight();
		values = calcPicPos(tempBackBitmap.getWidth(), tempBackBitmap.getHeight(), trueScreenWidth, screenHeight);
		left = values[0];
		top = values[1];
		picWidth = values[2];
		picHeight = values[3];
		// The canvas is two halves of the first loaded page's fitted size, and the right page is
		// scaled to that same size even if its own aspect differs.
		Bitmap backBitmap = Bitmap.createBitmap((int) (picWidth * 2), (int) picHeight, Bitmap.Config.ARGB_4444);
		Canvas backCanvas = new Canvas(backBitmap);
		// 清除canvas重复生成问题
		backCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// The scale is taken from one page's fit only: pageNum's, or pageNum + 1's beside a blank half.
		picShowScaleNum = picWidth / srcPicWidth;
		// Beside a blank left half tempBackBitmap already holds page pageNum + 1.
		if (!isLeftBlank) {
			tempBackBitmap = Bitmap.createScaledBitmap(tempBackBitmap, (int) picWidth,(int) picHeight, false);
			backCanvas.drawBitmap(tempBackBitmap, 0, 0, drawPaint);

			try {
				tempBackBitmap = FileCache.getLocalAESEncryptImage(FileTool.getJpgFilePathSD(bookState.bookId, pageNum + 1).getAbsolutePath(), "JPG_KEY_PLACEHOLDER", screenWidth, screenHeight);
			} catch (SdCardNotMountException e) {
				e.printStackTrace();
			}
		}
		// A null right page leaves the right half transparent, because the canvas was cleared.
		if (tempBackBitmap != null) {
			values = calcPicPos(tempBackBitmap.getWidth(), tempBackBitmap.getHeight(), trueScreenWidth, screenHeight);
			tempBackBitmap = Bitmap.createScaledBitmap(tempBackBitmap, (int) picWidth,(int) picHeight, false);
			backCanvas.drawBitmap(tempBackBitmap, picWidth, 0, drawPaint);
		}
		return backBitmap;
	}
	
	/** 获取当前显示的mBitmap的真实的宽和高 */
	public int[] getPicRealWH(){
		return new int[] { srcPicWidth, srcPicHeight };
	}
	
	/** 获取当前mBitmap缩放倍数 */
	public float getPicShowScaleNum(){
		return picShowScaleNum;
	}
	
	/** 获取当前屏幕状态 */
	public int getScreenState(){
		return screenState;
	}
	
	/**
	 * 初始化效果层的X,Y
	 * @param info [x,y]
	 */
	public void initEffXY(int[] info){
		// Fills the caller's array, which needs at least two slots, with the centring offset
		// truncated to int.
		info[0] = (int)left;
		info[1] = (int)top;
	}
	
	/**
	 * 初始化effectview 和 positionview的尺寸
	 * @param info [seffctwidth,seffctheight,pviewwidth,pviewheight]
	 */
	public void initScreenInfo(int[] info){
		// The caller's array needs four slots: screen size first, then the fitted picture size.
		info[0] = this.screenWidth;
		info[1] = this.screenHeight;
		info[2] = (int) this.picWidth;
		info[3] = (int)this.picHeight;
	}
	
	/** canvas中央的背景图绘制 */
	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawBitmap(backBitmap, matrix, drawPaint);
	}

	/*
	 * 拖动函数
	 */
	public void updateMatrix(Matrix m) {
		// 仅仅获取Matrix的数据进行本类View操作
		matrix.set(m);
		// 更新绘制
		postInvalidate();
	}
}
