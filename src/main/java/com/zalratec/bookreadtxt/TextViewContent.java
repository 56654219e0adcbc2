/*
 * Holds one piece of page text with its bounding rectangle and an index string; the constructor
 * starts with an empty Rect, so GetRect returns null only after SetRect(null).
 */
package com.zalratec.bookreadtxt;

import android.graphics.Rect;

public class TextViewContent {

	private String mstrText;
	
	private Rect mrect = null;//x,y,right,bottom 
	
	private String mStrTextIndex = "";
	
	public TextViewContent()
	{
		if(mrect == null) 
		{
			mrect = new Rect();
		}
	}
	
	public void SetStrText(String strText)
	{
		mstrText = strText;
	}
	
	public String GetStrText()
	{		
		return mstrText;
	}
	
	public void SetRect(Rect rect)
	{
		mrect = rect;
	}
	
	public Rect GetRect()
	{
		return mrect;
	}
	
	public void SetTextIndex(String strTextIndex_)
	{
		mStrTextIndex = strTextIndex_;
	}
	
	public String GetTextIndex()
	{
		return mStrTextIndex;
	}
	
	
	
}
