/*
 * Holds shared constant codes for the page viewer: string keys for media parameters, plus separate
 * int code sets for what a region shows, what a click triggers, display formats, audio playback
 * modes and audio button highlight states. The background audio modes 7 to 11 are not at one fixed
 * offset from their foreground counterparts (3 pairs with 7 but 1 pairs with 8), so converting
 * between them needs an explicit mapping.
 */
package com.bravano.vvportal.viewer.push.lcy.util;

public class ConstantsSelf {

	public final static String KEY_MEDIA_ID = "media_id";
	public final static String KEY_FILE_NAME = "fileName";
	public final static String KEY_MEDIA_PWD = "media_pwd";
	public final static String KEY_START_TIME = "st";
	public final static String KEY_END_TIME = "et";
	public final static String KEY_LOOP_COUNT = "loop_count";
	
	/**
	 * Unlike the other values this is a mutable static, so any code can change the blink interval
	 * for every later reader.
	 */
	public static int LINK_BLINK_TIME = 500;
	/**
	 * Codes in different groups reuse the same numbers; SHOW_RECT_LINK and EVENT_TO_PAGE are both
	 * 1, so a value only means something when compared against constants from its own group.
	 */
	public final static int SHOW_RECT_LINK = 1;
	public final static int SHOW_RECT_AUDIO = 2;
	public final static int SHOW_EMBED_VIDEO = 3;
	public final static int SHOW_EMBED_IMAGE = 4;
	public final static int SHOW_EMBED_TEXT = 5;
	public final static int SHOW_EMBED_WEB = 6;
	
	public final static int EVENT_TO_PAGE = 1;
	public final static int EVENT_RECT_AUDIO = 2;
	public final static int EVENT_FULL_AUDIO = 3;
	public final static int EVENT_FULL_VIDEO = 4;
	public final static int EVENT_FULL_IMAGE = 5;
	public final static int EVENT_FULL_TEXT = 6;
	public final static int EVENT_FULL_WEB = 7;
	public final static int EVENT_BOOK_BGM = 8;
	public final static int EVENT_PAGE_BGM = 9;
	public final static int EVENT_TO_SERVICE = 10;
	
	/**
	 * FORMAT_NONE, like the audio mode and highlight NONE codes, is 0, so an int field that was
	 * never assigned reads as none.
	 */
	public final static int FORMAT_NONE = 0;
	public final static int FORMAT_SHOW_LINK = 1;
	public final static int FORMAT_SHOW_AUDIO = 2;
	public final static int FORMAT_SHOW_IMAGE = 3;
	public final static int FORMAT_SHOW_AUDIO_FIRST = 4;
	public final static int FORMAT_SHOW_AUDIO_SECOND = 5;
	
	public static final int MESSAGE_MUSIC_URL_PLAY_FINISH = 1;
	
	  /**
	   * 无声音
	   */
	  public static final int AUDIO_MODE_NONE = 0;
	  /**
	   * 循环训读
	   */
	  public static final int AUDIO_MODE_LOOP = 1;
	  /**
	   * 区域点击发声
	   */
	  public static final int AUDIO_MODE_RECT_LINK_CLICK = 2;
	  /**
	   * 不带button的跟读模式
	   */
	  public static final int AUDIO_MODE_RECT_AUDIO_CLICK = 3;
	  /**
	   * 全书音乐
	   */
	  public static final int AUDIO_MODE_BOOK_BGM = 4;
	  /**
	   * 页面音乐
	   */
	  public static final int AUDIO_MODE_PAGE_BGM = 5;
	  /**
	   * 带button的跟读模式
	   */
	  public static final int AUDIO_MODE_IMAGE_BUTTON = 6;
	  /**
	   * 后台不带button的跟读模式
	   */
	  public static final int AUDIO_MODE_BACK_RECT_AUDIO_CLICK = 7;
	  /**
	   * 后台循环训读
	   */
	  public static final int AUDIO_MODE_BACK_LOOP = 8;
	  /**
	   * 后台全书音乐
	   */
	  public static final int AUDIO_MODE_BACK_BOOK_BGM = 9;
	  /**
	   * 后台页面音乐
	   */
	  public static final int AUDIO_MODE_BACK_PAGE_BGM = 10;
	  /**
	   * 后台带button的跟读模式
	   */
	  public static final int AUDIO_MODE_BACK_IMAGE_BUTTON = 11;
	  /**
	 * 音频按钮的高亮状态
	 */
	public static final int AUDIO_BUTTON_HIGHLIGHTED_NONE = 0;
	public static final int AUDIO_BUTTON_HIGHLIGHTED_IMAGE = 1;
	public static final int AUDIO_BUTTON_HIGHLIGHTED_LOOP = 2;
	public static final int AUDIO_BUTTON_HIGHLIGHTED_BGM = 3;
}
