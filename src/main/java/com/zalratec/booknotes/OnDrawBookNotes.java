/*
 * Draws saved book notes onto an Android Canvas, either over a PDF page or over a laid-out TXT
 * page. Each note is an XML string parsed by ParseNoteXml, and its attributes (Type, LineWidth,
 * Color, SelTextPos, LineStyle, NoteID, Zoom, PicPath, PutText) decide what is drawn. For PDF
 * pages, ShowPDFBookNote stores the zoom and the scaled page size in fields, then dispatches to a
 * highlight, an underline, or a freehand or shape routine. ShowTXTBookNote does the same for TXT
 * pages using pixel rectangles with no zoom. getNoteBmpCache repeats the shape drawing into an
 * offscreen page-sized bitmap and crops it to the note. It reads mfZoom, PageW and PageH, which
 * only ShowPDFBookNote sets, so that call must run first for the current page and zoom.
 */
package com.zalratec.booknotes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.widget.Toast;

import com.zalratec.bookreadtxt.TextViewContent;
import com.zalratec.ycanbookreader.R;
import com.ycan.PDFFileLib;
import com.ycan.PDFText;
import com.ycanfunc.booknote.ParseNoteXml;
import com.ycanfunc.func.YCanFunc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds drawing resources shared by all notes plus per-page values (mfZoom, PageW, PageH) that
 * every ShowPDFBookNote call overwrites and later calls read.
 */
public class OnDrawBookNotes {
	private Context context = null;	
	/**
	 * Scale from stored page coordinates to screen pixels; it stays 0 until ShowPDFBookNote runs.
	 */
	float mfZoom = 0;
	/**
	 * Page width in screen pixels at mfZoom. Stamp text wraps against it, and the cache bitmap is
	 * sized and clipped by it.
	 */
	private long PageW = 0;
	private long PageH = 0;	

	private PDFFileLib mLib = null;

	/**
	 * Document handle passed back to mLib for every page query.
	 */
	private long mhPDF = 0;

		
	/**
	 * Marker icon drawn next to any note whose XML carries non-empty <Notes> text; only the
	 * three-argument constructor loads it.
	 */
	private Bitmap notetipbmp = null;
	private Paint paintTip = null;

	
	private BookNoteType mBookNoteType = null;
	private BookNoteSet mBookNoteSet = null;
	/**
	 * Stroke width of the dashed selection frame. getNoteBmpCache also uses it as the crop margin
	 * so the frame is not cut off.
	 */
	private int mselectRectLineW = 3;
	private YCanFunc mycanfunc = null;
	
	/**
	 * Stores only the context; the library, tip bitmap, paints and helpers stay null, so only
	 * drawAL, rotateVec and getNoteRect work on such an instance.
	 */
	public OnDrawBookNotes(Context context){
		this.context = context;
		
	}
	
