package com.zalratec.bookreadpdf.bookreadslideview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalratec.booknotes.BookNoteSet;
import com.zalratec.booknotes.BookNoteType;
import com.zalratec.booknotes.OnDrawBookNotes;
import com.zalratec.ycanbookreader.R;
import com.ycan.PDFText;
import com.ycanfunc.booknote.ParseNoteXml;
import com.ycanfunc.database.dao.BookNoteDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One PDF page: the whole page rendered at the size that fits the parent, a sharper patch of the
 * visible part once the reader settles on a zoomed page, and an overlay over both. Page units are
 * the engine's unzoomed units; GetZoom() gives view pixels per page unit.
 */
public abstract class PageView extends ViewGroup {
	protected final Context mContext;
	protected int mPageNumber;
	/** 1 once a page's first render has finished; YcanPDFPageView reads and resets it. */
	protected static int loadpagecomplete = 0;

	private final Point mParentSize;
	private final Bitmap mSharedHqBm;
	private Point mSize; // the page fitted to the parent
	private float mPageW; // the page width in page units
	private final ImageView mEntire;
	private final ImageView mPatch;
	private final View mOverlay;
	private Rect mPatchArea;
	private Point mPatchViewSize;
	private AsyncTask<Void, Void, Void> mDrawEntire;
	private AsyncTask<Void, Void, Void> mDrawPatch;
	private List<Rect> mSearchBoxes;
	private long mScreenMode = 0;
	private final Paint mSearchPaint = new Paint();
	private final Paint mSelectPaint = new Paint();
	// The selection: character indexes into getText(), -1 when unset.
	private int mLeftIndex = -1;
	private int mRightIndex = -1;
	private int mSelectDir = 0;
	private boolean mBigGlassVisible = false;
	private Bitmap mBigGlassBmp;
	private float mGlassX, mGlassY;
	private long mChecknoteId = -1;
	// The checked note while it is dragged: its cached bitmap, where that sat, and the finger.
	private Bitmap mMoveBmp;
	private int mMoveLeft, mMoveTop;
	private float mMoveStartX, mMoveStartY, mMoveX, mMoveY;
	// What is being drawn, in page units: pencil strokes, or one start and end point.
	private int mDrawMode = -1;
	private ArrayList<ArrayList<PointF>> mDrawing;
	private EditText mEditText;
	private float mEditX, mEditY;
	private long mEditNoteId = -1;
	private final BookNoteDao mNoteDao;
	private final BookNoteSet mNoteSet;
	private final OnDrawBookNotes mNoteShapes;
	private final Bitmap mNoteTipBmp;

	public PageView(Context c, Point parentSize, Bitmap sharedHqBm) {
		super(c);
		mContext = c;
		mParentSize = parentSize;
		mSharedHqBm = sharedHqBm;
		mSize = parentSize;
		// Until setPage the page width equals the parent width, so GetZoom is 1 before the first
		// page.
		mPageW = parentSize.x;
		setBackgroundColor(Color.WHITE);
		mEntire = new OpaqueImageView(c);
		mEntire.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(mEntire);
		mPatch = new OpaqueImageView(c);
		mPatch.setScaleType(ImageView.ScaleType.MATRIX);
		addView(mPatch);
		mOverlay = new View(c) {
			@Override
			protected void onDraw(Canvas canvas) {
				drawOverlay(canvas);
			}
		};
		addView(mOverlay);
		mSearchPaint.setColor(0x80FFD700);
		mSelectPaint.setColor(0x503399FF);
		mNoteDao = new BookNoteDao(c);
		mNoteSet = new BookNoteSet(c);
		mNoteShapes = new OnDrawBookNotes(c);
		mNoteTipBmp = BitmapFactory.decodeResource(c.getResources(), R.mipmap.notetip);
	}

	protected abstract CancellableTaskDefinition<Void, Void> getDrawPageTask(Bitmap bm, int sizeX,
			int sizeY, int patchX, int patchY, int patchWidth, int patchHeight);

