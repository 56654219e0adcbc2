/*
 * Keeps the reader's display settings as rows identified by settingKey. add inserts a full row,
 * getSettings reads it back, and update rewrites chosen columns of it.
 */
package com.ycanfunc.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.ycanfunc.database.DBOpenHelper;

import java.util.List;
import java.util.Map;

/**
 * 文本阅读设置表，每个key一行：fontSize, background, style(行间距), color, fontName, brightness,
 * viewtype(翻页方式), mode(日间/护眼/夜间)
 */
public class TxtSettingsDao {
	
	private DBOpenHelper mHelper = null;
	
	public TxtSettingsDao(Context context) {
		mHelper = DBOpenHelper.getInstance(context);
	}
	
	public void add(String fontSize, String background, String style, String color, String fontName,
			String brightness, String viewtype, String key, String mode) {
		ContentValues values = new ContentValues();
		values.put("fontSize", fontSize);
		values.put("background", background);
		values.put("style", style);
		values.put("color", color);
		values.put("fontName", fontName);
		values.put("brightness", brightness);
		values.put("viewtype", viewtype);
		values.put("settingKey", key);
		values.put("mode", mode);
		// Inserting does not look for an existing row with the same key; getSettings then returns
		// the earliest such row by id.
		mHelper.getWritableDatabase().insert("txtsettings", null, values);
	}
	
	/**
	 * key对应的设置行，没有时返回null
	 */
	public Map<String, Object> getSettings(String key) {
		List<Map<String, Object>> list = mHelper.query("txtsettings", "settingKey=?", new String[] { key }, "id");
		return list.size() == 0 ? null : list.get(0);
	}
	
	/**
	 * columns中每个列名改为对应的值
	 */
	public void update(Map<String, String> columns, String key) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, String> entry : columns.entrySet()) {
			values.put(entry.getKey(), entry.getValue());
		}
		mHelper.getWritableDatabase().update("txtsettings", values, "settingKey=?", new String[] { key });
	}
}
