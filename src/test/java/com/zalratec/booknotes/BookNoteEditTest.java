/*
 * Runs the note editor BookNoteEdit on notes stored in the reader's XML form and checks both its
 * result intent and the database row. Save paths set the text and press OK; the other paths press
 * Back. Each finish returns gopage -1, and bsave reports whether a change was written. A TXT note
 * is found by its row id alone, a PDF note also by its page, and text equal to the stored note,
 * emoji included, counts as unchanged.
 */
package com.zalratec.booknotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.ycanfunc.database.dao.BookNoteDao;
import com.ycanfunc.func.YCanFunc;
import com.zalratec.ycanbookreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BookNoteEditTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final BookNoteDao dao = new BookNoteDao(app);

	/** Stores a note in the form BookReadViewShow.createNote writes, and returns its row id. */
	static String addNote(BookNoteDao dao, String bookId, String page, String noteId, String notes) {
		Map<String, Object> m = new HashMap<String, Object>();
		// The note id also fills annotationIndex; the id returned is the last row findist gives,
		// taken as the row just added.
		m.put("context", "<Comments><Comment PageNum=\"-1\" Type=\"9\" Color=\"130,255,0,0\" NoteID=\"" + noteId
				+ "\" SelText=\"abc\"><![CDATA[<Point><X>1.0</X><Y>2.0</Y></Point>" + notes + "]]></Comment></Comments>");
		m.put("bookId", bookId);
		m.put("pageNum", page);
		m.put("serverId", "-1");
		m.put("annotationIndex", noteId);
		dao.add(m);
		List<Map<String, Object>> rows = dao.findist(bookId);
		return rows.get(rows.size() - 1).get("id").toString();
	}

	/** Starts the editor with the extras BookReadViewShow (TXT, "1") or the PDF viewer ("0") passes. */
	private ActivityController<BookNoteEdit> start(String daoId, String fileType, String page, String notes) {
		// noteid is always "1", matching the NoteID the tests store, and booknotes is the text the
		// editor opens with.
		Intent intent = new Intent(app, BookNoteEdit.class).putExtra("seltext", "abc").putExtra("noteid", "1")
				.putExtra("booknotes", notes).putExtra("bookId", "b").putExtra("bookdaoid", daoId)
				.putExtra("filetype", fileType).putExtra("pageNum", page).putExtra("orientation", "1");
		return Robolectric.buildActivity(BookNoteEdit.class, intent).setup();
	}

	/**
	 * OK must finish the screen with gopage -1; the caller reads bsave from the returned intent.
	 */
	private Intent save(BookNoteEdit activity, String text) {
		((EditText) activity.findViewById(R.id.edit_noteedittipnotes)).setText(text);
		activity.findViewById(R.id.btn_noteeditok).performClick();
		assertTrue(activity.isFinishing());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(-1, result.getIntExtra("gopage", 0));
		return result;
	}

	private String context(String bookId, int index) {
		return dao.findist(bookId).get(index).get("context").toString();
	}

	@Test
	public void savesAnEditedTxtNote() {
		String id = addNote(dao, "b", "-1", "1", "<Notes>old</Notes>");
		BookNoteEdit activity = start(id, "1", "", "old").get();
		// The editor opens showing the booknotes extra.
		assertEquals("old", ((EditText) activity.findViewById(R.id.edit_noteedittipnotes)).getText().toString());
		// a change of case alone is an edit
		assertTrue(save(activity, "Old").getBooleanExtra("bsave", false));
		assertTrue(context("b", 0).contains("<Notes>Old</Notes>"));
		// The old text is replaced, not kept beside the new text.
		assertFalse(context("b", 0).contains("old"));
	}

	@Test
	public void savesAnEditedPdfNoteOnItsPage() {
		// Both rows carry note id 1; only the page-3 row gets the text, so for a PDF note the page
		// picks the row.
		addNote(dao, "b", "2", "1", "");
		String id = addNote(dao, "b", "3", "1", "");
		assertTrue(save(start(id, "0", "3", "").get(), "note").getBooleanExtra("bsave", false));
		assertFalse(context("b", 0).contains("<Notes>"));
		assertTrue(context("b", 1).contains("<Notes>note</Notes>"));
	}

	@Test
	public void unchangedNoteIsNotSaved() {
		String id = addNote(dao, "b", "-1", "1", "<Notes>same</Notes>");
		String before = context("b", 0);
		// The lookup defaults bsave to true, so false here means the editor set it to false; the
		// stored row must also be unchanged.
		assertFalse(save(start(id, "1", "", "same").get(), "same").getBooleanExtra("bsave", true));
		assertEquals(before, context("b", 0));
	}

	@Test
	public void backWithAChangeToastsAndSavesNothing() {
		String id = addNote(dao, "b", "-1", "1", "");
		String before = context("b", 0);
		BookNoteEdit activity = start(id, "1", "", "").get();
		((EditText) activity.findViewById(R.id.edit_noteedittipnotes)).setText("draft");
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.booknoteeditnosave), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(-1, shadowOf(activity).getResultIntent().getIntExtra("gopage", 0));
		assertEquals(before, context("b", 0));
	}

	@Test
	public void storedEmojiShowsAsEmojiAndCountsAsUnchanged() {
		// The encoded form of ok plus an emoji is both the stored text and the editor's starting
		// text; the editor shows the decoded emoji, and Back shows no toast because the text is
		// unchanged.
		String stored = new YCanFunc(app).getEmojiToStr("ok\uD83D\uDE00");
		String id = addNote(dao, "b", "-1", "1", "<Notes>" + stored + "</Notes>");
		BookNoteEdit activity = start(id, "1", "", stored).get();
		assertEquals("ok\uD83D\uDE00", ((EditText) activity.findViewById(R.id.edit_noteedittipnotes)).getText().toString());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A null latest toast means no toast was shown at all during this test.
		assertNull(ShadowToast.getLatestToast());
		assertTrue(activity.isFinishing());
	}
}
