package com.zalratec.bookreadtxt.bookslidview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.jalriria.Func;
import com.zalratec.bookreadtxt.TextViewContent;
import com.ycanfunc.booknote.ParseNoteXml;
import com.ycanfunc.database.dao.BookNoteDao;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The TXT page view: holds the previous, current and next pages that ScanViewAdapter makes and
 * fills, turns them by swipe or side tap, and draws a text selection over the current page.
 * Selection indexes are page-relative indexes into the current page's character list.
 */
public class ScanView extends FrameLayout implements GestureDetector.OnGestureListener {
	/**
	 * Set once in setAdapter; every other method dereferences it, so none may run before a page
	 * set exists.
	 */
	ScanViewAdapter adapter = null;
	
	private View prePage = null;
	private View currPage = null;
	private View nextPage = null;
	
	private GestureDetector mGestureDetector = null;
	private BookNoteDao mBookNoteDao = null;
	private Paint mSelectPaint = null;
	
	//选中文字的固定端与移动端，-1为未选中
	private int mSelFixed = -1;
	private int mSelMove = -1;
	private boolean bSelDrag = false;
	/**
	 * Set when a down event only cancels a selection, so the rest of that gesture neither turns a
	 * page nor opens the menus.
	 */
	private boolean bSkipTouch = false;
	private float mDownX = 0;
	private float mTouchX = 0;
	private float mTouchY = 0;
	
