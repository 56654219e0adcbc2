/*
 * Reads the activity's default display metrics to give the screen width in pixels for flag 0, the
 * height for flag 1, or -1 for any other flag.
 */
package com.zalratec;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class readfunc {

	private Context mcontext = null;
	
	private Activity mactivity = null;
	
	public readfunc(Context context,Activity activity) 
	{
		mcontext = context;
		mactivity = activity;
	}
	
	public int getScreenWH(int flag)
	{
		DisplayMetrics dm = new DisplayMetrics();  
		mactivity.getWindowManager().getDefaultDisplay().getMetrics(dm);  
		int screenWidth = dm.widthPixels;  
		int screenHeight = dm.heightPixels; 	 
		
		if( 0 == flag ){
			return screenWidth;
		}else if( 1 == flag ){
			return screenHeight;
		}
		
		return -1;
	}
}
