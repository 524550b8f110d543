/*
 * Declares the contract for a page overlay built on RelativeLayout. A concrete subclass gets its
 * media entity, book activity and shared book state through initParams. It must then supply link
 * hit-testing and click handling, link placement, embedded video show, hide and pause,
 * audio-region highlighting by URL index, link image refresh, and starting and stopping the blink.
 */
package com.bravano.vvportal.viewer.push.lcy.ui;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravano.vvportal.viewer.push.lcy.entity.MediaBaseEntity;
import com.bravano.vvportal.viewer.push.turning.BookActivity;
import com.bravano.vvportal.viewer.push.turning.ViewerBookState;

/**
 * onClick from View.OnClickListener is not implemented here, so each concrete subclass must
 * provide it as well.
 */
public abstract class PageBox extends RelativeLayout implements View.OnClickListener {

	public MediaBaseEntity mMediaEntity; // 媒体实体

	public PageBox(Context context) {
		super(context);
	}

	public abstract void clickLink(View v);

	public abstract boolean checkInLinkRect(float clickX, float clickY);

	public abstract void hiddenEmbedVideoView();

	public abstract void showEmbedVideoView();

	public abstract void setLinkPosition();

	public abstract void initParams(MediaBaseEntity mMediaEntity, BookActivity activity, ViewerBookState viewerBookState, boolean isPlayRight);

	public abstract void showAudioAnimRectColorByUrlIndex(int urlIndex);

	public abstract void hiddenAudioAnimRectColor();

	public abstract void refreshLinkImage(int mediaId, int currentPage);

	public abstract void startBlink();

	public abstract void pauseVideoMedia();
	
	public abstract void stopBlink();
}
