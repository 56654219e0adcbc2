package com.zalratec.bookreadpdf.bookreadslideview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Shows the adapter's page views side by side: the displayed one and its two neighbours. Scrolling
 * pans a page larger than the screen; a fling, or a scroll that brings a neighbour more than half
 * way onto the screen, settles on that neighbour; pinching zooms. Subclasses hear of each moment
 * through the on... hooks.
 */
public class ReaderView extends AdapterView<Adapter> implements GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener, Runnable {

	/**
	 * Pixels between neighbouring pages, on top of each page's pad.
	 */
	private static final int GAP = 20;
	private static final int SLIDE_DURATION = 400;
	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 5.0f;

	/** The screen width, set by the subclass. */
	protected int screenW;

	private Adapter mAdapter;
	private int mCurrent;
	private boolean mResetLayout;
	/**
	 * Keyed by page index; after each layout only the displayed page and its two neighbours
	 * remain.
	 */
	private final SparseArray<View> mChildViews = new SparseArray<View>(3);
	private final LinkedList<View> mViewCache = new LinkedList<View>();
	private boolean mUserInteracting;
	private boolean mScaling;
	/** Set by moveScroll: the page stays where it was moved to until the next touch. */
	private boolean mMoveHeld;
	/** Set when onScroll moved the view in this gesture; only then does a fling move it on. */
	private boolean mScrolled;
	private float mScale = 1.0f;
	/**
	 * These are the offsets gathered since the last layout; onLayout folds them into the displayed
	 * page's position and then zeroes them.
	 */
	private int mXScroll;
	private int mYScroll;
	private float mLastFocusX;
	private float mLastFocusY;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	private Scroller mScroller;
	private int mScrollerLastX;
	private int mScrollerLastY;

	static abstract class ViewMapper {
		abstract void applyToView(View view);
	}

