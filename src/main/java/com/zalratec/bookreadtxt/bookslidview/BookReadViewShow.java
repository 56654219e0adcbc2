/*
 * Runs the reading screen for a plain-text book. onCreate reads the book's path, id and start
 * offset from the launching intent, builds the popups, restores the saved text settings, and hands
 * a ScanViewAdapter to the ScanView that draws the pages. Positions everywhere are character
 * offsets into adapter.mTextReadCache: the search, chapter, bookmark and result code move the page
 * with setCurStartPos and then scanview.refreshPage. Keyword searches run on worker threads and
 * report back through searchhandler, which moves the page on the main thread. Text selections
 * become XML comment records in BookNoteDao through createNote, and GetCommentByPoint hit-tests
 * those records against the current page, while a one-second Timer feeding Timehandler counts
 * reading time.
 */
package com.zalratec.bookreadtxt.bookslidview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriria.Func;
import com.jalriria.readtimemonitor;
import com.zalratec.booknotes.BookNoteEdit;
import com.zalratec.booknotes.BookNoteSet;
import com.zalratec.booknotes.BookNoteType;
import com.zalratec.booknotes.OnDrawBookNotes;
import com.zalratec.bookreadtxt.TextViewContent;
import com.zalratec.ycanbookreader.R;
import com.ycanfunc.booknote.ParseNoteXml;
import com.ycanfunc.database.dao.BookMarkDao;
import com.ycanfunc.database.dao.BookNoteDao;
import com.ycanfunc.database.dao.TxtSettingsDao;
import com.ycanfunc.fileinfo.FileInfoActivity;
import com.ycanfunc.func.BookReadHttpOperate;
import com.ycanfunc.func.DrawShareBmp;
import com.ycanfunc.util.MessageUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The Activity keeps nearly all of its UI state in fields that the single shared click listener,
 * the popup builders and the public callbacks read and write. A few fields are static (bookId,
 * mBookNoteDao, lBookNoteState, m_ParseNoteXml, mbookreadhttpoperate), so every instance of this
 * screen in the process shares them. The create-if-null checks in onCreate reuse a DAO or parser
 * left by an earlier instance.
 */
@SuppressLint("NewApi")
public class BookReadViewShow extends Activity {
	
	/**
	 * Inflated on its own from the same layout as the content view and never attached here. Its
	 * only use is as the parent argument of every showAtLocation call in this class.
	 */
	private View mainView = null;
	public Func m_Func = null;
	
	private View BookReadBottomMenuView = null;
	/**
	 * The bottom menu is shown and hidden together with the top bar popup. The menu and back keys,
	 * and MenuControl, treat "both showing" as the state in which menus are open.
	 */
	private PopupWindow popWindowBookReadBottomMenu = null;
	private PopupWindow popWindowBookReadChapterTitle = null;
	private PopupWindow popWindowBookReadTextSet = null;
	private PopupWindow popWindowBookReadMore = null;
	
	private View llybookreadmenumore = null;
	private View rlybookreadmenuchapter = null;
	private View layoutChapterTitle = null;
	private View BookReadTextSetView = null;
	
	//章节进度
	protected SeekBar  seekbar = null;
	
    /**
     * Gates onProgressChanged. It stays false until the user touches the bar or taps the previous
     * or next chapter button, and nothing in this class sets it back to false.
     */
    public  boolean startSeekBar = false;
    
    //显示当前阅读章节
    private TextView    ChapterTitleShow = null;
    
    //日间夜间模式切换
    private ImageView menuat_night = null;
    /**
     * Starts true only when the saved "mode" setting is "2". setScreenDayMode flips it and writes
     * the new mode back.
     */
    private boolean bNightMode = false;
    
    private TextView tvnightmode = null;
    
    //护眼模式切换
    private TextView tveyescreen = null;
    /**
     * Starts true when the saved "mode" is "1". Switching between day and night clears it.
     */
    private boolean bEyescreen = false;
    
    //文字背景色
    private int[] backcolor = {-921103,-4659504,-2629938,-1388119,-994865 };
    
    /**
     * Unselected swatch images. The click handler puts these back on the four swatches that were
     * not tapped.
     */
    int[] backcolorDraw = {R.mipmap.textbackcloronebottommenu,R.mipmap.textbackclortwobottommenu,
			R.mipmap.textbackclorthreebottommenu,R.mipmap.textbackclorfourbottommenu,R.mipmap.textbackclorfivebottommenu };
    
    /**
     * Selected swatch images, indexed like backcolor.
     */
    int[] backcolorDrawSelect = {R.mipmap.textbackcloronebottommenucheck,R.mipmap.textbackclortwobottommenucheck,
			R.mipmap.textbackclorthreebottommenucheck,R.mipmap.textbackclorfourbottommenucheck,R.mipmap.textbackclorfivebottommenucheck };
    
    /**
     * Filled in InitLayouTextSetwidget in the same order as backcolor. onCreate relies on that, so
     * the settings popup must be built before the saved background is applied.
     */
    private ImageView[] Ivbackground = new ImageView[5];
    
    private TxtSettingsDao mTxtSettingsDao = null;
    
    /**
     * Row "0" of the text settings table, loaded once in onCreate. Its "mode", "background" and
     * "viewtype" keys set the initial UI. Later updates are written only when this map and the
     * relevant key are non-null.
     */
    private Map<String,Object> textSetInfo = null;
      
    //顶部工具栏
    private View layoutmenutop = null;
    private PopupWindow popWindowBookReadBookReadTopMenu = null;
	
    
    //笔记弹出框
    private PopupWindow BookNotepop = null;
    private View booknotepoplayout = null;
    
    //预划线
    private ImageView ivpopbooknotearrowsup = null;
    private ImageView ivpopbooknotearrowsdown = null;
    
    private ImageView ivpopbooknotecolorone = null;
    private ImageView ivpopbooknotecolortwo = null;
    private ImageView ivpopbooknotecolorthree = null;
    

    /**
     * Static, so the first instance creates it and later instances reuse it. onCreate, onDestroy,
     * the note handlers and GetCommentByPoint all read note rows through it.
     */
    private static  BookNoteDao mBookNoteDao = null;
   
    
    //弹出框
    private PopupWindow BookSelectTextPop = null;
    private View bookselecttextpoplayout = null;
    
    //预划线
    private ImageView ivpopselectarrowsup = null;
    private ImageView ivpopselectarrowsdown = null;
    /**
     * Decoded once, in initSelectText. Only its height is kept, in SelectBmpH, and onSelectTextBar
     * adds that height to the toolbar height when it decides where the bar fits.
     */
    private Bitmap SelectBmp = null;
    private int SelectBmpH = 0;
    
    
    //当前阅读页书签状态
    private static  long lBookNoteState = 0;
    

    
    private ScanView scanview;
    
    private ScanViewAdapter  adapter;
    
    
    
    /**
     * The note that the note popup or note tip is currently showing. onCompleteNoteBar and
     * onClickNoteTipBar set these four fields, and the share, delete, copy, colour and edit
     * handlers read them. Opening BookNoteEdit resets them to "".
     */
    private String mstrBookNotes = null;
    private String mstrSelText = null;
    private String mstrNoteId = null;
    private String mstrBookDaoId = null;
    
    protected OnDrawBookNotes mDrawBookNote=null;
    
    private BookNoteSet mBookNoteSet=null;   
    
    //点击显示笔记
    private PopupWindow BookNotetipPop = null;
    private View booknotetippoplayout = null;
    
    //笔记显示
    private TextView tvbooknotetip = null;
    private LinearLayout llypopbooknotetipearrowsup = null;
    private LinearLayout llypopbooknotetiparrowsdown = null; 
    /**
     * Measured width of the tip layout before any note text is set. onClickNoteTipBar adds it to
     * the measured text width to get the tip's full width.
     */
    private int PopNoteTipW = 0;
    
    private PopupWindow SearchWordPop = null;
    private EditText SearchWordView = null;
    private View SearchWordPopView = null;
    
    private PopupWindow SearchWordPN = null;
    
    /**
     * The keyword of the current search. It is set on the main thread in SearchWordAction and read
     * by the three search runnables on their worker threads.
     */
    private String strKeyWord = "";
    
    /**
     * Shown while a search thread runs and dismissed by searchhandler. The previous and next
     * buttons return early while it is showing, so only one of those searches runs at a time.
     */
    private ProgressDialog mDialog = null;
    
    
    /**
     * Character offset reached by the last search step. The worker thread writes it, and
     * searchhandler reads it on success to set the new page start.
     */
    private int SearchBufBiginTmp = 0;
    
    //获取分辨率
  	private DisplayMetrics dm = null;
  	/**
  	 * Screen size in pixels, captured once in onCreate. Later code uses it for the adapter, the
  	 * chapter popup width, share images and note tip placement.
  	 */
  	private int Screenwidth = 0;
  	private int Screenheight = 0;
    
    //文档路径
  	private String filePath = null;
  	//当前阅读页码
  	private String currentPage = null;
  	//书籍Id
  	private static String bookId = null;
  	//书籍名称
	private String bookName = null;
	//文档作者
	private String strauthor = null;
    /**
     * Passed unchanged to the ScanViewAdapter constructor.
     */
    private String key = "";
    //本地登录用户名
    private String strUserName = null;
    private String strCoverPath = null;
    private String strPortraitPath = null;
    
    //分享的时候分析此页是否存在书签
    private  BookMarkDao bookMarkDao;
   
    //书签
    private SimpleDateFormat BookMarkDateFormat = null;
	private ImageView ivbookreadmorebookmark = null;
	
	//目录状态
	private long lOutLineState = 0;
	//目录数据
	private List<Map<String, Object>> mTextOutLineDataItem = null;
	
	//存储翻页模式
	private String StrViewType = null;
	//显示翻页模式
	TextView Tvbookreadpageturningsimulation = null;
	TextView Tvbookreadpageturningslide = null;
	TextView Tvbookreadpageturningnone = null;
	
    //阅读时长
    private readtimemonitor m_readtimemonitor = null;   
    /**
     * Reading-time state. CurDataTime is the readtimemonitor stamp at which the current timing
     * window began, and TotalvalidTime adds up the elapsed stamps of closed windows.
     * TotalvalidTimetmp counts one-second ticks and is what onPause reports as "readTime".
     * validTime counts down the seconds left in the window, and BookReadtimer with m_TimerTask is
     * the running tick source.
     */
    private long CurDataTime = 0;
    private long TotalvalidTime = 0;
    private long TotalvalidTimetmp = 0;
    private Timer BookReadtimer = null;
    private long validTime = 0;
    private TimerTask m_TimerTask = null;
    private String strstartReadData = null;
	
