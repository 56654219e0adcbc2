package com.zalratec.bookreadtxt.bookslidview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zalratec.ycanbookreader.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared setup of the TXT reader tests: a GBK book of three chapters, the reader started on it
 * with the extras the app passes, and the touches and clicks a person makes.
 */
class TxtReader {
	/**
	 * Twenty characters; a paragraph is two of these, so 40 characters.
	 */
	static final String LINE = "春眠不觉晓处处闻啼鸟夜来风雨声花落知多少";
	static final String WORD = "龙猫";
	/** Three chapters of eight paragraphs; the word sits in the second and the third. */
	static final String TEXT = book();
	final ActivityController<BookReadViewShow> controller;
	final BookReadViewShow activity;
	private long downTime;

	/** Starts the reader at the given character offset ("-1" for the start). */
	TxtReader(String pageNum) throws Exception {
		// Host gaps: no media description for the beep, no battery broadcast.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		Context app = RuntimeEnvironment.getApplication();
		// Sticky, so a receiver registered later in the reader still gets it; level 50 of scale
		// 100.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
		File file = new File(app.getFilesDir(), "book.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// In GBK each Chinese character and the ideographic space take two bytes, the digits
			// and newline one; the tests compare the reader's positions with char offsets in TEXT,
			// not bytes.
			out.write(TEXT.getBytes("GBK"));
		}
		// Each test is a new app, but the reader keeps its note DAO in static fields: drop the last test's.
		for (String name : new String[] { "mBookNoteDao", "m_ParseNoteXml" }) {
			Field field = BookReadViewShow.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		BookReadViewShow.SetLibHttpOperate(null);
		Intent intent = new Intent().putExtra("path", file.getPath()).putExtra("pageNum", pageNum)
				.putExtra("bookId", "7").putExtra("bookName", "book").putExtra("key", "")
				.putExtra("username", "reader").putExtra("author", "poet")
				.putExtra("coverpath", "").putExtra("portraitpath", "");
		// setup() runs the activity through create, start, resume and visible, so the scan view is
		// laid out.
		controller = Robolectric.buildActivity(BookReadViewShow.class, intent).setup();
		activity = controller.get();
		// Page offsets are only meaningful once the chapter data is in.
		await(() -> cache().bChapterData);
	}

	/** Lets a worker thread (chapters, search) finish and the main looper run what it posts. */
	void await(BooleanSupplier done) throws InterruptedException {
		// At most 250 rounds of 20 ms, about 5 s; on timeout it returns quietly and the caller's
		// asserts fail.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			// The worker posts its results to the main looper, which runs them only when idled
			// here.
			idle();
		}
	}

	private static String book() {
		StringBuilder book = new StringBuilder();
		for (int c = 0; c < 3; c++) {
			book.append("第").append("一二三".charAt(c)).append("章 山行").append(c).append("\n");
			for (int p = 0; p < 8; p++) {
				String para = LINE + LINE;
				// The word replaces characters 10 and 11, so every paragraph stays 40 characters
				// and all three chapters keep the same offsets.
				book.append("　　").append(c > 0 && p == 5 ? para.substring(0, 10) + WORD + para.substring(12) : para).append("\n");
			}
		}
		return book.toString();
	}

	static int chapter(int n) {
		// Valid for n from 0 to 2 only; a larger n throws from charAt.
		return TEXT.indexOf("第" + "一二三".charAt(n) + "章");
	}

	ScanView scan() {
		return (ScanView) activity.findViewById(R.id.scanview);
	}

	TextReadCache cache() {
		return scan().adapter.mTextReadCache;
	}

	int start() {
		return cache().GetCurPageFirstWordPos();
	}

	int end() {
		return cache().GetCurPageLastWordPos();
	}

	/** A character of the current page, by page-relative index. */
	Rect rect(int index) {
		// The index is relative to the current page's first character, not to the book.
		return cache().GetCurPageTextArry(start()).get(index).GetRect();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			// MOVE and UP reuse the last DOWN's time so the view sees them as one gesture.
			downTime = now;
		}
		scan().dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
		idle();
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void swipe(float fromX, float toX) {
		float y = scan().getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, fromX, y);
		// A single MOVE halfway along so the view sees a drag before the UP.
		touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
		touch(MotionEvent.ACTION_UP, toX, y);
	}

	/** Long-presses the first character and drags to the last; the select bar then shows. */
	void select(int first, int last) {
		touch(MotionEvent.ACTION_DOWN, rect(first).centerX(), rect(first).centerY());
		// Advances the clock one second so the long-press fires before the finger moves.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(MotionEvent.ACTION_MOVE, rect(last).centerX(), rect(last).centerY());
		touch(MotionEvent.ACTION_UP, rect(last).centerX(), rect(last).centerY());
	}

	/** A shown view of the activity or of one of its popups, or null. */
	View find(int id) {
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		// Popups are windows of their own, so every root the window manager holds is searched.
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			View view = root.findViewById(id);
			if (view != null && view.isShown()) {
				return view;
			}
		}
		return null;
	}

	void click(int id) {
		// The view must be shown; find gives null otherwise and this throws.
		find(id).performClick();
		idle();
	}

	/** The reader as drawn on screen. */
	Bitmap screen() {
		View view = scan();
		// Needs a laid-out view: createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Pixels in the rect clearly redder than they are green. */
	static int reddish(Bitmap bitmap, Rect rect) {
		int count = 0;
		for (int x = rect.left; x < rect.right; x++) {
			for (int y = rect.top; y < rect.bottom; y++) {
				int pixel = bitmap.getPixel(x, y);
				// A difference over 60 means, for example, 200 red against 100 green counts, while
				// any grey never does.
				count += Color.red(pixel) - Color.green(pixel) > 60 ? 1 : 0;
			}
		}
		return count;
	}

	/** Pixels in the rect clearly apart from the page background (taken at the left margin). */
	int ink(Bitmap bitmap, Rect rect) {
		// The pixel at x = 1, mid height, is taken as background, so the left margin must be empty
		// there.
		int back = bitmap.getPixel(1, bitmap.getHeight() / 2);
		int count = 0;
		for (int x = rect.left; x < rect.right; x++) {
			for (int y = rect.top; y < rect.bottom; y++) {
				int pixel = bitmap.getPixel(x, y);
				// Summed channel distance over 40, e.g. 20 on each of three channels counts (60).
				count += Math.abs(Color.red(pixel) - Color.red(back)) + Math.abs(Color.green(pixel) - Color.green(back))
						+ Math.abs(Color.blue(pixel) - Color.blue(back)) > 40 ? 1 : 0;
			}
		}
		return count;
	}
}
