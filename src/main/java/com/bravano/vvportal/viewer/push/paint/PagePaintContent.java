/*
 * Holds the handwritten marks for one page and is read back whole by Java serialization in
 * getObjectByNum, from the book's paint file. drawPage bakes the marks onto a scaled copy of a
 * page image. drawSelf paints them live onto a canvas, clipped to the left or right half when the
 * screen state is not 0. undoPaint removes the newest mark and updates the shared counters in
 * PaintConstracts.
 */
package com.bravano.vvportal.viewer.push.paint;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 页面contents<br>
 * 以存取此对象来控制涂鸦笔记的装载和保存<br> 
 * 
 * 画面缓存主要调用drawPage()返回当前图
 * 两倍屏画布因为会动态变化，有updateScreenState(int screenState)来更新
 * */
public class PagePaintContent implements Serializable {

	/** 序列化ID */
	private static final long serialVersionUID = 10086L;

	/** 当前页面 */
	private int pageNum;
	
	/** 宽度 */
	private int picWidth;
	/** 高度 */
	private int picHeight;

	/** 是否为页面内左半边~true=左半边 false=右半边 */
	private boolean isFirstPage;
	/** 画布的状态,0--横屏 1--竖屏 */
	private int screenState;

	/** 笔记总条目个数 */
	public int paintNum;

	/** 包含的所有笔记 */
	private ArrayList<PaintMark> pageMarks = new ArrayList<PaintMark>();
	
	/**
	 * 按序号获取页面笔记
	 * @param pageNum 页面序号，系统内部序号，不是页码
	 * @return 返回该页面的所有笔记的集合
	 */
	public static PagePaintContent getObjectByNum(int pageNum) {
		// Every failure, including a missing file or a class mismatch, is only logged and yields
		// null, so callers must treat a page with no saved notes as null.
		PagePaintContent ppc = null;
		ObjectInputStream ois = null;
		try {
			ViewerBookState bookState = ViewerBookState.getInstance();
			ois = new ObjectInputStream(new FileInputStream(FileTool.getPaintFilePath(bookState.bookId, pageNum)));
			ppc = (PagePaintContent) ois.readObject();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ppc;
	}

	/**
	 * 对笔记进行完整整个页面的绘制--完整的底图+本页笔记<br>
	 * @param page
	 * 页原始图
	 * @return 
	 * 带笔记的页图
	 */
	public Bitmap drawPage(Bitmap page) {
		// Marks are drawn first on a separate transparent layer, which is then composited over the
		// scaled page in one drawBitmap, so they sit on top of the picture.
		Bitmap page2 = Bitmap.createScaledBitmap(page, picWidth, picHeight,false);
		Bitmap tempBitmap = Bitmap.createBitmap(picWidth, picHeight, Bitmap.Config.ARGB_4444);
		Canvas tempCanvas = new Canvas(tempBitmap);

		Iterator<PaintMark> markIterator = pageMarks.iterator();
		while (markIterator.hasNext()) {
			PaintMark tempPaintMark = markIterator.next();
			// 所有的页面笔记绘制到当前新创建的mBitmap上面(不包含底图)
			tempPaintMark.drawSelf(tempCanvas);
		}
		
		Canvas pageCanvas = new Canvas(page2);
		// 将临时Bitmap合成到页面Bitmap上去
		pageCanvas.drawBitmap(tempBitmap, 0, 0, new MyPaint());
		return page2;
	}

	/** 
	 * 构造方法，这里指定页在页面的左半边还是右半边
	 * isFirstPage==true，说明只需要绘制左半边
	 */ 
	public PagePaintContent(boolean isFirstPage, int picWidth, int picHeight) {
		this.isFirstPage = isFirstPage;
		this.picWidth = picWidth;
		this.picHeight = picHeight;
	}

	/** 添加笔记 */ 
	public void addMark(PaintMark pm) {
		pageMarks.add(pm);
	}

	/** 页面绘制 */
	public void drawSelf(Canvas canvas, boolean isRestore) {
		int clipHeight = canvas.getHeight();
		int clipWidth = canvas.getWidth();
		/** 单纯的针对两倍屏一半的宽度 */
		int halfWidth = clipWidth / 2;

		// save and restore bracket the clip and translate, so the canvas returns to its prior
		// state for any drawing after this.
		canvas.save();
		// 非横屏状态的时候，通过剪切画面来得到两倍屏幕的笔记,剪切从左往右来
		if (screenState != 0) {
			// 剪切左边，保持笔记位置
			if (isFirstPage) {
				canvas.clipRect(0, 0, halfWidth, clipHeight);
			}
			// 剪切右边，移动笔记位置
			else{
				// The right page's marks share the canvas width. Clipping to the right half and
				// shifting by halfWidth places them there; a mark at x 100 on a 1080-wide canvas
				// lands at 640.
				canvas.clipRect(halfWidth, 0, clipWidth, clipHeight);
				canvas.translate(halfWidth, 0);
			}
		}
		
		Iterator<PaintMark> markIterator = pageMarks.iterator();
		while (markIterator.hasNext()) {
			PaintMark tempPaintMark = markIterator.next();
			tempPaintMark.drawSelf(canvas, isRestore);
		}
		canvas.restore();
	}

	/** 获取页码，这页码是系统内部的页码顺序 */
	public int getPageNum() {
		return this.pageNum;
	}

	/** 获取当前画面高度 */
	public int getPicHeight() {
		return picHeight;
	}

	/** 获取当前画面宽度 */
	public int getPicWidth() {
		return picWidth;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	/** 撤销最后一条笔记，并减少笔记计数 */
	public boolean undoPaint() {
		boolean isChange = false;
		if (pageMarks.size() > 0) {
			// Marks are removed newest first; an empty list returns false and leaves the counters
			// untouched.
			pageMarks.remove(pageMarks.size() - 1);
			isChange = true;
			// This decrements the static PaintConstracts.paintNum, not this object's paintNum
			// field, and sets isRecoverOver once the count reaches 0 or below.
			PaintConstracts.paintNum--;
			if(PaintConstracts.paintNum<=0){
				PaintConstracts.isRecoverOver = true;
			}else{
				PaintConstracts.isRecoverOver = false;
			}
		}
		return isChange;
	}

	/** 更新画布的屏幕状态 */
	public void updateScreenState(int screenState) {
		this.screenState = screenState;
	}
}
