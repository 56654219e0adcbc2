/*
 * Robolectric tests that start the PDF activity on a one-page 300 by 400 PDF and drive its reader
 * view with dispatched touches. They check selection indexes, the note XML stored for book "1"
 * page "1", and pixels of the drawn page. writePdf() saves the file, starts the activity, takes
 * the reader from a static field and waits in settle() until a static load flag is set. cx and cy
 * turn page units into the reader's coordinates from the displayed page's position and zoom, and
 * touch() runs the main looper after each event so work the view posts is done before the next
 * step.
 */
package com.zalratec.bookreadpdf.bookreadslideview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ycan.PDFFileLib;
import com.ycan.PDFText;
import com.ycanfunc.booknote.ParseNoteXml;
import com.ycanfunc.database.dao.BookNoteDao;
import com.zalratec.ycanbookreader.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/** Selection, tapping and dragging notes, and drawing, through YcanPDFReaderView's own touch handling, in the viewer the activity starts. */
@RunWith(RobolectricTestRunner.class)
public class PDFInteractionTest {
	private String path;
	private Activity activity;
	private YcanPDFReaderView reader;
	/**
	 * Collects the arguments the tip-bar callback receives in the last test.
	 */
	private final List<String> tipBar = new ArrayList<String>();

	@Before
	public void writePdf() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.pdf");
		try (PDDocument doc = new PDDocument()) {
			// A 300 by 400 page with 24-point text at (30, 340), counted from the bottom edge, so
			// the line is near the top.
			PDPage page = new PDPage(new PDRectangle(300, 400));
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
				cs.newLineAtOffset(30, 340);
				cs.showText("Hello world");
				cs.endText();
			}
			doc.save(file);
		}
		path = file.getAbsolutePath();
		activity = Robolectric.buildActivity(BookReadPDFViewShow.class,
				new Intent().putExtra("path", path).putExtra("bookId", "1")).setup().get();
		// The activity's reader is read back through this static field once setup() has built it.
		reader = YcanPDFReaderView.ycanPDFreaderView;
		settle();
	}

	/** Waits for the displayed page's render and text. */
	private void settle() throws InterruptedException {
		// The loop polls the load flag at most 200 times with real 20 ms sleeps, about four
		// seconds; it gives up without failing, so a slow load shows as a later assertion failure.
		YcanPDFPageView.SetLoadcomplete();
		for (int i = 0; i < 200 && YcanPDFPageView.GetLoadcomplete() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The extra half second of looper time lets the work posted after loading run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private YcanPDFPageView page() {
		return (YcanPDFPageView) reader.getDisplayedView();
	}

	private PDFText ch(int i) {
		// Characters of page 1 as the viewer extracted them; coordinates are in page units.
		return YcanPDFPageView.GetCurPageTextArry(1).get(i);
	}

	/**
	 * indexOf returns the first match; it has no bound, so a missing string ends in an
	 * IndexOutOfBoundsException from the list.
	 */
	private int indexOf(String s) {
		for (int i = 0; ; i++)
			if (ch(i).GetStrText().equals(s))
				return i;
	}

	/** Client x, y of a point in page units. */
	private float cx(float x) {
		// With the page at left 0 and zoom 2, page x 40 becomes reader x 80.
		return page().getLeft() + x * page().GetZoom();
	}

	private float cy(float y) {
		return page().getTop() + y * page().GetZoom();
	}

	/**
	 * The down time shared by every event of one gesture; only ACTION_DOWN sets it.
	 */
	private long down;

	private void touch(int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN)
			down = SystemClock.uptimeMillis();
		// SystemClock moves only when a test calls idleFor, so a tap's DOWN and UP carry the same
		// time; the long-press test advances it a second between them.
		reader.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(MotionEvent.ACTION_MOVE, x1, y1);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	private List<Map<String, Object>> notes() {
		return new BookNoteDao(activity).findPageNumList("1", "1");
	}

	private ParseNoteXml note(int i) {
		ParseNoteXml xml = new ParseNoteXml(activity);
		xml.ParseNoteXmlData(notes().get(i).get("context").toString());
		return xml;
	}

	private List<Float> points(int i) {
		List<Float> pts = new ArrayList<Float>();
		// Splitting on "<X>" and "<Y>" leaves each number at the head of a piece ending in "</":
		// "<X>100</X><Y>200</Y>" gives 100 and 200. Values are rounded to three decimals.
		for (String x : note(i).GetXmlData().split("<[XY]>"))
			if (x.contains("</"))
				pts.add(Math.round(Float.parseFloat(x.substring(0, x.indexOf("</"))) * 1000) / 1000f);
		return pts;
	}

	private Bitmap shot() {
		Bitmap bm = Bitmap.createBitmap(page().getWidth(), page().getHeight(), Bitmap.Config.ARGB_8888);
		page().draw(new Canvas(bm));
		return bm;
	}

	private static boolean red(int pixel) {
		// Strong red with green and blue both below 180 counts as the note colour.
		return Color.red(pixel) > 200 && Color.green(pixel) < 180 && Color.blue(pixel) < 180;
	}

	@Test
	public void longPressSelectsAndTheEndHandleExtends() {
		int h = indexOf("H"), w = indexOf("w");
		float x = (ch(h).GetTextLeft() + ch(h).GetTextRight()) / 2, y = (ch(h).GetTextTop() + ch(h).GetTextBottom()) / 2;
		touch(MotionEvent.ACTION_DOWN, cx(x), cy(y));
		// Holding the finger down for a second of looper time makes the press a long press, which
		// selects the character under it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(MotionEvent.ACTION_UP, cx(x), cy(y));
		assertEquals(Arrays.asList(h, h), reader.GetSelectTextIndex());
		float z = page().GetZoom();
		// The selection box is the character's box scaled by the zoom, in the page view's pixels,
		// not offset by the page's position.
		assertEquals(Arrays.asList(ch(h).GetTextLeft() * z, ch(h).GetTextTop() * z, ch(h).GetTextRight() * z,
				ch(h).GetTextBottom() * z), reader.GetSelectTextPoint());

		// The end handle hangs under the selected character; dragged onto "w" it takes the end there.
		float hy = ch(h).GetTextBottom() + 4 / z;
		drag(cx(x), cy(hy), cx(ch(w).GetTextLeft() + 2), cy(y));
		assertEquals(Arrays.asList(h, w), reader.GetSelectTextIndex());
	}

	@Test
	public void strokesBecomeNotesThatMoveWhenChecked() throws Exception {
		reader.setMode(YcanPDFReaderView.Mode.Drawing);
		reader.setdrawMode(13);
		drag(cx(40), cy(150), cx(120), cy(150));
		// pencildone(true) ends the Type 13 stroke before the mode is set again for Type 4; the
		// stored Type 13 points then end with the (-1, -1) marker checked below.
		reader.pencildone(true);
		reader.setMode(YcanPDFReaderView.Mode.Drawing);
		reader.setdrawMode(4);
		drag(cx(100), cy(200), cx(200), cy(300));
		assertEquals("13", note(0).GetAttributeValue("Type"));
		assertTrue(note(0).GetXmlData().endsWith("<Point><X>-1</X><Y>-1</Y></Point>"));
		assertEquals("4", note(1).GetAttributeValue("Type"));
		// The Type 4 note keeps just the press and release points in page units; the midpoint move
		// is not stored.
		assertEquals(Arrays.asList(100f, 200f, 200f, 300f), points(1));
		Bitmap bm = shot();
		float z = page().GetZoom();
		// Page points (80, 150), on the first stroke, and (100, 250), checked for the second note,
		// must both be drawn red.
		assertTrue(red(bm.getPixel((int) (80 * z), (int) (150 * z))));
		assertTrue(red(bm.getPixel((int) (100 * z), (int) (250 * z))));

		// A tap inside the second note checks it, so the page's checked note id becomes that
		// note's NoteID.
		tap(cx(150), cy(250));
		String id = note(1).GetAttributeValue("NoteID");
		assertEquals(Long.parseLong(id), page().getChecknoteId());
		// Dragging a checked note shifts its stored points by the view offset over the zoom: at
		// zoom 2, x 100 becomes 115 and y 300 becomes 310.
		drag(cx(150), cy(250), cx(150) + 30, cy(250) + 20);
		assertEquals(100 + 30 / z, points(1).get(0), 0.01);
		assertEquals(300 + 20 / z, points(1).get(3), 0.01);
		bm = shot();
		assertTrue(red(bm.getPixel((int) (100 * z) + 30, (int) (250 * z) + 20)));
	}

	/** Pixels of the note tip's colour in the box where a tip drawn at left, centred on y, lies. */
	private int tipPixels(Bitmap bm, int left, int y) {
		// The reference colour is the tip image's pixel at x 1, half height. A pixel counts when
		// its summed channel difference is under 30, within a box 2 pixels wider on each side;
		// only the left bound is clamped to the bitmap.
		Bitmap tip = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.notetip);
		int c = tip.getPixel(1, tip.getHeight() / 2), count = 0;
		for (int x = Math.max(0, left - 2); x < left + tip.getWidth() + 2; x++)
			for (int v = y - tip.getHeight() / 2 - 2; v < y + tip.getHeight() / 2 + 2; v++) {
				int p = bm.getPixel(x, v);
				count += Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c))
						+ Math.abs(Color.blue(p) - Color.blue(c)) < 30 ? 1 : 0;
			}
		return count;
	}

	@Test
	public void aDrawingsTipSitsAtItsLowestPointAlsoWhileDragged() throws Exception {
		reader.setMode(YcanPDFReaderView.Mode.Drawing);
		reader.setdrawMode(1);
		// a line drawn upward: its first point is the lowest
		drag(cx(100), cy(300), cx(200), cy(200));
		// Adding the note text "n" to the drawn line gives it a note, which is what makes a tip
		// appear.
		new ParseNoteXml(activity).EditBookNotes("1", note(0).GetAttributeValue("NoteID"),
				notes().get(0).get("id").toString(), "1", "n", 0, 0);
		float z = page().GetZoom();
		// The line's first point (100, 300) is its lowest, in view pixels.
		int x = (int) (100 * z), y = (int) (300 * z);
		Bitmap bm = shot();
		assertTrue(tipPixels(bm, x, y) > 0);
		// Nothing tip-coloured at the left edge, at the same height, shows the tip is placed by
		// the point and not by the page margin.
		assertEquals(0, tipPixels(bm, 0, y));
		// The tap checks the note first; the drag then stays held, so the screenshot shows the tip
		// during the move.
		tap(cx(150), cy(250));
		touch(MotionEvent.ACTION_DOWN, cx(150), cy(250));
		touch(MotionEvent.ACTION_MOVE, cx(150) + 30, cy(250) + 20);
		assertTrue(tipPixels(shot(), x + 30, y + 20) > 0);
		touch(MotionEvent.ACTION_UP, cx(150) + 30, cy(250) + 20);
	}

	/** Puts a text stamp at x, y in page units: the tap opens its box, a tap elsewhere finishes it. */
	private void stamp(float x, float y) {
		// In mode 16 a tap opens a text box as a child of the page view; a tap at (150, 350) away
		// from it stores the stamp.
		reader.setMode(YcanPDFReaderView.Mode.Drawing);
		reader.setdrawMode(16);
		tap(cx(x), cy(y));
		editText().setText("Stamp");
		tap(cx(150), cy(350));
	}

	@Test
	public void textStampIsStoredAndEdited() {
		stamp(50, 200);
		assertEquals("16", note(0).GetAttributeValue("Type"));
		assertEquals("Stamp", note(0).GetAttributeValue("PutText"));

		// Reopening the stamp must fill the box with the stored text, and the next outside tap
		// saves the edited text.
		reader.onputtextedit("1", note(0).GetAttributeValue("NoteID"));
		assertEquals("Stamp", editText().getText().toString());
		editText().setText("Edited");
		tap(cx(150), cy(350));
		assertEquals("Edited", note(0).GetAttributeValue("PutText"));
	}

	@Test
	public void textStampWithNoRoomLeftIsDrawnAndDragged() {
		// x 299 is one unit from the right edge of the 300-wide page, leaving no room for the text
		// on its line.
		stamp(299, 200);
		assertEquals("Stamp", note(0).GetAttributeValue("PutText"));
		// drawn at the page's edge, a glyph a line
		shot();
		float z = page().GetZoom();
		tap(cx(299), cy(200));
		assertEquals(Long.parseLong(note(0).GetAttributeValue("NoteID")), page().getChecknoteId());
		drag(cx(299), cy(200), cx(299) - 100, cy(200));
		// A 100-pixel leftward drag moves the stamp's stored x by 100 over the zoom.
		assertEquals(299 - 100 / z, points(0).get(0), 0.01);
	}

	private EditText editText() {
		ViewGroup v = page();
		for (int i = 0; i < v.getChildCount(); i++)
			if (v.getChildAt(i) instanceof EditText)
				return (EditText) v.getChildAt(i);
		// Callers use the result directly, so a page with no text box open ends in a
		// NullPointerException.
		return null;
	}

	@Test
	public void tapOnANotesTipReachesTheTipBar() throws Exception {
		// A reader like the activity's, which also hears the tip bar.
		PDFFileLib core = new PDFFileLib();
		// A reader built the way the activity builds it, with the tip-bar callback overridden to
		// record its arguments.
		reader = new YcanPDFReaderView(activity, "1") {
			@Override
			protected void onClickNoteTipBar(String strType, String strNoteId, String strNotes, String strSelText,
					String strBookDaoId, Vector<Float> Endpt) {
				tipBar.addAll(Arrays.asList(strType, strNoteId, strNotes, strSelText, Endpt.toString()));
			}
		};
		reader.setAdapter(new YcanPDFPageAdapter(activity, core, core.OpenFile(path), "1"));
		activity.setContentView(reader);
		// The new reader replaces the content view, so the load wait runs again for its page.
		settle();
		int o = indexOf("o");
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("bookId", "1");
		row.put("pageNum", "1");
		row.put("annotationIndex", "1");
		row.put("serverId", "-1");
		// A Type 9 note over "Hello" whose points run from (30, 40) to (90, 60) and whose note
		// text is "mine".
		row.put("context", "<Comments><Comment PageNum=\"1\" Type=\"9\" Color=\"130,255,0,0\" LineWidth=\"5\""
				+ " SelTextPos=\"0," + o + "\" NoteID=\"1\" SelText=\"Hello\"><![CDATA[<Point><X>30</X><Y>40</Y>"
				+ "</Point><Point><X>90</X><Y>60</Y></Point><Notes>mine</Notes>]]></Comment></Comments>");
		new BookNoteDao(activity).add(row);
		// y is the middle of the "o" box with each part truncated to whole page units.
		float y = (int) ch(o).GetTextTop() + (int) (ch(o).GetTextBottom() - ch(o).GetTextTop()) / 2;
		// The tap lands 3 reader pixels right of the end of "o", where the note's tip is drawn.
		tap(cx((int) ch(o).GetTextRight()) + 3, cy(y));
		float z = page().GetZoom();
		// The end point passed to the tip bar is the last stored point scaled by the zoom and
		// mapped to client coordinates by PageToClient.
		assertEquals(Arrays.asList("9", "1", "mine", "Hello", page().PageToClient(90 * z, 60 * z).toString()),
				tipBar);
	}
}
