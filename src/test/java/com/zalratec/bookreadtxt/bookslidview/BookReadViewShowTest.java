/*
 * Robolectric tests that open the TXT reader activity through TxtReader and check page turning,
 * menus, settings, bookmarks, search, notes and the result and sync data it sends. The offset
 * passed to TxtReader selects where reading starts: "-1" or a string of a chapter offset. start()
 * and end() are character offsets into TEXT, so each page turn is checked by the offset it lands
 * on. Drawing checks count ink or reddish pixels in character rectangles or fixed screen boxes.
 * Settings, marks and notes are read back through the DAOs under settings key "0" and book id "7".
 */
package com.zalratec.bookreadtxt.bookslidview;

import static com.zalratec.bookreadtxt.bookslidview.TxtReader.TEXT;
import static com.zalratec.bookreadtxt.bookslidview.TxtReader.chapter;
import static com.zalratec.bookreadtxt.bookslidview.TxtReader.reddish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ycanfunc.booknote.ParseNoteXml;
import com.ycanfunc.database.dao.BookMarkDao;
import com.ycanfunc.database.dao.BookNoteDao;
import com.ycanfunc.database.dao.TxtSettingsDao;
import com.ycanfunc.fileinfo.FileInfoActivity;
import com.ycanfunc.func.BookReadHttpOperate;
import com.zalratec.booknotes.BookNoteEdit;
import com.zalratec.bookreadtxt.TextViewContent;
import com.zalratec.ycanbookreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The TXT reader's uses, each through BookReadViewShow as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class BookReadViewShowTest {
	/**
	 * Screen point used for taps meant to open or close the menu rather than turn a page; the
	 * boxes below assume a 320-pixel-wide screen.
	 */
	private static final int MIDDLE_X = 160;
	private static final int MIDDLE_Y = 235;

	@Test
	public void T1_opensAtTheOffsetAndShowsThePage() throws Exception {
		TxtReader r = new TxtReader(String.valueOf(chapter(1)));
		assertEquals(chapter(1), r.start());
		StringBuilder page = new StringBuilder();
		// Joining the text items of the current page must rebuild exactly TEXT from start() to
		// end(), with nothing skipped or added.
		for (TextViewContent c : r.cache().GetCurPageTextArry(r.start())) {
			page.append(c.GetStrText());
		}
		assertTrue(page.toString().startsWith("第二章 山行1\n　　春眠"));
		assertEquals(TEXT.substring(r.start(), r.end()), page.toString());
		Bitmap screen = r.screen();
		assertTrue(r.ink(screen, r.rect(0)) > 0);
		// title above the text, progress, battery and clock below it
		assertTrue(r.ink(screen, new Rect(0, 0, 320, r.rect(0).top - 2)) > 0);
		assertTrue(r.ink(screen, new Rect(0, 450, 60, 470)) > 0);
		assertTrue(r.ink(screen, new Rect(260, 450, 320, 470)) > 0);
	}

	@Test
	public void T2_swipeAndSideTapsTurnPages() throws Exception {
		TxtReader r = new TxtReader("-1");
		// The next page starts where this one ends, so end() now is the expected start() after one
		// forward turn.
		int second = r.end();
		// A swipe from x 300 to 20 turns forward, one from 20 to 300 turns back; taps at x 300 and
		// 20 at mid height do the same.
		r.swipe(300, 20);
		assertEquals(second, r.start());
		int third = r.end();
		r.tap(300, MIDDLE_Y);
		assertEquals(third, r.start());
		r.swipe(20, 300);
		assertEquals(second, r.start());
		r.tap(20, MIDDLE_Y);
		assertEquals(0, r.start());
		assertTrue(r.ink(r.screen(), r.rect(0)) > 0);
	}

	@Test
	public void T3_chaptersFoundThenButtonsAndSeekbarJump() throws Exception {
		TxtReader r = new TxtReader("-1");
		r.tap(MIDDLE_X, MIDDLE_Y);
		SeekBar seekbar = (SeekBar) r.find(R.id.seekBar_chapter);
		assertTrue(seekbar.isEnabled());
		// A maximum of 2 gives three seekbar positions, one for each chapter, as the catalog's
		// three rows confirm below.
		assertEquals(2, seekbar.getMax());
		r.click(R.id.Iv_bookreadmenunextchapter);
		assertEquals(chapter(1), r.start());
		assertEquals("第二章 山行1", ((TextView) r.find(R.id.Tv_ChapterTitleShow)).getText().toString());
		r.click(R.id.Iv_bookreadmenuprevchapter);
		assertEquals(0, r.start());
		// a drag on the seekbar jumps once it is let go
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekbar).getOnSeekBarChangeListener();
		// The listener is driven by hand around setProgress, as a real drag would call it; the
		// jump comes on stop tracking.
		listener.onStartTrackingTouch(seekbar);
		seekbar.setProgress(2);
		listener.onStopTrackingTouch(seekbar);
		assertEquals(chapter(2), r.start());
	}

	@Test
	public void T4_catalogPickJumpsToTheChapter() throws Exception {
		TxtReader r = new TxtReader("-1");
		r.tap(MIDDLE_X, MIDDLE_Y);
		r.click(R.id.lly_bookreadmenucatalog);
		// The catalog is built from the intent the reader sent and its picked row is fed back as
		// the result, so the reader jumps as it would after a real pick.
		IntentForResult sent = shadowOf(r.activity).getNextStartedActivityForResult();
		FileInfoActivity catalog = Robolectric.buildActivity(FileInfoActivity.class, sent.intent).setup().get();
		ListView list = (ListView) catalog.findViewById(R.id.lv_fileinfooutline);
		assertEquals(3, list.getCount());
		shadowOf(list).performItemClick(2);
		shadowOf(r.activity).receiveResult(sent.intent, shadowOf(catalog).getResultCode(), shadowOf(catalog).getResultIntent());
		assertEquals(chapter(2), r.start());
	}

	@Test
	public void T5_textSettingsAreAppliedAndKept() throws Exception {
		TxtReader r = new TxtReader("-1");
		TxtSettingsDao settings = new TxtSettingsDao(r.activity);
		Map<String, String> viewtype = new HashMap<String, String>();
		// viewtype is set to "0" first, so the page-turning click at the end must store "1".
		viewtype.put("viewtype", "0");
		settings.update(viewtype, "0");
		int perPage = r.end();
		r.tap(MIDDLE_X, MIDDLE_Y);
		r.click(R.id.lly_bookreadmenurotate);
		// One step larger font stores "18" and fits fewer characters on the page.
		r.click(R.id.Iv_bookreadmenumorefontsizebig);
		assertEquals("18", settings.getSettings("0").get("fontSize"));
		assertTrue(r.end() < perPage);
		r.click(R.id.Iv_bookreadmenumorelineSpacingsmall);
		assertEquals("40", settings.getSettings("0").get("style"));
		r.click(R.id.Iv_bookreadmenumorebkcolorthir);
		// The background is stored as the signed ARGB integer in decimal, and the screen's corner
		// pixel must match it within 8 per channel.
		assertEquals("-2629938", settings.getSettings("0").get("background"));
		assertNear(-2629938, r.screen().getPixel(1, 1));
		r.click(R.id.lly_bookreadmenumorepageturningslide);
		assertEquals("1", settings.getSettings("0").get("viewtype"));
		int kept = r.end();
		// A fresh reader must lay out the same page length, which shows the changed settings are
		// read back on start.
		assertEquals(kept, new TxtReader("-1").end());
	}

	@Test
	public void T6_dayNightSwitchIsKept() throws Exception {
		TxtReader r = new TxtReader("-1");
		r.tap(MIDDLE_X, MIDDLE_Y);
		r.click(R.id.lly_bookreadmenudaymode);
		TxtSettingsDao settings = new TxtSettingsDao(r.activity);
		// Night mode is stored as "2" and paints a black background; day mode stores "0" and
		// paints light grey.
		assertEquals("2", settings.getSettings("0").get("mode"));
		assertNear(Color.BLACK, r.screen().getPixel(1, 1));
		r = new TxtReader("-1");
		assertNear(Color.BLACK, r.screen().getPixel(1, 1));
		r.tap(MIDDLE_X, MIDDLE_Y);
		r.click(R.id.lly_bookreadmenudaymode);
		assertEquals("0", settings.getSettings("0").get("mode"));
		assertNear(0xFFF1F1F1, r.screen().getPixel(1, 1));
	}

	@Test
	public void T7_bookmarkTogglesFromTheMoreMenuAndIsDrawn() throws Exception {
		TxtReader r = new TxtReader("-1");
		r.swipe(300, 20);
		// The bookmark is drawn in this 20 by 28 box at the top right of the second page.
		Rect corner = new Rect(300, 0, 320, 28);
		assertEquals(0, r.ink(r.screen(), corner));
		r.tap(MIDDLE_X, MIDDLE_Y);
		r.click(R.id.lly_bookreadmenumoremain);
		r.click(R.id.rlybookreadmorebookmark);
		List<Map<String, Object>> marks = new BookMarkDao(r.activity).find("7");
		assertEquals(1, marks.size());
		// The mark's page number is the page's start offset, stored as a string.
		assertEquals(String.valueOf(r.start()), marks.get(0).get("pageNum"));
		assertTrue(r.ink(r.screen(), corner) > 100);
		// still drawn when the page is reached again
		r.swipe(300, 20);
		r.swipe(20, 300);
		assertTrue(r.ink(r.screen(), corner) > 100);
		r.tap(MIDDLE_X, MIDDLE_Y);
		r.click(R.id.lly_bookreadmenumoremain);
		r.click(R.id.rlybookreadmorebookmark);
		assertEquals(0, new BookMarkDao(r.activity).find("7").size());
		assertEquals(0, r.ink(r.screen(), corner));
	}

	@Test
	public void T8_searchLandsOnTheWordAndAnEmptyWordToasts() throws Exception {
		TxtReader r = new TxtReader("-1");
		r.tap(MIDDLE_X, MIDDLE_Y);
		r.click(R.id.Iv_bookreadwordseacrh);
		EditText word = (EditText) r.find(R.id.editPdfviewSearWord);
		// Searching with an empty field only shows the putkeyword toast.
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(r.activity.getString(R.string.putkeyword), ShadowToast.getTextOfLatestToast());
		word.setText(TxtReader.WORD);
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		int first = TEXT.indexOf(TxtReader.WORD);
		int second = TEXT.lastIndexOf(TxtReader.WORD);
		// Search results arrive later, so the page is polled until it moves off offset 0.
		r.await(() -> r.start() > 0);
		assertTrue(r.start() <= first && first < r.end());
		r.click(R.id.iv_pdfviewsearnext);
		r.await(() -> r.start() > first);
		assertTrue(r.start() <= second && second < r.end());
		r.click(R.id.iv_pdfviewsearprev);
		r.await(() -> r.start() <= first);
		assertTrue(r.start() <= first && first < r.end());
		// Going back from the first match shows the searchfailed toast and leaves the page on that
		// match.
		r.click(R.id.iv_pdfviewsearprev);
		r.await(() -> r.activity.getString(R.string.searchfailed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(r.start() <= first && first < r.end());
		// The box of the matched word's first character, indexed from the page start.
		Rect box = r.rect(first - r.start());
		int boxed = r.ink(r.screen(), box);
		r.click(R.id.iv_pdfviewsearback);
		r.click(R.id.BtnPdfviewSearCancel);
		assertNull(r.find(R.id.iv_pdfviewsearnext));
		// the box around the word goes with the search
		assertTrue(r.ink(r.screen(), box) < boxed * 3 / 4);
	}

	@Test
	public void T9_selectionBarHighlightsUnderlinesCopiesAndCancels() throws Exception {
		TxtReader r = new TxtReader("-1");
		r.swipe(300, 20);
		int start = r.start();
		int before = reddish(r.screen(), r.rect(25));
		// select(23, 28) includes both ends: SelTextPos holds start+23 and start+28, and SelText
		// is TEXT from start+23 up to start+29.
		r.select(23, 28);
		r.click(R.id.rly_popselecthighlight);
		ParseNoteXml note = note(r, 0);
		assertEquals("9", note.GetAttributeValue("Type"));
		assertEquals((start + 23) + "," + (start + 28), note.GetAttributeValue("SelTextPos"));
		assertEquals(TEXT.substring(start + 23, start + 29), note.GetAttributeValue("SelText"));
		// More than 50 more reddish pixels must show on the highlighted character.
		assertTrue(reddish(r.screen(), r.rect(25)) > before + 50);
		// The bar shown after a highlight is closed through its copy button before the next
		// selection.
		r.click(R.id.rly_popbooknotecopy);
		r.select(40, 42);
		r.click(R.id.rly_popselectunderline);
		assertEquals("10", note(r, 1).GetAttributeValue("Type"));
		r.click(R.id.rly_popbooknotecopy);
		r.select(50, 53);
		r.click(R.id.rly_popselectcopy);
		ClipboardManager clipboard = (ClipboardManager) r.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copying the selection 50 to 53 puts TEXT from start+50 up to start+54 on the clipboard.
		assertEquals(TEXT.substring(start + 50, start + 54), clipboard.getText().toString());
		r.select(60, 62);
		r.click(R.id.rly_popselectcancel);
		assertNull(r.find(R.id.rly_popselectcancel));
		// Only the highlight and underline make notes; copying and cancelling store none.
		assertEquals(2, new BookNoteDao(r.activity).findist("7").size());
		// notes are drawn again on a page reached by turning
		r.swipe(300, 20);
		r.swipe(20, 300);
		assertTrue(reddish(r.screen(), r.rect(25)) > before + 50);
	}

	@Test
	public void T10_noteBarRecoloursSharesEditsAndDeletes() throws Exception {
		TxtReader r = new TxtReader("-1");
		r.select(20, 25);
		r.click(R.id.rly_popselecthighlight);
		r.click(R.id.rly_popbooknotecopy);
		ClipboardManager clipboard = (ClipboardManager) r.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(TEXT.substring(20, 26), clipboard.getText().toString());
		// The note bar's delete button is gone once copy has closed the bar.
		assertNull(r.find(R.id.rly_popbooknotedelete));
		r.select(40, 42);
		r.click(R.id.rly_popselecthighlight);
		r.click(R.id.rly_popbooknotecopy);
		// A tap on a highlighted character reopens the note bar for that note.
		r.tap(r.rect(22).centerX(), r.rect(22).centerY());
		r.click(R.id.iv_popbooknotecolortwo);
		assertEquals("130,255,102,0", note(r, 0).GetAttributeValue("Color"));
		// the other note keeps colour one, and the bar marks that colour alone
		r.tap(r.rect(41).centerX(), r.rect(41).centerY());
		assertEquals(R.mipmap.booknotecoloronesel, image(r, R.id.iv_popbooknotecolorone));
		assertEquals(R.mipmap.booknotecolortwo, image(r, R.id.iv_popbooknotecolortwo));
		List<String> shared = new ArrayList<String>();
		// The static operation object is replaced, so sharing hands the path of the written file
		// to this callback.
		BookReadViewShow.SetLibHttpOperate(new BookReadHttpOperate() {
			public void ShareNote(String path) {
				shared.add(path);
			}

			public void SynchronizeReadInfo(Map<String, Object> params) {
			}
		});
		r.tap(r.rect(22).centerX(), r.rect(22).centerY());
		r.click(R.id.rly_popbooknoteshare);
		assertTrue(new File(shared.get(0)).length() > 0);
		r.tap(r.rect(22).centerX(), r.rect(22).centerY());
		r.click(R.id.rly_popbooknotetext);
		Intent edit = shadowOf(r.activity).getNextStartedActivityForResult().intent;
		assertEquals(BookNoteEdit.class.getName(), edit.getComponent().getClassName());
		// The first note on this book has id "1", passed to the editor as "noteid".
		assertEquals("1", edit.getStringExtra("noteid"));
		int before = reddish(r.screen(), r.rect(22));
		r.tap(r.rect(22).centerX(), r.rect(22).centerY());
		r.click(R.id.rly_popbooknotedelete);
		assertEquals(1, new BookNoteDao(r.activity).findist("7").size());
		// Deleting one of the two notes leaves one and removes over 50 reddish pixels from its
		// character.
		assertTrue(reddish(r.screen(), r.rect(22)) < before - 50);
	}

	private static int image(TxtReader r, int id) {
		return shadowOf(((ImageView) r.find(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void T11_noteTipShowsTheNoteAndOpensTheEditor() throws Exception {
		TxtReader r = new TxtReader("-1");
		r.select(20, 25);
		r.click(R.id.rly_popselecthighlight);
		r.click(R.id.rly_popbooknotetext);
		// The editor opened from the bar is built from the sent intent, filled and confirmed, and
		// its result is fed back to the reader.
		IntentForResult sent = shadowOf(r.activity).getNextStartedActivityForResult();
		BookNoteEdit editor = Robolectric.buildActivity(BookNoteEdit.class, sent.intent).setup().get();
		((EditText) editor.findViewById(R.id.edit_noteedittipnotes)).setText("晓来");
		editor.findViewById(R.id.btn_noteeditok).performClick();
		shadowOf(r.activity).receiveResult(sent.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals(0, r.start());
		Rect last = r.rect(25);
		// A tap 10 pixels right of the last selected character hits the note tip, which shows the
		// note text.
		r.tap(last.right + 10, last.centerY());
		assertEquals("晓来", ((TextView) r.find(R.id.tv_booknotetip)).getText().toString());
		r.click(R.id.tv_booknotetip);
		Intent edit = shadowOf(r.activity).getNextStartedActivityForResult().intent;
		// Clicking the tip opens the editor with the note text in the "booknotes" extra.
		assertEquals("晓来", edit.getStringExtra("booknotes"));
	}

	@Test
	public void T12_menuKeyAndMiddleTapToggleMenusAndBackReturnsTheOffset() throws Exception {
		TxtReader r = new TxtReader(String.valueOf(chapter(1)));
		// The menu key shows the menu; a middle tap hides it and a second brings it back.
		key(r, KeyEvent.KEYCODE_MENU);
		assertNotNull(r.find(R.id.lly_bookreadmenucatalog));
		assertNotNull(r.find(R.id.Iv_bookreadback));
		r.tap(MIDDLE_X, MIDDLE_Y);
		assertNull(r.find(R.id.lly_bookreadmenucatalog));
		r.tap(MIDDLE_X, MIDDLE_Y);
		// The first back press only closes the menu; the second finishes the activity.
		key(r, KeyEvent.KEYCODE_BACK);
		assertNull(r.find(R.id.lly_bookreadmenucatalog));
		assertFalse(r.activity.isFinishing());
		key(r, KeyEvent.KEYCODE_BACK);
		assertTrue(r.activity.isFinishing());
		// The result code is 4; the result carries the start offset, TEXT's length as the page
		// count, the note count and the reading date formatted MM.dd.
		assertEquals(4, shadowOf(r.activity).getResultCode());
		Intent result = shadowOf(r.activity).getResultIntent();
		assertEquals(chapter(1), result.getIntExtra("pageNum", -1));
		assertEquals(TEXT.length(), result.getIntExtra("maxPage", -1));
		assertEquals(0, result.getIntExtra("notecount", -1));
		assertEquals(new java.text.SimpleDateFormat("MM.dd").format(new java.util.Date()), result.getStringExtra("readertime"));
	}

	@Test
	public void T13_readingTimeIsCountedAfterATouchAndSentOnPause() throws Exception {
		TxtReader r = new TxtReader("-1");
		List<Map<String, Object>> sent = new ArrayList<Map<String, Object>>();
		BookReadViewShow.SetLibHttpOperate(new BookReadHttpOperate() {
			public void ShareNote(String path) {
			}

			public void SynchronizeReadInfo(Map<String, Object> params) {
				sent.add(params);
			}
		});
		r.swipe(300, 20);
		// Thread.sleep passes real time, not the looper clock, and the sync data below must show
		// at least 2 from these 3 seconds after the swipe.
		Thread.sleep(3000);
		r.idle();
		// Pausing the activity sends the reading data to the replaced operation object.
		r.controller.pause();
		Map<String, Object> params = sent.get(0);
		assertTrue((Long) params.get("readTime") >= 2);
		// currentPage and totalPage are character offsets stored as Long.
		assertEquals((long) r.start(), params.get("currentPage"));
		assertEquals((long) TEXT.length(), params.get("totalPage"));
		assertEquals("7", params.get("bookId"));
	}

	private static void key(TxtReader r, int code) {
		// Only ACTION_DOWN is dispatched; the handlers these tests use act on the key press.
		r.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		r.idle();
	}

	private static ParseNoteXml note(TxtReader r, int index) {
		ParseNoteXml note = new ParseNoteXml(r.activity);
		note.ParseNoteXmlData(new BookNoteDao(r.activity).findist("7").get(index).get("context").toString());
		return note;
	}

	private static void assertNear(int expected, int pixel) {
		// The failure message is the actual pixel in hex; alpha is not compared, and each colour
		// channel may differ by at most 8.
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(expected) - Color.red(pixel)) < 9
				&& Math.abs(Color.green(expected) - Color.green(pixel)) < 9 && Math.abs(Color.blue(expected) - Color.blue(pixel)) < 9);
	}
}
