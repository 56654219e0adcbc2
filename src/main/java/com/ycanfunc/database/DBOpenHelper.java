/*
 * Opens one SQLite database with three tables, booknote, bookmark and txtsettings, all created
 * together on first open. getInstance gives every DAO the same helper. query turns the rows of any
 * table into lists of maps, which the DAOs return as they are.
 */
package com.ycanfunc.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The one database of the reader: notes, bookmarks and the text settings row.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "ycanbook.db";
	private static final int DB_VERSION = 1;
	
	private static DBOpenHelper sHelper = null;
	private Context mContext = null;
	
	private DBOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}
	
	/**
	 * 同一应用的所有Dao共用一个连接
	 */
	public static synchronized DBOpenHelper getInstance(Context context) {
		// The helper is bound to the application context, so an Activity passed in is not kept. A
		// new helper is built only when the application context differs from the stored one.
		Context app = context.getApplicationContext();
		if (sHelper == null || sHelper.mContext != app) {
			sHelper = new DBOpenHelper(app);
		}
		return sHelper;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE booknote (id INTEGER PRIMARY KEY AUTOINCREMENT, bookId TEXT, pageNum TEXT,"
				+ " annotationIndex TEXT, context TEXT, serverId TEXT, lastSyncTime TEXT)");
		db.execSQL("CREATE TABLE bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, bookId TEXT, createTime TEXT,"
				+ " pageNum TEXT, content TEXT)");
		db.execSQL("CREATE TABLE txtsettings (id INTEGER PRIMARY KEY AUTOINCREMENT, fontSize TEXT, background TEXT,"
				+ " style TEXT, color TEXT, fontName TEXT, brightness TEXT, viewtype TEXT, settingKey TEXT, mode TEXT)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * 查询结果转为列表，每行一个以列名为键的Map
	 */
	public List<Map<String, Object>> query(String table, String selection, String[] args, String orderBy) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Passing null for the columns selects every column, so each map holds all of the table's
		// fields, keyed by column name.
		Cursor cursor = getReadableDatabase().query(table, null, selection, args, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					String value = cursor.getString(i);
					// Null cells become "", so callers can call toString on any column without
					// checking for null.
					map.put(cursor.getColumnName(i), value == null ? "" : value);
				}
				list.add(map);
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
