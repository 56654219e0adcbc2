/*
 * Adds PDF reading behaviour to the paged reader view: taps at the edges turn pages, and taps in
 * the middle or on notes call overridable hooks. Touch handling depends on the current Mode. In
 * Viewing it scrolls and pages, in Selecting it moves the text selection ends, in Drawing it feeds
 * strokes to the page, and in Moving it drags a checked note. Notes are found by asking the
 * displayed YcanPDFView which note lies under a point. That note's record is then looked up by
 * page through BookNoteDao, and its XML is parsed for points, text and attributes. Subclasses
 * react by overriding the empty on* hooks, and the finishing methods (pencildone, signaturedone,
 * puttextdone, puttexteditdone) return the view to Viewing.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalratec.booknotes.BookNoteType;
import com.zalratec.ycanbookreader.R;
import com.ycanfunc.booknote.ParseNoteXml;
import com.ycanfunc.database.dao.BookNoteDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YcanPDFReaderView extends ReaderView{

	/**
	 * Mode picks which branch of onTouchEvent handles a touch. Scroll and fling only reach the
	 * base view in Viewing.
	 */
	public enum Mode {Viewing, Selecting, Drawing, Moving,Editing} 

	private Mode mMode = Mode.Viewing;
	private final Context mContext;
	private boolean mLinksEnabled = false;
	/**
	 * Set when a pinch starts and cleared on the next ACTION_DOWN. While it is set, taps don't
	 * page or hit-test and scrolls don't call onDocMotion.
	 */
	private boolean tapDisabled = false;
	/**
	 * Width in pixels of the band along each edge where a plain tap turns the page. It is worked
	 * out in setup.
	 */
	private int tapPageMargin;
	/**
	 * Holds the most recently constructed instance, assigned in setup.
	 */
	public static YcanPDFReaderView ycanPDFreaderView; 
    /**
     * Current annotation kind, compared against BookNoteType constants. The value -1 matches none
     * of the compared kinds until OnsetdrawMode or onputtextedit assigns one.
     */
    protected int m_ldrawmode=-1;
	/**
	 * True from the ACTION_DOWN that starts dragging a note until the matching ACTION_UP. While it
	 * is true, a long press won't start a text selection.
	 */
	private boolean bnotemoving = false;
	/**
	 * Selection handle chosen by GetSelectPicPos on ACTION_DOWN in Selecting mode. It is set back
	 * to 0 after the first move that used the value 1 or 2.
	 */
	private int mdirection =0;
	private BookNoteDao mBookNoteDao = null;
	private BookNoteType mBookNoteType = null;
	private String strbookId = null;
	/**
	 * Set once a long press has started a selection, so further long presses are ignored. It is
	 * cleared by invalidateSelectText or by a down away from the handles.
	 */
	private boolean bOneSelectEnd = false;
	/**
	 * Set when a touch outside the notes commits text being edited. The next page-area tap then
	 * only clears the flag, without paging or showing the menu.
	 */
	private boolean bclickOutNote = false;
	private boolean m_bsave = false;//初始为不需要打开保存功能
	public void setLinksEnabled(boolean b) {
		mLinksEnabled = b;
		resetupChildren();
	}
	public void setMode(Mode m) {
		mMode = m;
	}
	public Mode getMode() {
		return mMode;
	}

/**
 * bookId is kept because every note lookup (GetCommentByPoint and findPageNumList) is scoped to
 * this book.
 */
