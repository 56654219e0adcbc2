/*
 * Renders one reading page into a full-screen bitmap for the slide view and passes menu, note and
 * selection events on to the hosting BookReadViewShow. addContent moves the TextReadCache
 * according to a mode, asks the host whether the reached page has a bookmark or notes, draws the
 * text, overlays notes whose saved range overlaps the page's range, and pins the bookmark icon at
 * the top-right corner. The cache, bookmark paint and icon, note drawer and note DAO are created
 * once in the constructor and reused for every page.
 */
package com.zalratec.bookreadtxt.bookslidview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.zalratec.booknotes.OnDrawBookNotes;
import com.zalratec.bookreadtxt.TextViewContent;
import com.zalratec.ycanbookreader.R;
import com.ycanfunc.booknote.ParseNoteXml;
import com.ycanfunc.database.dao.BookMarkDao;
import com.ycanfunc.database.dao.BookNoteDao;
import com.ycanfunc.database.dao.TxtSettingsDao;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ScanViewAdapter {
	private Context mcontext = null ;
	private BookReadViewShow mmainActivity = null;
	
	private int mScreenW = 0;
	private int mScreenH = 0;
	
	public TextReadCache mTextReadCache = null;

	private String mStrBookIds = "";
	
	private Paint BookMarkpaint = null;
	private Bitmap BookMarkBmp = null;
	
	private BookMarkDao mbookMarkDao = null;
	
	private OnDrawBookNotes mDrawBookNote = null;
	private BookNoteDao mBookNoteDao = null;

	/**
	 * Gives TextReadCache the same screen width and height that addContent uses for each page
	 * bitmap.
	 */
	public ScanViewAdapter(Context context,final String strFilePath, 
			final String StrPassword, final String StrBookName,int ScreenW,int ScreenH,BookMarkDao bookMarkDao,TxtSettingsDao txtSettingsDao,BookReadViewShow mainActivity) {
		this.mcontext = context;
		mScreenW = ScreenW;
		mScreenH = ScreenH;
		mmainActivity = mainActivity;
		
		mbookMarkDao = bookMarkDao;
		if(BookMarkpaint == null)
		{
			BookMarkpaint = new Paint();
		}
		BookMarkpaint.setDither(true);
		BookMarkpaint.setAntiAlias(true);
		BookMarkpaint.setDither(true);
		BookMarkpaint.setFilterBitmap(true);
		// Decoded once here and drawn on every bookmarked page.
		BookMarkBmp = BitmapFactory.decodeResource(mcontext.getResources(), R.mipmap.bookmarkclick);
		
		mTextReadCache = new TextReadCache(context, mmainActivity, strFilePath,StrPassword
				,mScreenW, mScreenH,StrBookName,txtSettingsDao);
		
		if(mDrawBookNote == null)
		{
			mDrawBookNote = new OnDrawBookNotes(mcontext, null, 0L);
		}
		
		if(mBookNoteDao==null)
		{
			mBookNoteDao = new BookNoteDao(mcontext);
		}
	}
    

    /**
     * Mode -1 calls prePage, 0 OpenFile, 1 nextPage, and 2, 3 and 4 call prePagerefresh,
     * curPagerefresh and nextPagerefresh. Any other value moves nothing and draws the cache as it
     * stands. When a move fails the method returns early and the ImageView keeps its previous
     * bitmap.
     */
    public  void addContent(View view, int mode)
    {

    	String strbooknotespos = "";
    	boolean bDrawBookMark = false;
    	boolean bDrawBookNotes = false;
        ImageView content = (ImageView) view.findViewById(R.id.Iv_slidePage);
        // A new screen-sized RGB_565 bitmap is made on every call, so nothing from the previous
        // page carries over.
        Bitmap PageBitmap = Bitmap.createBitmap(mScreenW, mScreenH, Bitmap.Config.RGB_565);
        Canvas mCurPageCanvas = new Canvas(PageBitmap);
        if (mode == -1)
        {
        	boolean bDoData = false;
            // If the buffer start is at or before 0 there is no earlier text, so the cache is
            // reset to the first page position and nothing is drawn.
            if (mTextReadCache.getBufBegin() <= 0)
            {
            	mTextReadCache.InitFirstPagePos();
                return;    
            }
            else
            {
            	bDoData = mTextReadCache.prePage();
                // A failed backward move also resets the cache to the first page position without
                // drawing.
                if (bDoData == false)
                {
                	mTextReadCache.InitFirstPagePos();
                    return;
                }
                else
                {
                	// The host is asked with -1, 0 or 1 to match the direction of the move; only
                	// whether the returned string is empty matters here.
                	String bookmarkpos = mmainActivity.ShowBookMark(-1L);
                	if(bookmarkpos.length()>0)
                	{
                		bDrawBookMark = true;
                	}
                	
                	// This string is kept because, when it is not empty, it is later parsed as
                	// "first,last" text positions of the page.
                	strbooknotespos = mmainActivity.ShowBookNotes(-1L);
                	if(strbooknotespos.length()>0)
                	{
                		bDrawBookNotes = true;
                	}
                	
                }
            }
            
        }
        else if (mode == 0)
        {
        	mTextReadCache.OpenFile();
        	String bookmarkpos = mmainActivity.ShowBookMark(0L);
        	if(bookmarkpos.length()>0)
        	{
        		bDrawBookMark = true;
        	}
        	strbooknotespos = mmainActivity.ShowBookNotes(0L);
        	if(strbooknotespos.length()>0)
        	{
        		bDrawBookNotes = true;
        	}
        }
        else if (mode == 1)
        {
        	boolean bDoData = false;
        	bDoData = mTextReadCache.nextPage();
            // A failed nextPage ends the call only when bInitOpen is false. While that flag is
            // set, the page is drawn anyway and the flag is cleared, so this happens once each
            // time the flag is set.
            if ((bDoData == false) && (mTextReadCache.bInitOpen == false))
            {
            	mTextReadCache.InitLastPagePos();
                return;
            }
            else
            {
            	mTextReadCache.bInitOpen = false;
            	String bookmarkpos = mmainActivity.ShowBookMark(1L);
            	if(bookmarkpos.length()>0)
            	{
            		bDrawBookMark = true;
            	}
            	strbooknotespos = mmainActivity.ShowBookNotes(1L);
            	if(strbooknotespos.length()>0)
            	{
            		bDrawBookNotes = true;
            	}
            }
        }
        else if (mode == 2)
        {
        	boolean bDoData = false;
        	bDoData = mTextReadCache.prePagerefresh();
            // Unlike mode -1, a failed refresh returns without resetting the cache position.
            if (bDoData == false)
            {
                return;    
            }
            else
            {
            	String bookmarkpos = mmainActivity.ShowBookMark(-1L);
            	if(bookmarkpos.length()>0)
            	{
            		bDrawBookMark = true;
            	}
            	strbooknotespos = mmainActivity.ShowBookNotes(-1L);
            	if(strbooknotespos.length()>0)
            	{
            		bDrawBookNotes = true;
            	}
            }
            
        }
        else if (mode == 3)
        {

        	mTextReadCache.curPagerefresh();
        	String bookmarkpos = mmainActivity.ShowBookMark(0L);
        	if(bookmarkpos.length()>0)
        	{
        		bDrawBookMark = true;
        	}
        	strbooknotespos = mmainActivity.ShowBookNotes(0L);
        	if(strbooknotespos.length()>0)
        	{
        		bDrawBookNotes = true;
        	}
        }
        else if (mode == 4)
        {
        	boolean bDoData = false;
        	bDoData = mTextReadCache.nextPagerefresh();
            if (bDoData == false)
            {
                return;
            }
            else
            {
            	String bookmarkpos = mmainActivity.ShowBookMark(1L);
            	if(bookmarkpos.length()>0)
            	{
            		bDrawBookMark = true;
            	}
            	
            	strbooknotespos = mmainActivity.ShowBookNotes(1L);
            	if(strbooknotespos.length()>0)
            	{
            		bDrawBookNotes = true;
            	}
            }
        }
        
        // The text is drawn first so that note marks and the bookmark icon are painted over it.
        mTextReadCache.DrawText(mCurPageCanvas);
        if(bDrawBookNotes==true)
        {
        	//start select note
        	
        	 List<Map<String, Object>> bookNotesDataList = mBookNoteDao.findist(mmainActivity.getBookId()); 
             // Notes for the current book are fetched from the DAO on every page draw; a null or
             // empty result draws no notes.
             if(bookNotesDataList!=null&&bookNotesDataList.size()>0)
             {
         		for(int i=0;i<bookNotesDataList.size();i++)
     			{
         			// Each note's "context" value is XML whose SelTextPos attribute holds
         			// "start,end" text positions.
         			String mBookNoteDataItemTmp = bookNotesDataList.get(i).get("context").toString();
         			ParseNoteXml nParseNoteXml = new ParseNoteXml(mcontext);
         			nParseNoteXml.ParseNoteXmlData( mBookNoteDataItemTmp );
         			String strTextPos = nParseNoteXml.GetAttributeValue("SelTextPos");
         			String[] strTextPosArry = strTextPos.split(",");
         			
         			int StartPos = Integer.parseInt(strTextPosArry[0]);
         			int EndPos = Integer.parseInt(strTextPosArry[1]);
         			boolean bDraw = false;

         			// The page range comes from the host string; for example "100,250" gives
         			// FirstWorPos 100 and LastWorPos 250.
         			String[] strWordPosArry = strbooknotespos.split(",");
         			int FirstWorPos = Integer.parseInt(strWordPosArry[0]);
         			int LastWorPos = Integer.parseInt(strWordPosArry[1]);
         			
         			// A note is drawn if it starts inside [First, Last), ends inside it, or covers
         			// it whole. With page 100,250, note 80,120 matches by its end, 240,300 by its
         			// start and 50,400 by covering the page, while 250,260 does not match because
         			// Last is exclusive.
         			if((StartPos>=FirstWorPos)&&(StartPos<LastWorPos))
         			{
         				bDraw = true;
         			}else if((EndPos>=FirstWorPos)&&(EndPos<LastWorPos))
         			{
         				bDraw = true;

         			}else if((StartPos<=FirstWorPos)&&(EndPos>=LastWorPos))
         			{
         				bDraw = true;

         			}
         			
         			if(bDraw==true)
         			{
         				// The page's text pieces, looked up from FirstWorPos, are passed to the
         				// note drawer together with the note XML and the page range.
         				List<TextViewContent> mText =  mTextReadCache.GetCurPageTextArry(FirstWorPos);
         				mDrawBookNote.ShowTXTBookNote(mCurPageCanvas, mBookNoteDataItemTmp, 1, mText, FirstWorPos, LastWorPos);
         			}
         		}
             }
        	//end select note

        }
        if(bDrawBookMark==true)
        {
        	// The icon is right-aligned: its left edge is the screen width minus the icon width,
        	// and its top is 0.
        	mCurPageCanvas.drawBitmap(BookMarkBmp, mScreenW-BookMarkBmp.getWidth(), 0, BookMarkpaint);
        }
        
    	// This line is reached only when the move succeeded or the mode needed none, so a failed
    	// move never replaces the shown page.
    	content.setImageBitmap(PageBitmap);
        return;

    }

    
    public  View getView(){
        // Inflates a new page layout with no parent on each call; addContent looks for
        // Iv_slidePage inside the view this returns.
        return LayoutInflater.from(mcontext).inflate(R.layout.slidepage_layout,null);
    }
    
    /*
     * 显示菜单
     */
	public void MenuControl()
	{
		// This method and the ones below forward unchanged to the host activity, so page views
		// reach the host only through this adapter.
		mmainActivity.MenuControl();
	}
	
	/*
	 * 隐藏菜单
	 */
	public void HideMenu()
	{
		mmainActivity.HideMenu();
	}
	
	public void ShowCompleteNoteBar(String strNoteId,String strNotes,String strSelText
    		,String strBookDaoId,String strColor,float startX,float startY,float EndX,float EndY)
    {
		mmainActivity.ShowCompleteNoteBar(strNoteId,strNotes,strSelText
				,strBookDaoId,strColor,startX,startY,EndX,EndY);
    }
	
	public void onClickNoteTipBar(String strNoteId,String strNotes,String strSelText
    		,String strBookDaoId,Vector<Float> Endpt)
    {
    	mmainActivity.onClickNoteTipBar(strNoteId,strNotes,strSelText
				,strBookDaoId,Endpt);

    }
	
	
	public String GetCommentByPoint(float x,float y,String strbookId)
	{
		return mmainActivity.GetCommentByPoint(x,y,strbookId);
	}
	
	public void onSelectTextBar(Vector<Float> Startpt,Vector<Float> Endpt,boolean bShow)
	{
		mmainActivity.onSelectTextBar(Startpt,Endpt,bShow);
	}
	
	public String getBookId()
	{
		return mmainActivity.getBookId();
	}
	
	public void HideSelectTextPop()
	{
		mmainActivity.HideSelectTextPop();
	}
	
	public void PalyShock()
	{
		mmainActivity.PalyShock();
	}
	
	public void onTouchTimeListen()
	{
		mmainActivity.onTouchTimeListen();
	}
	
}
