/*
 * Draws a 200x200 overlay icon with a line of text while the user drags to seek or change the
 * volume of the playing audio. The calls run in a fixed order. startChange on touch down registers
 * a local broadcast receiver and asks MediaPlayerModel for play info. The reply arrives through
 * AudioInfoViewReceiver into readAudioPlayInfo, and until then changeAudio does nothing. Each
 * changeAudio call picks a drag axis once, sends volume changes at once and only keeps a pending
 * seek. endChange applies that seek and unregisters the receiver.
 */
package com.bravano.vvportal.viewer.push.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.viewer.push.lcy.model.MediaPlayerModel;

public class CustomAudioInfoView extends View
{

	/* 图标一边长，是一个正方形 */
	public final int iconWidth = 200;
	/**
	 * The drawn icon rectangle uses these sizes, not the size of the view.
	 */
	public final int iconHeight = 200;
	
	/* 公共变量 */
	private float originX;
	private float originY;
	private Paint mPaint;
	private Rect mBounds;

	/* 显示内容 */
	private Bitmap infoIcon;
	private Bitmap backIcon;
	private Bitmap frontIcon;
	private Bitmap showIcon;
	private String infoString;
	
	/* 音频操作记录 */
	private int controlType;							/* 控制类型，0为不明确，1为快进时间，2为音量 */
	private final int CONTROL_TYPE_NONE = 0;
	private final int CONTROL_TYPE_TIME = 1;
	private final int CONTROL_TYPE_VOLUME = 2;
	
	/**
	 * Offsets from the values read at startChange, in milliseconds and in volume units from 0 to
	 * 1.
	 */
	private float moveTime;
	private float moveVolume;
	
	private boolean isResponseInfo;						/* 是否已取得音频信息 */
	private int audioStartTime;							/* 音频开始时间 */
	private int audioCrtTime;							/* 音频当前时间 */
	private int audioTotalTime;							/* 音频总时间 */
	private float audioVolume;							/* 音频音量 */
	private int audioLinkId;							/* 音频字段id */
	private int audioUrlIndex;							/* 音频字段(用于动机元件)中音频url的序号 */

	/* 通信receiver */
	private AudioInfoViewReceiver mReceiver;

	
	/* 构造函数 */
	public CustomAudioInfoView(Context context) {
		super(context);
		initView();
	}

	public CustomAudioInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	/* 界面初始化 */
	private void initView()
	{
		/* 读入要用的图片 */
		infoIcon = readIcon(R.mipmap.viewer_audio_operate_info);
		backIcon = readIcon(R.mipmap.viewer_audio_operate_back);
		frontIcon = readIcon(R.mipmap.viewer_audio_operate_front);
		
		/* 初始化显示 */
		originX = 0;
		originY = 0;
		// The info icon is shown by default and again after each startChange.
		showIcon = infoIcon;
		infoString = "";
		
		/* 画笔设定初始化 */
		mPaint = new Paint();
		mBounds = new Rect();
	}
	
