/*
 * Exercises three DAOs on Robolectric's SQLite database: BookNoteDao listing, page lookup,
 * newest-row lookup, update and delete; BookMarkDao lookup by page; and the TxtSettingsDao
 * settings row. The first asserts of each test rely on the database starting empty.
 */
package com.ycanfunc.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a map from alternating key and value arguments; an odd count throws on kv[i + 1].
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@Test
	public void bookNotesEmptyListsNullLatestAndNewestFirst() {
		BookNoteDao dao = new BookNoteDao(context);
		// With no rows the list lookups give empty lists, but findlatestTime gives null, so
		// callers must check for both.
		assertTrue(dao.findist("b").isEmpty());
		assertTrue(dao.findPageNumList("b", "3").isEmpty());
		assertNull(dao.findlatestTime("b"));

		// pageNum is an Integer here and a String in the other rows; the lookup with "3" still
		// finds this row, and values read back are strings, such as annotationIndex "1".
		dao.add(map("context", "<a/>", "bookId", "b", "pageNum", 3, "serverId", "-1", "annotationIndex", "1"));
		dao.add(map("context", "<b/>", "bookId", "b", "pageNum", "4", "serverId", "-1", "annotationIndex", "2"));
		dao.add(map("context", "<c/>", "bookId", "other", "pageNum", "3", "serverId", "-1", "annotationIndex", "1"));
		List<Map<String, Object>> page = dao.findPageNumList("b", "3");
		assertEquals(1, page.size());
		assertEquals("<a/>", page.get(0).get("context"));
		assertEquals("1", page.get(0).get("annotationIndex"));
		// lastSyncTime is filled in by add although the map does not supply it.
		assertNotNull(page.get(0).get("lastSyncTime"));
		// The newest row of book "b" comes first, the page-4 note; the row of the other book is
		// ignored.
		List<Map<String, Object>> latest = dao.findlatestTime("b");
		assertEquals("<b/>", latest.get(0).get("context"));

		String id = page.get(0).get("id").toString();
		dao.updata(id, "<d/>");
		assertEquals("<d/>", dao.findist("b").get(0).get("context"));
		// Once the updated row is deleted, only the page-4 note of book "b" is left.
		dao.delete(id);
		assertEquals(1, dao.findist("b").size());
	}

	@Test
	public void bookMarkFindOneIsNullUntilAdded() {
		BookMarkDao dao = new BookMarkDao(context);
		assertTrue(dao.find("b").isEmpty());
		// findOne gives null rather than an empty map when no mark matches; the integer page 120
		// added below reads back as the string "120", and an empty page matches nothing.
		assertNull(dao.findOne("b", "120"));
		dao.add(map("bookId", "b", "createTime", "t", "pageNum", 120, "content", "text"));
		Map<String, Object> mark = dao.findOne("b", "120");
		assertEquals("120", mark.get("pageNum"));
		assertNull(dao.findOne("b", ""));
		dao.delete(mark.get("id").toString());
		assertTrue(dao.find("b").isEmpty());
	}

	@Test
	public void txtSettingsRowAsTheReaderCreatesIt() {
		TxtSettingsDao dao = new TxtSettingsDao(context);
		assertNull(dao.getSettings("0"));
		// Style fields added as empty strings read back as empty strings, not null.
		dao.add("", "", "", "", "", "", "1", "0", "");
		Map<String, Object> row = dao.getSettings("0");
		for (String key : new String[] { "fontSize", "background", "style", "color", "mode" }) {
			assertEquals(key, "", row.get(key));
		}
		assertEquals("1", row.get("viewtype"));

		Map<String, String> mode = new HashMap<String, String>();
		mode.put("mode", "2");
		// update changes only the keys in the map: mode becomes "2" while viewtype stays "1".
		dao.update(mode, "0");
		row = dao.getSettings("0");
		assertEquals("2", row.get("mode"));
		assertEquals("1", row.get("viewtype"));
	}
}
