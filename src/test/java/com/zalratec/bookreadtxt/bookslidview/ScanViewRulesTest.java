package com.zalratec.bookreadtxt.bookslidview;

import static com.zalratec.bookreadtxt.bookslidview.TxtReader.TEXT;
import static com.zalratec.bookreadtxt.bookslidview.TxtReader.chapter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.zalratec.ycanbookreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules the TXT jobs rest on: page limits, refreshes keeping the start, the selection. */
@RunWith(RobolectricTestRunner.class)
public class ScanViewRulesTest {

	@Test
	public void noTurnBeforeTheFirstPage() throws Exception {
		TxtReader r = new TxtReader("-1");
		int end = r.end();
		r.swipe(20, 300);
		r.tap(20, 235);
		assertEquals(0, r.start());
		assertEquals(end, r.end());
		r.swipe(300, 20);
		assertEquals(end, r.start());
	}

	@Test
	public void noTurnPastTheLastPageAndBackStillWorks() throws Exception {
		TxtReader r = new TxtReader(String.valueOf(chapter(2)));
		for (int i = 0; i < 10 && r.end() < TEXT.length(); i++) {
			r.tap(300, 235);
		}
		int last = r.start();
		assertEquals(TEXT.length(), r.end());
		r.swipe(300, 20);
		assertEquals(last, r.start());
		r.tap(20, 235);
		assertEquals(last, r.end());
		r.tap(300, 235);
		assertEquals(last, r.start());
	}

	@Test
	public void aSettingsRefreshKeepsTheStartAndRelaysTheNeighbours() throws Exception {
		TxtReader r = new TxtReader(String.valueOf(chapter(1)));
		int end = r.end();
		r.tap(160, 235);
		r.click(R.id.lly_bookreadmenurotate);
		r.click(R.id.Iv_bookreadmenumorefontsizebig);
		assertEquals(chapter(1), r.start());
		assertTrue(r.end() < end);
		r.click(R.id.Iv_bookreadmenumorelineSpacingbig);
		assertEquals(chapter(1), r.start());
		end = r.end();
		r.swipe(300, 20);
		assertEquals(end, r.start());
		r.swipe(20, 300);
		assertEquals(chapter(1), r.start());
	}

	@Test
	public void selectionKeepsItsEndsInOrderAndAHandleDragsItsEnd() throws Exception {
		TxtReader r = new TxtReader("-1");
		r.select(28, 23);
		ScanView scan = r.scan();
		assertEquals(Arrays.asList(23, 28), scan.GetSelectTextIndex());
		Rect first = r.rect(23);
		Rect last = r.rect(28);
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
		assertTrue(r.ink(dragging, glass) > r.ink(r.screen(), glass) + 500);
		// a press elsewhere ends the selection
		r.tap(160, 400);
		assertEquals(0, scan.GetSelectTextIndex().size());
		assertNull(r.find(R.id.rly_popselecthighlight));
	}
}