	public ScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, this);
		mBookNoteDao = new BookNoteDao(context);
		mSelectPaint = new Paint();
		mSelectPaint.setARGB(80, 0, 120, 215);
	}
	
	/**
	 * Fills the previous, current and next pages in that order (modes -1, 0, 1), which is how
	 * TextReadCache opens at the start offset it was given.
	 */
	public void setAdapter(ScanViewAdapter scanViewAdapter) {
		adapter = scanViewAdapter;
		removeAllViews();
		prePage = adapter.getView();
		currPage = adapter.getView();
		nextPage = adapter.getView();
		// The current page is added last so it draws above the other two; after turns, only
		// visibility keeps the others hidden.
		addView(prePage);
		addView(nextPage);
		addView(currPage);
		adapter.addContent(prePage, -1);
		adapter.addContent(currPage, 0);
		adapter.addContent(nextPage, 1);
		ShowCurPage();
	}
	
	/**
	 * Redraws the current, next and previous pages after the current start moved or a setting
	 * changed.
	 */
	public void refreshPage() {
		adapter.addContent(currPage, 3);
		adapter.addContent(nextPage, 4);
		adapter.addContent(prePage, 2);
		invalidate();
	}
	
	private void ShowCurPage() {
		prePage.setVisibility(View.INVISIBLE);
		nextPage.setVisibility(View.INVISIBLE);
		currPage.setVisibility(View.VISIBLE);
		invalidate();
	}
	
	/**
	 * No turn before the first page or past the last one.
	 */
	private void turnPage(boolean bNext) {
		TextReadCache cache = adapter.mTextReadCache;
		// Forward stops once the current page's last word reaches the buffer length; backward
		// stops at offset 0. Either way the pages stay as they are.
		if (bNext ? cache.GetCurPageLastWordPos() >= cache.GetBufLen() : cache.GetCurPageFirstWordPos() <= 0) {
			return;
		}
		adapter.HideMenu();
		// The three views rotate. Only the one that lands on the far side is refilled, so a turn
		// rebuilds a single page.
		View spare = null;
		if (bNext) {
			spare = prePage;
			prePage = currPage;
			currPage = nextPage;
			nextPage = spare;
			adapter.addContent(nextPage, 1);
		} else {
			spare = nextPage;
			nextPage = currPage;
			currPage = prePage;
			prePage = spare;
			adapter.addContent(prePage, -1);
		}
		ShowCurPage();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		adapter.onTouchTimeListen();
		float x = event.getX();
		float y = event.getY();
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			bSkipTouch = false;
			mDownX = x;
			if (mSelMove >= 0) {
				// 按住选中图标则重新拖动该端，否则取消选中
				Vector<Integer> index = GetSelectTextIndex();
				// 0 means neither handle was hit, 1 the start handle, anything else the end
				// handle; the handle not held becomes the fixed end.
				int nPic = GetFunc().onClickSelectPic(GetCharRect(index.get(0)), GetCharRect(index.get(1)), x, y);
				if (nPic == 0) {
					invalidateSelectText();
					bSkipTouch = true;
				} else {
					mSelFixed = (nPic == 1) ? index.get(1) : index.get(0);
					mSelMove = (nPic == 1) ? index.get(0) : index.get(1);
					bSelDrag = true;
					// The select bar stays hidden while a handle is dragged and comes back with
					// new points on release.
					adapter.onSelectTextBar(null, null, false);
				}
			}
		}
		// During a drag every event goes to the selection and none to the gesture detector, so a
		// drag never turns a page.
		if (bSelDrag) {
			mTouchX = x;
			mTouchY = y;
			if (action == MotionEvent.ACTION_MOVE) {
				int index = GetCharIndex(x, y);
				// A move over no character keeps the last end instead of dropping the selection.
				if (index >= 0) {
					mSelMove = index;
				}
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				bSelDrag = false;
				// Four values here, since a drag always has a selection.
				Vector<Float> pt = GetSelectTextPoint();
				Vector<Float> Startpt = new Vector<Float>(pt.subList(0, 2));
				Vector<Float> Endpt = new Vector<Float>(pt.subList(2, 4));
				adapter.onSelectTextBar(Startpt, Endpt, true);
			}
			invalidate();
			return true;
		}
		if (bSkipTouch) {
			return true;
		}
		// The detector supplies the tap and long press; swipes are measured below from the down
		// point.
		mGestureDetector.onTouchEvent(event);
		// 滑动翻页
		if (action == MotionEvent.ACTION_UP && Math.abs(x - mDownX) > getWidth() / 8) {
			turnPage(x < mDownX);
		}
		return true;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
	}
	
	/**
	 * A tap on a note shows its tip or its bar; otherwise a tap near a side turns and one in the
	 * middle shows or hides the menus.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A non-empty result names a note, with its id before the first "@".
		String strResult = adapter.GetCommentByPoint(e.getX(), e.getY(), adapter.getBookId());
		if (strResult.length() > 0) {
			ShowNote(strResult);
		} else if (e.getX() < getWidth() / 4) {
			turnPage(false);
		} else if (e.getX() > getWidth() * 3 / 4) {
			turnPage(true);
		} else {
			adapter.MenuControl();
		}
		return true;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return true;
	}
	
	/**
	 * A long press on a character starts a one-character selection that the same drag extends.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		int index = GetCharIndex(e.getX(), e.getY());
		if (index < 0) {
			return;
		}
		// Both ends on one character make a one-character selection.
		mSelFixed = index;
		mSelMove = index;
		mTouchX = e.getX();
		mTouchY = e.getY();
		// Set here so the moves of this same touch reach the drag branch of onTouchEvent.
		bSelDrag = true;
		adapter.PalyShock();
		invalidate();
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The selection is drawn after the children so it lies over the page text.
		super.dispatchDraw(canvas);
		if (mSelMove < 0) {
			return;
		}
		Vector<Integer> index = GetSelectTextIndex();
		List<TextViewContent> text = GetPageText();
		for (int i = index.get(0); i <= index.get(1); i++) {
			canvas.drawRect(text.get(i).GetRect(), mSelectPaint);
		}
		Func func = GetFunc();
		func.AddBookNoteSelectPic(canvas, GetCharRect(index.get(0)), GetCharRect(index.get(1)));
		// The magnifier shows only while an end is being dragged.
		if (bSelDrag) {
			func.AddBookNoteSelectBigglass(canvas, func.GetBigglassBmp(currPage, (long) mTouchX, (long) mTouchY),
					mTouchX, mTouchY, getWidth(), getHeight(), 0, 0);
		}
	}
	
	/**
	 * Left and top of the first selected character, right and bottom of the last; empty when
	 * nothing is selected.
	 */
	public Vector<Float> GetSelectTextPoint() {
		Vector<Float> textPoint = new Vector<Float>();
		if (mSelMove < 0) {
			return textPoint;
		}
		Vector<Integer> index = GetSelectTextIndex();
		textPoint.addAll(GetCharRect(index.get(0)).subList(0, 2));
		textPoint.addAll(GetCharRect(index.get(1)).subList(2, 4));
		return textPoint;
	}
	
	/**
	 * Always ordered low then high, whichever end moves; empty when nothing is selected.
	 */
	public Vector<Integer> GetSelectTextIndex() {
		Vector<Integer> textindex = new Vector<Integer>();
		if (mSelMove >= 0) {
			textindex.add(Math.min(mSelFixed, mSelMove));
			textindex.add(Math.max(mSelFixed, mSelMove));
		}
		return textindex;
	}
	
	public String getNoteSelText(Vector<Integer> index, String strtype) {
		StringBuilder strSelText = new StringBuilder();
		List<TextViewContent> text = GetPageText();
		// Both ends are inclusive.
		for (int i = index.get(0); i <= index.get(1); i++) {
			strSelText.append(text.get(i).GetStrText());
		}
		return strSelText.toString();
	}
	
	/**
	 * Ends the selection, hides the select bar and redraws the pages, so notes just added,
	 * recoloured or deleted show as they now are.
	 */
	public void invalidateSelectText() {
		mSelFixed = -1;
		mSelMove = -1;
		bSelDrag = false;
		adapter.onSelectTextBar(null, null, false);
		refreshPage();
	}
	
	/**
	 * Looks the tapped note up and hands its tip end point, or its stored points, to the bars.
	 */
	private void ShowNote(String strResult) {
		// Only the id part is matched; "notetip" elsewhere in the result picks the tip bar.
		String noteid = strResult.split("@")[0];
		List<Map<String, Object>> BookNoteList = mBookNoteDao.findist(adapter.getBookId());
		for (Map<String, Object> mapBookNote : BookNoteList) {
			ParseNoteXml nParseNoteXml = new ParseNoteXml(getContext());
			nParseNoteXml.ParseNoteXmlData(mapBookNote.get("context").toString());
			if (!noteid.equalsIgnoreCase(nParseNoteXml.GetAttributeValue("NoteID"))) {
				continue;
			}
			String strData = nParseNoteXml.GetXmlData();
			String strNotes = "";
			int NotesPos = strData.indexOf("<Notes>");
			if (NotesPos != -1) {
				// 7 and 8 are the lengths of "<Notes>" and "</Notes>", so the notes must close the
				// data. Everything before them is point data.
				strNotes = strData.substring(NotesPos + 7, strData.length() - 8);
				strData = strData.substring(0, NotesPos);
			}
			// x0, y0, x1, y1 of the note's two points
			Vector<Float> ptxy = new Vector<Float>();
			// X and Y values alternate, so the list reads x0, y0, x1, y1.
			Matcher matcher = Pattern.compile("<[XY]>(.*?)</[XY]>").matcher(strData);
			while (matcher.find()) {
				ptxy.add(Float.parseFloat(matcher.group(1)));
			}
			String strSelText = nParseNoteXml.GetAttributeValue("SelText");
			String strBookDaoId = mapBookNote.get("id").toString();
			if (strResult.contains("notetip")) {
				// The tip bar gets only the note's second point.
				adapter.onClickNoteTipBar(noteid, strNotes, strSelText, strBookDaoId, new Vector<Float>(ptxy.subList(2, 4)));
			} else {
				adapter.ShowCompleteNoteBar(noteid, strNotes, strSelText, strBookDaoId, nParseNoteXml.GetAttributeValue("Color"),
						ptxy.get(0), ptxy.get(1), ptxy.get(2), ptxy.get(3));
			}
			// The first matching note wins; with no match nothing is shown.
			return;
		}
	}
	
	private List<TextViewContent> GetPageText() {
		// The current page's characters, listed from its first word; selection indexes point into
		// this list.
		return adapter.mTextReadCache.GetCurPageTextArry(adapter.mTextReadCache.GetCurPageFirstWordPos());
	}
	
	private int GetCharIndex(float x, float y) {
		List<TextViewContent> text = GetPageText();
		// A null list counts as no character.
		for (int i = 0; text != null && i < text.size(); i++) {
			if (text.get(i).GetRect().contains((int) x, (int) y)) {
				return i;
			}
		}
		return -1;
	}
	
	/** left, top, right, bottom of a character of the current page */
	private Vector<Float> GetCharRect(int index) {
		Rect rect = GetPageText().get(index).GetRect();
		Vector<Float> pt = new Vector<Float>();
		pt.add((float) rect.left);
		pt.add((float) rect.top);
		pt.add((float) rect.right);
		pt.add((float) rect.bottom);
		return pt;
	}
	
	private Func GetFunc() {
		// The context must be a BookReadViewShow.
		return ((BookReadViewShow) getContext()).m_Func;
	}
}