public YcanPDFReaderView(Context context, String bookId) {
	super(context);
	mContext = context;
	strbookId = bookId;
	setup();  
}
	public YcanPDFReaderView(Context context, AttributeSet attrs, String bookId) {
		super(context, attrs);
		mContext = context;
		strbookId = bookId;
		setup();
	}

	/**
	 * Reads the real screen metrics rather than the view size, because it runs in the constructor
	 * before layout.
	 */
	private void setup() {
		ycanPDFreaderView = this;
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);       
		screenW = dm.widthPixels;                     // Determine the screen width (less decorations) to use for the view
		// The margin starts at one inch of horizontal pixels (xdpi) and is then clamped. Example:
		// with xdpi 320 and width 1080 it is capped at 216. With xdpi 90 and width 1080 it is
		// raised to 100. The upper cap is checked last, so with a width of 400 the result is 80,
		// below 100.
		tapPageMargin = (int)dm.xdpi;
		if (tapPageMargin < 100) tapPageMargin = 100;
		if (tapPageMargin > screenW/5) tapPageMargin = screenW/5;
		if (mBookNoteDao == null)mBookNoteDao = new BookNoteDao(mContext);
		if (mBookNoteType == null)mBookNoteType = new BookNoteType(mContext);
	}
	/**
	 * Empty hooks for subclasses. The value-returning defaults (null, -1 and false) mean no search
	 * boxes, no pending bookmark refresh and no day mode when onChildSetup asks.
	 */
	protected void onTapMainDocArea(boolean bshow) {}
	protected void onBookNotePopShow(boolean bshow){}
	protected void onDocMotion() {}
	protected void onHit(Hit item) {}
	protected void onTouchTimeListen(){}
	protected void puttexteditdataupda(String strputtext){} 
	protected List<Rect> onGetSearchRectData(){return null;} 
    protected int onGetSearchPage(){return -1;}
	protected boolean onGetBookmarkstate(){return false;}
	protected void onSetBookmarkstate(boolean bAddBookMark){}
	protected boolean onGetDayMode(){return false;}
	protected void onSetPageChange(int nPage){}
    protected void onCompleteNoteBar(String strType,String strNoteId,String strNotes,String strSelText,String strBookDaoId,String strColor,Vector<Float> Startpt,Vector<Float> Endpt){}
    protected void onSelectTextBar(Vector<Float> Startpt, Vector<Float> Endpt, boolean bShow){}
	protected void onhideNavigationBar(){}
	protected void onSelectPic() {}
	protected void PalyShock(){}
	protected void onClickNoteTipBar(String strType,String strNoteId,String strNotes,String strSelText,String strBookDaoId,Vector<Float> Endpt){}
	protected void onSaveDraw(int ldrawmode,PointF[][] mlines,String strPicPath,String strPutText){}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		float fzoom = pageView.GetZoom();
		// The result is empty when no note is under the point. Otherwise it starts with the note
		// id followed by '@', and contains "notetip" or "notebook" to say which part was hit.
		String strResult = pageView.GetCommentByPoint(e.getX(), e.getY(),strbookId);
		if (strResult.length()>0)
		{
			Vector<Float> ptxy = new Vector<Float>();
			List<Map<String,Object>> BookNoteList;
			Map<String, Object> mapBookNote = new HashMap<String, Object>();
			String strNotes = "";
			String strSelText = "";
			String strBookDaoId = "";
			String strColor = "";
			String strType = "";
			String[] resultParts = strResult.split("@");
			String noteid = resultParts[0];
			// Lists every stored note of the current page, then keeps the first whose parsed
			// NoteID equals the tapped id, ignoring case.
			BookNoteList = mBookNoteDao.findPageNumList(strbookId,String.valueOf(pageView.getPage()));//查找当前页的笔记数据
			for(int i=0;i<BookNoteList.size();i++){
				mapBookNote = BookNoteList.get(i);
				int NotePage = Integer.parseInt(String.valueOf(mapBookNote.get("pageNum")));//笔记页数
				if (NotePage == pageView.getPage())
				{
					String mBookNoteDataItemTmp = mapBookNote.get("context").toString();
					ParseNoteXml nParseNoteXml = new ParseNoteXml(getContext());
					nParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);
					String strData = nParseNoteXml.GetXmlData();
					if (noteid.equalsIgnoreCase(nParseNoteXml.GetAttributeValue("NoteID")))//找到当前点击的点对应的笔记
					{
						String strptxy = "";
						int NotesPos = strData.indexOf("<Notes>");
						if (NotesPos!=-1)
						{
							// Cuts the text between the tags. For example "<Notes>abc</Notes>"
							// drops the 7 characters of "<Notes>" and the 8 of "</Notes>", leaving
							// "abc". Everything before "<Notes>" holds the point list.
							strNotes = strData.substring(NotesPos,strData.length());
							strNotes = strNotes.substring(7,strNotes.length()-8);
							strptxy = strData.substring(0, NotesPos);
						}
						else
						{
							strptxy = strData.substring(0,strData.length());
						}
						// Each <Point> adds its X and then its Y, so ptxy reads x0, y0, x1, y1 and
						// so on. The first pair is the note's start and the second its end, in
						// page units.
						Pattern pattern = Pattern.compile("<Point>(.*?)</Point>");								
						Matcher matcher = pattern.matcher(strptxy);
						while(matcher.find())
						{
							String data = matcher.group(0);
							Pattern patternX = Pattern.compile("<X>(.*?)(</X>)");								
							Matcher matcherX = patternX.matcher(data);
							if(matcherX.find())
							{
								String strX = matcherX.group(1);
								ptxy.add(Float.parseFloat(strX));
							}
							Pattern patternY = Pattern.compile("<Y>(.*?)(</Y>)");								
							Matcher matcherY = patternY.matcher(data);
							if(matcherY.find())
							{
								String strY = matcherY.group(1);
								ptxy.add(Float.parseFloat(strY));
							}
						}
						strSelText = nParseNoteXml.GetAttributeValue("SelText");
						strBookDaoId = mapBookNote.get("id").toString();
						strColor = nParseNoteXml.GetAttributeValue("Color");
						strType = nParseNoteXml.GetAttributeValue("Type");
						break;
					}
				}
			}
			// Page-unit points are multiplied by the current zoom before conversion to screen
			// coordinates. Example: x 100 at zoom 1.5 gives 150.
			float startX = Float.parseFloat(String.valueOf(ptxy.get(0)))*fzoom;
			float startY = Float.parseFloat(String.valueOf(ptxy.get(1)))*fzoom;
			float EndX = Float.parseFloat(String.valueOf(ptxy.get(2)))*fzoom;
			float EndY = Float.parseFloat(String.valueOf(ptxy.get(3)))*fzoom;
			if (strResult.contains("notetip"))
			{
				// A note-tip tap only needs the end point, converted to screen coordinates, to
				// place the tip bar.
				Vector<Float> Endpt = pageView.PageToClient(EndX, EndY);
				EndX = Endpt.get(0);
				EndY = Endpt.get(1);
				onClickNoteTipBar(strType,noteid,strNotes,strSelText,strBookDaoId,Endpt);
			}
			else if (strResult.contains("notebook"))
			{
				// The main menu is hidden before the note bar is shown, so the two are not visible
				// together.
				onTapMainDocArea(false);
				ShowCompleteNoteBar(strType,noteid,strNotes,strSelText,strBookDaoId,strColor,startX,startY,EndX,EndY);
				pageView.refreshsearchview();
			}
			return true;
		}
		else
		{
			pageView.refreshsearchview();
		}
		if (mMode == Mode.Viewing && !tapDisabled)
		{
			// passClickEvent lets the page act on links or annotations first. Edge paging only
			// happens when nothing was hit and link mode is off.
			Hit item = pageView.passClickEvent(e.getX(), e.getY());
			onHit(item);
			if (item == Hit.Nothing && !mLinksEnabled)
			{
				// The horizontal bands are tested before the vertical ones, so a tap in a corner
				// pages by its x position.
				if (bclickOutNote)
				{
					bclickOutNote = false;
				}
				else if (e.getX() < tapPageMargin) 
				{
					super.smartMoveBackwards();
				} 
				else if (e.getX() > super.getWidth()-tapPageMargin)
				{
					super.smartMoveForwards();
				} 
				else if (e.getY() < tapPageMargin)
				{
					super.smartMoveBackwards();
				} 
				else if (e.getY() > super.getHeight()-tapPageMargin)
				{
					super.smartMoveForwards();
				}
				else
				{
					onBookNotePopShow(false);
					onTapMainDocArea(true);
				}
			}
		}
		return super.onSingleTapUp(e);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return super.onDown(e);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		super.onLongPress(e);
		if (bOneSelectEnd) return;
		if (bnotemoving) return;
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		onTapMainDocArea(false);
		int index = pageView.getcharposfromptarr(e.getX(), e.getY());
		// A negative index means no character lies under the press, so nothing changes except that
		// the main menu is hidden.
		if (index>=0)
		{
			pageView.SetSelectdirection(0);
			pageView.refreshLeftIndex(-1,e.getX(),e.getY());
			pageView.refreshRightIndex(-1,e.getX(),e.getY());
			mMode = Mode.Selecting;
			bOneSelectEnd = true;
			PalyShock();
			pageView.selectText(e.getX(), e.getY());
			pageView.refreshRightIndex(index,e.getX(),e.getY());
			pageView.refreshLeftIndex(index,e.getX(),e.getY());
			pageView.SetBigGlassViewVisble(true);
			pageView.refreshsearchview();
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Scrolling is consumed without moving the pages in every mode except Viewing, so dragging
		// a selection, a stroke or a note doesn't pan the document.
		switch (mMode)
		{
		case Viewing:
			if (!tapDisabled)
				onDocMotion();
			return super.onScroll(e1, e2, distanceX, distanceY);
		default:
			return true;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		switch (mMode)
		{
		case Viewing:
			return super.onFling(e1, e2, velocityX, velocityY);
		default:
			return true;
		}
	}

	public boolean onScaleBegin(ScaleGestureDetector d)
	{
		tapDisabled = true;
		return super.onScaleBegin(d);
	}

	/**
	 * Runs the branch for a checked note, then the Drawing or Selecting branch, and finally passes
	 * the event to the base view. Several paths return early and skip the base view, which then
	 * sees no scroll, fling or tap for that event.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		onTouchTimeListen();
		long checknoteId = -1;
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		// A value other than -1 means the page has a note currently checked. Only then are note
		// taps and drags handled here.
		if (pageView!=null) checknoteId = pageView.getChecknoteId();
		if (checknoteId!=-1)  //判断当前点是否为笔记区域
		{
            float fzoom = pageView.GetZoom();
			float x = event.getX();
			float y = event.getY();
			switch ( event.getAction() )
			{
				case MotionEvent.ACTION_DOWN:
				{
					String strResult = pageView.GetCommentByPoint(event.getX(), event.getY(),strbookId);
					// Touching the checked note's body selects how the gesture continues. Its tip
					// opens the tip bar. A different note clears the check. A highlight or
					// underline just shows its bar. Any other type shows the bar and then starts a
					// drag in Moving mode.
					if (strResult.length()>0)
					{
						Vector<Float> ptxy = new Vector<Float>();
						List<Map<String,Object>> BookNoteList;
						Map<String, Object> mapBookNote = new HashMap<String, Object>();
						String strNotes = "";
						String strSelText = "";
						String strBookDaoId = "";
						String strColor = "";
						String strType = "";
						String[] resultParts = strResult.split("@");
						String noteid = resultParts[0];
						BookNoteList = mBookNoteDao.findPageNumList(strbookId,String.valueOf(pageView.getPage()));//查找当前页的笔记数据
						for(int i=0;i<BookNoteList.size();i++){
							mapBookNote = BookNoteList.get(i);
							int NotePage = Integer.parseInt(String.valueOf(mapBookNote.get("pageNum")));//笔记页数
							if (NotePage == pageView.getPage())
							{
								String mBookNoteDataItemTmp = mapBookNote.get("context").toString();
								ParseNoteXml nParseNoteXml = new ParseNoteXml(getContext());
								nParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);
								String strData = nParseNoteXml.GetXmlData();
								if (noteid.equalsIgnoreCase(nParseNoteXml.GetAttributeValue("NoteID")))//找到当前点击的点对应的笔记
								{
									String strptxy = "";
									int NotesPos = strData.indexOf("<Notes>");
									if (NotesPos!=-1)
									{
										strNotes = strData.substring(NotesPos,strData.length());
										strNotes = strNotes.substring(7,strNotes.length()-8);
										strptxy = strData.substring(0, NotesPos);
									}
									else
									{
										strptxy = strData.substring(0,strData.length());
									}
									Pattern pattern = Pattern.compile("<Point>(.*?)</Point>");								
									Matcher matcher = pattern.matcher(strptxy);
									while(matcher.find())
									{
										String data = matcher.group(0);
										Pattern patternX = Pattern.compile("<X>(.*?)(</X>)");								
										Matcher matcherX = patternX.matcher(data);
										if(matcherX.find())
										{
											String strX = matcherX.group(1);
											ptxy.add(Float.parseFloat(strX));
										}
										Pattern patternY = Pattern.compile("<Y>(.*?)(</Y>)");								
										Matcher matcherY = patternY.matcher(data);
										if(matcherY.find())
										{
											String strY = matcherY.group(1);
											ptxy.add(Float.parseFloat(strY));
										}
									}
									strSelText = nParseNoteXml.GetAttributeValue("SelText");
									strBookDaoId = mapBookNote.get("id").toString();
									strColor = nParseNoteXml.GetAttributeValue("Color");
									strType = nParseNoteXml.GetAttributeValue("Type");
									break;
								}
							}
						}
						float startX = Float.parseFloat(String.valueOf(ptxy.get(0)))*fzoom;
						float startY = Float.parseFloat(String.valueOf(ptxy.get(1)))*fzoom;
						float EndX = Float.parseFloat(String.valueOf(ptxy.get(2)))*fzoom;
						float EndY = Float.parseFloat(String.valueOf(ptxy.get(3)))*fzoom;
						if (strResult.contains("notetip"))
						{
							Vector<Float> Endpt = pageView.PageToClient(EndX, EndY);
							EndX = Endpt.get(0);
							EndY = Endpt.get(1);
							onClickNoteTipBar(strType,noteid,strNotes,strSelText,strBookDaoId,Endpt);
							checknoteId = -1;
							pageView.setChecknoteId(checknoteId);
							onBookNotePopShow(false);
							return true;
						}
						else if (strResult.contains("notebook"))
						{
							// A down on a note other than the checked one clears the check and
							// consumes the event, so the first touch only deselects.
							if (Integer.valueOf(noteid)!=checknoteId) {
								checknoteId = -1;
								pageView.setChecknoteId(checknoteId);
								onBookNotePopShow(false);
                                pageView.refreshsearchview();
								return true;
							}
							ShowCompleteNoteBar(strType,noteid,strNotes,strSelText,strBookDaoId,strColor,startX,startY,EndX,EndY);
							pageView.refreshsearchview();
							if (strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_HighLightText)))
							{
								return true;
							}
							else if (strType.equalsIgnoreCase(String.valueOf(BookNoteType.Comment_UnderLine)))
							{
								return true;
							}
						}
						// Reached for note types that can be dragged. The break lets the event
						// continue to the code below and to the base view.
						mMode = Mode.Moving;
						bnotemoving = true;
						touch_movestart(x,y);
						break;
					}
					else
					{
						pageView.refreshsearchview();
					}
					// A down away from any note clears the check and hides the popup. In Editing
					// it also commits the text being edited and marks the click, so the following
					// tap isn't used for paging.
					checknoteId = -1;
					pageView.setChecknoteId(checknoteId);
					onBookNotePopShow(false);
					if (mMode == Mode.Editing)//点击空白区域，提交正在编辑的文字
					{
						bclickOutNote = true;
						puttexteditdone();
					}
					return true;
				}
				case MotionEvent.ACTION_MOVE:
					if (mMode == Mode.Moving)
					{
						onBookNotePopShow(false);
						// touch_movemove ignores steps smaller than TOUCH_DRAWTOLERANCE on both
						// axes.
						touch_movemove(x,y);		
					}
					break;
				case MotionEvent.ACTION_UP:
					// touch_moveup returns to Viewing. The note is then read again from storage so
					// the bar appears at its position after the move.
					if (mMode == Mode.Moving)
                        touch_moveup();
					if (checknoteId!=-1) {
						// The displayed index is 0-based while stored page numbers here are
						// 1-based. For example index 0 is looked up as page "1".
						int nPage = getDisplayedViewIndex()+1;
						List<Map<String,Object>> BookNoteList;
						Map<String, Object> mapBookNote = new HashMap<String, Object>();
						String strNotes = "";
						String strType = "";
						String strColor = "";
						String strSelText = "";
						String strBookDaoId = "";
						Vector<Float> ptxy = new Vector<Float>();
						BookNoteList = mBookNoteDao.findPageNumList(strbookId,String.valueOf(nPage));//查找当前页的笔记数据
						for(int i=0;i<BookNoteList.size();i++){
							mapBookNote = BookNoteList.get(i);
							int NotePage = Integer.parseInt(String.valueOf(mapBookNote.get("pageNum")));//笔记页数
							if (NotePage == nPage)
							{
								String mBookNoteDataItemTmp = mapBookNote.get("context").toString();
								ParseNoteXml nParseNoteXml = new ParseNoteXml(getContext());
								nParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);
								String strData = nParseNoteXml.GetXmlData();
								if (String.valueOf(checknoteId).equalsIgnoreCase(nParseNoteXml.GetAttributeValue("NoteID")))//找到当前选中的笔记
								{
									String strptxy = "";
									int NotesPos = strData.indexOf("<Notes>");
									if (NotesPos!=-1)
									{
										strNotes = strData.substring(NotesPos,strData.length());
										strNotes = strNotes.substring(7,strNotes.length()-8);
										strptxy = strData.substring(0, NotesPos);
									}
									else
									{
										strptxy = strData.substring(0,strData.length());
									}
									Pattern pattern = Pattern.compile("<Point>(.*?)</Point>");								
									Matcher matcher = pattern.matcher(strptxy);
									while(matcher.find())
									{
										String data = matcher.group(0);
										Pattern patternX = Pattern.compile("<X>(.*?)(</X>)");								
										Matcher matcherX = patternX.matcher(data);
										if(matcherX.find())
										{
											String strX = matcherX.group(1);
											ptxy.add(Float.parseFloat(strX));
										}
										Pattern patternY = Pattern.compile("<Y>(.*?)(</Y>)");								
										Matcher matcherY = patternY.matcher(data);
										if(matcherY.find())
										{
											String strY = matcherY.group(1);
											ptxy.add(Float.parseFloat(strY));
										}
									}
									strSelText = nParseNoteXml.GetAttributeValue("SelText");
									strBookDaoId = mapBookNote.get("id").toString();
									strColor = nParseNoteXml.GetAttributeValue("Color");
									strType = nParseNoteXml.GetAttributeValue("Type");
									break;
								}
							}
						}
						float startX = Float.parseFloat(String.valueOf(ptxy.get(0)))*fzoom;
						float startY = Float.parseFloat(String.valueOf(ptxy.get(1)))*fzoom;
						float EndX = Float.parseFloat(String.valueOf(ptxy.get(2)))*fzoom;
						float EndY = Float.parseFloat(String.valueOf(ptxy.get(3)))*fzoom;
						ShowCompleteNoteBar(strType,String.valueOf(checknoteId),strNotes,strSelText,strBookDaoId,strColor,startX,startY,EndX,EndY);
					} else {
						onBookNotePopShow(false);
					}
					bnotemoving = false;
					break;
			}
		}

		// Drawing routes the three touch phases to the stroke helpers. The event still goes on to
		// the base view afterwards.
		if (mMode == Mode.Drawing) //画笔
		{   
			float x = event.getX();
			float y = event.getY();
			switch ( event.getAction() )
			{   
			case MotionEvent.ACTION_DOWN:
				touch_startdraw(x,y);
				break;
			case MotionEvent.ACTION_MOVE:
				touch_movedraw(x,y);
				break;
			case MotionEvent.ACTION_UP:
				touch_updraw();
				break;
			}
		}

		if (mMode == Mode.Selecting) //选取文字
		{	
			switch ( event.getAction() )
			{
			case MotionEvent.ACTION_DOWN:
				// Values 1 and 2 keep the current selection: the magnifier is shown and the
				// selection bar is hidden while that end is dragged. Any other value ends the
				// selection.
				mdirection = pageView.GetSelectPicPos(event.getX(), event.getY());
				if (mdirection == 1 || mdirection == 2)
				{
					pageView.SetBigGlassViewVisble(true);
					onSelectTextBar(null,null,false);
				}
				else
				{
					bOneSelectEnd = false;
					invalidateSelectText();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (pageView!=null)
				{
					// selectText returns the character index under the finger, or -1. The left and
					// right ends are read after that call.
					int newindex = pageView.selectText(event.getX(), event.getY());
					int lefttextindex = pageView.getLeftIndex();
					int righttextindex = pageView.getRightIndex();
					if (newindex != -1)
					{
						if (mdirection == 0)
						{
							// With a single-character selection, the drag direction decides which
							// end grows. Example: with both ends at 10, index 7 sets direction 1
							// and moves the left end to 7, and index 12 sets direction 2 and moves
							// the right end to 12. Staying on 10 returns false and skips the base
							// view.
							if (lefttextindex == righttextindex)
							{
								if (lefttextindex == newindex)
								{
									return false;
								}
								else if (lefttextindex > newindex)
								{
									pageView.SetSelectdirection(1);
									pageView.refreshLeftIndex(newindex,event.getX(),event.getY());
								}
								else if (lefttextindex < newindex)
								{
									pageView.SetSelectdirection(2);
									pageView.refreshRightIndex(newindex,event.getX(),event.getY());
								}
								pageView.refreshsearchview();
							}
							else
							{
								int SelectDir = pageView.getSelTextDir();
								// In direction 1 the left end follows the finger. If the left end
								// has moved past the right end, the roles swap: the right end
								// takes the new index, the left end takes the old right index, and
								// the direction becomes 2. Direction 2 is handled symmetrically.
								if (SelectDir == 1)
								{
									if (lefttextindex>righttextindex)
									{
										pageView.SetSelectdirection(2);
										pageView.refreshRightIndex(newindex,event.getX(),event.getY());
										pageView.refreshLeftIndex(righttextindex,event.getX(),event.getY());
									}
									else if (lefttextindex<righttextindex)
									{
										pageView.SetSelectdirection(1);
										pageView.refreshLeftIndex(newindex,event.getX(),event.getY());
									}
								}
								else if (SelectDir == 2)
								{
									if (lefttextindex>righttextindex)
									{
										pageView.SetSelectdirection(1);
										pageView.refreshLeftIndex(newindex,event.getX(),event.getY());
										pageView.refreshRightIndex(lefttextindex,event.getX(),event.getY());
									}
									else if (lefttextindex<righttextindex)
									{
										pageView.SetSelectdirection(2);
										pageView.refreshRightIndex(newindex,event.getX(),event.getY());
									}
								}
								pageView.refreshsearchview();
							}	
						}
						else if(mdirection == 1)
						{
							pageView.refreshRightIndex(righttextindex,event.getX(),event.getY());
							pageView.SetSelectdirection(1);
							mdirection = 0;
						}
						else if(mdirection == 2)
						{
							pageView.SetSelectdirection(2);
							mdirection = 0;
						}
					}
				}
				// Every move in Selecting is consumed here, so the base view never scrolls during
				// a selection.
				return true;
			case MotionEvent.ACTION_UP:
				int lefttextindex = pageView.getLeftIndex();
				int righttextindex = pageView.getRightIndex();
				// The selection bar spans from the top-left of the first character to the
				// bottom-right of the last, in page units. ShowSelectTextBar converts them to
				// screen coordinates.
				RectF rectfleft = pageView.getTextIndexRect(lefttextindex);
				RectF rectfright = pageView.getTextIndexRect(righttextindex);
				ShowSelectTextBar(false,rectfleft.left,rectfleft.top,rectfright.right,rectfright.bottom);
				pageView.SetBigGlassViewVisble(false);
				break;
			}
		} 

		// A fresh touch ends the tap lock set by onScaleBegin.
		if ((event.getAction() & event.getActionMasked()) == MotionEvent.ACTION_DOWN)
		{
			tapDisabled = false;
		}

		return super.onTouchEvent(event);
	}

	private float mdrawX;
	private float mdrawY;
	/**
	 * Minimum movement in pixels, on either axis, before a move is passed to the page. Smaller
	 * steps are skipped without updating the last point, so they add up until one axis reaches 2.
	 */
	private static final float TOUCH_DRAWTOLERANCE = 2;

	/**
	 * Records the start of a note drag on the page and remembers the point for the tolerance
	 * check.
	 */
	private void touch_movestart(float x, float y)
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if (pageView!=null) 
		{
			pageView.startMoveDraw(x,y);
		}
		mdrawX = x;
		mdrawY = y;
	}
	private void touch_movemove(float x, float y)
	{
		float dx = Math.abs(x - mdrawX);
		float dy = Math.abs(y - mdrawY);
		if (dx >= TOUCH_DRAWTOLERANCE || dy >= TOUCH_DRAWTOLERANCE)
		{
			YcanPDFView pageView = (YcanPDFView)getDisplayedView();
			if (pageView!=null)
			{
				pageView.continueMoveDraw(x,y);
			}
			mdrawX = x;
			mdrawY = y;
		}
	}

	private void touch_moveup()
	{   
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if (pageView!=null)
		{
			pageView.cancelMoveDraw(this);
			setMode(Mode.Viewing);
		}
	}



	/**
	 * In Puttext mode a page that already holds a path means a text box is pending. The new down
	 * commits it through puttextdone instead of starting another stroke.
	 */
	private void touch_startdraw(float x, float y)
	{
		YcanPDFView pageView = (YcanPDFView) getDisplayedView();
		if (pageView!=null)
		{
			if (m_ldrawmode == BookNoteType.Comment_Puttext)
			{
				PointF[][] path = pageView.saveDraw();
				if ((path != null) && (path.length > 0))
				{
					puttextdone();
					return;
				}
			}
			pageView.startDraw(x,y);
		}
		mdrawX = x;
		mdrawY = y;
	}

	private void touch_movedraw(float x, float y)
	{
		float dx = Math.abs(x - mdrawX);
		float dy = Math.abs(y - mdrawY);
		if (dx >= TOUCH_DRAWTOLERANCE || dy >= TOUCH_DRAWTOLERANCE)
		{
			YcanPDFView pageView = (YcanPDFView)getDisplayedView();
			if (pageView!=null)
			{
				pageView.continueDraw(x,y);
			}
			mdrawX = x;
			mdrawY = y;
		}
	}

	/**
	 * Kinds other than pencil, signature and put-text are saved as soon as the finger lifts, and
	 * the view returns to Viewing. Pencil keeps collecting strokes until pencildone. Signature
	 * asks for a picture through onSelectPic. Put-text opens the text editor at the first point of
	 * the path, scaled by zoom.
	 */
	private void touch_updraw()
	{
		if ((m_ldrawmode != BookNoteType.Comment_Pencil) && (m_ldrawmode != BookNoteType.Comment_Signatrue) && (m_ldrawmode != BookNoteType.Comment_Puttext))
		{
			YcanPDFView pageView = (YcanPDFView)getDisplayedView();
			if (pageView!=null)
			{
				PointF[][] path = pageView.saveDraw();
				onSaveDraw(m_ldrawmode,path,"","");
				pageView.cancelDraw();
			}
			setMode(Mode.Viewing);
		}

		if (m_ldrawmode == BookNoteType.Comment_Signatrue)
		{
			onSelectPic();
		}
		else if (m_ldrawmode == BookNoteType.Comment_Puttext)
		{
			YcanPDFView pageView = (YcanPDFView)getDisplayedView();
			if (pageView!=null)
			{
				PointF[][] path = pageView.saveDraw();
                float fzoom = pageView.GetZoom();
                PointF[] pathPt = path[0];
                PointF pt = pathPt[0];
				pageView.putTextEditShow(pt.x*fzoom,pt.y*fzoom,this);
			}
		}
	}


	/**
	 * Called when the signature picture step ends. The strokes are saved with the picture path
	 * only when bdone is true and the path is non-empty; otherwise they are discarded. In both
	 * cases the mode goes back to Viewing.
	 */
	public void signaturedone(boolean bdone,String picPath)
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if (bdone && (picPath.length() > 0))
		{
			if (pageView!=null)
			{
				PointF[][] path = pageView.saveDraw();
				onSaveDraw(m_ldrawmode,path,picPath,"");
				pageView.cancelDraw();
			}
			setMode(Mode.Viewing);
		}
		else
		{
			if (pageView!=null) 
			{
				pageView.cancelDraw();
			}
		}
		setMode(Mode.Viewing);

	}

	/**
	 * Ends pencil mode. When bdone is true the collected strokes are saved, or a message is shown
	 * if there are none. In every case the strokes are cleared from the page and the mode returns
	 * to Viewing.
	 */
	public void pencildone(boolean bdone)
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if (bdone)
		{
			if (pageView!=null)
			{
				PointF[][] path = pageView.saveDraw();
				if (path != null)
				{
					onSaveDraw(m_ldrawmode,path,"","");
				}
				else
				{
					Toast.makeText(mContext, getContext().getResources().getString(R.string.nosignaturedata), Toast.LENGTH_SHORT).show();
				}
				pageView.cancelDraw();
			}
		}
		else
		{
			if (pageView!=null) 
			{
				pageView.cancelDraw();
			}
		}
		setMode(Mode.Viewing);
	}

	/**
	 * Saves the put-text box only when its text is non-empty. An empty box is dropped without a
	 * save.
	 */
	public void puttextdone() {
		YcanPDFView pageView = (YcanPDFView) getDisplayedView();
		if (pageView != null)
		{
			String strputtext = pageView.getputTextContent();
			if(strputtext.length()>0)
			{
				PointF[][] path = pageView.saveDraw();
				onSaveDraw(m_ldrawmode,path,"",strputtext);
			}
			pageView.cancelDraw();
		}
		setMode(Mode.Viewing);
	}

	/**
	 * Unlike puttextdone, the edited text is always passed to puttexteditdataupda, even when it is
	 * empty.
	 */
	public void puttexteditdone()
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if (pageView != null)
		{
			String strputtext = pageView.getputTextContent();
			puttexteditdataupda(strputtext);
			pageView.cancelDraw();
		}
		setMode(Mode.Viewing);
	}

	/**
	 * Sets the put-text kind and Editing mode before asking the page to open the note for editing.
	 * A later down outside any note then commits the edit through puttexteditdone.
	 */
	protected void onputtextedit(String strbookId,String strnoteid){
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if (pageView != null)
		{
			m_ldrawmode = BookNoteType.Comment_Puttext;
			mMode = Mode.Editing;
			pageView.puttextedit(strbookId,strnoteid,this);
		}
	}

	public void puttexteditscroll(int distance)
	{
		super.moveScroll(distance);
	}


	public void hideNavigationBar() {
		onhideNavigationBar();
	}


	/**
	 * The kind is remembered here even when no page is displayed, so the stroke helpers can still
	 * compare against it.
	 */
	protected void OnsetdrawMode(int ldrawmode){
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		m_ldrawmode = ldrawmode;
		if (pageView != null)
		{
			
			pageView.setdrawMode(ldrawmode);
		}
	}
	public int OngetdrawMode(){
		return m_ldrawmode;
	}



	@Override
	protected void onChildSetup(int i, View v) {                                                        //页面滑动加载
		List<Rect> mCurPDFTextRect = onGetSearchRectData();                                             //点击搜索刷新
		int searchPage = onGetSearchPage();
		if (mCurPDFTextRect != null && searchPage == i)
		{
			((YcanPDFView) v).setSearchBoxes(mCurPDFTextRect);
		}
		else
		{
			((YcanPDFView) v).setSearchBoxes(null);                                                      //如果没有点击搜索按钮或者页面不匹配，清除搜索框
		}
		((YcanPDFView) v).setLinkHighlighting(mLinksEnabled);                                           //链接高亮
		if (onGetBookmarkstate())
		{
			((YcanPDFView) v).refreshsearchview();                                                       //在页面滑动时添加或删除书签时刷新view
			onSetBookmarkstate(false);
		}
		if (onGetDayMode())                                                                             //在页面滑动时显示或取消护眼模式
		{
			((YcanPDFView) v).setCsreenMode(2L);
		}
		else if (!onGetDayMode())
		{
			((YcanPDFView) v).setCsreenMode(0L);
		}

		((YcanPDFView) v).setChangeReporter(new Runnable() {
			public void run() {
				applyToChildren(new ViewMapper() {
					void applyToView(View view) {
						((YcanPDFView) view).update();
					}
				});
			}
		});
	}

	@Override
	protected void onMoveToChild(int i) {}

	@Override
	protected void onMoveOffChild(int i) {
		View v = getView(i);
		if (v != null)
			((YcanPDFView) v).deselectAnnotation();
	}

	@Override
	protected void onSettle(View v) {
		((YcanPDFView) v).updateHq(false);
	}

	@Override
	protected void onUnsettle(View v) {
		((YcanPDFView) v).removeHq();
	}

	@Override
	protected void onNotInUse(View v) {
		((YcanPDFView) v).releaseResources();
	}

	@Override
	protected void onScaleChild(View v, Float scale) {
		((YcanPDFView) v).setScale(scale);
	}

	public void invalidateSelectText(){
		// Ends a selection: clears the long-press guard, returns to Viewing, removes the page
		// highlight and hides the selection bar.
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		bOneSelectEnd = false;
		mMode = Mode.Viewing;
		pageView.deselectText();
		onSelectTextBar(null,null,false);
	}

	public void setCsreenMode(long lmode){
		resetupChildren();
	}

	public void refreshsearchview(){
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if (pageView != null)
		{
			pageView.refreshsearchview();
		}
	}

	public void setdrawMode(int ldrawmode){
		OnsetdrawModeChild(ldrawmode);
	}


	public void ShowSelectTextBar(boolean bshow,float startX,float startY,float EndX,float EndY)
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		Vector<Float> Startpt = pageView.PageToClient(startX, startY);
		Vector<Float> Endpt = pageView.PageToClient(EndX, EndY);
		startX = Startpt.get(0);
		startY = Startpt.get(1);
		EndX = Endpt.get(0);
		EndY = Endpt.get(1);
		onSelectTextBar(Startpt,Endpt,true);
	}

	public void ShowCompleteNoteBar(String strType,String strNoteId,String strNotes,String strSelText,String strBookDaoId,String strColor,float startX,float startY,float EndX,float EndY)
	{
		// The selection bar is hidden first so it and the note bar are never shown together. The
		// note's page-unit corners are then converted to screen points for the hook.
		onSelectTextBar(null,null,false);
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		Vector<Float> Startpt = pageView.PageToClient(startX, startY);
		Vector<Float> Endpt = pageView.PageToClient(EndX, EndY);
		startX = Startpt.get(0);
		startY = Startpt.get(1);
		EndX = Endpt.get(0);
		EndY = Endpt.get(1);
		onCompleteNoteBar(strType,strNoteId,strNotes,strSelText,strBookDaoId,strColor,Startpt,Endpt);
	}

	public Vector<Float> GetSelectTextPoint()
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		Vector<Float> textPoint = new Vector<Float>();
		int leftindex = pageView.getLeftIndex();
		int rightindex = pageView.getRightIndex();
		RectF leftrect = pageView.getTextIndexRect(leftindex);
		textPoint.add(leftrect.left);
		textPoint.add(leftrect.top);
		RectF rightrect = pageView.getTextIndexRect(rightindex);
		textPoint.add(rightrect.right);
		textPoint.add(rightrect.bottom);
		return textPoint;

	}

	public Vector<Integer> GetSelectTextIndex()
	{
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		Vector<Integer> textindex = new Vector<Integer>();
		int leftindex = pageView.getLeftIndex();
		int rightindex = pageView.getRightIndex();
		textindex.add(leftindex);
		textindex.add(rightindex);
		return textindex;
	}


	public void onSetOpenInitScale(boolean binitscale){
		YcanPDFView pageView = (YcanPDFView)getDisplayedView();
		if (pageView != null)
		{
			pageView.SetOpenInitScale(binitscale);
		}
	}

	public void SetPageChange(int nPage) {
		onSetPageChange(nPage);
	}

	/**
	 * Only stored and returned here. Its meaning is left to the callers of getNoteSave.
	 */
	public void setNoteSave(boolean bsave) {
		m_bsave = bsave;
	}

	public boolean getNoteSave() {
		return m_bsave;
	}

}
