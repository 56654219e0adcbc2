/*
 * Renders PDF page patches through PDFFileLib on background tasks and draws the reader's stored
 * bookmarks and notes over them. The full draw task caches the page's character array in a static
 * map shared by every instance. The note methods (drawAnnotations, getNoteBmpCache,
 * editNoteMovingData) do nothing for a page until that entry exists and is non-null. Note records
 * are looked up in BookNoteDao by book id and page number, and each record's XML "context" goes to
 * OnDrawBookNotes to draw, or is parsed, shifted and written back when a note is moved. Bookmark,
 * selection and magnifier graphics are delegated to Func, and several YcanPDFView operations such
 * as click handling and annotation deletion are empty here.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Annotation;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.jalriria.Func;
import com.zalratec.booknotes.BookNoteType;
import com.zalratec.booknotes.OnDrawBookNotes;
import com.ycan.PDFFileLib;
import com.ycan.PDFText;
import com.ycanfunc.booknote.ParseNoteXml;
import com.ycanfunc.database.dao.BookMarkDao;
import com.ycanfunc.database.dao.BookNoteDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YcanPDFPageView extends PageView implements YcanPDFView {

	private PDFFileLib mCore = null;
	private long mPDFHandle = 0;
	private AsyncTask<Void, Void, PassClickResult> mPassClick;
	private RectF mWidgetAreas[];
	private Annotation mAnnotations[];
	private int mSelectedAnnotationIndex = -1;
	private AsyncTask<Void, Void, RectF[]> mLoadWidgetAreas;
	private AlertDialog.Builder mTextEntryBuilder;
	private AlertDialog.Builder mChoiceEntryBuilder;
	private AlertDialog.Builder mSigningDialogBuilder;
	private AlertDialog.Builder mSignatureReportBuilder;
	private AlertDialog.Builder mPasswordEntryBuilder;
	private EditText mPasswordText;
	private AlertDialog mTextEntry;
	private AlertDialog mPasswordEntry;
	private EditText mEditText;
	private AsyncTask<String, Void, Boolean> mSetWidgetText;
	private AsyncTask<String, Void, Void> mSetWidgetChoice;
	private AsyncTask<PointF[], Void, Void> mAddStrikeOut;
	private AsyncTask<PointF[][], Void, Void> mAddInk;
	private AsyncTask<Integer, Void, Void> mDeleteAnnotation;
	private AsyncTask<Void, Void, String> mCheckSignature;
	private AsyncTask<Void, Void, Boolean> mSign;
	private Runnable changeReporter;
	private AsyncTask<Void, Void, List<PDFText>> mLoadAnnotations;
	private BookMarkDao mBookMarkDB = null;
	private BookNoteDao mBookNoteDaoDB = null;
	private BookNoteType mBookNoteType = null;
	private String mStrBookId = null;
	private Func m_Func = null;
	/**
	 * Shared by every page view. It is keyed by the page number as a decimal string and filled by
	 * the draw task, so a page has no entry until it has been drawn once. The draw tasks fill it
	 * off the main thread, so it is synchronized.
	 */
	private static Map<String, List<PDFText>> mPDFTextDataList = null; // 存放所有所有页数据
	/**
	 * Draws note XML onto a canvas and builds note bitmaps, using the same core and document
	 * handle as this page.
	 */
	protected OnDrawBookNotes mDrawBookNote = null;

	/**
	 * Read once in the constructor from the default display, not from the view, and passed to Func
	 * when drawing the magnifier.
	 */
	private int ScreenW = 0; // 屏幕宽度
	private int ScreenH = 0; // 屏幕高度

	/**
	 * hPDF is the document handle passed to every mCore call, and strBookId scopes all bookmark
	 * and note lookups for this page.
	 */
	public YcanPDFPageView(Context c, long hPDF, PDFFileLib core,
			Point parentSize, Bitmap sharedHqBm, String strBookId) {
		super(c, parentSize, sharedHqBm);

		mCore = core;
		mPDFHandle = hPDF;

		if (mDrawBookNote == null)
			mDrawBookNote = new OnDrawBookNotes(c, mCore, mPDFHandle);

		if (mBookMarkDB == null) {
			mStrBookId = strBookId;
			mBookMarkDB = new BookMarkDao(c);
		}

		if (mBookNoteDaoDB == null)
			mBookNoteDaoDB = new BookNoteDao(c);

		if (mBookNoteType == null)
			mBookNoteType = new BookNoteType(c);

		if (m_Func == null)
			m_Func = new Func(c);

		// Only the first instance creates the shared map; later instances reuse it.
		if (mPDFTextDataList == null) // 存放所有所有页数据
			mPDFTextDataList = Collections.synchronizedMap(new HashMap<String, List<PDFText>>());
		
		if ((ScreenW == 0) || (ScreenH == 0)) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
			ScreenW = dm.widthPixels;
			ScreenH = dm.heightPixels;
		}
	}

	public void setChangeReporter(Runnable reporter) {
		changeReporter = reporter;
	}

	public int getViewLeft() {
		return getPageViewLeft();
	}

	public int getViewTop() {
		return getPageViewTop();
	}

	public String getputTextContent() {
		return getputTextEditContent();
	}

	public PointF[][] saveDraw() {
		return getDraw();
	}

	/**
	 * Delegates with -1 for both leading ids and empty strings, so only the point and the reader
	 * view vary.
	 */
	public void putTextEditShow(float x, float y, YcanPDFReaderView view) {

		putTextEditShowXY(-1, -1, "", x, y, "", view);
	}
	
	
	/**
	 * Shifts the note whose annotationIndex equals booknotecheckid by (disx, disy) in page units,
	 * clamps the shift so the note stays 8 units inside the page, saves the rewritten XML and
	 * flags the reader view. fzoom converts the pixel sizes pageW and pageH into page units.
	 * Nothing happens unless the page's text array is cached.
	 */
	protected void editNoteMovingData(long booknotecheckid , float fzoom , float disx ,float disy,
			int pageW, int pageH, Bitmap bmp ,YcanPDFReaderView view) {
		// 取得所有笔记 
		List<Map<String, Object>> BookNoteDataItem = mBookNoteDaoDB
				.findPageNumList(mStrBookId, String.valueOf(mPageNumber));
		
		if (BookNoteDataItem != null) {
			int mBookNoteDataItemCount = BookNoteDataItem.size() ; 
			if((mBookNoteDataItemCount > 0) && (GetCurPageTextArry(mPageNumber) != null)){
				
				for (int i = 0; i < mBookNoteDataItemCount; i++) {
					int pagenum = Integer.parseInt(BookNoteDataItem.get(i).get("pageNum").toString()),
							noteid = Integer.parseInt(BookNoteDataItem.get(i).get("annotationIndex").toString());
					
					if((mPageNumber == pagenum) && (booknotecheckid == noteid)){
						String strBookDaoId = BookNoteDataItem.get(i).get("id").toString() ;
						String mBookNoteDataItemTmp = BookNoteDataItem.get(i).get("context").toString();
						ParseNoteXml nParseNoteXml = new ParseNoteXml(getContext());
						nParseNoteXml.ParseNoteXmlData(mBookNoteDataItemTmp);
						String strType = nParseNoteXml.GetAttributeValue("Type") ;
						float fontsize = Float.valueOf(nParseNoteXml.GetAttributeValue("LineWidth"));
						Paint paint = new Paint();
						paint.setTextSize(fontsize);
						
						String strData = nParseNoteXml.GetXmlData() ;
						// 取得点的位置集合 notes的文本 line的笔迹  
						int NotesPos = strData.indexOf("<Notes>") ;
						String strNotes = "" , strPt = "";
						if(NotesPos != -1){
							strNotes = strData.substring(NotesPos, strData.length());
							strNotes = strNotes.substring(7, strNotes.length() - 8) ;
							strPt = strData.substring(0, NotesPos) ;
						}else{
							strPt = strData.substring(0, strData.length()) ;
						}
						
						// 得到所有点的集合  
						Vector<Float> ptList = new Vector<Float>();
						// Captures each element text that has no '<' or '/', so ptList alternates
						// X (even index) and Y (odd index). If no points are found, ptList.get(0)
						// throws, and a non-numeric value makes Float.valueOf throw.
						Pattern patt = Pattern.compile(">([^</]+)</");
						Matcher m = patt.matcher(strPt);
						while (m.find()) {
							ptList.add(Float.valueOf(m.group(1)));
						}
						
						// 判断X坐标点 
						float lefttmp = ptList.get(0) ,righttmp = ptList.get(0) ;
						// Negative X values are left out of the bounds.
						for (int n = 0; n < ptList.size(); n = n + 2) {
							float pttmp = ptList.get(n);
							if(pttmp >= 0){
								if(lefttmp > pttmp) lefttmp = pttmp;
								if(righttmp < pttmp) righttmp = pttmp;
							}
	                    }
						
						// Example: lefttmp = 5 and disx = -10 give 5 - 8 - 10 = -13, so disx
						// becomes 3 and the left edge lands at 8. With pageW = 1000 and fzoom = 2
						// the page is 500 units wide, so righttmp = 495 and disx = 0 give 503 >
						// 500, and disx becomes -3.
						if((lefttmp - 8 + disx) < 0){
							disx = -Math.abs(lefttmp) + 8 ;
						}
						if((righttmp + 8 + disx) > (pageW / fzoom)){
							disx = (pageW / fzoom)- righttmp - 8 ;
						}
						
						// 判断Y坐标点 
						float toptmp = ptList.get(1) ,bottomtmp = ptList.get(1) ;
						for (int n = 1; n < ptList.size(); n = n + 2) {
							float pttmp = ptList.get(n);
							if(pttmp >= 0){
								if(toptmp > pttmp) toptmp = pttmp;
								if(bottomtmp < pttmp) bottomtmp = pttmp;
							}
	                    }
						
						// Comment_Puttext notes get 4 more units of shift at the top and bottom
						// clamps than other types.
						if((toptmp - 8 + disy) < 0){
							if(Integer.parseInt(strType) == BookNoteType.Comment_Puttext){
								disy = -Math.abs(toptmp) + 8 - 4 ;
							}else{
								disy = -Math.abs(toptmp) + 8 ;
							}
						}
						// The bottom is not taken from the points but from top plus the bitmap
						// height in page units, minus 8. For example, toptmp = 100, a bitmap
						// height of 200 and fzoom = 2 give 100 + 100 - 8 = 192.
						bottomtmp = toptmp + bmp.getHeight() / fzoom - 8 ;
						if((bottomtmp + disy) > (pageH / fzoom)){
							if(Integer.parseInt(strType) == BookNoteType.Comment_Puttext){
								disy = (pageH / fzoom) - bottomtmp - 4  ;
							}else{
								disy = (pageH / fzoom) - bottomtmp  ;
							}
						}
						
						
						strPt = "" ;
						
						// Reads X and Y as a pair by stepping n twice per pass, so an odd value
						// count throws on the last X. A pair with either value equal to -1 is
						// written back unshifted.
						for (int n = 0; n < ptList.size(); n++) { 
			                    float ptfx = ptList.get(n) ;
			                    n++;
			                    float ptfy = ptList.get(n) ;  
			                    
			                    if(ptfx != -1 && ptfy != -1){
				                    ptfx+=disx ;
	    							ptfy+=disy ;
			                    }
			                    
			                    strPt += "<Point><X>" + ptfx + "</X><Y>" + ptfy + "</Y></Point>";
		                }
						
						// The Notes element is always appended, even when it is empty.
						strNotes =  "<Notes>" + strNotes + "</Notes>";
						strData = strPt + strNotes ;
						
						nParseNoteXml.ClearxmlData();
						nParseNoteXml.SetXmlData(strData);
						
						// 要保存进数据库的xml数据 
						String strContent = nParseNoteXml.getxml() ;
						
						// 修改数据data
						mBookNoteDaoDB.updata(strBookDaoId, strContent);
						
						view.setNoteSave(true);
						break;
					}
				}
			}
			
		}
	
	};

	
	/**
	 * Returns OnDrawBookNotes' bitmap cache map for the matching note. The result is an empty map
	 * when no record matches or the page's text array is not cached.
	 */
	protected Map<String, Object> getNoteBmpCache(long booknotecheckid){
		Map<String, Object> mapdata = new HashMap<String, Object>() ;
		// 取得所有笔记 
		List<Map<String, Object>> BookNoteDataItem = mBookNoteDaoDB
				.findPageNumList(mStrBookId, String.valueOf(mPageNumber));
		
		if (BookNoteDataItem != null) {
			int mBookNoteDataItemCount = BookNoteDataItem.size() ; 
			if((mBookNoteDataItemCount > 0) && (GetCurPageTextArry(mPageNumber) != null)){
				
				for (int i = 0; i < mBookNoteDataItemCount; i++) {
					int pagenum = Integer.parseInt(BookNoteDataItem.get(i).get("pageNum").toString()),
							noteid = Integer.parseInt(BookNoteDataItem.get(i).get("annotationIndex").toString());
					
					if((mPageNumber == pagenum) && (booknotecheckid == noteid)){
						String mBookNoteDataItemTmp = BookNoteDataItem.get(i).get("context").toString();
						
						mapdata = mDrawBookNote.getNoteBmpCache(mBookNoteDataItemTmp, mPageNumber, booknotecheckid);
                        break;
					}
				}
			}
			
		}
	
		return mapdata ;
	};
	
	
	/**
	 * Passes every note record on this page, with the cached text array, to ShowPDFBookNote.
	 * booknotecheckid and bshow are passed through unchanged, and nothing is drawn until the draw
	 * task has cached the page.
	 */
	protected void drawAnnotations(Canvas c, float fZoom, long booknotecheckid ,boolean bshow) {
		// 取得所有笔记 
		List<Map<String, Object>> BookNoteDataItem = mBookNoteDaoDB
				.findPageNumList(mStrBookId, String.valueOf(mPageNumber));
		
		if (BookNoteDataItem != null) {
			int mBookNoteDataItemCount = BookNoteDataItem.size() ; 
			// 当前页的所有TextArry
			List<PDFText> curpageTextArry = GetCurPageTextArry(mPageNumber) ;
			
			if((mBookNoteDataItemCount > 0) && (curpageTextArry != null)){
				
				for (int i = 0; i < mBookNoteDataItemCount; i++) {
					if(mPageNumber == Integer.
							parseInt(BookNoteDataItem.get(i).get("pageNum").toString())){
						String mBookNoteDataItemTmp = BookNoteDataItem.get(i).get("context").toString();
						mDrawBookNote.ShowPDFBookNote(c, fZoom, mBookNoteDataItemTmp, 
								mPageNumber, curpageTextArry, booknotecheckid, bshow) ;
					}
				}
			}
			
		}
		
	}

	/**
	 * Draws only when a bookmark row exists for this book and page, passing the view width and a
	 * top offset of 0.
	 */
	protected void drawBookMark(Canvas c) {
		if (mBookMarkDB.findOne(mStrBookId, Integer.toString(mPageNumber)) == null)
			return;

		m_Func.AddBookMarkStyle(c,this.getWidth(), 0.0F);
	}

	protected void drawBookNoteSelectPic(Canvas c, Vector<Float> StartNotePt,
			Vector<Float> EndNotePt) {
		
		m_Func.AddBookNoteSelectPic(c, StartNotePt, EndNotePt);
	}
	
	protected Bitmap GetBigglassBmp(View view ,long ptx,long pty){
		return m_Func.GetBigglassBmp(view, ptx, pty) ;
	}
	
	public void DrawMoveSelNote(Canvas c, Bitmap selectBmp, float ptx, float pty, int pageW, int pageH){
		m_Func.DrawMoveSelNote(c, selectBmp, ptx, pty, pageW, pageH) ;
		return ;
	};

	protected void AddBookNoteSelectBigglass(Canvas c, Bitmap selectBmp,
			float ptx, float pty,float obligateleft, float obligatetop){
		m_Func.AddBookNoteSelectBigglass(c, selectBmp, ptx, pty, ScreenW, ScreenH,
				obligateleft, obligatetop);
		return ;
	};

	protected int ClickSelectPic(
			Vector<Float> StartNotePt, Vector<Float> EndNotePt, float x, float y){
		return m_Func.onClickSelectPic(StartNotePt, EndNotePt, x, y) ;
	};

	// 所有原始数据
	protected List<PDFText> getText() {
		// Returns null for a page that has not been drawn yet.
		return mPDFTextDataList.get(String.valueOf(mPageNumber));
	};
	
	public static List<PDFText> GetCurPageTextArry(int CurPageNum){
		if(mPDFTextDataList != null)
			return mPDFTextDataList.get(String.valueOf(CurPageNum));
		else
			return null ;
	}
	
	public static int GetLoadcomplete(){
		return loadpagecomplete;
	}
	
	/**
	 * Resets the shared counter to 0.
	 */
	public static void SetLoadcomplete(){
		loadpagecomplete = 0 ;
	}
	
	/**
	 * Full draw: refreshes the cached character array for this page, then renders the requested
	 * patch into bm. It runs off the main thread, which is why the shared map is synchronized.
	 * Each redraw replaces the page's entry.
	 */
	protected CancellableTaskDefinition<Void, Void> getDrawPageTask(
			final Bitmap bm, final int sizeX, final int sizeY, final int patchX,
			final int patchY, final int patchWidth, final int patchHeight) {
		
		return new CancellableTaskDefinition<Void, Void>() {

			public Void doInBackground(Void... params) {
				// 判断Andriod版本
				if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 14)
					bm.eraseColor(0);
 
				// Creates the map here too, so the task does not depend on a constructor having
				// created it.
				if(mPDFTextDataList == null)
					mPDFTextDataList = Collections.synchronizedMap(new HashMap<String, List<PDFText>>());
		
				// 获得当前页的数据，并存入集合mPDFTextDataList中
				List<PDFText> pageTextArry = new ArrayList<PDFText>();
				pageTextArry = mCore.GetCharArr(mPDFHandle,mPageNumber);
				mPDFTextDataList.put(String.valueOf(mPageNumber), pageTextArry);
				
				mCore.displayPatch(mPDFHandle, bm, mPageNumber, sizeX, sizeY,
						patchX, patchY, patchWidth, patchHeight);
				
				return null;
			}
			
			public void doCancel() {
			}

			public void doCleanup() {
			}
		};
	}

	/**
	 * Re-renders a patch without refreshing the cached text, so notes still depend on an earlier
	 * full draw of the page.
	 */
	protected CancellableTaskDefinition<Void, Void> getUpdatePageTask(
			final Bitmap bm, final int sizeX, final int sizeY, final int patchX,
			final int patchY, final int patchWidth, final int patchHeight) {

		return new CancellableTaskDefinition<Void, Void>() {
			public Void doInBackground(Void... params) {
				// 判断Andriod版本
				if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 14)
					bm.eraseColor(0);
				mCore.displayPatch(mPDFHandle, bm, mPageNumber, sizeX, sizeY,
						patchX, patchY, patchWidth, patchHeight);
				return null;
			}

			public void doCancel() {
			}

			public void doCleanup() {
			}
		};
	}

	public void setScale(float scale) {
	}

	/**
	 * Cancels the pending tasks held here, allowing interruption, and clears their references
	 * before the base class releases its own resources.
	 */
	public void releaseResources() {
		if (mPassClick != null) {
			mPassClick.cancel(true);
			mPassClick = null;
		}

		if (mLoadWidgetAreas != null) {
			mLoadWidgetAreas.cancel(true);
			mLoadWidgetAreas = null;
		}

		if (mLoadAnnotations != null) {
			mLoadAnnotations.cancel(true);
			mLoadAnnotations = null;
		}

		if (mSetWidgetText != null) {
			mSetWidgetText.cancel(true);
			mSetWidgetText = null;
		}

		if (mSetWidgetChoice != null) {
			mSetWidgetChoice.cancel(true);
			mSetWidgetChoice = null;
		}

		if (mAddStrikeOut != null) {
			mAddStrikeOut.cancel(true);
			mAddStrikeOut = null;
		}

		if (mDeleteAnnotation != null) {
			mDeleteAnnotation.cancel(true);
			mDeleteAnnotation = null;
		}

		super.releaseResources();
	}

	/**
	 * Clicks never hit anything on this view, and copySelection never copies.
	 */
	public Hit passClickEvent(float x, float y) {
		return Hit.Nothing;
	}

	public boolean copySelection() {
		return false;
	}

	public void setLinkHighlighting(boolean f) {
	}

	public void deselectAnnotation() {
	}

	public void deleteSelectedAnnotation() {
	}

}
