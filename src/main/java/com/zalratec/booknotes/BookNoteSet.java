/*
 * Holds drawing settings for notes in static fields, so every instance reads and changes the same
 * pen widths and current highlight colour. The width table is indexed by note type minus one.
 */
package com.zalratec.booknotes;

import android.content.Context;

public class BookNoteSet {
	
	private Context	context = null;
	
	/**
	 * Sixteen entries cover note types 1 to 16. Type 16 has width 32 and the others have 5.
	 */
	private static float [] NotePaintW = {5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,32};
	/**
	 * 高亮划线颜色，格式：透明度,红,绿,蓝
	 * 默认红色
	 * #FF0000 -- 255,0,0
	 * #FF6600 -- 255,102,0
	 * #228B22 -- 34,139,34
	 */
	public static String [] NotePaintColor =  {"130,255,0,0","130,255,102,0","130,34,139,34"};
	private static String CurNotePaintColor = NotePaintColor[0];
	
	/**
	 * 批注类型
	 */
	private BookNoteType mBookNoteType = null;
	
	public BookNoteSet(Context mcontext){
		context = mcontext;
		
		if (mBookNoteType == null){
			mBookNoteType = new BookNoteType(mcontext);
		}
	}
	
	public float getBookNotePaintW(int lnotetype)
	{
		// Type 1 reads index 0. A type of 0 or 17 throws ArrayIndexOutOfBoundsException.
		return NotePaintW[lnotetype-1];
	}
	
	public void setBookNotePaintW(int lnotetype, float fpaintw)
	{
		NotePaintW[lnotetype-1] = fpaintw;
	}
	
	public String getBookNotePaintCol()
	{
		return CurNotePaintColor;
	}
	
	public void setBookNotePaintCol(String strCurBookNoteCol)
	{
		CurNotePaintColor = strCurBookNoteCol;
	}
	
}
