package com.zalratec.bookreadtxt.bookslidview;

import static com.zalratec.bookreadtxt.bookslidview.TxtReader.TEXT;
import static com.zalratec.bookreadtxt.bookslidview.TxtReader.chapter;
import static com.zalratec.bookreadtxt.bookslidview.TxtReader.reddish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.ycanfunc.database.dao.BookNoteDao;
import com.zalratec.ycanbookreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The rules the TXT jobs rest on: page limits, refreshes keeping the start, the selection, notes at page ends. */
@RunWith(RobolectricTestRunner.class)
public class ScanViewRulesTest {

	@Test
	public void noTurnBeforeTheFirstPage() throws Exception {
		TxtReader r = new TxtReader("-1");
		int end = r.end();
		// A rightward swipe and a tap on the left edge both ask for the previous page; on the
		// first page neither may move it.
		r.swipe(20, 300);
		r.tap(20, 235);
		assertEquals(0, r.start());
		assertEquals(end, r.end());
		// A leftward swipe turns forward; the next page starts at this page's end, so the end
		// offset is exclusive.
		r.swipe(300, 20);
		assertEquals(end, r.start());
	}

	@Test
	public void noTurnPastTheLastPageAndBackStillWorks() throws Exception {
		TxtReader r = new TxtReader(String.valueOf(chapter(2)));
		// Capped at ten turns so a turn that never advances fails at the assert below instead of
		// looping.
		for (int i = 0; i < 10 && r.end() < TEXT.length(); i++) {
			r.tap(300, 235);
		}
		int last = r.start();
		assertEquals(TEXT.length(), r.end());
		r.swipe(300, 20);
		assertEquals(last, r.start());
		// A tap on the left goes back; that page must end exactly where the last page starts.
		r.tap(20, 235);
		assertEquals(last, r.end());
		r.tap(300, 235);
		assertEquals(last, r.start());
	}

	@Test
	public void aSettingsRefreshKeepsTheStartAndRelaysTheNeighbours() throws Exception {
		TxtReader r = new TxtReader(String.valueOf(chapter(1)));
		int end = r.end();
		// A tap in the middle opens the menu that the following clicks use.
		r.tap(160, 235);
		r.click(R.id.lly_bookreadmenurotate);
		// A bigger font fits fewer characters, but the page must still begin at the chapter's
		// first character.
		r.click(R.id.Iv_bookreadmenumorefontsizebig);
		assertEquals(chapter(1), r.start());
		assertTrue(r.end() < end);
		r.click(R.id.Iv_bookreadmenumorelineSpacingbig);
		assertEquals(chapter(1), r.start());
		end = r.end();
		// The neighbours are laid out again too: the next page starts at the new end, and going
		// back returns to the same start.
		r.swipe(300, 20);
		assertEquals(end, r.start());
		r.swipe(20, 300);
		assertEquals(chapter(1), r.start());
	}

	@Test
	public void selectionKeepsItsEndsInOrderAndAHandleDragsItsEnd() throws Exception {
		TxtReader r = new TxtReader("-1");
		// Dragged backwards, from 28 to 23; the indices must still come back in ascending order.
		r.select(28, 23);
		ScanView scan = r.scan();
		assertEquals(Arrays.asList(23, 28), scan.GetSelectTextIndex());
		Rect first = r.rect(23);
		Rect last = r.rect(28);
		// The select points are the first character's top-left and the last character's
		// bottom-right.
		assertEquals(Arrays.asList((float) first.left, (float) first.top, (float) last.right, (float) last.bottom), scan.GetSelectTextPoint());
		assertNotNull(r.find(R.id.rly_popselecthighlight));
		// the handle below the last character picks that end up again; the magnifier shows while dragging
		r.touch(MotionEvent.ACTION_DOWN, last.centerX(), last.bottom + 12);
		assertNull(r.find(R.id.rly_popselecthighlight));
		r.touch(MotionEvent.ACTION_MOVE, r.rect(30).centerX(), r.rect(30).centerY());
		Bitmap dragging = r.screen();
		r.touch(MotionEvent.ACTION_UP, r.rect(30).centerX(), r.rect(30).centerY());
		assertEquals(Arrays.asList(23, 30), scan.GetSelectTextIndex());
		// 210 x 130, kept 10 px from the left edge, one height below the finger when there is no room above
		Rect glass = new Rect(10, r.rect(30).centerY() + 130, 220, r.rect(30).centerY() + 260);
		// The magnifier is drawn only while dragging, so the same area must hold at least 500 more
		// ink pixels then than after release.
		assertTrue(r.ink(dragging, glass) > r.ink(r.screen(), glass) + 500);
		// a press elsewhere ends the selection
		r.tap(160, 400);
		assertEquals(0, scan.GetSelectTextIndex().size());
		assertNull(r.find(R.id.rly_popselecthighlight));
	}

	/** Stores a note as the reader does, with its absolute "start,end" (a later layout can move a page end onto it). */
	private static void addNote(TxtReader r, int id, String type, int start, int end) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("bookId", "7");
		row.put("pageNum", "-1");
		row.put("serverId", "-1");
		row.put("annotationIndex", String.valueOf(id));
		// SelTextPos may run backwards (end before start); the reader must order it itself.
		row.put("context", "<Comments><Comment PageNum=\"-1\" Type=\"" + type + "\" Color=\"130,255,0,0\" LineWidth=\"5\""
				+ " LineStyle=\"0\" SelTextPos=\"" + start + "," + end + "\" NoteID=\"" + id + "\" SelText=\"x\"><![CDATA["
				+ "<Point><X>0</X><Y>0</Y></Point><Point><X>1</X><Y>1</Y></Point>]]></Comment></Comments>");
		new BookNoteDao(r.activity).add(row);
	}

	@Test
	public void notesAtPageEndsAreDrawnOnTheirPartAndTapsPassOthers() throws Exception {
		TxtReader r = new TxtReader("-1");
		// Records the exclusive ends of pages 1 to 3, then goes back to page 1.
		int end1 = r.end();
		r.swipe(300, 20);
		int end2 = r.end();
		r.swipe(300, 20);
		int end3 = r.end();
		r.swipe(20, 300);
		r.swipe(20, 300);
		// ending at the page's end (exclusive), as a highlight and as an underline
		addNote(r, 1, "9", end1 - 3, end1);
		addNote(r, 2, "10", end1 - 20, end1);
		// starting at the next page's first character
		addNote(r, 3, "9", end1, end1 + 2);
		// made backwards over the end of page 1 and the start of page 2
		addNote(r, 4, "9", end1 + 6, end1 - 4);
		// from the end of page 2 to the end of page 3: all of page 3
		addNote(r, 5, "9", end2 - 2, end3);
		r.scan().refreshPage();
		// The end is exclusive, so the page's last character is at index end - start - 1.
		int last = r.end() - r.start() - 1;
		assertTrue(reddish(r.screen(), r.rect(last)) > 50);
		// Character 5 of page 1 lies under no note, so the tap must not open the note's delete
		// popup.
		r.tap(r.rect(5).centerX(), r.rect(5).centerY());
		assertNull(r.find(R.id.rly_popbooknotedelete));
		r.swipe(300, 20);
		// Page 2's index 5 is offset end1 + 5, inside the backwards note 4 (end1 - 4 up to end1 +
		// 6).
		assertTrue(reddish(r.screen(), r.rect(5)) > 50);
		r.swipe(300, 20);
		// Note 5 runs to end3, so every character of page 3 is covered.
		assertTrue(reddish(r.screen(), r.rect(20)) > 50);
	}
}