	public ReaderView(Context context) {
		super(context);
		init(context);
	}

	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mGestureDetector = new GestureDetector(context, this);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		mScroller = new Scroller(context);
	}

	public int getDisplayedViewIndex() {
		return mCurrent;
	}

	public View getDisplayedView() {
		return mChildViews.get(mCurrent);
	}

	public View getView(int i) {
		return mChildViews.get(i);
	}

	public void applyToChildren(ViewMapper mapper) {
		for (int i = 0; i < mChildViews.size(); i++)
			mapper.applyToView(mChildViews.valueAt(i));
	}

	/** Runs onChildSetup again for every page view, after a setting they show has changed. */
	public void resetupChildren() {
		for (int i = 0; i < mChildViews.size(); i++)
			onChildSetup(mChildViews.keyAt(i), mChildViews.valueAt(i));
	}

	protected void OnsetdrawModeChild(int ldrawmode) {
		OnsetdrawMode(ldrawmode);
	}

	protected void OnsetdrawMode(int ldrawmode) {}

	protected void onChildSetup(int i, View v) {}

	protected void onMoveToChild(int i) {}

	protected void onMoveOffChild(int i) {}

	protected void onSettle(View v) {}

	protected void onUnsettle(View v) {}

	protected void onNotInUse(View v) {}

	protected void onScaleChild(View v, Float scale) {}

	/** A screen further down, else right, within a zoomed page; else the next page. */
	public void smartMoveForwards() {
		View v = getDisplayedView();
		if (v == null)
			return;
		int left = v.getLeft() + mXScroll, top = v.getTop() + mYScroll;
		// Each step is one screen, or whatever is left if that is less. A step right also returns
		// to the page top.
		if (top + v.getMeasuredHeight() > getHeight())
			slideBy(0, -Math.min(getHeight(), top + v.getMeasuredHeight() - getHeight()));
		else if (left + v.getMeasuredWidth() > getWidth())
			slideBy(-Math.min(getWidth(), left + v.getMeasuredWidth() - getWidth()), -top);
		else if (mChildViews.get(mCurrent + 1) != null)
			slideViewOntoScreen(mChildViews.get(mCurrent + 1));
	}

	/** A screen further up, else left, within a zoomed page; else the previous page. */
	public void smartMoveBackwards() {
		View v = getDisplayedView();
		if (v == null)
			return;
		int left = v.getLeft() + mXScroll, top = v.getTop() + mYScroll;
		// A step left also brings the page bottom to the screen bottom.
		if (top < 0)
			slideBy(0, Math.min(getHeight(), -top));
		else if (left < 0)
			slideBy(Math.min(getWidth(), -left), getHeight() - top - v.getMeasuredHeight());
		else if (mChildViews.get(mCurrent - 1) != null)
			slideViewOntoScreen(mChildViews.get(mCurrent - 1));
	}

	/** Moves the displayed page up by distance pixels (down if negative) until the next touch. */
	public void moveScroll(int distance) {
		mYScroll -= distance;
		mMoveHeld = true;
		requestLayout();
	}

	public boolean onDown(MotionEvent e) {
		// This stops any slide or fling, so the finger takes over from the current position.
		mScroller.forceFinished(true);
		mScrolled = false;
		return true;
	}

	public void onShowPress(MotionEvent e) {}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void onLongPress(MotionEvent e) {}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (!mScaling) {
			mScrolled = true;
			mXScroll -= (int) distanceX;
			mYScroll -= (int) distanceY;
			requestLayout();
		}
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		View v = getDisplayedView();
		if (mScaling || v == null || !mScrolled)
			return true;
		Rect bounds = getScrollBounds(v);
		// A mainly sideways fling from a page whose edge is already on the screen moves to the
		// neighbour on that side.
		if (Math.abs(velocityX) > 2 * Math.abs(velocityY)) {
			// A negative velocityX is a leftward fling, which brings in the next page.
			View next = mChildViews.get(velocityX < 0 ? mCurrent + 1 : mCurrent - 1);
			// bounds.left >= 0 means the right edge is at or inside the screen's right edge.
			// bounds.right <= 0 means the left edge is at or inside its left edge.
			if (next != null && (velocityX < 0 ? bounds.left >= 0 : bounds.right <= 0)) {
				slideViewOntoScreen(next);
				return true;
			}
		}
		// The fling runs from 0,0 within the scroll bounds, so it stops where the page still
		// covers the screen; run adds each of its steps.
		mScrollerLastX = mScrollerLastY = 0;
		mScroller.fling(0, 0, (int) velocityX, (int) velocityY, bounds.left, bounds.right,
				bounds.top, bounds.bottom);
		postOnAnimation(this);
		return true;
	}

	public boolean onScaleBegin(ScaleGestureDetector d) {
		mScaling = true;
		mLastFocusX = d.getFocusX();
		mLastFocusY = d.getFocusY();
		View v = getDisplayedView();
		if (v != null)
			onUnsettle(v);
		return true;
	}

	public boolean onScale(ScaleGestureDetector d) {
		float previous = mScale;
		// Zoom stays between 1, where the page fits the screen, and 5.
		mScale = Math.min(Math.max(mScale * d.getScaleFactor(), MIN_SCALE), MAX_SCALE);
		View v = getDisplayedView();
		if (v != null) {
			// The page point under the focus stays under it, and the page follows the focus.
			float factor = mScale / previous;
			// Example: with the focus 100 px into the page and a factor of 2, that point would
			// move to 200, so the page shifts by -100.
			float x = d.getFocusX() - (v.getLeft() + mXScroll);
			float y = d.getFocusY() - (v.getTop() + mYScroll);
			mXScroll += (int) (x - x * factor + d.getFocusX() - mLastFocusX);
			mYScroll += (int) (y - y * factor + d.getFocusY() - mLastFocusY);
			applyToChildren(new ViewMapper() {
				void applyToView(View view) {
					onScaleChild(view, mScale);
				}
			});
			requestLayout();
		}
		mLastFocusX = d.getFocusX();
		mLastFocusY = d.getFocusY();
		return true;
	}

	public void onScaleEnd(ScaleGestureDetector d) {
		mScaling = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detectors run first so that a fling has started the scroller before the release
		// check below. Otherwise the release would slide the page into place and replace the
		// fling.
		mScaleGestureDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mUserInteracting = true;
			mMoveHeld = false;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mUserInteracting = false;
			View v = getDisplayedView();
			if (v != null && mScroller.isFinished())
				slideViewOntoScreen(v);
		}
		requestLayout();
		return true;
	}

	/** One step of a slide or fling; once it has ended, the displayed page is settled. */
	public void run() {
		if (mScroller.computeScrollOffset()) {
			// Scroller positions start at 0, so only the change since the last step is added.
			mXScroll += mScroller.getCurrX() - mScrollerLastX;
			mYScroll += mScroller.getCurrY() - mScrollerLastY;
			mScrollerLastX = mScroller.getCurrX();
			mScrollerLastY = mScroller.getCurrY();
			requestLayout();
			postOnAnimation(this);
		} else if (!mUserInteracting && getDisplayedView() != null) {
			post(new HookCall(getDisplayedView(), true));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null || mAdapter.getCount() == 0)
			return;
		// A reset comes from a new adapter or selection. It recycles every view and places the
		// page from 0,0 before the correction.
		boolean reset = mResetLayout;
		mResetLayout = false;
		View cv = getDisplayedView();
		if (cv != null && !reset) {
			// The neighbour that has come more than half way onto the screen becomes displayed.
			int cvLeft = cv.getLeft() + mXScroll;
			int move = 0;
			// Example: on a screen 1000 wide, a page 800 wide has a pad of 100. The next page
			// becomes displayed once cvLeft + 800 + 100 + 10 < 500, that is, once cvLeft < -410.
			if (cvLeft + cv.getMeasuredWidth() + pad(cv) + GAP / 2 < getWidth() / 2
					&& mCurrent + 1 < mAdapter.getCount())
				move = 1;
			else if (cvLeft - pad(cv) - GAP / 2 > getWidth() / 2 && mCurrent > 0)
				move = -1;
			if (move != 0) {
				// The page leaving the display is unsettled later, outside this layout pass.
				post(new HookCall(cv, false));
				onMoveOffChild(mCurrent);
				mCurrent += move;
				onMoveToChild(mCurrent);
			}
		}
		// Views no longer beside the displayed one are kept for reuse.
		for (int i = mChildViews.size() - 1; i >= 0; i--) {
			int key = mChildViews.keyAt(i);
			if (reset || key < mCurrent - 1 || key > mCurrent + 1) {
				View v = mChildViews.valueAt(i);
				onNotInUse(v);
				mViewCache.add(v);
				removeViewInLayout(v);
				mChildViews.removeAt(i);
			}
		}
		// The page is created after recycling, so the adapter can reuse a view that was just
		// freed.
		cv = getOrCreateChild(mCurrent);
		for (int i = 0; i < mChildViews.size(); i++)
			measureView(mChildViews.valueAt(i));
		int cvLeft = reset ? 0 : cv.getLeft() + mXScroll;
		int cvTop = reset ? 0 : cv.getTop() + mYScroll;
		// The offsets are consumed here; any further moves start again from zero.
		mXScroll = mYScroll = 0;
		// While the page is being touched, is held by moveScroll, or is still sliding, it stays
		// where it is. Otherwise it is pulled within its bounds.
		if (!mUserInteracting && !mMoveHeld && mScroller.isFinished()) {
			Point corr = getCorrection(getScrollBounds(cvLeft, cvTop,
					cvLeft + cv.getMeasuredWidth(), cvTop + cv.getMeasuredHeight()));
			cvLeft += corr.x;
			cvTop += corr.y;
		}
		int cvRight = cvLeft + cv.getMeasuredWidth();
		int cvBottom = cvTop + cv.getMeasuredHeight();
		cv.layout(cvLeft, cvTop, cvRight, cvBottom);
		if (mCurrent > 0) {
			View lv = getOrCreateChild(mCurrent - 1);
			// Neighbours sit one GAP plus both pads away and are centred vertically on the
			// displayed page.
			int lvRight = cvLeft - pad(cv) - GAP - pad(lv);
			int lvTop = (cvTop + cvBottom - lv.getMeasuredHeight()) / 2;
			lv.layout(lvRight - lv.getMeasuredWidth(), lvTop, lvRight, lvTop + lv.getMeasuredHeight());
		}
		if (mCurrent + 1 < mAdapter.getCount()) {
			View rv = getOrCreateChild(mCurrent + 1);
			int rvLeft = cvRight + pad(cv) + GAP + pad(rv);
			int rvTop = (cvTop + cvBottom - rv.getMeasuredHeight()) / 2;
			rv.layout(rvLeft, rvTop, rvLeft + rv.getMeasuredWidth(), rvTop + rv.getMeasuredHeight());
		}
		if (reset)
			post(new HookCall(cv, true));
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View getSelectedView() {
		return getDisplayedView();
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		mResetLayout = true;
		requestLayout();
	}

	@Override
	public void setSelection(int position) {
		mCurrent = position;
		onMoveToChild(position);
		mResetLayout = true;
		requestLayout();
	}

	private View getOrCreateChild(int i) {
		View v = mChildViews.get(i);
		if (v == null) {
			// poll returns null on an empty cache, and a null view asks the adapter for a new one.
			v = mAdapter.getView(i, mViewCache.poll(), this);
			LayoutParams params = v.getLayoutParams();
			if (params == null)
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The view is added without requesting another layout, because this runs inside
			// onLayout.
			addViewInLayout(v, 0, params, true);
			mChildViews.append(i, v);
			measureView(v);
			onChildSetup(i, v);
			// A new or reused view takes on the current zoom.
			onScaleChild(v, mScale);
		}
		return v;
	}

	/** Measures the page at the size that fits the screen, times the zoom. */
	private void measureView(View v) {
		// This first pass gets the natural size. Example: 600x800 on a 1080x1920 screen gives a
		// fit of 1.8, so 1080x1440 at zoom 1.
		v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		float fit = Math.min((float) getWidth() / v.getMeasuredWidth(),
				(float) getHeight() / v.getMeasuredHeight());
		v.measure(MeasureSpec.makeMeasureSpec((int) (v.getMeasuredWidth() * fit * mScale), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int) (v.getMeasuredHeight() * fit * mScale), MeasureSpec.EXACTLY));
	}

	/** Half the room left beside a page narrower than the screen. */
	private int pad(View v) {
		return Math.max(0, (getWidth() - v.getMeasuredWidth()) / 2);
	}

	/**
	 * The range of moves that leave the view covering the screen, or centred along an axis on
	 * which it is smaller than the screen.
	 */
	private Rect getScrollBounds(int left, int top, int right, int bottom) {
		// Example: on a screen 1000 wide, a page spanning 0..800 gives xmin 200 > xmax 0, so both
		// become 100, which centres it.
		int xmin = getWidth() - right, xmax = -left;
		int ymin = getHeight() - bottom, ymax = -top;
		if (xmin > xmax)
			xmin = xmax = (xmin + xmax) / 2;
		if (ymin > ymax)
			ymin = ymax = (ymin + ymax) / 2;
		return new Rect(xmin, ymin, xmax, ymax);
	}

	private Rect getScrollBounds(View v) {
		int left = v.getLeft() + mXScroll, top = v.getTop() + mYScroll;
		return getScrollBounds(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
	}

	private Point getCorrection(Rect bounds) {
		// This is the smallest move that brings the page within its bounds; it is zero when the
		// page is already there.
		return new Point(Math.min(Math.max(0, bounds.left), bounds.right),
				Math.min(Math.max(0, bounds.top), bounds.bottom));
	}

	/** Slides the view into its place on the screen; once there, it is settled. */
	private void slideViewOntoScreen(View v) {
		Point corr = getCorrection(getScrollBounds(v));
		if (corr.x != 0 || corr.y != 0)
			slideBy(corr.x, corr.y);
		else
			post(new HookCall(v, true));
	}

	private void slideBy(int dx, int dy) {
		mScrollerLastX = mScrollerLastY = 0;
		mScroller.startScroll(0, 0, dx, dy, SLIDE_DURATION);
		postOnAnimation(this);
	}

	/** Calls onSettle or onUnsettle later, outside layout and touch handling. */
	private class HookCall implements Runnable {
		private final View mView;
		private final boolean mSettle;

		HookCall(View v, boolean settle) {
			mView = v;
			mSettle = settle;
		}

		public void run() {
			if (mSettle)
				onSettle(mView);
			else
				onUnsettle(mView);
		}
	}
}
