package com.zalratec.bookreadpdf.bookreadslideview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;
import java.util.Vector;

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

	public PageView(Context c, Point parentSize, Bitmap sharedHqBm) {
		super(c);
		mContext = c;
		mParentSize = parentSize;
		mSharedHqBm = sharedHqBm;
		mSize = parentSize;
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
	}

	protected abstract CancellableTaskDefinition<Void, Void> getDrawPageTask(Bitmap bm, int sizeX,
			int sizeY, int patchX, int patchY, int patchWidth, int patchHeight);

	protected abstract CancellableTaskDefinition<Void, Void> getUpdatePageTask(Bitmap bm, int sizeX,
			int sizeY, int patchX, int patchY, int patchWidth, int patchHeight);

	protected abstract void drawAnnotations(Canvas c, float fZoom, long booknotecheckid, boolean bshow);

	protected abstract void drawBookMark(Canvas c);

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

	private void cancelTasks() {
		if (mDrawEntire != null) {
			mDrawEntire.cancel(true);
			mDrawEntire = null;
		}
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
			mDrawPatch = null;
		}
	}

	public void setPage(int page, PointF size) {
		cancelTasks();
		removeHq();
		mPageNumber = page;
		mPageW = size.x;
		float scale = Math.min(mParentSize.x / size.x, mParentSize.y / size.y);
		mSize = new Point((int) (size.x * scale), (int) (size.y * scale));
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
		cancelTasks();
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
		if (!patchArea.intersect(viewArea))
			return;
		patchArea.offset(-viewArea.left, -viewArea.top);
		if (mDrawPatch != null)
			mDrawPatch.cancel(true);
		mDrawPatch = runTask(getUpdatePageTask(mSharedHqBm, viewArea.width(), viewArea.height(),
				patchArea.left, patchArea.top, patchArea.width(), patchArea.height()), new Runnable() {
					public void run() {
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
		mPatch.layout(0, 0, 0, 0);
	}

	/** Renders the page again, and its patch when one is shown. */
	public void update() {
		if (mDrawEntire != null)
			mDrawEntire.cancel(true);
		final Bitmap bm = Bitmap.createBitmap(mSize.x, mSize.y, Bitmap.Config.ARGB_8888);
		mDrawEntire = runTask(getUpdatePageTask(bm, mSize.x, mSize.y, 0, 0, mSize.x, mSize.y),
				new Runnable() {
					public void run() {
						mEntire.setImageBitmap(bm);
						mOverlay.invalidate();
					}
				});
		if (mPatchArea != null)
			updateHq(true);
	}

	public void releaseResources() {
		cancelTasks();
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
	public void setCsreenMode(long i) {
		mScreenMode = i;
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

	private void drawOverlay(Canvas canvas) {
		float zoom = GetZoom();
		drawAnnotations(canvas, zoom, -1, false);
		drawBookMark(canvas);
		if (mSearchBoxes != null) {
			for (Rect r : mSearchBoxes)
				canvas.drawRect(r.left * zoom, r.top * zoom, r.right * zoom, r.bottom * zoom, mSearchPaint);
		}
		if (mScreenMode == 2)
			canvas.drawColor(0x40C7EDCC);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? mSize.x
				: MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? mSize.y
				: MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int w = right - left;
		int h = bottom - top;
		mEntire.layout(0, 0, w, h);
		mOverlay.layout(0, 0, w, h);
		// The patch belongs to the size it was rendered for; after a zoom change it waits for
		// the next updateHq.
		if (mPatchArea != null && mPatchViewSize.x == w && mPatchViewSize.y == h)
			mPatch.layout(mPatchArea.left, mPatchArea.top, mPatchArea.right, mPatchArea.bottom);
		else
			mPatch.layout(0, 0, 0, 0);
	}
}
