/*
 * Plain holder that passes a render view, its display mode and its user id to a setup call as one
 * value.
 */
package com.evvilio.rtc.video;

import android.view.SurfaceView;

/**
 * 视频显示属性：渲染视图、显示模式与所属用户。
 */
public class BMVideoCanvas {
	public SurfaceView view;
	public int renderMode;
	public String uid;

	public BMVideoCanvas(SurfaceView view, int renderMode, String uid) {
		this.view = view;
		this.renderMode = renderMode;
		this.uid = uid;
	}
}
