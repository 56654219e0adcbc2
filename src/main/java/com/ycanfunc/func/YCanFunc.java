/*
 * Holds small helpers the reader shares: the working folder, the conversion of emoji characters to
 * and from their stored text form, and hiding the navigation bar.
 */
package com.ycanfunc.func;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 库的公用函数：工作根目录、表情与存储文本的互转、隐藏导航栏
 */
public class YCanFunc {
	
	private Context mContext = null;
	
	//表情在存储文本中的形式，如 [emoji:1f600]
	private static final Pattern EMOJI_STR = Pattern.compile("\\[emoji:([1-9a-fA-F][0-9a-fA-F]{4}|10[0-9a-fA-F]{4})\\]");
	
	public YCanFunc(Context context) {
		mContext = context;
	}
	
	/**
	 * 应用的工作根目录，已存在，以"/"结尾
	 */
	public String getRootPath() {
		File dir = mContext.getExternalFilesDir(null);
		if (dir == null) {
			// External storage can be unavailable, and then internal app storage is used instead.
			dir = mContext.getFilesDir();
		}
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}
	
	/**
	 * 存储文本转为表情
	 */
	public String getEmoji(String str) {
		Matcher m = EMOJI_STR.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, new String(Character.toChars(Integer.parseInt(m.group(1), 16))));
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	/**
	 * 表情(基本平面以外的字符)转为存储文本
	 */
	public String getEmojiToStr(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); ) {
			int cp = str.codePointAt(i);
			if (Character.isSupplementaryCodePoint(cp)) {
				// Each character outside the Basic Multilingual Plane becomes lowercase hex. For
				// example, U+1F600 gives [emoji:1f600], which getEmoji turns back into the
				// character.
				sb.append("[emoji:").append(Integer.toHexString(cp)).append("]");
			} else {
				sb.appendCodePoint(cp);
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}
	
	public void HideNavigationBar(View decorView) {
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
