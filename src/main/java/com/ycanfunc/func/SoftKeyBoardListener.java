/*
 * Detects the soft keyboard from changes in the window's visible height, which a global layout
 * listener on the Activity's decor view reports.
 */
package com.ycanfunc.func;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 软键盘弹出/收起监听：窗口可见高度变小为弹出，变回为收起
 */
public class SoftKeyBoardListener {
	
	//高度变化超过此值才算软键盘
	private static final int KEYBOARD_MIN_HEIGHT = 200;
	
	private View mRootView = null;
	private int mVisibleHeight = 0;
	private OnSoftKeyBoardChangeListener mListener = null;
	
	public interface OnSoftKeyBoardChangeListener {
		void keyBoardShow(int height);
		
		void keyBoardHide(int height);
	}
	
	private SoftKeyBoardListener(Activity activity) {
		mRootView = activity.getWindow().getDecorView();
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				mRootView.getWindowVisibleDisplayFrame(r);
				int visibleHeight = r.height();
				if (mVisibleHeight == 0) {
					mVisibleHeight = visibleHeight;
					return;
				}
				// Only jumps larger than 200 px count, and the baseline moves only when a callback
				// fires. For example, a drop from 1920 to 1100 reports keyBoardShow(820), and
				// going back to 1920 reports keyBoardHide(820).
				if (mVisibleHeight - visibleHeight > KEYBOARD_MIN_HEIGHT) {
					if (mListener != null) {
						mListener.keyBoardShow(mVisibleHeight - visibleHeight);
					}
					mVisibleHeight = visibleHeight;
				} else if (visibleHeight - mVisibleHeight > KEYBOARD_MIN_HEIGHT) {
					if (mListener != null) {
						mListener.keyBoardHide(visibleHeight - mVisibleHeight);
					}
					mVisibleHeight = visibleHeight;
				}
			}
		});
	}
	
	public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
		SoftKeyBoardListener softKeyBoardListener = new SoftKeyBoardListener(activity);
		// The listener is set after registration; layouts that run before that are measured but
		// not reported.
		softKeyBoardListener.mListener = listener;
	}
}
