/*
 * Loads a whole text file into memory as one string and lays it out into screen pages for a reader
 * view. It keeps the char offsets of the previous, current and next page so the view can flip in
 * either direction. pageDown wraps paragraphs forward into at most mLineCount lines with
 * Paint.breakText, and pageUp walks backward to find where the page before an offset starts; the
 * navigation and refresh methods shift the three offset windows and then call these. A background
 * thread scans for chapter headings and hands the list to the activity through a Handler. DrawText
 * paints the laid-out lines, records a box per character, highlights search hits and draws a
 * status bar, while font size, spacing and colors are read from and written back to settings row
 * "0".
 */
package com.zalratec.bookreadtxt.bookslidview;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.zalratec.bookreadtxt.TextViewContent;
import com.zalratec.ycanbookreader.R;
import com.ycanfunc.database.dao.TxtSettingsDao;
import com.ycanfunc.util.MessageUtil;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextReadCache {
	/**
	 * Entire file decoded with m_strCharsetName; the offsets kept in this class are char indexes
	 * into it.
	 */
	private String m_strBuf = "";// 缓存
	private String m_strFilePath = "";
	/**
	 * Length of m_strBuf in chars, fixed after the constructor; nextPage and pageDown treat
	 * reaching it as the end of the book.
	 */
	private int m_bBufLen = 0;// 缓存长度
	/**
	 * Start and end offsets of the page most recently laid out: pageDown advances the end, pageUp
	 * moves the start back, and DrawText and the progress percentage read the start.
	 */
	private int m_bBufBegin = 0;// 缓存开始位置
	private int m_bBufEnd = 0;// 缓存结束位置
	private float mVisibleHeight = 0; // 绘制区域高
	private float mVisibleWidth = 0; // 绘制区域宽
	private String m_strCharsetName = "GBK";
	private int mLineCount = 0; // 行数
	private Paint DrawTextPaint = new Paint();
	private Paint DrawNotePaint = new Paint();
	private int marginWidth = 0; // 左右边距
	private int marginHeight = 0; // 上下边距
	private int m_fontSize = 0; // 字体大小
	private int m_initfontSize = 0;
	private int m_textColor = 0; // 文字颜色
	private int m_backColor = 0; // 背景颜色
	/**
	 * The default font size is fontrate thousandths of the screen height; for a 1920 px tall
	 * screen 28 * 1920 / 1000 gives 53 in integer math.
	 */
	private int fontrate = 28; // 字号相对屏幕高度的千分比
	private int textInfoFontSize = 0;// 文档信息字号大小
	private int m_spaceDistance = 0; // 行间距
	private int mScreenwidth = 0; // 屏幕宽度
	private int mScreenheight = 0; // 屏幕高度
	private boolean m_isfirstPage = false;
	private boolean m_islastPage = false;// 是否最后一页
	/**
	 * Lines of the page most recently laid out; only the last piece of each paragraph carries its
	 * line break, and DrawText paints exactly these lines.
	 */
	private Vector<String> m_lines = new Vector<String>();
	private Context mcontext = null;
	private String mstrFileName = "";
	private String strChapterName = "";
	private String strTitleName = "";
	/**
	 * Seven battery icons, chosen in DrawTextInfo by level band from lowest to highest.
	 */
	private Bitmap[] batterybmps = null;
	/**
	 * Last computed battery percent; it is -1 until a valid reading arrives, and no icon is drawn
	 * while it lies outside 0..100.
	 */
	private int batterylevel = -1;
	private int batteryW=0;// 宽度
	private int batteryH=0;// 高度
	/**
	 * Character boxes of the page drawn last, and every such list keyed by the decimal page start
	 * offset so GetCurPageTextArry can hand them out later.
	 */
	private List<TextViewContent> mTextViewContentTmp = null;
	private Map<String, List<TextViewContent>> mTextViewContentList = null;
	private List<Map<String, Object>> TextOutLineDataItem = null;// 文档大纲数据
	/**
	 * bIsSearchOk reports whether the last SearchWord call found the word on the page it scanned;
	 * bSearchMode turns on highlighting of mStrWord in DrawText until SetSearchCancel.
	 */
	private boolean bIsSearchOk = false;
	private boolean bSearchMode = false;
	private String mStrWord = "";
	
	/**
	 * Each window is {start, end} in char offsets; after nextPage, Next[0] equals Cur[1].
	 */
	private int[] PrevPagePos = new int[2];
	private int[] CurPagePos = new int[2];
	private int[] NextPagePos = new int[2];
	
	/**
	 * Set by OpenFile so that the next nextPage call lays out the following page without first
	 * shifting the windows; nextPage clears it.
	 */
	public boolean bInitOpen = false;
	
	private TxtSettingsDao mTxtSettingsDao = null;
	private Map<String, Object> textSetInfo = null;// 文本设置信息
    protected List<Map<String, Object>> mTextChapterDatalist = null;
    /**
     * Start offset of the chapter returned by the last successful GetStrContent call; Paging
     * subtracts it to turn buffer offsets into chapter-local ones.
     */
    private int ContentOffset = 0;//内容偏移量
 // 分页数据
    private List<PagingClass> mListPagingClass = null;
    protected boolean bChapterData = false;
 	private BookReadViewShow m_mainActivity = null;
 	
	/**
	 * Settings are loaded, with the row created when absent, before initPaint reads them. Field
	 * initializers, GetPaging and handler among them, run before this body, so the thread started
	 * here already has its Runnable and the Handler is bound to the looper of the constructing
	 * thread.
	 */
	public TextReadCache(Context context, BookReadViewShow mainActivity, String strFilePath, String StrPassword,
			int Screenwidth, int Screenheight, String strFileName, TxtSettingsDao TxtSettingsDao1) {
		if (TxtSettingsDao1 == null) {
			mTxtSettingsDao = new TxtSettingsDao(context);
		}else{
			mTxtSettingsDao = TxtSettingsDao1;
		}
		
		m_mainActivity = mainActivity;
 		
 		// 文本设置信息
		textSetInfo = mTxtSettingsDao.getSettings("0");
		// With no row for key "0", one is added and read back; initPaint then replaces each empty
		// field it uses with a default and stores it.
		if (textSetInfo == null) {
			mTxtSettingsDao.add("", "", "", "", "", "", "1", "0", "");
			textSetInfo = mTxtSettingsDao.getSettings("0");
		}

		m_strFilePath = strFilePath;
		try {
			FileInputStream fin = new FileInputStream(m_strFilePath);
			// available() sizes the buffer and a single read fills it. On any I/O or decode
			// failure m_strBuf stays empty, so m_bBufLen becomes 0 and nextPage reports the end at
			// once.
			int length = fin.available();

			byte[] buffer = new byte[length];
			fin.read(buffer);
			try {
				m_strBuf = new String(buffer, m_strCharsetName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_bBufLen = m_strBuf.length();
		
		mScreenwidth = Screenwidth;
		mScreenheight = Screenheight;
		mstrFileName = strFileName;
		mcontext = context;
		batterybmps = new Bitmap[7];
		int[] batterySrc = { R.mipmap.batteryone, R.mipmap.batterytwo, R.mipmap.batterythree, R.mipmap.batteryfour,
				R.mipmap.batteryfive, R.mipmap.batterysix, R.mipmap.batteryseven };
		for (int i = 0; i < batterySrc.length; i++) {
			batterybmps[i] = BitmapFactory.decodeResource(mcontext.getResources(), batterySrc[i]);
		}
		
		// The icon size comes from the first bitmap, and DrawTextInfo uses it for all seven when
		// centering the icon and placing the clock.
		batteryW = batterybmps[0].getWidth();
		batteryH = batterybmps[0].getHeight();

		initPaint();
		
		// 启动线程查找章节目录
		new Thread(GetPaging).start();
		
		if(TextOutLineDataItem == null) {
			TextOutLineDataItem = new ArrayList<Map<String, Object>>();
		}
	}
	
	/**
	 * Runs the chapter scan off the UI thread and then sends the success string through
	 * MessageUtil to handler, which checks the "result" value against the same string. A failure
	 * is only printed, so bChapterData stays false.
	 */
	private Runnable GetPaging = new Runnable() {
        public void run() {
            try {
            	// 进行目录查询
                GetChapter();
                MessageUtil.sendMsg(handler, "result",mcontext.getResources().getString(
						R.string.chapterloadsuccees));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Appends one map per regex match to mTextChapterDatalist in buffer order: "pagenum" holds the
     * char offset where the heading starts and "title" holds the matched heading text.
     */
    private void GetChapter() {
 		if(mTextChapterDatalist == null){
 			mTextChapterDatalist = new ArrayList<Map<String, Object>>();
 		}
 		
 		// A heading is 第, then one to five characters, then one of the listed unit characters,
 		// then the rest of that line. '.' does not match line terminators, so the title stops at
 		// \r or \n.
 		final String RE = "([第].{1,5}[章节卷集部篇回])(.+)";
 		final Pattern p = Pattern.compile(RE);
 		final Matcher matcher = p.matcher(m_strBuf);
 		Map<String, Object> MapData = null;
 		
 		while(matcher.find()) {
 			int start = matcher.start(0);
 			matcher.end(0);
 			String strTitle = matcher.group(0);
 			MapData = new HashMap<String, Object>();
			MapData.put("pagenum", start);
			MapData.put("title", strTitle);
 			mTextChapterDatalist.add(MapData);
 		}
 	}
    
    /**
     * Scans for the chapter whose range [pagenum, next pagenum) contains index; the last chapter's
     * range ends at m_strBuf.length() - 1. With headings at 0 and 500 in a 1000-char buffer, index
     * 700 picks the second. It returns "" when index lies before the first heading, and its only
     * caller checks bChapterData first.
     */
    private String getTitle(int index) {
		
		for(int i=0; i<mTextChapterDatalist.size(); i++){
			
			String StrStartIndex = mTextChapterDatalist.get(i).get("pagenum").toString();
			int nStart = Integer.parseInt(StrStartIndex);
			String StrEndIndex = "";
			if(i+1 < mTextChapterDatalist.size()){
				StrEndIndex = mTextChapterDatalist.get(i+1).get("pagenum").toString();
			}else{
				StrEndIndex = String.valueOf(m_strBuf.length()-1);
			}
			int nEnd = Integer.parseInt(StrEndIndex);
			if(index >= nStart && index < nEnd){
				String StrOutLineTitle = mTextChapterDatalist.get(i).get("title").toString();
				StrOutLineTitle  = StrOutLineTitle.replaceAll("§", "");
				// The leading ":" lets DrawTextInfo split at index 0, which leaves the title name
				// empty and puts the whole heading in the chapter name.
				return ":" + StrOutLineTitle;
			}
		}
		
		return "";
	}
    
    /**
     * Runs on the looper of the constructing thread, so the activity and its seekbar are touched
     * there rather than from the scan thread.
     */
    private Handler handler = new Handler() {
        // 重写消息处理函数
        public void handleMessage(Message msg) {
            // 判断是否为章节加载完成的消息
        	 String result = (String) msg.getData().get("result");
        	 if(result.equals(mcontext.getResources().getString(
						R.string.chapterloadsuccees))){
        		 
        		m_mainActivity.SetBookOutLineData(mTextChapterDatalist);  
        		
        		bChapterData = true;
        		m_mainActivity.seekbar.setEnabled(true);
     			// The seekbar gets one position per chapter entry, starting at 0.
     			m_mainActivity.seekbar.setMax(mTextChapterDatalist.size()-1);   
        		         		 
             } 
        }
    };
	
	/**
	 * Derives the margins and visible area from the screen size, then takes font size, background,
	 * line spacing and text color from settings, using and storing a default for any empty value.
	 * For 1080x1920 this gives margins of 60 and 96, a visible area of 960x1728, a default font of
	 * 53 and a spacing of 50.
	 */
	private void initPaint(){
		marginWidth = (mScreenwidth / 18);
		marginHeight = (mScreenheight / 20);
		mVisibleWidth = mScreenwidth - marginWidth * 2;
		mVisibleHeight = mScreenheight - marginHeight * 2;

		// 字体大小
		if (textSetInfo.get("fontSize").toString().equals("")) {
			m_fontSize = fontrate * mScreenheight/1000;
			Map<String, String> textSize = new HashMap<String, String>();
			textSize.put("fontSize", String.valueOf(m_fontSize));
			mTxtSettingsDao.update(textSize, "0");
		} else {
			m_fontSize = Integer.parseInt(textSetInfo.get("fontSize").toString());
		}
		DrawTextPaint.setTextSize(m_fontSize);

		// 背景颜色
		if (textSetInfo.get("background").toString().equals("")) {
			m_backColor = 0xfff1f1f1;
			Map<String, String> backColor = new HashMap<String, String>();
			backColor.put("background", String.valueOf(m_backColor));
			mTxtSettingsDao.update(backColor, "0");
		} else {
			m_backColor = Integer.parseInt(textSetInfo.get("background").toString());
		}
		
		// 行间距
		if (textSetInfo.get("style").toString().equals("")) {
			m_spaceDistance = 50;
			Map<String, String> textspaceDistance = new HashMap<String, String>();
			textspaceDistance.put("style", String.valueOf(m_spaceDistance));
			mTxtSettingsDao.update(textspaceDistance, "0");
		} else {
			m_spaceDistance = Integer.parseInt(textSetInfo.get("style").toString());
		}
		
		// This is the reference size for the setTextSize bounds and the status bar font. It always
		// comes from the screen height, not from the stored size.
		m_initfontSize = fontrate * mScreenheight/1000;
		textInfoFontSize = fontrate * mScreenheight/1000-6;
		
		// Lines per page: one font height is subtracted before dividing by the line pitch, so with
		// the numbers above (1728 - 53) / 103 gives 16. The count needs the font size and spacing
		// set above, so it must stay after them.
		mLineCount = (int) ((mVisibleHeight - m_fontSize)/(m_fontSize + m_spaceDistance));
		DrawTextPaint.setAntiAlias(true);
		
		// 字体颜色
		if (textSetInfo.get("color").toString().equals("")) {
			m_textColor = 0xff454545;
			Map<String, String> textColor = new HashMap<String, String>();
			textColor.put("color", String.valueOf(m_textColor));
			mTxtSettingsDao.update(textColor, "0");
		} else {
			m_textColor = Integer.parseInt(textSetInfo.get("color").toString());
		}
		DrawTextPaint.setColor(m_textColor);
		DrawNotePaint.setColor(0xaaff7f50);
	}
	
	/**
	 * Shifts the windows one page back without laying anything out: Next takes Cur, Cur takes
	 * Prev, and Prev is zeroed.
	 */
	public void InitFirstPagePos() {
		NextPagePos[0] = CurPagePos[0];
		NextPagePos[1] = CurPagePos[1];
		
		CurPagePos[0] = PrevPagePos[0];
		CurPagePos[1] = PrevPagePos[1];
		
		PrevPagePos[0] = 0;
		PrevPagePos[1] = 0;
	}
	
	/**
	 * Shifts the windows one page forward without laying anything out: Prev takes Cur, Cur takes
	 * Next, and Next is zeroed.
	 */
	public void InitLastPagePos() {
		PrevPagePos[0] = CurPagePos[0];
		PrevPagePos[1] = CurPagePos[1];
		
		CurPagePos[0] = NextPagePos[0];
		CurPagePos[1] = NextPagePos[1];
		
		NextPagePos[0] = 0;
		NextPagePos[1] = 0;
	}
	
	/**
	 * Lays out the first page from wherever m_bBufEnd points, which is 0 for a fresh object or a
	 * value set through setBufEnd. It records that page as the current window, taking its start
	 * from PrevPagePos[1].
	 */
	public void OpenFile() {
		m_lines = pageDown(false);

		CurPagePos[0] = PrevPagePos[1];
		CurPagePos[1] = m_bBufEnd;
		
		m_bBufBegin = CurPagePos[0];
		
		// Tells nextPage that Cur is already filled, so its first call only lays out the page
		// after it.
		bInitOpen = true;
	}
	
	/**
	 * Keeps Next one page ahead of Cur. Unless the book was just opened, it shifts Prev to Cur and
	 * Cur to Next, then lays out the page that begins at Cur's end and stores it as Next, so
	 * m_lines and m_bBufBegin afterward describe that following page. It returns false and sets
	 * the last-page flag once m_bBufEnd has reached the buffer length.
	 */
	public boolean nextPage() {
		if (m_bBufEnd >= m_bBufLen) {
			m_islastPage = true;
			return false;
		}
		m_islastPage = false;
		m_lines.clear();
		
		// 非首次打开时前移页位置
		if(!bInitOpen){
			PrevPagePos[0] = CurPagePos[0];
			PrevPagePos[1] = CurPagePos[1];
			
			CurPagePos[0] = NextPagePos[0];
			CurPagePos[1] = NextPagePos[1];
		}
		
		bInitOpen = false;
		
		// Setting begin and end to the same start makes pageDown(false) lay out from there and
		// leaves begin holding the page start.
		m_bBufEnd = CurPagePos[1];
		m_bBufBegin = m_bBufEnd;
		
		m_lines = pageDown(false);
		
		NextPagePos[0] = m_bBufBegin;
		NextPagePos[1] = m_bBufEnd;
		return true;
	}
	
	/**
	 * Works as the mirror of nextPage. It shifts Next to Cur and Cur to Prev, uses pageUp from the
	 * old Prev start to find where the page before it begins, then lays that page out and stores
	 * it as the new Prev. It returns false without touching the windows when the stored Prev start
	 * is 0 or less.
	 */
	protected boolean prePage() {
		m_bBufBegin = PrevPagePos[0];
		if (m_bBufBegin <= 0) {
			m_bBufBegin = 0;
			m_isfirstPage = true;
			return false;
		}
		
		m_isfirstPage = false;
		m_lines.clear();
		
		NextPagePos[0] = CurPagePos[0];
		NextPagePos[1] = CurPagePos[1];
		
		CurPagePos[0] = PrevPagePos[0];
		CurPagePos[1] = PrevPagePos[1];
		
		// pageUp only moves m_bBufBegin back and sets m_bBufEnd to match; the pageDown after it
		// fills the lines forward from there.
		pageUp();
		m_lines = pageDown(false);
		
		// 记录上一页位置
		PrevPagePos[0] = m_bBufBegin;
		PrevPagePos[1] = m_bBufEnd;
		
		return true;
	}
	
	/**
	 * Lays out the page after Cur again without shifting the windows, as needed after a layout
	 * change. Unlike nextPage, it resets begin and end before checking for the end of the book.
	 */
	public boolean nextPagerefresh() {
		m_bBufEnd = CurPagePos[1];
		m_bBufBegin = m_bBufEnd;
		if (m_bBufEnd >= m_bBufLen) {
			m_islastPage = true;
			return false;
		}
		m_islastPage = false;
		m_lines.clear();

		m_lines = pageDown(false);
		
		NextPagePos[0] = m_bBufBegin;
		NextPagePos[1] = m_bBufEnd;
		
		return true;
	}
	
	/**
	 * Rebuilds Prev as the page found by walking back from Cur's start, leaving Cur and Next
	 * alone; it returns false when Cur starts at offset 0.
	 */
	protected boolean prePagerefresh() {

		m_bBufBegin = CurPagePos[0];

		if (m_bBufBegin <= 0) {
			m_bBufBegin = 0;
			m_isfirstPage = true;
			return false;
		}
		m_isfirstPage = false;
		m_lines.clear();
		
		pageUp();
		m_lines = pageDown(false);
		
		// 记录上一页位置
		PrevPagePos[0] = m_bBufBegin;
		PrevPagePos[1] = m_bBufEnd;
		
		return true;
	}
	
	/**
	 * Lays out Cur again from its start offset and updates its end, so a font or spacing change
	 * moves where the current page stops.
	 */
	public void curPagerefresh() {
		m_bBufEnd = CurPagePos[0];
		m_bBufBegin = m_bBufEnd;
		if (m_bBufEnd >= m_bBufLen) {
			m_islastPage = true;
			return;
		}
		m_islastPage = false;
		m_lines.clear();
		m_lines = pageDown(false);
		
		// 记录当前页位置
		CurPagePos[0] = m_bBufBegin;
		CurPagePos[1] = m_bBufEnd;
	}
	
	/**
	 * Walks backward from m_bBufBegin one paragraph at a time, wrapping each one the same way
	 * pageDown does. It stops once at least mLineCount lines are gathered or the buffer start is
	 * reached, and m_bBufBegin ends at the start of the earliest line kept.
	 */
	protected void pageUp() {
		if (m_bBufBegin < 0) {
			m_bBufBegin = 0;
		}
		Vector<String> lines = new Vector<String>();
		String strParagraph = "";
		int i = 0;
		String strChar = "";
		while (lines.size() < mLineCount && m_bBufBegin > 0) {
			Vector<String> paraLines = new Vector<String>();
			// The newline at m_bBufBegin - 1 ends the paragraph being collected, so it is skipped.
			// The next newline found marks the end of the paragraph before, and i moves just past
			// it. If none is found, the loop stops at i == 0 and the paragraph runs from the
			// buffer start.
			for (i = m_bBufBegin - 1; i > 0; i--) {
				strChar = m_strBuf.substring(i, i + 1);
				if (strChar.equals("\n") && i != m_bBufBegin - 1) {
					i++;
					break;
				}
			}
			strParagraph = m_strBuf.substring(i, m_bBufBegin);
			// The raw span length, line breaks included, is what moves the offset, so offsets stay
			// counted in source characters.
			m_bBufBegin -= strParagraph.length();

			strParagraph = strParagraph.replaceAll("\r\n", "");
			strParagraph = strParagraph.replaceAll("\n", "");

			// A blank paragraph still takes one line, matching how pageDown counts it.
			if (strParagraph.length() == 0) {
				paraLines.add(strParagraph);
			}
			int nSize;
			while (strParagraph.length() > 0) {
				nSize = DrawTextPaint.breakText(strParagraph, true, mVisibleWidth, null);
				paraLines.add(strParagraph.substring(0, nSize));
				strParagraph = strParagraph.substring(nSize);
			}

			lines.addAll(0, paraLines);
		}

		// Whole lines beyond one page are dropped from the top, moving the start forward. They all
		// belong to the earliest paragraph and never include its last line, which holds its line
		// break, so the removed lengths are exact.
		while (lines.size() > mLineCount) {
			m_bBufBegin += lines.get(0).toString().length();
			lines.remove(0);
		}
		// pageDown(false) continues from m_bBufEnd, so this makes it lay out the page that starts
		// at the new begin.
		m_bBufEnd = m_bBufBegin;
	}
	
	// 每页的换行处理
	protected Vector<String> pageDown(boolean bFromBegin) {
		// Lays out lines forward from m_bBufEnd, or from m_bBufBegin when bFromBegin is true,
		// until mLineCount lines exist or the buffer ends. m_bBufEnd advances to the first char
		// not placed, and m_bBufBegin is never changed here. Paragraphs are cut at each \n and
		// wrapped to mVisibleWidth, and each paragraph's break stays on its last line, so the
		// summed line lengths equal the chars consumed.
		String strParagraph = "";
		Vector<String> lines = new Vector<String>();

		if (bFromBegin)
			m_bBufEnd = m_bBufBegin;

		while (lines.size() < mLineCount && m_bBufEnd < m_bBufLen) {
			// PosTmp+1 keeps the newline in the paragraph; with no newline left, the paragraph
			// runs to the last char.
			int PosTmp = m_strBuf.indexOf("\n", m_bBufEnd);
			// 最后一段没有换行符时取到文末
			if (PosTmp == -1) {
				PosTmp = m_bBufLen - 1;
			}
			strParagraph = m_strBuf.substring(m_bBufEnd, PosTmp+1);
						
			// 获取章节
			if (strParagraph.indexOf("§§§") >= 0) {
				// Marker paragraphs set the header names: the text from index 3, or index 2 for
				// the shorter marker, becomes the title or the chapter name, with its line break
				// still attached.
				strTitleName = strParagraph.substring(3, strParagraph.length());
			} else if (strParagraph.indexOf("§§") >= 0) {
				strChapterName = strParagraph.substring(2, strParagraph.length());
			}

			// Markers become spaces rather than being removed, so the paragraph keeps its source
			// length and the offset arithmetic below stays exact.
			strParagraph = strParagraph.replace("§", " ");

			m_bBufEnd += strParagraph.length();
			String strReturn = "";
			if (strParagraph.indexOf("\r\n") != -1) {
				strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n", "");
			} else if (strParagraph.indexOf("\n") != -1) {
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n", "");
			}

			// 这一段为空的情况
			if (strParagraph.length() == 0) {
				// A blank paragraph becomes one line holding only its break.
				lines.add(strParagraph + strReturn);
			}
			int nSize;
			while (strParagraph.length() > 0) {
				nSize = DrawTextPaint.breakText(strParagraph, true, mVisibleWidth, null);
				
				if(strParagraph.length() == nSize){
					lines.add(strParagraph.substring(0, nSize) + strReturn);
				}else{
					lines.add(strParagraph.substring(0, nSize));
				}
				strParagraph = strParagraph.substring(nSize);

				// Stopping partway through a paragraph leaves the rest of it unplaced.
				if (lines.size() >= mLineCount) {
					break;
					
				}
			}

			// Moves the end back over the unplaced text and its break. For "ABCDEFG\n" at offset
			// 100, with the page filling after "ABC", the end goes from 108 to 108 - 5 = 103, so
			// the next page starts at D.
			if (strParagraph.length() != 0) {
				m_bBufEnd -= (strParagraph + strReturn).length();
			}
		}
		return lines;
	}
	
	// 绘制文本
	public void DrawText(Canvas c) {
		// Paints the current lines over the background color and builds a TextViewContent for each
		// char, holding its on-screen box and buffer index. It stores that list under the page
		// start, highlights search hits and finishes by drawing the status bar.
		mTextViewContentTmp = new ArrayList<TextViewContent>();

		c.drawColor(m_backColor);
		int Linelen = 0;
		float[] WordWidth = new float[1];
		Vector vectorSearchPos = new Vector();
		int SearchWordLen = 0;
		int WordIndex = m_bBufBegin;
		// With nothing laid out yet, the page is laid out from m_bBufEnd.
		if (m_lines.size() == 0)
			m_lines = pageDown(false);

		if (m_lines.size() > 0) {
			int y = marginHeight;
			for (String strLine : m_lines) {
				// The baseline moves down one line pitch before each line, so the first baseline
				// sits at marginHeight + font size + spacing.
				y += m_fontSize + m_spaceDistance;
				c.drawText(strLine, marginWidth, y, DrawTextPaint);

				// Hit positions are stored as indexes into mTextViewContentTmp: Linelen counts the
				// chars of earlier lines, and lenTmp counts the chars already searched in this
				// line. For the line "abab" and the word "ab", the hits are Linelen + 0 and
				// Linelen + 2, and matches do not overlap.
				if (bSearchMode) {
					SearchWordLen = mStrWord.length();
					int SearchWordStrartPos = strLine.indexOf(mStrWord);
					int SearchWordEndPos = 0;
					String strLineTmp = strLine;
					int lenTmp = 0;
					while (SearchWordStrartPos != -1) {
						SearchWordEndPos = SearchWordStrartPos + SearchWordLen - 1;
						vectorSearchPos.add(SearchWordStrartPos + Linelen + lenTmp);
						strLineTmp = strLineTmp.substring(SearchWordEndPos + 1, strLineTmp.length());
						lenTmp = strLine.length() - strLineTmp.length();
						SearchWordStrartPos = strLineTmp.indexOf(mStrWord);
					}
				}

				// Counts the full line, break included, because each of its chars, break chars
				// too, gets an entry below.
				Linelen += strLine.length();

				Rect textbounds = new Rect();
				DrawTextPaint.getTextBounds(strLine, 0, strLine.length(), textbounds);
				int WordHeight = textbounds.height();
				// All char boxes on a line share the line's vertical bounds: bottom is the
				// baseline plus the bounds' bottom, and top is that value minus the bounds'
				// height.
				int WordBottom = y + textbounds.bottom;
				float TotalWordsWidth = 0;
				boolean splitbeginspace = false;
				for (int i = 0; i < strLine.length(); i++) {
					String word = strLine.substring(i, i + 1);
					DrawTextPaint.getTextWidths(word, WordWidth);
					Rect rect = null;
					rect = new Rect();

					splitbeginspace = true;
					// Boxes are placed left to right from the left margin by the accumulated
					// advance widths.
					rect.left = (int) ( marginWidth + TotalWordsWidth);
					rect.right = (int) (rect.left + WordWidth[0]);
					rect.top = WordBottom - WordHeight;
					rect.bottom = WordBottom;
					TextViewContent TextViewContentTmp = new TextViewContent();
					TextViewContentTmp.SetRect(rect);

					TextViewContentTmp.SetStrText(word);
					// Indexes count from 1 after the page start: with m_bBufBegin at 200, the
					// first char gets "201".
					WordIndex += 1;
					TextViewContentTmp.SetTextIndex(String.valueOf(WordIndex));
					mTextViewContentTmp.add(TextViewContentTmp);

					TotalWordsWidth += WordWidth[0];
				}
			}
		}
		
		if(mTextViewContentList == null){
			mTextViewContentList = new HashMap<String, List<TextViewContent>>();
		}
		// Drawing a page with the same start again replaces its earlier entry.
		mTextViewContentList.put(String.valueOf(m_bBufBegin), mTextViewContentTmp);
		
		if (bSearchMode) {
			Paint DrawSearchWordPaint = new Paint();
			DrawSearchWordPaint.setARGB(100, 139, 69, 19);
			for (int n = 0; n < vectorSearchPos.size(); n++) {
				int Pos = Integer.parseInt(vectorSearchPos.get(n).toString());
				Rect searchrectstart = new Rect();
				Rect searchrectend = new Rect();
				// A hit is boxed from its first char's left and top to its last char's right,
				// using the first char's bottom, and filled with a translucent paint of alpha 100.
				searchrectstart = mTextViewContentTmp.get(Pos).GetRect();
				searchrectend = mTextViewContentTmp.get(Pos + SearchWordLen - 1).GetRect();
				c.drawRect(searchrectstart.left, searchrectstart.top, searchrectend.right, searchrectstart.bottom,
						DrawSearchWordPaint);
			}
		}
		DrawTextInfo(c);
	}
	
	/**
	 * Draws the status bar in a gray paint sized textInfoFontSize: the reading percentage at
	 * bottom right, the battery icon and clock at bottom left, and the chapter or file name at top
	 * left.
	 */
	private void DrawTextInfo(Canvas c) {
		Paint DrawInfoPaint = new Paint();
		DrawInfoPaint.setTextSize(textInfoFontSize);
		DrawInfoPaint.setColor(Color.GRAY);
		DrawInfoPaint.setAntiAlias(true);

		// 绘制阅读进度百分比
		float fPercent = 0.0f;
		// Progress is the page start over the buffer length: a begin of 2500 in a 10000-char
		// buffer gives 0.25, shown as 25.0%.
		fPercent = (float) (m_bBufBegin * 1.0 / m_bBufLen);
		DecimalFormat df = new DecimalFormat("#0.0");
		String strPercent = df.format(fPercent * 100) + "%";
		Rect textbounds = new Rect();
		DrawInfoPaint.getTextBounds(strPercent, 0, strPercent.length(), textbounds);
		int nPercentHeight = textbounds.height();
		
		int strPercentLen = strPercent.length();
		float[] nPercentWidth = new float[strPercentLen];
		int TotalLen = 0;

		DrawInfoPaint.getTextWidths(strPercent, nPercentWidth);
		for (int j = 0; j < strPercentLen; j++) {
			// Widths are rounded up char by char and summed so the text ends at the right margin.
			TotalLen += (int) Math.ceil(nPercentWidth[j]);
		}
		c.drawText(strPercent, mScreenwidth - TotalLen - marginWidth, mScreenheight - marginHeight / 2, DrawInfoPaint);

		// 绘制电池
		Intent batteryInfoIntent = mcontext.getApplicationContext()
				.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// Registering a null receiver returns the last sticky battery broadcast without
		// registering anything. A reading with a level below 0 or a scale of 0 leaves batterylevel
		// at its previous value.
		int rawlevel = batteryInfoIntent.getIntExtra("level", 0);
		int rawscale = batteryInfoIntent.getIntExtra("scale", 0);
		if (rawlevel >= 0 && rawscale > 0) {
			// For example, level 45 of scale 100 gives 45, which selects the fourth icon because
			// 43 < 45 <= 57.
			batterylevel = (rawlevel * 100) / rawscale;
		}
			
		
		if(batterylevel >=0 && batterylevel <= 15){
			// The icon's top is placed so that its center lies half a text height above the
			// percentage baseline, which lines it up with the text.
			c.drawBitmap(batterybmps[0], marginWidth,mScreenheight - nPercentHeight / 2 - marginHeight / 2-batteryH/2,
					DrawInfoPaint);
		}else if(batterylevel >15 && batterylevel <= 28){
			c.drawBitmap(batterybmps[1], marginWidth,mScreenheight - nPercentHeight / 2 - marginHeight / 2-batteryH/2,
					DrawInfoPaint);
		}else if(batterylevel >28 && batterylevel <= 43){
			c.drawBitmap(batterybmps[2], marginWidth,mScreenheight - nPercentHeight / 2 - marginHeight / 2-batteryH/2,
					DrawInfoPaint);
		}else if(batterylevel >43 && batterylevel <= 57){
			c.drawBitmap(batterybmps[3], marginWidth,mScreenheight - nPercentHeight / 2 - marginHeight / 2-batteryH/2,
					DrawInfoPaint);
		}else if(batterylevel >57 && batterylevel <= 71){
			c.drawBitmap(batterybmps[4], marginWidth,mScreenheight - nPercentHeight / 2 - marginHeight / 2-batteryH/2,
					DrawInfoPaint);
		}else if(batterylevel >71 && batterylevel <= 95){
			c.drawBitmap(batterybmps[5], marginWidth,mScreenheight - nPercentHeight / 2 - marginHeight / 2-batteryH/2,
					DrawInfoPaint);
		}else if(batterylevel >95 && batterylevel <= 100){
			c.drawBitmap(batterybmps[6], marginWidth,mScreenheight - nPercentHeight / 2 - marginHeight / 2-batteryH/2,
					DrawInfoPaint);
		}

		// 绘制时间
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String strCurTime = sdf.format(new Date());
		// The clock starts 8 px to the right of the icon, on the same baseline as the percentage.
		c.drawText(strCurTime, marginWidth+batteryW+8, mScreenheight - marginHeight / 2, DrawInfoPaint);

		// 绘制章节
		if(bChapterData){
			
			//通过偏移量获取标题
			String StrTitleTmp = getTitle(m_bBufBegin);
			// getTitle's result starts with ":", so pos is 0 when a chapter is found: the title
			// name is cleared and the chapter name gets the heading. With no match, the names set
			// from pageDown's markers remain.
			int pos = StrTitleTmp.indexOf(":");
			if(pos != -1){
				strTitleName = StrTitleTmp.substring(0, pos);
				strChapterName = StrTitleTmp.substring(pos+1, StrTitleTmp.length());
			}
		}
		
		String strCurChapter = "";
		if (!strTitleName.equals("")) {
			strCurChapter = strTitleName;
		} else if (!strChapterName.equals("")) {
			strCurChapter = strChapterName;
		} else {
			strCurChapter = mstrFileName;
		}
		// Names longer than 10 chars are cut to 10 followed by "...".
		if(strCurChapter.length()>10){
			strCurChapter = strCurChapter.substring(0, 10) + "...";
		}
		// The baseline sits one text height plus half a margin below the top.
		c.drawText(strCurChapter, marginWidth, nPercentHeight + marginHeight / 2, DrawInfoPaint);
	}
	
	/**
	 * Applies the color at once, and stores it only when the loaded settings map has a "color"
	 * entry.
	 */
	public void SetTextColor(int TextColor) {
		m_textColor = TextColor;
		DrawTextPaint.setColor(TextColor);
		if(textSetInfo != null){
			if(textSetInfo.get("color") != null){
				Map<String, String> textColor = new HashMap<String, String>();
				textColor.put("color", String.valueOf(m_textColor));
				mTxtSettingsDao.update(textColor, "0");
			}
		}
		
	}

	/**
	 * The color is only stored; DrawText reads m_backColor on its next call.
	 */
	public void SetBackGroundColor(int BackGroundColor) {
		m_backColor = BackGroundColor;

		if(textSetInfo != null){
			if(textSetInfo.get("background") != null){
				Map<String, String> backColor = new HashMap<String, String>();
				backColor.put("background", String.valueOf(m_backColor));
				mTxtSettingsDao.update(backColor, "0");
			}
		}
	}
	
	/**
	 * Steps the spacing by 10 and returns false when refused: it will not grow once the spacing is
	 * 60 or more, nor shrink once it is 10 or less. From 50, one grow gives 60 and a further grow
	 * returns false.
	 */
	public boolean setSpaceDistance(boolean setmode) {
		if (setmode && m_spaceDistance < 60) {
			m_spaceDistance += 10;
		} else if (!setmode && m_spaceDistance > 10) {
			m_spaceDistance -= 10;
		} else {
			return false;
		}
		// Pages already laid out keep the old line count until one of the layout methods runs
		// again.
		mLineCount = (int) ((mVisibleHeight - m_fontSize) / (m_fontSize + m_spaceDistance));
		
		if(textSetInfo != null){
			if(textSetInfo.get("style") != null){
				Map<String, String> textspaceDistance = new HashMap<String, String>();
				textspaceDistance.put("style", String.valueOf(m_spaceDistance));
				mTxtSettingsDao.update(textspaceDistance, "0");
			}
		}
		return true;
	}
	
	/**
	 * Steps the font size by 5 within [m_initfontSize, m_initfontSize + 15], clamping at the
	 * bounds. It returns -1 when already at the bound in the chosen direction and 0 otherwise.
	 * Starting from 53, growing gives 58, 63 and 68, then -1.
	 */
	public int setTextSize(boolean setTextSizeMode) {
		int fontSizeTmp = 0;
		if (setTextSizeMode) {
			if (m_fontSize == (m_initfontSize + 15))
				return -1;
			fontSizeTmp = m_fontSize + 5;
			if (fontSizeTmp > (m_initfontSize + 15)) {
				m_fontSize = m_initfontSize + 15;
			} else {
				m_fontSize = fontSizeTmp;
			}
		} else {
			if (m_fontSize == m_initfontSize)
				return -1;
			fontSizeTmp = m_fontSize - 5;
			if (fontSizeTmp < m_initfontSize) {
				m_fontSize = m_initfontSize;
			} else {
				m_fontSize = fontSizeTmp;
			}

		}
		DrawTextPaint.setTextSize(m_fontSize);
		// Both font size and line pitch feed the line count, so it is recomputed here.
		mLineCount = (int) ((mVisibleHeight - m_fontSize) / (m_fontSize + m_spaceDistance));
		if(textSetInfo != null){
			if(textSetInfo.get("fontSize") != null){
				Map<String, String> textSize = new HashMap<String, String>();
				textSize.put("fontSize", String.valueOf(m_fontSize));
				mTxtSettingsDao.update(textSize, "0");
			}
		}
		return 0;
	}
	
	protected int GetPrevPageFirstWordPos(){
		return PrevPagePos[0];
	}
	
	protected int GetPrevPageLastWordPos(){
		return PrevPagePos[1];
	}
	
	protected int GetCurPageFirstWordPos(){
		return CurPagePos[0];
	}
	
	protected int GetCurPageLastWordPos(){
		return CurPagePos[1];
	}

	protected int GetNextPageFirstWordPos(){
		return NextPagePos[0];
	}
	
	protected int GetNextPageLastWordPos(){
		return NextPagePos[1];
	}
	
	public boolean isfirstPage() {
		return m_isfirstPage;
	}

	public boolean islastPage() {
		return m_islastPage;
	}

	public void setBufBegin(int bBufBegin) {
		m_bBufBegin = bBufBegin;
	}

	public void setBufEnd(int m_bBufEnd) {
		this.m_bBufEnd = m_bBufEnd;
	}

	protected int getBufBegin() {
		return m_bBufBegin;
	}

	protected int getBufEnd() {
		return m_bBufEnd;
	}

	protected int GetLineCount() {
		return mLineCount;
	}

	protected int GetBufLen() {
		return m_bBufLen;
	}
	
	/**
	 * Parses a decimal offset string; a non-numeric string throws NumberFormatException.
	 */
	protected void setCurStartPos(String wordpos) {
		CurPagePos[0] = Integer.parseInt(wordpos);
	}
	
	protected void setPrevStartPos(String wordpos) {
		PrevPagePos[0] = Integer.parseInt(wordpos);
	}
	
	/**
	 * Scans one page's worth of wrapped lines from wordstartpos for strWord, wrapping them the
	 * same way as pageDown, and turns on highlighting for DrawText. On a hit it sets bIsSearchOk
	 * and returns wordstartpos, so the page to show starts there. Otherwise it returns the offset
	 * just past the scanned page, which is suitable to pass back in to continue the search.
	 */
	protected int SearchWord(String strWord, int wordstartpos) {
		mStrWord = strWord;
		bSearchMode = true;
		bIsSearchOk = false;
		String strParagraph = "";
		int mLineCountTmp = 0;
		int nScanPos = wordstartpos;

		while (mLineCountTmp < mLineCount && nScanPos < m_bBufLen) {
			int PosTmp = m_strBuf.indexOf("\n", nScanPos);
			// 最后一段没有换行符时取到文末
			if (PosTmp == -1) {
				PosTmp = m_bBufLen - 1;
			}
			strParagraph = m_strBuf.substring(nScanPos, PosTmp+1);
			
			nScanPos += strParagraph.length();
			
			String strReturn = "";
		
			if (strParagraph.indexOf("\r\n") != -1) {
				strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n", "");
			} else if (strParagraph.indexOf("\n") != -1) {
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n", "");
			}

			// 这一段为空的情况
			if (strParagraph.length() == 0) {
				mLineCountTmp++;
			}
			int nSize;
			while (strParagraph.length() > 0) {
				nSize = DrawTextPaint.breakText(strParagraph, true, mVisibleWidth, null);
				String strWords = "";
				if(strParagraph.length() == nSize){
					strWords = strParagraph.substring(0, nSize) + strReturn;
					mLineCountTmp++;
				}else{
					strWords = strParagraph.substring(0, nSize);
					mLineCountTmp++;
				}
				// Each wrapped line is checked on its own, the same unit DrawText highlights in,
				// so a word split across two lines is not matched.
				if (strWords.indexOf(strWord) != -1) {
					bIsSearchOk = true;
					return wordstartpos;
				}
				
				strParagraph = strParagraph.substring(nSize);
			

				if (mLineCountTmp >= mLineCount) {
					break;
				}
			}

			// As in pageDown, unscanned text and its break are given back so the next scan starts
			// at them.
			if (strParagraph.length() != 0) {
				nScanPos -= (strParagraph + strReturn).length();
			}
		}

		return nScanPos;
	}

	/**
	 * Does the same backward walk as pageUp but on a local offset. It returns where the page
	 * ending at bufbegin would start, without touching m_bBufBegin or m_bBufEnd.
	 */
	protected int SearchPrevPos(int bufbegin) {
		int mSearchbBufBegin = bufbegin;
		if (mSearchbBufBegin < 0) {
			mSearchbBufBegin = 0;
		}
		Vector<String> lines = new Vector<String>();
		String strParagraph = "";
		int i = 0;
		String strChar = "";
		while (lines.size() < mLineCount && mSearchbBufBegin > 0) {
			Vector<String> paraLines = new Vector<String>();
			for (i = mSearchbBufBegin - 1; i > 0; i--) {
				strChar = m_strBuf.substring(i, i + 1);
				if (strChar.equals("\n") && i != mSearchbBufBegin - 1) {
					i++;
					break;
				}
			}
			strParagraph = m_strBuf.substring(i, mSearchbBufBegin);
			mSearchbBufBegin -= strParagraph.length();

			strParagraph = strParagraph.replaceAll("\r\n", "");
			strParagraph = strParagraph.replaceAll("\n", "");

			if (strParagraph.length() == 0) {
				paraLines.add(strParagraph);
			}
			int nSize;
			while (strParagraph.length() > 0) {
					nSize = DrawTextPaint.breakText(strParagraph, true, mVisibleWidth, null);
					paraLines.add(strParagraph.substring(0, nSize));
					strParagraph = strParagraph.substring(nSize);
			}

			lines.addAll(0, paraLines);
		}

		while (lines.size() > mLineCount) {
			mSearchbBufBegin += lines.get(0).toString().length();
			lines.remove(0);
		}
		return mSearchbBufBegin;
	}

	protected boolean IsSearchOk() {
		return bIsSearchOk;
	}

	/**
	 * Turns off highlighting only; mStrWord and bIsSearchOk keep their values.
	 */
	protected void SetSearchCancel() {
		bSearchMode = false;
	}
	
	/**
	 * Returns the char boxes that DrawText recorded for the page starting at StartPos, or null
	 * when nothing has been drawn or no page started there.
	 */
	public List<TextViewContent> GetCurPageTextArry(int StartPos){
		if(mTextViewContentList != null){
			return mTextViewContentList.get(String.valueOf(StartPos));
		}
		return null;
	}
	
			/**
			 * Lays out the whole book ahead of time and groups the page ranges by chapter. Each
			 * PagingClass gets "start:end" offset strings for its pages, a running page count and
			 * its position in mListPagingClass. It reads the chapter text through GetStrContent,
			 * so mTextChapterDatalist must already have been built by the chapter scan.
			 */
			protected void Paging() {
				
				mListPagingClass = new ArrayList<PagingClass>();
				PagingClass mPagingClass = new PagingClass();
				
				String strParagraph = "";
				int maxPage = 0;
				int BufOffSet = 0;
				Vector<String> lines = new Vector<String>();
				// The loop ends only through the break when BufOffSet reaches the buffer length,
				// which closes the final partial page and adds the last group.
				while (BufOffSet <= m_bBufLen) {
					
					String strBuf ="";
					if(BufOffSet == m_bBufLen){
						List<String> ListPagingIndex = mPagingClass.GetListPagingIndex();
						if(ListPagingIndex.size() >0){
							String strPageIndex = ListPagingIndex.get(ListPagingIndex.size() - 1);
							int pos = strPageIndex.indexOf(":");
							String StrEnd = strPageIndex.substring(pos + 1, strPageIndex.length());
							mPagingClass.SetPagingsIndex(StrEnd + ":"  + BufOffSet);
						}
						mPagingClass.SetMaxPage(maxPage);
						mPagingClass.SetChapterIndex(mListPagingClass.size());
						mListPagingClass.add( mPagingClass);
						break;
					}else{
						// This call also updates ContentOffset, which turns BufOffSet into an
						// index into strBuf below.
						strBuf = GetStrContent(BufOffSet);
					}
					// Text outside every chapter (before the first one, or in a book with none) is
					// read from the whole buffer.
					if(strBuf.length() == 0){
						strBuf = m_strBuf;
						ContentOffset = 0;
					}
					
					// 判别是否到达了章节
					if(ContentOffset != 0 && (BufOffSet-ContentOffset == 0)){
						// At a chapter's first offset the running group is closed. Its last
						// partial page runs to here from the end of the last recorded range, taken
						// from this group, else from the previous group, else from 0.
						List<String> ListPagingIndex = mPagingClass.GetListPagingIndex();
						if(ListPagingIndex.size() >0){
							String strPageIndex = ListPagingIndex.get(ListPagingIndex.size() - 1);
							int pos = strPageIndex.indexOf(":");
							String StrEnd = strPageIndex.substring(pos + 1, strPageIndex.length());
							mPagingClass.SetPagingsIndex(StrEnd + ":"  + BufOffSet);
						}else if(ListPagingIndex.size() == 0){
							if(mListPagingClass.size() > 0){
								PagingClass PagingClassTmp = mListPagingClass.get(mListPagingClass.size() - 1);
								int sizetmp = PagingClassTmp.GetListPagingIndex().size();
								String strPageIndex = PagingClassTmp.GetPagingIndex(sizetmp - 1);
								int pos = strPageIndex.indexOf(":");
								String StrEnd = strPageIndex.substring(pos + 1, strPageIndex.length());
								mPagingClass.SetPagingsIndex(StrEnd + ":" + BufOffSet);
								
								
							}else if(mListPagingClass.size() == 0){
								mPagingClass.SetPagingsIndex("0:" + BufOffSet);
							}
						}
						
						// maxPage is never reset, so each group stores the number of full pages
						// counted from the start of the book.
						mPagingClass.SetMaxPage(maxPage);
						mPagingClass.SetChapterIndex(mListPagingClass.size());
						mListPagingClass.add( mPagingClass);
						mPagingClass = new PagingClass();
					}
					
					// BufOffSet - ContentOffset is the chapter-local position; the paragraph
					// handling below follows pageDown.
					int PosTmp = strBuf.indexOf("\n", BufOffSet-ContentOffset);
					// A chapter's last paragraph without a line break runs to the chapter's end.
					if (PosTmp == -1) {
						PosTmp = strBuf.length() - 1;
					}
					strParagraph = strBuf.substring(BufOffSet-ContentOffset, PosTmp+1);
					BufOffSet += strParagraph.length();
					String strReturn = "";
					if (strParagraph.indexOf("\r\n") != -1) {
						strReturn = "\r\n";
						strParagraph = strParagraph.replaceAll("\r\n", "");
					} else if (strParagraph.indexOf("\n") != -1) {
						strReturn = "\n";
						strParagraph = strParagraph.replaceAll("\n", "");
					}

					// 这一段为空的情况
					if (strParagraph.length() == 0) {
						lines.add(strParagraph + strReturn);
					}
					int nSize;
					while (strParagraph.length() > 0) {
						nSize = DrawTextPaint.breakText(strParagraph, true, mVisibleWidth, null);
						if(strParagraph.length() == nSize){
							lines.add(strParagraph.substring(0, nSize) + strReturn);
						}else{
							lines.add(strParagraph.substring(0, nSize));
						}

						strParagraph = strParagraph.substring(nSize);

						if (lines.size() >= mLineCount) {
							break;
							
						}
					}

					if (strParagraph.length() != 0) {
						BufOffSet -= (strParagraph + strReturn).length();
					}
					// A full page closes at BufOffSet. Ranges chain end to start: a first page
					// ending at 812 gives "0:812", and a next page ending at 1630 gives
					// "812:1630".
					if (lines.size() >= mLineCount) {
						
						List<String> ListPagingIndex = mPagingClass.GetListPagingIndex();
						String strPageIndex = "";
						maxPage += 1;
						if(ListPagingIndex.size() == 0){
							if(mListPagingClass.size() >0){
								PagingClass PagingClassTmp = mListPagingClass.get(mListPagingClass.size() - 1);
								int sizetmp = PagingClassTmp.GetListPagingIndex().size();
								strPageIndex = PagingClassTmp.GetPagingIndex(sizetmp - 1);
								int pos = strPageIndex.indexOf(":");
								String StrEnd = strPageIndex.substring(pos + 1, strPageIndex.length());
								mPagingClass.SetPagingsIndex(StrEnd + ":"  + BufOffSet);
							}else if(mListPagingClass.size() == 0){
								mPagingClass.SetPagingsIndex("0:"  + BufOffSet);
							}
						}else
						{
							strPageIndex = ListPagingIndex.get(ListPagingIndex.size() - 1);
							int pos = strPageIndex.indexOf(":");
							String StrEnd = strPageIndex.substring(pos + 1, strPageIndex.length());
							mPagingClass.SetPagingsIndex(StrEnd + ":"  + BufOffSet);
						}
						
						// Lines are cleared only here, once a page is full.
						lines.clear();
					}
				}
			}
	
	/**
	 * Returns the text of the chapter whose range [pagenum, next pagenum) holds index and sets
	 * ContentOffset to that chapter's start. It returns "" and leaves ContentOffset unchanged when
	 * index lies before the first heading or at or past length - 1.
	 */
	private String GetStrContent(int index){
		
		String strContent = "";
		for(int i=0; i<mTextChapterDatalist.size(); i++){
			String StrStartIndex = mTextChapterDatalist.get(i).get("pagenum").toString();
			int nStart = Integer.parseInt(StrStartIndex);
			String StrEndIndex = "";
			if(i+1 < mTextChapterDatalist.size()){
				StrEndIndex = mTextChapterDatalist.get(i+1).get("pagenum").toString();
			}else{
				StrEndIndex = String.valueOf(m_strBuf.length()-1);
			}
			
			int nEnd = Integer.parseInt(StrEndIndex);
			if(index >= nStart && index < nEnd){
				strContent = m_strBuf.substring(nStart, nEnd);
				ContentOffset = nStart;
				break;
			}
		}
		return strContent;
	}
}