	/**
	 * Asks for the permission only when it is not yet granted. Both branches send the same request
	 * with code 1, and onRequestPermissionsResult checks for that code.
	 */
	private void initPermission(String strPermission) {
		int permission = ContextCompat.checkSelfPermission(getApplicationContext(),strPermission);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					strPermission)) {
				ActivityCompat.requestPermissions(
						this,
						new String[] { strPermission },
						1);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { strPermission },
						1);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions,grantResults);
		// A request with code 1 and a result shows a toast only when the first permission was
		// denied. Any other code, or an empty result array such as an interrupted request, shows
		// the failure toast.
		if (requestCode == 1 && grantResults.length > 0) {
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(getApplicationContext(),getApplication().getResources().getString(R.string.rejectrequest),Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(),getApplication().getResources().getString(R.string.requestfailure),Toast.LENGTH_SHORT).show();
		}
	}
    
    /**
     * Shared note XML parser. The code here calls ParseNoteXmlData on a note's context string
     * before reading GetAttributeValue or GetXmlData for that note, so a parse and its reads must
     * stay together in that order.
     */
    private static  ParseNoteXml m_ParseNoteXml=null;
    
    public static BookReadHttpOperate mbookreadhttpoperate=null;
    
    /**
     * Static hook for network operations. When it has not been set, onPause skips
     * SynchronizeReadInfo and note sharing skips ShareNote.
     */
    public static void SetLibHttpOperate(BookReadHttpOperate bookreadhttpoperate) { 
         mbookreadhttpoperate = bookreadhttpoperate;
	}
    
	private DrawShareBmp mDrawShareBmp = null;
    @Override
    protected void onDestroy()
    {
    	Map<String,Object> params = new HashMap<String, Object>();
		String lastSynchronizeTime = null;
		// Looks up the book's latest note sync time before the Activity is torn down. A non-null
		// result is read at row 0 without a size check, so the DAO is expected to return null
		// rather than an empty list when no row exists.
		List<Map<String,Object>>  BookNoteDataTmp = mBookNoteDao.findlatestTime(bookId);
		
		if(BookNoteDataTmp!=null)
		{
			lastSynchronizeTime = BookNoteDataTmp.get(0).get("lastSyncTime").toString();
		}
		
		params.put("bookId", bookId);
		params.put("type", "2");
    	super.onDestroy();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
 
        // requestWindowFeature must come before setContentView, or the platform throws. The title
        // bar is therefore removed first, and portrait and full screen are fixed before the layout
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        setContentView(R.layout.bookreadmainactivity); 
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		// Asks for fine location access at start. The outcome is reported only by toasts in
		// onRequestPermissionsResult.
		initPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
    	
		// Each helper below is created only if it is null, so state left in a static field such as
		// mBookNoteDao or m_ParseNoteXml by an earlier instance is reused.
		if(bookMarkDao==null)
		{
			bookMarkDao = new BookMarkDao(BookReadViewShow.this);
		}
		
        if(mBookNoteDao==null)
        {
        	mBookNoteDao = new BookNoteDao(getApplicationContext());
        }
        
        if(m_Func==null)
		{
			m_Func=new Func(getApplicationContext());
		}
		
        if( m_readtimemonitor==null)
        {
        	m_readtimemonitor = new readtimemonitor(this);
        }
        
        if(m_ParseNoteXml==null)
        {
        	m_ParseNoteXml = new  ParseNoteXml(getApplicationContext());
        }
        
        if(mDrawBookNote==null)
        {
        	mDrawBookNote = new  OnDrawBookNotes(getApplicationContext());
        }
        
        if(mBookNoteSet==null)
        {
        	mBookNoteSet = new  BookNoteSet(getApplicationContext());
        }
        
        if(mDrawShareBmp==null)
    	{
    		mDrawShareBmp = new  DrawShareBmp(getApplicationContext());
    	}
       
        
		// Reads the launch extras. "pageNum" must be present, because it is compared with "-1"
		// right away.
		Intent intent = getIntent();
		strUserName = intent.getStringExtra("username");
		strauthor = intent.getStringExtra("author");
		filePath = intent.getStringExtra("path");
		
		strCoverPath = intent.getStringExtra("coverpath");
		strPortraitPath = intent.getStringExtra("portraitpath");
		currentPage = intent.getStringExtra("pageNum");
		
		
		// "-1" marks a book with no saved position, so reading starts at offset 0.
		if(currentPage.equals("-1"))
		{
			currentPage = "0";
		}
		
		bookId = intent.getStringExtra("bookId");
		bookName = intent.getStringExtra("bookName");
		key = intent.getStringExtra("key");
		Map<String,Object> params = new HashMap<String, Object>();
		String lastSynchronizeTime = null;
		// Repeats the latest-sync lookup done in onDestroy. The same rule applies: a non-null list
		// is read at index 0.
		List<Map<String,Object>>  BookNoteDataTmp = mBookNoteDao.findlatestTime(bookId);
		
		if(BookNoteDataTmp!=null)
		{
			lastSynchronizeTime = BookNoteDataTmp.get(0).get("lastSyncTime").toString();
		}
		
		params.put("bookId", bookId);
		params.put("type", "2");
		
		dm = new DisplayMetrics();
		
		//获取对应的分辨率
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Screen size in pixels. With a 1080 x 1920 display, the adapter lays out pages for that
		// size and the chapter title popup is 1080 / 2.5 = 432 px wide.
		Screenwidth = dm.widthPixels ;
		Screenheight = dm.heightPixels;
		
        // 视图
        LayoutInflater mInflater = LayoutInflater.from(this);
        // A separate inflation of the content layout, used below only as the parent for popups.
        mainView = mInflater.inflate(R.layout.bookreadmainactivity, null);    
        
        // The popup builders must run before the settings block below, because they assign
        // menuat_night, Ivbackground and the page-turning TextViews that the saved settings are
        // applied to.
        InitTopBar();
        
        InitLayoutBottomMenu();
        
        InitLayoutBookReadTextSet();
        
        InitLayoutBookReadMore();
        
        initSelectText();
        
        initBookNote();
        
        initBookNoteTip();
       
        initSearchWord();
        
        initSearchWordNP();
        
        // Prepares the beep sound held by the Func helper.
        m_Func.initBeepSound();
        
        mTxtSettingsDao=new TxtSettingsDao(this);
	    
	    // Settings are kept in row "0". If no row exists, a default row is added and read back, so
	    // textSetInfo is not null past this block unless that add fails.
	    textSetInfo = mTxtSettingsDao.getSettings("0");
	    
	    if(textSetInfo==null)
	    {
	         mTxtSettingsDao.add("","","","","","","1","0","");
	         textSetInfo = mTxtSettingsDao.getSettings("0");
	    }
	    
	    // "1" restores eye-protection mode, "2" restores night mode, and any other value means
	    // day. The mode button shows the image of the mode a tap would switch to: the daytime
	    // image while in night mode, the night image otherwise.
	    String strdayMode = textSetInfo.get("mode").toString();
	    if(strdayMode.equals("1"))
	    {
	    	bEyescreen = true;
	    }
	    else if(strdayMode.equals("2"))
	    {
	    	bNightMode = true;
	    	menuat_night.setImageResource(R.mipmap.daytimebottommenu);
	    }
	    else
	    {
	    	menuat_night.setImageResource(R.mipmap.nightbottommenu);
	    }
	    
		// An empty saved background selects swatch 0. Otherwise the saved int is matched against
		// backcolor. For example, a saved "-4659504" equals backcolor[1] and selects
		// Ivbackground[1]. A value that matches none leaves every swatch unselected, and a
		// non-numeric value makes parseInt throw.
		String strbackground = textSetInfo.get("background").toString();
		
		if(strbackground.equals(""))
		{
			Ivbackground[0].setImageResource(backcolorDrawSelect[0]);
		}
		else
		{
			int background = Integer.parseInt(strbackground);
			for(int i=0;i<backcolor.length;i++)
			{
				if(background == backcolor[i])
				{
					Ivbackground[i].setImageResource(backcolorDrawSelect[i]);
					break;
				}
			}
		}
     
		// Highlights the row of the saved page-turn style. An unknown value highlights none.
		StrViewType = textSetInfo.get("viewtype").toString();
		if(StrViewType.equals("0"))
	    {
			Tvbookreadpageturningsimulation.setBackgroundResource(R.drawable.slidetvstyleselect); 
	    }
		else if(StrViewType.equals("1"))
		{
			Tvbookreadpageturningslide.setBackgroundResource(R.drawable.slidetvstyleselect);
		}
		else if(StrViewType.equals("2"))
		{
			Tvbookreadpageturningnone.setBackgroundResource(R.drawable.slidetvstyleselect);
		}
		
		scanview = (ScanView) findViewById(R.id.scanview);
		
		// The adapter gets this Activity twice, the screen size and the bookmark DAO, and owns
		// mTextReadCache, which every page, search and note call here goes through.
		adapter = new ScanViewAdapter(this ,filePath, key, bookName,Screenwidth,Screenheight,bookMarkDao,null,this);

		// The start offset is set on the cache before scanview.setAdapter further down.
		adapter.mTextReadCache.setBufBegin(Integer.parseInt(currentPage));
		adapter.mTextReadCache.setPrevStartPos(currentPage);
		
		// Must run after the adapter exists, because initChapterShow reads
		// adapter.mTextReadCache.bChapterData to decide whether the chapter seek bar starts
		// enabled.
		initChapterShow();
		
		// Makes sure the user directory and its temporary subdirectory exist, creating each when
		// the existence check returns an empty path. The temporary directory is then emptied of
		// cached files.
		String strUsePath = m_Func.isUserDirExists();
		if(strUsePath.equals(""))
		{
			strUsePath = m_Func.CreateUserDir();
		}

		String strUseTmpPath = m_Func.isUserTmpDirExists();
		if(strUseTmpPath.equals(""))
		{
			strUseTmpPath = m_Func.CreateFilesTmpDir(strUsePath);
		}
		//删除缓存文件
		m_Func.delPDFTmpFile(strUseTmpPath);
		
		scanview.setAdapter(adapter);
		
		// The start-of-reading stamp is recorded here and refreshed in onResume.
		SimpleDateFormat timeLogFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		strstartReadData = timeLogFormat.format(new Date());
    }

    /**
     * Stores the caller's list itself, not a copy, and sets lOutLineState to 1 so the catalog
     * button will open the outline screen.
     */
    protected void SetBookOutLineData(List<Map<String, Object>> TextOutLineDataItems) {
    	
    	if (mTextOutLineDataItem == null)
    	{
    		mTextOutLineDataItem = new ArrayList<Map<String,Object>>();
    	}
    	mTextOutLineDataItem = TextOutLineDataItems;
	    
    	lOutLineState = 1;
	}
    
    //顶部工具栏
    @SuppressLint("InlinedApi")
	private void InitTopBar()
    {
        // The top bar holds the back icon and the search icon, both routed to the shared
        // OnClickListener.
        layoutmenutop = getLayoutInflater().inflate(R.layout.bookreadtopbar, null);
        popWindowBookReadBookReadTopMenu = new PopupWindow(layoutmenutop, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    	ImageView Iv_bookreadback = (ImageView) layoutmenutop.findViewById(R.id.Iv_bookreadback);
    	Iv_bookreadback.setOnClickListener(OnClickListener);
    	
    	ImageView Ivbookreadwordseacrh  = (ImageView) layoutmenutop.findViewById(R.id.Iv_bookreadwordseacrh);
    	Ivbookreadwordseacrh.setOnClickListener(OnClickListener);
    }
    
    /*地步菜单*/
    private void InitLayoutBottomMenu() 
    {  
    	BookReadBottomMenuView = getLayoutInflater().inflate(R.layout.bookreadbottombar, null);
    	// measure(0, 0) measures with an unspecified size, so getMeasuredHeight later gives the
    	// menu's natural height. onProgressChanged uses that height to place the chapter title
    	// above this menu.
    	BookReadBottomMenuView.measure(0, 0);
    	
    	popWindowBookReadBottomMenu = new PopupWindow(BookReadBottomMenuView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    	InitLayoutBottomMenuwidget();
    }
    
    
    private void InitLayoutBottomMenuwidget()
    {
    	//目录
    	View llybookreadmenucatalog = BookReadBottomMenuView.findViewById(R.id.lly_bookreadmenucatalog);
    	llybookreadmenucatalog.setOnClickListener(OnClickListener);
    	
    	//文本设置
    	View llybookreadmenurotate = BookReadBottomMenuView.findViewById(R.id.lly_bookreadmenurotate);
    	llybookreadmenurotate.setOnClickListener(OnClickListener);
    	ImageView Ivbookreadmenurotate = (ImageView) BookReadBottomMenuView.findViewById(R.id.Iv_bookreadmenurotate);
    	Ivbookreadmenurotate.setImageResource(R.mipmap.textset);
    	
    	//日间模式切换
    	View llybookreadmenudaymode = BookReadBottomMenuView.findViewById(R.id.lly_bookreadmenudaymode);
    	llybookreadmenudaymode.setOnClickListener(OnClickListener);
    	menuat_night = (ImageView) BookReadBottomMenuView.findViewById(R.id.Iv_bookreadmenudaymode);
    	
    	
    	//分享
    	View llybookreadmenushare = BookReadBottomMenuView.findViewById(R.id.lly_bookreadmenushare);
        // The share item is hidden from the menu, although its listener is still attached.
        llybookreadmenushare.setVisibility(View.GONE);
        llybookreadmenushare.setOnClickListener(OnClickListener);
        
        //更多
        View llybookreadmenumoremain = BookReadBottomMenuView.findViewById(R.id.lly_bookreadmenumoremain);
        llybookreadmenumoremain.setOnClickListener(OnClickListener);
    	
    	//章节跳转
    	rlybookreadmenuchapter = BookReadBottomMenuView.findViewById(R.id.rly_bookreadmenuchapter);
    }
    
    /*文本设置、更多 页*/
    private void InitLayoutBookReadTextSet() 
    {
    	// Text settings popup: line spacing, font size, five background swatches and three
    	// page-turn styles.
    	BookReadTextSetView = getLayoutInflater().inflate(R.layout.textset, null);
    	popWindowBookReadTextSet = new PopupWindow(BookReadTextSetView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	
    	InitLayouTextSetwidget();
    }
    
    private void InitLayouTextSetwidget()
    {
    	//文本行距调节
    	View IvbookreadmenumorelineSpacingbig = BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorelineSpacingbig);
    	IvbookreadmenumorelineSpacingbig.setOnClickListener(OnClickListener);
    	
    	View IvbookreadmenumorelineSpacingsmall = BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorelineSpacingsmall);
    	IvbookreadmenumorelineSpacingsmall.setOnClickListener(OnClickListener);
    	//字号调节
    	View Ivbookreadmenumorefontsizesmall = BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorefontsizesmall);
    	Ivbookreadmenumorefontsizesmall.setOnClickListener(OnClickListener);
    	
    	View Ivbookreadmenumorefontsizebig = BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorefontsizebig);
    	Ivbookreadmenumorefontsizebig.setOnClickListener(OnClickListener);
    	
    	// Swatch views are stored at the indices that backcolor, backcolorDraw and
    	// backcolorDrawSelect use for the same colour.
    	Ivbackground[0] = (ImageView) BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorebkcolorfir);
    	Ivbackground[0].setOnClickListener(OnClickListener);
    	
    	Ivbackground[1] = (ImageView) BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorebkcolorsec);
    	Ivbackground[1].setOnClickListener(OnClickListener);
    	
    	Ivbackground[2] = (ImageView) BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorebkcolorthir);
    	Ivbackground[2].setOnClickListener(OnClickListener);
    	
    	Ivbackground[3] = (ImageView) BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorebkcolorfour);
    	Ivbackground[3].setOnClickListener(OnClickListener);
    	
    	Ivbackground[4] = (ImageView) BookReadTextSetView.findViewById(R.id.Iv_bookreadmenumorebkcolorfive);
    	Ivbackground[4].setOnClickListener(OnClickListener);
    		
    	//翻页样式
    	View llybookreadmenumorepageturningsimulation = BookReadTextSetView.findViewById(R.id.lly_bookreadmenumorepageturningsimulation);
    	llybookreadmenumorepageturningsimulation.setOnClickListener(OnClickListener);
    	Tvbookreadpageturningsimulation = (TextView)BookReadTextSetView.findViewById(R.id.Tv_bookreadmenumorepageturningsimulation);
    	
    	View llybookreadmenumorepageturningslide = BookReadTextSetView.findViewById(R.id.lly_bookreadmenumorepageturningslide);
    	llybookreadmenumorepageturningslide.setOnClickListener(OnClickListener);
    	Tvbookreadpageturningslide = (TextView) BookReadTextSetView.findViewById(R.id.Tv_bookreadmenumorepageturningslide);
    	
    	View llybookreadmenumorepageturningnone = BookReadTextSetView.findViewById(R.id.lly_bookreadmenumorepageturningnone);
    	llybookreadmenumorepageturningnone.setOnClickListener(OnClickListener);
    	Tvbookreadpageturningnone = (TextView) BookReadTextSetView.findViewById(R.id.Tv_bookreadmenumorepageturningnone); 
    	
    }
    
    private void InitLayoutBookReadMore()
    {
    	// The "more" popup. Its bookmark image is refreshed each time the popup is opened from the
    	// bottom menu.
    	llybookreadmenumore = getLayoutInflater().inflate(R.layout.bookreadmore, null);
    	popWindowBookReadMore = new PopupWindow(llybookreadmenumore, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    
    	InitLayouBookReadMorewidget();
    }
    
    private void InitLayouBookReadMorewidget()
    {
        //书签
        RelativeLayout rlybookreadmorebookmark = (RelativeLayout) llybookreadmenumore.findViewById(R.id.rlybookreadmorebookmark); 
    	rlybookreadmorebookmark.setOnClickListener(OnClickListener);
    	ivbookreadmorebookmark = (ImageView) llybookreadmenumore.findViewById(R.id.iv_bookreadmorebookmark);
    	
    	//读后感
    	RelativeLayout rlybookreadmoredrm = (RelativeLayout) llybookreadmenumore.findViewById(R.id.rlybookreadmoredrm); 
    	// The two entries below are hidden in this screen.
    	rlybookreadmoredrm.setVisibility(View.GONE);
    	
        //意见反馈
        RelativeLayout rlyopinion = (RelativeLayout) llybookreadmenumore.findViewById(R.id.rlyopinion); 
        rlyopinion.setVisibility(View.GONE);
    }
        
    //章节显示
    private void initChapterShow()
    {
    	layoutChapterTitle = getLayoutInflater().inflate(R.layout.showchaptertitle, null);   	
    	// Measured for the same reason as the bottom menu, so onProgressChanged can read its
    	// height. The width is the screen width divided by 2.5.
    	layoutChapterTitle.measure(0, 0); 	
    	popWindowBookReadChapterTitle = new PopupWindow(layoutChapterTitle,(int)(Screenwidth/2.5),LayoutParams.WRAP_CONTENT);
    	ChapterTitleShow = (TextView) layoutChapterTitle.findViewById(R.id.Tv_ChapterTitleShow);
    	
    	//上一章节
		TextView bookreadmenuprevchapter = (TextView) BookReadBottomMenuView.findViewById(R.id.Iv_bookreadmenuprevchapter);
		bookreadmenuprevchapter.setOnClickListener(OnClickListener);
		
		// The seek bar's progress is used as an index into
		// adapter.mTextReadCache.mTextChapterDatalist.
		seekbar = (SeekBar) BookReadBottomMenuView.findViewById(R.id.seekBar_chapter);
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListenerImp());
		
		// When chapter data is not ready at this point, the bar is disabled so it cannot be
		// dragged.
		if(!adapter.mTextReadCache.bChapterData)
		{
	          seekbar.setEnabled(false);	
		}
		
		//下一章节
		TextView bookreadmenunextchapter = (TextView) BookReadBottomMenuView.findViewById(R.id.Iv_bookreadmenunextchapter);
		bookreadmenunextchapter.setOnClickListener(OnClickListener);
    }
    
    private void initSearchWord()
    {
    	// Search popup with a text field and a cancel button. Pressing the keyboard action calls
    	// SearchWordAction.
    	SearchWordPopView = getLayoutInflater().inflate(R.layout.pdfviewsearchmenutop, null,false);
    	SearchWordView = (EditText)SearchWordPopView.findViewById(R.id.editPdfviewSearWord);
    	SearchWordView.setOnClickListener(OnClickListener);
    	
    	Button SearchCancel = (Button)SearchWordPopView.findViewById(R.id.BtnPdfviewSearCancel);
    	SearchCancel.setOnClickListener(OnClickListener);
    	
    	SearchWordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Returns true for every editor action, so the action is consumed even when
            // SearchWordAction ignores it.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {                       
            	SearchWordAction(actionId);            	
                return true;
            }
        });
    	
    	
    	SearchWordPop = new PopupWindow(SearchWordPopView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    }
    
    
    
    private void initSearchWordNP()
    {
    	// Builds the bar with the previous match, back-to-search and next match buttons shown
    	// after a successful search.
    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View SearchWordPNView = inflater.inflate(R.layout.pdfviewsearcwordpn, null);
		
		
		ImageView btnPrev = (ImageView)SearchWordPNView.findViewById(R.id.iv_pdfviewsearprev);
		ImageView btnSearchBack = (ImageView)SearchWordPNView.findViewById(R.id.iv_pdfviewsearback);
		ImageView btnNext = (ImageView)SearchWordPNView.findViewById(R.id.iv_pdfviewsearnext);
		
		btnPrev.setOnClickListener(OnClickListener);
		btnSearchBack.setOnClickListener(OnClickListener);
		btnNext.setOnClickListener(OnClickListener);
				
		SearchWordPN = new PopupWindow(SearchWordPNView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// A background drawable is set before outside touches are enabled, because PopupWindow
		// needs a background to deliver outside-touch dismissal on older platform versions.
		SearchWordPN.setBackgroundDrawable(new BitmapDrawable());
		SearchWordPN.setOutsideTouchable(true);
		
		SearchWordPN.setTouchInterceptor(new View.OnTouchListener() {
			
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            // A touch outside the bar dismisses it and is consumed. Other touches pass through
	            // to the bar's buttons.
	            if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
	            	SearchWordPN.dismiss();
	                return true;
	            }
	            return false;
	        }
	    });	
    }
    
    private void SearchWordshow()
    {
    	// The popup is made focusable so its EditText receives key input, and the IME action is
    	// set to search so the keyboard shows a search key.
    	SearchWordPop.setBackgroundDrawable(new BitmapDrawable());
    	SearchWordPop.setFocusable(true);
    	SearchWordView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

    	
    	// The keyboard is requested after 100 ms so the search popup is already showing when the
    	// input method attaches. The timer then ends its thread.
    	java.util.Timer timer = new java.util.Timer();
		timer.schedule(new TimerTask() {        
		    @Override        
		    public void run() {            
		    	InputMethodManager inputManager =           
		             (InputMethodManager) SearchWordView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);                 
		        inputManager.showSoftInput(SearchWordView, 0);       
		        timer.cancel();
		    }        
		}, 100);
		
    	SearchWordPop.showAtLocation(mainView, Gravity.TOP|Gravity.CENTER_HORIZONTAL , 0,0);
    }
    
    private void SearchWordAction(int actionId)
    {
    	// IME_NULL covers Enter from a hardware keyboard, and IME_ACTION_SEARCH covers the soft
    	// keyboard's search key. An empty keyword shows a toast and leaves the popup open.
    	switch (actionId) {
		case EditorInfo.IME_NULL:
		case EditorInfo.IME_ACTION_SEARCH:
			
			strKeyWord = SearchWordView.getText().toString();
			if(strKeyWord.length()==0)
			{
				Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.putkeyword), Toast.LENGTH_LONG).show();
				return;
			}
			//隐藏输入法
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
            imm.hideSoftInputFromWindow(SearchWordView.getWindowToken(),0);
            
            // The dialog is shown before the worker starts, so searchhandler can dismiss it
            // whatever result arrives.
            mDialog = ProgressDialog.show(BookReadViewShow.this, "", getApplication().getResources().getString(R.string.searching),true);
            //异步执行任务
            new Thread(LoadSearchWord).start();
            
            // Drops focus and closes the search popup once the worker is running. The
            // previous/next bar replaces it when a match is found.
            SearchWordPop.setFocusable(false);
            SearchWordPop.update();
            //移除堆栈顶层的弹出窗口
            SearchWordPop.dismiss();
			break;

		default:
			break;
    	}
    }
    
    /**
     * Searches forward from the first offset of the current page. Each SearchWord call returns the
     * offset to continue from, and the loop ends on a match or once the offset reaches GetBufLen.
     * Exceptions are printed and count as no match.
     */
    private Runnable LoadSearchWord = new Runnable() 
	{
    	public void run() 
		{
    		boolean bSearchRel = false;
    		try
    		{
    			SearchBufBiginTmp = adapter.mTextReadCache.GetCurPageFirstWordPos();
    			
    			SearchBufBiginTmp = adapter.mTextReadCache.SearchWord(strKeyWord, SearchBufBiginTmp);
    			bSearchRel = adapter.mTextReadCache.IsSearchOk();
    			while(!bSearchRel)
    			{
    				if(SearchBufBiginTmp >= adapter.mTextReadCache.GetBufLen())
    				{
    					break;
    				}
    				
    				SearchBufBiginTmp = adapter.mTextReadCache.SearchWord(strKeyWord, SearchBufBiginTmp);
    				bSearchRel = adapter.mTextReadCache.IsSearchOk();    				
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    		
    		// The outcome is sent as a localized string under "result", and searchhandler compares
    		// it with the same resource strings.
    		if(bSearchRel)
    		{
    			MessageUtil.sendMsg(searchhandler,"result",getApplication().getResources().getString(R.string.searchsucceed));
    		}
    		else
    		{
    			MessageUtil.sendMsg(searchhandler,"result",getApplication().getResources().getString(R.string.searchfinish));
    		}	
		}
    	
	};
	
	/**
	 * Searches backward from the current page. At offset 0 nothing is searched and "finished" is
	 * reported. Otherwise it steps back with SearchPrevPos and searches forward from there, and
	 * after each miss it steps back again, stopping on a match or when the offset reaches 0.
	 */
	private Runnable LoadSearchWordPrev = new Runnable() 
	{
    	public void run() 
		{
    		boolean bSearchRelPrev = false;
    		try
    		{
    			SearchBufBiginTmp = adapter.mTextReadCache.GetCurPageFirstWordPos();
    			if(SearchBufBiginTmp !=0)
    			{
	    			SearchBufBiginTmp = adapter.mTextReadCache.SearchPrevPos(SearchBufBiginTmp);
	    			
	    			SearchBufBiginTmp = adapter.mTextReadCache.SearchWord(strKeyWord, SearchBufBiginTmp);
	    			bSearchRelPrev = adapter.mTextReadCache.IsSearchOk();
	    			
	    			if(!bSearchRelPrev)
    				{
	    				SearchBufBiginTmp = adapter.mTextReadCache.SearchPrevPos(SearchBufBiginTmp);
    				}
	    			
	    			while(!bSearchRelPrev)
	    			{
	    				if(SearchBufBiginTmp == 0)
	    				{
	    					break;
	    				}
	    				
	    				SearchBufBiginTmp = adapter.mTextReadCache.SearchPrevPos(SearchBufBiginTmp);
	    				
	    				SearchBufBiginTmp = adapter.mTextReadCache.SearchWord(strKeyWord, SearchBufBiginTmp);
	    				bSearchRelPrev = adapter.mTextReadCache.IsSearchOk();
	    				if(!bSearchRelPrev)
	    				{
	    					SearchBufBiginTmp = adapter.mTextReadCache.SearchPrevPos(SearchBufBiginTmp);
	    				}
	    			}
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    		
    		if(bSearchRelPrev)
    		{
    			MessageUtil.sendMsg(searchhandler,"result",getApplication().getResources().getString(R.string.searchsucceed));
    		}
    		else
    		{
    			MessageUtil.sendMsg(searchhandler,"result",getApplication().getResources().getString(R.string.searchfinish));
    		}	
		}
    	
	};
	
	/**
	 * Starts at the last offset of the current page rather than the first. A match already on
	 * screen is skipped, so the next one found lies on a later page.
	 */
	private Runnable LoadSearchWordNext = new Runnable() 
	{
		public void run() 
		{
			boolean bSearchRelNext = false;
    		try
    		{
    			SearchBufBiginTmp = adapter.mTextReadCache.GetCurPageLastWordPos();
    			
    			SearchBufBiginTmp = adapter.mTextReadCache.SearchWord(strKeyWord, SearchBufBiginTmp);
    			bSearchRelNext = adapter.mTextReadCache.IsSearchOk();
    			while(!bSearchRelNext)
    			{
    				if(SearchBufBiginTmp >= adapter.mTextReadCache.GetBufLen())
    				{
    					break;
    				}
    				
    				SearchBufBiginTmp = adapter.mTextReadCache.SearchWord(strKeyWord, SearchBufBiginTmp);
    				bSearchRelNext = adapter.mTextReadCache.IsSearchOk();    				
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    		
    		if(bSearchRelNext)
    		{
    			MessageUtil.sendMsg(searchhandler,"result",getApplication().getResources().getString(R.string.searchsucceed));
    		}
    		else
    		{
    			MessageUtil.sendMsg(searchhandler,"result",getApplication().getResources().getString(R.string.searchfinish));
    		}
		}
    };
   
    /**
     * Runs on the main thread. On success the cache start moves to the match offset, the page is
     * redrawn and the previous/next bar appears. On failure only the dialog closes and a toast is
     * shown. mDialog is set before every search thread starts.
     */
    private Handler searchhandler = new Handler()  
    {  
    	@Override  
    	public void handleMessage(Message msg) 
    	{  
    		String  result    = (String) msg.getData().get("result");  
    		
    		if(result.equals(getApplication().getResources().getString(R.string.searchsucceed)))
    		{
    			adapter.mTextReadCache.setCurStartPos(String.valueOf(SearchBufBiginTmp));
    			scanview.refreshPage();
    			SearchWordPNshow();

    			mDialog.dismiss();
    		}
    		else if(result.equals(getApplication().getResources().getString(R.string.searchfinish)))
    		{
    			mDialog.dismiss();
    			
    			Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.searchfailed), Toast.LENGTH_LONG).show();
    		}
    	}  
    };  
    
    /**
     * Shown 30 px up from the bottom centre, and only when it is not already showing, so repeated
     * successes keep one bar.
     */
    private void  SearchWordPNshow()
    {
    	if(!SearchWordPN.isShowing())
    	{
    		SearchWordPN.showAtLocation(mainView, Gravity.BOTTOM|Gravity.CENTER,0,30);
    	}
    }
  
    /**
     * The seek bar picks a chapter by index. While the thumb is dragged, only the title popup
     * changes, and the page jumps when tracking stops. Programmatic progress changes from the
     * chapter buttons jump at once.
     */
    private class OnSeekBarChangeListenerImp implements SeekBar.OnSeekBarChangeListener 
	{	
    	@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
		{	
    		if(!adapter.mTextReadCache.bChapterData)
    		{
    			return;
    		}
    		
    		if(!startSeekBar)
    		{
    			return;
    		}
    		
    		// Shows the chapter title above the bottom menu. With Gravity.CENTER the y offset
    		// moves the popup down from the screen centre. For a 1920 px screen, a 300 px menu and
    		// an 80 px title, the offset is 960 - 300 - 80 = 580 px.
    		if(popWindowBookReadChapterTitle!=null && !popWindowBookReadChapterTitle.isShowing())
    		{	
    			int bottommenuH = popWindowBookReadBottomMenu.getContentView().getMeasuredHeight();
    			int chapterTitleH =  popWindowBookReadChapterTitle.getContentView().getMeasuredHeight();
    			
    			DisplayMetrics dm=new DisplayMetrics();
    		    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    		    wm.getDefaultDisplay().getMetrics(dm);  
    		    int screenW=dm.widthPixels;  
    		    int screenH=dm.heightPixels;
    		    
    			popWindowBookReadChapterTitle.showAtLocation(mainView, Gravity.CENTER, 0,screenH/2-bottommenuH-chapterTitleH);
    		}   		
    		
    		// Stops without changing anything when the chapter entry or its title is missing.
    		Map<String,Object> BookChapterData = adapter.mTextReadCache.mTextChapterDatalist.get(progress);
    		if(BookChapterData==null)
    		{
    			return;
    		}
    		
    		Object BookChapterDataTitle = BookChapterData.get("title");
    		
    		if(BookChapterDataTitle==null)
    		{
    			return;
    		}
    		
    		Object BookChapterDataPage = BookChapterData.get("pagenum");
    		// fromUser is false for the setProgress calls from the previous/next chapter buttons,
    		// so those move the page here. A drag waits for onStopTrackingTouch instead.
    		if(BookChapterDataPage!=null && !fromUser)
    		{
    			int BookPage = Integer.parseInt(BookChapterDataPage.toString());
    			adapter.mTextReadCache.setCurStartPos(String.valueOf(BookPage));
    			scanview.refreshPage();
    		}
    		
    		ChapterTitleShow.setText(BookChapterDataTitle.toString());
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
			startSeekBar = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			// Jumps to the "pagenum" offset of the chosen chapter. If chapter data is still
			// loading, only a toast appears.
			if(adapter.mTextReadCache.bChapterData)
			{
				int ProgressRate = seekBar.getProgress();
				Map<String,Object> BookChapterData = adapter.mTextReadCache.mTextChapterDatalist.get(ProgressRate);
				if(BookChapterData == null)
				{
					return;
				}
				
				Object BookChapterDataPage = BookChapterData.get("pagenum");
				if(BookChapterDataPage==null)
				{
					return;
				}
				
				int BookPage = Integer.parseInt(BookChapterDataPage.toString());
			    adapter.mTextReadCache.setCurStartPos(String.valueOf(BookPage));
			    scanview.refreshPage();
			}
			else 
			{
				Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.chapterloading), Toast.LENGTH_LONG).show();
                return;
			}
		}
	}
    
    private void initSelectText() 
    {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		bookselecttextpoplayout = inflater.inflate(R.layout.bookselecttextpop, null);
		// Measured now so onSelectTextBar can read the toolbar's width and height when it places
		// the toolbar.
		bookselecttextpoplayout.measure(0, 0);
		
		//划线
		RelativeLayout rlypopselectunderline = (RelativeLayout)bookselecttextpoplayout.findViewById(R.id.rly_popselectunderline);
		rlypopselectunderline.setOnClickListener(OnClickListener);
		
		//高亮
		RelativeLayout rlypopselecthighlight = (RelativeLayout)bookselecttextpoplayout.findViewById(R.id.rly_popselecthighlight);
		rlypopselecthighlight.setOnClickListener(OnClickListener);
		
		//复制
		RelativeLayout rlypopselectcopy = (RelativeLayout)bookselecttextpoplayout.findViewById(R.id.rly_popselectcopy);
		rlypopselectcopy.setOnClickListener(OnClickListener);
		
		//取消
		RelativeLayout rlypopselectcancel = (RelativeLayout)bookselecttextpoplayout.findViewById(R.id.rly_popselectcancel);
		rlypopselectcancel.setOnClickListener(OnClickListener);
		
		ivpopselectarrowsup = (ImageView)bookselecttextpoplayout.findViewById(R.id.iv_popselectarrowsup);
		ivpopselectarrowsdown = (ImageView)bookselecttextpoplayout.findViewById(R.id.iv_popselectarrowsdown);
		
		DisplayMetrics dm=new DisplayMetrics();
	    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(dm);  
		
		BookSelectTextPop = new PopupWindow(bookselecttextpoplayout, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

		// The arrow bitmap is decoded once and only its height is kept.
		if(SelectBmp==null)
		{
			SelectBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.selecttextup);
			SelectBmpH = SelectBmp.getHeight();
		}
		
	}

    
    private void initBookNote() 
    {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		booknotepoplayout = inflater.inflate(R.layout.booknotepop, null);
		// Measured so onCompleteNoteBar can read its size. The popup offers edit, share, delete,
		// copy and three colour choices for an existing note.
		booknotepoplayout.measure(0, 0);
		
		
		//文本
		RelativeLayout rlypopbooknotetext = (RelativeLayout)booknotepoplayout.findViewById(R.id.rly_popbooknotetext);
		rlypopbooknotetext.setOnClickListener(OnClickListener);
		 
		//分享
		RelativeLayout rlypopbooknoteshare = (RelativeLayout)booknotepoplayout.findViewById(R.id.rly_popbooknoteshare);
		rlypopbooknoteshare.setOnClickListener(OnClickListener);
		
		//删除
		RelativeLayout rlypopbooknotedelete = (RelativeLayout)booknotepoplayout.findViewById(R.id.rly_popbooknotedelete);
		rlypopbooknotedelete.setOnClickListener(OnClickListener);
		
		//复制
		RelativeLayout rlypopbooknotecopy = (RelativeLayout)booknotepoplayout.findViewById(R.id.rly_popbooknotecopy);
		rlypopbooknotecopy.setOnClickListener(OnClickListener);
		
		ivpopbooknotecolorone = (ImageView)booknotepoplayout.findViewById(R.id.iv_popbooknotecolorone);
		ivpopbooknotecolorone.setOnClickListener(OnClickListener);
		
		ivpopbooknotecolortwo = (ImageView)booknotepoplayout.findViewById(R.id.iv_popbooknotecolortwo);
		ivpopbooknotecolortwo.setOnClickListener(OnClickListener);
		
		ivpopbooknotecolorthree = (ImageView)booknotepoplayout.findViewById(R.id.iv_popbooknotecolorthree);
		ivpopbooknotecolorthree.setOnClickListener(OnClickListener);
		
		ivpopbooknotearrowsup = (ImageView)booknotepoplayout.findViewById(R.id.iv_popbooknotearrowsup);
		ivpopbooknotearrowsdown = (ImageView)booknotepoplayout.findViewById(R.id.iv_popbooknotearrowsdown);
		
		DisplayMetrics dm=new DisplayMetrics();
	    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(dm);  
		
		BookNotepop = new PopupWindow(booknotepoplayout, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// A background together with focus and outside touch lets a tap outside or the back key
		// close the popup.
		BookNotepop.setBackgroundDrawable(new BitmapDrawable());
		BookNotepop.setFocusable(true);
		BookNotepop.setOutsideTouchable(true);
	}

    private void initBookNoteTip() 
    {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		booknotetippoplayout = inflater.inflate(R.layout.booknotetip, null);
		booknotetippoplayout.measure(0, 0);

		tvbooknotetip = (TextView)booknotetippoplayout.findViewById(R.id.tv_booknotetip);
		tvbooknotetip.setOnClickListener(OnClickListener);
		
		// Long note text scrolls inside the tip instead of growing it. The layout is measured
		// before any text is set, so PopNoteTipW holds only the width of the tip's frame.
		tvbooknotetip.setMovementMethod(ScrollingMovementMethod.getInstance());
		tvbooknotetip.measure(0, 0);
		llypopbooknotetipearrowsup = (LinearLayout)booknotetippoplayout.findViewById(R.id.rly_popbooknotetiparrowsup);
		llypopbooknotetiparrowsdown = (LinearLayout)booknotetippoplayout.findViewById(R.id.rly_popbooknotetiparrowsdown);
		
		DisplayMetrics dm=new DisplayMetrics();
	    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(dm);  
		
		BookNotetipPop = new PopupWindow(booknotetippoplayout,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		
		BookNotetipPop.setBackgroundDrawable(new BitmapDrawable());
		BookNotetipPop.setTouchable(true);
		BookNotetipPop.setFocusable(true);
		BookNotetipPop.setOutsideTouchable(true);
		
		PopNoteTipW = BookNotetipPop.getContentView().getMeasuredWidth();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// Each menu key press also restarts the reading-time window.
			TimerControl();

		// && binds tighter than ||. The test is true when the bottom and top bars are both
		// showing, or the text settings popup is showing, or the "more" popup is showing. Then the
		// menus are hidden; otherwise the bottom and top bars are shown.
		if(popWindowBookReadBottomMenu !=null &&
			 popWindowBookReadBottomMenu.isShowing() && popWindowBookReadBookReadTopMenu!=null && popWindowBookReadBookReadTopMenu.isShowing()
			 || popWindowBookReadTextSet!=null && popWindowBookReadTextSet.isShowing()||popWindowBookReadMore!=null && popWindowBookReadMore.isShowing())     			
		      {
		         HideMenu();
			  }
			  else
			  {
				  ShowpopWindowBookReadBottomMenu();
			  }
			
			return false;
		case KeyEvent.KEYCODE_BACK:
			// Back is handled in order of priority: first the text selection is cancelled, then
			// open menus or the search popup are closed, then the previous/next bar is closed.
			// Only when none of these is showing does the screen finish.
			if(BookSelectTextPop!=null && BookSelectTextPop.isShowing())
			{
				 //取消划线
				scanview.invalidateSelectText();
				//隐藏划线工具栏
				BookSelectTextPop.dismiss();
				return false;
			}
			else if(popWindowBookReadBottomMenu!=null && popWindowBookReadBottomMenu.isShowing() && popWindowBookReadBookReadTopMenu!=null && popWindowBookReadBookReadTopMenu.isShowing() || 
					popWindowBookReadTextSet!=null && popWindowBookReadTextSet.isShowing() || popWindowBookReadMore!=null && popWindowBookReadMore.isShowing() ||
					SearchWordPop!=null && SearchWordPop.isShowing())
			{
				HideMenu();
			}
			else if( SearchWordPN!=null && SearchWordPN.isShowing())
			{
				HideMenu();
			}
			else
			{	
				// Sends the current first offset and the buffer length back to the caller, with
				// note count, date and flags, under result code 4. The back icon's click branch
				// builds the same result.
				int CurPage = adapter.mTextReadCache.GetCurPageFirstWordPos();
				int MaxPage = adapter.mTextReadCache.GetBufLen();
				
				Intent intent = getIntent();
				intent.putExtra("bookid", bookId);
				intent.putExtra("pageNum", CurPage);
				intent.putExtra("maxPage", MaxPage);
				
				int notecount = 0;
				// The note count is 0 when the DAO returns null.
				List<Map<String,Object>>  mBookNoteDataList = mBookNoteDao.findist(bookId);
				if(mBookNoteDataList!=null)
				{
					notecount = mBookNoteDataList.size();
				}
				intent.putExtra("notecount", notecount);
				
				// The reading date is sent in month.day form, such as "03.07".
				SimpleDateFormat sDateFormat = new SimpleDateFormat("MM.dd");
				String date = sDateFormat.format(new java.util.Date());
				intent.putExtra("readertime", date);
				
				intent.putExtra("openresult", 1);
				intent.putExtra("adddrmfile", "");
				setResult(4,intent);
				finish();
			}
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * One listener for every clickable view in the popups, dispatching on the view id. Branches
	 * that act on the selection or on the current note read the mstr fields set when that popup
	 * was shown.
	 */
	private View.OnClickListener OnClickListener=new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			if(id == R.id.Iv_bookreadback)
			{
				int CurPage = adapter.mTextReadCache.GetCurPageFirstWordPos();
				int MaxPage = adapter.mTextReadCache.GetBufLen();
				 
				Intent intent = getIntent();
				intent.putExtra("bookid", bookId);
				intent.putExtra("pageNum", CurPage);
				intent.putExtra("maxPage", MaxPage);
				
				int notecount = 0;
				List<Map<String,Object>>  mBookNoteDataList = mBookNoteDao.findist(bookId);
				if(mBookNoteDataList!=null)
				{
					notecount = mBookNoteDataList.size();
				}
				intent.putExtra("notecount", notecount);
				
				SimpleDateFormat sDateFormat = new SimpleDateFormat("MM.dd");
				String date = sDateFormat.format(new java.util.Date());
				intent.putExtra("readertime", date);
				
				intent.putExtra("openresult", 1);
				intent.putExtra("adddrmfile", "");
				setResult(4,intent);
				finish();
			}
			//上一章节
			else if(id == R.id.Iv_bookreadmenuprevchapter)
			{
				// When chapter data is not ready a toast is shown. At index 0 there is no previous
				// chapter. Otherwise startSeekBar is set and progress drops by one, which makes
				// onProgressChanged (fromUser false) jump to that chapter.
				if(!adapter.mTextReadCache.bChapterData)
				{
					Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.chapterloading), Toast.LENGTH_LONG).show();
                    return;
				}
				
				int ProgressRatePrev = seekbar.getProgress();
				if(ProgressRatePrev== 0)
				{
					Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.startchapter), Toast.LENGTH_LONG).show();
				}
				else
				{
					startSeekBar = true;
				    seekbar.setProgress(ProgressRatePrev -1); 
				}
			}
			//下一章节	
			else if(id == R.id.Iv_bookreadmenunextchapter)
			{
				if(!adapter.mTextReadCache.bChapterData)
				{
					Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.chapterloading), Toast.LENGTH_LONG).show();
                    return;
				}
				
				int ProgressRateNext = seekbar.getProgress();
			
				// The last chapter index is size - 1. For 25 chapters, a tap at progress 24 only
				// shows the "end" toast.
				if(ProgressRateNext== adapter.mTextReadCache.mTextChapterDatalist.size()-1)
				{
					Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.endchapter), Toast.LENGTH_LONG).show();
				}
				else
				{
					startSeekBar = true;
					seekbar.setProgress(ProgressRateNext+1);
				}
			}
			/*文本设置弹出框*/
			else if(id == R.id.Iv_bookreadmenumorelineSpacingbig)
			{
				setSpaceDistance(true);
			}
			else if(id == R.id.Iv_bookreadmenumorelineSpacingsmall)
			{
				setSpaceDistance(false);
			}
			else if(id == R.id.Iv_bookreadmenumorefontsizebig)
			{
            	SetTextSize(true);
			}
			else if(id == R.id.Iv_bookreadmenumorefontsizesmall)
			{
				SetTextSize(false);
			}
			else if(id == R.id.Iv_bookreadmenumorebkcolorfir)
			{
				// Each swatch sets its colour on the cache and then swaps images, so that just the
				// tapped swatch shows its selected image.
				SetBackGroundColor(backcolor[0]);
    			
				Ivbackground[0].setImageResource(backcolorDrawSelect[0]);
				Ivbackground[1].setImageResource(backcolorDraw[1]);
				Ivbackground[2].setImageResource(backcolorDraw[2]);
				Ivbackground[3].setImageResource(backcolorDraw[3]);
				Ivbackground[4].setImageResource(backcolorDraw[4]);
			}
			else if(id == R.id.Iv_bookreadmenumorebkcolorsec)
			{
				SetBackGroundColor(backcolor[1]);
 
				Ivbackground[0].setImageResource(backcolorDraw[0]);
				Ivbackground[1].setImageResource(backcolorDrawSelect[1]);
				Ivbackground[2].setImageResource(backcolorDraw[2]);
				Ivbackground[3].setImageResource(backcolorDraw[3]);
				Ivbackground[4].setImageResource(backcolorDraw[4]);
			}
			else if(id == R.id.Iv_bookreadmenumorebkcolorthir)
			{
				SetBackGroundColor(backcolor[2]);
	
				Ivbackground[0].setImageResource(backcolorDraw[0]);
				Ivbackground[1].setImageResource(backcolorDraw[1]);
				Ivbackground[2].setImageResource(backcolorDrawSelect[2]);
				Ivbackground[3].setImageResource(backcolorDraw[3]);
				Ivbackground[4].setImageResource(backcolorDraw[4]);
			}
			else if(id == R.id.Iv_bookreadmenumorebkcolorfour)
			{
				SetBackGroundColor(backcolor[3]);

				Ivbackground[0].setImageResource(backcolorDraw[0]);
				Ivbackground[1].setImageResource(backcolorDraw[1]);
				Ivbackground[2].setImageResource(backcolorDraw[2]);
				Ivbackground[3].setImageResource(backcolorDrawSelect[3]);
				Ivbackground[4].setImageResource(backcolorDraw[4]);
			}
			else if(id == R.id.Iv_bookreadmenumorebkcolorfive)
			{
				SetBackGroundColor(backcolor[4]);

				Ivbackground[0].setImageResource(backcolorDraw[0]);
				Ivbackground[1].setImageResource(backcolorDraw[1]);
				Ivbackground[2].setImageResource(backcolorDraw[2]);
				Ivbackground[3].setImageResource(backcolorDraw[3]);
				Ivbackground[4].setImageResource(backcolorDrawSelect[4]);
			}
			else if(id == R.id.lly_bookreadmenumorepageturningslide)
			{
			    // Marks the slide row as selected and writes "1" to row "0", but only when the
			    // loaded settings contain a "viewtype" key.
			    StrViewType = "1";
				Tvbookreadpageturningsimulation.setBackgroundResource(R.drawable.slidetvstyle);
				Tvbookreadpageturningslide.setBackgroundResource(R.drawable.slidetvstyleselect);
				Tvbookreadpageturningnone.setBackgroundResource(R.drawable.slidetvstyle);
				if(textSetInfo==null || textSetInfo.get("viewtype")==null)
				{
					
				}
				else
				{
					
					Map<String,String> viewtype=new HashMap<String, String>();
					viewtype.put("viewtype", StrViewType);
					mTxtSettingsDao.update(viewtype,"0");
				}
			}
			else if(id == R.id.lly_bookreadmenucatalog)
			{
				//隐藏底部菜单栏
				HideMenu();
				
				// The outline screen is started with request code 1. Its result comes back through
				// onActivityResult's "gopage" extra.
				if(lOutLineState == 1)
				{
					Intent intentOutLine = new Intent();
		            intentOutLine.setClass(BookReadViewShow.this, FileInfoActivity.class);
		            Bundle bundle = new Bundle();
		            bundle.putSerializable("outlineitem",(Serializable) mTextOutLineDataItem);
					
					intentOutLine.putExtras(bundle);
				    intentOutLine.putExtra("bookcurpage", currentPage);
				    
				    intentOutLine.putExtra("bookid", bookId);
				    intentOutLine.putExtra("bookname", bookName); 
				    intentOutLine.putExtra("filetype", 1);
				    intentOutLine.putExtra("orientation", String.valueOf(getResources().getConfiguration().orientation)); 
					startActivityForResult(intentOutLine,1);
				}
				else
				{
					Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.fileopening), Toast.LENGTH_SHORT).show();
				}
			}
			else if(id == R.id.lly_bookreadmenurotate)
			{
				//显示文本设置
				popWindowBookReadTextSet.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
				//隐藏底部菜单栏
				popWindowBookReadBottomMenu.dismiss();
				//隐藏浮动工具栏
				popWindowBookReadBookReadTopMenu.dismiss();
			}
			else if(id == R.id.lly_bookreadmenudaymode)
			{
				// 1 toggles between day and night. The chapter title popup is also closed together
				// with the menus.
				setScreenDayMode(1);
				//隐藏底部菜单栏
			    popWindowBookReadBottomMenu.dismiss();
			    //隐藏浮动工具栏
			    popWindowBookReadBookReadTopMenu.dismiss();
			    
			    popWindowBookReadChapterTitle.dismiss();
			}
			else if(id == R.id.lly_bookreadmenushare)
			{
				
			}
			else if(id == R.id.lly_bookreadmenumoremain)
			{
				popWindowBookReadMore.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
				
				// ShowBookMark(0) returns a non-empty string when a bookmark falls on the current
				// page, and the bookmark image then shows the "added" state.
				String bookmarkpos = ShowBookMark(0);
				if(bookmarkpos.length()>0)
	     		{
	     			ivbookreadmorebookmark.setImageResource(R.mipmap.bookmarkadd);
	     		}
	     		else
	     		{
	     			ivbookreadmorebookmark.setImageResource(R.mipmap.bookmarkaddinit);
	     		}
				
				//隐藏底部菜单栏
				popWindowBookReadBottomMenu.dismiss();
				//隐藏浮动工具栏
				popWindowBookReadBookReadTopMenu.dismiss();
			}
			//查字
			else if(id == R.id.iv_pdfviewsearback)
			{
				HideMenu();
				SearchWordshow();
			}
			else if(id == R.id.iv_pdfviewsearprev)
			{
				// Ignored while a search dialog is showing, so two searches do not run at once and
				// write SearchBufBiginTmp together.
				if(mDialog!=null && mDialog.isShowing())
				{
					return;
				}
				mDialog = ProgressDialog.show(BookReadViewShow.this, "", getApplication().getResources().getString(R.string.searchpreving),true);
				//异步执行任务
	            new Thread(LoadSearchWordPrev).start();
			}
			else if(id == R.id.iv_pdfviewsearnext)
			{
				if(mDialog!=null && mDialog.isShowing())
				{
					return;
				}
				mDialog = ProgressDialog.show(BookReadViewShow.this, "", getApplication().getResources().getString(R.string.searchnexting),true);
				//异步执行任务
	            new Thread(LoadSearchWordNext).start();
			}
			else if(id == R.id.editPdfviewSearWord)
			{
				// Tapping the field again hides the previous/next bar and makes the search popup
				// focusable again, so the keyboard can type into it.
				SearchWordPN.dismiss();
				SearchWordPop.setFocusable(true);
				SearchWordPop.update();
			}
			else if(id == R.id.BtnPdfviewSearCancel)
			{
				//隐藏输入法
	            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
	            imm.hideSoftInputFromWindow(SearchWordView.getWindowToken(),0);
				SearchWordPop.dismiss();
				SearchWordPN.dismiss();
				
				//清除搜索
				adapter.mTextReadCache.SetSearchCancel();
				scanview.refreshPage();
			}
        	//添加书签	
			else if(id == R.id.rlybookreadmorebookmark)
			{
				AddBookMark();
			}
			else if(id == R.id.Iv_bookreadwordseacrh)
			{
				HideMenu();
				SearchWordshow();
			}
			//下划线
			else if(id == R.id.rly_popselectunderline)
			{
		        // createNote stores a note of the given type code and then shows the note popup
		        // for it.
		        createNote("10");
			}
			//高亮
			else if(id == R.id.rly_popselecthighlight)
			{
		        createNote("9");
			}
			//拷贝
			else if(id == R.id.rly_popselectcopy)
			{
		        // Type "-1" makes createNote return the selected text without storing a note.
		        String strSelText = createNote("-1");
		        
		        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		        
		        cmb.setText(strSelText);
		        
				//取消划线
				scanview.invalidateSelectText();
				
				Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.copytextsucceed), Toast.LENGTH_LONG).show();
			}
			//取消
			else if(id == R.id.rly_popselectcancel)
			{
				//取消划线
				scanview.invalidateSelectText();
			}
			//点击笔记内容
			else if(id == R.id.rly_popbooknotetext)
			{
				Intent intent = new Intent();
				
				intent.setClass(BookReadViewShow.this, BookNoteEdit.class);
				intent.putExtra("seltext",mstrSelText);
				intent.putExtra("noteid",mstrNoteId);
				intent.putExtra("booknotes",mstrBookNotes);
				intent.putExtra("bookId", bookId);
				intent.putExtra("bookdaoid", mstrBookDaoId);
				intent.putExtra("filetype", "1");
				intent.putExtra("pageNum", "");
				// 通知编辑页面当前屏幕方向
				intent.putExtra("orientation", String.valueOf(getResources().getConfiguration().orientation));
				
				// The current note fields are cleared before the editor starts. The editor's
				// result returns through onActivityResult with request code 1.
				mstrSelText="";
				mstrNoteId="";
				mstrBookNotes="";
				mstrBookDaoId="";
				
				startActivityForResult(intent,1);
				
				BookNotepop.dismiss();
			}
			//分享
			else if(id == R.id.rly_popbooknoteshare)
			{
				boolean bhasbookmark = false;
				
				// The share image shows a bookmark when the current page has one. It is uploaded
				// only when an http operate hook has been set. An empty path from CreateShareBmp
				// shows the error toast.
				String bookmarkpos = ShowBookMark(0);
				Map<String,Object> bookMarkDataTmp = bookMarkDao.findOne(bookId, bookmarkpos);
				if(bookMarkDataTmp!=null)
				{
					bhasbookmark = true;
				}
				
			    String strSharebmp = mDrawShareBmp.CreateShareBmp(Screenwidth, Screenheight, strUserName,mstrBookNotes,
		    			mstrSelText,strCoverPath,bookName,strauthor,strPortraitPath, bhasbookmark, R.mipmap.txtdefault,R.mipmap.bookmarkadd,R.mipmap.headportrait);
	     		if(strSharebmp.length()>0)
				{
				    if(mbookreadhttpoperate!=null)
				    {
				        mbookreadhttpoperate.ShareNote(strSharebmp);
				    }	
				}
				else
				{
					Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.shareerror), Toast.LENGTH_LONG).show();
				}
				
				BookNotepop.dismiss();
			}
			//删除
			else if(id == R.id.rly_popbooknotedelete)
			{
				// The note's server id is found by matching mstrNoteId against each stored note's
				// NoteID attribute. The local row is then deleted by its DAO id.
				List<Map<String,Object>> BookNoteListTmp = mBookNoteDao.findist(bookId);

				String serverId="";
				Map<String,Object> mapBookNote = new HashMap<String, Object>();
				for (int i=0 ; i<BookNoteListTmp.size() ; i++) 
				{
					mapBookNote = BookNoteListTmp.get(i);
					String strContext = mapBookNote.get("context").toString();
					
					m_ParseNoteXml.ParseNoteXmlData(strContext);
					if(mstrNoteId.equalsIgnoreCase(m_ParseNoteXml.GetAttributeValue("NoteID")))
					{
						serverId =	mapBookNote.get("serverId").toString();
						break;
					}
				}
				
				Map<String,Object> params = new HashMap<String, Object>();
				params.put("noteId", serverId);
				params.put("bookId", bookId);
				mBookNoteDao.delete(mstrBookDaoId);
				
				//取消划线
				scanview.invalidateSelectText();
				
				BookNotepop.dismiss();
			}
			else if(id == R.id.rly_popbooknotecopy)
			{
				ClipboardManager cmbcopy = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		        
		        cmbcopy.setText(mstrSelText);
				//取消划线
				scanview.invalidateSelectText();
				
				BookNotepop.dismiss();
				
				Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.copytextsucceed), Toast.LENGTH_LONG).show();
			}
			else if(id == R.id.iv_popbooknotecolorone)
			{
		        // Each colour button sets the paint colour, marks its own image as selected, and
		        // rewrites the current note with that colour through EditBookNotes.
		        mBookNoteSet.setBookNotePaintCol(mBookNoteSet.NotePaintColor[0]);

				ivpopbooknotecolorone.setImageResource(R.mipmap.booknotecoloronesel);
		        ivpopbooknotecolortwo.setImageResource(R.mipmap.booknotecolortwo);
		        ivpopbooknotecolorthree.setImageResource(R.mipmap.booknotecolorthree);
				
		        m_ParseNoteXml.EditBookNotes(bookId, mstrNoteId, mstrBookDaoId, "", mBookNoteSet.getBookNotePaintCol(), 1, 1);

				//取消划线
				scanview.invalidateSelectText();
				BookNotepop.dismiss();
			}
			else if(id == R.id.iv_popbooknotecolortwo)
			{
		        mBookNoteSet.setBookNotePaintCol(mBookNoteSet.NotePaintColor[1]);

				ivpopbooknotecolorone.setImageResource(R.mipmap.booknotecolorone);
		        ivpopbooknotecolortwo.setImageResource(R.mipmap.booknotecolortwosel);
		        ivpopbooknotecolorthree.setImageResource(R.mipmap.booknotecolorthree);
				
		        m_ParseNoteXml.EditBookNotes(bookId, mstrNoteId, mstrBookDaoId, "", mBookNoteSet.getBookNotePaintCol(), 1, 1);

				//取消划线
				scanview.invalidateSelectText();
				BookNotepop.dismiss();
			}
			else if(id == R.id.iv_popbooknotecolorthree)
			{
		        mBookNoteSet.setBookNotePaintCol(mBookNoteSet.NotePaintColor[2]);

		        ivpopbooknotecolorone.setImageResource(R.mipmap.booknotecolorone);
		        ivpopbooknotecolortwo.setImageResource(R.mipmap.booknotecolortwo);
		        ivpopbooknotecolorthree.setImageResource(R.mipmap.booknotecolorthreesel);
				
		        m_ParseNoteXml.EditBookNotes(bookId, mstrNoteId, mstrBookDaoId, "", mBookNoteSet.getBookNotePaintCol(), 1, 1);

				//取消划线
				scanview.invalidateSelectText();
				BookNotepop.dismiss();
			}
			else if(id == R.id.tv_booknotetip)
			{
				// Tapping the note tip text opens the editor just as the note popup's text entry
				// does, with the same extras and the same clearing of the current note fields.
				Intent tipintent = new Intent();
				
				tipintent.setClass(BookReadViewShow.this, BookNoteEdit.class);
				tipintent.putExtra("seltext",mstrSelText);
				tipintent.putExtra("noteid",mstrNoteId);
				tipintent.putExtra("booknotes",mstrBookNotes);
				tipintent.putExtra("bookId", bookId);
				tipintent.putExtra("bookdaoid", mstrBookDaoId);
				tipintent.putExtra("filetype", "1");
				tipintent.putExtra("pageNum", "");
				// 通知编辑页面当前屏幕方向
				tipintent.putExtra("orientation", String.valueOf(getResources().getConfiguration().orientation));
				
				mstrSelText="";
				mstrNoteId="";
				mstrBookNotes="";
				mstrBookDaoId="";
				
				startActivityForResult(tipintent,1);
				
				BookNotetipPop.dismiss();
			}
		}

		
	};
	
	
	/**
	 * Any swatch resets the text colour to the day text colour that setScreenDayMode also uses, so
	 * text stays readable after leaving night mode through a swatch.
	 */
	private void SetBackGroundColor(int BackGroundColor)
	{
		adapter.mTextReadCache.SetBackGroundColor(BackGroundColor);
	      //切换背景，此时在根据背景变色
		adapter.mTextReadCache.SetTextColor(0xFF454545);
		scanview.refreshPage();
	}
	
	private void SetTextSize(boolean bIncrease)
	{

		// The cache decides the new size from the direction flag, and the page is redrawn to
		// reflow.
		adapter.mTextReadCache.setTextSize(bIncrease);	
        scanview.refreshPage();
	}
	
	/**
	 * 修改屏幕显示模式
	 * @param lmode
	 */
	private void setScreenDayMode(long lmode)
	{
		// Mode 0 changes nothing before the redraw. Mode 1 toggles night mode, writing "2" for
		// night and "0" for day into row "0", which are the values onCreate reads back.
		if(lmode==0)
		{
			//护眼模式
		}
		else if(lmode==1)
		{
			//日夜间模式切换
			bEyescreen = false;
			
			if(!bNightMode)
			{
				bNightMode = true;
				adapter.mTextReadCache.SetBackGroundColor(0x88000000);//RGB方式或16进制
				adapter.mTextReadCache.SetTextColor(0x775E79A2);//RGB方式或16进制
				menuat_night.setImageResource(R.mipmap.daytimebottommenu);
				
				if(textSetInfo==null || textSetInfo.get("mode")==null)
				{
					
				}
				else
				{
					
					Map<String,String> mode=new HashMap<String, String>();
				    mode.put("mode", "2");
				    mTxtSettingsDao.update(mode,"0");
				}
			}
			else
			{
				bNightMode = false;  
				adapter.mTextReadCache.SetBackGroundColor(0xFFF1F1F1);//RGB方式或16进制
				adapter.mTextReadCache.SetTextColor(0xFF454545);//RGB方式或16进制
				menuat_night.setImageResource(R.mipmap.nightbottommenu);
				
				if(textSetInfo==null || textSetInfo.get("mode")==null)
				{
					
				}
				else
				{
					
					Map<String,String> mode=new HashMap<String, String>();
				    mode.put("mode", "0");
				    mTxtSettingsDao.update(mode,"0");
				}
			}
		}			
		
		scanview.refreshPage();
	}
	
	
	private void setSpaceDistance(boolean bIncrease)
	{
		// The page is redrawn only when the cache reports that the spacing changed.
		boolean bResult = adapter.mTextReadCache.setSpaceDistance(bIncrease);
		if(!bResult)
		{
			return;
		}
		
		scanview.refreshPage();
	}
	
	/**
	 * Returns "first,last" character offsets of the previous (-1), current (0) or next (1) page,
	 * and "" for any other value. A current page spanning 1200 to 1650 gives "1200,1650".
	 */
	public String ShowBookNotes(long PagePos)
	{
		int FirstWorPos = 0;
		int LastWorPos = 0;
		
		if(PagePos ==-1)
		{
			FirstWorPos = adapter.mTextReadCache.GetPrevPageFirstWordPos();
			LastWorPos = adapter.mTextReadCache.GetPrevPageLastWordPos();
		}
		else if(PagePos ==0)
		{
			FirstWorPos = adapter.mTextReadCache.GetCurPageFirstWordPos();
			LastWorPos = adapter.mTextReadCache.GetCurPageLastWordPos();
		}
		else if(PagePos ==1)
		{
			FirstWorPos = adapter.mTextReadCache.GetNextPageFirstWordPos();
			LastWorPos = adapter.mTextReadCache.GetNextPageLastWordPos();
		}
		else
		{
			return "";
		}
		
		return FirstWorPos+","+LastWorPos;
	}
	
	
	/**
	 * Returns the offset of the first bookmark whose pageNum lies in [first, last) of the chosen
	 * page, or "" if none does. With a page from 1200 to 1650, a bookmark at 1200 matches, while
	 * one at 1650 belongs to the next page. A PagePos other than -1, 0 or 1 leaves the range at 0
	 * to 0, which nothing matches.
	 */
	public String ShowBookMark(long PagePos)
	{
		
		
		int FirstWorPos = 0;
		int LastWorPos = 0;
		
		if(PagePos ==-1)
		{
			FirstWorPos = adapter.mTextReadCache.GetPrevPageFirstWordPos();
			LastWorPos = adapter.mTextReadCache.GetPrevPageLastWordPos();
		}
		else if(PagePos ==0)
		{
			FirstWorPos = adapter.mTextReadCache.GetCurPageFirstWordPos();
			LastWorPos = adapter.mTextReadCache.GetCurPageLastWordPos();
		}
		else if(PagePos ==1)
		{	
			FirstWorPos = adapter.mTextReadCache.GetNextPageFirstWordPos();
			LastWorPos = adapter.mTextReadCache.GetNextPageLastWordPos();
		}
		
		List<Map<String,Object>>  bookMarkDataList =  bookMarkDao.find(bookId);
		 
		if(bookMarkDataList!=null && bookMarkDataList.size()>0)
		{
			for (int i=0 ; i<bookMarkDataList.size() ; i++) 
			{
				String strPageNum = bookMarkDataList.get(i).get("pageNum").toString();
				int BookMarkPagenum = Integer.parseInt(strPageNum);
				if(BookMarkPagenum>=FirstWorPos && BookMarkPagenum<LastWorPos)
				{	
					return strPageNum; 
				}
			}
		}
		
		return "";
	}

	
	//从选择目录，书签，文字搜索跳转之后选择相应的页并更新阅读页
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // A "gopage" of -1 keeps the current position. Any other value becomes the new start
	    // offset before the redraw. A null data intent would fail on the getExtras call.
	    String strGoPage = String.valueOf(data.getExtras().getInt("gopage"));
	    if(!strGoPage.equals("-1"))
	    {
		    adapter.mTextReadCache.setCurStartPos(strGoPage);
	    }
	    
	    scanview.refreshPage();
	}
	
	public void ShowpopWindowBookReadBottomMenu()
	{
	    // The top bar sits 20 px in and 30 px down from the top left.
	    popWindowBookReadBottomMenu.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
		popWindowBookReadBookReadTopMenu.showAtLocation(mainView, Gravity.TOP | Gravity.LEFT, 20,30);
	}
   
	public void HideMenu()
	{
		popWindowBookReadBottomMenu.dismiss();
		popWindowBookReadBookReadTopMenu.dismiss();
		popWindowBookReadChapterTitle.dismiss();
		popWindowBookReadTextSet.dismiss();
		popWindowBookReadMore.dismiss();
		SearchWordPop.dismiss();
		SearchWordPN.dismiss();
	}
	
	public void MenuControl()
	{
		// Uses the same open-menu test as the menu key. Here the top bar is shown at the top edge
		// with no offset.
		if(popWindowBookReadBottomMenu !=null &&
			 popWindowBookReadBottomMenu.isShowing() && popWindowBookReadBookReadTopMenu!=null && popWindowBookReadBookReadTopMenu.isShowing() 
			 || popWindowBookReadTextSet!=null && popWindowBookReadTextSet.isShowing()||popWindowBookReadMore!=null && popWindowBookReadMore.isShowing())
		{  
		  popWindowBookReadBottomMenu.dismiss();
		  popWindowBookReadBookReadTopMenu.dismiss();
		  
		  popWindowBookReadChapterTitle.dismiss();
		  popWindowBookReadTextSet.dismiss();
		  popWindowBookReadMore.dismiss();
		}
		else
		{
		  popWindowBookReadBottomMenu.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
		  popWindowBookReadBookReadTopMenu.showAtLocation(mainView, Gravity.TOP, 0,0);
		}
	}
	
	public String getBookId() 
	{	
		return bookId;
	}

	/**
	 * Hides the selection toolbar when bShow is false; the point vectors are not read then and may
	 * be null. Otherwise it places the toolbar over the selection start and points the arrow at
	 * it.
	 */
	public void onSelectTextBar(Vector<Float> Startpt,Vector<Float> Endpt,boolean bShow) 
	{
		if(BookSelectTextPop!=null)
		{
			if(!bShow)
			{
				if(BookSelectTextPop.isShowing())
				{
					BookSelectTextPop.dismiss();
				}
			}
			else
			{
				DisplayMetrics dm=new DisplayMetrics();
			    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
			    wm.getDefaultDisplay().getMetrics(dm);  
			    int screenW=dm.widthPixels;
			    int screenH=dm.heightPixels;
				
			    int PopSelectH = BookSelectTextPop.getContentView().getMeasuredHeight();
			    int PopSelectW = BookSelectTextPop.getContentView().getMeasuredWidth();
			    float PopStartPtx = Startpt.get(0);
			    float PopStartPty = Startpt.get(1);
			    float PopEndPtx = Endpt.get(0);
			    float PopEndPty = Endpt.get(1);
			    
				int toolbarx = 0;
				int arrowspos = 0;
				
				// The toolbar is kept 10 px from the screen edges. At x 900 on a 1080 px screen
				// with a 600 px toolbar, rightw is 170, leftw is 430, and the toolbar starts at
				// 470 with the arrow 430 px in. At x 100 the toolbar starts at 10 with the arrow
				// 90 px in.
				int midpos = PopSelectW/2;
				if((PopStartPtx+midpos+10f)>screenW)
				{
					int rightw=screenW-(int)PopStartPtx-10;
					int leftw = PopSelectW-rightw;
					toolbarx=(int)PopStartPtx-leftw;
					arrowspos = leftw;
				}
				else if(PopStartPtx<(midpos+10))
				{
					int leftw=(int)PopStartPtx-10;
					toolbarx = 10;
					arrowspos = leftw;
				}
				else
				{
					toolbarx=(int)PopStartPtx-midpos;
					arrowspos = midpos;
				}
	
				toolbarx = Math.max(10, toolbarx);
				
				// Keeps the arrow at least 20 px inside both ends of the toolbar.
				if(arrowspos+20>PopSelectW)
				{
					arrowspos = arrowspos-20;
				}
				
				
				arrowspos = Math.max(20, arrowspos);
				
				// If there is room above the selection for the toolbar plus the arrow bitmap, it
				// goes above the start point. If the space below the end point is too small, it is
				// centred vertically. Otherwise it goes below the end point, offset by the arrow
				// height, with the upward arrow shown.
				int PopSelectTotal = PopSelectH+SelectBmpH;
				if(PopStartPty>PopSelectTotal)
				{
					ivpopselectarrowsup.setVisibility(View.INVISIBLE);
					ivpopselectarrowsdown.setVisibility(View.VISIBLE);
					ivpopselectarrowsdown.setPadding(arrowspos, 0, 0, 0);
					
					BookSelectTextPop.showAtLocation(mainView,Gravity.NO_GRAVITY, toolbarx, (int)PopStartPty-PopSelectTotal);
				}
				else if(screenH-PopEndPty<=PopSelectTotal)
				{
					ivpopselectarrowsup.setVisibility(View.INVISIBLE);
					ivpopselectarrowsdown.setVisibility(View.VISIBLE);
					ivpopselectarrowsdown.setPadding(arrowspos, 0, 0, 0);
					
					BookSelectTextPop.showAtLocation(mainView,Gravity.NO_GRAVITY, toolbarx,  (screenH-PopSelectH)/2);
				}
				else
				{
					ivpopselectarrowsup.setVisibility(View.VISIBLE);
					ivpopselectarrowsdown.setVisibility(View.INVISIBLE);
					ivpopselectarrowsup.setPadding(arrowspos, 0, 0, 0);
					
					BookSelectTextPop.showAtLocation(mainView,Gravity.NO_GRAVITY, toolbarx,  (int)PopEndPty+SelectBmpH);
				}
				
			}
		
		}
	}
	
	public void HideSelectTextPop()
	{
		if(BookSelectTextPop!=null && BookSelectTextPop.isShowing())
		{
			BookSelectTextPop.dismiss();
		}	
	}

	public void PalyShock()
	{
		// Delegates to the Func helper's method of the same name.
		m_Func.PalyShock();
	}
	
	public void onTouchTimeListen()
	{
		// Each touch restarts the 30-second reading window, so time counts only while the reader
		// keeps touching the screen.
		TimerControl();
	}
	
	/**
	 * Toggles the bookmark on the current page. With none on the page, one is added at the page's
	 * first offset. With one present, the row found by findOne is deleted.
	 */
	private void AddBookMark()
	{
        //获取当前页面首地址偏移量
		String bookmarkpos = ShowBookMark(0);
	    Map<String,Object> bookMarkDataTmp = bookMarkDao.findOne(bookId, bookmarkpos);
		
		if(bookmarkpos.length()<=0)
		{
			String strCurPageText = "";
			
			int FirstWorPos = adapter.mTextReadCache.GetCurPageFirstWordPos();
			List<TextViewContent> mText = adapter.mTextReadCache.GetCurPageTextArry(FirstWorPos);
			
			// Whole text nodes are appended until the text reaches 50 characters, so the stored
			// preview can be longer than 50 when a node holds several characters.
			for (int index = 0 ; index < mText.size() ; index++)
			{
				if(strCurPageText.length()>=50)
				{
					break;
				}
				
				TextViewContent node = mText.get(index);	
				strCurPageText = strCurPageText+node.GetStrText();
			}
			
			//过滤段落分隔符&sect
			strCurPageText = strCurPageText.replaceAll("§", "");
			
			Map<String,Object> BookMarkInfo = new HashMap<String, Object>();
			BookMarkInfo.put("bookId", bookId);
			
			if(BookMarkDateFormat==null)
			{
				BookMarkDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			}
			
			String Curdate = BookMarkDateFormat.format(new Date());
			BookMarkInfo.put("createTime", Curdate);
			// The bookmark position is the page's first character offset. ShowBookMark matches it
			// later by range.
			BookMarkInfo.put("pageNum", FirstWorPos);
			BookMarkInfo.put("content",strCurPageText);
			
			
		    bookMarkDao.add(BookMarkInfo);
	    }
	    else
	    {
	    	bookMarkDao.delete(bookMarkDataTmp.get("id").toString());
	    }
		
		scanview.refreshPage();
		
		HideMenu();
	}
	
	
	@Override
    protected void onResume()
    {
		// Restarts the reading stamp and the timing window each time the screen returns to the
		// foreground.
		SimpleDateFormat timeLogFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		strstartReadData = timeLogFormat.format(new Date());
		TimerControl();
		super.onResume();
    }
 
	@Override
    public void onPause()
    {
	     // Sends the reading state to the network hook: the ticked seconds, the current first
	     // offset, the buffer length and the current time in milliseconds.
	     int CurChapter = seekbar.getProgress();
         long CurPage = adapter.mTextReadCache.GetCurPageFirstWordPos();
         long MaxPage = adapter.mTextReadCache.GetBufLen();
         Map<String,Object> params = new HashMap<String, Object>();
         params.put("bookId", bookId);
         params.put("readTime", TotalvalidTimetmp);
         params.put("currentPage", CurPage);
         params.put("totalPage", MaxPage);
         params.put("lastReadTime", new Date().getTime());
 
         if(mbookreadhttpoperate!=null)
         {
        	 mbookreadhttpoperate.SynchronizeReadInfo(params);
         }
         // Before any window has closed, the elapsed time since CurDataTime is added on every
         // pause. After that, it is added only when a window is still running, so time already
         // added by Timehandler is not counted twice.
         if(TotalvalidTime==0)
         {
        	 TotalvalidTime = TotalvalidTime+m_readtimemonitor.CurDataTime()-CurDataTime;
        	 
         	  if(BookReadtimer!=null && m_TimerTask!=null)
              {
        	      //取消计时器
         	      BookReadtimer.cancel();
         	      //防止重复多次进入计时
         	      BookReadtimer = null;
                       
         	      //取消定时任务
         	      m_TimerTask.cancel();
         	      //防止重复多次进入定时
         	      m_TimerTask = null;      	   
              } 
         }
         else
         {
         	  if(BookReadtimer!=null || m_TimerTask!=null)
              {
         	     if(BookReadtimer!=null && m_TimerTask!=null)
         	     {
         	        //取消计时器
         	        BookReadtimer.cancel();
         	        //防止重复多次进入计时
         	        BookReadtimer = null;
                   
         	        //取消定时任务
         	        m_TimerTask.cancel();
         	        //防止重复多次进入定时
         	        m_TimerTask = null;      	   
         	        TotalvalidTime = TotalvalidTime+m_readtimemonitor.CurDataTime()-CurDataTime;
         	     }
              }           
         }
         
		super.onPause();
    }
	
	/**
	 * Created on the main thread, so the ticks that m_TimerTask posts from the timer thread update
	 * the counters on the main thread. After 30 ticks with no restart, the window closes and its
	 * elapsed time is added.
	 */
	Handler Timehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				validTime--;
				TotalvalidTimetmp++;
				if (validTime == 0) {
					// 取消计时器
					if (BookReadtimer != null) {
						BookReadtimer.cancel();
						BookReadtimer = null;
					}

					if (m_TimerTask != null) {
						// 取消定时任务
						m_TimerTask.cancel();
						m_TimerTask = null;
					}
					TotalvalidTime = TotalvalidTime + m_readtimemonitor.CurDataTime() - CurDataTime;
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void TimerControl() {

		// A running window is cancelled and replaced. CurDataTime is refreshed only when no window
		// was running, or when it is still 0, so a chain of restarts keeps measuring from the
		// start of the first window.
		if (BookReadtimer != null && m_TimerTask != null) {
			// 取消计时器
			BookReadtimer.cancel();
			// 防止重复多次进入计时
			BookReadtimer = null;

			// 取消定时任务
			m_TimerTask.cancel();
			// 防止重复多次进入定时
			m_TimerTask = null;
		} else {
			if ((BookReadtimer == null && m_TimerTask == null) || CurDataTime == 0) {
				CurDataTime = m_readtimemonitor.CurDataTime();
			}
		}
		// Each restart gives 30 more seconds. The daemon timer first ticks after one second and
		// then every second.
		validTime = 30;

		BookReadtimer = new Timer(true);

		m_TimerTask = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				Timehandler.sendMessage(message);
			}
		};
		BookReadtimer.schedule(m_TimerTask, 1000, 1000);
	}
	
	private String createNote(String strtype)
	{
        // The selection must give exactly four point values (start x, y and end x, y) and two
        // page-relative character indices; any other shape shows an error toast and returns "".
        Vector<Float> vecNotePt = scanview.GetSelectTextPoint();
        Vector<Integer> vecNotePos = scanview.GetSelectTextIndex();
       
    	if(vecNotePt.size()!=4 || vecNotePos.size()!=2)
    	{
			Toast.makeText(getApplicationContext(), getApplication().getResources().getString(R.string.booknotedataerror), Toast.LENGTH_LONG).show();
			return "";
    	}
    	
    	// For copy ("-1") the selection is cleared and its text returned, and no note is stored.
    	String strSelText = scanview.getNoteSelText(vecNotePos,strtype);

	    if(strtype=="-1")
	    {
			BookSelectTextPop.dismiss();
			scanview.invalidateSelectText();
			
			return strSelText;
		}
		
    	// Builds a Comments root with one Comment element whose attributes describe the mark. The
    	// two selection points are added as Point XML in a CDATA block.
    	Document document = DocumentHelper.createDocument(); 
        Element root = document.addElement( "Comments" );
        document.setParent(root);
            
        Element elemComment = root.addElement("Comment");
        
        elemComment.addAttribute("PageNum", "-1");
        elemComment.addAttribute("Type", strtype);

        elemComment.addAttribute("Color", mBookNoteSet.getBookNotePaintCol());
		
		// The line width attribute comes from the paint width for this numeric type.
		int type = Integer.valueOf(strtype);

	    elemComment.addAttribute("LineWidth",String.valueOf(mBookNoteSet.getBookNotePaintW(type)));
	    //筆跡的类型0是线段,1是封閉曲线
	    elemComment.addAttribute("LineStyle","0");
	    // SelTextPos turns the page-relative indices into book offsets. Indices 12 and 40 on a
	    // page starting at 1200 give "1212,1240".
	    String strSelTextPos = (vecNotePos.get(0)+adapter.mTextReadCache.GetCurPageFirstWordPos())+","+(vecNotePos.get(1)+adapter.mTextReadCache.GetCurPageFirstWordPos());
	    elemComment.addAttribute("SelTextPos",strSelTextPos);
	    elemComment.addAttribute("User",strUserName);
	    elemComment.addAttribute("Time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis())));
	    // The new NoteID is one more than the largest stored NoteID for the book, so the first
	    // note gets 1.
	    String strNoteid = String.valueOf(getMaxNoteId() +1);
	    elemComment.addAttribute("NoteID",strNoteid);
	    //页面旋转方向
	    elemComment.addAttribute("NoteRotate","0");
	    //标签为空
	    elemComment.addAttribute("Lable","");
	    //划线的文本
	    elemComment.addAttribute("SelText",strSelText);
	    //用户之间交流的空间为Note
	    elemComment.addAttribute("RegionNote","Note");
	   
	    String strPt = "<Point><X>"+vecNotePt.get(0)+"</X><Y>"+vecNotePt.get(1)+"</Y></Point><Point><X>"+vecNotePt.get(2)+"</X><Y>"+vecNotePt.get(3)+"</Y></Point>";
	    elemComment.addCDATA(strPt);
	         
	    String strXml = document.getRootElement().asXML();
	    
	    // The note row is stored with pageNum and serverId set to "-1". annotationIndex repeats
	    // the NoteID.
	    Map<String,Object> mapnote=new HashMap<String, Object>();
        mapnote.put("context",strXml);
        mapnote.put("bookId",bookId);
        mapnote.put("pageNum","-1");
        mapnote.put("serverId","-1");
        mapnote.put("annotationIndex",strNoteid);        
        //生成笔记
        mBookNoteDao.add(mapnote);
	    
		//取消划线
		scanview.invalidateSelectText();
	    
		String ReSelBookDaoId = null;
		String ReSelColor = null;
		Map<String,Object> mapBookNote = new HashMap<String, Object>();
		// The DAO id of the new row is found again by its NoteID, so the note popup gets the id
		// that the delete and colour handlers need.
		List<Map<String,Object>> BookNoteList = mBookNoteDao.findist(bookId);
		for (int i=0 ; i<BookNoteList.size() ; i++) 
		{
			mapBookNote = BookNoteList.get(i);
			String strContext = mapBookNote.get("context").toString();
			
			m_ParseNoteXml.ParseNoteXmlData(strContext);
			if(strNoteid.equalsIgnoreCase(m_ParseNoteXml.GetAttributeValue("NoteID")))
			{
				ReSelBookDaoId = mapBookNote.get("id").toString();
				ReSelColor	   = m_ParseNoteXml.GetAttributeValue("Color");
				break;
			}
		}
		
		ShowCompleteNoteBar(strNoteid,"",strSelText,ReSelBookDaoId,ReSelColor, vecNotePt.get(0), vecNotePt.get(1), vecNotePt.get(2), vecNotePt.get(3));
		
		// Note types return an empty string; only the copy path returns text.
		return "";
	}

	public void ShowCompleteNoteBar(String strNoteId,String strNotes,String strSelText,String strBookDaoId,String strColor,float startX,float startY,float EndX,float EndY)
	{
		// The selection toolbar is hidden first; with bShow false it ignores the null vectors. The
		// floats are then wrapped into the vector form onCompleteNoteBar reads.
		onSelectTextBar(null, null, false);
		
		Vector<Float> Startpt = new Vector<Float>();
		Startpt.add(startX);
		Startpt.add(startY);
		Vector<Float> Endpt = new Vector<Float>();
		Endpt.add(EndX);
		Endpt.add(EndY);
		onCompleteNoteBar(strNoteId,strNotes,strSelText,strBookDaoId,strColor,Startpt,Endpt);
	}
	
	protected void onCompleteNoteBar(String strNoteId,String strNotes,String strSelText,String strBookDaoId,String strColor,Vector<Float> Startpt,Vector<Float> Endpt) 
	{
		// Resets all three colour images and then marks the one equal to the note's colour,
		// ignoring case. A colour matching none leaves all three unselected, and a null colour
		// would fail the comparison.
		if(BookNotepop!=null)
		{
			//显示颜色
			ivpopbooknotecolorone.setImageResource(R.mipmap.booknotecolorone);
			ivpopbooknotecolortwo.setImageResource(R.mipmap.booknotecolortwo);
			ivpopbooknotecolorthree.setImageResource(R.mipmap.booknotecolorthree);
			if(strColor.equalsIgnoreCase(mBookNoteSet.NotePaintColor[0]))
			{
				ivpopbooknotecolorone.setImageResource(R.mipmap.booknotecoloronesel);
			}
			else if(strColor.equalsIgnoreCase(mBookNoteSet.NotePaintColor[1]))
			{
				ivpopbooknotecolortwo.setImageResource(R.mipmap.booknotecolortwosel);
			}
			else if(strColor.equalsIgnoreCase(mBookNoteSet.NotePaintColor[2]))
			{
				ivpopbooknotecolorthree.setImageResource(R.mipmap.booknotecolorthreesel);
			}
		
			mstrBookNotes = strNotes;
			mstrNoteId = strNoteId;
			mstrSelText = strSelText;
			mstrBookDaoId = strBookDaoId;
			
			tvbooknotetip.setText(strNotes);
			
			DisplayMetrics dm=new DisplayMetrics();
		    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		    wm.getDefaultDisplay().getMetrics(dm);  
		    int screenW=dm.widthPixels;
		    int screenH=dm.heightPixels;
			
		    int PopSelectH = BookNotepop.getContentView().getMeasuredHeight();
		    int PopSelectW = BookNotepop.getContentView().getMeasuredWidth();
		    float PopStartPtx = Startpt.get(0);
		    float PopStartPty = Startpt.get(1);
		    float PopEndPtx = Endpt.get(0);
		    float PopEndPty = Endpt.get(1);
		    
			int toolbarx = 0;
			int arrowspos = 0;
			
			// Horizontal placement follows the same rules as onSelectTextBar.
			int midpos = PopSelectW/2;
			
			if((PopStartPtx+midpos+10f)>screenW)
			{
				int rightw=screenW-(int)PopStartPtx-10;
				int leftw = PopSelectW-rightw;
				toolbarx=(int)PopStartPtx-leftw;
				arrowspos = leftw;
			}
			else if(PopStartPtx<(midpos+10))
			{
				int leftw=(int)PopStartPtx-10;
				toolbarx = 10;
				arrowspos = leftw;
			}
			else
			{
				toolbarx=(int)PopStartPtx-midpos;
				arrowspos = midpos;
			}

			toolbarx = Math.max(10, toolbarx);
			
			if(arrowspos+20>PopSelectW)
			{
				arrowspos = arrowspos-20;
			}
			
			arrowspos = Math.max(20, arrowspos);
			
			// The vertical tests use only the popup height, without an arrow bitmap, and the
			// below-selection case places the popup right at the end point.
			if(PopStartPty>PopSelectH)
			{
				ivpopbooknotearrowsup.setVisibility(View.INVISIBLE);
				ivpopbooknotearrowsdown.setVisibility(View.VISIBLE);
				ivpopbooknotearrowsdown.setPadding(arrowspos, 0, 0, 0);
				
				BookNotepop.showAtLocation(mainView,Gravity.NO_GRAVITY, toolbarx, (int)PopStartPty-PopSelectH);
			}
			else if(screenH-PopEndPty<=PopSelectH)
			{

				ivpopbooknotearrowsup.setVisibility(View.INVISIBLE);
				ivpopbooknotearrowsdown.setVisibility(View.VISIBLE);
				ivpopbooknotearrowsdown.setPadding(arrowspos, 0, 0, 0);
				
				BookNotepop.showAtLocation(mainView,Gravity.NO_GRAVITY,  toolbarx,  (screenH-PopSelectH)/2);
			}
			else
			{
				ivpopbooknotearrowsup.setVisibility(View.VISIBLE);
				ivpopbooknotearrowsdown.setVisibility(View.INVISIBLE);
				ivpopbooknotearrowsup.setPadding(arrowspos, 0, 0, 0);
				
				BookNotepop.showAtLocation(mainView,Gravity.NO_GRAVITY,  toolbarx, (int)PopEndPty);
			}
		}
	}
	
	/**
	 * Shows a note's text near the point Endpt. The popup is as wide as the screen and its content
	 * is placed horizontally by left padding on the layout.
	 */
	public void onClickNoteTipBar(String strNoteId,String strNotes,String strSelText,String strBookDaoId,Vector<Float> Endpt) 
	{
		if(BookNotetipPop!=null)
		{
			mstrBookNotes = strNotes;
			mstrNoteId = strNoteId;
			mstrSelText = strSelText;
			mstrBookDaoId = strBookDaoId;
			
			tvbooknotetip.setText(strNotes);
			            
            // Sums the per-character widths of the note and adds the frame width. A 560 px text
            // plus a 40 px frame gives 600.
            int textCount = strNotes.length();
            float[] textWidth = new float[textCount];
            
            tvbooknotetip.getPaint().getTextWidths(strNotes, textWidth);
            
            float textWidthTotal = 0;
            
            for(int i=0;i<textCount;i++)
            {
            	textWidthTotal+=textWidth[i];
            }
            
            textWidthTotal+=PopNoteTipW;
            
            boolean bTooWide = false;
            float TipStartPtx = 0;
            // Text too wide for one line makes the tip start 10 px from the left edge. Otherwise
            // it is centred: with Screenwidth 1080 and a total width of 600, TipStartPtx is 240.
            if(textWidthTotal+20>=Screenwidth)
            {
            	bTooWide = true;
            }
            else
            {
        	    TipStartPtx = (Screenwidth-textWidthTotal)/2;
        	    bTooWide = false;
            }

		    // A wide tip starts at 10 px with the arrow 20 px left of the point, or at the point
		    // itself when that would be under 10.
		    float EndptX = Endpt.get(0);
		    float EndptY = Endpt.get(1);
		    int arrowPos = 0;
            
            if(bTooWide)
            {
               TipStartPtx = 10;	
               arrowPos = (int)EndptX-20;
               arrowPos = arrowPos<10?(int)EndptX:arrowPos;
            }
            else
            {
            	// A tip that fits right of the point is centred on it unless too little room lies
            	// to the left, in which case it starts at the point. With Screenwidth 1080, width
            	// 600 and point 700, Right is 380, so it starts at 400 with the arrow 300 px in.
            	float Left = EndptX;
            	float Right = Screenwidth - EndptX;
            	if(textWidthTotal/2+10<Right)
            	{
            		if(Left+10<textWidthTotal/2 )
            		{
            			TipStartPtx = EndptX;
            		}
            		else
            		{
            			TipStartPtx = EndptX-textWidthTotal/2;
            		}
            	}
            	else
            	{
            		// When the tip does not fit right of the point, it keeps its centred start if
            		// that reaches past the point, and otherwise ends at the point.
            		if(TipStartPtx+textWidthTotal>EndptX)
            		{
            			
            		}
            		else
            		{
            			TipStartPtx = EndptX-textWidthTotal;
            		}
            		
            	}
            	
            	if(TipStartPtx<10)
            	{
            		TipStartPtx = 10;
            	}
            	
            	arrowPos = (int) (EndptX-TipStartPtx);
            	// An arrow position past the tip's width is pulled back 40 px.
            	arrowPos = arrowPos>=textWidthTotal?arrowPos-40:arrowPos;
            }
            
            // In the lower half of the screen the tip sits above the point, anchored from the
            // bottom; in the upper half it sits just below the point.
            if(EndptY>=Screenheight/2)
			{
				llypopbooknotetipearrowsup.setVisibility(View.INVISIBLE);
				llypopbooknotetiparrowsdown.setVisibility(View.VISIBLE);
				llypopbooknotetiparrowsdown.setPadding(arrowPos, 0, 0, 0);
				booknotetippoplayout.setPadding((int)TipStartPtx, 0, 10, 0);
				
				BookNotetipPop.showAtLocation(mainView,Gravity.BOTTOM|Gravity.LEFT, 0, (int)(Screenheight-EndptY));
			}
			else
			{
				llypopbooknotetipearrowsup.setVisibility(View.VISIBLE);
				llypopbooknotetiparrowsdown.setVisibility(View.INVISIBLE);
				llypopbooknotetipearrowsup.setPadding(arrowPos, 0, 0, 0);
				booknotetippoplayout.setPadding((int)TipStartPtx, 0, 10, 0);
				
				BookNotetipPop.showAtLocation(mainView,Gravity.NO_GRAVITY, 0, (int)EndptY);
			}
		}
	}

	/**
	 * Returns 0 when the book has no notes, so createNote starts numbering at 1. Every stored
	 * NoteID must parse as an int.
	 */
	private int getMaxNoteId()
	{
	    int maxNoteID = 0;

	    List<Map<String,Object>>  BookNoteDataList =  mBookNoteDao.findist(bookId);
	    if(BookNoteDataList==null || BookNoteDataList.size() == 0)
	    {
	    	return 0;
	    }

	    for (int i=0 ; i<BookNoteDataList.size() ; i++) 
	    {
	    	String strContext = BookNoteDataList.get(i).get("context").toString();
	    	
	    	m_ParseNoteXml.ParseNoteXmlData(strContext);
	    	maxNoteID = Math.max(maxNoteID, Integer.parseInt(m_ParseNoteXml.GetAttributeValue("NoteID")));
	    }
	    
	    return maxNoteID;
	}
	

	public String GetCommentByPoint(float x, float y,String bookId)
	{
	    List<Map<String,Object>> ListBookNote =  mBookNoteDao.findist(bookId);
	    
	    if(ListBookNote==null || ListBookNote.size()==0)
	    {
		  return "";
	    }
	    
	    float docRelX = x;
	    float docRelY = y;
		
		String strType;
		String strNoteid;
		String strData;
		
	    Map<String,Object> mapBookNote = new HashMap<String, Object>();
		
	    for (int i=0 ; i<ListBookNote.size() ; i++) 
		{
	    	mapBookNote = ListBookNote.get(i);
			String strContext = mapBookNote.get("context").toString();
			
			m_ParseNoteXml.ParseNoteXmlData(strContext);
			strType = m_ParseNoteXml.GetAttributeValue("Type");
			strNoteid = m_ParseNoteXml.GetAttributeValue("NoteID");
			strData = m_ParseNoteXml.GetXmlData(); 
			//标记或下划线双击
			if(Integer.parseInt(strType)==BookNoteType.Comment_HighLightText || Integer.parseInt(strType)==BookNoteType.Comment_UnderLine)
	  	    {
				    // The note text runs from the <Notes> tag to the end of the data. The first 7
				    // characters, "<Notes>", and the last 8, "</Notes>", are cut off, so
				    // "<Notes>hi</Notes>" gives "hi".
				    int NotesPos = strData.indexOf("<Notes>");
					
					String strNotes = "";
					
					if(NotesPos!=-1)
					{
						strNotes = strData.substring(NotesPos, strData.length());
						
						strNotes = strNotes.substring(7,strNotes.length()-8);
					}
				
				
					String strTextPos = m_ParseNoteXml.GetAttributeValue("SelTextPos");
					String[] strTextPosArry = strTextPos.split(",");
					
					int FirstWorPos = adapter.mTextReadCache.GetCurPageFirstWordPos();
					int LastWorPos = adapter.mTextReadCache.GetCurPageLastWordPos();
					
					int StartTextPos = Integer.parseInt(strTextPosArry[0]);
					int EndTextPos = Integer.parseInt(strTextPosArry[1]);
					// A backward mark is put in order before it is cut to the page.
					boolean bReverse = StartTextPos > EndTextPos;
					if(bReverse)
					{
						int lTemp = EndTextPos;
						EndTextPos = StartTextPos;
						StartTextPos = lTemp;
					}
					// A mark that runs onto the next page (LastWorPos is its first character) is
					// cut off at the last character shown on this page.
					if(EndTextPos>=LastWorPos)
					{
						EndTextPos = LastWorPos-1;
					}
					
					// Offsets become indices on the current page. A mark that began on an earlier
					// page starts at index 0, and one that ended before this page leaves EndPos
					// negative and is skipped. For a page starting at 1200, a mark from 1180 to
					// 1210 gives indices 0 to 10.
					int StartPos =  StartTextPos - FirstWorPos;
					int EndPos =  EndTextPos - FirstWorPos;
					
					StartPos = StartPos < 0 ?  0 : StartPos;
					if(StartPos<0 || EndPos<0 )
					{
						continue;
					}
					
					Point pttip = new Point();

					List<TextViewContent> mText = adapter.mTextReadCache.GetCurPageTextArry(adapter.mTextReadCache.GetCurPageFirstWordPos());
			
					// Indices past the page's text array are skipped as well, so the character
					// lookups below stay in range.
					if(StartPos>=mText.size() || EndPos>=mText.size())
					{
						continue;
					}
					
					// If the selection was dragged backwards, the tip is anchored at the left
					// edge of the earliest character instead of the right edge of the last one.
					if(bReverse)
					{
						pttip.x = (int)mText.get(StartPos).GetRect().left;
						pttip.y = (int)(mText.get(StartPos).GetRect().top+(Math.abs(mText.get(StartPos).GetRect().top-mText.get(StartPos).GetRect().bottom)/2));
					}
					else
					{
						pttip.x = (int)mText.get(EndPos).GetRect().right;
						pttip.y = (int)(mText.get(EndPos).GetRect().top+(Math.abs(mText.get(EndPos).GetRect().top-mText.get(EndPos).GetRect().bottom)/2));	
					}
		    
					//显示笔记三角形标识
					if(strNotes == null || strNotes.length()==0)
					{
						
					}
					else
					{
						// Only notes with text get a tip icon. Its hit box is as wide and tall as
						// the icon bitmap, starts at the anchor and is centred on it vertically.
						Bitmap notetipbmp = BitmapFactory.decodeResource(getResources(), R.mipmap.notetip);
						long notetipbmpW = notetipbmp.getWidth();
						long notetipbmpH = notetipbmp.getHeight();

						float pttipLeft = pttip.x;
						float pttipTop = (pttip.y - notetipbmpH / 2);
						float pttipRight = pttip.x + notetipbmpW;
						float pttipBottom =  (pttip.y + notetipbmpH / 2);

						RectF rectTip = new RectF(pttipLeft,pttipTop,pttipRight,pttipBottom);
						if(rectTip.contains(docRelX, docRelY))
						{
							return strNoteid+"@notetip";
						}
					}
				
					// Builds a Region that is the union of the marked character boxes. Left edges
					// are rounded down and the other edges rounded up, so neighbouring boxes
					// overlap rather than leaving gaps.
					long l,t,r,b;
					l = t = r = b = 0;
					long lLastBottom = 0;
					
					Region rgn = new Region();
					
					int pos = StartPos;
					
					lLastBottom = (long) (0.5 + mText.get(pos).GetRect().bottom);
					l = (long) (0.5 + mText.get(pos).GetRect().left);
					
					t = (long) (0.5 + mText.get(pos).GetRect().top);
					r = (long) (0.5 + mText.get(pos).GetRect().right);
					b = (long) (0.5 + mText.get(pos).GetRect().bottom);
					
					TextViewContent node = null;
					long ll = 0;
					long tt = 0;
					long rr = 0;
					long bb = 0;
					
					Vector<Point> ptArr = new Vector<Point>();
					
							
					while(pos <= EndPos)
					{
						node = mText.get(pos++);
							
						ll = (int)(node.GetRect().left-0.5);
						tt = (int)(0.5+node.GetRect().top);
						rr = (int)(0.5+node.GetRect().right);
						bb = (int)(0.5+node.GetRect().bottom);
						
						// A bottom edge more than 4 px away from the last one marks a new line.
						// For underlines the finished line's segment is recorded as two points,
						// and for highlights only the line bottom is updated.
						if(Math.abs(bb - lLastBottom) > 4)
						{	
							if(Integer.parseInt(strType)==BookNoteType.Comment_HighLightText)
							{
					    		lLastBottom = bb;
							}
							else if(Integer.parseInt(strType)==BookNoteType.Comment_UnderLine)
							{
								Point startpt = new Point();
								startpt.set((int)l,(int)(lLastBottom));
								ptArr.add(startpt);
								
								Point endpt = new Point();
								endpt.set((int)r, (int)(lLastBottom));
								ptArr.add(endpt);
								
								lLastBottom = bb;
								l = ll;
							}
					    }

						if (Integer.parseInt(strType) == BookNoteType.Comment_HighLightText && ll - r > 0) {// 同一行的中间空格
							ll = r;
						}

						// These hold the box just added, so the next character's gap check
						// compares against this right edge.
						l = ll;
						t = tt;
						r = rr;
						b = bb;

						rgn.op((int)l, (int)t, (int)r, (int)b, Region.Op.UNION);
					}
					
					// The point is truncated to whole pixels before the test.
					if(rgn.contains((int)docRelX, (int)docRelY))
					{
					       return strNoteid+"@notebook";
					}
					
		    	}
			
	  	    }
		return "";
	}
}