	protected abstract CancellableTaskDefinition<Void, Void> getUpdatePageTask(Bitmap bm, int sizeX,
			int sizeY, int patchX, int patchY, int patchWidth, int patchHeight);

	protected abstract void drawAnnotations(Canvas c, float fZoom, long booknotecheckid, boolean bshow);

	protected abstract void drawBookMark(Canvas c);

	protected abstract void drawBookNoteSelectPic(Canvas c, Vector<Float> StartNotePt, Vector<Float> EndNotePt);

	protected abstract Bitmap GetBigglassBmp(View view, long ptx, long pty);

	public abstract void DrawMoveSelNote(Canvas c, Bitmap selectBmp, float ptx, float pty, int pageW, int pageH);

	protected abstract void AddBookNoteSelectBigglass(Canvas c, Bitmap selectBmp, float ptx, float pty,
			float obligateleft, float obligatetop);

	protected abstract int ClickSelectPic(Vector<Float> StartNotePt, Vector<Float> EndNotePt, float x, float y);

	protected abstract List<PDFText> getText();

	protected abstract Map<String, Object> getNoteBmpCache(long booknotecheckid);

	protected abstract void editNoteMovingData(long booknotecheckid, float fzoom, float disx, float disy,
			int pageW, int pageH, Bitmap bmp, YcanPDFReaderView view);

	/** Runs the task in the background; done runs on the UI thread when it finishes. */
	private AsyncTask<Void, Void, Void> runTask(final CancellableTaskDefinition<Void, Void> task,
			final Runnable done) {
		AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return task.doInBackground(params);
			}

			@Override
			protected void onPostExecute(Void result) {
				// Cleanup runs whether the task finishes or is cancelled, but done runs only on
				// finishing. A cancelled render therefore never replaces what is shown.
				task.doCleanup();
				done.run();
			}