	private Bitmap readIcon(int resId)
	{
		Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), resId);
		Bitmap iconShow = Bitmap.createScaledBitmap(icon, iconWidth, iconHeight, true);
		return iconShow;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		/* 绘制图标 */
		Rect iconRect = new Rect(0, 0, iconWidth, iconHeight);
		// A null source rect draws the whole bitmap scaled into iconRect.
		canvas.drawBitmap(showIcon, null, iconRect, null);
		
		/* 显示滑动信息 */
		mPaint.setColor(Color.WHITE);
		mPaint.getTextBounds(infoString, 0, infoString.length(), mBounds);

		// 文字
		float textWidth = mBounds.width();
		float textHeight = mBounds.height();
		
		// The text is centred across the icon, with its baseline one text-height above the icon's
		// bottom edge.
		canvas.drawText(infoString, (iconWidth - textWidth) / 2, iconHeight - textHeight, mPaint);
	}

	// 开始滑动改变音视频
	public void startChange(float x, float y)
	{
		/* 初始化位置 */
		originX = x;
		originY = y;
		/* 初始化移动距离 */
		moveTime = 0;
		moveVolume = 0;
		/* 初始化显示 */
		showIcon = infoIcon;
		infoString = "";
		/* 初始化记录变量 */
		controlType = CONTROL_TYPE_NONE;
		isResponseInfo = false;
		
		/* 初始化receiver，读取play中信息 */
		IntentFilter filter = null;
		// A new receiver is made per gesture and must be unregistered in endChange; the request
		// below is sent only after registering, so the reply is not missed.
		mReceiver = new AudioInfoViewReceiver();
		filter = new IntentFilter("com.bravano.vvportal.viewer.media.audio.info.responst");
		BroadcastTool.registerLocalReceiver(mReceiver, filter);
		MediaPlayerModel.getInstance().getAudioPlayInfo();
	}
	
	/* 读取播放状态 */
	private void readAudioPlayInfo(String[] playInfo)
	{
		// Needs exactly six entries: start, current and total time, volume, link id and url index.
		// Empty entries count as 0.
		if(playInfo != null && playInfo.length == 6)
		{
			try
			{
				audioStartTime = TextUtils.isEmpty(playInfo[0]) ? 0 : Integer.parseInt(playInfo[0]);
				audioCrtTime = TextUtils.isEmpty(playInfo[1]) ? 0 : Integer.parseInt(playInfo[1]);
				audioTotalTime = TextUtils.isEmpty(playInfo[2]) ? 0 : Integer.parseInt(playInfo[2]);
				audioVolume = TextUtils.isEmpty(playInfo[3]) ? 0 : Float.parseFloat(playInfo[3]);
				audioLinkId = TextUtils.isEmpty(playInfo[4]) ? 0 : Integer.parseInt(playInfo[4]);
				audioUrlIndex = TextUtils.isEmpty(playInfo[5]) ? 0 : Integer.parseInt(playInfo[5]);
				
				// This is reached only if every entry parses. On a NumberFormatException, fields
				// parsed before the bad one keep their new values, but the flag stays false.
				isResponseInfo = true;
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	// 更改音频
	public void changeAudio(float x, float y) 
	{
		if(isResponseInfo)
		{
			// 本次移动坐标
			float xMove = x - originX;
			// Screen y grows downward, so an upward drag gives a positive yMove.
			float yMove = originY - y;
			// 控制类型判断
			if(controlType == CONTROL_TYPE_NONE)
			{
				float xMoveAbs = xMove > 0 ? xMove : xMove * -1;
				float yMoveAbs = yMove > 0 ? yMove : yMove * -1;
				// The larger axis must pass 10 px. Ties or smaller moves leave the type unset, so
				// later moves can still choose it.
				if(xMoveAbs > yMoveAbs && xMoveAbs > 10)
				{
					controlType = CONTROL_TYPE_TIME;
				}
				else if(yMoveAbs > xMoveAbs && yMoveAbs > 10)
				{
					controlType = CONTROL_TYPE_VOLUME;
				}
			}
			// 根据控制类型，计算时间或音量
			if(controlType == CONTROL_TYPE_TIME)
			{
				// Movement is measured from the touch-down point, so moveTime is the total offset.
				// 100 px equals 30 s; a 50 px drag gives 15000 ms, clamped to between
				// audioStartTime and audioTotalTime.
				moveTime = (xMove / 100) * 30;
				moveTime *= 1000;
				if(audioCrtTime + moveTime < audioStartTime)
				{
					moveTime = audioStartTime - audioCrtTime;
				}
				else if(audioCrtTime + moveTime > audioTotalTime)
				{
					moveTime = audioTotalTime - audioCrtTime;
				}
			}
			else if(controlType == CONTROL_TYPE_VOLUME)
			{
				// 100 px equals 0.3 of volume. From 0.5, a 200 px upward drag gives 0.6, which is
				// clamped to 0.5 so the total stays at 1.
				moveVolume = (yMove / 100) * 0.3f;
				if(audioVolume + moveVolume < 0)
				{
					moveVolume = -audioVolume;
				}
				else if(audioVolume + moveVolume > 1)
				{
					moveVolume = 1 - audioVolume;
				}
				// Volume is sent on every move, but audioVolume itself only changes in endChange.
				MediaPlayerModel.getInstance().changeVolumePlay(audioVolume + moveVolume, audioLinkId, audioUrlIndex);
			}
			
			// 更新显示内容
			updateLabelInfo();
			
			// 更新view
			invalidate();
		}
	}
	
	// 手指松开
	public void endChange()
	{
		// 改变时间，音量
		if(controlType == CONTROL_TYPE_TIME)
		{
			// The compound assignment truncates the float sum back to int milliseconds.
			audioCrtTime += moveTime;
		}
		else if(controlType == CONTROL_TYPE_VOLUME)
		{
			audioVolume += moveVolume;
		}
		
		// Only a seek is sent here, because volume was already applied during changeAudio.
		if(controlType == CONTROL_TYPE_TIME)
		{
			MediaPlayerModel.getInstance().changeTimePlay(audioCrtTime, audioLinkId, audioUrlIndex);
		}
		
		moveTime = 0;
		moveVolume = 0;
		infoString = "";
		controlType = CONTROL_TYPE_NONE;
		
		/* 注销receiver */
		if (mReceiver != null)
		{
			BroadcastTool.unregisterLocalReceiver(mReceiver);
		}
	}
	
	/* 根据控制类型、移动值，改变图标，更新显示文字 */
	private void updateLabelInfo()
	{
		if(controlType == CONTROL_TYPE_TIME)
		{
			// A zero offset shows the back icon.
			if(moveTime > 0)
			{
				showIcon = frontIcon;
			}
			else
			{
				showIcon = backIcon;
			}
			// 改为sec
			int currTime = (int)(audioCrtTime + moveTime);
			currTime /= 1000;
			int totalTime = audioTotalTime;
			totalTime /= 1000;
			// Example: 75000 ms becomes 75 s, shown as "1:15".
			infoString = String.format("%d:%02d / %d:%02d", 
					currTime / 60, currTime % 60, totalTime / 60, totalTime % 60);
		}
		else if(controlType == CONTROL_TYPE_VOLUME)
		{
			showIcon = infoIcon;
			// Example: 0.5 plus 0.1 shows as "60%", and %02d pads 5 to "05%".
			int volumeShow = (int)((audioVolume + moveVolume) * 100);
			infoString = String.format("%02d%%", volumeShow);
		}
	}

	/* 取得信息的receiver */
	class AudioInfoViewReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The action must equal the one registered in startChange; the info arrives in the
			// kAudioParamCurrentInfo string array extra.
			if (intent.getAction() == "com.bravano.vvportal.viewer.media.audio.info.responst")
			{
				String[] playInfo = intent.getStringArrayExtra("kAudioParamCurrentInfo");
				readAudioPlayInfo(playInfo);
			}
		}
		
	}
}
