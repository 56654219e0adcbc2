/*
 * Stores, lists, looks up and deletes bookmark rows through the shared DBOpenHelper. Rows come
 * back as maps keyed by column name from DBOpenHelper.query.
 */
package com.ycanfunc.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.ycanfunc.database.DBOpenHelper;

import java.util.List;
import java.util.Map;

/**
 * 书签表：id, bookId, createTime, pageNum, content
 */
public class BookMarkDao {
	
	private DBOpenHelper mHelper = null;
	
	public BookMarkDao(Context context) {
		mHelper = DBOpenHelper.getInstance(context);
	}
	
	public void add(Map<String, Object> mark) {
		ContentValues values = new ContentValues();
		// String.valueOf turns a missing map entry into the text "null" rather than a SQL NULL.
		values.put("bookId", String.valueOf(mark.get("bookId")));
		values.put("createTime", String.valueOf(mark.get("createTime")));
		values.put("pageNum", String.valueOf(mark.get("pageNum")));
		values.put("content", String.valueOf(mark.get("content")));
		mHelper.getWritableDatabase().insert("bookmark", null, values);
	}
	
	public List<Map<String, Object>> find(String bookId) {
		// Ordered by id, which is the order the rows were inserted.
		return mHelper.query("bookmark", "bookId=?", new String[] { bookId }, "id");
	}
	
	/**
	 * 该页的书签，没有时返回null
	 */
	public Map<String, Object> findOne(String bookId, String pageNum) {
		List<Map<String, Object>> list = mHelper.query("bookmark", "bookId=? AND pageNum=?",
				new String[] { bookId, pageNum }, "id");
		// When several bookmarks share a page, the one added first is returned.
		return list.size() == 0 ? null : list.get(0);
	}
	
	public void delete(String id) {
		mHelper.getWritableDatabase().delete("bookmark", "id=?", new String[] { id });
	}
}