	/**
	 * Builds every resource the drawing methods need: the PDF library and handle, the tip icon
	 * with a smoothing paint, and the helper objects.
	 */
	public OnDrawBookNotes(Context context, PDFFileLib plib, long hpdf){
		this.context = context;
		if(mLib == null){
			mLib = plib;
		}
		if(mBookNoteType == null){
			mBookNoteType = new BookNoteType(context);
		}
		if(mBookNoteSet == null){
			mBookNoteSet = new BookNoteSet(context);
		}		
		
		mhPDF = hpdf;
		if(notetipbmp == null){
			notetipbmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.notetip);
		}
		if(paintTip == null){
			paintTip = new Paint();
			paintTip.setDither(true); // 获取跟清晰的图像采样
			paintTip.setAntiAlias(true); 
			paintTip.setFilterBitmap(true);
		}
		if(mycanfunc == null){
			mycanfunc = new YCanFunc(context);
		}
	}
	
	
	/**
	 * Draws one PDF note. mPDFText may be null, in which case the page's character boxes are
	 * fetched from mLib. booknotecheckid and bshow only affect the freehand and shape path.
	 */
	public void ShowPDFBookNote(Canvas canvas, float fZoom, String mBookNoteDataItemTmp, int CurPage,
			List<PDFText> mPDFText,long booknotecheckid, boolean bshow){
		if(mPDFText == null){
			mPDFText = new ArrayList<PDFText>();
			// Character boxes in unscaled page coordinates; the SelTextPos indices address this
			// list.
			mPDFText = mLib.GetCharArr(mhPDF, CurPage);
		}
		
		mfZoom = fZoom;
		// Scaled size is truncated to whole pixels, e.g. width 595 at zoom 1.5 gives 892.5, stored
		// as 892.
		PageW = (long)(mLib.getOriPageWidth(mhPDF, CurPage) * mfZoom);
		PageH = (long)(mLib.getOriPageHeight(mhPDF, CurPage) * mfZoom);
				
		ParseNoteXml ParseNoteXmltmp = new ParseNoteXml(context);
		ParseNoteXmltmp.ParseNoteXmlData(mBookNoteDataItemTmp);	
		String strType = ParseNoteXmltmp.GetAttributeValue("Type");
		String strLineWidth = ParseNoteXmltmp.GetAttributeValue("LineWidth");
		// LineWidth must be a number, and Color must hold four comma-separated integers. They go
		// to setARGB in alpha, red, green, blue order, so "128,255,255,0" draws half-transparent
		// yellow.
		float nLineWidth = Float.parseFloat(strLineWidth);
		String strColor = ParseNoteXmltmp.GetAttributeValue("Color");
		String[] strColorArry = strColor.split(",");
		int[] PenColors = {
				Integer.parseInt(strColorArry[0]),
				Integer.parseInt(strColorArry[1]),
				Integer.parseInt(strColorArry[2]),
				Integer.parseInt(strColorArry[3])
		};		
		// 高亮
		if(strType.equals(String.valueOf(BookNoteType.Comment_HighLightText))){		
			// Highlight and underline work from character indices; every other Type value falls
			// through to ShowDrawing below.
			ShowPDFHighLight(canvas, mPDFText, ParseNoteXmltmp, PenColors, 
					CurPage);
			
		// 下划线
		}else if(strType.equals(String.valueOf(BookNoteType.Comment_UnderLine))){
			ShowPDFUnderLine(canvas, mPDFText, ParseNoteXmltmp, PenColors, 
					nLineWidth, CurPage);
			
		}else{
			// Freehand strokes, shapes, images and text stamps carry explicit coordinates instead
			// of text indices.
			ShowDrawing(canvas,strType,ParseNoteXmltmp,PenColors,nLineWidth,booknotecheckid,bshow);
		}
	}
		
	
	/**
	 * Fills one rectangle per text line covering the selected characters, scaling page coordinates
	 * by mfZoom, and adds the tip icon when the note has text.
	 */
	private void ShowPDFHighLight(Canvas canvas, List<PDFText> mPDFText,
			ParseNoteXml ParseNoteXmltmp, int[] PenColors, int CurPage) {	

		Paint paint = new Paint();
		paint.setAntiAlias(true);// 去抖动
		paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);

		Point pttip = new Point();
		
		String strData = ParseNoteXmltmp.GetXmlData();
		// The note text is cut from "<Notes>" to the end, then the 7 characters of "<Notes>" and
		// the last 8 characters (the length of "</Notes>") are dropped. For example,
		// "...<Notes>abc</Notes>" gives "abc". This relies on the data ending right after the
		// closing tag.
		int NotesPos = strData.indexOf("<Notes>");
		String strNotes = "";
		if(NotesPos != -1){				
			strNotes = strData.substring(NotesPos, strData.length());					
			strNotes = strNotes.substring(7, strNotes.length() - 8);
		}
			
		
		// SelTextPos is "start,end" as indices into mPDFText; start is larger when the selection
		// was made backward.
		String strTextPos = ParseNoteXmltmp.GetAttributeValue("SelTextPos");
		String[] strTextPosArry = strTextPos.split(",");
		int StartPos = Integer.parseInt(strTextPosArry[0]);
		int EndPos = Integer.parseInt(strTextPosArry[1]);
		
		
		//筛选有效坐标的文本内容（）		
		if (StartPos < 0 || EndPos < 0) {
			return;
		}

		// In both branches the tip lands on the character where the selection ended. For "40,25"
		// the range becomes 25..40 and the tip sits at the left edge of character 25; for "25,40"
		// it sits at the right edge of character 40.
		if (StartPos > EndPos) {
			int lTemp = EndPos;
			EndPos = StartPos;
			StartPos = lTemp;
			
			pttip.x = (int)mPDFText.get(StartPos).GetTextLeft();
			// The tip is centred vertically on the character, e.g. top 100 and bottom 112 give y
			// 106.
			pttip.y = (int)mPDFText.get(StartPos).GetTextTop()+
					(int)(Math.abs(mPDFText.get(StartPos).GetTextTop()-mPDFText.get(StartPos).GetTextBottom())/2);
		}else{
			pttip.x = (int)mPDFText.get(EndPos).GetTextRight();
			pttip.y = (int)mPDFText.get(EndPos).GetTextTop()+
				(int)(Math.abs(mPDFText.get(EndPos).GetTextTop()-mPDFText.get(EndPos).GetTextBottom())/2);			
		}

		// 拼各小碎块为连续的范围，
		List<Rect> vtfirstPt = new ArrayList<Rect>();
		// Boxes are collected per line until a "\r" marker, then one rectangle spans from the
		// first box's left and top to the last box's right, using the first box's bottom.
		int pos = StartPos;
		PDFText node = null;
		
		while (pos <= EndPos) {
			node = mPDFText.get(pos);
			pos++;
			String strText = node.GetStrText();			
			if (strText.equalsIgnoreCase("\r")) {
				// The element after each line marker is skipped as well, so it is neither grouped
				// nor drawn.
				pos++; // span
				// 绘制上一行的点集
				if (vtfirstPt.size() > 0) {
					Rect rectStart = vtfirstPt.get(0);
					Rect rectEnd = vtfirstPt.get(vtfirstPt.size() - 1);
					// Only the first box's top and bottom set the height, so a taller glyph later
					// in the line extends outside the fill.
					canvas.drawRect(rectStart.left * mfZoom,
							rectStart.top * mfZoom, rectEnd.right * mfZoom,
							rectStart.bottom * mfZoom, paint);
					vtfirstPt.clear();
				}
			} else {
				Rect mrect = new Rect((int)node.GetTextLeft(), (int)node.GetTextTop(),
						(int)node.GetTextRight(), (int)node.GetTextBottom());
				// 收集起始点到缓存列表
				vtfirstPt.add(mrect);
			}				
		}

		// 绘制最后一行的点集
		if (vtfirstPt.size() > 0) {
			// The selection's last line has no trailing "\r", so its boxes are flushed here.
			Rect rectStart = vtfirstPt.get(0);
			Rect rectEnd = vtfirstPt.get(vtfirstPt.size() - 1);
			canvas.drawRect(rectStart.left * mfZoom, rectStart.top * mfZoom,
					rectEnd.right * mfZoom, rectStart.bottom * mfZoom, paint);
			vtfirstPt.clear();
		}		
		
		// 标签
		if (strNotes != null && !strNotes.equals("")) {
			// strNotes starts as "" and is never null, so only an empty note text suppresses the
			// icon. The icon's left edge sits on the tip and it is centred vertically on it.
			float ptleft = pttip.x * mfZoom;
			float pttop = pttip.y * mfZoom;
			canvas.drawBitmap(notetipbmp, ptleft,pttop-notetipbmp.getHeight()/2, paintTip);
		}
		

	}
	
	/**
	 * Draws an underline under each selected line. LineStyle "0" is solid, "1" is wavy and "2" is
	 * dashed; any other value draws only the tip icon.
	 */
	private void ShowPDFUnderLine(Canvas canvas, List<PDFText> mPDFText,
			ParseNoteXml ParseNoteXmltmp, int[] PenColors, float nLineWidth,
			int CurPage) {

		String strLineStyle = ParseNoteXmltmp.GetAttributeValue("LineStyle");
		Paint	paint = new Paint();
		paint.setAntiAlias(true);// 去抖动
		paint.setStrokeWidth(nLineWidth);
			
		if (strLineStyle.equalsIgnoreCase("2")) {  //虚线
			paint.setStyle(Paint.Style.STROKE);
			// Dash pattern of 20 px on and 5 px off, starting 1 px into the pattern. The dash
			// effect matters only for style "2", which is drawn as a Path below.
			PathEffect effects = new DashPathEffect(new float[] { 20, 5, 20, 5 },
					1); // 第一个float数组中元素必须为偶数个，
			// 否则会抛出异常：ArrayIndexOutOfBoundsException
			paint.setPathEffect(effects);
		}		
		paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);	
		Point pttip = new Point();
		
		String strData = ParseNoteXmltmp.GetXmlData();
		int NotesPos = strData.indexOf("<Notes>");
		String strNotes = "";
		if(NotesPos != -1){				
			strNotes = strData.substring(NotesPos, strData.length());					
			strNotes = strNotes.substring(7, strNotes.length() - 8);
		}
		String strTextPos = ParseNoteXmltmp.GetAttributeValue("SelTextPos");
		String[] strTextPosArry = strTextPos.split(",");
		int StartPos = Integer.parseInt(strTextPosArry[0]);
		int EndPos = Integer.parseInt(strTextPosArry[1]);

		// 筛选有效坐标的文本内容
		// 如果没有数据
		if (StartPos < 0 || EndPos < 0) {
			return;
		}

		// 反序
		if (StartPos > EndPos) {
			int lTemp = EndPos;
			EndPos = StartPos;
			StartPos = lTemp;
			
			pttip.x = (int)mPDFText.get(StartPos).GetTextLeft();
			pttip.y = (int)mPDFText.get(StartPos).GetTextTop()+
					(int)(Math.abs(mPDFText.get(StartPos).GetTextTop()-mPDFText.get(StartPos).GetTextBottom())/2);
		}else{
			pttip.x = (int)mPDFText.get(EndPos).GetTextRight();
			pttip.y = (int)(mPDFText.get(EndPos).GetTextTop())+
					(int)(Math.abs(mPDFText.get(EndPos).GetTextTop()-mPDFText.get(EndPos).GetTextBottom())/2);			
		}

		// 拼各小碎块为连续的范围，
		int pos = StartPos;
		// l holds the left edge of the first box on the current line; r and b hold the right and
		// bottom of the latest box. Each "\r" emits the pair (l,b)-(r,b).
		long r = 0;	
		long b = 0;	
		long l = 0;

		PDFText node = null;
		boolean bleft = false;
		Vector<Point> ptArr = new Vector<Point>();
		while (pos <= EndPos) {
			node = mPDFText.get(pos);
			pos++;
			String strText = node.GetStrText();

			// 如果是行标识
			if (strText.equalsIgnoreCase("\r")) {
				// As with highlight, the element after the marker is skipped.
				pos++; // 跳过span(格式化字符处理)
				Point startpt = new Point();
				startpt.set((int) l, (int) b);
				ptArr.add(startpt);
				
				Point endpt = new Point();
				endpt.set((int) r, (int) b);
				ptArr.add(endpt);

				// Clearing bleft makes the next box's left edge the start of the new line.
				bleft = false;
			} else {
				r = (long) node.GetTextRight();
				b = (long) node.GetTextBottom();
				
				// 若是新的行
				if (!bleft) {
					l = (long) node.GetTextLeft();
					bleft = true;
				}
			}
		}

		// Wave segments are 13 px wide and 10 px tall in screen pixels and are not scaled by the
		// zoom.
		float wavylineStartx = 0, wavylineStarty = 0, wavylineEndx = 0, wavylineEndy = 0,swingx = 13, swingy = 10;
		boolean linefinishflag = true;

		// 最后一行，补上收集的最后一个点,
		Point startpt = new Point();
		// The last line has no "\r", so its pair is appended here; ptArr therefore holds an even
		// number of points.
		startpt.set((int) l, (int) b);
		ptArr.add(startpt);
		Point endpt = new Point();
		endpt.set((int) r, (int) b);
		ptArr.add(endpt);

		// 根据多组 点集，绘制下划线/波浪线
		int count = ptArr.size();

		// The points are consumed two at a time as (start, end) of one line's underline.
		for (int i = 0; i < count - 1; i += 2) {
			Point pt0 = ptArr.get(i);
			Point pt1 = ptArr.get(i + 1);

			wavylineStartx = pt0.x * mfZoom;
			wavylineStarty = pt0.y * mfZoom;	
			
			// 实线
			if (strLineStyle.equalsIgnoreCase("0")) {
				canvas.drawLine(pt0.x * mfZoom, pt0.y * mfZoom,
						pt1.x * mfZoom, pt1.y * mfZoom, paint);
			}
			// 波浪线
			else if (strLineStyle.equalsIgnoreCase("1")) {

				// The zigzag alternates between +10 and -10 px vertically until x reaches the
				// scaled end. From x 100 to 130 it draws segments ending at 113, 126 and 139, so
				// it can overshoot by up to 13 px. It draws at least one segment even when the
				// line is shorter than that.
				while (linefinishflag) {
					wavylineEndx = wavylineStartx + swingx;
					wavylineEndy = wavylineStarty + swingy;
					canvas.drawLine((int) wavylineStartx, (int) wavylineStarty, (int) wavylineEndx,
							(int) wavylineEndy, paint);
					wavylineStartx = wavylineEndx;
					wavylineStarty = wavylineEndy;
					if (wavylineStartx >= (pt1.x * mfZoom)) {
						linefinishflag = false;
					}
					swingy = -swingy;
				}

				// The flag and the swing are reset so the next line's wave again starts downward
				// from its baseline.
				linefinishflag = true;
				swingy = 10;
			}
			// 虚线
			else if (strLineStyle.equalsIgnoreCase("2")) {
				
				// The dashed style is drawn as a Path stroked with the paint that carries the dash
				// effect set above.
				Path path = new Path();
				path.moveTo(pt0.x * mfZoom, pt0.y * mfZoom);  
				path.lineTo(pt1.x * mfZoom, pt1.y * mfZoom);  	
				canvas.drawPath(path, paint);  						
			}

		}

		// 标签
		if (strNotes != null && !strNotes.equals("")) {
			float ptleft = pttip.x * mfZoom;
			float pttop = pttip.y * mfZoom;
			canvas.drawBitmap(notetipbmp, ptleft,pttop-notetipbmp.getHeight()/2, paintTip);
		}

	}

	
	/**
	 * Draws one note on a TXT page. Rectangles are already in view pixels, so no zoom applies.
	 * FirstWorPos is the page's first absolute word position and LastWorPos the next page's first.
	 * Types other than highlight and underline draw nothing.
	 */
	public void ShowTXTBookNote(Canvas canvas, String mBookNoteDataItemTmp, int CurPage,
			List<TextViewContent> mPDFText, int FirstWorPos, int LastWorPos){
		
		
		ParseNoteXml ParseNoteXmltmp = new ParseNoteXml(context);
		ParseNoteXmltmp.ParseNoteXmlData(mBookNoteDataItemTmp);		
		String strType = ParseNoteXmltmp.GetAttributeValue("Type");
		String strLineWidth = ParseNoteXmltmp.GetAttributeValue("LineWidth");
		float nLineWidth = Float.parseFloat(strLineWidth);
		String strColor = ParseNoteXmltmp.GetAttributeValue("Color");
		String[] strColorArry = strColor.split(",");
		int[] PenColors = {
				Integer.parseInt(strColorArry[0]),
				Integer.parseInt(strColorArry[1]),
				Integer.parseInt(strColorArry[2]),
				Integer.parseInt(strColorArry[3])
		};	
		// 高亮
		if(strType.equals(String.valueOf(BookNoteType.Comment_HighLightText))){		
					
			// nLineWidth is passed through but the highlight fill does not use it.
			ShowTXTHighLight(canvas, mPDFText, ParseNoteXmltmp, PenColors, nLineWidth, 
					CurPage, FirstWorPos, LastWorPos);			
		// 下划线
		}else if(strType.equals(String.valueOf(BookNoteType.Comment_UnderLine))){
			
			ShowTXTUnderLine(canvas, mPDFText, ParseNoteXmltmp, PenColors, nLineWidth, 
					CurPage, FirstWorPos, LastWorPos);					
		}
	}

	/**
	 * Highlights the part of a TXT note visible on this page, merging word rectangles into one
	 * filled band per visual line.
	 */
	private void ShowTXTHighLight(Canvas canvas, 
			List<TextViewContent> mPDFText, ParseNoteXml ParseNoteXmltmp,
			int[] PenColors, float nLineWidth, int CurPage,
			int FirstWorPos, int LastWorPos) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);// 去抖动
		paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);
		
		Point pttip = new Point();
		
		// The note text is extracted the same way as for PDF notes, dropping the 7-character
		// opening tag and the final 8 characters.
		String strData = ParseNoteXmltmp.GetXmlData();
		int NotesPos = strData.indexOf("<Notes>");
		String strNotes = "";
		if(NotesPos != -1){				
			strNotes = strData.substring(NotesPos, strData.length());					
			strNotes = strNotes.substring(7, strNotes.length() - 8);
		}
		
		
		String strTextPos = ParseNoteXmltmp.GetAttributeValue("SelTextPos");
		String[] strTextPosArry = strTextPos.split(",");
		int StartTextPos = Integer.parseInt(strTextPosArry[0]);
		int EndTextPos = Integer.parseInt(strTextPosArry[1]);
		// A backward selection is put in order before it is clipped to the page.
		boolean bReverse = StartTextPos > EndTextPos;
		if (bReverse) {
			int lTemp = EndTextPos;
			EndTextPos = StartTextPos;
			StartTextPos = lTemp;
		}
				
		// The saved positions are absolute in the book. They are clamped to the page's last word
		// (LastWorPos itself is the next page's first) and then shifted by FirstWorPos into list
		// indices. For example, with a selection of 120..140 and a page covering 100..130, the
		// result is indices 20..29.
		if(EndTextPos >= LastWorPos){
			EndTextPos = LastWorPos - 1;
		}
		int StartPos = StartTextPos - FirstWorPos;
		int EndPos = EndTextPos - FirstWorPos;
		// A selection starting on an earlier page is clamped to the page's first word. After that,
		// the guard below can only trip on EndPos, meaning the selection ended before this page.
		if(StartPos < 0){
			StartPos = 0;
		}
		//筛选有效坐标的文本内容（）		
		if (StartPos < 0 || EndPos < 0) {
			return;
		}

		// The tip rule is the same as for PDF: the left of the first word for a backward
		// selection, otherwise the right of the last.
		if (bReverse) {
			pttip.x = mPDFText.get(StartPos).GetRect().left;
			pttip.y = mPDFText.get(StartPos).GetRect().top+
					Math.abs(mPDFText.get(StartPos).GetRect().top-mPDFText.get(StartPos).GetRect().bottom)/2;
		}else{
			pttip.x = mPDFText.get(EndPos).GetRect().right;
			pttip.y = mPDFText.get(EndPos).GetRect().top+
					Math.abs(mPDFText.get(EndPos).GetRect().top-mPDFText.get(EndPos).GetRect().bottom)/2;			
		}

		// 拼各小碎块为连续的范围，
		List<Rect> vtfirstPt = new ArrayList<Rect>();
		// The first word seeds both the line baseline (lLastBottom) and the running rectangle
		// edges.
		int pos = StartPos;
		long lLastBottom = (long)(mPDFText.get(pos).GetRect().bottom+0.5);
		boolean linefeed = false;
		
		//第一个矩形
		long l = (long)(mPDFText.get(pos).GetRect().left+0.5);
		long t = (long)(mPDFText.get(pos).GetRect().top+0.5);
		long r = (long)(mPDFText.get(pos).GetRect().right+0.5);
		long b = (long)(mPDFText.get(pos).GetRect().bottom+0.5);
		TextViewContent node = null;
		
		Region rgn = new Region();

		// Lines are not marked here, so a new line is detected from a change in the bottom edge.
		while (pos <= EndPos) {
			node = mPDFText.get(pos);
			pos++;
			long ll = (int)(node.GetRect().left-0.5);
			long tt = (int)(node.GetRect().top+0.5);
			long rr = (int)(node.GetRect().right+0.5);
			long bb = (int)(node.GetRect().bottom+0.5);
			
			// 判断是否新行，利用前后2个区间的底边差
			if (Math.abs(bb - lLastBottom) > 4) {
				// A bottom that differs by more than 4 px starts a new line. Bottoms of 200 and
				// 203 stay on one line; 200 and 230 do not.
				lLastBottom = bb;
				linefeed = true;
			} 
			// A gap between this word and the previous one is closed by pulling the left edge back
			// to the previous right edge, so a line's band is continuous.
			if ((ll-r) > 0) {								
				ll = r;
			}
				
			//把当前数据存儲在上一個矩形中
			l = ll; 
			// The current word becomes the running rectangle, so r on the next pass is this word's
			// right edge.
			t = tt;
			r = rr;
			b = bb;
			// On a line change the boxes gathered so far are drawn as one band, and the current
			// word starts the new group below.
			if (linefeed) { // 换行则绘制上一行的点集

				// 绘制上一行的点集
				if (vtfirstPt.size() > 0) {
					Rect rectStart = vtfirstPt.get(0);
					Rect rectEnd = vtfirstPt.get(vtfirstPt.size() - 1);
					canvas.drawRect(rectStart.left, rectStart.top, rectEnd.right,
							rectStart.bottom, paint);
					vtfirstPt.clear();
					linefeed = false;
				}
			} 			
			// Every word, including the first of a new line, is added after any flush, so the
			// group never drops a word.
			Rect mrect = new Rect((int)l, (int)t,(int)r, (int)b);
			// 收集起始点到缓存列表
			vtfirstPt.add(mrect);
			
			rgn.op((int)l, (int)t,(int)r, (int)b, Region.Op.UNION);  

		}

		// 绘制最后一行的点集
		if (vtfirstPt.size() > 0) {
			Rect rectStart = vtfirstPt.get(0);
			Rect rectEnd = vtfirstPt.get(vtfirstPt.size() - 1);
			canvas.drawRect(rectStart.left, rectStart.top, rectEnd.right,
					rectStart.bottom, paint);
			vtfirstPt.clear();
		}		
		
		// 标签
		if (strNotes != null && !strNotes.equals("")) {
			float ptleft = pttip.x;
			float pttop = pttip.y;
			canvas.drawBitmap(notetipbmp, ptleft,pttop-notetipbmp.getHeight()/2, paintTip);
		}
	}
	

	/**
	 * Underlines the visible part of a TXT note, using the same page clipping as ShowTXTHighLight
	 * and the same three line styles as ShowPDFUnderLine.
	 */
	private void ShowTXTUnderLine(Canvas canvas, List<TextViewContent> mPDFText,
			ParseNoteXml ParseNoteXmltmp, int[] PenColors, float nLineWidth,
			int CurPage, int FirstWorPos, int LastWorPos) {
		String strLineStyle = ParseNoteXmltmp.GetAttributeValue("LineStyle");
		Paint	paint = new Paint();
		paint.setAntiAlias(true);// 去抖动
		paint.setStrokeWidth(nLineWidth);
			
		if (strLineStyle.equalsIgnoreCase("2")) {  //虚线
			paint.setStyle(Paint.Style.STROKE);
			PathEffect effects = new DashPathEffect(new float[] { 20, 5, 20, 5 },
					1); // 第一个float数组中元素必须为偶数个，
			// 否则会抛出异常：ArrayIndexOutOfBoundsException
			paint.setPathEffect(effects);
		}		
		paint.setARGB(PenColors[0], PenColors[1], PenColors[2], PenColors[3]);	
	
		
		Point pttip = new Point();
		
		String strData = ParseNoteXmltmp.GetXmlData();
		int NotesPos = strData.indexOf("<Notes>");
		String strNotes = "";
		if(NotesPos != -1){				
			strNotes = strData.substring(NotesPos, strData.length());					
			strNotes = strNotes.substring(7, strNotes.length() - 8);
		}
		
		String strTextPos = ParseNoteXmltmp.GetAttributeValue("SelTextPos");
		String[] strTextPosArry = strTextPos.split(",");
		int StartTextPos = Integer.parseInt(strTextPosArry[0]);
		int EndTextPos = Integer.parseInt(strTextPosArry[1]);
		// A backward selection is ordered first, and bReverse is kept for placing the tip.
		boolean bReverse = StartTextPos > EndTextPos;
		if (bReverse) {
			int lTemp = EndTextPos;
			EndTextPos = StartTextPos;
			StartTextPos = lTemp;
		}
		
		// The end is clamped to the page's last word and both ends are turned into list indices,
		// as in ShowTXTHighLight.
		if(EndTextPos >= LastWorPos){
			EndTextPos = LastWorPos - 1;
		}
		int StartPos = StartTextPos - FirstWorPos;
		int EndPos = EndTextPos - FirstWorPos;
		if(StartPos < 0){
			StartPos = 0;
		}
		
		
		// 筛选有效坐标的文本内容
		// 如果没有数据
		if (StartPos < 0 || EndPos < 0) {
			return;
		}

		// 反序
		if (bReverse) {
			pttip.x = mPDFText.get(StartPos).GetRect().left;
			pttip.y = mPDFText.get(StartPos).GetRect().top+
					Math.abs(mPDFText.get(StartPos).GetRect().top-mPDFText.get(StartPos).GetRect().bottom)/2;
		}else{
			pttip.x = mPDFText.get(EndPos).GetRect().right;
			pttip.y = mPDFText.get(EndPos).GetRect().top+
					Math.abs(mPDFText.get(EndPos).GetRect().top-mPDFText.get(EndPos).GetRect().bottom)/2;			
		}

		// 拼各小碎块为连续的范围，
		int pos = StartPos;
		// The underline sits at lLastBottom, which stays the bottom of the first word of each line
		// until the line changes.
		long lLastBottom = (long)(mPDFText.get(pos).GetRect().bottom+0.5);
		long r = (long)(mPDFText.get(pos).GetRect().right+0.5);	//第一个矩形
		long b = (long)(mPDFText.get(pos).GetRect().bottom+0.5);
		long l = (long)(mPDFText.get(pos).GetRect().left+0.5);
		long t = (long)(mPDFText.get(pos).GetRect().top+0.5);
		TextViewContent node = null;
		Vector<Point> ptArr = new Vector<Point>();
		// l and lLastBottom change only on a new line, while r follows every word, so each pair
		// runs from a line's first left edge to its last right edge.
		while (pos <= EndPos) {
			node = mPDFText.get(pos);
			pos++;
			long ll = (int)(node.GetRect().left-0.5);
			long tt = (int)(node.GetRect().top+0.5);
			long rr = (int)(node.GetRect().right+0.5);
			long bb = (int)(node.GetRect().bottom+0.5);
			// Bottoms more than 4 px apart close the previous line and emit its pair before the
			// new line's values are taken.
			if (Math.abs(bb - lLastBottom) > 4) { 
				Point startpt = new Point();
				startpt.set((int) l, (int) lLastBottom);
				ptArr.add(startpt);
				
				Point endpt = new Point();
				endpt.set((int) r, (int) lLastBottom);
				ptArr.add(endpt);

				// 处理新的行
				lLastBottom = bb;
				l = ll;
			}
			// The right edge follows every word, so the last word decides where the underline
			// ends.
			r = rr;
		}

		float wavylineStartx = 0, wavylineStarty = 0, wavylineEndx = 0, wavylineEndy = 0,swingx = 13, swingy = 10;
		boolean linefinishflag = true;

		// 最后一行，补上收集的最后一个点,
		Point startpt = new Point();
		// The final line's pair is appended after the loop, since no line change follows it.
		startpt.set((int) l, (int) lLastBottom);
		ptArr.add(startpt);
		Point endpt = new Point();
		endpt.set((int) r, (int) lLastBottom);
		ptArr.add(endpt);

		// 根据多组 点集，绘制下划线/波浪线
		int count = ptArr.size();

		// Same pairwise drawing as the PDF version, but in raw pixels without zoom.
		for (int i = 0; i < count - 1; i += 2) {
			Point pt0 = ptArr.get(i);
			Point pt1 = ptArr.get(i + 1);

			wavylineStartx = pt0.x;
			wavylineStarty = pt0.y;
			
			// 实线
			if (strLineStyle.equalsIgnoreCase("0")) {
				canvas.drawLine((float)pt0.x, (float)pt0.y,
						(float)pt1.x, (float)pt1.y, paint);
			}
			// 波浪线
			else if (strLineStyle.equalsIgnoreCase("1")) {

				// Same zigzag as the PDF variant: 13 px steps alternating ±10 px until x reaches
				// pt1.x.
				while (linefinishflag) {
					wavylineEndx = wavylineStartx + swingx;
					wavylineEndy = wavylineStarty + swingy;
					canvas.drawLine((int) wavylineStartx, (int) wavylineStarty, (int) wavylineEndx,
							(int) wavylineEndy, paint);
					wavylineStartx = wavylineEndx;
					wavylineStarty = wavylineEndy;
					if (wavylineStartx >= (pt1.x )) {
						linefinishflag = false;
					}
					swingy = -swingy;
				}

				linefinishflag = true;
				swingy = 10;
			}
			// 虚线
			else if (strLineStyle.equalsIgnoreCase("2")) {
				
				Path path = new Path();
				path.moveTo((float)pt0.x, (float) pt0.y);  
				path.lineTo((float)pt1.x, (float) pt1.y);  	
				canvas.drawPath(path, paint);  						
			}

		}

		// 标签
		if (strNotes != null && !strNotes.equals("")) {
			float ptleft = pttip.x;
			float pttop = pttip.y;
			canvas.drawBitmap(notetipbmp, ptleft,pttop-notetipbmp.getHeight()/2, paintTip);
		}
	}
	
	/**
	 * Draws a coordinate-based note (pencil, line, arrow, ellipse, rectangle, image or text
	 * stamp), adds the tip icon, and draws a dashed frame when the note is the checked one.
	 */
	@SuppressLint("NewApi")
	private void ShowDrawing(Canvas canvas,String strType,ParseNoteXml ParseNoteXmltmp,
			int[] PenColors, float nLineWidth,long booknotecheckid,boolean bshow){
		float mstartX = 0, mstartY = 0, mlastX = 0, mlastY = 0;
		Paint paint = new Paint();;
		paint.setAntiAlias(true);// 去抖动
		paint.setDither(true); // 获取跟清晰的图像采样
		paint.setStrokeWidth(nLineWidth);
		
		// NoteID is compared as text here, but as a long further below.
		String strNoteId = ParseNoteXmltmp.GetAttributeValue("NoteID");
		// 当前选中的笔记在显示状态下不在此绘制
		if(strNoteId.equalsIgnoreCase(String.valueOf(booknotecheckid)) && bshow){
			return;
		}
		String strZoom = ParseNoteXmltmp.GetAttributeValue("Zoom");
		String strPicPath = ParseNoteXmltmp.GetAttributeValue("PicPath");
		String strPutText = ParseNoteXmltmp.GetAttributeValue("PutText");		
		
		//解析notedata字符串坐标
		String strData = ParseNoteXmltmp.GetXmlData();
		int NotesPos = strData.indexOf("<Notes>");
		String strNotes = "";
		String strPt = "";
		if(NotesPos != -1){				
			strNotes = strData.substring(NotesPos, strData.length());					
			strNotes = strNotes.substring(7, strNotes.length() - 8);
			// Point values are read only from the part before <Notes>, so numeric-looking note
			// text is never taken as a coordinate.
			strPt = strData.substring(0,NotesPos);
		}else{
			strPt = strData.substring(0,strData.length());
		}
		
		//以正则表达式的方法解析Pt字符串，并保存到ptList中
		Vector<Float> ptList = new Vector<Float>();
		// Each run of text between '>' and the next "</" that holds no '<' or '/' is parsed as a
		// float, in document order. For example, "<X>12.5</X><Y>40</Y>" gives [12.5, 40]. Text
		// that is not a number throws NumberFormatException.
		Pattern patt = Pattern.compile(">([^</]+)</");  				
	    Matcher m = patt.matcher(strPt);  	    
	    while(m.find()){
	    	ptList.add(Float.valueOf(m.group(1)));
	    }
	    
	    //显示当前笔记在视图中的选定标识为虚线矩形框
	    //将坐标点集的最大，最小区域确定，在后就可以画虚线矩形选定框。
	    Rect noterect = getNoteRect(ptList, mfZoom);

	    //选定笔记的标签
		PointF  pttip = new PointF();  
		// The tip goes to the lowest point (largest y), with ties going to the later point because
		// of <=. At least two values must be present.
		pttip.x = ptList.get(0);
		pttip.y = ptList.get(1);
		// The loop starts at index 3 and steps by two, so it visits only y values; separator pairs
		// have y -1 and never win over real points.
		for(int n = 3; n < ptList.size(); n=n+2){
			if(pttip.y <= ptList.get(n)){
				pttip.y = ptList.get(n);
				pttip.x = ptList.get(n-1);
			}
		}
		// The tip is scaled once here. The image branch below shifts it further in screen pixels.
		pttip.x = pttip.x * mfZoom;						
		pttip.y = pttip.y * mfZoom;

		// 铅笔
		if(strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Pencil))){
			paint.setStrokeJoin(Paint.Join.ROUND);    
	        paint.setStrokeCap(Paint.Cap.ROUND);   

	        paint.setStyle(Paint.Style.STROKE);    
	        paint.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]); 	        
	        
	        ArrayList<ArrayList<PointF>> m_Drawing = new ArrayList<ArrayList<PointF>>();
	        ArrayList<PointF> arrPoint = new ArrayList<PointF>();
	        
	        // Values come in x,y pairs, and a (-1,-1) pair ends a stroke. Points after the last
	        // separator are never added to m_Drawing. For example, [10,10,20,20,-1,-1,5,5,-1,-1]
	        // gives one two-point stroke and one single-point stroke.
	        int ptlistlen = ptList.size();
	        for(int i=0; i < ptlistlen; i++){
	        	float ptx = ptList.get(i);
	        	// ++i takes the y value, so the list must hold an even number of values.
	        	float pty = ptList.get(++i);
	        	if(ptx == -1 && pty == -1){
	        		m_Drawing.add(arrPoint);
	        		arrPoint = new ArrayList<PointF>();
	        	}else{
	        		arrPoint.add(new PointF(ptx,pty));
	        	}
	        }
	        
	        //更新绘制线
	        Path path = new Path();    
	        for (ArrayList<PointF> arc : m_Drawing) {    
	            if (arc.size() >= 2) {   	            
	                // 绘制线    
	                Iterator<PointF> iit = arc.iterator();    
	                
	                PointF p = iit.next();    
	                mstartX = p.x * mfZoom;    
	                mstartY = p.y * mfZoom;    
	                path.moveTo(mstartX, mstartY);    
	                while (iit.hasNext()) {    
	                    p = iit.next();    
	                    mlastX = p.x * mfZoom;    
	                    mlastY = p.y * mfZoom;    
	                    // Each point acts as the control of a quadratic curve ending midway to the
	                    // next point, which smooths corners. At zoom 1, (0,0),(10,0),(10,10) give
	                    // quadTo(0,0,5,0), quadTo(10,0,10,5) and then lineTo(10,10) below.
	                    path.quadTo(mstartX, mstartY, (mlastX + mstartX) / 2, (mlastY + mstartY) / 2);    
	                    mstartX = mlastX;    
	                    mstartY = mlastY;    
	                }    
	                // The closing lineTo reaches the stroke's real last point, since the curves
	                // stop at midpoints.
	                path.lineTo(mstartX, mstartY);  	                
	            } else{    
	                // 绘制独立的点    
	                PointF p = arc.get(0);    
	                // A one-point stroke becomes a dot whose radius is half the scaled line width.
	                canvas.drawCircle(p.x * mfZoom, p.y * mfZoom, nLineWidth * mfZoom / 2, paint);    
	            }    
	        }  
	        // All strokes share one Path and are stroked in a single draw call.
	        paint.setStyle(Paint.Style.STROKE);    
	        canvas.drawPath(path, paint); 
	        
		}else{		
			// 两点式绘图
			if (ptList.size() == 4) {
				// Shape types need exactly four values (two corners); with any other count only
				// the tip and the frame are drawn.
				mstartX = ptList.get(0) * mfZoom;
				mstartY = ptList.get(1) * mfZoom;
				mlastX = ptList.get(2) * mfZoom;
				mlastY = ptList.get(3) * mfZoom;

				// 直线
				if (strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Line))) {
					paint.setStrokeJoin(Paint.Join.ROUND);    
			        paint.setStrokeCap(Paint.Cap.ROUND);   

			        paint.setStyle(Paint.Style.STROKE);    
			        paint.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]); 
			        canvas.drawLine(mstartX, mstartY, mlastX, mlastY, paint);
				}
				// 箭头
				else if (strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Arrow))) {
					paint.setStrokeJoin(Paint.Join.ROUND);    
			        paint.setStrokeCap(Paint.Cap.ROUND);   

			        paint.setStyle(Paint.Style.STROKE);    
			        paint.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]);
					
			        // The arrowhead size in drawAL is fixed in screen pixels and does not follow
			        // the zoom.
			        drawAL(canvas,mstartX, mstartY, mlastX, mlastY, paint);

				}
				// 椭圆
				else if (strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Ellipse))) {
					paint.setStrokeJoin(Paint.Join.ROUND);    
			        paint.setStrokeCap(Paint.Cap.ROUND);   

			        paint.setStyle(Paint.Style.STROKE);    
			        paint.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]);

					// Corners are put in order so a drag in any direction gives a valid oval or
					// rectangle.
					RectF mRectF = new RectF(Math.min(mstartX, mlastX), Math
							.min(mstartY, mlastY), Math.max(mstartX, mlastX),
							Math.max(mstartY, mlastY));
					canvas.drawOval(mRectF, paint);
				}
				// 矩形
				else if (strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Rectangle))) {
					paint.setStrokeJoin(Paint.Join.ROUND);    
			        paint.setStrokeCap(Paint.Cap.ROUND);   

			        paint.setStyle(Paint.Style.STROKE);    
			        paint.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]);					
					canvas.drawRect(Math.min(mstartX, mlastX), Math.min(mstartY,
							mlastY), Math.max(mstartX, mlastX), Math.max(mstartY,
							mlastY), paint);
				}
				// 插入图片
				else if (strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Signatrue))) {
					// Zoom is the zoom the image was placed at, so the bitmap is scaled by current
					// zoom over saved zoom. Saved at 1.0 and shown at 2.0, the image doubles. A
					// missing file shows a toast and returns before the tip and frame.
					float fzoom = Float.parseFloat(strZoom);
					Matrix matrix = new Matrix();
					File file = new File(strPicPath);
					if(!file.exists()){
						Toast.makeText(context, context.getResources().getString(R.string.nosignatureimage), Toast.LENGTH_SHORT).show();
						return;
					}
					Bitmap bmp = BitmapFactory.decodeFile(strPicPath);					
					// resize the bit map   
					matrix.postScale(mfZoom/fzoom, mfZoom/fzoom);
					// The stored point is the image centre; the next lines offset by half the
					// scaled size and clamp at 0 so the image does not start above or left of the
					// page.
					Bitmap dstbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);  
					
					long bmpW = dstbmp.getWidth();
					long bmpH = dstbmp.getHeight();
					float x = Math.max(0, mstartX - (bmpW/2));		
					float y = Math.max(0, mstartY - (bmpH/2));					
					canvas.drawBitmap(dstbmp, x, y, paint);
					
					// The tip moves to the image's lower right, and the frame grows by half the
					// image size on each side, because the point set only holds the centre.
					pttip.x += (float)(bmpW/2);
					pttip.y += (float)(bmpH/2);
					noterect.left = (int) (noterect.left-bmpW/2);
					noterect.top = (int) (noterect.top-bmpH/2);
					noterect.right = (int) (noterect.right+bmpW/2);
					noterect.bottom = (int) (noterect.bottom+bmpH/2);
				}
				//textstamp
				else if(strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Puttext))){
					// The font size follows the same zoom ratio as images: LineWidth 24 saved at
					// 1.0 and shown at 1.5 gives 36.
					strPutText = mycanfunc.getEmoji(strPutText);
					paint.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]);
					float fzoom = Float.parseFloat(strZoom);
					float fontsize = nLineWidth * (mfZoom / fzoom);
					paint.setTextSize(fontsize);
					Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
					int textHeight = fontMetrics.bottom - fontMetrics.top;	
					// fontMetrics.top is negative, so subtracting it moves the baseline down and
					// the text's top lands on the stored point.
					mstartY -= fontMetrics.top;
					
					// 根據縮放值，换算实际需要显示的宽度
					int visibleWidth = (int)(PageW - mstartX);
					
					//将输入文字按照实际显示宽度进行折断
					int nSize;
					// The text wraps to the room between the stamp's x and the page's right edge.
					Vector<String> DrawTextLines= new Vector<String>();
					// Each pass cuts the longest prefix that fits, then continues with the rest.
					while (strPutText.length() > 0) {
						// At least one character is taken, so text with no room left still ends.
						nSize = Math.max(paint.breakText(strPutText, true, visibleWidth,
								null), Character.charCount(strPutText.codePointAt(0)));

						// The final piece gets "\r\n" appended. Every earlier piece is as wide as
						// breakText allowed, or one character where none fits.
						if (strPutText.length() == nSize) {
							// The final piece gets "\r\n" appended. Every earlier piece is as wide
							// as breakText allowed, or one character where none fits.
							DrawTextLines.add(strPutText.substring(0, nSize)
									+ "\r\n");
						} else {
							DrawTextLines.add(strPutText.substring(0, nSize));
						}

						// The consumed prefix is removed; the loop ends when nothing is left.
						strPutText = strPutText.substring(nSize);
					}
					
					// left and top keep the stamp's start before mstartY advances line by line.
					float left = mstartX;
					float top = mstartY;
					float right = 0;
					// A wrapped stamp's frame reaches the page edge; a single line's right edge is
					// the sum of its rounded-up glyph widths, including the appended "\r\n".
					if(DrawTextLines.size() > 1){
						//大于一行固定取本页宽度作为右边坐标
						right =  PageW;
					}
					else{
						//累加文字宽度，加上左边坐标作为右边坐标
						int len = DrawTextLines.get(0).length();
						// getTextWidths fills one width per char of the line.
						float [] widths = new float[len];
						paint.getTextWidths(DrawTextLines.get(0), widths);
						for(int i=0; i<len; i++){
								right += (float) Math.ceil(widths[i]);
						}
						right += left;
					}
					
					//按照折断结果绘制文字
					for(int i = 0; i < DrawTextLines.size(); i++){
						// Each line is drawn at the same x, with the baseline moving down by one
						// full line height (bottom minus top).
						canvas.drawText(DrawTextLines.get(i), mstartX,mstartY, paint);
						mstartY += textHeight;
					}					
					// mstartY now lies one line past the last baseline, and adding top lands on
					// the last line's bottom. With top -30, bottom 8 and y 100, two lines give a
					// frame from 100 to 176.
					noterect.left = (int) left;
					noterect.top = (int) top + fontMetrics.top;
					noterect.right = (int) right;
					noterect.bottom = (int) mstartY + fontMetrics.top;
				}
			}
		}//画笔结束

		// 标签
		if (strNotes != null && !strNotes.equals("")) {
			float ptleft = pttip.x;
			float pttop = pttip.y;
			canvas.drawBitmap(notetipbmp, ptleft,pttop-notetipbmp.getHeight()/2, paintTip);
		}
		
		//显示当前笔记在视图中的选定标识为虚线矩形框
		if(booknotecheckid != -1 
				&& booknotecheckid == Long.parseLong(strNoteId)){	    

			// The frame is drawn only for the checked note. NoteID must then parse as a long. The
			// frame uses a fixed opaque colour, a stroke of mselectRectLineW and dashes of 16 px
			// on and 8 px off.
			paint.setStrokeJoin(Paint.Join.ROUND);    
	        paint.setStrokeCap(Paint.Cap.ROUND);   		
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFF0968F7);
			paint.setStrokeWidth(mselectRectLineW);
			// The dash effect is set on the shared paint after the shape is drawn, so it affects
			// only the frame.
			PathEffect effects = new DashPathEffect(new float[] { 16, 8 },
					0); // 第一个float数组中元素必须为偶数个，
			// 否则会抛出异常：ArrayIndexOutOfBoundsException
			paint.setPathEffect(effects);		
			canvas.drawRect(noterect, paint);
		}
	
	}
	
	
	


	/**
	 * Draws a straight shaft from (sx,sy) to (ex,ey) plus two barbs at the end point. The barbs
	 * are 30 px back along the shaft and 20 px to each side, in screen pixels.
	 */
	public void drawAL(Canvas canvas,float sx,float sy, float ex, float ey,Paint paint) {
		double H = 30; // 箭头高度
		double L = 20; // 底边的一半
		double awrad = Math.atan(L / H); // 箭头角度
		double arrow_len = Math.sqrt(L * L + H * H); // 箭头的长度
		// The direction vector is rotated by ±atan(20/30) and scaled to sqrt(20²+30²) ≈ 36.06,
		// then subtracted from the tip. For a shaft from (0,0) to (100,0), the barbs end at
		// (70,-20) and (70,20).
		double[] arrXY_1 = rotateVec(ex - sx, ey - sy, awrad, true, arrow_len);
		double[] arrXY_2 = rotateVec(ex - sx, ey - sy, -awrad, true, arrow_len);
		float x3 = new Double(ex - arrXY_1[0]).floatValue(); // (x3,y3)是第一端点
		float y3 = new Double(ey - arrXY_1[1]).floatValue();
		float x4 = new Double(ex - arrXY_2[0]).floatValue(); // (x4,y4)是第二端点
		float y4 = new Double(ey - arrXY_2[1]).floatValue();

		// 画线
		canvas.drawLine(sx, sy, ex, ey, paint);
		canvas.drawLine(ex, ey, x3, y3, paint);
		canvas.drawLine(ex, ey, x4, y4, paint);

	}
	
	/**
	 * Rotates the vector (px,py) by ang radians and, when isChLen is set, rescales it to newLen.
	 */
	public double[] rotateVec(float px, float py, double ang,
			boolean isChLen, double newLen) {
		

		double[] result = new double[2];
		// 矢量旋转函数，参数含义分别是x分量、y分量、旋转角、是否改变长度、新长度
		double vx = px * Math.cos(ang) - py * Math.sin(ang);
		// These are the standard 2-D rotation formulas; the rotation keeps the vector's length.
		double vy = px * Math.sin(ang) + py * Math.cos(ang);
		// The result is filled only inside this branch, so with isChLen false the method returns
		// {0, 0}.
		if (isChLen) {
			// A zero-length input, as when the start and end points coincide, gives d = 0 and NaN
			// components.
			double d = Math.sqrt(vx * vx + vy * vy);
			vx = vx / d * newLen;
			vy = vy / d * newLen;
			result[0] = vx;
			result[1] = vy;
		}
		return result;
	}
	
	
	/**
	 * Returns the bounding box of the points scaled by fzoom and padded by 8 px. Values below
	 * zero, such as the (-1,-1) stroke separators, are skipped. With x in {10,50}, y in {20,80}
	 * and zoom 2, the result is (12,32,108,168).
	 */
	public Rect getNoteRect(Vector<Float> ptList, float fzoom){
		float lefttmp =  ptList.get(0);	
		float righttmp = ptList.get(0);
		for(int n = 0; n < ptList.size(); n=n+2){
			float pttmp = ptList.get(n);
			// Even indices are x values; the y values are scanned the same way in the second loop.
			if(pttmp >= 0){
				if(lefttmp > pttmp ){
					lefttmp = pttmp;
				}
				if(righttmp < pttmp ){
					righttmp = pttmp;
				}
			}
		}
		// The 8 px padding is added after scaling, so it stays the same at every zoom.
		lefttmp = lefttmp * fzoom - 8;
		righttmp = righttmp * fzoom + 8;
		float toptmp =  ptList.get(1);	
		float bottomtmp = ptList.get(1);
		for(int n = 1; n < ptList.size(); n=n+2){
			float pttmp = ptList.get(n);
			if(pttmp >= 0){
				if(toptmp > pttmp ){
					toptmp = pttmp;
				}
				if(bottomtmp < pttmp ){
					bottomtmp = pttmp;
				}
			}
		}
		toptmp = toptmp * fzoom - 8;
		bottomtmp = bottomtmp * fzoom + 8;
		
		return new Rect((int)lefttmp, (int)toptmp, (int)righttmp, (int)bottomtmp);
		
	}

	/**
	 * Renders one coordinate-based note into a transparent page-sized bitmap, crops it to the
	 * note's frame plus a margin, and returns the crop with its page offset under "bmpcache",
	 * "bmpleft" and "bmptop". Unlike ShowDrawing, it does not skip the checked note. It returns
	 * null when a signature image is missing.
	 */
	public Map<String, Object> getNoteBmpCache(String mBookNoteDataItemTmp, 
			int curPage, long booknotecheckid) {
		Map<String, Object> mapdata = new HashMap<String, Object>();
		ParseNoteXml ParseNoteXmltmp = new ParseNoteXml(context);
		ParseNoteXmltmp.ParseNoteXmlData(mBookNoteDataItemTmp);	
		String strType = ParseNoteXmltmp.GetAttributeValue("Type");
		String strLineWidth = ParseNoteXmltmp.GetAttributeValue("LineWidth");
		float nLineWidth = Float.parseFloat(strLineWidth);
		String strColor = ParseNoteXmltmp.GetAttributeValue("Color");
		String[] strColorArry = strColor.split(",");
		int[] PenColors = {
				Integer.parseInt(strColorArry[0]),
				Integer.parseInt(strColorArry[1]),
				Integer.parseInt(strColorArry[2]),
				Integer.parseInt(strColorArry[3])
		};
		
		float mstartX = 0, mstartY = 0, mlastX = 0, mlastY = 0;
		Paint paint = new Paint();;
		paint.setAntiAlias(true);// 去抖动
		paint.setDither(true); // 获取跟清晰的图像采样
		paint.setStrokeWidth(nLineWidth);
		
		// Here NoteID is used only for the selection-frame check at the end.
		String strNoteId = ParseNoteXmltmp.GetAttributeValue("NoteID");

		String strZoom = ParseNoteXmltmp.GetAttributeValue("Zoom");
		String strPicPath = ParseNoteXmltmp.GetAttributeValue("PicPath");
		String strPutText = ParseNoteXmltmp.GetAttributeValue("PutText");
		
		//解析notedata字符串坐标
		String strData = ParseNoteXmltmp.GetXmlData();
		int NotesPos = strData.indexOf("<Notes>");
		String strNotes = "";
		String strPt = "";
		if(NotesPos != -1){				
			strNotes = strData.substring(NotesPos, strData.length());					
			strNotes = strNotes.substring(7, strNotes.length() - 8);
			strPt = strData.substring(0,NotesPos);
		}else{
			strPt = strData.substring(0,strData.length());
		}
		
		//以正则表达式的方法解析Pt字符串，并保存到ptList中
		Vector<Float> ptList = new Vector<Float>();
		Pattern patt = Pattern.compile(">([^</]+)</");  				
	    Matcher m = patt.matcher(strPt);  	    
	    while(m.find()){
	    	ptList.add(Float.valueOf(m.group(1)));
	    }
	    
	    //显示当前笔记在视图中的选定标识为虚线矩形框
	    //将坐标点集的最大，最小区域确定，在后就可以画虚线矩形选定框。
	    Rect noterect = getNoteRect(ptList, mfZoom);

	    //建立内存区，缓存笔记
	    Bitmap cachebmp;
	    Canvas canvas;
	    // The cache covers the whole scaled page, so every shape can be drawn at its page
	    // coordinates before cropping.
	    cachebmp = Bitmap.createBitmap((int)PageW, (int)PageH, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(cachebmp);
		canvas.drawColor(Color.TRANSPARENT); // 透明底色   
		
	    //选定笔记的标签
		PointF  pttip = new PointF();  
		pttip.x = ptList.get(0);
		pttip.y = ptList.get(1);
		for(int n = 3; n < ptList.size(); n=n+2){
			if(pttip.y <= ptList.get(n)){
				pttip.y = ptList.get(n);
				pttip.x = ptList.get(n-1);
			}
		}
		pttip.x = pttip.x * mfZoom;						
		pttip.y = pttip.y * mfZoom;

		// 铅笔
		if(strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Pencil))){
			paint.setStrokeJoin(Paint.Join.ROUND);    
	        paint.setStrokeCap(Paint.Cap.ROUND);   

	        paint.setStyle(Paint.Style.STROKE);    
	        paint.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]); 	        
	        
	        ArrayList<ArrayList<PointF>> m_Drawing = new ArrayList<ArrayList<PointF>>();
	        ArrayList<PointF> arrPoint = new ArrayList<PointF>();
	        
	        int ptlistlen = ptList.size();
	        for(int i=0; i < ptlistlen; i++){
	        	float ptx = ptList.get(i);
	        	float pty = ptList.get(++i);
	        	if(ptx == -1 && pty == -1){
	        		m_Drawing.add(arrPoint);
	        		arrPoint = new ArrayList<PointF>();
	        	}else{
	        		arrPoint.add(new PointF(ptx,pty));
	        	}
	        }
	        
	        //更新绘制线
	        Path path = new Path();    
	        for (ArrayList<PointF> arc : m_Drawing) {    
	            if (arc.size() >= 2) {   	            
	                // 绘制线    
	                Iterator<PointF> iit = arc.iterator();    
	                
	                PointF p = iit.next();    
	                mstartX = p.x * mfZoom;    
	                mstartY = p.y * mfZoom;    
	                path.moveTo(mstartX, mstartY);    
	                while (iit.hasNext()) {    
	                    p = iit.next();    
	                    mlastX = p.x * mfZoom;    
	                    mlastY = p.y * mfZoom;    
	                    path.quadTo(mstartX, mstartY, (mlastX + mstartX) / 2, (mlastY + mstartY) / 2);    
	                    mstartX = mlastX;    
	                    mstartY = mlastY;    
	                }    
	                path.lineTo(mstartX, mstartY);  	                
	            } else{    
	                // 绘制独立的点    
	                PointF p = arc.get(0);    
	                canvas.drawCircle(p.x * mfZoom, p.y * mfZoom, nLineWidth * mfZoom / 2, paint);    
	            }    
	        }  
	        paint.setStyle(Paint.Style.STROKE);    
	        canvas.drawPath(path, paint); 
	        
		}else{		
			// 两点式绘图
			if (ptList.size() == 4) {
				mstartX = ptList.get(0) * mfZoom;
				mstartY = ptList.get(1) * mfZoom;
				mlastX = ptList.get(2) * mfZoom;
				mlastY = ptList.get(3) * mfZoom;

				// 直线
				if (strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Line))) {
					paint.setStrokeJoin(Paint.Join.ROUND);    
			        paint.setStrokeCap(Paint.Cap.ROUND);   

			        paint.setStyle(Paint.Style.STROKE);    
			        paint.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]); 
			        canvas.drawLine(mstartX, mstartY, mlastX, mlastY, paint);
				}
				// 箭头
				else if (strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Arrow))) {
					paint.setStrokeJoin(Paint.Join.ROUND);    
			        paint.setStrokeCap(Paint.Cap.ROUND);   

			        paint.setStyle(Paint.Style.STROKE);    
			        paint.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]);
					
			        drawAL(canvas,mstartX, mstartY, mlastX, mlastY, paint);

				}
				// 椭圆
				else if (strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Ellipse))) {
					paint.setStrokeJoin(Paint.Join.ROUND);    
			        paint.setStrokeCap(Paint.Cap.ROUND);   

			        paint.setStyle(Paint.Style.STROKE);    
			        paint.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]);

					RectF mRectF = new RectF(Math.min(mstartX, mlastX), Math
							.min(mstartY, mlastY), Math.max(mstartX, mlastX),
							Math.max(mstartY, mlastY));
					canvas.drawOval(mRectF, paint);
				}
				// 矩形
				else if (strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Rectangle))) {
					paint.setStrokeJoin(Paint.Join.ROUND);    
			        paint.setStrokeCap(Paint.Cap.ROUND);   

			        paint.setStyle(Paint.Style.STROKE);    
			        paint.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]);					
					canvas.drawRect(Math.min(mstartX, mlastX), Math.min(mstartY,
							mlastY), Math.max(mstartX, mlastX), Math.max(mstartY,
							mlastY), paint);
				}
				// 插入图片
				else if (strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Signatrue))) {
					float fzoom = Float.parseFloat(strZoom);
					Matrix matrix = new Matrix();
					File file = new File(strPicPath);
					if(!file.exists()){
						Toast.makeText(context, 
								context.getResources().getString(R.string.nosignaturedata), Toast.LENGTH_SHORT).show();
										
						// Callers receive null instead of a map in this case.
						return null;
					}
					Bitmap bmp = BitmapFactory.decodeFile(strPicPath);					
					// resize the bit map   
					matrix.postScale(mfZoom/fzoom, mfZoom/fzoom);
					Bitmap dstbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);  
					
					long bmpW = dstbmp.getWidth();
					long bmpH = dstbmp.getHeight();
					float x = Math.max(0, mstartX - (bmpW/2));		
					float y = Math.max(0, mstartY - (bmpH/2));					
					canvas.drawBitmap(dstbmp, x, y, paint);
					
					pttip.x += (float)(bmpW/2);
					pttip.y += (float)(bmpH/2);
					noterect.left = (int) (noterect.left-bmpW/2);
					noterect.top = (int) (noterect.top-bmpH/2);
					noterect.right = (int) (noterect.right+bmpW/2);
					noterect.bottom = (int) (noterect.bottom+bmpH/2);
				}
				//textstamp
				else if(strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_Puttext))){
					strPutText = mycanfunc.getEmoji(strPutText);
					paint.setARGB(PenColors[0],PenColors[1],PenColors[2],PenColors[3]);
					float fzoom = Float.parseFloat(strZoom);
					float fontsize = nLineWidth * (mfZoom / fzoom);
					paint.setTextSize(fontsize);
					Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
					int textHeight = fontMetrics.bottom - fontMetrics.top;	
					mstartY -= fontMetrics.top;
					
					// 根據縮放值，换算实际需要显示的宽度
					int visibleWidth = (int)(PageW - mstartX);
					
					//将输入文字按照实际显示宽度进行折断
					int nSize;
					Vector<String> DrawTextLines= new Vector<String>();
					while (strPutText.length() > 0) {
						// At least one character is taken, so text with no room left still ends.
						nSize = Math.max(paint.breakText(strPutText, true, visibleWidth,
								null), Character.charCount(strPutText.codePointAt(0)));

						if (strPutText.length() == nSize) {
							DrawTextLines.add(strPutText.substring(0, nSize)
									+ "\r\n");
						} else {
							DrawTextLines.add(strPutText.substring(0, nSize));
						}

						strPutText = strPutText.substring(nSize);
					}
					
					float left = mstartX;
					float top = mstartY;
					float right = 0;
					if(DrawTextLines.size() > 1){
						//大于一行固定取本页宽度作为右边坐标
						right =  PageW;
					}
					else{
						//累加文字宽度，加上左边坐标作为右边坐标
						int len = DrawTextLines.get(0).length();
						float [] widths = new float[len];
						paint.getTextWidths(DrawTextLines.get(0), widths);
						for(int i=0; i<len; i++){
								right += (float) Math.ceil(widths[i]);
						}
						right += left;
					}
					
					//按照折断结果绘制文字
					for(int i = 0; i < DrawTextLines.size(); i++){
						canvas.drawText(DrawTextLines.get(i), mstartX,mstartY, paint);
						mstartY += textHeight;
					}					
					noterect.left = (int) left;
					noterect.top = (int) top + fontMetrics.top;
					noterect.right = (int) right;
					noterect.bottom = (int) mstartY + fontMetrics.top;
				}
			}
		}//画笔结束

		// 标签
		if (strNotes != null && !strNotes.equals("")) {
			float ptleft = pttip.x;
			float pttop = pttip.y;
			canvas.drawBitmap(notetipbmp, ptleft,pttop-notetipbmp.getHeight()/2, paintTip);
		}
		
		//显示当前笔记在视图中的选定标识为虚线矩形框
		if(booknotecheckid != -1 
				&& booknotecheckid == Long.parseLong(strNoteId)){	    

			paint.setStrokeJoin(Paint.Join.ROUND);    
	        paint.setStrokeCap(Paint.Cap.ROUND);   		
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(0xFF0968F7);
			paint.setStrokeWidth(mselectRectLineW);
			PathEffect effects = new DashPathEffect(new float[] { 16, 8 },
					0); // 第一个float数组中元素必须为偶数个，
			// 否则会抛出异常：ArrayIndexOutOfBoundsException
			paint.setPathEffect(effects);		
			canvas.drawRect(noterect, paint);
		}
		
		//剪切出当前笔记需要的内存数量
		noterect.left = noterect.left - mselectRectLineW; 
		if(noterect.left < 0){
			noterect.left = 0;
		}
		noterect.top = noterect.top - mselectRectLineW; 
		if(noterect.top < 0){
			noterect.top = 0;
		}
		noterect.right = noterect.right + mselectRectLineW; 
		if(noterect.right > PageW){
			noterect.right = (int)PageW;
		}
		noterect.bottom = noterect.bottom + mselectRectLineW; 
		if(noterect.bottom > PageH){
			noterect.bottom = (int)PageH;
		}
			
		// The clamps keep the crop inside cachebmp, so the subset lies within the bitmap's bounds.
		Bitmap newcachebmp = Bitmap.createBitmap(cachebmp, 
				noterect.left, noterect.top, noterect.width(), noterect.height());

		// The offsets let the caller place the cropped bitmap back at the note's page position.
		mapdata.put("bmpcache", newcachebmp);
		mapdata.put("bmpleft", noterect.left);
		mapdata.put("bmptop", noterect.top);		
		return mapdata;
	}
	
}