			@Override
			protected void onCancelled() {
				task.doCancel();
				task.doCleanup();
			}
		};
		t.execute();
		return t;
	}

	/** Cancels the whole-page render; removeHq cancels the patch's. */
	private void cancelDrawEntire() {
		if (mDrawEntire != null) {
			mDrawEntire.cancel(true);
			mDrawEntire = null;
		}
	}

	public void setPage(int page, PointF size) {
		// Both renders are cancelled first, so a late result for the old page cannot land on the
		// new one.
		cancelDrawEntire();
		removeHq();
		mPageNumber = page;
		mPageW = size.x;
		// Fits inside the parent, keeping the aspect ratio: a 600x800 page in 1080x1920 scales by
		// 1.8 to 1080x1440.
		float scale = Math.min(mParentSize.x / size.x, mParentSize.y / size.y);
		mSize = new Point((int) (size.x * scale), (int) (size.y * scale));
		// The old page's bitmap is cleared so it is not shown while the new one renders.
		mEntire.setImageBitmap(null);
		final Bitmap bm = Bitmap.createBitmap(mSize.x, mSize.y, Bitmap.Config.ARGB_8888);
		mDrawEntire = runTask(getDrawPageTask(bm, mSize.x, mSize.y, 0, 0, mSize.x, mSize.y),
				new Runnable() {
					public void run() {
						mEntire.setImageBitmap(bm);
						loadpagecomplete = 1;
						mOverlay.invalidate();
					}
				});
		requestLayout();
		mOverlay.invalidate();
	}

	public void blank(int page) {
		cancelDrawEntire();
		removeHq();
		mPageNumber = page;
		mEntire.setImageBitmap(null);
		mOverlay.invalidate();
	}

	public int getPage() {
		return mPageNumber;
	}

	/** View pixels per page unit. */
	public float GetZoom() {
		// Before the first layout the width is 0 and the fitted width is used: 1080 / 600 gives
		// 1.8.
		return (getWidth() > 0 ? getWidth() : mSize.x) / mPageW;
	}

	/** Renders the visible part of a zoomed page into the shared bitmap and shows it over the page. */
	public void updateHq(boolean excludeFormWidgets) {
		final Rect viewArea = new Rect(getLeft(), getTop(), getRight(), getBottom());
		// At the fitted size the whole-page bitmap is already sharp.
		if (viewArea.width() == mSize.x || viewArea.height() == mSize.y) {
			removeHq();
			return;
		}
		View parent = (View) getParent();
		final Rect patchArea = new Rect(0, 0, parent.getWidth(), parent.getHeight());
		// If no part of the page is inside the parent, nothing is rendered and the shown patch
		// stays.
		if (!patchArea.intersect(viewArea))
			return;
		// Moves the visible area into the page view's own coordinates.
		patchArea.offset(-viewArea.left, -viewArea.top);
		// A render still running is cancelled, so only the newest one sets mPatchArea.
		if (mDrawPatch != null)
			mDrawPatch.cancel(true);
		mDrawPatch = runTask(getUpdatePageTask(mSharedHqBm, viewArea.width(), viewArea.height(),
				patchArea.left, patchArea.top, patchArea.width(), patchArea.height()), new Runnable() {
					public void run() {
						// Area and size are set only when the render finishes. onLayout shows the
						// patch only while the view still has this size.
						mPatchArea = patchArea;
						mPatchViewSize = new Point(viewArea.width(), viewArea.height());
						mPatch.setImageBitmap(mSharedHqBm);
						mPatch.invalidate();
						requestLayout();
					}
				});
	}

	public void removeHq() {
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
			mDrawPatch = null;
		}
		mPatchArea = null;
		mPatch.setImageBitmap(null);
		// A zero-size layout hides the patch view.
		mPatch.layout(0, 0, 0, 0);
	}

	/** Renders the page again, and its patch when one is shown. */
	public void update() {
		cancelDrawEntire();
		final Bitmap bm = Bitmap.createBitmap(mSize.x, mSize.y, Bitmap.Config.ARGB_8888);
		mDrawEntire = runTask(getUpdatePageTask(bm, mSize.x, mSize.y, 0, 0, mSize.x, mSize.y),
				new Runnable() {
					public void run() {
						mEntire.setImageBitmap(bm);
						mOverlay.invalidate();
					}
				});
		// The patch is rendered again only when one is shown.
		if (mPatchArea != null)
			updateHq(true);
	}

	public void releaseResources() {
		cancelDrawEntire();
		removeHq();
		mPageNumber = 0;
		mEntire.setImageBitmap(null);
	}

	public void releaseBitmaps() {
		mEntire.setImageBitmap(null);
		removeHq();
	}

	public void setSearchBoxes(List<Rect> searchBoxes) {
		mSearchBoxes = searchBoxes;
		mOverlay.invalidate();
	}

	/** 2 tints the page for eye care, 0 shows it plain. */
	public void setCsreenMode(long lmode) {
		mScreenMode = lmode;
		mOverlay.invalidate();
	}

	public void refreshsearchview() {
		mOverlay.invalidate();
	}

	/** From the page view's own pixels to the reader's client pixels. */
	public Vector<Float> PageToClient(float x, float y) {
		Vector<Float> pt = new Vector<Float>();
		pt.add(x + getLeft());
		pt.add(y + getTop());
		return pt;
	}

	public Vector<Float> ClientToPage(float x, float y) {
		Vector<Float> pt = new Vector<Float>();
		pt.add(x - getLeft());
		pt.add(y - getTop());
		return pt;
	}

	public int getPageViewLeft() {
		return getLeft();
	}

	public int getPageViewTop() {
		return getTop();
	}

	private PointF clientToPageUnits(float x, float y) {
		float zoom = GetZoom();
		// Client pixels to page units: at zoom 1.8 and left 0, x 180 gives 100.
		return new PointF((x - getLeft()) / zoom, (y - getTop()) / zoom);
	}

	/** The index of the character under the point, -1 off text. */
	public int getcharposfromptarr(float x, float y) {
		List<PDFText> text = getText();
		PointF pt = clientToPageUnits(x, y);
		for (int i = 0; text != null && i < text.size(); i++) {
			PDFText t = text.get(i);
			// The first character whose box holds the point wins.
			if (new RectF(t.GetTextLeft(), t.GetTextTop(), t.GetTextRight(), t.GetTextBottom()).contains(pt.x, pt.y))
				return i;
		}
		return -1;
	}

	/** The index of the character nearest the point, line ends left out; -1 on a page without text. */
	public int selectText(float x0, float y0) {
		List<PDFText> text = getText();
		PointF pt = clientToPageUnits(x0, y0);
		int index = -1;
		float nearest = Float.MAX_VALUE;
		for (int i = 0; text != null && i < text.size(); i++) {
			PDFText t = text.get(i);
			// Line breaks are never chosen.
			if (t.GetStrText().equals("\r") || t.GetStrText().equals("\n"))
				continue;
			// Distance from the point to the box, 0 on both axes inside it.
			float dx = Math.max(0, Math.max(t.GetTextLeft() - pt.x, pt.x - t.GetTextRight()));
			float dy = Math.max(0, Math.max(t.GetTextTop() - pt.y, pt.y - t.GetTextBottom()));
			// Strict less-than: of equally near characters, the lower index wins.
			if (dx * dx + dy * dy < nearest) {
				nearest = dx * dx + dy * dy;
				index = i;
			}
		}
		return index;
	}

	public void deselectText() {
		mLeftIndex = -1;
		mRightIndex = -1;
		mSelectDir = 0;
		mBigGlassVisible = false;
		mBigGlassBmp = null;
		mOverlay.invalidate();
	}

	public void refreshLeftIndex(int index, float x, float y) {
		mLeftIndex = index;
		moveBigGlass(x, y);
	}

	public int getLeftIndex() {
		return mLeftIndex;
	}

	public void refreshRightIndex(int index, float x, float y) {
		mRightIndex = index;
		moveBigGlass(x, y);
	}

	public int getRightIndex() {
		return mRightIndex;
	}

	public void SetSelectdirection(int dir) {
		mSelectDir = dir;
	}

	public int getSelTextDir() {
		return mSelectDir;
	}

	public void SetBigGlassViewVisble(boolean bVisible) {
		mBigGlassVisible = bVisible;
		// Takes the picture again at the last position, passed back in client pixels.
		moveBigGlass(mGlassX + getLeft(), mGlassY + getTop());
	}

	/** Takes the magnifier's picture around the client point, without the old magnifier in it. */
	private void moveBigGlass(float x, float y) {
		mGlassX = x - getLeft();
		mGlassY = y - getTop();
		mBigGlassBmp = null;
		// The picture is taken only while the magnifier shows; hiding it drops the picture.
		if (mBigGlassVisible)
			mBigGlassBmp = GetBigglassBmp(this, (long) mGlassX, (long) mGlassY);
		mOverlay.invalidate();
	}

	/** The character's box in the page view's pixels. */
	public RectF getTextIndexRect(int index) {
		List<PDFText> text = getText();
		// An index out of range, or a page with no text, gives an empty rect.
		if (text == null || index < 0 || index >= text.size())
			return new RectF();
		PDFText t = text.get(index);
		float zoom = GetZoom();
		return new RectF(t.GetTextLeft() * zoom, t.GetTextTop() * zoom, t.GetTextRight() * zoom,
				t.GetTextBottom() * zoom);
	}

	private Vector<Float> textIndexBox(int index) {
		RectF r = getTextIndexRect(index);
		Vector<Float> box = new Vector<Float>();
		box.add(r.left);
		box.add(r.top);
		box.add(r.right);
		box.add(r.bottom);
		return box;
	}

	/** 1 on the selection's start handle, 2 on its end handle, else 0. */
	public int GetSelectPicPos(float x, float y) {
		if (mLeftIndex < 0 || mRightIndex < 0)
			return 0;
		// The lower index is the start handle, whichever way the selection was dragged.
		return ClickSelectPic(textIndexBox(Math.min(mLeftIndex, mRightIndex)),
				textIndexBox(Math.max(mLeftIndex, mRightIndex)), x - getLeft(), y - getTop());
	}

	/** The note's points, X,Y,X,Y..., from the XML data before its <Notes>. */
	private static Vector<Float> notePoints(String strData) {
		int NotesPos = strData.indexOf("<Notes>");
		// Takes each value between > and </ that holds no < or /:
		// "<Point><X>1.5</X><Y>-1</Y></Point>" gives 1.5 and -1. The note text after <Notes> is
		// cut off first.
		Matcher m = Pattern.compile(">([^</]+)</").matcher(NotesPos == -1 ? strData : strData.substring(0, NotesPos));
		Vector<Float> ptList = new Vector<Float>();
		while (m.find())
			ptList.add(Float.valueOf(m.group(1)));
		return ptList;
	}

	/**
	 * "id@notetip" or "id@notebook" for the note of this page at the client point, else "".
	 * Highlights and underlines are hit on their characters' lines and tip icon, drawings in their
	 * box; a drawing that is hit becomes the checked note.
	 */
	public String GetCommentByPoint(float x, float y, String strBookId) {
		List<PDFText> text = getText();
		if (text == null)
			return "";
		float zoom = GetZoom();
		float px = x - getLeft();
		float py = y - getTop();
		ParseNoteXml parse = new ParseNoteXml(mContext);
		for (Map<String, Object> note : mNoteDao.findPageNumList(strBookId, String.valueOf(mPageNumber))) {
			parse.ParseNoteXmlData(note.get("context").toString());
			String strType = parse.GetAttributeValue("Type");
			String strNoteId = parse.GetAttributeValue("NoteID");
			String strData = parse.GetXmlData();
			// Types other than "9" and "10" are hit inside the box of their points, at the current
			// zoom.
			if (!strType.equals("9") && !strType.equals("10")) {
				if (mNoteShapes.getNoteRect(notePoints(strData), zoom).contains((int) px, (int) py)) {
					// A drawing that is hit becomes the checked note before this returns.
					setChecknoteId(Long.parseLong(strNoteId));
					return strNoteId + "@notebook";
				}
				continue;
			}
			// SelTextPos is "start,end"; end is below start for a selection made backwards.
			String[] strTextPos = parse.GetAttributeValue("SelTextPos").split(",");
			int start = Integer.parseInt(strTextPos[0]);
			int end = Integer.parseInt(strTextPos[1]);
			// Positions outside this page's text are skipped.
			if (start < 0 || end < 0 || Math.max(start, end) >= text.size())
				continue;
			int NotesPos = strData.indexOf("<Notes>");
			// The tip icon sits where OnDrawBookNotes draws it: at the last selected character,
			// on its left side for a selection made backwards, at half its height.
			if (NotesPos != -1 && strData.length() - NotesPos > "<Notes></Notes>".length()) {
				// Reached only when text follows <Notes>: an empty "<Notes></Notes>" is exactly
				// that long.
				PDFText t = text.get(end);
				int tipx = (int) (start > end ? t.GetTextLeft() : t.GetTextRight());
				int tipy = (int) t.GetTextTop() + (int) (Math.abs(t.GetTextTop() - t.GetTextBottom()) / 2);
				// The icon is not scaled with zoom, and its box is vertically centred on tipy.
				RectF tip = new RectF(tipx * zoom, tipy * zoom - mNoteTipBmp.getHeight() / 2,
						tipx * zoom + mNoteTipBmp.getWidth(), tipy * zoom + mNoteTipBmp.getHeight() / 2);
				if (tip.contains(px, py))
					return strNoteId + "@notetip";
			}
			// One box per line of the selection: it is reset at a line break, widened to each
			// character, and tested after each.
			RectF line = null;
			for (int i = Math.min(start, end); i <= Math.max(start, end); i++) {
				PDFText t = text.get(i);
				if (t.GetStrText().equals("\r") || t.GetStrText().equals("\n")) {
					line = null;
					continue;
				}
				if (line == null)
					line = new RectF(t.GetTextLeft() * zoom, t.GetTextTop() * zoom, 0, t.GetTextBottom() * zoom);
				line.right = t.GetTextRight() * zoom;
				if (line.contains(px, py))
					return strNoteId + "@notebook";
			}
		}
		return "";
	}

	public long getChecknoteId() {
		return mChecknoteId;
	}

	public void setChecknoteId(long id) {
		mChecknoteId = id;
		mOverlay.invalidate();
	}

	/** Starts dragging the checked note: its cached bitmap follows the finger. */
	public void startMoveDraw(float x, float y) {
		Map<String, Object> cache = getNoteBmpCache(mChecknoteId);
		// Without a cached bitmap the drag does not start, and cancelMoveDraw then does nothing.
		if (cache == null || cache.get("bmpcache") == null)
			return;
		mMoveBmp = (Bitmap) cache.get("bmpcache");
		mMoveLeft = (Integer) cache.get("bmpleft");
		mMoveTop = (Integer) cache.get("bmptop");
		mMoveStartX = mMoveX = x;
		mMoveStartY = mMoveY = y;
		mOverlay.invalidate();
	}

	public void continueMoveDraw(float x, float y) {
		mMoveX = x;
		mMoveY = y;
		mOverlay.invalidate();
	}

	/** Ends the drag and saves the note moved by the drag in page units. */
	public void cancelMoveDraw(YcanPDFReaderView view) {
		if (mMoveBmp == null)
			return;
		float zoom = GetZoom();
		// The drag is saved in page units: 90 pixels at zoom 1.8 move the note by 50.
		editNoteMovingData(mChecknoteId, zoom, (mMoveX - mMoveStartX) / zoom, (mMoveY - mMoveStartY) / zoom,
				getWidth(), getHeight(), mMoveBmp, view);
		mMoveBmp = null;
		mOverlay.invalidate();
	}

	public void setdrawMode(int mode) {
		mDrawMode = mode;
	}

	/** A pencil stroke is added to the others; any other mode keeps one start and end point. */
	public void startDraw(float x, float y) {
		PointF pt = clientToPageUnits(x, y);
		// Only a pencil stroke is added to the earlier ones. The first stroke, or any other mode,
		// starts afresh.
		if (mDrawing == null || mDrawMode != BookNoteType.Comment_Pencil)
			mDrawing = new ArrayList<ArrayList<PointF>>();
		ArrayList<PointF> stroke = new ArrayList<PointF>();
		stroke.add(pt);
		// A second point for continueDraw to replace as the end point.
		if (mDrawMode != BookNoteType.Comment_Pencil)
			stroke.add(new PointF(pt.x, pt.y));
		mDrawing.add(stroke);
		mOverlay.invalidate();
	}

	public void continueDraw(float x, float y) {
		if (mDrawing == null)
			return;
		ArrayList<PointF> stroke = mDrawing.get(mDrawing.size() - 1);
		if (mDrawMode == BookNoteType.Comment_Pencil)
			stroke.add(clientToPageUnits(x, y));
		else
			stroke.set(1, clientToPageUnits(x, y));
		mOverlay.invalidate();
	}

	/** Drops what was drawn and the text stamp's editor. */
	public void cancelDraw() {
		mDrawing = null;
		mEditNoteId = -1;
		if (mEditText != null) {
			removeView(mEditText);
			mEditText = null;
		}
		mOverlay.invalidate();
	}

	/** The strokes in page units, null when nothing was drawn. */
	public PointF[][] getDraw() {
		if (mDrawing == null)
			return null;
		PointF[][] path = new PointF[mDrawing.size()][];
		for (int i = 0; i < path.length; i++)
			path[i] = mDrawing.get(i).toArray(new PointF[0]);
		return path;
	}

	private static int noteColor(String strColor) {
		// The colour is "a,r,g,b" in decimal: "255,255,0,0" is opaque red.
		String[] argb = strColor.split(",");
		return Color.argb(Integer.parseInt(argb[0]), Integer.parseInt(argb[1]), Integer.parseInt(argb[2]),
				Integer.parseInt(argb[3]));
	}

	/** Shows what is being drawn, in the mode's colour and width. */
	private void drawStrokes(Canvas canvas, float zoom) {
		// Modes other than pencil and the range Comment_Line to Comment_Rectangle draw nothing
		// here.
		if (mDrawMode != BookNoteType.Comment_Pencil && (mDrawMode < BookNoteType.Comment_Line || mDrawMode > BookNoteType.Comment_Rectangle))
			return;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(noteColor(mNoteSet.getBookNotePaintCol()));
		paint.setStrokeWidth(mNoteSet.getBookNotePaintW(mDrawMode));
		for (ArrayList<PointF> stroke : mDrawing) {
			PointF a = stroke.get(0);
			PointF b = stroke.get(stroke.size() - 1);
			// The box is normalised, so it holds whichever way the shape was dragged.
			RectF box = new RectF(Math.min(a.x, b.x) * zoom, Math.min(a.y, b.y) * zoom,
					Math.max(a.x, b.x) * zoom, Math.max(a.y, b.y) * zoom);
			if (mDrawMode == BookNoteType.Comment_Pencil) {
				Path path = new Path();
				path.moveTo(a.x * zoom, a.y * zoom);
				for (PointF p : stroke)
					path.lineTo(p.x * zoom, p.y * zoom);
				canvas.drawPath(path, paint);
			} else if (mDrawMode == BookNoteType.Comment_Line) {
				canvas.drawLine(a.x * zoom, a.y * zoom, b.x * zoom, b.y * zoom, paint);
			} else if (mDrawMode == BookNoteType.Comment_Arrow) {
				mNoteShapes.drawAL(canvas, a.x * zoom, a.y * zoom, b.x * zoom, b.y * zoom, paint);
			} else if (mDrawMode == BookNoteType.Comment_Ellipse) {
				canvas.drawOval(box, paint);
			} else {
				canvas.drawRect(box, paint);
			}
		}
	}

	/**
	 * Shows the text stamp's editor at the point in the page view's pixels. lNoteId is the stamp
	 * note being edited, -1 for a new one; a font size below 0 and an empty colour take the stamp's
	 * settings from BookNoteSet.
	 */
	public void putTextEditShowXY(long lNoteId, float fFontSize, String strText, float x, float y,
			String strColor, YcanPDFReaderView view) {
		if (mEditText == null) {
			mEditText = new EditText(mContext);
			mEditText.setBackgroundColor(Color.TRANSPARENT);
			mEditText.setPadding(0, 0, 0, 0);
			addView(mEditText);
		}
		mEditNoteId = lNoteId;
		// The size is in pixels, not scaled sp.
		mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				fFontSize > 0 ? fFontSize : mNoteSet.getBookNotePaintW(BookNoteType.Comment_Puttext));
		mEditText.setTextColor(noteColor(strColor.length() > 0 ? strColor : mNoteSet.getBookNotePaintCol()));
		mEditText.setText(strText);
		mEditX = x;
		mEditY = y;
		mEditText.requestFocus();
		requestLayout();
		mOverlay.invalidate();
	}

	public String getputTextEditContent() {
		return mEditText == null ? "" : mEditText.getText().toString();
	}

	/** The stamp note whose text is being edited, -1 for none. */
	public long getEditNoteId() {
		return mEditNoteId;
	}

	/** Opens the stamp note's text for editing in its place; the note becomes the checked one. */
	public void puttextedit(String strBookId, String strNoteId, YcanPDFReaderView view) {
		ParseNoteXml parse = new ParseNoteXml(mContext);
		for (Map<String, Object> note : mNoteDao.findPageNumList(strBookId, String.valueOf(mPageNumber))) {
			parse.ParseNoteXmlData(note.get("context").toString());
			if (!strNoteId.equals(parse.GetAttributeValue("NoteID")))
				continue;
			float zoom = GetZoom();
			Vector<Float> pt = notePoints(parse.GetXmlData());
			setChecknoteId(Long.parseLong(strNoteId));
			// The saved LineWidth is scaled by the current zoom over the zoom at saving: 30 at
			// zoom 1.5 shows as 60 pixels at zoom 3. The editor sits at the note's first point.
			putTextEditShowXY(mChecknoteId, Float.parseFloat(parse.GetAttributeValue("LineWidth")) * zoom
					/ Float.parseFloat(parse.GetAttributeValue("Zoom")), parse.GetAttributeValue("PutText"),
					pt.get(0) * zoom, pt.get(1) * zoom, parse.GetAttributeValue("Color"), view);
			break;
		}
	}

	public void SetOpenInitScale(boolean binitscale) {
	}

	private void drawOverlay(Canvas canvas) {
		float zoom = GetZoom();
		// A note being dragged or edited is left out; the drag draws its bitmap instead.
		boolean bhide = mMoveBmp != null || mEditNoteId != -1;
		// While editing, the edited note is passed instead of the checked one.
		drawAnnotations(canvas, zoom, mEditNoteId != -1 ? mEditNoteId : mChecknoteId, bhide);
		drawBookMark(canvas);
		// The dragged bitmap moves by the finger's offset from where the drag began.
		if (mMoveBmp != null)
			DrawMoveSelNote(canvas, mMoveBmp, mMoveLeft + mMoveX - mMoveStartX,
					mMoveTop + mMoveY - mMoveStartY, getWidth(), getHeight());
		if (mLeftIndex >= 0 && mRightIndex >= 0) {
			int from = Math.min(mLeftIndex, mRightIndex);
			int to = Math.max(mLeftIndex, mRightIndex);
			for (int i = from; i <= to; i++)
				canvas.drawRect(getTextIndexRect(i), mSelectPaint);
			drawBookNoteSelectPic(canvas, textIndexBox(from), textIndexBox(to));
			if (mBigGlassBmp != null)
				AddBookNoteSelectBigglass(canvas, mBigGlassBmp, mGlassX, mGlassY, getLeft(), getTop());
		}
		if (mDrawing != null)
			drawStrokes(canvas, zoom);
		if (mSearchBoxes != null) {
			for (Rect r : mSearchBoxes)
				canvas.drawRect(r.left * zoom, r.top * zoom, r.right * zoom, r.bottom * zoom, mSearchPaint);
		}
		// The tint is drawn last, over notes, selection and search boxes.
		if (mScreenMode == 2)
			canvas.drawColor(0x40C7EDCC);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An UNSPECIFIED size falls back to the fitted page size.
		int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? mSize.x
				: MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? mSize.y
				: MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		if (mEditText != null)
			mEditText.measure(MeasureSpec.makeMeasureSpec(Math.max(w - (int) mEditX, 1), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = right - left;
		int h = bottom - top;
		// The whole-page bitmap and the overlay always fill the view; FIT_XY stretches the bitmap
		// to a zoomed size.
		mEntire.layout(0, 0, w, h);
		mOverlay.layout(0, 0, w, h);
		// The patch belongs to the size it was rendered for; after a zoom change it waits for
		// the next updateHq.
		if (mPatchArea != null && mPatchViewSize.x == w && mPatchViewSize.y == h)
			mPatch.layout(mPatchArea.left, mPatchArea.top, mPatchArea.right, mPatchArea.bottom);
		else
			mPatch.layout(0, 0, 0, 0);
		if (mEditText != null)
			mEditText.layout((int) mEditX, (int) mEditY, (int) mEditX + mEditText.getMeasuredWidth(),
					(int) mEditY + mEditText.getMeasuredHeight());
	}
}
