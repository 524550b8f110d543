/*
 * Static counters and flags shared by the paint screen; they outlive each activity instance until
 * something resets them.
 */
package com.bravano.vvportal.viewer.push.paint;

public class PaintConstracts {

	// 笔刷标志位
	public static int paintNum = 0;
	//笔刷撤销次数
	public static int recoverSteps = 0;
	//标记撤销功能是否可以使用
	public static boolean isUndo = false;
	//标记橡皮擦是否开启
	public static boolean isEarse = false;
	//标记撤销后是否被点击了
	public static boolean isRecoverOver = false;
	//当前图片的ratio值
	public static float picBaseZoomNum = 0.0f;
	//普通页最大放大倍数
	public static final int MAX_SCALE_NUM = 4;
}
