/*
 * Holds a context and a leave-time threshold of 30, and gives the current time in milliseconds
 * since the epoch.
 */
package com.jalriria;

import android.content.Context;

import java.util.Date;

public class readtimemonitor {
	public static final int STOPTIME = 30;		//离开app的等待时间，超过这个数值之内翻页跟以前是同一次阅读内容，否则新的
	
	private Context m_Context = null;
	
	//构造函数
	public readtimemonitor(Context context) {
		m_Context = context;
	}
	
	//获得当前时间
	public long CurDataTime() {
		return new Date().getTime();
	}
}
