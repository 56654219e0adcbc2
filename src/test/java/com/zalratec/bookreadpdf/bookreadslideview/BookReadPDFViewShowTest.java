/*
 * Robolectric tests that build a two-page PDF with PDFBox, open the PDF viewer activity on it and
 * check what the reader view draws and how it answers touches. Each test starts the activity
 * through open(). open() runs the main looper so the page render posted from the inline executor
 * has landed. Drawing checks render a view into a bitmap and count the pixels in a box whose
 * colour passes one of the predicates. The touch helpers give every MotionEvent an explicit time,
 * so fling speed and tap length are fixed. Bookmark and note rows are written through the DAOs
 * before open(), so the viewer finds them when it loads the pages.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ycan.PDFText;
import com.ycanfunc.database.dao.BookMarkDao;
import com.ycanfunc.database.dao.BookNoteDao;
import com.zalratec.ycanbookreader.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

@RunWith(RobolectricTestRunner.class)
public class BookReadPDFViewShowTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each predicate reads only one or two channels: a pure red pixel (255,0,0) passes DARK,
	 * NOT_WHITE and RED, while white (255,255,255) passes none of them.
	 */
	private static final IntPredicate DARK = c -> Color.green(c) < 100;
	private static final IntPredicate NOT_WHITE = c -> Color.green(c) < 250;
	private static final IntPredicate RED = c -> Color.red(c) > Color.blue(c) + 40;

	private File pdf;

	@Before
	public void setUp() throws Exception {
		// Page rendering runs on the calling thread; its result is posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The TemporaryFolder rule deletes this file after each test, so every test writes its own
		// copy.
		pdf = folder.newFile("two.pdf");
		try (PDDocument doc = new PDDocument()) {
			// Each page has one line of 48-point Helvetica placed at (72, 650) in PDF units, which
			// count up from the bottom edge, so the text sits near the top of the default page.
			for (String text : new String[] {"Hello world", "Second page"}) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
					s.beginText();
					s.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 48);
					s.newLineAtOffset(72, 650);
					s.showText(text);
					s.endText();
				}
			}
			doc.save(pdf);
		}
	}

	private YcanPDFReaderView open() {
		// The book id "7" is the same key the DAO rows and lookups in the tests below use.
		Intent intent = new Intent().putExtra("path", pdf.getPath()).putExtra("bookId", "7");
		// setup() takes the activity through create, start and resume, so its content view exists
		// before the looper is run.
		Activity activity = Robolectric.buildActivity(BookReadPDFViewShow.class, intent).setup().get();
		idle(0);
		// The reader view must be the first child of the content frame, or this cast throws
		// ClassCastException.
		return (YcanPDFReaderView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void idle(long millis) {
		// idleFor moves the paused clock forward and runs what falls due, then idle() runs
		// anything those tasks posted for the current time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap pixels(View v) {
		// The bitmap takes the view's laid-out size; a view with zero width or height makes
		// createBitmap throw IllegalArgumentException.
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return bm;
	}

	/** The first word's box ("Hello", characters 0 to 4) in the page view's pixels. */
	private static RectF firstWord(YcanPDFPageView v) {
		// Character boxes come back in page units and are scaled by the zoom into view pixels;
		// indexes 0 and 4 are the first and last letters of "Hello".
		List<PDFText> chars = YcanPDFPageView.GetCurPageTextArry(1);
		float z = v.GetZoom();
		return new RectF(chars.get(0).GetTextLeft() * z, chars.get(0).GetTextTop() * z,
				chars.get(4).GetTextRight() * z, chars.get(4).GetTextBottom() * z);
	}

	/** Pixels in the box whose colour passes the test. */
	private static int count(Bitmap bm, RectF box, IntPredicate test) {
		// The scan is half-open after truncation to int: a box from 10.7 to 20.2 visits x = 10 to
		// 19. The box must lie inside the bitmap, or getPixel throws.
		int n = 0;
		for (int x = (int) box.left; x < (int) box.right; x++)
			for (int y = (int) box.top; y < (int) box.bottom; y++) {
				if (test.test(bm.getPixel(x, y)))
					n++;
			}
		return n;
	}

	private static void touch(View v, int action, float x, float y, long time) {
		// downTime and metaState are 0; only the event time varies, and the reader's velocity
		// tracking reads it.
		MotionEvent e = MotionEvent.obtain(0, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void showsFirstPageWithItsText() {
		YcanPDFReaderView reader = open();
		YcanPDFPageView page = (YcanPDFPageView) reader.getDisplayedView();
		assertEquals(0, reader.getDisplayedViewIndex());
		assertEquals(1, page.getPage());
		assertEquals(reader.getWidth(), page.getWidth());
		Bitmap bm = pixels(page);
		RectF word = firstWord(page);
		// At least one box pixel in twenty must be dark: a 100 by 40 box needs more than 200.
		assertTrue(count(bm, word, DARK) > word.width() * word.height() / 20);
		// Below the text line the page is blank.
		word.offset(0, word.height() * 2);
		assertEquals(0, count(bm, word, DARK));
	}

	@Test
	public void flingAndMarginTapsTurnPages() {
		YcanPDFReaderView reader = open();
		float y = reader.getHeight() / 2f;
		// A 60-pixel leftward move in 30 ms (see swipe), released while still moving, counts as a
		// fling to the next page.
		swipe(reader, 200, 140, y);
		// The second of looper time lets the page settle, so getLeft() below reads 0 once the new
		// page is fully in place.
		idle(1000);
		assertEquals(1, reader.getDisplayedViewIndex());
		assertEquals(2, ((YcanPDFPageView) reader.getDisplayedView()).getPage());
		assertEquals(0, reader.getDisplayedView().getLeft());

		// A tap 5 pixels from the left edge turns back a page, and one 5 pixels from the right
		// edge turns forward.
		tap(reader, 5, y);
		assertEquals(0, reader.getDisplayedViewIndex());
		tap(reader, reader.getWidth() - 5, y);
		assertEquals(1, reader.getDisplayedViewIndex());
		// A tap in the middle turns no page.
		tap(reader, reader.getWidth() / 2f, y);
		assertEquals(1, reader.getDisplayedViewIndex());
	}

	@Test
	public void lineLiftedWhileMovingStaysOnItsPage() {
		YcanPDFReaderView reader = open();
		float y = reader.getHeight() / 2f;
		tap(reader, reader.getWidth() - 5, y);
		// In drawing mode the same kind of quick move, here rightward, draws a line instead of
		// turning the page; releasing it while moving must not fling back to page 1.
		reader.setMode(YcanPDFReaderView.Mode.Drawing);
		reader.setdrawMode(1);
		swipe(reader, 200, 300, y);
		idle(1000);
		assertEquals(1, reader.getDisplayedViewIndex());
		// The lookup takes the book id and the 1-based page number, both as strings; exactly one
		// note must land on page 2.
		assertEquals(1, new BookNoteDao(reader.getContext()).findPageNumList("7", "2").size());
	}

	/** A quick sideways move, lifted while still moving. */
	private static void swipe(View v, float fromX, float toX, float y) {
		// For 200 to 140 the events go 200, 180, 140, 140 at t, t+10, t+20 and t+30, so the finger
		// still moves just before UP.
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, fromX, y, t);
		touch(v, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) / 3, y, t + 10);
		touch(v, MotionEvent.ACTION_MOVE, toX, y, t + 20);
		touch(v, MotionEvent.ACTION_UP, toX, y, t + 30);
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, x, y, t);
		touch(v, MotionEvent.ACTION_UP, x, y, t + 50);
		// Idling after UP lets any page turn the tap started finish before the caller asserts.
		idle(1000);
	}

	@Test
	public void pinchZoomsTheDisplayedPage() {
		YcanPDFReaderView reader = open();
		YcanPDFPageView page = (YcanPDFPageView) reader.getDisplayedView();
		float zoom = page.GetZoom();
		float x = reader.getWidth() / 2f, mid = reader.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		pinch(reader, MotionEvent.ACTION_DOWN, t, x, mid, 1);
		// The pointer index 1 is shifted into the action bits, so this is the second finger going
		// down; both fingers start 100 pixels from mid.
		pinch(reader, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, x, mid, 100);
		// The half gap grows from 110 to 200 in ten steps, so the finger spread doubles from 200
		// to 400 pixels.
		for (int i = 1; i <= 10; i++)
			pinch(reader, MotionEvent.ACTION_MOVE, t + i * 10, x, mid, 100 + i * 10);
		pinch(reader, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 120, x, mid, 200);
		pinch(reader, MotionEvent.ACTION_UP, t + 130, x, mid, 1);
		idle(1000);
		// A doubled spread must give more than 1.5 times the starting zoom, and the page must grow
		// wider than the reader.
		assertTrue(page.GetZoom() > zoom * 1.5f);
		assertTrue(page.getWidth() > reader.getWidth());
	}

	/** Two fingers half apart above and below (x, mid); one finger for DOWN and UP. */
	private static void pinch(View v, int action, long time, float x, float mid, float half) {
		// DOWN and UP carry one pointer; every other action carries both.
		int n = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x;
			// A lone pointer sits at mid-100, where pointer 0 stands while the half gap is 100.
			coords[i].y = n == 1 ? mid - 100 : mid + (i == 0 ? -half : half);
		}
		// The arguments after the coordinates are metaState, buttonState, x and y precision 1,
		// deviceId, edgeFlags, source and flags, all left at zero except the precisions.
		MotionEvent e = MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void bookmarkMarksItsPageOnly() {
		// A bookmark row for page 2 of book "7", stored before the viewer opens so it is drawn
		// when the pages load.
		Map<String, Object> mark = new HashMap<String, Object>();
		mark.put("bookId", "7");
		mark.put("pageNum", "2");
		mark.put("createTime", "2024-01-01 00:00:00");
		mark.put("content", "");
		new BookMarkDao(RuntimeEnvironment.getApplication()).add(mark);
		YcanPDFReaderView reader = open();
		View first = reader.getView(0), second = reader.getView(1);
		// The 30-pixel square in each page's top-right corner is where the mark must show: page 1
		// stays pure white there and page 2 does not.
		RectF corner = new RectF(first.getWidth() - 30, 0, first.getWidth(), 30);
		assertEquals(0, count(pixels(first), corner, NOT_WHITE));
		assertTrue(count(pixels(second), corner, NOT_WHITE) > 0);
	}

	@Test
	public void highlightIsDrawnOverItsWord() {
		// A Type 9 note on page 1 whose SelTextPos "0,4" spans the characters of "Hello".
		Map<String, Object> note = new HashMap<String, Object>();
		note.put("bookId", "7");
		note.put("pageNum", "1");
		note.put("serverId", "-1");
		note.put("annotationIndex", "1");
		note.put("context", "<Comments><Comment PageNum=\"1\" Type=\"9\" Color=\"120,255,0,0\" LineWidth=\"2\""
				+ " SelTextPos=\"0,4\" NoteID=\"1\" SelText=\"Hello\"><![CDATA[<Point><X>0</X><Y>0</Y></Point>"
				+ "<Point><X>1</X><Y>1</Y></Point>]]></Comment></Comments>");
		new BookNoteDao(RuntimeEnvironment.getApplication()).add(note);
		YcanPDFPageView page = (YcanPDFPageView) open().getDisplayedView();
		Bitmap bm = pixels(page);
		RectF word = firstWord(page);
		// More than half of the word's box must come out red.
		assertTrue(count(bm, word, RED) > word.width() * word.height() / 2);
		// The next word ("world") is left plain.
		word.offset(word.width() * 1.3f, 0);
		assertEquals(0, count(bm, word, RED));
	}

	@Test
	public void fileThatIsNoPdfToastsAndFinishes() throws Exception {
		// The file has a .pdf name but holds plain text, so opening it must fail.
		File text = folder.newFile("book.pdf");
		try (FileWriter w = new FileWriter(text)) {
			w.write("plain text");
		}
		Intent intent = new Intent().putExtra("path", text.getPath()).putExtra("bookId", "7");
		Activity activity = Robolectric.buildActivity(BookReadPDFViewShow.class, intent).setup().get();
		// On failure the activity shows the fileopenfailed toast and finishes during setup.
		assertEquals(activity.getString(R.string.fileopenfailed), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
