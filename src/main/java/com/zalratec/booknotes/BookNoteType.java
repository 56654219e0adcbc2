/*
 * Numbers note kinds from 1 to 16, covering lines, shapes, text, highlight, underline,
 * attachments, pencil, links, signatures and placed text. BookNoteSet indexes its sixteen pen
 * widths by these values minus one, so adding a kind also needs a new width entry there.
 */
package com.zalratec.booknotes;

import android.content.Context;

/**
 * 批注类型
 */
public class BookNoteType {
	
	private Context	context = null;
	
	public BookNoteType(Context mcontext)
	{
		context = mcontext;
	}

	/** 1直线注释 */
	public static final int Comment_Line = 1;
	/** 2箭头注释 */
	public static final int Comment_Arrow = 2;
	/** 3椭圆注释 */
	public static final int Comment_Ellipse = 3;
	/** 4矩形注释 */
	public static final int Comment_Rectangle = 4;
	/** 5多边形注释 */
	public static final int Comment_Polygon = 5;
	/** 6简单拖线注释	 */
	public static final int Comment_PolyLine = 6;
	/** 7文本框注释 */
	public static final int Comment_TextBox = 7;
	/** 8传送文本注释 */
	public static final int Comment_TextCallOut = 8;
	/** 9高亮文本注释 */
	public static final int Comment_HighLightText = 9;
	/** 10下划线文本注释 */
	public static final int Comment_UnderLine = 10;
	/** 11文件附件注释 */
	public static final int Comment_File = 11;
	/** 12便笺注释 */
	public static final int Comment_Note = 12;
	/** 13铅笔型注释 */
	public static final int Comment_Pencil = 13;
	/** 14超级链接注释 */
	public static final int Comment_HyperLink = 14;
	/** 15签章注释 */
	public static final int Comment_Signatrue = 15;
	/** 16文本注释 */
	public static final int Comment_Puttext = 16;
	
	
	
	
}
