/*
 * Stores, lists, updates and deletes note rows. The context column carries the note XML that
 * ParseNoteXml reads, and all access goes through the shared DBOpenHelper.
 */
package com.ycanfunc.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.ycanfunc.database.DBOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 笔记表：id, bookId, pageNum, annotationIndex, context(笔记xml), serverId, lastSyncTime
 */
public class BookNoteDao {
	
	private DBOpenHelper mHelper = null;
	
	public BookNoteDao(Context context) {
		mHelper = DBOpenHelper.getInstance(context);
	}
	
	public void add(Map<String, Object> note) {
		ContentValues values = new ContentValues();
		values.put("bookId", String.valueOf(note.get("bookId")));
		values.put("pageNum", String.valueOf(note.get("pageNum")));
		values.put("annotationIndex", String.valueOf(note.get("annotationIndex")));
		values.put("context", String.valueOf(note.get("context")));
		values.put("serverId", String.valueOf(note.get("serverId")));
		// The sync time is stamped at insertion in a fixed-width, year-first local format. Sorting
		// the text column therefore also sorts by time, which findlatestTime relies on.
		values.put("lastSyncTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		mHelper.getWritableDatabase().insert("booknote", null, values);
	}
	
	public List<Map<String, Object>> findist(String bookId) {
		return mHelper.query("booknote", "bookId=?", new String[] { bookId }, "id");
	}
	
	public List<Map<String, Object>> findPageNumList(String bookId, String pageNum) {
		return mHelper.query("booknote", "bookId=? AND pageNum=?", new String[] { bookId, pageNum }, "id");
	}
	
	/**
	 * 书的笔记按同步时间从新到旧，没有笔记时返回null
	 */
	public List<Map<String, Object>> findlatestTime(String bookId) {
		List<Map<String, Object>> list = mHelper.query("booknote", "bookId=?", new String[] { bookId },
				"lastSyncTime DESC, id DESC");
		return list.size() == 0 ? null : list;
	}
	
	/**
	 * Only context changes. lastSyncTime keeps its insertion value, so an edit does not move a
	 * note in the order findlatestTime returns.
	 */
	public void updata(String id, String context) {
		ContentValues values = new ContentValues();
		values.put("context", context);
		mHelper.getWritableDatabase().update("booknote", values, "id=?", new String[] { id });
	}
	
	public void delete(String id) {
		mHelper.getWritableDatabase().delete("booknote", "id=?", new String[] { id });
	}
}
