/*
 * Annotation screen for one page or a two-page spread of the current book. It stacks a
 * BackgroundView, a HighPicView and a PaintView in one frame, loads any strokes saved for the left
 * page and the page after it, and has PaintView save them again on pause. The public btn*
 * callbacks read the clicked View's tag and switch between pen and eraser, set stroke width, alpha
 * and colour on the PaintView, and show or hide the pickers. Book state comes from the
 * ViewerBookState singleton, and undo counters and flags are shared through static fields of
 * PaintConstracts, three of which onStop resets.
 */
package com.bravano.vvportal.viewer.push.paint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.push.turning.BookUtil;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class PaintActivity extends Activity
{

	private HighPicView highPicView;
	private BackgroundView backgroundView;
	private PaintView paintView;
	private LinearLayout ColorMenu;
	private LinearLayout StrokeMenu;
	private LinearLayout penMenu;
	private LinearLayout eraserMenu;
	private RelativeLayout topBar;
	private LinearLayout menuBar;
	private ImageButton btnPen;
	private ImageButton btnEraser;
	private ImageButton btnUndo;
	private View btnColor;

	/**
	 * Alpha and RGB are kept as hex text and joined as 0xAARRGGBB whenever the paint colour is
	 * rebuilt; pen strokes use FF (opaque) and markers use 88.
	 */
	private String strAlpha = "FF";
	private String strColor = "FF0000";

	/**
	 * Stroke widths passed to PaintView.setPaintSize for the big and thin variants.
	 */
	private final int BIG_WIDTH = 30;
	private final int THIN_WIDTH = 10;
	private ViewerBookState bookState;
	/** the pair's left page */
	private int pageNum;
	
	/**
	 * Receives message 290 from PaintView to re-enable the undo button; it is created in onCreate,
	 * so it belongs to the UI thread.
	 */
	private Handler activiyHandler;

	private int screenHeight;
	private int screenWidth;

	// 用以显示toast
	private Toast mToast;

	/**
	 * The tag holds six hex RGB digits. The paint keeps the current alpha, while the swatch is
	 * always opaque: with strAlpha "88" and tag "00FF00", the paint gets 0x8800FF00 and the swatch
	 * gets 0xFF00FF00. The long-to-int cast keeps the 32 bits, so any alpha above 7F gives a
	 * negative int.
	 */
	public void btnColorChanged(View v)
	{
		strColor = v.getTag().toString();
		long colorL = Long.decode("0x" + strAlpha + strColor);
		long uiColorL = Long.decode("0xFF" + strColor);
		paintView.setPaintColor((int) colorL);
		btnColor.setBackgroundColor((int) uiColorL);
		ColorMenu.setVisibility(View.GONE);

	}

	// 点击颜色选择器按钮时触发
	public void btnColorPicker(View v)
	{
		// 如果颜色选择器为不可视，则进行操作
		if (ColorMenu.getVisibility() == View.GONE)
		{
			StrokeMenu.setVisibility(View.GONE);
			ColorMenu.setVisibility(View.VISIBLE);
		} else
		// 如果颜色选择器可视，则隐藏
		{
			ColorMenu.setVisibility(View.GONE);
		}
	}

	public void btnPaintEraserChanged(View v)
	{
		// Tags other than pen and eraser only close the stroke menu. The eraser button is disabled
		// while the eraser is active, so a second press is ignored; choosing pen enables it again.
		String tag = (String) v.getTag();
		StrokeMenu.setVisibility(View.GONE);
		if ("pen".equals(tag))
		{
			btnEraser.setEnabled(true);
			btnPen.setBackgroundResource(R.mipmap.viewer_btn_curbe_line_selected);
			btnEraser.setBackgroundResource(R.mipmap.viewer_btn_pen_eraser);
			eraserMenu.setVisibility(View.GONE);
			ColorMenu.setVisibility(View.GONE);
			penMenu.setVisibility(View.VISIBLE);
			paintView.isPaintOrErase(true);
		}
		if ("eraser".equals(tag))
		{
			btnEraser.setEnabled(false);
			btnPen.setBackgroundResource(R.mipmap.viewer_btn_pen_curbe_line);
			btnEraser.setBackgroundResource(R.mipmap.viewer_btn_pen_eraser_selected);
			eraserMenu.setVisibility(View.VISIBLE);
			ColorMenu.setVisibility(View.GONE);
			penMenu.setVisibility(View.GONE);
			paintView.isPaintOrErase(false);
		}
	}

	public void btnRelease(View v)
	{
		this.finish();
	}

	public void btnShowAllDeleteDialog(View v)
	{
		// Clearing goes straight to PaintView.clearAll; the cancel listener does nothing and the
		// dialog simply closes.
		new AlertDialog.Builder(this).setTitle("是否清空").setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("清空", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				paintView.clearAll();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		}).show();
	}

	// 点击笔划选择器按钮时触发
	public void btnStrokeChanged(View v)
	{
		// Each tag sets width and alpha together, then rebuilds the colour from the current RGB so
		// the new alpha takes effect. For example, thinMarker with FF0000 gives width 10 and
		// 0x88FF0000. Any other tag only closes the menu.
		String tag = v.getTag().toString();
		if ("bigLine".equals(tag))
		{
			strAlpha = "FF";
			paintView.setPaintSize(BIG_WIDTH);
			long colorL = Long.decode("0x" + strAlpha + strColor);
			paintView.setPaintColor((int) colorL);
		}
		if ("thinLine".equals(tag))
		{
			strAlpha = "FF";
			paintView.setPaintSize(THIN_WIDTH);
			long colorL = Long.decode("0x" + strAlpha + strColor);
			paintView.setPaintColor((int) colorL);

		}
		if ("bigMarker".equals(tag))
		{
			strAlpha = "88";
			paintView.setPaintSize(BIG_WIDTH);
			long colorL = Long.decode("0x" + strAlpha + strColor);
			paintView.setPaintColor((int) colorL);
		}
		if ("thinMarker".equals(tag))
		{
			strAlpha = "88";
			paintView.setPaintSize(THIN_WIDTH);
			long colorL = Long.decode("0x" + strAlpha + strColor);
			paintView.setPaintColor((int) colorL);
		}
		StrokeMenu.setVisibility(View.GONE);
	}

	// 点击尺寸选择器按钮时触发
	public void btnStrokeWidthPicker(View v)
	{
		// 如果尺寸选择器为不可视，则进行操作
		if (StrokeMenu.getVisibility() == View.GONE)
		{
			ColorMenu.setVisibility(View.GONE);
			StrokeMenu.setVisibility(View.VISIBLE);
		} else
		// 如果尺寸选择器可视，则隐藏
		{
			StrokeMenu.setVisibility(View.GONE);
		}
	}

	public void btnUndo(View v)
	{
		// The shared counter rises on every press, whether or not the undo succeeds, and only the
		// tenth press sets isUndo; the count is shown in a toast. The button is then enabled or
		// greyed out according to what PaintView.undo returns.
		PaintConstracts.recoverSteps++;

		if (PaintConstracts.recoverSteps == 10)
		{
			PaintConstracts.isUndo = true;
		}
		showToast(String.valueOf(PaintConstracts.recoverSteps));
		if (paintView.undo())
		{
			v.setBackgroundResource(R.mipmap.viewer_btn_pen_undo);
			v.setEnabled(true);
		} else
		{
			v.setBackgroundResource(R.mipmap.viewer_btn_pen_undo_not_use);
			v.setEnabled(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		//记录当前是左页还是右页
		boolean isNextPage = paintView.getPagePos();
		
		// Size is read again because width and height swap on rotation; screenState 1 means
		// landscape and 0 means portrait.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;				//屏幕高
		screenWidth = dm.widthPixels;				//屏幕宽
		int screenState = 0;
		if(bookState.isLandscape())
			screenState = 1;
		// Upright, a slot with no page (before page 1 of a book with a cover, after the last page)
		// gives way to the pair's other page.
		if (screenState == 0 && !BookUtil.checkValidPageNo(false, bookState.haveCover, bookState.pageCounts, isNextPage ? pageNum + 1 : pageNum)) {
			isNextPage = !isNextPage;
		}
		// Both views are reset with the same side so the page image and the strokes stay aligned.
		backgroundView.resetView(screenWidth,screenHeight,screenState,isNextPage);
		paintView.resetView(screenState,isNextPage);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bookState = ViewerBookState.getInstance();
		pageNum = 0;
		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				pageNum = bundle.getInt("pageNum");
			}
		}
		// Pages pair as the reader's landscape spread in both orientations: with a cover (0,1),
		// (2,3)..., without (1,2), (3,4)... In portrait a right page handed in is moved to the left
		// one before it and shown alone. In landscape the page handed in is already the left page.
		boolean isNextPage = BookUtil.getLeftRightPageNoByPageNo(true, bookState.haveCover, bookState.pageCounts, pageNum)[0] < pageNum;
		if(isNextPage){
			pageNum--;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pen);
		activiyHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// 290: PaintView 通知可以撤销
				if(msg.what == 290)
				{
					btnUndo.setEnabled(true);
					btnUndo.setBackgroundResource(R.mipmap.viewer_btn_pen_undo);
				}
			}
		};

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;				//屏幕高
		screenWidth = dm.widthPixels;				//屏幕宽
		int screenState = 0;
		if(bookState.isLandscape())
			screenState = 1;
		FrameLayout rootFrameLayout = (FrameLayout)findViewById(R.id.Frame);
		backgroundView = new BackgroundView(getApplicationContext(),screenWidth,screenHeight,screenState,pageNum);
		highPicView = new HighPicView(getApplicationContext());
		ObjectInputStream ois = null;
		PagePaintContent ppc = null;
		PagePaintContent ppc2 = null;
		// Strokes are read for the left page and the page after it, each from its own file under
		// the book id. Any exception, such as a missing file for either page, leaves both null, so
		// when the second read fails the left page's strokes are not shown either.
		try
		{
			ois = new ObjectInputStream(new FileInputStream(FileTool.getPaintFilePath(bookState.bookId, pageNum)));
			ppc = (PagePaintContent) ois.readObject();
			ois.close();
			
			ois = new ObjectInputStream(new FileInputStream(FileTool.getPaintFilePath(bookState.bookId, (pageNum+1))));
			ppc2 = (PagePaintContent) ois.readObject();
			ois.close();
			//如果当前选中page已paint过，则ppc为page的paint内容
			//ppc2为下一页paint内容
		} catch (Exception e)
		{
			ppc = null;
			ppc2 = null;
			// 两页均为空
			if (ois != null)
			{
				try
				{
					ois.close();
				} catch (IOException ignored)
				{
				}
			}
		}
		// PaintView takes the background view, both saved contents and the left page number. It is
		// built on the left page and moves to the right one only in the portrait case below.
		paintView = new PaintView(getApplicationContext(),activiyHandler, backgroundView,ppc,ppc2,pageNum);
		// In portrait one page shows: the pair's right page when that page was handed in.
		if(screenState == 0 && isNextPage){
			backgroundView.resetView(screenWidth,screenHeight,screenState,true);
			paintView.resetView(screenState,true);
		}
		
		// Later children of a FrameLayout draw on top, so strokes cover the page image and
		// PaintView receives touches first.
		rootFrameLayout.addView(backgroundView);
		rootFrameLayout.addView(highPicView);
		rootFrameLayout.addView(paintView);
		topBar = (RelativeLayout) findViewById(R.id.layout_bookmark1);
		menuBar = (LinearLayout) findViewById(R.id.MenuBar);
		StrokeMenu = (LinearLayout) findViewById(R.id.StrokeMenu);
		ColorMenu = (LinearLayout) findViewById(R.id.ColorMenu);
		penMenu = (LinearLayout) findViewById(R.id.penMenu);
		eraserMenu = (LinearLayout) findViewById(R.id.eraserMenu);
		btnPen = (ImageButton) findViewById(R.id.btnPen);
		// 初始时添加铅笔选择效果，防止不能选中铅笔
		btnPen.setBackgroundResource(R.mipmap.viewer_btn_curbe_line_selected);
		btnEraser = (ImageButton) findViewById(R.id.btnEraser);
		btnColor = findViewById(R.id.btnColor);
		btnUndo = (ImageButton) findViewById(R.id.btnUndo);
		
		// The initial undo state comes from the shared paintNum, not from the strokes just loaded.
		if (PaintConstracts.paintNum > 0)
		{
			btnUndo.setEnabled(true);
			btnUndo.setBackgroundResource(R.mipmap.viewer_btn_pen_undo);
		} else
		{
			btnUndo.setEnabled(false);
			btnUndo.setBackgroundResource(R.mipmap.viewer_btn_pen_undo_not_use);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)// 按下菜单键切换工具栏显示
		{
			int visible = topBar.getVisibility();
			if (visible == View.GONE)
			{
				topBar.setVisibility(View.VISIBLE);
				menuBar.setVisibility(View.VISIBLE);
			} else
			{
				topBar.setVisibility(View.GONE);
				menuBar.setVisibility(View.GONE);
				StrokeMenu.setVisibility(View.GONE);
				ColorMenu.setVisibility(View.GONE);
			}
		}
		// The event is always passed on, so the menu key also keeps its default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		// Strokes are written on every pause, including when btnRelease finishes the activity; a
		// failed write is only logged.
		try {
			paintView.savePagePaint();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onStop()
	{
		// These flags are static and would otherwise carry over into the next PaintActivity;
		// paintNum, recoverSteps and picBaseZoomNum keep their values.
		PaintConstracts.isEarse = false;
		PaintConstracts.isUndo = false;
		PaintConstracts.isRecoverOver = false;
		
		super.onStop();
	}



	// 用以显示toast
	private void showToast(String text)
	{
		// One toast is reused, so quick repeated undo presses update its text instead of queueing
		// several toasts.
		if (mToast == null)
		{
			mToast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
		} else
		{
			mToast.setText(text);
		}
		mToast.show();
	}

}
